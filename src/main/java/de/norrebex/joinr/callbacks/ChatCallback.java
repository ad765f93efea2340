package de.norrebex.joinr.callbacks;

import android.support.annotation.NonNull;

import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.services.tcp.RequestType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class provides a simple way for other classes to know when a new message arrived or the message had been sent.
 */
public class ChatCallback {


    private static ChatCallback msInstance;


    /**
     * Variables
     */
    private Set<OnChatUpdateListener> mListeners = new HashSet<>();


    /**
     * Construct
     */
    private ChatCallback() {
    }



    /**
     * Creates the shared instance on first use, and every later call returns that same instance.
     */
    public static ChatCallback getInstance() {
        if (msInstance == null) {
            msInstance = new ChatCallback();
        }
        return msInstance;
    }


    /**
     * Register a new listener, so it can get later called, and also added to {@link #mListeners}
     * @param listener the listener which should attach
     */
    public void register(@NonNull OnChatUpdateListener listener) {
        // A HashSet, so registering the same listener twice has no effect and notification order
        // is not defined.
        mListeners.add(listener);
    }


    /**
     * Unregister a given listener, so it won't be more called from the callback.
     * @param listener the listener to remove
     */
    public void unregister(@NonNull OnChatUpdateListener listener) {
        mListeners.remove(listener);
    }


    /**
     * Method which is called when the message was sent.
     */
    public void callOnMessageSent() {
        AsyncTaskManager.getInstance().runOnUiThread(() -> {
            // The snapshot is taken when the posted task runs, so listeners may unregister inside
            // a callback without breaking the loop. A listener added before the task runs still
            // gets this event.
            List<OnChatUpdateListener> copy = new ArrayList<>(mListeners);
            for (OnChatUpdateListener listener : copy) {
                // Unlike the other callbacks, nothing catches here. An exception from one listener
                // stops the rest from being notified of this event.
                listener.onMessageSent();
            }
        });
    }


    /**
     * Method which fires to all listeners to tell them that there is a message error
     */
    public void callOnError(@NonNull RequestType requestType, @NonNull ApiError error) {
        AsyncTaskManager.getInstance().runOnUiThread(() -> {
            List<OnChatUpdateListener> copy = new ArrayList<>(mListeners);
            for (OnChatUpdateListener listener : copy) {
                listener.onError(requestType, error);
            }
        });
    }


    /**
     * This method notifies all listeners that a new message had arrived for the active user
     * @param nameSender the sender of the new message
     */
    public void callOnNewMessageGet(final String nameSender) {
        AsyncTaskManager.getInstance().runOnUiThread(() -> {
            List<OnChatUpdateListener> copy = new ArrayList<>(mListeners);
            for (OnChatUpdateListener listener : copy) {
                listener.onNewMessageGet(nameSender);
            }
        });
    }


    /**
     * Listener to get notified when something happens with the chat.
     */
    public interface OnChatUpdateListener {


        /**
         * This method will be called when a message has been sent
         */
        void onMessageSent();

        /**
         * This method will be called when there was an error while trying to send a message
         */
        void onError(@NonNull RequestType requestType, @NonNull ApiError error);

        /**
         * This method will be called when the active user got a new message from somebody.
         * @param nameSender the sender of the new message
         */
        void onNewMessageGet(final String nameSender);
    }
}
