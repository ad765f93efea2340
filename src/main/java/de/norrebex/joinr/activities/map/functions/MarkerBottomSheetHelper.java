/*
 * Drives two map bottom sheets, one for a waypoint and one for a user, through their
 * BottomSheetBehavior states. Opening one sheet first collapses the other, and
 * collapseBottomSheets collapses both. Switching an expanded sheet to a new item takes two steps:
 * collapse, then a one-shot callback fills and re-expands the sheet once the collapse has
 * finished. The collapse methods clear that callback first, so a pending switch cannot reopen a
 * sheet that was collapsed on purpose. The is...Showing checks report a match only while the sheet
 * is expanded.
 */
package de.norrebex.joinr.activities.map.functions;

import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.text.TextUtils;
import android.view.View;

import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.views.MapUserBottomSheet;
import de.norrebex.joinr.views.MapWayPointBottomSheet;

public class MarkerBottomSheetHelper {

    private BottomSheetBehavior<ConstraintLayout> mWaypointBottomSheetBehavior;
    private BottomSheetBehavior<ConstraintLayout> mUserBottomSheetBehavior;

    private MapWayPointBottomSheet mWaypointBottomSheet;
    private MapUserBottomSheet mUserBottomSheet;

    /**
     * Stores the behaviors and sheet views as given; every method dereferences them, and only the
     * collapse, is...Showing and setNewUserLocation methods catch the resulting exceptions.
     */
    public MarkerBottomSheetHelper(BottomSheetBehavior<ConstraintLayout> waypointBottomSheetBehavior, BottomSheetBehavior<ConstraintLayout> userBottomSheetBehavior, MapWayPointBottomSheet waypointBottomSheet, MapUserBottomSheet userBottomSheet) {
        super();

        this.mWaypointBottomSheetBehavior = waypointBottomSheetBehavior;
        this.mUserBottomSheetBehavior = userBottomSheetBehavior;

        this.mWaypointBottomSheet = waypointBottomSheet;
        this.mUserBottomSheet = userBottomSheet;
    }

    public void collapseBottomSheets() {
        collapseWaypointBottomSheet();
        collapseUserBottomSheet();
    }

    /**
     * Removing the callback before collapsing cancels a re-expand still pending from
     * showHideWaypointBottomSheet; setState is called only when the state differs. Any exception
     * is swallowed.
     */
    private void collapseWaypointBottomSheet() {
        try {
            mWaypointBottomSheetBehavior.setBottomSheetCallback(null);
            if (mWaypointBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                mWaypointBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as collapseWaypointBottomSheet, for the user sheet.
     */
    private void collapseUserBottomSheet() {
        try {
            mUserBottomSheetBehavior.setBottomSheetCallback(null);
            if (mUserBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                mUserBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts unless the same waypoint id is already in a sheet that is not collapsed; then nothing
     * changes, so a second tap on the open waypoint does not close it. Example: sheet expanded on
     * id "a", tap on "b": collapse, wait for STATE_COLLAPSED, apply "b", expand.
     */
    public void showHideWaypointBottomSheet(final Waypoint waypoint) {
        collapseUserBottomSheet();
        // is same marker clicked?
        if (mWaypointBottomSheet.getWayPoint() == null || !mWaypointBottomSheet.getWayPoint().getId().equals(waypoint.getId()) || mWaypointBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {

            // An expanded sheet is collapsed first and refilled only after the collapse completes;
            // any other state, such as collapsed or settling, is filled and expanded at once.
            if (mWaypointBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                // bottom sheet open

                // close bottom sheet
                mWaypointBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                // open new with callback
                mWaypointBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View view, int i) {
                        // Dragging and settling states are ignored; the callback removes itself
                        // after re-expanding, so it fires only once.
                        if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                            // close is done, so open again!
                            mWaypointBottomSheet.applyWayPoint(waypoint);
                            mWaypointBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                            // close call back
                            mWaypointBottomSheetBehavior.setBottomSheetCallback(null);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View view, float v) {
                    }
                });
            } else {
                // not open, so open now!
                mWaypointBottomSheet.applyWayPoint(waypoint);
                mWaypointBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Requires the expanded state and a non-empty waypoint id equal to waypointId; any exception
     * yields false.
     */
    public boolean isWaypointBottomSheetShowing(String waypointId) {
        try {
            return (mWaypointBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && mWaypointBottomSheet.getWayPoint() != null && !TextUtils.isEmpty(mWaypointBottomSheet.getWayPoint().getId()) && mWaypointBottomSheet.getWayPoint().getId().equals(waypointId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ignores null or invalid users; otherwise hands the id to the String overload.
     */
    public void showHideUserBottomSheet(User user) {
        if (user != null && user.isValid()) {
            showHideUserBottomSheet(user.getId());
        }
    }

    /**
     * Same flow as showHideWaypointBottomSheet, but the match test goes through isShowingUser, and
     * the sheet loads the user by id instead of receiving an object.
     */
    public void showHideUserBottomSheet(final String userId) {
        collapseWaypointBottomSheet();

        if (!mUserBottomSheet.isShowingUser(userId) || mUserBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {

            if (mUserBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                // open

                // close bottom sheet
                mUserBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                // open new with callback
                mUserBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View view, int i) {
                        if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                            mUserBottomSheet.loadUser(userId);
                            mUserBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                            // close call back
                            mUserBottomSheetBehavior.setBottomSheetCallback(null);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View view, float v) {
                    }
                });
            } else {
                // not open, so open now
                mUserBottomSheet.loadUser(userId);
                mUserBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * True only when the sheet is expanded and isShowingUser(userId) holds; exceptions yield
     * false.
     */
    public boolean isUserBottomSheetShowing(String userId) {
        try {
            return (mUserBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && mUserBottomSheet.isShowingUser(userId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pushes the location only to a sheet already holding that user, whether or not it is
     * expanded; other ids are ignored and exceptions swallowed.
     */
    public void setNewUserLocation(String userId, final UserLocation userLocation) {
        try {
            if (mUserBottomSheet.isShowingUser(userId)) {
                mUserBottomSheet.setUserLocation(userLocation);
            }
        } catch (Exception e) {
        }
    }


}
