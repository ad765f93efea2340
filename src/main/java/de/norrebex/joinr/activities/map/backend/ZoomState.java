package de.norrebex.joinr.activities.map.backend;

/**
 * what the map camera is focused on.
 */
public enum ZoomState {
    /**
     * Unlocked state. abandonZoomFocus applies it with no locked user.
     */
    ZOOM_NONE,
    ZOOM_ME,
    ZOOM_MEMBER,
    ZOOM_WAYPOINT,
    ZOOM_WAYPOINT_START,
    ZOOM_WAYPOINT_END,
    ZOOM_ALL_MEMBERS,
    ZOOM_ALL_MEMBERS_AND_WAYPOINTS,
    ZOOM_LEADER,
    ZOOM_LEADER_AND_ME
}
