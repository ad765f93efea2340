/*
 * Drives what map markers do after they exist: clicks, info windows, movement and active/inactive
 * icons. A marker click is mapped to a ZoomFocusManager state and the camera is moved to the
 * marker. Info-window content and info-window clicks resolve a Google marker back to a user or
 * waypoint through the group and the shared user-marker map. Each location update slides a marker
 * from its current position to the new one over one second, reporting every frame to the
 * ZoomBarCompat. Member connection events swap a user's icon between active and inactive. The
 * constructor stores references to the caller's group, marker maps and zoom bar, so later changes
 * the caller makes to them are seen here.
 */
package de.norrebex.joinr.activities.map.functions;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.waypoints.GroupWaypointsOverviewActivity;
import de.norrebex.joinr.activities.map.JoinrInfoWindowAdapterImageOnly;
import de.norrebex.joinr.activities.map.JoinrInfoWindowAdapterImageWithText;
import de.norrebex.joinr.activities.map.backend.ZoomFocusManager;
import de.norrebex.joinr.activities.map.backend.ZoomState;
import de.norrebex.joinr.activities.profile.ProfileActivity;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Member;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.helpers.MapMarkersHelper;
import de.norrebex.joinr.myspin.map.MySpinMapUtils;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.map.MapWrapperLayout;

