/*
 * Stand-in for Google Play services' LocationCallback (play-services-location): the Play services
 * client is not used in this build. The app subclasses it and calls the super methods, which do
 * nothing.
 */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
