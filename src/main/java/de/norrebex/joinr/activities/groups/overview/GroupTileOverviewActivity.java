package de.norrebex.joinr.activities.groups.overview;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.chat.ChatActivity;
import de.norrebex.joinr.activities.groups.overview.parents.GroupOverviewStartTrackingActivity;
import de.norrebex.joinr.activities.groups.waypoints.GroupWaypointsOverviewActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.dialogs.tutorials.CharityTutorialDialog;
import de.norrebex.joinr.dialogs.tutorials.InstagramTutorialDialog;
import de.norrebex.joinr.dialogs.tutorials.LoyaltyTutorialDialog;
import de.norrebex.joinr.dialogs.tutorials.parent.GroupTutorialDialog;
import de.norrebex.joinr.fragments.SecretDialogFragment;
import de.norrebex.joinr.fragments.ShareDialogFragment;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TileUpdateManager;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TilesActionManager;
import de.norrebex.joinr.tiles.views.local.LeaderboardTileView;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.StartableIntent;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

/**
 * View the overview of a group.
 */
public class GroupTileOverviewActivity extends GroupOverviewStartTrackingActivity
{
    private static final String TAG = "GroupTileOverviewActivity";

    @BindView(R.id.group_image)
    ImageView       groupImage;
    @BindView(R.id.group_leadr)
    TextView        groupLeadr;
    @BindView(R.id.group_name)
    TextView        groupName;
    @BindView(R.id.group_description)
    TextView        groupDescription;

    /** Edit Button that should be visible to the {@link Group} leadr only */
    @BindView(R.id.group_ov_edit)
    View            actionbarEditButton;
    @BindView(R.id.toolbar)
    Toolbar         toolbar;

    /** the secret of the group as it was passed to {@link #onGetGroupSecret(String)} */
    private String mGroupSecret = null;

    /** This will be true when the edit screen was opened by this activity */
    private boolean mSuppressUpdatedBanner = false;

    /** Helper that keeps track of the currently loaded config */
    private TileUpdateManager mTileUpdateManager = new TileUpdateManager
            (TileUpdateManager.Layout.GROUP_OVERVIEW)
    {
        @Override
        public TilesActionManager getTilesManager()
        {
            return GroupTileOverviewActivity.this.getTilesManager();
        }
    };

    /**
     * This flag will indicate whether or not the group {@link Activity#getIntent() Intent} extra has
     * been changed and was {@link #onGroupRefresh() refreshed}.<br>
     * The initial state of this flag will be true when the first activity start is occurring and false
     * on every other start.<br>
     * To update this value tiles will be refreshed depending on the value of this flag when the following
     * group flow stops - {@link #initGroup()}.
     */
    private boolean mGroupRefreshed = isFirstStart();

    @Override
    protected String getTileConfig()
    {
        return mTileUpdateManager.getConfig(true);
    }

    @Override
    protected void onGetGroupSecret(@Nullable String secretFromIntent)
    {
        super.onGetGroupSecret(secretFromIntent);
        // The secret is kept for openSecretDialog() and may be null.
        mGroupSecret = secretFromIntent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setBar(toolbar);
        initDebug();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // if user is the leader trigger the group tutorial
        if (isCurrentUserOwnerOfGroup())
        {
            // The trigger runs on every resume, but only for the group owner.
            TutorialTrigger.handleTrigger(mContext, "groups_overview");
        }
    }

    @OnClick(R.id.group_ov_edit)
    protected void onEditClick()
    {
        // Start the edit section of this group
        new StartableIntent(mContext, GroupTileEditActivity.class)
                .withForwardAnimation()
                .startActivity(GroupTileOverviewActivity.this);
        // The flag is set after the edit screen starts. shouldShowUpdatedBanner() reads it until
        // initGroup() clears it.
        mSuppressUpdatedBanner = true;
    }

    @Override
    protected boolean shouldShowUpdatedBanner()
    {
        // the edit screen was opened from here - don't show the updated banner
        if (mSuppressUpdatedBanner)
        {
            return false;
        }
        return super.shouldShowUpdatedBanner();
    }

