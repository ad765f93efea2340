/*
 * Stand-in for Google Play services' location LocationListener (play-services-location): the Play
 * services client is not used in this build (no Play services app on the hosts it runs on).
 * LocationUtils implements this interface; nothing in the app registers it for updates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
