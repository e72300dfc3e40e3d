/*
 * Stand-in for the Google Maps API of play-services-maps, which is not served here: only the
 * members that CreatePlaceActivity calls. Markers keep their positions and the map its camera; it draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
