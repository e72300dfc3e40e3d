/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.alvivo.android.toptopteam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alvivo.android.toptopteam.permission.C2D_MESSAGE";
    }
}