    @Override
    public void onTileClicked(@NonNull final String config_name)
    {
        // The three chat sizes all open the same chat. Unknown names are ignored.
        switch (config_name)
        {
            case "gallery":
                openGallery();
                break;
            case "secret":
                openSecretDialog();
                break;
            case "smallChat":
            case "chat":
            case "largeChat":
                openChat();
                break;
            case "members":
                openListMembers();
                break;
            case "share":
                openShareDialog();
                break;
            case "waypoints":
                openGroupWaypointsOverview();
                break;
            case "leaderboard":
                openLeaderboard();
                break;

            // Tutorial tiles
            case "charity":
                showTutorialActivity(CharityTutorialDialog.class);
                break;
            case "points-faq":
                showTutorialActivity(LoyaltyTutorialDialog.class);
                break;
            case "instagram":
                showTutorialActivity(InstagramTutorialDialog.class);
                break;

            default: // nothing
                break;
        }
    }

    @Override
    public void onTilesReady()
    {
        initTileViews();
    }

    private void refreshTiles()
    {
        try
        {
            if (isTilesReady())
            {
                getTilesManager().loadTilesFromConfig();
            }
        }
        catch (Exception ignore)
        { }
    }

    @Override
    protected void onGroupRefresh()
    {
        // The flag is set before super runs, so it is already true if the refresh leads into
        // initGroup().
        mGroupRefreshed = true;
        super.onGroupRefresh();
    }

    @Override
    protected void initGroup()
    {
        super.initGroup();
        // The banner is suppressed only until the next group initialization after opening the edit
        // screen.
        mSuppressUpdatedBanner = false;
        try
        {
            // Edit button visibility is recomputed on every group initialization, so a change of
            // owner is picked up.
            actionbarEditButton.setVisibility(isCurrentUserOwnerOfGroup() ? View.VISIBLE : View.GONE);

            // A changed tile set takes priority. In that case mGroupRefreshed stays true, and the
            // next initGroup() still reloads the tiles.
            if (mTileUpdateManager.setGroupState(mGroup))
            {
                // Either a new tile was added or a tile was removed - reload the tiles
                mTileUpdateManager.updateConfig();
            }
            else if (mGroupRefreshed)
            {
                // the group was refreshed - infos might be new - reload the tiles
                mGroupRefreshed = false;
                // This does nothing until the tiles are ready. Any exception while loading is
                // swallowed.
                refreshTiles();
            }
        }
        catch (Exception e)
        { } // catching possible decoration exceptions
    }

    /**
     * Initializes the views and components within the tiles that is not included
     * in the default config workflow or text providers.
     */
    private void initTileViews()
    {
        // this is the setup of the activity header
        runOnUiThread(() ->
        {
            // When mGroup is null the header is left untouched, but the tile captions below still
            // get fallback values.
            try
            {
                // display data about the current group at the beginning
                if (null != mGroup)
                {
                    groupImage.setVisibility(View.VISIBLE);
                    final String url = API.getProfileImageUrlx512(mGroup);
                    if (!TextUtils.isEmpty(url))
                    {
                        PicassoImageLoader.getInstance(mContext).loadImage(url, groupImage);
                    }
                    else
                    {
                        groupImage.setImageResource(JoinrThemeManager.getGroupBackgroundPlaceholderId
                                (mContext));
                    }

                    groupName.setText(mGroup.getTitle());
                    groupLeadr.setText(GroupTileOverviewActivity.this.mGroup.getLeadrString
                            (mContext));

                    // check if the group's description should be shown or not
                    if (!TextUtils.isEmpty(mGroup.getDescription()))
                    {
                        groupDescription.setText(mGroup.getDescription());
                        groupDescription.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        groupDescription.setVisibility(View.GONE);
                    }
                }

                // An empty track, or no group at all, shows the free-roam text. Otherwise the
                // formatted track is shown.
                getTilesManager().setTileCaption("waypoints", TextUtils.isEmpty((mGroup != null)
                        ? this.mGroup.getFormattedTrack() : "")
                        ? getResources().getString(R.string.group_free_roam)
                        : (mGroup != null) ? mGroup.getFormattedTrack() : "");

                // The member count falls back to 0 when there is no group.
                getTilesManager().setTileCustomTitle("members", getResources().getString
                        (R.string.group_ov_members, ((mGroup != null) ? mGroup.getMembersCount() :
                                0)));

                TileView<TileModel> leaderboardTile = getTilesManager().getTile("leaderboard");
                // The instanceof test already excludes null. Only a LeaderboardTileView receives
                // the group.
                if (null != leaderboardTile && leaderboardTile instanceof LeaderboardTileView)
                {
                    ((LeaderboardTileView) leaderboardTile).setGroup(this.mGroup);
                }

                // charity tile
                getTilesManager().setTileCaption("charity", getResources()
                        .getString(R.string.group_ov_charity_caption));
            }
            catch (Exception ignore)
            { } // catching possible decoration exceptions
        });
    }

