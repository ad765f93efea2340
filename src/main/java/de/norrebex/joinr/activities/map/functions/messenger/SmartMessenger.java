/*
 * Keeps a process-wide cache of messages by id and broadcasts changes to observers. Messages enter
 * in two ways. loadMessagesForGroup fetches a group's ping messages. The MessageListener
 * registered in the constructor refetches a message when a new or updated one is signalled. Every
 * change reaches observers as a String array of message id, action (create, update or delete) and
 * an unread flag. Reads and writes of the map take SYNC_LOCK.
 */
package de.norrebex.joinr.activities.map.functions.messenger;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.activities.map.functions.MessageMarkerHelper;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.MessagesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.utils.SessionCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SmartMessenger extends Messenger {
    /**
     * Built eagerly at class load, so the listener registration in the constructor happens once.
     */
    private static Messenger uniqueInstance = new SmartMessenger();

    public static Messenger getInstance() {
        return uniqueInstance;
    }

    public static SimpleDateFormat DATE_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    static {
        // The pattern ends in a literal Z rather than a zone field, so UTC must be set here for
        // timestamps to be read and written as UTC.
        DATE_FORMAT_FULL.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private SmartMessenger() {
        ResourceUpdateCallback.getInstance().registerCallback(new MessageListener());
    }

    public static boolean isMessageExpired(Message message) {
        // Starts true, so a message whose isExpired throws, including a null message, is treated
        // as expired.
        boolean isExpired = true;
        try {
            isExpired = message.isExpired();
        } catch (Exception ex) {

        }
        return isExpired;
    }

    public static boolean isMessageExpired(long sentMessageAtTimeStamp) {
        long now = (new Date()).getTime();
        // 180000 ms is three minutes; a timestamp 180001 ms old counts as expired.
        return (now - sentMessageAtTimeStamp) > 180000L;
    }

    private final Object SYNC_LOCK = new Object();
    private final Map<String, Message> mMessages = new HashMap<>();

    @Override
    public void loadMessagesForGroup(String groupId) {
        loadMessagesForGroup(groupId, null);
    }

    public void loadMessagesForGroup(String groupId, @Nullable final OnMessageLoadedListener listener) {
        MessagesAPI.requestPingMessagesForGroup(SessionCompat.getAuthToken(), groupId, new API.MessagesCallback() {
            @Override
            public void onSuccess(List<Message> messages) {
                for (Message message : messages) {
                    // Already cached ids and non-ping content types are skipped, so repeated loads
                    // do not notify twice for the same message.
                    if (!mMessages.containsKey(message.getId()) && "ping".equals(message.getContentType())) {
                        synchronized (SYNC_LOCK) {
                            mMessages.put(message.getId(), message);
                        }
                        if (listener != null) {
                            listener.onMessageLoaded(message.getId(), message);
                        }
                        // Observers are notified only after the message is in the map, so they can
                        // read it back through getMessage.
                        measurementsChanged(message.getId(), "create");
                    }
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType) {

            }
        });
    }

    @Override
    public void clearMessages() {
        synchronized (SYNC_LOCK) {
            mMessages.clear();
        }
        // Observers are not notified here; only the map and the markers are cleared.
        MessageMarkerHelper.getInstance().clearMarkers();
    }

    @Override
    public Message getMessage(String messageId) {
        synchronized (SYNC_LOCK) {
            return mMessages.get(messageId);
        }
    }

    @Override
    public void removeMessage(String messageId) {
        synchronized (SYNC_LOCK) {
            mMessages.remove(messageId);
        }
    }

    private void measurementsChanged(String messageId, String action) {
        measurementsChanged(messageId, action, "false");
    }

    private void measurementsChanged(String messageId, String action, String isUnread) {
        String[] params = {messageId, action, isUnread};
        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers(params);
    }

    private class MessageListener extends ResourceUpdateCallback.ResourceUpdateListenerClass {
        @Override
        public void onNewMessage(String messageId) {
            MessagesAPI.requestGetMessageByID(SessionCompat.getAuthToken(), messageId, new API.MessageCallback() {
                @Override
                public void onSuccess(Message message) {
                    synchronized (SYNC_LOCK) {
                        mMessages.put(message.getId(), message);
                    }

                    // Unread unless the sender is the current user; a message with no sender id
                    // counts as unread.
                    boolean isUnread = TextUtils.isEmpty(message.getFromUserID()) || !message.getFromUserID().equals(SessionCompat.getCurrentUserID());
                    measurementsChanged(message.getId(), "create", isUnread ? "true" : "false");
                }

                @Override
                public void onFailure(ApiErrorType errorType) {

                }
            });
        }

        @Override
        public void onUpdateMessage(String messageId) {
            MessagesAPI.requestGetMessageByID(SessionCompat.getAuthToken(), messageId, new API.MessageCallback() {
                @Override
                public void onSuccess(Message message) {
                    synchronized (SYNC_LOCK) {
                        mMessages.put(message.getId(), message);
                    }
                    measurementsChanged(message.getId(), "update");
                }

                @Override
                public void onFailure(ApiErrorType errorType) {

                }
            });
        }

        @Override
        public void onDeleteMessage(String messageId) {
            // Only notifies; the cached entry stays in the map until removeMessage or
            // clearMessages is called.
            measurementsChanged(messageId, "delete");
        }
    }

    public interface OnMessageLoadedListener {
        void onMessageLoaded(String messageId, Message message);
    }
}
