/*
 * Keeps the app's single record of posted push notifications and their ids, and reposts group
 * summaries after changes. Non-chat messages are posted directly. Chat messages are stored per
 * chat group and shown as one message-style notification per chat, whose id is fixed the first
 * time that chat is seen. Adds, cancels and refreshes end by rebuilding the base, loyalty and chat
 * summaries from the kept list, cancelling any summary whose group has no members left. The public
 * methods that change state are synchronized on the singleton.
 */
package de.norrebex.joinr.firebase.models;

import android.app.Notification;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushNotificationManager {

    /**
     * The base id is the main summary, base−1 the loyalty summary and base−2 the chat summary.
     * Single notifications count up from base+1 and chat conversations count down from base−3, so
     * the two ranges grow apart.
     */
    private static final int NOTIFICATION_ID_BASE = 201703241;

    /**
     * Created lazily in getInstance. Only the first caller's context is used, reduced to the
     * application context.
     */
    private static PushNotificationManager msInstance;

    private Context mContext;
    private int mNotificationIdCounter;
    /**
     * Starts at the chat summary id and is pre-decremented, so the first chat gets base−3.
     */
    private int mNotificationIdChatsCounter;
    /**
     * Holds posted single notifications and one message-style entry per chat. Summaries and raw
     * chat messages are not kept here.
     */
    private List<PushNotification> mNotifications;
    // keep track of added notifications per group key
    private Map<String, Integer> mChatGroups = new HashMap<>();
    // store all chat messages for all chats
    private Map<String, List<PushNotification>> mChatMessages = new HashMap<>();

    static synchronized public PushNotificationManager getInstance(Context context) {
        if (PushNotificationManager.msInstance == null) {
            PushNotificationManager.msInstance = new PushNotificationManager(context);
        }

        return PushNotificationManager.msInstance;
    }

    private PushNotificationManager(Context context) {
        mContext = context.getApplicationContext();

        mNotifications = new ArrayList<>();
        mNotificationIdCounter = NOTIFICATION_ID_BASE;
        mNotificationIdChatsCounter = NOTIFICATION_ID_BASE - 2;
    }

    public int getNotificationsCount() {
        return mNotifications.size();
    }

    @NonNull
    public List<PushNotification> getNotifications() {
        // Returns the live list, so a caller's changes alter the manager's record.
        return mNotifications;
    }

    /**
     * Creates and stores an empty list on a key's first use. An empty key gets a fresh list that
     * is not stored, so anything added to it is lost.
     */
    private List<PushNotification> getNotificationChatMessages(String groupKey) {
        if (!TextUtils.isEmpty(groupKey)) {
            List<PushNotification> messages = mChatMessages.get(groupKey);
            if (messages == null) {
                messages = new ArrayList<>();
                mChatMessages.put(groupKey, messages);
            }
            return messages;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Create/update a notification in group style for the notifications that are pending
     * @param groupKey Key of the notification group to update
     */
    private boolean notifyMessageStyleSummary(@Nullable String groupKey, boolean onlyAlertOnce) {
        if (!TextUtils.isEmpty(groupKey)) {
            // A chat's id is assigned once and never removed from the map. Cancelling and later
            // re-notifying a chat therefore reuses its id and replaces the same system
            // notification.
            if (!mChatGroups.containsKey(groupKey)) {
                mChatGroups.put(groupKey, --mNotificationIdChatsCounter);
            }
            int groupNotificationId = mChatGroups.get(groupKey);

            // Yields null, and so false here, when no messages are stored for the group or none
            // carries that group.
            PushNotification summary = PushNotification.createMessageStyleSummary(mContext, getNotificationChatMessages(groupKey), groupNotificationId, groupKey, onlyAlertOnce);
            if (summary != null) {
                // Earlier entries with this id are dropped first, so mNotifications holds one
                // entry per chat.
                for (int i = mNotifications.size() - 1; i >= 0; --i) {
                    if (mNotifications.get(i).getNotificationId() == groupNotificationId) {
                        mNotifications.remove(i);
                    }
                }
                // Goes through addNotification so that the group summaries are rebuilt as well.
                addNotification(summary);
                return true;
            }
        }

        return false;
    }

    synchronized public void addNotification(@NonNull RemoteMessage remoteMessage, PushType type) {
        // The counter advances even when creation fails, so some ids go unused.
        ++mNotificationIdCounter;
        PushNotification notification = PushNotification.createFromFCMNotification(mContext, remoteMessage, type, mNotificationIdCounter);

        // Show push notifications with the 'message' style if chat-type
        if (type == PushType.CHAT) {
            // update the chat notification with messages style
            if (notification != null) {
                // A single chat notification is never posted itself. It joins its chat's message
                // list, and the conversation notification is reposted with full alerts.
                try {
                    Notification n = notification.getNotification();
                    if (n != null) {
                        // The group key set at build time identifies the chat: the chat prefix
                        // plus the chat target.
                        String notTargetKey = n.getGroup();

                        List<PushNotification> chatMessages = getNotificationChatMessages(notTargetKey);
                        chatMessages.add(notification);

                        notifyMessageStyleSummary(notTargetKey,false);
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // A null result from a failed creation is ignored by addNotification.
            addNotification(notification);
        }
    }

    /**
     * Posting with an id that is already shown replaces that notification in the system tray.
     */
    synchronized public void addNotification(PushNotification notification) {
        if (notification != null) {
            mNotifications.add(notification);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
            notificationManagerCompat.notify(notification.getNotificationId(), notification.getNotification());

            initSummaryNotifications();
        }
    }

    private void initSummaryNotifications() {
        // build and add/update the main group summary
        this.initSummaryNotificationForGroup(PushNotification.JOINR_NOTIFICATION_GROUP_KEY, NOTIFICATION_ID_BASE);

        // build and add/update the group summaries
        this.initSummaryNotificationForGroup(PushNotification.JOINR_NOTIFICATION_GROUP_KEY_LOYALTY, NOTIFICATION_ID_BASE - 1);
        // The chat summary's id is also where the per-chat id counter starts, so chats begin one
        // below it.
        this.initSummaryNotificationForGroup(PushNotification.JOINR_NOTIFICATION_GROUP_KEY_CHAT, NOTIFICATION_ID_BASE - 2);
    }

    /**
     * Posts the summary while the kept list still has a member of the group, and otherwise cancels
     * its id, so a summary disappears with its last member.
     */
    private void initSummaryNotificationForGroup(String groupKey, int notificationId) {
        // build and add/update the group summary
        PushNotification summaryNotification = PushNotification.createSummary(mContext, getNotifications(), notificationId, groupKey);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        if (summaryNotification != null) {
            notificationManagerCompat.notify(summaryNotification.getNotificationId(), summaryNotification.getNotification());
        } else {
            notificationManagerCompat.cancel(notificationId);
        }
    }

    synchronized public void cancelNotificationsOfType(PushType type) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // Walks backwards so that a removal does not shift entries still to be visited. Chat
        // conversation entries carry NOTIFICATION_ONLY, so only that type reaches them.
        for (int i = mNotifications.size() - 1; i >= 0; --i) {
            try {
                PushNotification notification = mNotifications.get(i);
                if (notification.getType().equals(type)) {
                    notificationManagerCompat.cancel(notification.getNotificationId());
                    mNotifications.remove(i);
                }
            } catch (Exception e) {
            }
        }

        this.initSummaryNotifications();
    }

    synchronized public void cancelNotificationsOfChat(String chatTarget) {
        // clear log
        try {
            // Must match the key createFromFCMNotification built for this chat, or nothing is
            // found.
            String notTargetKey = PushNotification.JOINR_NOTIFICATION_GROUP_KEY_CHAT + chatTarget;
            // Dropping the stored messages means the next message starts a new conversation view.
            mChatMessages.remove(notTargetKey);

            // cancel notification from group
            Integer id = mChatGroups.get(notTargetKey);
            if (id != null) {
                this.cancelNotificationsOfId(id);
            }
        } catch (Exception e) {
        }

        this.initSummaryNotifications();
    }

    synchronized public void refreshNotificationsOfChat(String chatTarget) {
        try {
            String notTargetKey = PushNotification.JOINR_NOTIFICATION_GROUP_KEY_CHAT + chatTarget;
            // Reposts quietly from the stored messages. An empty history cancels the chat instead,
            // and that path rebuilds the summaries itself.
            if (!this.notifyMessageStyleSummary(notTargetKey, true)) {
                // cancel group notifications if there are no pending messages
                this.cancelNotificationsOfChat(chatTarget);
                return;
            }
        } catch (Exception e) {
        }

        this.initSummaryNotifications();
    }

    /**
     * Cancel pending notifications with the given id.
     * Use NOTIFICATION_ID_BASE as id to clear all pending notifications.
     * @param id Notification id
     */
    synchronized public void cancelNotificationsOfId(int id) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        for (int i = mNotifications.size() - 1; i >= 0; --i) {
            try {
                PushNotification notification = mNotifications.get(i);
                // The base id works as a wildcard that cancels every kept notification.
                if (notification.getNotificationId() == id || id == NOTIFICATION_ID_BASE) {
                    notificationManagerCompat.cancel(notification.getNotificationId());
                    mNotifications.remove(i);
                }
            } catch (Exception e) {
            }
        }

        this.initSummaryNotifications();
    }
}
