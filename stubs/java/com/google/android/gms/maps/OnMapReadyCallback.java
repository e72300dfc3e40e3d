/*
 * Stand-in for the Google Maps API of play-services-maps, which is not served here: only the
 * members that CreatePlaceActivity calls. It keeps markers and the camera and draws nothing.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
