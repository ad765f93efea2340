/*
 * Shows a group's waypoints as a list, in a view mode or an edit mode chosen by an intent extra.
 * Waypoints come from the shared GroupCache when it holds a list, otherwise from the group, where
 * they are also copied into the cache. They are sorted with start first, end last and the rest by
 * sort order, then handed to a single WayPointsAdapter. In view mode, a group owner's edit button
 * opens a second instance of this activity in edit mode. That instance writes the reordered list
 * to the cache and finishes, and the view instance then calls SaveWaypointsHelper on its next
 * resume. Removing a waypoint offers an undo snackbar.
 */
package de.norrebex.joinr.activities.groups.waypoints;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.parents.JoinrGroupActivity;
import de.norrebex.joinr.adapters.SpacesItemDecoration;
import de.norrebex.joinr.adapters.WayPointsAdapter;
import de.norrebex.joinr.adapters.swipe.WayPointsItemTouchHelperCallback;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.DialogBase;
import de.norrebex.joinr.dialogs.LooseDataDialog;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

public class GroupWaypointsOverviewActivity extends JoinrGroupActivity {

    /**
     * Intent extra holding START_TYPE_VIEW or START_TYPE_EDIT; a missing or empty value keeps view
     * mode.
     */
    public static final String EXTRA_START_TYPE = "activities.GroupWaypointsOverviewActivityOld.EXTRA_START_TYPE";
    public static final String START_TYPE_VIEW = "START_TYPE_VIEW";
    public static final String START_TYPE_EDIT = "START_TYPE_EDIT";

