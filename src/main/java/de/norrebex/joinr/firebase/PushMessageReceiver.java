/*
 * Receives Firebase Cloud Messaging messages and turns their data payload into local notifications
 * through PushNotificationManager. A notification is added only when the session is valid. Chat
 * messages are also dropped when any registered callback reports a visible chat. Screens register
 * those callbacks in a static set. The message's notification part is only logged.
 */
package de.norrebex.joinr.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.norrebex.joinr.firebase.models.PushNotificationManager;
import de.norrebex.joinr.firebase.models.PushPayload;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PushMessageReceiver extends FirebaseMessagingService {

    private static final String TAG = "FCM_PUSH_RECEIVED";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if (message != null) {
            Logr.e(TAG, "remote message received");
            if (message.getData() != null) {
                PushPayload payload = new PushPayload(message.getData());
                boolean pushedChatMessage = false;
                // Only CHAT messages are checked against chat visibility. Every other type is
                // notified whenever the session is valid.
                switch (payload.getType()) {
                    case CHAT:
                        // Any visible chat suppresses the notification; the code does not check
                        // whether it is the chat the message belongs to.
                        if (isAnyChatVisible()) {
                            pushedChatMessage = true;
                        }
                        break;
                }
                if (!pushedChatMessage && SessionCompat.isCurrentSessionValid()) {
                    PushNotificationManager.getInstance(getApplicationContext()).addNotification(message, payload.getType());
                }
                Logr.e(TAG, "payload: " + payload);
            }
            if (message.getNotification() != null) {
                Logr.e(TAG, "notification payload: " + message.getNotification().getBody());
            }
        }
    }

    /**
     * Static, so it is shared across service instances. Entries stay until
     * removeChatVisibleCallback is called.
     */
    private static Set<ChatVisibleCallback> sListeners = new HashSet<>();

    public interface ChatVisibleCallback {
        boolean isChatVisible();
    }

    public static void addChatVisibleCallback(final ChatVisibleCallback callback) {
        sListeners.add(callback);
    }

    public static void removeChatVisibleCallback(final ChatVisibleCallback callback) {
        sListeners.remove(callback);
    }

    /**
     * Iterates a copy so callbacks may be added or removed meanwhile. An exception from any
     * callback makes this return false, and the notification is then shown.
     */
    private static boolean isAnyChatVisible() {
        try {
            for (ChatVisibleCallback callback : new ArrayList<>(sListeners)) {
                if (callback != null && callback.isChatVisible()) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

}
