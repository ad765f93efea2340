/*
 * Moves the Google Maps camera onto user markers, waypoint markers or the group leader, and
 * re-applies the active zoom mode when a user's position changes. Marker maps come from the
 * constructor and the GoogleMap from initWithGoogleMap; until that is called, every camera move is
 * skipped. Marker gathering is handed to the AsyncTaskManager's worker thread, and each camera
 * change is posted through runOnUiThread. Subclasses supply the info popup and the error display
 * used by the zoom actions.
 */
package de.norrebex.joinr.activities.map.functions;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.map.backend.ZoomFocusManager;
import de.norrebex.joinr.activities.map.backend.ZoomState;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * Zoom manager compat class for google maps AND osm map.
 */

public abstract class ZoomBarCompat {
    private GoogleMap mGoogleMap = null;

    private Group mGroup;
    private Map<String, MarkerCompat> mUserMarkers;
    private Map<String, MarkerCompat> mWaypointMarkers;
    /**
     * Runs marker collection through runOnWorkerThread and camera updates through runOnUiThread.
     */
    private AsyncTaskManager THREAD_MANAGER;

    public ZoomBarCompat(Group group, Map<String, MarkerCompat> userMarkers, Map<String, MarkerCompat> waypointMarkers, AsyncTaskManager threaManager) {
        this.mGroup = group;
        this.mUserMarkers = userMarkers;
        this.mWaypointMarkers = waypointMarkers;
        this.THREAD_MANAGER = threaManager;
    }

    public void initWithGoogleMap(GoogleMap googleMap) {
        this.mGoogleMap = googleMap;
    }

    public Group getGroup() {
        return mGroup;
    }

    public Map<String, MarkerCompat> getUserMarkers() {
        return mUserMarkers;
    }

    public Map<String, MarkerCompat> getWaypointMarkers() {
        return mWaypointMarkers;
    }