    @Nullable
    @Override
    public TileView<TileModel> interceptCreateViewHolder(@NonNull String tileName, TileModel tile)
    {
        switch(tileName)
        {
            case "bluetooth":
                final GroupTileOverviewActivity activity = GroupTileOverviewActivity.this;
                // The "bluetooth" tile's check state drives broadcasting. Every other tile name
                // returns null.
                return getTilesFactory().createCallbackViewHolder(mContext, tile, checkState ->
                {
                    if ((Boolean) checkState)
                    {
                        activity.startBluetoothBroadcasting();
                    }
                    else
                    {
                        activity.stopBluetoothBroadcasting();
                    }
                });
            default:
                return null;
        }
    }

    @Override
    protected void onBluetoothBroadcastingStateChange(boolean newState)
    {
        // The tile's checked state follows the actual broadcasting state, not only user taps.
        getTilesManager().setTileChecked("bluetooth", newState);
    }

    private void showTutorialActivity(Class<?> clz)
    {
        try {
            // If mGroup is null or showing fails, the exception is swallowed and no tutorial
            // appears.
            GroupTutorialDialog.showDialog(mContext, clz, mGroup.getId());
        } catch (Exception ignore) { }
    }

    // region TILE ACTIONS ---------------------------------------------------------------------------------------------

    private void openGallery()
    {
        startActivity(new Intent(mContext, GroupTileGalleryActivity.class));
    }

    private void openChat()
    {
        startActivity(new Intent(mContext, ChatActivity.class));
    }

    private void openGroupWaypointsOverview()
    {
        startActivity(new Intent(mContext, GroupWaypointsOverviewActivity.class));
    }

    private void openLeaderboard()
    {
        startActivity(new Intent(mContext, GroupLeaderboardActivity.class));
    }

    private void openListMembers()
    {
        startActivity(new Intent(mContext, GroupMembersActivity.class)
                .putExtra("activities.GroupMembersActivity.EXTRA_LIST_TYPE", 0));
    }

    private void openSecretDialog()
    {
        final SecretDialogFragment fragment = SecretDialogFragment.newInstance(mGroupSecret);
        fragment.show(getSupportFragmentManager(), SecretDialogFragment.TAG);
    }

    private void openShareDialog()
    {
        // This needs mGroup to be non-null.
        ShareDialogFragment fragment = ShareDialogFragment.newInstance(mGroup.getSecretWord());
        fragment.show(getSupportFragmentManager(), ShareDialogFragment.TAG);
        
        // trigger the share tutorial
        TutorialTrigger.handleTrigger(mContext, "groups_share");
    }

    // endregion TILE ACTIONS ------------------------------------------------------------------------------------------

    // Utils -----------------------------------------------------------------------------------------------------------

    @Override
    protected void setBar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar())
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The navigation icon behaves like the back button.
        toolbar.setNavigationOnClickListener(v -> GroupTileOverviewActivity.this.onBackPressed());

        // set toolbar title
        setToolbarTitle((null != mGroup) ? mGroup.getTitle() : (String) getTitle());
    }

    private void initDebug()
    {
    }

    // Activity methods ------------------------------------------------------------------------------------------------

    @Override
    protected int getViewId()
    {
        return R.layout.activity_group_tile_overview;
    }

    @Override
    public void onSegueRequested(@NonNull String segue)
    {
        // not used here
    }

}
