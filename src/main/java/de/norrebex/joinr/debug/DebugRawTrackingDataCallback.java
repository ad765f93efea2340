/*
 * Relays raw location events to at most one listener held in a static field, and stores an on/off
 * flag for this debug stream in the app preferences. Producers call the static forwarding methods,
 * and whichever object last passed itself to setListener receives the events. Each forwarding call
 * does nothing while no listener is set. The forwarding methods never read the stored flag, so
 * callers decide when to check isEnabled.
 */
package de.norrebex.joinr.debug;

import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import de.norrebex.joinr.utils.Preferences;

public class DebugRawTrackingDataCallback {

    /**
     * Shared by the whole process. A new setListener call replaces the previous listener, and
     * passing null stops all forwarding.
     */
    private static Listener sListener;


    public static boolean isEnabled() {
        try {
            return Preferences.getBooleanPreference("debugRawTrackingDataEnabled");
        } catch (Exception ex) {
            // Any failure while reading the preference is reported as disabled.
            return false;
        }
    }

    public static void setEnabled(boolean enabled) {
        try {
            Preferences.setBooleanPreference("debugRawTrackingDataEnabled", enabled);
        } catch (Exception ex) {
        }
    }

    
    public static void setListener(Listener listener) {
        sListener = listener;
    }
    
    public static void onLocationResult(LocationResult result) {
        if (sListener != null) {
            sListener.onLocationResult(result);
        }
    }
    
    public static void onLocationAvailability(LocationAvailability availability) {
        if (sListener != null) {
            sListener.onLocationAvailability(availability);
        }
    }
    
    public static void onLastKnownLocation(Location location) {
        if (sListener != null) {
            sListener.onLastKnownLocation(location);
        }
    }
    
    public static void onNotMovingTimeout() {
        if (sListener != null) {
            sListener.onNotMovingTimeout();
        }
    }
    
    public static void onGPSTimeout() {
        if (sListener != null) {
            sListener.onGPSTimeout();
        }
    }

    
    public interface Listener {
        void onLocationResult(LocationResult result);
        void onLocationAvailability(LocationAvailability availability);
        void onLastKnownLocation(Location location);
        void onNotMovingTimeout();
        void onGPSTimeout();
    }
    
}