    /**
     * Collects the user markers, plus the waypoint markers when the flag is set, and fits the
     * camera to them. With no markers nothing happens, so an empty bounds is never built.
     */
    public void doZoomToAll(boolean zoomMembersAndWaypoints) {
        THREAD_MANAGER.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                List<MarkerCompat> allMarkers = new ArrayList<>();
                if (zoomMembersAndWaypoints && mWaypointMarkers != null && mWaypointMarkers.size() > 0) {
                    allMarkers.addAll(mWaypointMarkers.values());
                }
                if (mUserMarkers != null) {
                    allMarkers.addAll(mUserMarkers.values());
                }

                if (allMarkers.size() > 0) {
                    zoomToAllMarkers(allMarkers);
                }
            }
        });
    }

    /**
     * Camera is positioned on logged in user, when available.
     *
     * optionally shows info popup
     */
    public void doZoomMe(boolean showUserInfo) {
        doZoomMember(SessionCompat.getCurrentUserID(), showUserInfo);
    }

    /**
     * @param showInfo show InfoPopup?
     */
    public void doZoomMember(String memberId, boolean showInfo) {
        // Any exception during lookup or zoom is swallowed and the camera stays where it is.
        try {
            if (!TextUtils.isEmpty(memberId)) {
                MarkerCompat markerCompat = mUserMarkers.get(memberId);
                if (markerCompat != null && markerCompat.getPosition() != null) {
                    zoomMapSingleMarker(markerCompat.getPosition());
                    if (showInfo)  {
                        // Google markers also open their own info window before the subclass popup
                        // is shown.
                        if (markerCompat.isGoogleMarker()) {
                            markerCompat.getGoogleMarker().showInfoWindow();
                        }
                        showInfoPopup(markerCompat, memberId, null);
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Camera is positioned on the waypoint marker, when available.
     */
    public void doZoomWaypoint(String markerId, boolean showInfo) {
        try {
            if (!TextUtils.isEmpty(markerId)) {
                MarkerCompat markerCompat = mWaypointMarkers.get(markerId);
                if (markerCompat != null && markerCompat.getPosition() != null) {
                    zoomMapSingleMarker(markerCompat.getPosition());
                    if (showInfo) {
                        // The popup gets the waypoint id and a null user id, the reverse of
                        // doZoomMember.
                        showInfoPopup(markerCompat, null, markerId);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Camera is positioned on the group leader (and the logged in user), when available.
     * <p>
     * If logged in user is the group leader, camera is positioned on him.
     */
    public void doZoomLeader(boolean zoomLeaderAndMe, boolean errorMessageOnCameraPosition) {
        // When the logged-in user owns the group, the camera centres on them without an info popup
        // and the worker thread is skipped.
        if (!TextUtils.isEmpty(SessionCompat.getCurrentUserID()) && SessionCompat.getCurrentUserID().equals(mGroup.getOwnerId())) {
            // Im the group leader!
            doZoomMe(false);

            return;
        }

        THREAD_MANAGER.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                boolean leaderInList = false;
                // Fits the bounds around the leader and, if present, the current user; without a
                // leader marker nothing moves.
                if (zoomLeaderAndMe) {
                    if (mGroup != null && mGroup.getOwnerId() != null) {
                        MarkerCompat leaderMarker = mUserMarkers.get(mGroup.getOwnerId());
                        MarkerCompat myMarker = mUserMarkers.get(SessionCompat.getCurrentUserID());

                        leaderInList = leaderMarker != null ? true : false;

                        if (leaderInList) {
                            List<MarkerCompat> allMarkers = new ArrayList<>();
                            allMarkers.add(leaderMarker);
                            if (myMarker != null) {
                                allMarkers.add(myMarker);
                            }

                            if (allMarkers.size() > 0) {
                                zoomToAllMarkers(allMarkers);
                            }
                        }
                    }
                } else {
                    if (mGroup != null && mGroup.getOwnerId() != null) {
                        MarkerCompat markerCompat = mUserMarkers.get(mGroup.getOwnerId());

                        leaderInList = markerCompat != null ? true : false;

                        if (leaderInList) {
                            // only zoom to leader
                            if (markerCompat != null) {
                                // Reads the position from whichever marker type it is, converting
                                // an OSM GeoPoint to a Google LatLng. A failure leaves it null and
                                // no zoom happens.
                                LatLng gmsLatLng = null;
                                try {
                                    if (markerCompat.isGoogleMarker()) {
                                        gmsLatLng = markerCompat.getGoogleMarker().getPosition();
                                    } else if (markerCompat.isOsmMarker()) {
                                        GeoPoint geoPoint = markerCompat.getOsmMarker().getPosition();
                                        gmsLatLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                                    }
                                } catch (Exception e) {
                                }

                                if (gmsLatLng != null) {
                                    zoomMapSingleMarker(gmsLatLng);
                                }
                            }
                        }
                    }
                }
                // The error is shown only when the leader has no marker and the caller asked for
                // it. It is called from inside the runnable passed to runOnWorkerThread.
                if (!leaderInList) {
                    if (errorMessageOnCameraPosition) {
                        onErrorMessage(R.string.toast_leadr_not_active);
                    }
                }
            }
        });
    }

    /**
     * Re-applies the current zoom state for the given user position.
     */
    public void onAnimationCameraUpdate(String userId, LatLng position) {
        // Called with a user's new position. What moves depends on the zoom mode held by
        // ZoomFocusManager, and no mode means no camera change.
        ZoomState zoomState = ZoomFocusManager.getInstance().getZoomState();
        if (zoomState == null) {
            return;
        }

        switch (zoomState) {
            case ZOOM_ALL_MEMBERS_AND_WAYPOINTS: {
                doZoomToAll(true);
            }
            break;
            case ZOOM_ALL_MEMBERS: {
                doZoomToAll(false);
            }
            break;
            // Member and self modes pan instantly, with duration 0, and only if the camera is
            // locked on this user.
            case ZOOM_MEMBER:
            case ZOOM_ME: {
                if (ZoomFocusManager.getInstance().isCameraLockedOnUserId(userId)) {
                    zoomMapSingleMarker(position, 0);
                }
            }
            break;
            case ZOOM_LEADER: {
                // Leader mode reacts only to position updates for the group owner.
                if (userId != null && mGroup != null && userId.equals(mGroup.getOwnerId())) {
                    zoomMapSingleMarker(position, 0);
                }
            }
            break;
            case ZOOM_LEADER_AND_ME: {
                // Recomputes the leader-and-me bounds without showing the leader-not-active error
                // on every update.
                doZoomLeader(true, false);
            }
            break;
        }
    }


    /**
     * Defaults to a 500 ms animated pan.
     */
    private void zoomMapSingleMarker(final LatLng position) {
        zoomMapSingleMarker(position, 500);
    }

    /**
     * newLatLng keeps the current zoom level and only re-centres the map. A duration above 0
     * animates over that many milliseconds, while 0 or less jumps at once, and exceptions from the
     * map are ignored.
     */
    public void zoomMapSingleMarker(final LatLng position, final int duration) {
        if (mGoogleMap != null) {
            THREAD_MANAGER.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CameraUpdate zoom = CameraUpdateFactory.newLatLng(position);
                        if (duration > 0) {
                            mGoogleMap.animateCamera(zoom, duration, null);
                        } else {
                            mGoogleMap.moveCamera(zoom);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Only Google markers are added to the bounds, and OSM markers in the list are skipped. The
     * padding is 50 px plus 72 dp converted to pixels, and a moveCamera failure is ignored.
     */
    public void zoomToAllMarkers(final List<MarkerCompat> markers) {
        if (mGoogleMap != null) {
            THREAD_MANAGER.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (MarkerCompat markerCompat : markers) {
                        if (markerCompat.isGoogleMarker()) {
                            try {
                                builder.include(markerCompat.getGoogleMarker().getPosition());
                            } catch (Exception e) {
                            }
                        }
                    }
                    LatLngBounds bounds = builder.build();
                    try {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (50 + AndroidUtils.dpToPx(72))));
                    } catch (Exception e) {
                    }
                }
            });
        }
    }


    /**
     * Called after a successful member or waypoint zoom, with exactly one of userId and waypoint
     * set.
     */
    public abstract void showInfoPopup(MarkerCompat markerCompat, @Nullable String userId, @Nullable String waypoint);

    /**
     * Receives a string resource id; doZoomLeader passes toast_leadr_not_active.
     */
    public abstract void onErrorMessage(int errorResource);
}
