/*
 * Drives the group-creation screen, in which tiles collect a group's name, description, picture,
 * privacy and Bluetooth flags while separate activities edit waypoints and members. Those child
 * activities exchange data through the GroupCache singleton: the group is put there before each
 * one starts, and onResume reads members and waypoints back from it. Pressing the create button
 * copies the tile values into mGroup and prepares its waypoints. It then posts the group, sends
 * one invite per cached member and closes the screen after the last outstanding callback.
 */
package de.norrebex.joinr.activities.groups.create;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import butterknife.BindView;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.GroupMembersActivity;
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
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.base.tile_implementation.LazyTilesActivity;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TileUpdateManager;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TilesActionManager;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.views.LoadingAnimationButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GroupTileCreateActivity extends LazyTilesActivity
{
    public static final String TAG = "GroupTileCreateActivity";

    private DialogDefault dialog;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.create_group2_create)
    LoadingAnimationButton createGroupBtn;

    /**
     * Draft group that collects all tile values; init replaces it with a fresh instance, and only
     * onCreateClick writes the tile values into it.
     */
    private Group mGroup = new Group();

    /**
     * Number of callbacks still expected before creation is finished: set to the member count when
     * invites go out, and counted down by finishCreateGroup.
     */
    private int mInvitesCounter = 0;

    //region == activity lifecycle ==
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setBar(toolbar);

        init();
    }

    @Override
    protected String getTileConfig()
    {
        return mTileUpdateManager.getConfig(true);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Members are chosen in GroupMembersActivity and come back only through the cache, so the
        // caption is refreshed every time the screen returns.
        List<User> members = GroupCache.getInstance().getMembers();

        if(members != null && members.size() > 0)
        {
            getTilesManager().setTileCaption("edit-group-members", getResources().getString(R.string.group_members_invite_contacts_count, members.size()));
        }
        else
        {
            getTilesManager().setTileCaption("edit-group-members", null);
        }

        // The button is enabled first and then recomputed from the name tile on the next line, so
        // it ends up enabled only when the trimmed name is not empty.
        ViewUtils.setButtonEnabled(createGroupBtn, true);

        initWayPoints(GroupCache.getInstance().getWaypoints());

        checkCreateButtonAvailability(getTilesManager().getTileText("edit-group-name").trim().length());

        // start tutorial from home button trigger
        TutorialTrigger.handleTrigger(mContext, "home_create");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 0 carries a gallery pick; the picture URI is kept both in the cache and
            // on the draft group, and the gallery tile shows it as a preview.
            case 0:
                if(resultCode == RESULT_OK && mGroup != null && data != null && data.getData() != null)
                {
                    GroupCache.getInstance().setPictureUri(data.getData());
                    mGroup.setImageUri(data.getData());
                    getTilesManager().setTileImagePreview("edit-group-gallery", data.getData());
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Builds the tile config for the GROUP_CREATE layout; the anonymous subclass hands this
     * activity's tiles manager to it.
     */
    private TileUpdateManager mTileUpdateManager = new TileUpdateManager(TileUpdateManager.Layout.GROUP_CREATE)
    {
        @Override
        public TilesActionManager getTilesManager()
        {
            return GroupTileCreateActivity.this.getTilesManager();
        }
    };


    //region == Tiles ==
    @Override
    public void onTileClicked(@NonNull String tileId)
    {
        switch (tileId)
        {
            case "edit-group-waypoints":
                openGroupWayPointsOverviewActivity();
                break;

            case "edit-group-members":
                openGroupMembersActivity();
                break;
        }
    }

    @Nullable
    @Override
    public TileView<TileModel> interceptCreateViewHolder(@NonNull String tileId, TileModel tileModel)
    {
        switch (tileId)
        {
            // Each edit of the name re-evaluates the create button, so whitespace-only names keep
            // it disabled.
            case "edit-group-name":
            {
                return getTilesFactory().createTextTileViewHolder(this, tileModel, value ->
                    checkCreateButtonAvailability(value.trim().length())
                );
            }
            case "edit-group-description":
            {
                return getTilesFactory().createTextTileViewHolder(this, tileModel, value -> {

                });
            }
            case "edit-group-gallery":
            {
                return getTilesFactory().createGalleryViewHolder(this, tileModel, false);
            }
            // The private switch drives the Bluetooth tile: checked hides it, unchecked shows it,
            // and both cases reset it to unchecked.
            case "edit-group-private":
            {
                return getTilesFactory().createCallbackViewHolder(this, tileModel, value ->
                    updateBluetoothHidden((Boolean) value)
                );
            }
            case "edit-group-bluetooth":
            {
                return getTilesFactory().createCallbackViewHolder(this, tileModel, value -> {

                });
            }
        }

        // Null leaves the view holder for any other tile to the default factory.
        return null;
    }

    @Override
    public void onSegueRequested(@NonNull String tileId)
    {

    }
    //endregion




    @Override
    public void onTilesReady()
    {
        // New groups start as active, and the Bluetooth tile starts hidden and unchecked.
        getTilesManager().setTileChecked("edit-group-active", true);


        updateBluetoothHidden(true);


        getTilesManager().setTileText("edit-group-description", mGroup.getDescription());
    }

    @Override
    protected int getViewId()
    {
        return R.layout.activity_group_tile_create;
    }
    //endregion

    //region == Construct ==
    private void init()
    {
        // The button starts disabled until a non-empty name is typed.
        ViewUtils.setButtonEnabled(createGroupBtn, false, true);

        mGroup = new Group();
    }
    //endregion

    //region == Actions ==
    private void initWayPoints(ArrayList<Waypoint> waypoints)
    {
        // Shows the cached waypoints as a single formatted caption on the waypoints tile.
        String formattedStops = Waypoint.getFormattedTrack(waypoints);

        getTilesManager().setTileCaption("edit-group-waypoints", formattedStops);
    }

    private void checkCreateButtonAvailability(int stringLength)
    {
        boolean input_name_ready = (stringLength > 0);

        ViewUtils.setButtonEnabled(createGroupBtn, input_name_ready);
    }

    @OnClick(R.id.create_group2_create)
    protected void onCreateClick()
    {
        // Tiles are locked while the request runs; only the failure path below unlocks them again.
        createGroupBtn.setLoading(true);

        getTilesManager().tilesEnabled(false);


        // The group is stored in the cache by value reference before child activities start, so
        // the same instance is filled in here.
        if(mGroup == null)
        {
            DialogUtils.createDefaultAlertDialog(mContext, false);
            createGroupBtn.setLoading(false);
            return;
        }

        // set owner, save user obj.
        User currentUser = SessionCompat.getCurrentUser();
        if(currentUser != null)
        {
            mGroup.setOwner(currentUser);
            mGroup.setOwnerId(currentUser.getId());
        }

        // update group attributes
        mGroup.setTitle(getTilesManager().getTileText("edit-group-name"));

        mGroup.setActive(true);
        // The stored state string follows the active tile, while the active flag itself is always
        // set to true.
        mGroup.setState(getTilesManager().isTileChecked("edit-group-active") ? "active" : "inactive");

        // The public flag is the inverse of the private switch.
        mGroup.setPublic(!getTilesManager().isTileChecked("edit-group-private"));
        mGroup.setBluetoothEnabled(getTilesManager().isTileChecked("edit-group-bluetooth"));


        mGroup.setDescription(getTilesManager().getTileText("edit-group-description"));

        // save waypoints
        new SaveWaypointsHelper(mContext, mGroup).prepareOnly()
                .withCallback(new SaveWaypointsHelper.WaypointsPreparedCallback()
                {
                    @Override
                    public void onPrepared(List<Waypoint> waypointsList, JSONArray waypointsArray)
                    {
                        // Once the prepared waypoints are on the group, the cached waypoints are
                        // cleared.
                        mGroup.setWaypoints(waypointsList);
                        GroupCache.getInstance().setWaypoints(null);

                        // all ready, create new group
                        GroupsAPI.requestGroupCreateNew(mGroup, SessionCompat.getAuthToken(), new API.GroupSingleCallback()
                        {
                            @Override
                            public void onSuccess(Group group)
                            {
                                try
                                {
                                    createGroupBtn.setLoading(false);

                                    // Each invite callback, success or failure, and the single
                                    // call after the loop each invoke finishCreateGroup once. With
                                    // two members the counter goes 2, 1, 0, -1, and only the last
                                    // call finishes.
                                    List<User> members = GroupCache.getInstance().getMembers();
                                    if(members != null && members.size() > 0)
                                    {
                                        // send invites
                                        mInvitesCounter = members.size();
                                        // Iterating over a copy keeps the loop independent of
                                        // later changes to the cached list.
                                        ArrayList<User> tempUsers = new ArrayList<>(members);

                                        for (User user : tempUsers)
                                        {
                                            InvitesAPI.requestInviteUser(group.getId(), user.getId(), new API.ApiCallback()
                                            {
                                                @Override
                                                public void onSuccess()
                                                {
                                                    finishCreateGroup();
                                                }

                                                @Override
                                                public void onFailure(ApiErrorType errorType)
                                                {
                                                    printDebug(getClass().getName(), "Failed to invite user: " + errorType.toString());

                                                    finishCreateGroup();
                                                }
                                            });
                                        }
                                    }

                                    // The picture upload is started but not counted, so finishing
                                    // does not wait for it.
                                    if(mGroup.getImageUri() != null)
                                    {
                                        // upload picture
                                        GroupPicturesUploader.with(getActivityContext()).doGroupPictureGalleryUpload(group.getId(), mGroup.getImageUri());
                                    }

                                    finishCreateGroup();
                                }
                                catch (Exception ignore){ }
                            }

                            @Override
                            public void onFailure(ApiErrorType errorType, int statusCode)
                            {
                                try
                                {
                                    // On failure the user sees an alert and the form becomes
                                    // editable again so the request can be retried.
                                    DialogUtils.showDefaultAlertDialog(mContext);
                                    createGroupBtn.setLoading(false);
                                    getTilesManager().tilesEnabled(true);
                                    Logr.e("Log", errorType.toString() + "   Code = " + statusCode);
                                }
                                catch (Exception ignore){ }
                            }
                        });
                    }
                })
                .saveWaypoints();
    }

    private void finishCreateGroup()
    {
        // Decrements before testing, so with no members the first call moves the counter from 0 to
        // -1 and finishes at once.
        mInvitesCounter--;

        if(mInvitesCounter < 0)
        {
            // Creates a success dialog whose dismiss listener clears all cached group data and
            // closes this screen.
            dialog = DialogUtils.createSuccessDialog(mContext, getString(R.string.alert_create_group_success), true);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    GroupCache.getInstance().clear();

                    finish();
                }
            });

            dialog.dismissDialog();
        }
    }

    //endregion

    //region == Child Activity Start ==
    private void openGroupWayPointsOverviewActivity()
    {
        // GroupWaypointsOverviewActivity reads the draft group from the cache; the waypoints it
        // edits are picked up again in onResume.
        GroupCache.getInstance().setGroup(mGroup);

        Intent intent = new Intent(mContext, GroupWaypointsOverviewActivity.class)
                .putExtra("activities.GroupWaypointsOverviewActivityOld.EXTRA_START_TYPE", "START_TYPE_EDIT");

        startActivity(intent);
    }

    protected void openGroupMembersActivity()
    {
        GroupCache.getInstance().setGroup(mGroup);

        // List type 1 is passed as the child activity's extra; the chosen members come back
        // through GroupCache.
        startActivity(new Intent(mContext, GroupMembersActivity.class)
                .putExtra("activities.GroupMembersActivity.EXTRA_LIST_TYPE", 1));
    }
    //endregion



    private void updateBluetoothHidden(boolean newState)
    {
        // The tile is always unchecked, whether it is being hidden or shown, so a hidden Bluetooth
        // option can never stay enabled.
        getTilesManager().setTileHidden("edit-group-bluetooth", newState);
        getTilesManager().setTileChecked("edit-group-bluetooth", false);
    }
}
