/*
 * Converts positions from UserLocation and Waypoint, which supply them as LatLng, into osmdroid
 * GeoPoint values. A null input at any step yields null instead of a point.
 */
package de.norrebex.joinr.myspin.map;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.services.models.UserLocation;

import org.osmdroid.util.GeoPoint;

public class MySpinMapUtils {

    @Nullable
    public static GeoPoint getGeoPointFromUserLocation(@Nullable UserLocation userLocation) {
        try {
            // Any exception thrown while reading the location is caught and also returns null.
            return userLocation != null ? getGeoPointFromLatLng(userLocation.getLatLng()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static GeoPoint getGeoPointFromWaypoint(@Nullable Waypoint waypoint) {
        try {
            return waypoint != null ? getGeoPointFromLatLng(waypoint.getPositionLatLng()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static GeoPoint getGeoPointFromLatLng(@Nullable LatLng latLng) {
        // Copies only latitude and longitude.
        return latLng != null ? new GeoPoint(latLng.latitude, latLng.longitude) : null;
    }

}
