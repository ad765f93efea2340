/*
 * Drives a group overview screen: it loads a group from an intent, shows enter, activate, track,
 * map or leave buttons that fit the group's state and the user's role, and starts or stops
 * location tracking and Bluetooth broadcasting. Intent handling and live refreshes put the group
 * into GroupCache, and initGroup reads it back, derives the owner, member and subscribed flags,
 * and lays out the buttons through initGroupState. Tracking is switched through
 * GroupSessionHelper.setActive, and the result arrives later through the GroupSessionCallback
 * methods. A delayed RUNNABLE_CHECK_TRACKING_STATE restores the buttons if no answer comes,
 * matched against mRequestCodeCounterTrack. Subclasses learn about broadcast state through
 * onBluetoothBroadcastingStateChange.
 */
package de.norrebex.joinr.activities.groups.overview.parents;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.common.GoogleApiAvailability;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.IntentDataConstants;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.map.MapActivity;
import de.norrebex.joinr.activities.parents.JoinrGroupActivityWithTileSupport;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.MembersAPI;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.api.models.Member;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.bluetooth.SimpleBTAdvertiser;
import de.norrebex.joinr.bluetooth.SimpleBTAdvertiserCallback;
import de.norrebex.joinr.bluetooth.SimpleBTAdvertiserCallbackManager;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.helpers.BluetoothBroadcastServiceHelper;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.services.BluetoothBroadcastService;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.CompareUtils;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.views.LoadingAnimationButton;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for group overview screens; it registers itself as a group session callback in
 * onCreate and unregisters in onDestroy, so subscribe, unsubscribe and error events reach it for
 * the activity's whole lifetime.
 */
@SuppressWarnings("JavadocReference")
public abstract class GroupOverviewStartTrackingActivity extends JoinrGroupActivityWithTileSupport implements GroupSessionCallbackManager.GroupSessionCallback {

    /**
     * Made visible by initGroup after a live refresh touched one of the watched group fields, then
     * hidden again after five seconds.
     */
    @BindView(R.id.group_top_banner)
    TextView topBanner;

    /**
     * For non-members this button is labelled enter and is always enabled. For members of a group
     * that is not active it is labelled activate, and only the owner can press it.
     */
    @BindView(R.id.group_ov_activate)
    LoadingAnimationButton activateBtn;

    /**
     * Labelled start tracking while the user is not subscribed and show map once subscribed;
     * onTrackClick routes the click by the same flag.
     */
    @BindView(R.id.group_ov_track)
    LoadingAnimationButton trackBtn;

    /**
     * While subscribed this button reads stop tracking and routes to the tracking toggle;
     * otherwise onLeaveClick treats a press as leaving the group.
     */
    @BindView(R.id.group_ov_leave)
    LoadingAnimationButton leaveBtn;

    /**
     * Warning marker shown when another group's session is active or the tracking tutorial has not
     * run yet.
     */
    @BindView(R.id.group_ov_track_alert)
    View trackBtnAlert;

    /**
     * Set when starting tracking has to wait for a location permission, GPS, or the end of another
     * group's session. onRequestPermissionsResult, onGPSEnabledStateChanged and
     * onGroupUnsubscribed check it and call onTrackClick again; dispatchOnTrackButtonClick clears
     * it on entry.
     */
    boolean mActionJoinIsQueued = false;
    /**
     * Set by the "open_map" intent extra or whenever tracking is switched on; onGroupSubscribed
     * clears it and opens the map, so the map opens right after a subscription succeeds.
     */
    boolean mActionMapButtonIsQueued = false;

    /**
     * Holds one of the five state names accepted by initGroupState(String). It starts as
     * "deleted", and onDisconnected resets it to that value, which hides all buttons for members
     * and suppresses error dialogs in onError.
     */
    private String mGroupState = "deleted";

    private boolean mUserIsOwner = false;
    private boolean mUserIsGroupSubscribed = false;
    private boolean mUserIsInGroup = false;
    /**
     * True while a deep-linked group is still loading, or after a link from the wrong environment;
     * initGroup returns early so that a group left in the cache by an earlier screen is not shown.
     */
    boolean mBlockGroup = false;

    /**
     * True from the moment the user confirms leaving until the leave request fails, so onLeftGroup
     * skips the inherited handling for the user's own leave.
     */
    private boolean mLeavingGroup = false;

    /**
     * Set by onGroupRefresh when a watched field changed, and cleared once the banner is shown.
     */
    private boolean mShowRefreshedBanner = false;

    /**
     * Only one of mInvite, mInvitationCode and mSecretToJoin is normally set by onHandleIntent,
     * and onActivateClick picks the join request from whichever is present.
     */
    private Invite mInvite = null;
    @SuppressWarnings("FieldCanBeLocal")
    private String mInvitationCode = null;
    private String mSecretToJoin = null;

    /**
     * Incremented for every tracking dispatch and every subscribe or unsubscribe callback. A
     * pending timeout check acts only if the counter still equals the value it captured, so any
     * callback in between cancels that check.
     */
    private int mRequestCodeCounterTrack = 0;

    /**
     * Holds at most one timeout error dialog; the previous one is dismissed before a new one is
     * created.
     */
    private DialogDefault mTrackingStateErrorDialog;

