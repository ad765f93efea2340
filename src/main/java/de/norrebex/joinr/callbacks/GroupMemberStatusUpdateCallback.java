package de.norrebex.joinr.callbacks;

import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.services.models.UserLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This callback is used represent status changes for a user to the activities.
 */
public class GroupMemberStatusUpdateCallback {

    private static GroupMemberStatusUpdateCallback msInstance;


    /**
     * Variables
     */
    private boolean mBlockLocationUpdates = false;

    /**
     * Latest pending location per user id, waiting to be published. It is read and written only
     * while holding this object's lock.
     */
    private Map<String, UserLocation> mLocationUpdates = new HashMap<>();


    /**
     * Listeners
     */
    private List<GroupMemberStatusUpdateListener> mListeners = new ArrayList<>();


    /**
     * Construct
     */
    private GroupMemberStatusUpdateCallback() {
    }


    public static GroupMemberStatusUpdateCallback getInstance() {
        if (msInstance == null) {
            msInstance = new GroupMemberStatusUpdateCallback();
        }
        return msInstance;
    }


    /**
     * Registers a listener which receives updates from the {@link GroupMemberStatusUpdateCallback}
     */
    public void registerCallback(GroupMemberStatusUpdateListener listener) {
        mListeners.add(listener);
    }


    /**
     * Unregisters a given listener from the callback, so it won't receive events anymore.
     */
    public void unregisterCallback(GroupMemberStatusUpdateListener listener) {
        mListeners.remove(listener);
    }


    /**
     * Calls all listeners when an user is connected.
     */
    public void callGroupMemberConnected(final String userID, final String date) {
        // Connect, disconnect and interrupt events are delivered one by one; only position updates
        // are throttled.
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                List<GroupMemberStatusUpdateListener> copy = new ArrayList<>(mListeners);
                for(GroupMemberStatusUpdateListener listener : copy) {
                    try {
                        listener.onMemberConnected(userID, date);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * Calls all listeners when an user is disconnected.
     */
    public void callGroupMemberDisconnected(final String userID, final String date) {
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                List<GroupMemberStatusUpdateListener> copy = new ArrayList<>(mListeners);
                for(GroupMemberStatusUpdateListener listener : copy) {
                    try {
                        listener.onMemberDisconnected(userID, date);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * Calls all listeners when an user is interrupted.
     */
    public void callGroupMemberInterrupted(final String userID, final String date) {
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                List<GroupMemberStatusUpdateListener> copy = new ArrayList<>(mListeners);
                for(GroupMemberStatusUpdateListener listener : copy) {
                    try {
                        listener.onMemberInterrupted(userID, date);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * This method is called when a new position update was received and needs
     * update on the user interface.
     *
     * @param userId the id of the user which changed the position
     * @param location the user information for a group member
     */
    public void callGroupMemberPositionUpdate(String userId, UserLocation location) {
        // Position updates go through the throttle rather than straight to the listeners.
        queueLocationUpdate(userId, location);
    }


    /**
     * Adds a new position update to the update list, which would be send to the listeners later.
     *
     * @param userId the id of the user which changed the position
     * @param location the user information for a group member
     */
    private synchronized void queueLocationUpdate(String userId, UserLocation location) {
        // A newer location for the same user replaces the pending one, so only the latest location
        // per user is published.
        mLocationUpdates.put(userId, location);

        // The first update after a quiet period is published at once; later updates only
        // accumulate until the delayed task flushes them. Example with delay 500: updates for user
        // A at 0, 100 and 300 publish the 0 update at once and the 300 update at about 500, while
        // the 100 update is overwritten.
        if (!mBlockLocationUpdates) {
            mBlockLocationUpdates = true;

            publishLocationUpdates();

            AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the same lock as queueLocationUpdate, so unblocking and flushing cannot
                    // interleave with a put. After this, the next update is again published at
                    // once.
                    synchronized (GroupMemberStatusUpdateCallback.this) {
                        mBlockLocationUpdates = false;
                        // Runs even when nothing is pending; an empty map sends nothing.
                        publishLocationUpdates();
                    }
                }
            }, 500L);
        }
    }


    /**
     * Private helper method which sends all queued updates to the listeners and clears the queue.
     */
    private void publishLocationUpdates() {
        // Callers must hold this object's lock because the map is iterated and then cleared.
        try {
            for (Map.Entry<String, UserLocation> entry : mLocationUpdates.entrySet()) {
                sendGroupMemberPositionUpdate(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {}

        // The map is cleared even after an exception, so any entries not yet sent are dropped.
        mLocationUpdates.clear();
    }


    /**
     * Private helper method to fire the actual event to all listeners.
     *
     * @param userId the id of the user which changed the position
     * @param userLocation the position, an object which holds the location for the user
     */
    private void sendGroupMemberPositionUpdate(final String userId, final UserLocation userLocation) {
        // Posts one UI task per user. The id and location are captured, so clearing the map
        // afterwards does not affect them.
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<GroupMemberStatusUpdateListener> copy = new ArrayList<>(mListeners);
                for (GroupMemberStatusUpdateListener listener : copy) {
                    try {
                        listener.onUpdatePosition(userId, userLocation);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * This is the listener which backs and is called from the {@link GroupMemberStatusUpdateCallback}.
     */
    public interface GroupMemberStatusUpdateListener {


        /**
         * Notifies a listener class that the user got connected to a group.
         */
        void onMemberConnected(String userId, String date);


        /**
         * Notifies a listener class that the user was disconnected from a group.
         */
        void onMemberDisconnected(String userId, String date);


        /**
         * Notifies a listener class that the user was disconnected because of an interruption.
         */
        void onMemberInterrupted(String userId, String date);


        /**
         * Notifies a listener class that the user position for one of the users got changed.
         *
         * @param userId the id of the user which changed the position
         * @param location the user information for a group member
         */
        void onUpdatePosition(String userId, UserLocation location);
    }
}
