/*
 * A strip of seven map zoom buttons that sends each tap to the shared ZoomFocusManager, which
 * records a zoom state, and to a ZoomBarCompat, which moves the camera. State changes come back
 * through a listener that is registered while the view is attached, and refreshViews swaps icons
 * or alpha so the button for the current state stands out. Which buttons are shown or enabled is
 * worked out from the group and the user and waypoint marker maps read in initWithZoomBarCompat,
 * and it is rechecked when members connect, disconnect or move. Visual changes are posted to the
 * views, and the whole bar can slide up or to the right out of sight.
 */
package de.norrebex.joinr.activities.map.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.map.backend.ZoomFocusManager;
import de.norrebex.joinr.activities.map.backend.ZoomState;
import de.norrebex.joinr.activities.map.functions.MarkerCompat;
import de.norrebex.joinr.activities.map.functions.ZoomBarCompat;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.views.parents.BoundCustomView;

import java.util.Map;

public class Zoombar extends BoundCustomView {

    @BindView(R.id.button_zoom_waypoint_start)
    ImageView buttonZoomWaypointStart;

    @BindView(R.id.button_zoom_me)
    ImageView buttonZoomMe;

    @BindView(R.id.button_zoom_all_waypoints)
    ImageView buttonZoomAllWaypoints;

    @BindView(R.id.button_zoom_all)
    ImageView buttonZoomAll;

    @BindView(R.id.button_zoom_leader)
    ImageView buttonZoomLeader;

    /**
     * The member button is a UserWaypointBubble rather than an ImageView; refreshViews gives it
     * the last focused user's id, and it shows its highlight by alpha instead of by an icon swap.
     */
    @BindView(R.id.button_zoom_member)
    UserWaypointBubble buttonZoomMemberBubble;

    @BindView(R.id.button_zoom_waypoint_end)
    ImageView buttonZoomWaypointEnd;


    /**
     * Stays null until initWithZoomBarCompat gets a non-null value; every click checks it, so taps
     * before then only change the manager's state.
     */
    private ZoomBarCompat mZoomBarCompat;
    private Group mGroup;
    /**
     * Keyed by user id; the leader and last-user checks use containsKey on it, and its size
     * decides the two overview buttons.
     */
    private Map<String, MarkerCompat> mUserMarkers;
    private Map<String, MarkerCompat> mWaypointMarkers;
    /**
     * Run before most zooms so the map drops whatever focus it holds; the member button and a
     * repeated "me" tap skip it.
     */
    private Runnable mOnClearMapFocus = null;
    /**
     * Set only by setStartPointAvailability, and null whenever the start button is unavailable or
     * was given an empty id.
     */
    private String mStartPointId = null;

    /**
     * Mirrors mStartPointId for the end waypoint button.
     */
    private String mEndPointId = null;

    public Zoombar(Context context) {
        super(context);
    }