    /**
     * Registered only between onResume and onPause. A stop event passes null to onTimeSharing,
     * which reports broadcasting as off. A time event passes its time string, which reports on
     * when this group is the one being broadcast.
     */
    private SimpleBTAdvertiserCallback BT_CALLBACK = new SimpleBTAdvertiserCallback() {
        @Override
        public void onBroadcastingStarted() {
            super.onBroadcastingStarted();
        }

        @Override
        public void onBroadcastingStopped() {
            super.onBroadcastingStopped();
            onTimeSharing(null);
        }

        @Override
        public void onBroadcastingTimeEvent(@NonNull String time) {
            super.onBroadcastingTimeEvent(time);
            onTimeSharing(time);
        }

        @Override
        public void onError(@NonNull ErrorType errorType) {
            // Hardware, advertise and security errors all show the Bluetooth broadcast message,
            // while missing parameters and other errors fall back to the default alert.
            switch (errorType) {
                case HARDWARE:
                case ADVERTISE_ERROR:
                    DialogUtils.showAlertDialog(mContext, R.string.error_bluetooth_broadcast_error);
                    break;
                case SECURITY:
                    DialogUtils.showAlertDialog(mContext, R.string.error_bluetooth_broadcast_error);
                    break;
                case MISSING_PARAMS:
                case OTHER:
                    DialogUtils.showDefaultAlertDialog(mContext);
                    break;
            }
        }
    };

