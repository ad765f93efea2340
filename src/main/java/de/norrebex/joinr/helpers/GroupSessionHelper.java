package de.norrebex.joinr.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.callbacks.ThrowoutsCallback;
import de.norrebex.joinr.services.TCPConnectionService;
import de.norrebex.joinr.services.parents.BoundService;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.utils.Logr;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide holder of the current group and whether its session is active. The active state is
 * stored in shared preferences so getLastSession can read it back later.
 */
public class GroupSessionHelper {

    private boolean mActive, mTcpActive;
    private Context mContext;
    private Group mGroup;

    private static GroupSessionHelper msInstance;


    private GroupSessionHelper(Context context) {
        // store application context
        this.mContext = context.getApplicationContext();

        // save subscription status
        this.mActive = false;

        // save subscribed group
        this.mGroup = null;

        // register group session callback
        GroupSessionCallbackManager.getInstance().register(GROUP_SESSION_CALLBACK);

        // the same account started this group's session on another device: it ends on this one
        ThrowoutsCallback.registerListener((groupId, deviceId) -> {
            if (groupId.equals(getGroupID())) setActive(false, true);
        });
    }

    /**
     * Unregisters the callback if the instance is ever collected, which cannot happen while
     * msInstance still holds it.
     */
    @Override
    protected void finalize() throws Throwable {
        GroupSessionCallbackManager.getInstance().unregisterCallback(GROUP_SESSION_CALLBACK);
        super.finalize();
    }

    /**
     * The first caller creates the instance. Every call replaces the stored context with the
     * caller's application context.
     */
    public static GroupSessionHelper getInstance(Context c) {
        if (msInstance == null)
            msInstance = new GroupSessionHelper(c);

        // always keep the application context
        msInstance.mContext = c.getApplicationContext();

        return msInstance;
    }

    /**
     * Callbacks driven by the connection. Subscribe and unsubscribe set mActive, start or stop
     * tracking and persist the state. Authenticate and disconnect only flip mTcpActive.
     */
    private GroupSessionCallbackManager.GroupSessionCallback GROUP_SESSION_CALLBACK = new GroupSessionCallbackManager.GroupSessionCallback() {
        @Override
        public void onAuthenticated() {
            mTcpActive = true;
        }

        @Override
        public void onGroupSubscribed() {
            // set state to TRUE
            mActive = true;

            // start location service
            TrackLocationHelper.startTracking(mContext);

            // save current state
            saveCurrentSession();
        }

        @Override
        public void onGroupUnsubscribed() {
            // set state to FALSE
            mActive = false;

            // stop location service
            TrackLocationHelper.stopTracking(mContext);

            // save current state
            saveCurrentSession();
        }

        @Override
        public void onReconnecting() { /* do nothing */ }

        @Override
        public void onError(@NonNull RequestType requestType, @NonNull ApiError apiError) { /* do nothing */ }

        @Override
        public void onDisconnected() {
            mTcpActive = false;
        }
    };

    private BoundService.ServiceConnection<TCPConnectionService> TCP_SERVICE_CONNECTION = new BoundService.ServiceConnection<>();

    public void saveCurrentSession() {
        // use application context
        Context context = mContext.getApplicationContext();
        // get reference to shared preferences
        SharedPreferences preferences = context.getSharedPreferences("group_session_preferences", Context.MODE_PRIVATE);
        // Holds at most one entry: the current group id, and only while a group is set and the
        // session is active.
        Set<String> activeGroups = new HashSet<>();

        if (mGroup != null && mActive) {
            // tracking of location updates active
            activeGroups.add(getGroupID());
            Logr.e("GroupSession", "added " + getGroupID());
        }

        // An empty set removes the key, so getLastSession returns null rather than an empty set.
        if (activeGroups.size() == 0) {
            // remove key from preferences
            preferences.edit().remove("active_groups").commit();
            Logr.e("GroupSession", "removed active_groups");

        } else {
            // save all active groups
            preferences.edit().putStringSet("active_groups", activeGroups).commit();
            Logr.e("GroupSession", "added " + activeGroups.size() + " entries to active_groups");
        }
    }

    public Set<String> getLastSession() {
        SharedPreferences preferences = mContext.getApplicationContext()
                .getSharedPreferences("group_session_preferences", Context.MODE_PRIVATE);
        // Null when no session was saved or the last save found nothing active.
        return preferences.getStringSet("active_groups", null);
    }

    public boolean isActive() {
        return this.mActive;
    }

    public void setActive(boolean active) {
        // Activating skips the listeners and leaves mActive unchanged until onGroupSubscribed
        // confirms it. Deactivating calls the listeners and clears mActive at once.
        setActive(active, !active);
    }

    public void setActive(boolean active, boolean callListeners) {
        // check if group set yet
        if (mGroup == null) {
            this.mActive = false;

            // stop location updates nevertheless!
            TrackLocationHelper.stopTracking(mContext);

            return;
        }

        // don't do anything if state stays the same
        if (mActive == active)
            return;

        if (active) { // subscribe
            // send subscribe request to server
            TrackLocationTCPConnectionManager.subscribeToGroup(mContext);

            // mActive is only set on this branch. Without listeners it changes only when the
            // subscribe callback arrives.
            if (callListeners) {
                // call group subscribed callbacks
                GroupSessionCallbackManager.getInstance().callOnGroupSubscribed();

                // start tracking
                TrackLocationHelper.startTracking(mContext);
                mActive = true;
            }
        }
        else { // unsubscribe
            // send unsubscribe request to server
            TrackLocationTCPConnectionManager.unsubscribeFromGroup(mContext);

            if (callListeners) {
                // call group unsubscribed callbacks
                GroupSessionCallbackManager.getInstance().callOnGroupUnsubscribed();

                // stop location service
                TrackLocationHelper.stopTracking(mContext);
                mActive = false;
            }
        }
    }

    public void setTcpConnectionActive(boolean active) {
        // don't do anything if status remains
        if (mTcpActive == active)
            return;

        if (active)
            TrackLocationTCPConnectionManager.startTCPConnection(mContext, TCP_SERVICE_CONNECTION);
        else
            TrackLocationTCPConnectionManager.stopTCPConnection(mContext, TCP_SERVICE_CONNECTION);
    }

    public boolean isTCPServiceRunning() {
        return TCP_SERVICE_CONNECTION.isBound();
    }

    @Nullable
    public TCPConnectionService getRunningTCPService() {
        return TCP_SERVICE_CONNECTION.getService();
    }

    public String getGroupID() {
        // Empty string when no group is set.
        return mGroup != null ? mGroup.getId() : "";
    }

    public Group getGroup() {
        return this.mGroup;
    }

    public void setGroup(Group group) {
        this.mGroup = group;
    }

}
