/*
 * Stand-in for Google Maps' RoundCap (play-services-maps; see LatLng for why the maps client is
 * replaced): marks a round polyline end.
 */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
