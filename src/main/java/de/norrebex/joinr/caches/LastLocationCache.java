/*
 * Holds the most recent Location and hands it out only while it is less than 30 seconds old; after
 * that getLastLocation returns null until setLastLocation is called again.
 */
package de.norrebex.joinr.caches;

import android.location.Location;
import android.support.annotation.Nullable;

public class LastLocationCache {
    private static LastLocationCache msInstance;
    /**
     * 5000 * 6 = 30000 ms, that is 30 seconds.
     */
    private static final int LAST_LOCATION_EXPIRED_TIME = 5000 * 6;

    private Location mLocation;
    private long mLastLocationTime;


    // ----------------------------------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------------------------------
    public LastLocationCache() {
        mLastLocationTime = 0;
        mLocation = null;
    }


    // ----------------------------------------------------------------------------------------------------
    // Singleton implementation
    // ----------------------------------------------------------------------------------------------------
    public static LastLocationCache getInstance() {
        if (msInstance == null) {
            msInstance = new LastLocationCache();
        }
        return msInstance;
    }


    // ----------------------------------------------------------------------------------------------------
    // Getter/Setter
    // ----------------------------------------------------------------------------------------------------
    @Nullable
    public Location getLastLocation() {
        // Example: set at t=1000, read at t=25000 gives 24000 < 30000, so the location is
        // returned; read at t=31000 gives 30000, so null. Before the first set the time is 0, so
        // the result is null.
        if (System.currentTimeMillis() - mLastLocationTime < LAST_LOCATION_EXPIRED_TIME) {
            return mLocation;
        } else {
            return null;
        }
    }

    public void setLastLocation(Location location) {
        mLocation = location;
        // Storing null also restarts the timer, so getLastLocation returns null either way.
        mLastLocationTime = System.currentTimeMillis();
    }
}
