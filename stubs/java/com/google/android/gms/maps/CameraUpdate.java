/*
 * Stand-in for the Google Maps API of play-services-maps, which is not served here: only the
 * members that CreatePlaceActivity calls. Markers keep their positions and the map its camera; it draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
