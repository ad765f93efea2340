/*
 * Lets the group owner edit a cached group on a tile screen. Each switch sends its field to the
 * server at once, and the name and description are sent when the screen is left. onCreate binds
 * views and registers a group-update listener. The tile system then calls
 * interceptCreateViewHolder for the custom tiles and onTilesReady, which loads a copy of the group
 * from GroupCache into the tiles. onResume sends invites for the members left in GroupCache and
 * counts their replies in mInvitesCounter. goBack sends the text edits, clears the cached members
 * and waypoints, may stop the Bluetooth broadcast and finishes the screen.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.helpers.GroupPicturesUploader;
import de.norrebex.joinr.activities.groups.waypoints.GroupWaypointsOverviewActivity;
import de.norrebex.joinr.activities.groups.waypoints.SaveWaypointsHelper;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.helpers.BluetoothBroadcastServiceHelper;
import de.norrebex.joinr.services.BluetoothBroadcastService;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.base.tile_implementation.LazyTilesActivity;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TileUpdateManager;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TilesActionManager;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.StartableIntent;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupTileEditActivity extends LazyTilesActivity {

    private static final String TAG = "GroupTileEditActivity";
    /**
     * Request codes for picture picking. Only the gallery code is handled in onActivityResult; any
     * other code, this single-picture one included, is passed to the superclass.
     */
    public static final int REQUEST_CODE_PICK_PICTURE_SINGLE = 0;
    public static final int REQUEST_CODE_PICK_PICTURE_GALLERY = 1;


    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.group_edit_action_done)
    View doneBtn;

    /**
     * Working copy taken from GroupCache in initGroup, and null before onTilesReady. The update
     * listener below swaps in the reloaded group, while the per-field saves refresh only the
     * cache, not this object.
     */
    public Group mGroup;

    private SaveWaypointsHelper mSaveWaypointsHelper;

    /**
     * Progress dialog for the invite batch sent from onResume. It is created on the first reply
     * and reset to null when it is dismissed.
     */
    private DialogDefault mInvitesDialogDefault;
    /**
     * Single dialog slot shared by the done-flow progress dialog and the alerts of
     * saveChangesOnDemand. Each new alert first dismisses and drops whatever is held here.
     */
    private DialogDefault dialog;

    /**
     * Keeps mGroup in step with server-side changes. When the update is for this group, it fetches
     * the group again and stores the result both in mGroup and in GroupCache. A failed fetch is
     * ignored and the old copy stays.
     */
    private final ResourceHandler.ResourcesUpdatedListenerClass RESOURCE_HANDLER_CALLBACK = new ResourceHandler.ResourcesUpdatedListenerClass() {
        @Override
        public void onGroupUpdated(@NonNull String groupId) {
            super.onGroupUpdated(groupId);

            if (mGroup != null && mGroup.getId() != null && mGroup.getId().equals(groupId)) {
                // current group was updated, reload it
                ResourceHandler.getInstance().getGroup(mContext, groupId, new API.GroupSingleCallback() {
                    @Override
                    public void onSuccess(Group object) {
                        mGroup = object;
                        GroupCache.getInstance().setGroup(object);
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType, int statusCode) {

                    }
                });
            }

        }
    };

    @Override
    protected String getTileConfig() {
        // Built by mTileUpdateManager for the GROUP_EDIT layout. Since that manager is created in
        // a field initializer, it already exists when any lifecycle method asks for the config.
        return mTileUpdateManager.getConfig(true);
    }

    /**
     * Number of replies still expected. onResume and the done flow set it to the member count, and
     * inviteSent or saveAndQuit count it down.
     */
    int mInvitesCounter = 0;

    /**
     * Holds the last connectivity report inverted, so it is true while offline.
     */
    private boolean mOffline = false;
    /**
     * Turns true in onTilesReady and gates the switch callbacks, so no request is sent before the
     * tiles are set up.
     */
    private boolean mActivityReady = false;

    /**
     * The anonymous subclass hands the manager this activity's tile manager, so its config and
     * updates apply to the tiles shown here.
     */
    private TileUpdateManager mTileUpdateManager = new TileUpdateManager(TileUpdateManager.Layout.GROUP_EDIT) {
        @Override
        public TilesActionManager getTilesManager() {
            return GroupTileEditActivity.this.getTilesManager();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before setBar and init use toolbar and doneBtn.
        ButterKnife.bind(this);
        setBar(toolbar);
        init();

        ResourceHandler.getInstance().registerCallback(RESOURCE_HANDLER_CALLBACK);
    }

    @Override
    protected int getViewId() {
        return R.layout.activity_group_tile_edit;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate and runs before the superclass teardown.
        ResourceHandler.getInstance().unregisterCallback(RESOURCE_HANDLER_CALLBACK);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_CODE_PICK_PICTURE_GALLERY:
                // Uploads only a successful pick that has a content URI, and only once a group is
                // loaded; a cancelled pick or missing data does nothing. The break keeps this code
                // from reaching the superclass.
                if(resultCode == RESULT_OK && mGroup !=null && data!=null && data.getData() != null){

                    GroupPicturesUploader.with(getActivityContext()).doGroupPictureGalleryUpload(mGroup.getId(),data.getData());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onTileClicked(@NonNull String tileId) {
        // Only these three tile ids react to taps; any other id is ignored.
        switch (tileId) {
            case "edit-group-members":
                onInviteButtonClick();
                break;
            case "edit-group-waypoints":
                openGroupWaypointsOverviewActivity();
                break;
            case "edit-group-owner":
                onChangeAdminButtonClick();
                break;
        }
    }

    @Nullable
    @Override
    public TileView<TileModel> interceptCreateViewHolder(@NonNull String tileId, TileModel model) {
        // Custom view holders for the editable tiles; every other id returns null.
        switch (tileId) {
            case "edit-group-name":
                // The text tiles ignore edits as they happen; the name and description are read
                // back from the tiles and sent in goBack.
                return getTilesFactory().createTextTileViewHolder(mContext, model, value -> {

                });
            case "edit-group-description":
                return getTilesFactory().createTextTileViewHolder(mContext, model, value -> {

                });
            case "edit-group-private":
                // The value is the new private state. Example: turning private on sends
                // public=false and bluetooth_enabled=false as two separate requests, then hides
                // and unchecks the Bluetooth tile. Turning it off sends public=true and
                // bluetooth_enabled=false and shows the tile again. The hiding runs even before
                // mActivityReady.
                return getTilesFactory().createCallbackViewHolder(mContext, model, value -> {
                    boolean checked = (Boolean) value;
                    if(mActivityReady) {
                        // Reversely save group to public boolean instead
                        saveChangesOnDemand(
                                "public", !checked);

                        // On change, also disable bluetooth
                        saveChangesOnDemand(
                                "bluetooth_enabled", false);
                    }

                    // Hide bluetooth switch when not public
                    if(checked) {
                        // Unchecking keeps the tile in line with the bluetooth_enabled=false just
                        // sent.
                        getTilesManager().setTileHidden("edit-group-bluetooth", true);
                        getTilesManager().setTileChecked("edit-group-bluetooth", false);
                    } else {
                        getTilesManager().setTileHidden("edit-group-bluetooth", false);
                    }

                });

            case "edit-existing-group-gallery":
                return getTilesFactory().createGalleryViewHolder(this,model,true);

            case "edit-group-bluetooth":
                // Sends only the Bluetooth flag. The tile is visible only while the group is
                // public, as set in initGroup and by the private switch.
                return getTilesFactory().createCallbackViewHolder(mContext, model, value -> {
                    boolean enabled = (Boolean) value;
                    if(mActivityReady) {
                        saveChangesOnDemand(
                                "bluetooth_enabled", enabled);
                    }
                });
            default:
                return null;
        }
    }

    @Override
    public void onSegueRequested(@NonNull String tileId) {

    }

    @Override
    public void onTilesReady(){
        // The flag is set before initGroup fills the tiles, so any switch callback raised while
        // the tiles are filled would already be allowed to send.
        mActivityReady = true;
        initGroup();
    }

    private void init() {

        // The done button gets the press animation but is hidden, so leaving goes through back
        // navigation and goBack.
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{doneBtn});
        doneBtn.setVisibility(View.GONE);

    }

    @Override
    protected void onConnectivityChanged(boolean connected, boolean wifiOn, boolean mobileDataOn) {
        // Flips mOffline only when it disagrees with the new state; for example, connected=true
        // while mOffline is true sets it to false. Tiles are enabled or disabled either way.
        if (mOffline == connected) {
            mOffline = !connected;
        }
        tilesEnabled(connected);

    }

    private void initGroup() {

        // Works on a copy, so edits to mGroup do not touch the cached group. With nothing cached,
        // the screen closes at once through goBack.
        mGroup = GroupCache.getInstance().getGroupCopy();
        if (mGroup == null) {
            goBack();
            return;
        }
        getTilesManager().setTileText("edit-group-name", mGroup.getTitle());
        getTilesManager().setTileText("edit-group-description", mGroup.getDescription());

        // Reverse actually stored group public/private distinction because on the server its named
        // "public" and not "private".
        getTilesManager().setTileChecked("edit-group-private", !mGroup.isPublic());

        // The Bluetooth tile shows the stored flag but is hidden for private groups, matching the
        // private switch's own hiding.
        getTilesManager().setTileChecked("edit-group-bluetooth", mGroup.isBluetoothEnabled());
        getTilesManager().setTileHidden("edit-group-bluetooth", !mGroup.isPublic());

        if(mGroup!=null){
            // The caption is the members string formatted with the member count.
            getTilesManager().setTileCaption("edit-group-members",
                    getResources().getString(R.string.group_ov_members, Integer.valueOf(mGroup.getMembersCount())));

        }else{
            getTilesManager().setTileCaption("edit-group-members", null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any user other than the group owner is sent away before invites are sent.
        if (mGroup != null && !mGroup.getOwnerId()
                .equals(SessionCompat.getCurrentUserID())) {
            finish();
            return;
        }

        // Invites every member left in GroupCache. mInvitesCounter starts at the member count so
        // inviteSent can tell when the last reply arrives. Example: 3 members give 3, and the
        // third reply brings it to 0.
        mInvitesCounter = 0;
        if (GroupCache.getInstance()
                .getMembers() != null && GroupCache.getInstance()
                .getMembers()
                .size() > 0) {
            mInvitesCounter = GroupCache.getInstance()
                    .getMembers()
                    .size();
            for (int i = 0; i < GroupCache.getInstance()
                    .getMembers()
                    .size(); i++) {
                // Any exception while reading the id or starting the request counts as one failed
                // reply, so the counter still reaches zero.
                try {
                    String userIdInvited = ((User) GroupCache.getInstance()
                            .getMembers()
                            .get(i))
                            .getId();
                    InvitesAPI.requestInviteUser(mGroup.getId(), userIdInvited, new API.ApiCallback() {
                        @Override
                        public void onSuccess() {
                            inviteSent(false);
                        }

                        @Override
                        public void onFailure(ApiErrorType error) {
                            printDebug(this.getClass()
                                    .getName(), "Failed to invite user: " + error.toString());
                            inviteSent(true);
                        }
                    });
                } catch (Exception e) {
                    printDebug(this.getClass()
                            .getName(), "Error getting user id: " + e.getLocalizedMessage());
                    inviteSent(true);
                }
            }
        }
    }

    /**
     * Counts down one reply per call. While replies are still outstanding, it makes sure the
     * sending dialog exists. On the last reply it creates the dialog if needed, sets the done
     * message and dismisses it, clearing the field on dismiss. Example: with one member the first
     * reply lands in the else branch, so the dialog is created and closed in the same call.
     */
    private void inviteSent(boolean hasError) {
        mInvitesCounter--;
        if (mInvitesCounter > 0) {

            if (mInvitesDialogDefault == null) {
                mInvitesDialogDefault = DialogUtils.createProgressDialog(mContext, getString(R.string.dialog_invites_sending), true);
            }
        } else {
            if (mInvitesDialogDefault == null) {
                mInvitesDialogDefault = DialogUtils.createProgressDialog(mContext, getString(R.string.dialog_invites_sending), true);
            }

            mInvitesDialogDefault.setMessage(getString(R.string.dialog_done));
            mInvitesDialogDefault.setOnDismissListener(dialog -> mInvitesDialogDefault = null);
            mInvitesDialogDefault.dismiss();
            // The batch is done, so the next resume sends nothing.
            GroupCache.getInstance().setMembers(null);
        }
    }

    // Changes are not tracked here, so there is never anything pending.
    private boolean isChangedSomething() {
        return false;
    }

    private void saveWaypoints() {
        // Creates the helper once and keeps using it, so it stays tied to the mGroup object
        // present at the first call.
        if (mSaveWaypointsHelper == null) {
            mSaveWaypointsHelper = new SaveWaypointsHelper(mContext, mGroup);
        }
        mSaveWaypointsHelper.saveWaypoints();
    }

    //region Click listeners
    protected void onInviteButtonClick() {
        startActivity(new Intent(mContext, GroupMembersActivity.class).putExtra("activities.GroupMembersActivity.EXTRA_LIST_TYPE", 2));
    }

    protected void onChangeAdminButtonClick() {
        startActivity(new Intent(mContext, GroupMembersActivity.class).putExtra("activities.GroupMembersActivity.EXTRA_LIST_TYPE", 3));
    }

    private void openGroupWaypointsOverviewActivity() {
        // Does nothing until initGroup has loaded the group.
        if (mGroup != null) {
            startActivity(new Intent(mContext, GroupWaypointsOverviewActivity.class));
        }
    }

    //endregion

    //region Listeners

    @OnClick(R.id.group_edit_action_done)
    protected void onDoneClick() {

        // As isChangedSomething returns false, a click here goes straight to goBack, which sends
        // the text edits itself.
        if (!isChangedSomething()) {
            goBack();
            return;
        }

        if (!isConnected()) {
            DialogUtils.createAlertDialog(mContext, getString(R.string.toast_not_connected_to_the_internet), true)
                    .dismissDialog();
            return;
        }
        // Copies the tile values into mGroup, turning the private switch into the server's public
        // flag, before the full group is sent.
        mGroup.setTitle(getTilesManager().getTileText("edit-group-name"));
        mGroup.setDescription(getTilesManager().getTileText("edit-group-description"));

        // Reverse actually stored group public/private distinction because on the server its named
        // "public" and not "private".
        mGroup.setPublic(!getTilesManager().isTileChecked("edit-group-private"));

        mGroup.setBluetoothEnabled(getTilesManager().isTileChecked("edit-group-bluetooth"));

        // Waypoints are prepared first. Only in onPrepared are they attached to mGroup, the cached
        // waypoints cleared, and the full update sent under a progress dialog.
        new SaveWaypointsHelper(mContext, mGroup)
                .prepareOnly()
                .withCallback(new SaveWaypointsHelper.WaypointsPreparedCallback() {
                    @Override
                    public void onPrepared(List<Waypoint> waypoints, JSONArray waypointsJson) {
                        mGroup.setWaypoints(waypoints);
                        GroupCache.getInstance()
                                .setWaypoints(null);

                        dialog = DialogUtils.createProgressDialog(mContext, getString(R.string.alert_edit_group_loading), true);

                        GroupsAPI.requestGroupUpdateGroup(SessionCompat.getAuthToken(), mGroup, new API.GroupSingleCallback() {
                            @Override
                            public void onSuccess(Group object) {
                                GroupCache.getInstance()
                                        .setGroup(object);
                                // Set to the member count. saveAndQuit closes only when the
                                // counter drops below zero, that is, after every invite reply plus
                                // the single call after the loop. Example: 2 members give 2; the
                                // three calls take it to 1, 0 and -1, and the third closes the
                                // dialog.
                                mInvitesCounter = 0;
                                if (GroupCache.getInstance()
                                        .getMembers() != null && GroupCache.getInstance()
                                        .getMembers()
                                        .size() > 0) {
                                    mInvitesCounter = GroupCache.getInstance()
                                            .getMembers()
                                            .size();
                                    for (int i = 0; i < GroupCache.getInstance()
                                            .getMembers()
                                            .size(); i++) {
                                        try {
                                            String userIdInvited = ((User) GroupCache.getInstance()
                                                    .getMembers()
                                                    .get(i))
                                                    .getId();
                                            InvitesAPI.requestInviteUser(mGroup.getId(), userIdInvited, new API.ApiCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    saveAndQuit(false);
                                                }

                                                @Override
                                                public void onFailure(ApiErrorType error) {
                                                    printDebug(this.getClass()
                                                            .getName(), "Failed to invite user: " + error.toString());
                                                    saveAndQuit(true);
                                                }
                                            });
                                        } catch (Exception e) {
                                            printDebug(this.getClass()
                                                    .getName(), "Error getting user id: " + e.getLocalizedMessage());
                                            saveAndQuit(true);
                                        }
                                    }
                                }
                                // Tells other listeners the group changed before counting this
                                // request's own finish.
                                ResourceUpdateCallback.getInstance().callGroupInvalidated(object.getId());
                                saveAndQuit(false);
                            }

                            @Override
                            public void onFailure(ApiErrorType error, int statusCode) {
                                saveAndQuit(true);
                            }
                        });
                    }

                }).saveWaypoints();

    }

    /**
     * Closes the progress dialog only once the counter is negative. The hasError of the call that
     * takes it below zero picks the error or the success message, and dismissing the dialog leads
     * to goBack.
     */
    private void saveAndQuit(boolean hasError) {
        mInvitesCounter--;
        if (mInvitesCounter < 0) {
            if (hasError) {
                dialog.setViewType(3);
                dialog.setMessage(getString(R.string.alert_message_default_error));
            } else {
                dialog.setViewType(2);
                dialog.setMessage(getString(R.string.alert_edit_group_success));
            }

            dialog.setOnDismissListener(dialog -> goBack());
            dialog.dismissDialog();
        }
    }

    /**
     * Sends one field as a partial update, keyed by the server's field name. Offline, it replaces
     * the current dialog with a not-connected alert and sends nothing, and a JSON error gives the
     * default alert. On success only GroupCache is updated, so mGroup keeps its old values.
     * Nothing is sent when mGroup is null.
     */
    private void saveChangesOnDemand(String key, Object value){
        if (!isConnected()) {
            if (dialog != null){
                // Dismisses and drops the old dialog so the shared slot holds only the new alert.
                dialog.dismiss();
                dialog.hide();
                dialog = null;
            }
            dialog = DialogUtils.createAlertDialog(mContext, getString(R.string.toast_not_connected_to_the_internet), false);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, value);
        } catch (Exception e){
            if (dialog != null){
                dialog.dismiss();
                dialog.hide();
                dialog = null;
            }
            dialog = DialogUtils.createDefaultAlertDialog(mContext, false);
            return;
        }
        if(mGroup!= null){
            GroupsAPI.requestGroupUpdateGroup(SessionCompat.getAuthToken(), mGroup.getId(), jsonObject, new API.GroupSingleCallback() {
                @Override
                public void onSuccess(Group object) {
                    GroupCache.getInstance().setGroup(object);
                }
                @Override
                public void onFailure(ApiErrorType error, int statusCode) {
                    // The request callback replaces whatever dialog is current at that moment with
                    // the error alert, unless the screen has already been left.
                    if (isFinishing()) {
                        return;
                    }
                    if (dialog != null){
                        dialog.dismiss();
                        dialog.hide();
                        dialog = null;
                    }
                    dialog = DialogUtils.createDefaultAlertDialog(mContext, false);
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        // Asks before leaving only when isChangedSomething reports changes. Yes runs the done
        // flow; no leaves through goBack.
        if (isChangedSomething()) {
            new AlertDialog.Builder(mContext).setTitle(null)
                    .setMessage(getString(R.string.edit_profile_dialog_save_changes))
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDoneClick();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    })
                    .create()
                    .show();
        } else {
            goBack();
        }
    }

    private void goBack() {
        // The title is sent only when it is non-blank and different, so clearing the name keeps
        // the old one. The description goes out on any difference, empty included. Example: a name
        // of "  " is skipped, while a description of "" against "Trip" is sent.
        String mNameText = getTilesManager().getTileText("edit-group-name");
        String descriptionText = getTilesManager().getTileText("edit-group-description");
        if(mGroup != null && !mNameText.trim().isEmpty() && !mNameText.equals(mGroup.getTitle())){
            this.saveChangesOnDemand("title",mNameText);
        }
        if(mGroup != null && !descriptionText.equals(mGroup.getDescription())){
            this.saveChangesOnDemand("group_description",descriptionText);
        }
        // Empties the shared members and waypoints lists kept in GroupCache before the screen
        // closes.
        GroupCache.getInstance()
                .setMembers(null);
        GroupCache.getInstance()
                .setWaypoints(null);

        // saveChangesOnDemand does not change mGroup, so this reads the bluetooth flag from its
        // tile, which the switches have already sent.
        if(mGroup == null || !getTilesManager().isTileChecked("edit-group-bluetooth")) {
            // The broadcast is stopped only when the service is running, broadcasting this group's
            // id, and the Bluetooth tile is unchecked. A broadcast for another group is left
            // alone.
            String id = BluetoothBroadcastService.getBroadcastingData();

            // Check if was running for this group and stop if so
            if(BluetoothBroadcastService.isRunning() && id != null && mGroup != null && id.equals(mGroup.getId())) {
                BluetoothBroadcastServiceHelper.stopBluetoothBroadcast(this.mContext);
            }
        }

        // Finishes with the back animation. The saves sent above are not awaited, which is why
        // their failure handler checks isFinishing.
        new StartableIntent().withBackAnimation().finishCurrent().execute(this);

    }

    private void tilesEnabled(boolean enabled) {
        // Passes connectivity on to the tile manager, so the tiles are disabled while offline.
        getTilesManager().tilesEnabled(enabled);
    }




    //endregion

}
