/*
 * Stand-in for Google Maps' Cap (play-services-maps; see LatLng for why the maps client is
 * replaced): the base type of a polyline's start and end caps.
 */
package com.google.android.gms.maps.model;

public class Cap {

    Cap() {
    }
}