    public Zoombar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Zoombar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Zoombar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_map_zoombar;
    }

    @Override
    protected void afterViewsCreated() {

        //set on touch color animation to all focus button views
        View markerFocusViews[] = {buttonZoomWaypointStart, buttonZoomMe, buttonZoomAllWaypoints, buttonZoomAll, buttonZoomLeader, buttonZoomMemberBubble, buttonZoomWaypointEnd};

        // The same array drives both the touch animation and the single shared click listener,
        // which tells buttons apart by view id.
        ViewUtils.setOnClickBackgroundColorAnimation(markerFocusViews);

        ViewUtils.setOnClickListenerForViews(markerFocusViews, new View.OnClickListener() {
            private void clearMapFocus() {
                if (mOnClearMapFocus != null) {
                    mOnClearMapFocus.run();
                }
            }

            @Override
            public void onClick(View view) {
                try {
                    // Each case sets the manager's state before calling the compat, so the
                    // highlight can change even when no compat has been attached yet.
                    final int id = view.getId();
                    switch (id) {
                        case R.id.button_zoom_waypoint_start: {
                            clearMapFocus();
                            ZoomFocusManager.getInstance().applyState(ZoomState.ZOOM_WAYPOINT_START);
                            if (mZoomBarCompat != null) {
                                mZoomBarCompat.doZoomWaypoint(mStartPointId, true);
                            }
                            break;
                        }
                        case R.id.button_zoom_me:
                            // force is true only on a repeated tap while already in ZOOM_ME with
                            // the camera locked on the current user: then map focus is kept and
                            // doZoomMe(true) runs; from any other state force is false and focus
                            // is cleared first.
                            boolean force = ZoomFocusManager.getInstance().getZoomState() == ZoomState.ZOOM_ME
                                    && ZoomFocusManager.getInstance().isCameraLockedOnUserId(SessionCompat.getCurrentUserID());

                            if (!force) {
                                clearMapFocus();
                            }

                            ZoomFocusManager.getInstance().requestZoomFocusMe();

                            if (mZoomBarCompat != null) {
                                mZoomBarCompat.doZoomMe(force);
                            }
                            break;

                        // The two overview buttons share doZoomToAll and differ only in its flag
                        // and the state applied: true with ZOOM_ALL_MEMBERS_AND_WAYPOINTS here,
                        // false with ZOOM_ALL_MEMBERS below.
                        case R.id.button_zoom_all_waypoints: {
                            clearMapFocus();
                            ZoomFocusManager.getInstance().applyState(ZoomState.ZOOM_ALL_MEMBERS_AND_WAYPOINTS);
                            if (mZoomBarCompat != null) {
                                mZoomBarCompat.doZoomToAll(true);
                            }
                            break;
                        }

                        case R.id.button_zoom_all: {
                            clearMapFocus();
                            ZoomFocusManager.getInstance().applyState(ZoomState.ZOOM_ALL_MEMBERS);
                            if (mZoomBarCompat != null) {
                                mZoomBarCompat.doZoomToAll(false);
                            }
                            break;
                        }

                        case R.id.button_zoom_leader: {
                            clearMapFocus();
                            ZoomFocusManager.getInstance().applyState(ZoomState.ZOOM_LEADER_AND_ME);
                            if (mZoomBarCompat != null) {
                                mZoomBarCompat.doZoomLeader(true, true);
                            }
                            break;
                        }

                        // Does nothing until a ZOOM_MEMBER state has set mLastSelectedUserId; it
                        // keeps the map focus and asks the manager to focus that user instead of
                        // applying a fixed state.
                        case R.id.button_zoom_member: {
                            if (!TextUtils.isEmpty(mLastSelectedUserId)) {
                                ZoomFocusManager.getInstance().requestZoomFocus(mLastSelectedUserId);
                                if (mZoomBarCompat != null) {
                                    mZoomBarCompat.doZoomMember(mLastSelectedUserId, true);
                                }
                            }
                            break;
                        }

                        case R.id.button_zoom_waypoint_end: {
                            clearMapFocus();
                            ZoomFocusManager.getInstance().applyState(ZoomState.ZOOM_WAYPOINT_END);
                            if (mZoomBarCompat != null) {
                                mZoomBarCompat.doZoomWaypoint(mEndPointId, true);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // Puts the manager into focus on the current user as soon as the buttons exist.
        ZoomFocusManager.getInstance().requestZoomFocusMe();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener field is a single instance, so the object added here is the same one
        // removed on detach.
        ZoomFocusManager.getInstance().addListener(ZOOM_STATE_LISTENER, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ZoomFocusManager.getInstance().removeListener(ZOOM_STATE_LISTENER);
    }

    /**
     * Recomputes the overview, leader and member buttons; the waypoint start and end buttons
     * change only through their own setters.
     */
    public void checkButtonAvailability() {
        checkAllMembersButtonAvailability();
        checkLeaderButtonAvailability();
        checkLastUserButtonAvailability();
    }

    private void checkAllMembersButtonAvailability() {
        // size() - 1 > 0 needs at least two user markers: with one marker it is 0 > 0, false, and
        // both overview buttons become disabled.
        boolean hasAtLeastOtherMember = mUserMarkers != null && mUserMarkers.size() - 1 > 0;
        boolean hasWaypoints = mWaypointMarkers != null && mWaypointMarkers.size() > 0;

        boolean mapZoomAllAvailable = hasAtLeastOtherMember;
        // Waypoints alone are not enough: with one user marker and five waypoint markers the
        // all-waypoints button is still disabled.
        boolean mapZoomAllWaypointsAvailable = hasAtLeastOtherMember && hasWaypoints;

        // Passing false keeps these two buttons visible and only toggles their enabled state,
        // while the other buttons are shown or hidden.
        setButtonAvailability(buttonZoomAll, mapZoomAllAvailable, false);
        setButtonAvailability(buttonZoomAllWaypoints, mapZoomAllWaypointsAvailable, false);
    }

    /**
     * Holds the last leader decision; onMemberPositionUpdated reads it to skip rechecks once the
     * button is available.
     */
    private boolean mLeaderButtonAvailable = false;

    private void checkLeaderButtonAvailability() {
        // Needs a non-empty owner id that has a user marker and is not the current user, so an
        // owner never gets a button to zoom to themselves.
        boolean mapZoomLeaderAvailable = mUserMarkers != null && mGroup != null
                && !TextUtils.isEmpty(mGroup.getOwnerId())
                && mUserMarkers.containsKey(mGroup.getOwnerId())
                && !mGroup.getOwnerId().equals(SessionCompat.getCurrentUserID());
        setLeaderButtonAvailability(mapZoomLeaderAvailable);
    }

    /**
     * Same role as mLeaderButtonAvailable, for the member bubble.
     */
    private boolean mLastUserButtonAvailable = false;

    private void checkLastUserButtonAvailability() {
        boolean mapZoomLastUserAvailable = mUserMarkers != null && !TextUtils.isEmpty(mLastSelectedUserId) && mUserMarkers.containsKey(mLastSelectedUserId);
        setLastUserButtonAvailability(mapZoomLastUserAvailable);
    }

    /**
     * An unavailable start button is hidden, not disabled; the stored id is what a later tap
     * passes to doZoomWaypoint.
     */
    public void setStartPointAvailability(boolean available, String startPointId) {
        setButtonAvailability(buttonZoomWaypointStart, available);

        if (available && !TextUtils.isEmpty(startPointId)) {
            mStartPointId = startPointId;
        } else {
            mStartPointId = null;
        }
    }

    public void setEndPointAvailability(boolean available, String endPointId) {
        setButtonAvailability(buttonZoomWaypointEnd, available);
        if (available && !TextUtils.isEmpty(endPointId)) {
            mEndPointId = endPointId;
        } else {
            mEndPointId = null;
        }
    }

    private static void setButtonAvailability(final View view, final boolean available) {
        setButtonAvailability(view, available, true);
    }

    private static void setButtonAvailability(final View view, final boolean available, boolean changeVisibility) {
        // Posted to the view's UI thread queue, so the change is not yet visible when this method
        // returns.
        view.post(() -> {
            if (changeVisibility) {
                view.setVisibility(available ? View.VISIBLE : View.GONE);
            } else {
                // Forces the view visible first, so a button hidden with GONE earlier shows again
                // in its disabled form.
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                ViewUtils.setButtonEnabled(view, available);
            }
        });
    }

    private void setLeaderButtonAvailability(boolean buttonAvailable) {
        mLeaderButtonAvailable = buttonAvailable;
        setButtonAvailability(buttonZoomLeader, buttonAvailable);
    }

    private void setLastUserButtonAvailability(boolean buttonAvailable) {
        mLastUserButtonAvailable = buttonAvailable;
        setButtonAvailability(buttonZoomMemberBubble, buttonAvailable);
    }


    /**
     * The full recheck runs first; then the leader is made available outright when the connecting
     * user is the owner and not the current user, even if their marker is not in the map yet.
     */
    public void onMemberConnected(String userId) {
        checkButtonAvailability();

        if (mGroup != null && !TextUtils.isEmpty(mGroup.getOwnerId()) && mGroup.getOwnerId().equals(userId)
                && !mGroup.getOwnerId().equals(SessionCompat.getCurrentUserID())) {
            setLeaderButtonAvailability(true);
        }
    }

    public void onMemberDisconnected(String userId) {
        checkButtonAvailability();

        // A disconnecting leader always loses the button, and if the camera was locked on them the
        // manager falls back to focus on the current user.
        if (mGroup != null && !TextUtils.isEmpty(mGroup.getOwnerId()) && mGroup.getOwnerId().equals(userId)) {
            setLeaderButtonAvailability(false);
            if (ZoomFocusManager.getInstance().isCameraLockedOnUserId(mGroup.getOwnerId())) {
                ZoomFocusManager.getInstance().requestZoomFocusMe();
            }
        }

        // Only the bubble's availability is cleared; mLastSelectedUserId is kept, so the bubble
        // can return when that user moves again.
        if (!TextUtils.isEmpty(mLastSelectedUserId) && mLastSelectedUserId.equals(userId)) {
            setLastUserButtonAvailability(false);
        }
    }

    /**
     * Position updates can only turn the leader and member buttons on: they are rechecked only
     * while marked unavailable, so a shown button stays until a full check or a disconnect hides
     * it.
     */
    public void onMemberPositionUpdated(String userId) {
        checkAllMembersButtonAvailability();
        if (!mLeaderButtonAvailable) {
            checkLeaderButtonAvailability();
        }


        if (!mLastUserButtonAvailable && !TextUtils.isEmpty(mLastSelectedUserId)) {
            checkLastUserButtonAvailability();
        }
    }

    private ZoomFocusManager.OnZoomStateChangeListener ZOOM_STATE_LISTENER = new ZoomFocusManager.OnZoomStateChangeListener() {
        @Override
        public void onZoomStateChanged(@NonNull ZoomState newZoomState) {
            refreshViews(newZoomState);
        }
    };
    /**
     * Last user the manager focused in ZOOM_MEMBER; the member button and the last-user check read
     * it.
     */
    private String mLastSelectedUserId = null;

    private void refreshViews(ZoomState zoomState) {
        if (zoomState == null) {
            return;
        }

        // The conditions are disjoint, so at most one button is highlighted for any state; the
        // leader icon covers both ZOOM_LEADER and ZOOM_LEADER_AND_ME.
        final boolean enabledButtonWaypointStart = zoomState == ZoomState.ZOOM_WAYPOINT_START;
        final boolean enabledButtonZoomMe = zoomState == ZoomState.ZOOM_ME;
        final boolean enabledButtonZoomAllWaypoints = zoomState == ZoomState.ZOOM_ALL_MEMBERS_AND_WAYPOINTS;
        final boolean enabledButtonZoomAll = zoomState == ZoomState.ZOOM_ALL_MEMBERS;
        final boolean enabledButtonZoomLeader = zoomState == ZoomState.ZOOM_LEADER || zoomState == ZoomState.ZOOM_LEADER_AND_ME;
        final boolean enabledButtonZoomMember = zoomState == ZoomState.ZOOM_MEMBER;
        final boolean enabledButtonZoomWaypointEnd = zoomState == ZoomState.ZOOM_WAYPOINT_END;

        setButtonZoomWaypointStart(enabledButtonWaypointStart);
        setButtonZoomMe(enabledButtonZoomMe);
        setButtonZoomAllWaypoints(enabledButtonZoomAllWaypoints);
        setButtonZoomAll(enabledButtonZoomAll);
        setButtonZoomLeader(enabledButtonZoomLeader);
        setButtonZoomMember(enabledButtonZoomMember);
        setButtonZoomWaypointEnd(enabledButtonZoomWaypointEnd);

        switch (zoomState) {
            case ZOOM_MEMBER: {
                // Appending "" turns the manager's focus id into a String; the bubble is then
                // updated on its own queue and marked available without a marker-map check.
                mLastSelectedUserId = ZoomFocusManager.getInstance().getZoomFocusUserId() + "";
                buttonZoomMemberBubble.post(() -> buttonZoomMemberBubble.setUserId(mLastSelectedUserId));
                setLastUserButtonAvailability(true);
                break;
            }
            default:
                break;
        }
    }

    private void setButtonZoomMe(final boolean enabled) {
        buttonZoomMe.post(() -> {
            buttonZoomMe.setImageResource(enabled ? R.drawable.icon_map_me_round : R.drawable.icon_map_member_inactive);
        });
    }

    private void setButtonZoomMember(final boolean enabled) {
        buttonZoomMemberBubble.post(() -> {
            // An inactive bubble stays visible at 70% opacity instead of switching icon.
            buttonZoomMemberBubble.setAlpha(enabled ? 1.0f : 0.7f);
        });
    }

    private void setButtonZoomAll(final boolean enabled) {
        buttonZoomAll.post(() -> buttonZoomAll.setImageResource(enabled ? R.drawable.icon_map_zoom_all : R.drawable.icon_map_zoom_all_inactive));
    }

    private void setButtonZoomAllWaypoints(final boolean enabled) {
        buttonZoomAllWaypoints.post(() -> buttonZoomAllWaypoints.setImageResource(enabled ? R.drawable.icon_map_zoom_all_waypoints : R.drawable.icon_map_zoom_all_waypoints_disabled));
    }

    private void setButtonZoomLeader(final boolean enabled) {
        buttonZoomLeader.post(() -> buttonZoomLeader.setImageResource(enabled ? R.drawable.icon_map_leadr : R.drawable.icon_map_leadr_inactive));
    }

    private void setButtonZoomWaypointStart(final boolean enabled) {
        buttonZoomWaypointStart.post(() -> buttonZoomWaypointStart.setImageResource(enabled ? R.drawable.ic_waypoint_start : R.drawable.icon_map_waypoint_start_disabled));
    }

    private void setButtonZoomWaypointEnd(final boolean enabled) {
        buttonZoomWaypointEnd.post(() -> buttonZoomWaypointEnd.setImageResource(enabled ? R.drawable.ic_waypoint_end : R.drawable.icon_map_waypoint_end_disabled));
    }

    /**
     * A null compat is ignored and earlier state is kept; otherwise the group and both marker maps
     * are read once here, and later availability checks use what was returned at this call.
     */
    public void initWithZoomBarCompat(ZoomBarCompat zoomBarCompat, Runnable onClearMapFocus) {
        if (zoomBarCompat != null) {
            mZoomBarCompat = zoomBarCompat;
            mGroup = mZoomBarCompat.getGroup();
            mUserMarkers = mZoomBarCompat.getUserMarkers();
            mWaypointMarkers = mZoomBarCompat.getWaypointMarkers();
            mOnClearMapFocus = onClearMapFocus;

            checkButtonAvailability();
        }
    }

    private ImageView toolbarIcon = null;

    /**
     * Stores the icon for later setCollapsed(boolean) calls and applies the starting state with no
     * animation.
     */
    public void initWithToolbarIcon(boolean collapsed, @Nullable ImageView toolbarIcon) {
        this.toolbarIcon = toolbarIcon;
        setCollapsed(collapsed, toolbarIcon, true);
    }

    public void setCollapsed(boolean collapsed) {
        setCollapsed(collapsed, toolbarIcon, false);
    }

    private boolean mZoombarCollapsed = false;

    /**
     * Collapsing moves the bar up by its own height and tints the toolbar icon from white to the
     * map blue; expanding reverses both. With now true the duration is 0, otherwise 300 ms.
     */
    private void setCollapsed(boolean collapsed, @Nullable final ImageView toolbarIcon, boolean now) {
        // The work is posted, so the height used is read when the runnable runs, not at call time.
        post(() -> {
            int duration = now ? 0 : 300;
            if (collapsed) {
                // mZoombarCollapsed changes only in the end action, so isCollapsed reports the
                // previous value while the slide is running.
                Zoombar.this.animate()
                        .translationY(-Zoombar.this.getHeight())
                        .setDuration(duration)
                        .withEndAction(() -> mZoombarCollapsed = true);

                if (toolbarIcon != null) {
                    ViewUtils.animateIconColor(toolbarIcon, ContextCompat.getColor(toolbarIcon.getContext(), R.color.white),
                            ContextCompat.getColor(toolbarIcon.getContext(), R.color.blue_map), duration);
                }
            } else {
                Zoombar.this.animate()
                        .translationY(0f)
                        .setDuration(duration)
                        .withEndAction(() -> mZoombarCollapsed = false);

                if (toolbarIcon != null) {
                    ViewUtils.animateIconColor(toolbarIcon, ContextCompat.getColor(toolbarIcon.getContext(), R.color.blue_map),
                            ContextCompat.getColor(toolbarIcon.getContext(), R.color.white), duration);
                }
            }
        });
    }

    /**
     * Reflects the last finished vertical slide; setCollapsedRight never changes it.
     */
    public boolean isCollapsed() {
        return mZoombarCollapsed;
    }

    /**
     * Slides the bar right by its own width, or back to 0, over 300 ms; the vertical position and
     * the collapse flag are left alone.
     */
    public void setCollapsedRight(final boolean collapsed) {
        post(() -> {
            if (collapsed) {
                Zoombar.this.animate()
                        .translationX(Zoombar.this.getWidth())
                        .setDuration(300);
            } else {
                Zoombar.this.animate()
                        .translationX(0f)
                        .setDuration(300);
            }
        });
    }
}
