package de.norrebex.joinr.callbacks;

import android.os.Handler;
import android.support.annotation.NonNull;

import de.norrebex.joinr.activities.map.functions.messenger.SmartMessenger;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.services.tcp.RequestType;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends group session connection events to registered callbacks on the UI thread.
 */
public class GroupSessionCallbackManager {


    private static GroupSessionCallbackManager msInstance;


    /**
     * Variables
     */
    private Handler mUiThreadHandler;


    /**
     * List of active callbacks.
     */
    private List<GroupSessionCallback> mListeners = new ArrayList<>();


    /**
     * Creates the shared instance on first use.
     */
    public static GroupSessionCallbackManager getInstance() {
        if (msInstance == null) {
            msInstance = new GroupSessionCallbackManager();
        }
        return msInstance;
    }


    /**
     * Register a new group session callback, will be called every time when the connections state changes.
     * @param callback the callback which should get registered
     */
    public void register(GroupSessionCallback callback) {
        // An ArrayList, so a callback registered twice is called twice per event and
        // unregisterCallback removes one entry.
        mListeners.add(callback);
    }


    /**
     * Unregister a given callback from the list, every event after this call won't be received anymore.
     * @param callback the callback to unregister
     */
    public void unregisterCallback(GroupSessionCallback callback) {
        mListeners.remove(callback);
    }


    public void callOnAuthenticated() {
        callListeners(new Hook() {
            @Override
            public void onAction(@NonNull GroupSessionCallback callback) {
                callback.onAuthenticated();
            }
        });
    }


    public void callOnGroupSubscribed() {
        // clearMessages runs once per subscription on the UI thread, after the registered
        // callbacks have been notified.
        callListeners(new Hook() {
            @Override
            public void onAction(@NonNull GroupSessionCallback callback) {
                callback.onGroupSubscribed();
            }
        });
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clear the session messages for (now) every session change
                SmartMessenger.getInstance().clearMessages();
            }
        });
    }


    public void callOnGroupUnsubscribed() {
        callListeners(new Hook() {
            @Override
            public void onAction(@NonNull GroupSessionCallback callback) {
                callback.onGroupUnsubscribed();
            }
        });
    }


    public void callOnReconnecting() {
        callListeners(new Hook() {
            @Override
            public void onAction(@NonNull GroupSessionCallback callback) {
                callback.onReconnecting();
            }
        });
    }


    public void callOnDisconnected() {
        callListeners(new Hook() {
            @Override
            public void onAction(@NonNull GroupSessionCallback callback) {
                callback.onDisconnected();
            }
        });
    }

    /**
     * Final because the anonymous hook captures them.
     */
    public void callOnError(@NonNull final RequestType requestType, @NonNull final ApiError apiError) {
        callListeners(new Hook() {
            @Override
            public void onAction(@NonNull GroupSessionCallback callback) {
                callback.onError(requestType, apiError);
            }
        });
    }


    /**
     * Private helper method which iterates over the listener list and fires everyone using the
     * given hook model to the listeners.
     * @param hook the hook to execute for every listener
     */
    private void callListeners(Hook hook) {
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken when the UI task runs, so callbacks may unregister during
                // an event. One added before the task runs still receives it.
                List<GroupSessionCallback> copy = new ArrayList<>(mListeners);
                for (GroupSessionCallback callback : copy) {
                    try {
                        // Exceptions are swallowed so every callback receives the event.
                        hook.onAction(callback);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * Simple interface for every listener wants to receive group session actions.
     */
    public interface GroupSessionCallback {


        /**
         * This method is called when the connection is established and the user is authenticated.
         */
        void onAuthenticated();


        /**
         * Method which will be called when the user successfully was subscribed to the group.
         */
        void onGroupSubscribed();


        /**
         * Method which will be called when the user was unsubscribed from the group.
         */
        void onGroupUnsubscribed();


        /**
         * Method which will be called when the session is reconnecting.
         */
        void onReconnecting();


        /**
         * Method which will be called when the group gets disconnected from the server.
         */
        void onDisconnected();


        /**
         * Method which will be called when there was an error with a server request.
         */
        void onError(@NonNull RequestType requestType, @NonNull ApiError apiError);
    }


    /**
     * Private interface which executes an action on each group session callback in a common way.
     */
    private interface Hook {


        /**
         * Action method which is called for every registered callback.
         * @param callback the listener to work with
         */
        void onAction(@NonNull GroupSessionCallback callback);
    }
}
