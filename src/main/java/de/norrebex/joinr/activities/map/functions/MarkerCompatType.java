/*
 * Kinds of map marker: own user, member, leadr, each also inactive, and waypoints.
 */
package de.norrebex.joinr.activities.map.functions;

public enum MarkerCompatType {
    USER_ME,
    USER_ME_INACTIVE,
    USER_MEMBER,
    USER_MEMBER_INACTIVE,
    USER_LEADR,
    USER_LEADR_INACTIVE,
    WAYPOINT,
    WAYPOINT_START,
    WAYPOINT_END
}