    //region ViewBinding
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.recycler_view) RecyclerView mRecyclerView;
    @BindView(R.id.recycler_view_placeholder) TextView placeholder;
    @BindView(R.id.group_wps_ov_edit) TextView editBtn;
    @BindView(R.id.group_wps_ov_save) Button finishBtn;
    //endregion

    private ArrayList<Waypoint> mWaypoints = new ArrayList<>();
    private WayPointsAdapter mAdapter;
    /**
     * Replaced only in onHandleIntent, and only by a non-empty extra, so it is never null when
     * switched on.
     */
    private String mStartType = START_TYPE_VIEW;
    private SaveWaypointsHelper mSaveWaypointsHelper;
    /**
     * Set when an owner opens the edit instance; consumed once, on the next view-mode resume, to
     * save what that instance left in the cache.
     */
    private boolean mSaveWaypointsOnResume = false;
    /**
     * Becomes true on any adapter callback; in edit mode a back press then asks before discarding.
     */
    private boolean mWaypointsChanged = false;
    /**
     * Only the latest removal's snackbar is held; it is dismissed on pause and before opening the
     * editor.
     */
    private android.support.design.widget.Snackbar mUndoSnackbar = null;

    /**
     * Any exception from dismiss is ignored, and the field is cleared only after dismiss returns.
     */
    private void dismissSnackbar() {
        try {
            if (mUndoSnackbar != null) {
                mUndoSnackbar.dismiss();
                mUndoSnackbar = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_wps_overview);
        ButterKnife.bind(this);

        setBar(toolbar);

        init();
    }

    @Override protected void onHandleIntent(@NonNull Intent intent) {
        super.onHandleIntent(intent);

        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_START_TYPE))) {
            mStartType = getIntent().getStringExtra(EXTRA_START_TYPE);
        }
    }

    @Override public void onBackPressed() {
        // Leaving edit mode with changes needs confirmation; "yes" drops the cached list, "no"
        // stays on screen. Every other back press drops the cache and finishes.
        if (START_TYPE_EDIT.equals(mStartType) && mWaypointsChanged) {
            LooseDataDialog.showDialog(mContext).setDialogButtonListener(new DialogBase.OnDialogBaseButtonClickListener() {
                @Override public void onButtonYesClick() {
                    GroupCache.getInstance().setWaypoints(null);
                    finish();
                }

                @Override public void onButtonNoClick() {
                }
            });
        } else {
            GroupCache.getInstance().setWaypoints(null);
            finish();
        }
    }

    @Override protected void onLeftGroupDialogDismissed() {
        // Returns to TabActivity, clearing the activities above it, since the group can no longer
        // be shown.
        startActivity(new Intent(mContext, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override protected void onKickedFromGroupDialogDismissed() {
        startActivity(new Intent(mContext, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override protected void initFrequently() {
        initWaypoints();
    }

    @Override protected void onGroupRefresh() {
        initWaypoints();
    }

    @Override protected void initGroup() {
        if (mGroup == null) {
            Logr.e("WaypointsActivity", "Group is null. Finishing GroupWaypointsOverviewActivityOld.class");
            finish();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // In view mode either the edit instance's result is saved once, or the cache is dropped so
        // the list reloads from the group.
        if (START_TYPE_VIEW.equals(mStartType)) {
            if (mSaveWaypointsOnResume) {
                mSaveWaypointsOnResume = false;
                saveWaypoints();
            } else {
                GroupCache.getInstance().setWaypoints(null);
            }
        }
        initWaypoints();

        // The tutorial is triggered only for the group owner.
        if (isCurrentUserOwnerOfGroup()) {
            TutorialTrigger.handleTrigger(mContext, "groups_waypoints");
        }
    }

    @Override
    protected void onPause() {
        dismissSnackbar();
        super.onPause();
    }

    private void saveWaypoints() {
        if (mSaveWaypointsHelper == null) {
            mSaveWaypointsHelper = new SaveWaypointsHelper(mContext, mGroup);
        }
        mSaveWaypointsHelper.saveWaypoints();
    }

    /**
     * Rewrites each sort order to its list position: for example, start, A, B, end get 0, 1, 2, 3.
     * A copy of the list is cached so the view instance can save it after this one finishes.
     */
    @OnClick(R.id.group_wps_ov_save) protected void onSaveClick() {
        // update sort order of all waypoints
        for (int i = 0; i < mWaypoints.size(); i++) {
            mWaypoints.get(i).setSortOrder(i);
        }

        GroupCache.getInstance().setWaypoints(new ArrayList<>(mWaypoints));
        finish();
    }

    @OnClick(R.id.group_wps_ov_edit) protected void onActionbarButtonClick() {
        switch (mStartType) {
            case START_TYPE_VIEW:
                // Owners get an edit-mode copy of this screen; other users get the map screen.
                if (isCurrentUserOwnerOfGroup()) {
                    startActivity(new Intent(mContext, GroupWaypointsOverviewActivity.class).putExtra(EXTRA_START_TYPE,
                            START_TYPE_EDIT));
                    mSaveWaypointsOnResume = true;
                } else {
                    startActivity(new Intent(mContext, GroupWaypointsEditActivity.class));
                }
                break;

            case START_TYPE_EDIT:
                onSaveClick();
                break;
        }
    }

    private void init() {
        // load group from cache
        setCurrentGroup(GroupCache.getInstance().getGroup());

        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{editBtn, finishBtn});
    }

    private void initWaypoints() {
        // A cached list wins even when empty, which then leaves the screen empty. With neither a
        // cache nor group waypoints, mWaypoints keeps its previous contents.
        if (GroupCache.getInstance().getWaypoints() != null) {
            mWaypoints.clear();
            // show waypoints from cache
            if (GroupCache.getInstance().getWaypoints().size() > 0) {
                mWaypoints.addAll(GroupCache.getInstance().getWaypoints());
            }

        } else if (mGroup != null && mGroup.getWaypoints() != null && mGroup.getWaypoints().size() > 0) {
            mWaypoints.clear();
            mWaypoints.addAll(mGroup.getWaypoints());

            // cache waypoints
            GroupCache.getInstance().setWaypoints(new ArrayList<>(mWaypoints));
        }
        // Sorts nulls last, "start" first and "end" last, and the rest by ascending sort order.
        // For example, additional(2), end, start, additional(1) becomes start, additional(1),
        // additional(2), end.
        Collections.sort(mWaypoints, (wp1, wp2) -> {
            if (wp1 == null)
                return 1;
            if (wp2 == null)
                return -1;

            if (wp1.getType().equals("start"))
                return -1;
            if (wp2.getType().equals("start"))
                return 1;

            if (wp1.getType().equals("end"))
                return 1;
            if (wp2.getType().equals("end"))
                return -1;

            return Integer.compare(wp1.getSortOrder(), wp2.getSortOrder());
        });
        initViews();
    }

    private void initViews() {
        if (mWaypoints != null) {
            // The adapter is built once around this same list instance, with its edit flag fixed
            // at creation; later calls only swap in the list.
            if (mAdapter == null) {
                mRecyclerView.setHasFixedSize(true);
                ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                // Converts 6 dp and 8 dp to pixels for the current screen density.
                mRecyclerView.addItemDecoration(new SpacesItemDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                        getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        getResources().getDisplayMetrics())));
                mAdapter = new WayPointsAdapter(GroupWaypointsOverviewActivity.this, mWaypoints,
                        mStartType.equals(START_TYPE_EDIT));
                mAdapter.setSmartWayPointAdapterCallback(new WayPointsAdapter.SmartWayPointAdapterCallback() {
                    @Override public void clickedStartPointItem(int position, Waypoint wayPoint) {
                        mWaypointsChanged = true;
                        dismissSnackbar();
                        addStartMarker(wayPoint);
                    }

                    @Override public void clickedEndPointItem(int position, Waypoint wayPoint) {
                        mWaypointsChanged = true;
                        dismissSnackbar();
                        addEndMarker(wayPoint);
                    }

                    @Override public void clickedPointItem(int position, Waypoint wayPoint) {
                        mWaypointsChanged = true;
                        dismissSnackbar();
                        addAdditionalMarker(wayPoint);
                    }

                    @Override public void markedRemoved(Waypoint wayPoint) {
                        mWaypointsChanged = true;

                        // The index is captured so that undo can reinsert the waypoint at the same
                        // position. The list is re-sorted afterwards anyway.
                        final int index = mWaypoints.indexOf(wayPoint);
                        mWaypoints.remove(index);
                        try {
                            mUndoSnackbar = Snackbar.make(mRecyclerView,
                                    getResources().getString(R.string.group_wps_deleted_message, wayPoint.getTitle()), Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(JoinrThemeManager.getAttrColor(mContext, R.attr.textColorHighlight))
                                    .setAction(R.string.dialog_undo, new View.OnClickListener() {
                                        @Override public void onClick(View v) {
                                            try {
                                                mWaypoints.add(index, wayPoint);
                                                GroupCache.getInstance().setWaypoints(new ArrayList<>(mWaypoints));
                                                initWaypoints();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                            mUndoSnackbar.show();
                        } catch (Exception ignored) {
                        }

                        // update cache
                        GroupCache.getInstance().setWaypoints(new ArrayList<>(mWaypoints));
                        // Reloads from the cache just written, so the list reflects the removal
                        // and is re-sorted before the swap.
                        initWaypoints();
                    }

                    @Override public void openMap() {
                        showMarkersOnMap();
                    }
                });
                mRecyclerView.setAdapter(mAdapter);

                if (mStartType.equals(START_TYPE_EDIT)) {
                    // Drag and swipe handling is attached only in edit mode.
                    ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(new WayPointsItemTouchHelperCallback(mAdapter));
                    mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                }
            } else {
                mAdapter.swap(mWaypoints);
            }

            if (START_TYPE_VIEW.equals(mStartType)) {
                // The owner check is repeated here with a null-safe comparison of the group's
                // owner id and the session user id.
                boolean isCurrentUserOwner = mGroup != null && mGroup.getOwnerId() != null
                        && mGroup.getOwnerId().equals(SessionCompat.getCurrentUserID());
                editBtn.setText(getString(isCurrentUserOwner ? R.string.group_wps_ov_edit : R.string.group_wps_ov_map));

                // Hidden only for a non-owner with no waypoints, because the map button would then
                // have nothing to show.
                editBtn.setVisibility(!isCurrentUserOwner && mWaypoints.size() <= 0 ? View.GONE : View.VISIBLE);

                placeholder.setVisibility(mWaypoints.size() > 0 ? View.GONE : View.VISIBLE);
            } else {
                editBtn.setText(getString(R.string.group_wps_ov_save));
                editBtn.setVisibility(View.VISIBLE);

                placeholder.setVisibility(View.GONE);
            }

            // The save button is always hidden; in edit mode, saving goes through the edit button
            // instead.
            finishBtn.setVisibility(View.GONE);
        }
    }

    private void showMarkersOnMap() {
        // Does nothing for an empty list. Otherwise the current list is cached so the map screen
        // shows it.
        if (mWaypoints != null && mWaypoints.size() > 0) {
            // cache waypoints
            GroupCache.getInstance().setWaypoints(new ArrayList<>(mWaypoints));

            startActivity(new Intent(mContext, GroupWaypointsEditActivity.class)
                    .putExtra("activities.GroupWaypointsEditActivity.EXTRA_VIEW_TYPE", "VIEW_TYPE_ALL"));
        }
    }

    private void addStartMarker(@Nullable Waypoint wayPoint) {
        startGroupWaypointsActivity("WAYPOINT_TYPE_START", wayPoint);
    }

    private void addAdditionalMarker(@Nullable Waypoint wayPoint) {
        startGroupWaypointsActivity("WAYPOINT_TYPE_ADDITIONAL", wayPoint);
    }

    private void addEndMarker(@Nullable Waypoint wayPoint) {
        startGroupWaypointsActivity("WAYPOINT_TYPE_END", wayPoint);
    }

    private void startGroupWaypointsActivity(String waypointType, @Nullable Waypoint wayPoint) {
        // Edit mode opens the editor as VIEW_TYPE_EDIT and every other mode as VIEW_TYPE_ALL. The
        // waypoint extra is added only for an existing waypoint.
        String viewType = "VIEW_TYPE_ALL";
        switch (mStartType) {
            case START_TYPE_EDIT:
                viewType = "VIEW_TYPE_EDIT";
                break;
        }
        Intent intent = new Intent(mContext, GroupWaypointsEditActivity.class)
                .putExtra("activities.GroupWaypointsEditActivity.EXTRA_VIEW_TYPE", viewType);
        if (!TextUtils.isEmpty(waypointType)) {
            intent.putExtra("activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT_TYPE", waypointType);
        }
        if (wayPoint != null) {
            intent.putExtra("activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT", wayPoint);
        }
        startActivity(intent);
    }
}
