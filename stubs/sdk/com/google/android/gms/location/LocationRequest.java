/*
 * Stand-in for Google Play services' LocationRequest (play-services-location): the Play services
 * client is not used in this build. FusedLocationProviderClient reads the priority (high accuracy
 * asks GPS and network, anything else the network provider only) and the interval, of which a
 * sixth is the shortest gap it lets LocationManager deliver fixes at, as with the real default
 * fastest interval.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 60 * 60 * 1000;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        return this;
    }

    int getPriority() {
        return mPriority;
    }

    long getFastestInterval() {
        return mInterval / 6;
    }
}
