/*
 * Supplies four fixed colours as packed RGB ints through static getters, building each value from
 * constant components on every call.
 */
package com.alvivo.android.toptopteam.ui;

import android.graphics.Color;

public class AppColors {

    public static int getColorAno() { return Color.rgb(199,218,44); }
    public static int getColorSem() { return Color.rgb(142,181,110); }
    public static int getColorTri() { return Color.rgb(0,124,140); }
    public static int getColorMes() { return Color.rgb(2,90,145); }

}
