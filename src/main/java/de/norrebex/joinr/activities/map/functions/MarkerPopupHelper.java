/*
 * Reads ids back from Google map marker tags made of a prefix plus an id, with "wp_" for waypoints
 * and "user_" for users, and looks up a waypoint id in a list. Each method returns null instead of
 * throwing.
 */
package de.norrebex.joinr.activities.map.functions;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Marker;

import de.norrebex.joinr.api.models.Waypoint;

import java.util.List;

public class MarkerPopupHelper {
    @Nullable
    public static String getWaypointIdFromMarker(Marker marker) {
        return getResourceIdFromMarker(marker, "wp_");
    }

    @Nullable
    public static String getUserIdFromMarker(Marker marker) {
        return getResourceIdFromMarker(marker, "user_");
    }

    /**
     * Linear search for the first waypoint whose id equals waypointId; an empty id, no match or a
     * null list gives null.
     */
    @Nullable
    public static Waypoint getWaypointFromList(List<Waypoint> waypointList, String waypointId) {
        try {
            if (!TextUtils.isEmpty(waypointId)) {
                for (Waypoint w : waypointList) {
                    if (waypointId.equals(w.getId())) {
                        return w;
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    @Nullable
    public static Waypoint tryGetWaypointFromMarker(List<Waypoint> waypointList, Marker marker) {
        String wpId = getWaypointIdFromMarker(marker);
        return getWaypointFromList(waypointList, wpId);
    }

    /**
     * Example: tag "wp_42" with prefix "wp_" gives "42"; the tag "wp_" alone gives null, as does a
     * missing, non-matching or non-String tag, whose cast failure is caught.
     */
    @Nullable
    public static String getResourceIdFromMarker(Marker marker, String prefix) {
        try {
            if (marker != null && !TextUtils.isEmpty(prefix)) {
                String markerTag = (String) marker.getTag();

                if (markerTag != null && markerTag.startsWith(prefix)) {
                    String id = markerTag.substring(prefix.length());

                    return !TextUtils.isEmpty(id) ? id : null;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }
}
