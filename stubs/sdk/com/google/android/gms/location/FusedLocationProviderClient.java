/*
 * Stand-in for Google Play services' FusedLocationProviderClient (play-services-location): fused
 * location needs the Play services app, which the hosts this build runs on lack. This client does
 * the work over android.location.LocationManager: a request registers for the GPS and network
 * providers (network only below high accuracy) and hands each fix to the LocationCallback as a
 * LocationResult, and each provider switch as a LocationAvailability, on the given Looper. A run
 * feeds fixes through Robolectric's ShadowLocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, Registration> mRegistrations = new IdentityHashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A null looper means the calling thread's, which must have one. A callback that is already
     * registered gets the new request in place of its old one.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
            }
        }
        removeLocationUpdates(callback);
        Registration registration = new Registration(callback, looper);
        List<String> existing = mLocationManager.getAllProviders();
        for (String provider : request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER}) {
            if (existing.contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, registration, looper);
            }
        }
        mRegistrations.put(callback, registration);
        registration.reportAvailability();
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration registration = mRegistrations.remove(callback);
        if (registration != null) {
            registration.mActive = false;
            mLocationManager.removeUpdates(registration);
        }
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(newestKnownLocation(mLocationManager));
    }

    public Task<LocationAvailability> getLocationAvailability() {
        return Tasks.forResult(currentAvailability());
    }

    private LocationAvailability currentAvailability() {
        return new LocationAvailability(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The most recent last-known fix over all providers, or null.
     */
    static Location newestKnownLocation(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private final class Registration implements android.location.LocationListener {

        private final LocationCallback mCallback;
        private final Handler mHandler;
        private boolean mActive = true;

        Registration(LocationCallback callback, Looper looper) {
            mCallback = callback;
            mHandler = new Handler(looper);
        }

        void reportAvailability() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActive) {
                        mCallback.onLocationAvailability(currentAvailability());
                    }
                }
            });
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mActive) {
                mCallback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            reportAvailability();
        }

        @Override
        public void onProviderDisabled(String provider) {
            reportAvailability();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
