/*
 * Stand-in for Google Play services' ConnectionResult (play-services-basement): the Play services
 * client is not used in this build (no Play services app on the hosts it runs on). The app names
 * this type in OnConnectionFailedListener; GoogleApiAvailability answers its SUCCESS code.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
