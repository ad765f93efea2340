/*
 * Stand-in for Google Play services' LocationResult (play-services-location): the Play services
 * client is not used in this build. FusedLocationProviderClient wraps each fix that
 * android.location.LocationManager delivers in one of these.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {

    private final List<Location> mLocations;

    LocationResult(List<Location> locations) {
        mLocations = new ArrayList<>(locations);
    }

    /**
     * The newest fix of this result, or null if it holds none.
     */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
