/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps): the only maps build served is
 * the AndroidX one, whose SupportMapFragment is no support-library Fragment, and a real map needs
 * the Play services app, which the hosts this build runs on lack. The stand-in SupportMapFragment
 * calls it once its view exists.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
