/*
 * Stand-in for Google Maps' Polyline (play-services-maps; see LatLng for why the maps client is
 * replaced): what the stand-in GoogleMap.addPolyline returns. That map draws nothing and the app
 * keeps no polyline it added, so this holds nothing.
 */
package com.google.android.gms.maps.model;

public final class Polyline {
}
