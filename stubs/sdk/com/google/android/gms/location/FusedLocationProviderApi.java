/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): the Play
 * services client is not used in this build. LocationServices.FusedLocationApi answers
 * getLastLocation from android.location.LocationManager (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The newest fix LocationManager knows, or null. Throws IllegalStateException while the
     * client is not connected, as the real API does.
     */
    Location getLastLocation(GoogleApiClient client);
}
