/*
 * Wraps a marker from either Google Maps or osmdroid, together with its user id and an active
 * flag, so map code can treat both backends alike. Each constructor sets one backend marker and
 * leaves the other null, and the is...Marker checks require exactly one of them to be set.
 * getPosition converts either backend's position to a Google LatLng.
 */
package de.norrebex.joinr.activities.map.functions;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.osmdroid.util.GeoPoint;

public class MarkerCompat {
    private Marker googleMarker;
    private org.osmdroid.views.overlay.Marker osmMarker;
    private String userId;
    private String markerId;

    /**
     * Starts true and changes only through setActive.
     */
    private boolean active = true;

    public MarkerCompat(Marker googleMarker, String userId) {
        this.googleMarker = googleMarker;
        this.userId = userId;
        this.osmMarker = null;

        // Only Google markers supply an id; it stays null for a null marker, and the osmdroid
        // constructor always leaves it null.
        markerId = googleMarker != null ? googleMarker.getId() : null;
    }

    public MarkerCompat(org.osmdroid.views.overlay.Marker osmMarker, String userId) {
        this.googleMarker = null;
        this.osmMarker = osmMarker;
        this.markerId = null;
        this.userId = userId;
    }

    public Marker getGoogleMarker() {
        return googleMarker;
    }

    public org.osmdroid.views.overlay.Marker getOsmMarker() {
        return osmMarker;
    }

    public String getMarkerId() {
        return markerId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isGoogleMarker() {
        return googleMarker != null && osmMarker == null;
    }

    public boolean isOsmMarker() {
        return osmMarker != null && googleMarker == null;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns null when neither backend marker is set or reading the position throws; an osmdroid
     * GeoPoint is turned into a new LatLng from its latitude and longitude.
     */
    @Nullable
    public LatLng getPosition() {
    try {
        if (isGoogleMarker() ) {
            return getGoogleMarker().getPosition();
        } else if (isOsmMarker()) {
            GeoPoint geoPoint = getOsmMarker().getPosition();

            return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
        }
    } catch (Exception e) {
    }

    return null;
    }
}