import java.util.ArrayList;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class MarkerAnimationCompat {

    /**
     * Supplies the owner, the members keyed by user ID and the waypoints. Only the click handler
     * checks it for null and validity; the other methods rely on their try/catch blocks to turn
     * failures into null results or skipped updates.
     */
    private Group mGroup;
    /**
     * Keyed by user ID, as setMapIconsActive looks markers up by userId.
     */
    private Map<String, MarkerCompat> mUserMarkers;
    private Map<String, MarkerCompat> mWaypointMarkers;


    private static final boolean SHOW_SPEED_HINT_WHEN_MOVING_ONLY = false;

    /**
     * Stateless, so a single instance serves every concurrent marker animation.
     */
    private final LatLngInterpolator LAT_LNG_INTERPOLATOR = new LatLngInterpolator.LinearFixed();
    private ZoomBarCompat mZoomBarCompat;

    public MarkerAnimationCompat(Group group, Map<String, MarkerCompat> userMarkers, Map<String, MarkerCompat> waypointMarkers, ZoomBarCompat zoomBarCompat) {
        this.mGroup = group;
        this.mUserMarkers = userMarkers;
        this.mWaypointMarkers = waypointMarkers;
        this.mZoomBarCompat = zoomBarCompat;
    }

    /**
     * processes user/waypoint clicks on markers and ensures correct zoom level, returns whether or not to consume the event, i.e.
     * {@code true} to indicate no further action is required (default GoogleMap action including camera zoom and info display)
     *
     * @param markerInfo    Google marker
     * @param showInfoPopup {@link Marker#showInfoWindow()}, otherwise just handle the click (tbd)
     * @return true if the listener has consumed the event (i.e. no default behaviour occurs)
     */
    public boolean dispatchOnMarkerClick(Marker markerInfo, boolean showInfoPopup) {
        // A null marker is reported as consumed, so Google performs no default camera move or info
        // window for it.
        if (markerInfo == null) {
            return true;
        }

        // Resolution order is user marker first, then start or end waypoint, else unlock. For
        // example, the own marker gives ZOOM_ME through requestZoomFocus, a start waypoint gives
        // ZOOM_WAYPOINT_START, and an intermediate waypoint falls through to abandonZoomFocus,
        // which sets ZOOM_NONE.
        try {
            boolean handled = false;

            // USER MARKER ZOOM ---------------------------------------------------------------------
            String userId = MarkerPopupHelper.getUserIdFromMarker(markerInfo);    // verify the user ID first

            if (!TextUtils.isEmpty(userId)) {
                ZoomFocusManager.getInstance().requestZoomFocus(userId);
                handled = true;
            }

            if (!handled) {
                if (mGroup != null && mGroup.isValid()) {
                    Waypoint waypoint = MarkerPopupHelper.tryGetWaypointFromMarker(mGroup.getWaypoints(), markerInfo);

                    if (waypoint != null) {
                        if (waypoint.isStartPoint()) {
                            // The one-argument applyState passes null as the locked user ID, so
                            // focusing a waypoint also clears any user lock.
                            ZoomFocusManager.getInstance().applyState(ZoomState.ZOOM_WAYPOINT_START);
                            handled = true;
                        } else if (waypoint.isEndPoint()) {
                            ZoomFocusManager.getInstance().applyState(ZoomState.ZOOM_WAYPOINT_END);
                            handled = true;
                        }
                    }
                }
            }

            if (!handled) {
                ZoomFocusManager.getInstance().abandonZoomFocus();
            }
        } catch (Exception ignored) {}

        // The catch above ends before this step, so the popup and the camera move still happen
        // when resolving the marker threw.
        if (showInfoPopup) {
            markerInfo.showInfoWindow();
        }

        // Returning true afterwards suppresses Google's own camera move, so this call is the only
        // camera change caused by the click.
        mZoomBarCompat.zoomMapSingleMarker(markerInfo.getPosition(), 0);//save to use LatLng directly as this is google only, otherwise it would have to be an "Object" here

        return true;
    }

    /**
     * Owner first, then the members map keyed by user ID. This overload is called only from the
     * Google-marker overload below, whose try/catch turns any exception thrown here into null.
     */
    @Nullable
    private User getUserByMarker(MarkerCompat markerInfo) {
        if (markerInfo != null && !TextUtils.isEmpty(markerInfo.getUserId())) {
            User leadr = mGroup.getOwner();

            if (leadr != null && markerInfo.getUserId().equals(leadr.getId())) {
                return leadr;
            } else {
                return mGroup.getMembers().get(markerInfo.getUserId()).getUser();
            }
        }

        return null;
    }

    /**
     * Matches the clicked Google marker by its ID against each wrapped marker. Only Google markers
     * can match. Iterating over a copy of the values keeps concurrent changes to the shared map
     * from breaking the loop.
     */
    private User getUserByMarker(Marker selectedMarker) {
        try {
            for(MarkerCompat markerInfo : new ArrayList<>(mUserMarkers.values())) {
                if (markerInfo != null && markerInfo.isGoogleMarker() && markerInfo.getMarkerId().equals(selectedMarker.getId())) {
                    return getUserByMarker(markerInfo);
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null group or waypoint list ends in the catch, so callers get null instead of an
     * exception.
     */
    private Waypoint getWaypointByMarker(Marker selectedMarker) {
        try {
            return MarkerPopupHelper.tryGetWaypointFromMarker(mGroup.getWaypoints(), selectedMarker);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The anonymous adapter delegates its user and waypoint lookups back to this instance, so it
     * always sees the current group and marker map.
     */
    public JoinrInfoWindowAdapterImageOnly createGoogleMapsInfoWindowAdapter(Context context, MapWrapperLayout mapWrapperLayout, MarkerMessageOnMap.VoteListener voteListener) {
        return new JoinrInfoWindowAdapterImageOnly(context, mapWrapperLayout, voteListener) {
            @Override
            public User getUser(Marker marker) {
                return MarkerAnimationCompat.this.getUserByMarker(marker);
            }

            @Override
            public Waypoint getWaypoint(Marker marker) {
                return MarkerAnimationCompat.this.getWaypointByMarker(marker);
            }
        };
    }

    public GoogleMap.OnInfoWindowClickListener createGoogleMapsOnInfoWindowClickListener(final Context context) {
        final MarkerAnimationCompat markerAnimationCompat = this;
        // Message markers are ignored entirely. For other markers the user check and the waypoint
        // check run independently, and a valid user is placed in UserCache before ProfileActivity
        // is started.
        return marker -> {
            if (MessageMarkerHelper.getInstance().isMessageMarker(marker)) {
                return;
            }

            User user = markerAnimationCompat.getUserByMarker(marker);

            if (user != null && user.isValid()) {
                UserCache.getInstance().setUser(user);

                try {
                    context.startActivity(new Intent(context, ProfileActivity.class));
                } catch (Exception ignored) {
                }
            }

            Waypoint waypoint = markerAnimationCompat.getWaypointByMarker(marker);

            if (waypoint != null && !TextUtils.isEmpty(waypoint.getId())) {
                try {
                    context.startActivity(new Intent(context, GroupWaypointsOverviewActivity.class));
                } catch (Exception ignored) {
                }
            }
        };
    }

    /**
     * The start point is the marker's currently drawn position, not the previous location update.
     * An update arriving mid-animation therefore starts from wherever the marker is drawn at that
     * moment.
     */
    public void animateMarker(final UserLocation locationInfo, final MarkerCompat marker) {
        if (marker == null) {
            return;
        }

        final LatLng endPosition = locationInfo.getLatLng();
        locationInfo.getHeading();
        LatLng latLng;

        try {
            if (marker.isGoogleMarker()) {
                latLng = marker.getGoogleMarker().getPosition();
            } else if (marker.isOsmMarker()) {
                GeoPoint gp = marker.getOsmMarker().getPosition();
                // The osmdroid GeoPoint is turned into a LatLng so that one interpolator serves
                // both backends.
                latLng = new LatLng(gp.getLatitude(), gp.getLongitude());
            } else {
                latLng = null;
            }
        } catch(Exception ignored) {
            latLng = null;
        }

        // If the current position could not be read, the marker neither moves nor gets its title
        // or snippet refreshed.
        if (latLng != null) {
            final LatLng startPosition = latLng;

            // rotation is read but not animated
            try {
                if (marker.isGoogleMarker()) {
                    marker.getGoogleMarker().getRotation();
                } else if (marker.isOsmMarker()) {
                    marker.getOsmMarker().getRotation();
                }
            } catch (Exception e) {
            }

            // Animated fraction goes linearly from 0 to 1 over 1000 ms. For example, 500 ms in, v
            // is 0.5 and the marker is halfway between start and end.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = animation.getAnimatedFraction();
                    LatLng newPosition = LAT_LNG_INTERPOLATOR.interpolate(v, startPosition, endPosition);

                    try {
                        if (marker.isGoogleMarker()) {
                            marker.getGoogleMarker().setPosition(newPosition);
                        } else if (marker.isOsmMarker()) {
                            marker.getOsmMarker().setPosition(MySpinMapUtils.getGeoPointFromLatLng(newPosition));
                        }
                    } catch (Exception e) {}

                    // Runs on every frame even when setting the position threw, passing the user
                    // ID and the intermediate position to the zoom bar.
                    mZoomBarCompat.onAnimationCameraUpdate(marker.getUserId(), newPosition);
                }
            });
            valueAnimator.start();

            // Title and snippet are set immediately, not when the animation ends. The user is
            // looked up in the members first, then checked against the owner. The title is the
            // localized "me" string for the current user, otherwise the display name, and the
            // snippet is the speed string. Nothing is set unless a valid user was found.
            try {
                User user;
                Member member = mGroup.getMembers().get(marker.getUserId());

                if (member != null) {
                    user = member.getUser();
                } else if (marker.getUserId().equals(mGroup.getOwnerId())) {
                    user = mGroup.getOwner();
                } else {
                    user = null;
                }

                String markerTitle;

                if (marker.getUserId().equals(SessionCompat.getCurrentUserID())) {
                    markerTitle = JoinrApp.getAppString(R.string.map_me);
                } else {
                    if (user != null) {
                        markerTitle = user.getDisplayname();
                    } else {
                        markerTitle = null;
                    }
                }

                if (marker.isGoogleMarker()) {
                    if (user != null && user.isValid()) {
                        marker.getGoogleMarker().setTitle(markerTitle);
                        marker.getGoogleMarker().setSnippet(locationInfo.getSpeedString());

                        JoinrInfoWindowAdapterImageWithText.refreshMarker(marker.getGoogleMarker());
                    }
                } else if (marker.isOsmMarker()) {
                    if (user != null && user.isValid()) {
                        marker.getOsmMarker().setTitle(markerTitle);
                        marker.getOsmMarker().setSnippet(locationInfo.getSpeedString());
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns early when the user has no marker or it is already in the requested state, so
     * repeated position updates do not rebuild icons. Icon choice checks owner before current
     * user, so a current user who owns the group gets the leader icon.
     */
    private void setMapIconsActive(String userId, boolean active) {
        MarkerCompat marker = mUserMarkers.get(userId);

        if (marker == null || marker.isActive() == active) {
            return;
        }

        try {
            if (marker.isGoogleMarker()) {
                Marker googleMarker = marker.getGoogleMarker();

                if (userId.equals(mGroup.getOwnerId())) {
                    googleMarker.setIcon(MapMarkersHelper.getMapMarkerLeadrBitmapDescriptor(active));
                } else if (userId.equals(SessionCompat.getCurrentUserID())) {
                    googleMarker.setIcon(MapMarkersHelper.getMapMarkerMeBitmapDescriptor(active));
                } else {
                    googleMarker.setIcon(MapMarkersHelper.getMapMarkerMemberBitmapDescriptor(active));
                }

                try {
                    // Only the members map is consulted. For a user absent from it, the lookup
                    // throws and is swallowed, leaving the title unchanged.
                    googleMarker.setTitle(mGroup.getMembers().get(userId).getUser().getDisplayname());
                } catch (Exception e) {
                }

                // Google renders an info window as a snapshot, so showing it again redraws it with
                // the new icon and title.
                if (googleMarker.isInfoWindowShown()) {
                    googleMarker.showInfoWindow();
                }
            } else if (marker.isOsmMarker()) {
                org.osmdroid.views.overlay.Marker osmMarker = marker.getOsmMarker();

                if (userId.equals(mGroup.getOwnerId())) {
                    osmMarker.setIcon(JoinrApp.getContext().getResources().getDrawable(MapMarkersHelper.getMapMarkerLeadrResId(active)));
                } else if (userId.equals(SessionCompat.getCurrentUserID())) {
                    osmMarker.setIcon(JoinrApp.getContext().getResources().getDrawable(MapMarkersHelper.getMapMarkerMeResId(active)));
                } else {
                    osmMarker.setIcon(JoinrApp.getContext().getResources().getDrawable(MapMarkersHelper.getMapMarkerMemberResId(active)));
                }

                try {
                    osmMarker.setTitle(mGroup.getMembers().get(userId).getUser().getDisplayname());
                } catch (Exception e) {
                }

                if (osmMarker.isInfoWindowShown()) {
                    osmMarker.showInfoWindow();
                }
            }
        } catch (Exception e) {}

        // Recorded even when the icon update threw, so a later call with the same value returns
        // early.
        marker.setActive(active);
    }

    /**
     * Connection and position updates both mark the user active; only an interruption marks them
     * inactive.
     */
    public void onMemberConnected(String userId) {
        setMapIconsActive(userId, true);
    }

    public void onMemberInterrupted(String userId) {
        setMapIconsActive(userId, false);
    }

    public void onMemberPositionUpdated(String userId) {
        setMapIconsActive(userId, true);
    }

    public void onMemberDisconnected(String userId) {
    }


    /* utility classes */

    private interface RotationInterpolator {
        float interpolate(float fraction, float a, float b);

        class LinearFixed implements RotationInterpolator {
            @Override
            public float interpolate(float fraction, float a, float b) {
                float diff = b - a;

                if (Math.abs(diff) > 180) {
                    diff -= Math.signum(diff) * 360;
                }

                return a + fraction * diff;
            }
        }
    }

    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {

            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is plain linear interpolation. Longitude takes the shorter way around:
                // from 170 to -170, dLng is -340, which becomes 20. At fraction 0.5 that gives
                // 180, and at fraction 0.75 it gives 185, which Google's LatLng normalizes to
                // -175.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double dLng = (b.longitude - a.longitude);

                // Take the shortest path across the 180th longitude if crossing this "boundary".
                if (Math.abs(dLng) > 180) {
                    dLng -= Math.signum(dLng) * 360;
                }

                double lng = dLng * fraction + a.longitude;

                return new LatLng(lat, lng);
            }
        }
    }
}
