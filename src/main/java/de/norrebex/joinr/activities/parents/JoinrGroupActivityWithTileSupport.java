package de.norrebex.joinr.activities.parents;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Route;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.tiles.base.tile_implementation.LazyTilesActivity;
import de.norrebex.joinr.utils.CompareUtils;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for activities that show one group: it listens for updates, leaves and kicks of that group
 * and holds back the UI reaction until the activity is visible again.
 */
public abstract class JoinrGroupActivityWithTileSupport extends LazyTilesActivity {


    /*
     *   Attributes
     */
    protected Group mGroup;

    private boolean mFirstStart = true;
    private boolean mRefreshed = false;
    private boolean mLeft = false;
    private boolean mKicked = false;


    // live update
    protected boolean mLiveUpdate = false;
    protected List <String> mRecentChanges = null;

    /*
     *   Listeners and Callbacks
     */

    // resource handler callback
    private final ResourceHandler.ResourcesUpdatedListenerClass RESOURCE_HANDLER_CALLBACK = new ResourceHandler.ResourcesUpdatedListenerClass() {
        @Override
        public void onGroupUpdated( @NonNull String groupId ) {
            super.onGroupUpdated( groupId );

            // check if group is valid and update was for the active group
            if( isGroupValid() && mGroup.getId().equals( groupId ) ) {
                // request group
                ResourceHandler.getInstance().getGroup( mContext, groupId, new API.GroupSingleCallback() {
                    @Override
                    public void onSuccess( final Group group ) {
                        // detect recent changes
                        mRecentChanges = detectChanges( mGroup, group );

                        // run on ui thread
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                // set new group
                                mGroup = group;

                                // refresh now if visible, otherwise on next resume
                                mLiveUpdate = isActivityVisible();
                                if( mLiveUpdate ) {
                                    onGroupRefresh();
                                } else {
                                    // onResume consumes this flag and calls onGroupRefresh once
                                    // instead of initFrequently.
                                    mRefreshed = true;
                                }
                            }
                        } );
                    }

                    @Override
                    public void onFailure( ApiErrorType errorType, int errorCode ) {
                    }
                } );
            }


        }
    };

    // resource update callback
    private final ResourceUpdateCallback.ResourceUpdateListenerClass RESOURCE_UPDATE_CALLBACK = new ResourceUpdateCallback.ResourceUpdateListenerClass() {
        @Override
        public void onGroupLeft( String groupId ) {
            super.onGroupLeft( groupId );

            if( isGroupValid() && mGroup.getId().equals( groupId ) ) {
                // Stops further group, session and leave events for this activity; onDestroy
                // unregisters the same callbacks again.
                unregisterCallbacks();

                mLeft = true;

                // When not visible, mLeft stays set and onResume shows the dialog instead.
                if( isActivityVisible() ) {
                    mLeft = false;
                    onLeftGroup();
                }
            }
        }

        @Override
        public void onGroupKicked( String groupId ) {
            super.onGroupKicked( groupId );

            if( isGroupValid() && mGroup.getId().equals( groupId ) ) {
                unregisterCallbacks();

                mKicked = true;

                if( isActivityVisible() ) {
                    mKicked = false;
                    onKickedFromGroup();
                }
            }
        }
    };

    /*
     *   LifeCycle
     */


    // - on create -
    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The intent is handled before registration and before the first onResume, so initGroup
        // can already use what onHandleIntent read.
        if( getIntent() != null )
            onHandleIntent( getIntent() );

        registerCallbacks();
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );

        // handle intent and reload group
        if( intent != null ) {
            onHandleIntent( intent );

            // The group is reloaded right away, because mFirstStart is normally already cleared
            // and onResume would only call initFrequently or onGroupRefresh.
            initGroup();
        }
    }


    // on destroy
    @Override
    public void onDestroy() {
        unregisterCallbacks();

        // call super
        super.onDestroy();
    }


    // on resume -
    @Override
    protected void onResume() {
        super.onResume();

        // check if kicked
        if( mKicked ) {
            mKicked = false;
            onKickedFromGroup();
            return;
        }

        // check if after "pending leave"
        if( mLeft ) {
            mLeft = false;
            onLeftGroup();
            return;
        }


        // check if first start
        if( mFirstStart ) {

            // init now
            initGroup();
        } else {

            // check if group was refreshed
            if( mRefreshed ) {
                mRefreshed = false;

                onGroupRefresh();
            } else {
                // group was not refreshed, do a "check now" call
                initFrequently();
            }
        }
    }


    @Override
    protected void onPause() {
        // Cleared before super so the next onResume takes the refresh or check path.
        mFirstStart = false;

        super.onPause();
    }


    /*
     *   Helpers
     */

    private void registerCallbacks() {
        ResourceHandler.getInstance().registerCallback( RESOURCE_HANDLER_CALLBACK );
        ResourceUpdateCallback.getInstance().registerCallback( RESOURCE_UPDATE_CALLBACK );
        GroupSessionCallbackManager.getInstance().register( GROUP_SESSION_CALLBACK );
    }

    private void unregisterCallbacks() {
        ResourceHandler.getInstance().unregisterCallback( RESOURCE_HANDLER_CALLBACK );
        ResourceUpdateCallback.getInstance().unregisterCallback( RESOURCE_UPDATE_CALLBACK );
        GroupSessionCallbackManager.getInstance().unregisterCallback( GROUP_SESSION_CALLBACK );
    }


    @Nullable
    private List <String> detectChanges( Group oldGroup, Group newGroup ) {
        if( oldGroup != null && newGroup != null ) {
            List <String> recentChanges = new ArrayList <>();

            // title
            if( !CompareUtils.stringEquals( oldGroup.getTitle(), newGroup.getTitle() ) ) {
                recentChanges.add( "title" );
            }

            // group_description
            if( !CompareUtils.stringEquals( oldGroup.getDescription(), newGroup.getDescription() ) ) {
                recentChanges.add( "group_description" );
            }

            // type
            if( !CompareUtils.stringEquals( oldGroup.getType(), newGroup.getType() ) ) {
                recentChanges.add( "type" );
            }

            // state
            if( !CompareUtils.stringEquals( oldGroup.getState(), newGroup.getState() ) ) {
                recentChanges.add( "state" );
            }

            // start_time
            if( !CompareUtils.stringEquals( oldGroup.getStartTime(), newGroup.getStartTime() ) ) {
                recentChanges.add( "start_time" );
            }

            // end_time
            if( !CompareUtils.stringEquals( oldGroup.getEndTime(), newGroup.getEndTime() ) ) {
                recentChanges.add( "end_time" );
            }

            // owner
            if( !CompareUtils.stringEquals( oldGroup.getOwnerId(), newGroup.getOwnerId() ) ) {
                recentChanges.add( "owner" );
            }

            // group_image_bucket
            if( !CompareUtils.stringEquals( oldGroup.getImageBucket(), newGroup.getImageBucket() ) ) {
                recentChanges.add( "group_image_bucket" );
            }

            // group_image_link
            if( !CompareUtils.stringEquals( oldGroup.getProfileImageLink(), newGroup.getProfileImageLink() ) ) {
                recentChanges.add( "group_image_link" );
            }

            // preview_image
            if( !CompareUtils.objectEquals( oldGroup.getPreviewImage(), newGroup.getPreviewImage() ) ) {
                recentChanges.add( "preview_image" );
            }

            // members
            if( !CompareUtils.listEquals( new ArrayList <>( oldGroup.getMembers().values() ), new ArrayList <>( newGroup.getMembers().values() ) ) ) {
                recentChanges.add( "members" );
            }

            // waypoints
            if( !CompareUtils.listEquals( oldGroup.getWaypoints(), newGroup.getWaypoints() ) ) {
                recentChanges.add( "waypoints" );
            }

            // active
            if( oldGroup.isActive() != newGroup.isActive() ) {
                recentChanges.add( "active" );
            }

            // public
            if( oldGroup.isPublic() != newGroup.isPublic() ) {
                recentChanges.add( "public" );
            }

            // bluetooth
            if( oldGroup.isBluetoothEnabled() != newGroup.isBluetoothEnabled() ) {
                recentChanges.add( "bluetooth_enabled" );
            }

            return recentChanges;
        }

        return null;
    }


    // left dialog was dismissed
    protected abstract void onLeftGroupDialogDismissed();


    // kicked dialog was dismissed
    protected abstract void onKickedFromGroupDialogDismissed();


    // this group has changed -> notify
    protected abstract void onGroupRefresh();


    // called on resume when the group was not refreshed in the meantime
    protected abstract void initFrequently();


    // called on first start and on a new intent -> load group
    protected abstract void initGroup();


    // called when the tracking state in this group has changed
    protected void onTrackingStateChanged( boolean isTrackingInRoom ) {
        // Overrides should call super, otherwise the stored state never changes and
        // checkTrackingState reports on every session event.
        mTrackingInThisGroup = isTrackingInRoom;
    }


    // show dialog that the user left the group
    protected void onLeftGroup() {
        // show dialog
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Dismissing the dialog, also by cancel since it is cancelable, hands control to
                // the subclass.
                DialogDefault dd = DialogUtils.createAlertDialog( mContext, mContext.getString( R.string.dialog_group_left ), false );
                dd.setCancelable( true );
                dd.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss( DialogInterface dialogInterface ) {
                        onLeftGroupDialogDismissed();
                    }
                } );
            }
        } );
    }


    // show dialog that the user was kicked from the group
    protected void onKickedFromGroup() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                DialogDefault dd = DialogUtils.createAlertDialog( mContext, mContext.getString( R.string.dialog_group_kicked ), false );
                dd.setCancelable( true );
                dd.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss( DialogInterface dialogInterface ) {
                        onKickedFromGroupDialogDismissed();
                    }
                } );
            }
        } );
    }


    // call when an intent for this activity was received
    protected void onHandleIntent( @NonNull Intent intent ) {
    }


    // set a new group
    protected void setCurrentGroup( Group group ) {
        // Every new group triggers a secret request, which may replace mGroup again once it
        // answers.
        mGroup = group;

        // request group secret
        requestGroupSecret();
    }


    // requests the secret word if current user is owner of active group or the group is public
    private void requestGroupSecret() {
        // Only owners and public groups ask for the secret; others never get onGetGroupSecret from
        // here.
        if( mGroup != null && !TextUtils.isEmpty( mGroup.getId() ) && ( mGroup.isCurrentUserOwner() || mGroup.isPublic() ) ) {
            // request group secret
            GroupsAPI.requestGroupGetSecretWord( mGroup.getId(), SessionCompat.getAuthToken(), new API.GroupSingleCallback() {
                @Override
                public void onSuccess( Group group ) {
                    // set group
                    mGroup = group;

                    // check if group is valid
                    if( isGroupValid() && ( mGroup.isCurrentUserOwner() || mGroup.isPublic() ) ) {
                        // get group secret
                        onGetGroupSecret( mGroup.getSecretWord() );
                    } else {
                        onGetGroupSecret( null );
                    }
                }

                @Override
                public void onFailure( ApiErrorType errorType, int error ) {
                }
            } );
        }
    }


    protected void requestGroupRoute() {
        if( mGroup != null && !TextUtils.isEmpty( mGroup.getId() ) ) {
            GroupsAPI.requestGroupGetRoute( mGroup.getId(), SessionCompat.getAuthToken(), new API.GroupRouteCallback() {
                @Override
                public void onSuccess( Route route ) {
                    // A missing or invalid route reaches the subclass as null, same as no route
                    // yet.
                    if( route != null && route.isValid() ) {

                        // detected a valid route for this group
                        onGetGroupRoute( route );
                    } else {
                        // no route for this group so far
                        onGetGroupRoute( null );
                    }
                }

                @Override
                public void onFailure( ApiErrorType errorType, int error ) {
                    // group route couldnt be queried
                }
            } );
        }
    }


    // notify sub activity that group secret has been loaded
    protected void onGetGroupSecret( @Nullable String secretWord ) {
    }

    // notify sub activity that group route has been loaded
    protected void onGetGroupRoute( @Nullable Route route ) {
    }


    // group is valid
    protected boolean isGroupValid() {
        // Guard for every other check here; most helpers return false while no valid group is set.
        return mGroup != null && mGroup.isValid();
    }


    // current user is in this group
    protected boolean isCurrentUserInGroup() {
        return isGroupValid() && mGroup.isCurrentUserMember();
    }


    // current user is owner of this group
    protected boolean isCurrentUserOwnerOfGroup() {
        return isGroupValid() && mGroup.isCurrentUserOwner();
    }


    // current user is subscribed to this group in the group session
    protected boolean isCurrentUserSubscribedToThisGroup() {
        if( isGroupValid() ) {
            String groupID = GroupSessionHelper.getInstance( mContext ).getGroupID();

            // true if the session is active and its group id is this group's id
            return GroupSessionHelper.getInstance( mContext ).isActive() && !TextUtils.isEmpty( groupID ) && groupID.equals( mGroup.getId() );
        }

        return false;
    }

    // current user is in another group
    protected boolean isCurrentUserSubscribedToAnotherGroup() {

        // Callers must have mGroup set, since its id is read without the validity check used
        // above.
        return GroupSessionHelper.getInstance( mContext ).isActive()
                && !TextUtils.isEmpty( GroupSessionHelper.getInstance( mContext ).getGroupID() ) &&
                !GroupSessionHelper.getInstance( mContext ).getGroupID().equals( mGroup.getId() );
    }


    /*
       *   GroupSessionCallback
      */

    private GroupSessionCallbackManager.GroupSessionCallback GROUP_SESSION_CALLBACK = new GroupSessionCallbackManager.GroupSessionCallback() {
        @Override
        public void onGroupSubscribed() {
            checkTrackingState();
        }

        private void checkTrackingState() {
            boolean isActiveInGroup = isCurrentUserSubscribedToThisGroup();

            // notify if (tracking has not initialized in this group or tracking state in group has changed)
            if( mTrackingInThisGroup == null || mTrackingInThisGroup != isActiveInGroup ) {
                onTrackingStateChanged( isActiveInGroup );
            }
        }

        @Override
        public void onGroupUnsubscribed() {
            checkTrackingState();
        }

        @Override
        public void onAuthenticated() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onReconnecting() {

        }

        @Override
        public void onError( @NonNull RequestType requestType, @NonNull ApiError apiError ) {

        }
    };

    /*
     *   Attributes
     */

    private Boolean mTrackingInThisGroup = null;

}
