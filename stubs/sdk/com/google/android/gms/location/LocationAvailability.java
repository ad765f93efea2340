/*
 * Stand-in for Google Play services' LocationAvailability (play-services-location): the Play
 * services client is not used in this build. FusedLocationProviderClient reports location as
 * available while the GPS or the network provider of android.location.LocationManager is enabled.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }
}
