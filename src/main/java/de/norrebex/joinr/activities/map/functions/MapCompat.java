/*
 * Wraps either a Google map or an osmdroid MapView behind one type so callers can add markers
 * without knowing which map engine is in use. Each constructor sets one backend and nulls the
 * other, and the two is-checks simply test which field is non-null. addMarker tests for Google
 * first, then osmdroid. It builds a native marker with a type-specific icon on that backend and
 * returns it wrapped in a MarkerCompat tagged with the given user ID, or null when neither backend
 * is set.
 */
package de.norrebex.joinr.activities.map.functions;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.norrebex.joinr.R;
import de.norrebex.joinr.helpers.MapMarkersHelper;
import de.norrebex.joinr.myspin.map.MySpinMapUtils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapCompat {

    /**
     * At most one of these two fields is non-null, as the constructors set them. If a constructor
     * receives null, both are null, both is-checks report false, and addMarker returns null.
     */
    private GoogleMap googleMap;
    private MapView osmMapView;

    public MapCompat(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.osmMapView = null;
    }

    public MapCompat(MapView osmMapView) {
        this.googleMap = null;
        this.osmMapView = osmMapView;
    }

    public boolean isGoogleMap() {
        return googleMap != null;
    }

    public boolean isOpenStreetMap() {
        return osmMapView != null;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public MapView getOsmMapView() {
        return osmMapView;
    }

    /**
     * A null markerCompatType keeps each backend's default icon. For Google it also skips the
     * z-index change, so the marker stays at the default z-index of 0.
     */
    @Nullable
    public MarkerCompat addMarker(String title, String snippet, LatLng markerPosition, MarkerCompatType markerCompatType, String userId) {
        if (isGoogleMap()) {
            // Anchor (0.5, 0.5) centres the icon image on the position instead of Google's default
            // bottom-centre anchor. Round icons then sit exactly on the coordinate.
            MarkerOptions o = new MarkerOptions().position(markerPosition).title(title).snippet(snippet).anchor(0.5f, 0.5f);

            if (markerCompatType != null) {
                switch (markerCompatType) {
                    case WAYPOINT_START:
                        o.icon(MapMarkersHelper.getStartPointBitmapDescriptor(true));
                        break;

                    case WAYPOINT_END:
                        o.icon(MapMarkersHelper.getEndPointBitmapDescriptor(true));
                        break;

                    case WAYPOINT:
                        o.icon(MapMarkersHelper.getWaypointBitmapDescriptor(false));
                        break;

                    case USER_ME:
                        o.icon(MapMarkersHelper.getMapMarkerMeBitmapDescriptor(true));
                        break;

                    case USER_ME_INACTIVE:
                        o.icon(MapMarkersHelper.getMapMarkerMeBitmapDescriptor(false));
                        break;

                    case USER_MEMBER:
                        o.icon(MapMarkersHelper.getMapMarkerMemberBitmapDescriptor(true));
                        break;

                    case USER_MEMBER_INACTIVE:
                        o.icon(MapMarkersHelper.getMapMarkerMemberBitmapDescriptor(false));
                        break;

                    case USER_LEADR:
                        o.icon(MapMarkersHelper.getMapMarkerLeadrBitmapDescriptor(true));
                        break;

                    case USER_LEADR_INACTIVE:
                        o.icon(MapMarkersHelper.getMapMarkerLeadrBitmapDescriptor(false));
                        break;
                }

                // Google draws markers with a higher z-index on top. Pushing every typed marker
                // except the user's own two types to -1 leaves the own marker, at the default 0,
                // drawn above members, leaders and waypoints.
                if (markerCompatType != MarkerCompatType.USER_ME && markerCompatType != MarkerCompatType.USER_ME_INACTIVE) {
                    o.zIndex(-1.0f); // Ok - just to get "below" the other markers
                }
            }

            // markerPosition is passed to Google unchecked here, unlike the osmdroid branch below,
            // which skips a null position.
            return new MarkerCompat(getGoogleMap().addMarker(o), userId);
        } else if (isOpenStreetMap()) {
            Marker m = new Marker(osmMapView);
            m.setTitle(title);
            m.setSnippet(snippet);

            // The position is converted from a Google LatLng to an osmdroid GeoPoint, so callers
            // pass the same type for both backends.
            if (markerPosition != null) {
                m.setPosition(MySpinMapUtils.getGeoPointFromLatLng(markerPosition));
            }

            if (markerCompatType != null) {
                // Any exception while loading a drawable is swallowed. The marker keeps whatever
                // icon it already had and is still added to the map below.
                try {
                    switch (markerCompatType) {
                        case WAYPOINT_START:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_map_start));
                            break;

                        case WAYPOINT_END:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_icon_map_dest));
                            break;

                        case WAYPOINT:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_icon_map_waypoint));
                            break;

                        case USER_ME:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_icon_map_me));
                            break;

                        case USER_ME_INACTIVE:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_icon_map_me_inactive));
                            break;

                        case USER_MEMBER:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_icon_map_member));
                            break;

                        case USER_MEMBER_INACTIVE:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_icon_map_member_inactive));
                            break;

                        case USER_LEADR:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_icon_map_leadr));
                            break;

                        case USER_LEADR_INACTIVE:
                            m.setIcon(osmMapView.getContext().getResources().getDrawable(R.drawable.ic_icon_map_leadr_inactive));
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

            // Adding the marker to the overlay manager is what makes osmdroid draw it. A Marker
            // that is only constructed is not shown on the map.
            osmMapView.getOverlayManager().add(m);

            return new MarkerCompat(m, userId);
        }
        return null;
    }
}