    /**
     * Used for every alert that reports an unusable group link. Dismissing it empties the shared
     * group cache and closes the screen, so no partly loaded group is left behind.
     */
    final Dialog.OnDismissListener DIALOG_FAIL_ON_DISMISS_LISTENER = new Dialog.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            GroupCache.getInstance().clear();
            GroupOverviewStartTrackingActivity.this.finish();
        }
    };

    /**
     * Starts TabActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities stacked above an
     * existing TabActivity, and then closes this screen.
     */
    @Override
    protected void onLeftGroupDialogDismissed() {
        startActivity(new Intent(mContext, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Same return path as leaving voluntarily, so a kicked user lands on the tab screen.
     */
    @Override
    protected void onKickedFromGroupDialogDismissed() {
        startActivity(new Intent(mContext, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * The banner flag is recomputed on every refresh. It becomes true only when live updates are
     * on and the recent changes name a watched field: ["title", "members"] sets it, while
     * ["members"] alone does not.
     */
    @Override
    protected void onGroupRefresh() {
        mShowRefreshedBanner = false;
        if (mLiveUpdate && mRecentChanges != null) {
            String[] findArray = new String[]{
                    "title",
                    "active",
                    "group_description",
                    "type",
                    "public",
                    "state",
                    "bluetooth_enabled",
                    "start_time",
                    "end_time",
                    "owner",
                    "group_image_bucket",
                    "group_image_link",
                    "preview_image"
            };
            // Any failure while logging or comparing leaves the banner flag false, and the refresh
            // still goes on.
            try {
                Logr.e("GROUP_UPDATE", "recent changes: " + new JSONArray(mRecentChanges).toString());
                if (CompareUtils.listContainsEither(mRecentChanges, Arrays.asList(findArray))) {
                    mShowRefreshedBanner = true;
                }
                // waypoints
                if (mRecentChanges.contains("waypoints")) {
                }
            } catch (Exception ignored) {
            }
        }
        // The refreshed group is written to the cache first because initGroup reads its group from
        // GroupCache rather than from mGroup; initGroup touches views, so it is posted to the UI
        // thread.
        GroupCache.getInstance().setGroup(mGroup);
        runOnUiThread(this::initGroup);
    }

    @Override
    protected void initGroup() {
        // While a deep link is still resolving, the cached group may belong to another screen, so
        // nothing is drawn until the link callback clears the flag.
        if (mBlockGroup) {
            return;
        }
        // GroupCache is the single hand-off point: intent handling, link lookups and refreshes all
        // write there before calling this method.
        mGroup = GroupCache.getInstance().getGroup();
        setCurrentGroup(mGroup);
        if (mGroup != null) {
            mUserIsOwner = isCurrentUserOwnerOfGroup();
            mUserIsInGroup = isCurrentUserInGroup();
            mUserIsGroupSubscribed = isCurrentUserSubscribedToThisGroup();
            // The three role flags must be set before this call, because the layout it picks
            // depends on them.
            initGroupState(mGroup.getState());

            // Because && binds tighter than ||, another active group shows the marker on its own,
            // while the tutorial shows it only when it is due and has not been tried in this
            // activity.
            if (isAnotherGroupActive() || TutorialTrigger.shouldTrigger(mContext, "groups_track") && !mTutorialTried) {
                trackBtnAlert.setVisibility(View.VISIBLE);
            } else {
                trackBtnAlert.setVisibility(View.GONE);
            }
            // The flag is cleared before showing the banner, so a later initGroup without new
            // changes does not show it again. The delayed hide is wrapped in try because the view
            // may already be gone when the 5000 ms delay ends.
            if (shouldShowUpdatedBanner()) {
                mShowRefreshedBanner = false;
                topBanner.setVisibility(View.VISIBLE);
                AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            topBanner.setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                    }
                }, 5000);
            }
        } else {
            // With no group in the cache, the screen cannot show anything, so the user is told and
            // the fail listener closes the screen.
            DialogUtils.createAlertDialog(mContext, getResources().getString(R.string.error_group_link_unable_to_access_group), false, DIALOG_FAIL_ON_DISMISS_LISTENER);
        }
    }

    /**
     * Subclasses can override this to suppress or force the refresh banner.
     */
    protected boolean shouldShowUpdatedBanner() {
        return mShowRefreshedBanner;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration pairs with the unregister in onDestroy.
        GroupSessionCallbackManager.getInstance().register(this);
    }

    /**
     * Checks the sources in a fixed order. The "open_map" flag is always read. After that, the
     * first of an invite extra, a join secret or a deep-link URI that is present is used, and the
     * invite and secret branches return early.
     */
    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        try {
            if (intent.getBooleanExtra("open_map", false)) {
                mActionMapButtonIsQueued = true;
            }
        } catch (Exception ignored) {

        }

        try {
            final Invite i = (Invite) intent.getSerializableExtra("invite");
            if (i != null) {
                mInvite = i;
                // The invite carries its group, so it is cached right away and initGroup can show
                // it without a network call.
                GroupCache.getInstance().setGroup(mInvite.getGroup());
                return;
            }
        } catch (Exception e) {
            Logr.e("GROUP_OV_INTENT", "failed to parse extra 'invite': " + e.getLocalizedMessage());
        }

        try {
            // An empty or missing secret falls through to the deep-link check; a non-empty one is
            // kept for the join request in onActivateClick.
            final String secretToJoin = intent.getStringExtra("secret");
            if (!TextUtils.isEmpty(secretToJoin)) {
                mSecretToJoin = secretToJoin;
                return;
            }
        } catch (Exception e) {
            Logr.e("GROUP_OV_INTENT", "failed to parse extra 'secret': " + e.getLocalizedMessage());
        }

        if (intent.getData() != null) {
            Uri uri = intent.getData();

            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();

            boolean mSchemeMatching = IntentDataConstants.schemeMatches(scheme);
            boolean mURIHostMatching = IntentDataConstants.isMatchingHostShow(host);
            boolean mURIPathMatching = IntentDataConstants.isMatchingPrefixGroups(path);

            // A link must match the scheme and the groups path prefix. The host then decides
            // whether the group is loaded or the link is rejected as belonging to the wrong
            // environment.
            if (mSchemeMatching && mURIPathMatching) {
                if (mURIHostMatching) {
                    // Blocks initGroup and shows a loading dialog until one of the callbacks below
                    // finishes.
                    mBlockGroup = true;
                    final ProgressDialog progress = DialogUtils.createLoadingAnimationDialog(mContext);
                    // For invitation links, the last path segment is the invitation code. It is
                    // used here to fetch the group and later in onActivateClick to join.
                    if (IntentDataConstants.isMatchingGroupInvitationLink(uri.toString())) {
                        mInvitationCode = uri.getLastPathSegment();
                        InvitesAPI.requestGetGroupFromInvitationLink(SessionCompat.getAuthToken(), mInvitationCode, new API.GroupSingleCallback() {
                            @Override
                            public void onSuccess(Group group) {
                                runOnUiThread(() -> {
                                    progress.dismiss();
                                    mBlockGroup = false;
                                    GroupCache.getInstance().setGroup(group);
                                    initGroup();
                                });
                            }

                            @Override
                            public void onFailure(ApiErrorType errorType, int statusCode) {
                                runOnUiThread(() -> {
                                    progress.dismiss();
                                    // Status 403 reports an expired link, 404 a link that was not
                                    // found, and any other status a generic access error.
                                    // mBlockGroup stays set, and closing the dialog finishes the
                                    // screen.
                                    switch (statusCode) {
                                        case 403:
                                            DialogUtils.createAlertDialog(mContext, getResources().getString(R.string.error_group_link_expired), false, DIALOG_FAIL_ON_DISMISS_LISTENER);
                                            break;
                                        case 404:
                                            DialogUtils.createAlertDialog(mContext, getResources().getString(R.string.error_group_link_not_found), false, DIALOG_FAIL_ON_DISMISS_LISTENER);
                                            break;
                                        default:
                                            DialogUtils.createAlertDialog(mContext, getResources().getString(R.string.error_group_link_unable_to_access_group), false, DIALOG_FAIL_ON_DISMISS_LISTENER);
                                            break;
                                    }
                                });
                            }
                        });
                    } else {
                        // Plain group links carry the group id as their last path segment, and the
                        // group is resolved through ResourceHandler.
                        String id = uri.getLastPathSegment();
                        ResourceHandler.getInstance().getGroup(mContext, id, new API.GroupSingleCallback() {
                            @Override
                            public void onSuccess(Group group) {
                                runOnUiThread(() -> {
                                    progress.dismiss();
                                    mBlockGroup = false;
                                    GroupCache.getInstance().setGroup(group);
                                    initGroup();
                                });
                            }

                            @Override
                            public void onFailure(ApiErrorType errorType, int statusCode) {
                                runOnUiThread(() -> {
                                    progress.dismiss();
                                    mBlockGroup = false;
                                    DialogUtils.createAlertDialog(mContext, getResources().getString(R.string.error_group_link_unable_to_access_group), false, DIALOG_FAIL_ON_DISMISS_LISTENER);
                                });
                            }
                        });
                    }
                } else if (IntentDataConstants.isMatchingHostShowWrong(host)) {
                    // A link for the other environment also blocks the group view; debug builds
                    // get a developer-oriented message and other builds a user message.
                    mBlockGroup = true;
                    if (JoinrApp.isDebugMode()) {
                        DialogUtils.createAlertDialog(mContext, getResources().getString(R.string.error_group_link_wrong_env_message_for_dev), false, DIALOG_FAIL_ON_DISMISS_LISTENER);
                    } else {
                        DialogUtils.createAlertDialog(mContext, getResources().getString(R.string.error_group_link_wrong_env_message_for_user), false, DIALOG_FAIL_ON_DISMISS_LISTENER);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass tears down, so no session callback reaches a destroyed
        // screen.
        GroupSessionCallbackManager.getInstance().unregisterCallback(this);
        super.onDestroy();
    }

    @Override
    protected void onLeftGroup() {
        // Skips the inherited left-group reaction while this screen's own leave request is
        // running; dispatchMemberOnLeaveButtonClick handles that case itself.
        if (!mLeavingGroup) {
            super.onLeftGroup();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bluetooth events are only received while the screen is in the foreground; onPause
        // removes the same callback instance.
        SimpleBTAdvertiserCallbackManager.registerBTAdvertiserCallback(BT_CALLBACK);
    }

    @Override
    protected void onPause() {
        SimpleBTAdvertiserCallbackManager.unregisterBTAdvertiserCallback(BT_CALLBACK);
        super.onPause();
    }

    /**
     * Toggles broadcasting based on whether the broadcast service is running at the moment of the
     * click.
     */
    protected void onBluetoothButtonClick() {
        if (!isBluetoothBroadcasting()) {
            startBluetoothBroadcasting();
        } else {
            stopBluetoothBroadcasting();
        }
    }

    protected boolean isBluetoothBroadcasting() {
        return BluetoothBroadcastService.isRunning();
    }

    /**
     * The ready listener calls the toggle again once the advertiser reports ready, for example
     * after Bluetooth has been switched on. Broadcasting only starts here if
     * checkBluetoothEnabledState passes. onTimeSharing(null) then reports off until the first time
     * event arrives.
     */
    protected void startBluetoothBroadcasting() {
        if (!BluetoothBroadcastService.isRunning()) {
            SimpleBTAdvertiser.getInstance(mContext).setReadyListener(new SimpleBTAdvertiser.OnReadyListener() {
                @Override
                public void onReady() {
                    onBluetoothButtonClick();
                }
            });
            if (SimpleBTAdvertiser.getInstance(mContext).checkBluetoothEnabledState(this)) {
                BluetoothBroadcastServiceHelper.startBluetoothBroadcast(mContext, mGroup.getId());
            }
        }
        onTimeSharing(null);
    }

    protected void stopBluetoothBroadcasting() {
        BluetoothBroadcastServiceHelper.stopBluetoothBroadcast(mContext);
    }

    /**
     * Reports broadcasting as on only when the service is broadcasting this group's id and the
     * time is non-empty. With data equal to the group id and time "12:00" the result is true; with
     * time null, or with data from another group, it is false.
     */
    protected void onTimeSharing(String time) {
        String data = BluetoothBroadcastService.getBroadcastingData();
        if (!TextUtils.isEmpty(data) && data.equals(mGroup.getId())) {
            onBluetoothBroadcastingStateChange(!TextUtils.isEmpty(time));
        } else {
            onBluetoothBroadcastingStateChange(false);
        }
    }

    /**
     * No-op hook that subclasses override to reflect the broadcasting state.
     */
    protected void onBluetoothBroadcastingStateChange(boolean state) {

    }

    /**
     * Accepts only the five known state names. Any other value, null included, keeps the previous
     * state, and an exception sets "deleted"; for example, "foo" leaves an earlier "active"
     * unchanged. The button layout is then rebuilt.
     */
    final void initGroupState(String state) {
        String[] statesNotFull = {"inactive", "archived", "active", "created", "deleted"};
        try {
            if (Arrays.asList(statesNotFull).contains(state)) {
                this.mGroupState = state;
            }
        } catch (Exception e) {
            this.mGroupState = "deleted";
        }
        initGroupState();
    }

    /**
     * Runs on the UI thread because callers include network callbacks. Non-members always get the
     * enter button, and members get a layout chosen from mGroupState.
     */
    private void initGroupState() {
        runOnUiThread(() -> {
            if (mUserIsInGroup) {
                if (mGroupState == null) {

                } else {
                    switch (mGroupState) {
                        // Groups that are not active only offer activation. The owner gets an
                        // enabled activate button, and other members see it disabled with a
                        // not-active label.
                        case "inactive":
                        case "archived":
                        case "created":
                            activateBtn.setVisibility(View.VISIBLE);
                            trackBtn.setVisibility(View.GONE);
                            leaveBtn.setVisibility(View.GONE);
                            if (mUserIsOwner) {
                                ViewUtils.setButtonEnabled(activateBtn, true, true);
                                activateBtn.setButtonText(R.string.group_ov_activate);
                            } else {
                                ViewUtils.setButtonEnabled(activateBtn, false, true);
                                activateBtn.setButtonText(R.string.group_ov_group_is_not_active);
                            }
                            break;
                        // Subscribed members see show map and stop tracking. Unsubscribed members
                        // see only start tracking, because the leave button is hidden in that
                        // branch.
                        case "active":
                            activateBtn.setVisibility(View.GONE);
                            trackBtn.setVisibility(View.VISIBLE);
                            leaveBtn.setVisibility(View.VISIBLE);
                            if (mUserIsGroupSubscribed) {
                                trackBtn.setButtonText(R.string.group_ov_show_map);
                                trackBtn.setBackgroundResource(R.color.red);
                                trackBtn.setButtonTextColor(R.color.white);
                                leaveBtn.setButtonText(getString(R.string.group_ov_stop_tracking));
                                leaveBtn.setBackgroundResource(R.color.grey);
                                leaveBtn.setButtonTextColor(R.color.white);
                                leaveBtn.setVisibility(View.VISIBLE);
                            } else {
                                trackBtn.setButtonText(getString(R.string.group_ov_start_tracking));
                                trackBtn.setBackgroundResource(R.color.red);
                                trackBtn.setButtonTextColor(R.color.white);
                                leaveBtn.setButtonText(R.string.group_ov_leave);
                                leaveBtn.setBackgroundResource(R.color.grey);
                                leaveBtn.setButtonTextColor(R.color.white);
                                leaveBtn.setVisibility(View.GONE);
                            }
                            break;
                        // A deleted group, or a screen whose session was disconnected, shows no
                        // actions.
                        case "deleted":
                            activateBtn.setVisibility(View.GONE);
                            trackBtn.setVisibility(View.GONE);
                            leaveBtn.setVisibility(View.GONE);
                            break;
                    }
                }
            } else {
                // Non-members get a single enabled enter button, whatever the group state;
                // pressing it joins through onActivateClick.
                activateBtn.setVisibility(View.VISIBLE);
                trackBtn.setVisibility(View.GONE);
                leaveBtn.setVisibility(View.GONE);
                ViewUtils.setButtonEnabled(activateBtn, true, true);
                activateBtn.setButtonText(R.string.group_ov_enter);
            }
        });
    }

    @Override
    public void onAuthenticated() {
        runOnUiThread(() -> {
            switch (mGroupState) {
                case "inactive": {
                    break;
                }
                case "archived": {
                    break;
                }
                case "created": {
                    break;
                }
                case "active": {
                    break;
                }
                case "deleted": {
                    break;
                }
            }
        });
    }

    /**
     * Re-enables all three buttons. Only in the active state does it record the subscription and
     * redraw. The counter increment invalidates any pending timeout check, and a queued map
     * request is carried out.
     */
    @Override
    public void onGroupSubscribed() {
        runOnUiThread(() -> {
            ViewUtils.setButtonEnabled(activateBtn, true);
            activateBtn.setEnabled(true);
            ViewUtils.setButtonEnabled(trackBtn, true);
            trackBtn.setEnabled(true);
            ViewUtils.setButtonEnabled(leaveBtn, true);
            leaveBtn.setEnabled(true);
            switch (mGroupState) {
                case "inactive": {
                    break;
                }
                case "archived": {
                    break;
                }
                case "created": {
                    break;
                }
                case "active": {
                    trackBtn.setLoading(false);
                    trackBtn.setBackgroundResource(R.color.red);
                    leaveBtn.setLoading(false);
                    leaveBtn.setBackgroundResource(R.color.red);
                    mUserIsGroupSubscribed = true;
                    initGroupState();
                    break;
                }
                case "deleted": {
                    break;
                }
            }
            // Must come after the state update, so that a timeout check scheduled before this
            // callback no longer matches.
            mRequestCodeCounterTrack++;
            if (mActionMapButtonIsQueued) {
                mActionMapButtonIsQueued = false;
                dispatchOnMapButtonClick();
            }
        });
    }

    /**
     * Mirror of onGroupSubscribed. It also retries a queued tracking request, for example after
     * the user agreed to stop another group's session and that session has now ended.
     */
    @Override
    public void onGroupUnsubscribed() {
        runOnUiThread(() -> {
            ViewUtils.setButtonEnabled(activateBtn, true);
            activateBtn.setEnabled(true);
            ViewUtils.setButtonEnabled(trackBtn, true);
            trackBtn.setEnabled(true);
            ViewUtils.setButtonEnabled(leaveBtn, true);
            leaveBtn.setEnabled(true);
            switch (mGroupState) {
                case "inactive": {
                    break;
                }
                case "archived": {
                    break;
                }
                case "created": {
                    break;
                }
                case "active": {
                    trackBtn.setLoading(false);
                    trackBtn.setBackgroundResource(R.color.red);
                    leaveBtn.setLoading(false);
                    leaveBtn.setBackgroundResource(R.color.red);
                    mUserIsGroupSubscribed = false;
                    initGroupState();
                    break;
                }
                case "deleted": {
                    break;
                }
            }
            // Posted again rather than called directly, so onTrackClick runs after this redraw has
            // finished.
            if (mActionJoinIsQueued) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onTrackClick();
                    }
                });
            }
            mRequestCodeCounterTrack++;
        });
    }

    /**
     * Stops every spinner and greys the buttons. Setting the state to "deleted" makes later
     * subscribe callbacks and error dialogs do nothing until initGroupState sets a real state
     * again.
     */
    @Override
    public void onDisconnected() {
        runOnUiThread(() -> {
            activateBtn.setLoading(false);
            activateBtn.setBackgroundResource(R.color.dark_grey);
            trackBtn.setLoading(false);
            trackBtn.setBackgroundResource(R.color.dark_grey);
            leaveBtn.setLoading(false);
            leaveBtn.setBackgroundResource(R.color.dark_grey);
            mGroupState = "deleted";
        });
    }

    @Override
    public void onReconnecting() {

    }

    /**
     * Maps the failed request type to a message. Online-state and location-update errors return
     * without any feedback. A conflict error also ends the session through setActive(false, true).
     */
    @Override
    public void onError(@NonNull RequestType type, @NonNull ApiError error) {
        printDebug(getClass().getName(), "onError: " + error.toString());
        int errorId = 0;
        switch (type) {
            case AUTH: {
                errorId = R.string.error_tcp_auth_not_possible;
                break;
            }
            case GROUP_SUBSCRIBE: {
                errorId = R.string.error_tcp_group_subscribe;
                break;
            }
            case GROUP_USER_ONLINE_STATES_SUBSCRIBE: {
                // NOT HANDLED
                return;
            }
            case LOCATION_UPDATE: {
                // NOT HANDLED
                return;
            }
            case GROUP_USER_ONLINE_STATES_UNSUBSCRIBE: {
                // NOT HANDLED
                return;
            }
            default: {
                errorId = R.string.toast_default;
                break;
            }
        }

        if (error.getErrorType() == ApiErrorType.ERROR_CONFLICT) {
            GroupSessionHelper.getInstance(mContext).setActive(false, true);
        }

        // No dialog is shown once the state is "deleted", such as after a disconnect.
        if (mGroupState == null || !mGroupState.equals("deleted")) {
            showErrorDialog(getResources().getString(errorId));
        }
    }

    /**
     * True only when a session is active for a non-empty group id that differs from this group's
     * id; it reads mGroup, so it needs a loaded group.
     */
    private boolean isAnotherGroupActive() {
        return GroupSessionHelper.getInstance(mContext).isActive() && !TextUtils.isEmpty(GroupSessionHelper.getInstance(mContext).getGroupID()) && !GroupSessionHelper.getInstance(mContext).getGroupID().equals(mGroup.getId());
    }

    //////////////// ACTIVATE GROUP

    @OnClick(R.id.group_ov_activate)
    protected void onActivateClick() {
        // Members who press this button activate the group by sending a state update; non-members
        // join it, and the request used depends on how the screen was opened.
        if (mGroup != null) {
            activateBtn.setLoading(true);

            if (mUserIsInGroup) {
                // The update body is {"state": "active"}; put only throws for invalid keys or
                // values, so the catch never alters the request.
                JSONObject params = new JSONObject();
                try {
                    params.put("state", "active");
                } catch (Exception ignored) {

                }
                GroupsAPI.requestGroupUpdateGroup(SessionCompat.getAuthToken(), mGroup.getId(), params, new API.GroupSingleCallback() {
                    @Override
                    public void onSuccess(Group group) {
                        // Posts to the button's own queue to stop the spinner on the UI thread.
                        // The group is then invalidated for other listeners, the cache is replaced
                        // with the server's copy, and the buttons are redrawn from its new state.
                        activateBtn.post(() -> activateBtn.setLoading(false));
                        ResourceUpdateCallback.getInstance().callGroupInvalidated(null);
                        GroupCache.getInstance().clear();
                        GroupCache.getInstance().setGroup(group);
                        mGroup = group;
                        setCurrentGroup(mGroup);
                        initGroupState(mGroup.getState());
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType, int statusCode) {
                        activateBtn.setLoading(false);
                        showErrorDialog();
                    }
                });
            } else {
                // One callback serves all four join requests below, so success and failure
                // handling is the same whatever the entry route.
                API.GroupSingleCallback callback = new API.GroupSingleCallback() {
                    @Override
                    public void onSuccess(Group group) {
                        activateBtn.setLoading(false);
                        try {
                            ResourceUpdateCallback.getInstance().callGroupInvalidated(group.getId());
                        } catch (Exception ignored) {

                        }
                        // A join that came from an invite also invalidates that invite and briefly
                        // creates a success dialog naming the group.
                        if (mInvite != null) {
                            ResourceUpdateCallback.getInstance().callInviteInvalidated(mInvite.getID());
                            String msg = String.format(getString(R.string.alert_invites_success), group.getTitle());
                            try {
                                DialogUtils.createSuccessDialog(mContext, msg, true).dismissDialog();
                            } catch (Exception ignored) {

                            }
                        }
                        GroupCache.getInstance().clear();
                        GroupCache.getInstance().setGroup(group);
                        mGroup = group;
                        setCurrentGroup(mGroup);
                        // Membership is recomputed from the returned group; otherwise
                        // initGroupState would still draw the non-member layout.
                        mUserIsInGroup = isCurrentUserInGroup();
                        initGroupState(mGroup.getState());
                    }

                    @Override
                    @SuppressWarnings("ConstantConditions")
                    public void onFailure(ApiErrorType errorType, int statusCode) {
                        activateBtn.setLoading(false);
                        // Known error types return after their own message. Not-found shows a
                        // message only for invitation links and otherwise falls through to the
                        // status check, where 403 and 404 stay silent and any other status shows
                        // the default alert.
                        switch (errorType) {
                            case ERROR_NOT_FOUND:
                                if (mInvitationCode != null) {
                                    DialogUtils.showAlertDialog(mContext, getResources().getString(R.string.error_group_link_unable_to_access_group));
                                    return;
                                }
                                break;
                            case ERROR_LINK_EXPIRED:
                            case ERROR_LINK_USAGE_LIMIT:
                                DialogUtils.showAlertDialog(mContext, getResources().getString(R.string.error_group_link_expired));
                                return;
                            case ERROR_NOT_PERMITTED:
                                DialogUtils.showAlertDialog(mContext, getResources().getString(R.string.error_group_cannot_join_ask_leadr));
                                return;
                            case ERROR_LEADER_PERMISSION_NEEDED:
                                DialogUtils.showAlertDialog(mContext, getResources().getString(R.string.error_group_private));
                                return;
                            case ERROR_ALREADY_EXISTS:
                                DialogUtils.showAlertDialog(mContext, getResources().getString(R.string.error_group_already_member));
                                return;
                            default:
                                break;
                        }
                        switch (statusCode) {
                            case 403:
                            case 404:
                                break;
                            default:
                                showErrorDialog();
                        }
                    }
                };
                // Join routes are checked in priority order: invitation code, then invite, then
                // secret, then entering a public group by id.
                if (!TextUtils.isEmpty(mInvitationCode)) {
                    InvitesAPI.requestJoinGroupFromInvitationLink(SessionCompat.getAuthToken(), mInvitationCode, callback);
                } else if (mInvite != null) {
                    InvitesAPI.requestInvitesAccept(SessionCompat.getAuthToken(), mInvite, callback);
                } else if (!TextUtils.isEmpty(mSecretToJoin)) {
                    MembersAPI.requestMembersJoinGroupBySecret(SessionCompat.getAuthToken(), mSecretToJoin, callback);
                } else {
                    MembersAPI.requestMembersEnterPublicGroup(SessionCompat.getAuthToken(), mGroup.getId(), SessionCompat.getCurrentUser(), callback);
                }
            }
        }
    }

    /**
     * Shows the generic alert; callers in network callbacks use this one directly, without
     * switching threads.
     */
    final void showErrorDialog() {
        DialogUtils.showDefaultAlertDialog(mContext);
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it.
     */
    private void showErrorDialog(final String message) {
        runOnUiThread(() -> DialogUtils.showAlertDialog(mContext, message));
    }

    //////////////// TRACK GROUP

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the location permission request sent from dispatchOnTrackButtonClick;
        // every other code is passed to the superclass and to the Bluetooth advertiser.
        switch (requestCode) {
            case 0: {
                // A grant resumes the tracking flow: it first asks for GPS if GPS is off, and
                // otherwise retries a queued start. A denial leaves the request queued without
                // retrying.
                if (permissions.length > 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isGPSEnabled()) {
                        showGPSDialog();
                    } else if (mActionJoinIsQueued) {
                        onTrackClick();
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                SimpleBTAdvertiser.getInstance(mContext).handleOnPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on, so the advertiser can react to its own requests, such as a
        // Bluetooth enable prompt.
        SimpleBTAdvertiser.getInstance(mContext).handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGPSEnabledStateChanged(boolean enabled) {
        // Enabling GPS resumes a tracking start that was waiting for it.
        if (enabled && mActionJoinIsQueued) {
            onTrackClick();
        }
    }

    /**
     * Makes the tracking tutorial run at most once per activity instance, so the retry from its
     * completion callback goes straight to tracking.
     */
    private boolean mTutorialTried = false;

    @OnClick(R.id.group_ov_track)
    protected void onTrackClick() {
        if (TutorialTrigger.shouldTrigger(mContext, "groups_track") && !mTutorialTried) {
            mTutorialTried = true;
            TutorialTrigger.handleTrigger(mContext, "groups_track", null, this::onTrackClick);
            trackBtnAlert.setVisibility(View.GONE);
        } else {
            // Once subscribed, the track button opens the map; before that, it toggles tracking
            // on.
            if (mUserIsGroupSubscribed) {
                dispatchOnMapButtonClick();
            } else {
                dispatchOnTrackButtonClick();
            }
        }
    }

    @OnClick(R.id.group_ov_leave)
    protected void onLeaveClick() {
        // While subscribed, this button is stop tracking, and dispatching the track toggle turns
        // the session off.
        if (mUserIsGroupSubscribed) {
            dispatchOnTrackButtonClick();
        } else {
            dispatchOnLeaveButtonClick();
        }
    }

    /**
     * Toggles this group's tracking session after checking preconditions. A failing check either
     * queues the request in mActionJoinIsQueued or shows a dialog and returns.
     */
    private void dispatchOnTrackButtonClick() {
        mActionJoinIsQueued = false;
        // Only one group can be tracked at a time. If the user confirms, the request is queued and
        // the other session is stopped, and onGroupUnsubscribed then retries.
        if (isAnotherGroupActive()) {
            DialogUtils.showConfirmationDialog(mContext, R.string.group_ov_stop_tracking_notification, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActionJoinIsQueued = true;
                    GroupSessionHelper.getInstance(mContext).setActive(false);
                }
            });
            return;
        }
        // Permission, GPS and Play Services are only checked when starting; stopping an active
        // session skips them.
        if (!GroupSessionHelper.getInstance(mContext).isActive()) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(GroupOverviewStartTrackingActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                mActionJoinIsQueued = true;
                return;
            } else if (!isGPSEnabled()) {
                showGPSDialog();
                mActionJoinIsQueued = true;
                return;
            } else {
                // getErrorDialog returns null when Play Services are usable, so a non-null dialog
                // means tracking cannot start now.
                int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(GroupOverviewStartTrackingActivity.this, code, 0);
                if (dialog != null) {
                    dialog.show();
                    return;
                }
            }
        }
        trackBtnAlert.setVisibility(View.GONE);

        // Buttons stay disabled with a spinner until a subscribe or unsubscribe callback, or the
        // timeout check, re-enables them.
        GroupSessionHelper.getInstance(mContext).setGroup(mGroup);
        ViewUtils.setButtonEnabled(trackBtn, false);
        ViewUtils.setButtonEnabled(leaveBtn, false);
        trackBtn.setLoading(true);

        // The timeout is 5000 ms when the TCP service is already running and 7500 ms when it still
        // has to start. For example, if the counter goes from 3 to 4 with subscribed false and no
        // callback arrives, the check still sees 4 and false, shows an error and restores the
        // buttons.
        AsyncTaskManager.getInstance().runOnUiThread(new RUNNABLE_CHECK_TRACKING_STATE(++mRequestCodeCounterTrack, mUserIsGroupSubscribed), GroupSessionHelper.getInstance(mContext).isTCPServiceRunning() ? 5000 : 7500);

        // Flips the session. Turning it on also queues the map, so onGroupSubscribed opens it as
        // soon as the subscription is confirmed.
        boolean active = GroupSessionHelper.getInstance(mContext).isActive();
        GroupSessionHelper.getInstance(mContext).setActive(!active);
        if (!active) {
            mActionMapButtonIsQueued = true;
        }
    }

    /**
     * Does nothing unless a session is active. The buttons are locked while MapActivity starts,
     * with REORDER_TO_FRONT bringing an existing map screen forward, and the postPauseAction
     * action unlocks them again.
     */
    private void dispatchOnMapButtonClick() {
        if (GroupSessionHelper.getInstance(mContext).isActive()) {
            ViewUtils.setButtonEnabled(trackBtn, false, true);
            ViewUtils.setButtonEnabled(leaveBtn, false, true);
            trackBtn.setLoading(true, false, true);
            try {
                startActivity(new Intent(mContext, MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_top);
            } catch (Exception ignored) {
            }
            postPauseAction(() -> {
                trackBtn.setLoading(false);
                ViewUtils.setButtonEnabled(trackBtn, true);
                ViewUtils.setButtonEnabled(leaveBtn, true);
            });
        }
    }

    //////////////// LEAVE GROUP

    private void dispatchOnLeaveButtonClick() {
        // Owners and members leave in different ways: an owner deletes the group, while a member
        // leaves it.
        if (mUserIsOwner) {
            dispatchLeadrOnLeaveButtonClick();
        } else {
            dispatchMemberOnLeaveButtonClick();
        }
    }

    /**
     * Returns true as soon as one member has neither been kicked nor left; a null group or null
     * member map gives false. Members marked as kicked or left do not count.
     */
    private boolean hasActiveUsersInGroup(Group group) {
        if (group != null) {
            if (group.getMembers() != null) {
                for (Member m : group.getMembers().values()) {
                    if (!m.isKicked() && !m.isLeft()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An owner can delete the group only when no active member remains; otherwise a message
     * explains why leaving is not possible. A successful delete goes back with onBackPressed.
     */
    private void dispatchLeadrOnLeaveButtonClick() {
        if (mUserIsOwner) {
            if (!hasActiveUsersInGroup(mGroup)) {
                new AlertDialog.Builder(mContext).setTitle(null).setMessage(R.string.group_ov_leave_are_you_sure).setPositiveButton(R.string.group_ov_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GroupsAPI.requestGroupsDeleteGroup(SessionCompat.getAuthToken(), mGroup.getId(), new API.GroupSingleCallback() {
                            @Override
                            public void onSuccess(Group group) {
                                onBackPressed();
                            }

                            @Override
                            public void onFailure(ApiErrorType errorType, int statusCode) {
                                showErrorDialog();
                            }
                        });
                    }
                }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                showErrorDialog(getString(R.string.group_ov_leave_is_owner));
            }
        }
    }

    /**
     * The flag is set before the request, so the left-group event caused by this request skips the
     * inherited handling. It is reset on failure, so later removals are handled again.
     */
    private void dispatchMemberOnLeaveButtonClick() {
        new AlertDialog.Builder(mContext).setTitle(null).setMessage(R.string.group_ov_leave_are_you_sure).setPositiveButton(R.string.group_ov_leave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mLeavingGroup = true;
                MembersAPI.requestMembersLeaveGroup(SessionCompat.getAuthToken(), mGroup.getId(), new API.GroupSingleCallback() {
                    @Override
                    public void onSuccess(Group group) {
                        // Notifies other listeners that group data changed, with a null id, before
                        // going back.
                        ResourceUpdateCallback.getInstance().callGroupInvalidated(null);
                        onBackPressed();
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType, int statusCode) {
                        mLeavingGroup = false;
                        showErrorDialog();
                    }
                });
            }
        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Delayed check scheduled by dispatchOnTrackButtonClick. It captures the counter value and the
     * subscribed flag at dispatch time and acts only if neither has changed by the time it runs.
     */
    private class RUNNABLE_CHECK_TRACKING_STATE implements Runnable {
        int requestCode;
        boolean subscribed;

        public RUNNABLE_CHECK_TRACKING_STATE(int requestCode, boolean state) {
            this.requestCode = requestCode;
            this.subscribed = state;
        }

        @Override
        public void run() {
            // Does nothing while the screen is hidden. A counter mismatch means a callback or a
            // newer dispatch already happened, and an unchanged flag means the expected switch
            // never arrived.
            if (isActivityVisible()) {
                if (requestCode == mRequestCodeCounterTrack) {
                    if (mUserIsGroupSubscribed == subscribed) {
                        Logr.e("GROUP_OVERVIEW", "Timeout, reverting to state subscribe " + mUserIsGroupSubscribed);
                        // Replaces any earlier timeout dialog, so that only one is ever open.
                        // Calling the matching callback afterwards redraws the unchanged state and
                        // increments the counter.
                        if (mTrackingStateErrorDialog != null) {
                            mTrackingStateErrorDialog.dismiss();
                            mTrackingStateErrorDialog.hide();
                            mTrackingStateErrorDialog = null;
                        }
                        mTrackingStateErrorDialog = DialogUtils.createDefaultAlertDialog(mContext, false);
                        if (mUserIsGroupSubscribed) {
                            onGroupSubscribed();
                        } else {
                            onGroupUnsubscribed();
                        }
                    } else {
                        Logr.e("GROUP_OVERVIEW", "No timeout, state subscribe " + mUserIsGroupSubscribed);
                    }
                }
            }
        }
    }

    /**
     * Periodic hook left empty; this screen reacts to events instead of polling.
     */
    @Override
    protected void initFrequently() {
        // empty
    }

}
