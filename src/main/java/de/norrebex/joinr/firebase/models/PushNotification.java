/*
 * Turns incoming FCM messages into Android notifications and builds the grouped views around them.
 * createFromFCMNotification reads the title and body, picks the tap target, channel and group key
 * from the push type, and wraps the built Notification with its id, title, body and chat payload.
 * createSummary builds a group summary for one group key. createMessageStyleSummary turns a chat's
 * stored messages into one conversation notification with a reply action. getGroupKeys and
 * getNotificationsFromGroup read the group of each wrapped Notification, so the group set at build
 * time drives the later lookups.
 */
package de.norrebex.joinr.firebase.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.InvitesActivity;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.chat.ChatActivity;
import de.norrebex.joinr.activities.login.SplashActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.firebase.DirectReplyBroadcastReceiver;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Instances come only from the static factories below, since the constructor is private. title,
 * body and payload are filled in by createFromFCMNotification and stay null for summaries.
 */
public class PushNotification {

    /**
     * Chat and loyalty keys extend this prefix. A single chat's group is the chat key plus the
     * chat target, e.g. target "42" gives "de.norrebex.joinr.notification.group.push.chat42".
     */
    public static final String JOINR_NOTIFICATION_GROUP_KEY = "de.norrebex.joinr.notification.group.push";
    /**
     * Prefix that createSummary and createMessageStyleSummary strip from a group key to recover a
     * chat target.
     */
    public static final String JOINR_NOTIFICATION_GROUP_KEY_CHAT = JOINR_NOTIFICATION_GROUP_KEY + ".chat";
    /**
     * createFromFCMNotification builds the same string for loyalty points notifications by
     * appending ".loyalty" to the base key.
     */
    public static final String JOINR_NOTIFICATION_GROUP_KEY_LOYALTY = JOINR_NOTIFICATION_GROUP_KEY + ".loyalty";

    /**
     * The only constructor assigns this, so the -1 default is always overwritten.
     */
    private int mNotificationId = -1;
    /**
     * The constructor maps a null type to UNKNOWN, so this is never null and getType can be
     * declared NonNull.
     */
    private PushType mType;
    private Notification mNotification;
    // notification title and body
    private String title;
    private String body;
    // push payload, may contain additional data
    private PushPayload payload = null;

    private PushNotification(Notification n, PushType type, int notificationId) {
        mNotification = n;
        mType = type == null ? PushType.UNKNOWN : type;
        mNotificationId = notificationId;
    }

    public Notification getNotification() {
        return mNotification;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @NonNull
    public PushType getType() {
        return mType;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    /**
     * Returns null when anything throws while reading the message or building the notification;
     * the error is only logged. notificationId is both the id the caller posts under and the
     * request code of the content PendingIntent. A null type is allowed: it skips the type switch
     * and gets the default channel and the base group.
     */
    @Nullable
    static public PushNotification createFromFCMNotification(final Context context, @NonNull RemoteMessage remoteMessage, PushType type, int notificationId) {
        try {
            // check if notification can be created
            JSONObject data = new JSONObject(remoteMessage.getData());
            // remove 'data' node if present
            if (data.has(PushConstants.DATA)) {
                data = new JSONObject(data.getString(PushConstants.DATA));
            }

            // Empty strings, not null, reach the builder when no title or body is found. The group
            // key starts as the base group and gets a suffix only for the chat and loyalty types.
            String title = "";
            String body = "";
            String notTargetKey = PushNotification.JOINR_NOTIFICATION_GROUP_KEY;
            // check for notification info in payload
            if (data.has(PushConstants.NOTIFICATION)) {
                // A nested notification node takes precedence. The FCM notification field is read
                // only when that node is absent, and empty values there keep the empty defaults.
                JSONObject extra = new JSONObject(data.getString(PushConstants.NOTIFICATION));
                title = API.getJSONString(extra, PushConstants.NOTIFICATION_TITLE);
                body = API.getJSONString(extra, PushConstants.NOTIFICATION_BODY);
            } else {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                if (notification != null) {
                    if (!TextUtils.isEmpty(notification.getTitle())) {
                        title = notification.getTitle();
                    }
                    if (!TextUtils.isEmpty(notification.getBody())) {
                        body = notification.getBody();
                    }
                }
            }

            // set the destination activity
            Intent notificationIntent = null;
            PushPayloadChat payloadChat = null;
            // A non-empty stored auth token counts as a session. Only then are type-specific
            // screens chosen.
            if (!TextUtils.isEmpty(SessionCompat.getAuthToken(context))) {
                // set the appropriate destination activity based on notification type
                if (type != null) {
                    switch (type) {
                        case CHAT: {
                            // The chat payload is parsed from the raw getData map, not from the
                            // unwrapped JSON above. Its chat target becomes both the screen extra
                            // and the group suffix, so all messages of one chat share a group.
                            payloadChat = new PushPayloadChat(remoteMessage.getData());
                            Logr.d("PUSH", "chat notification: " + payloadChat.getMessageId() + " in " + payloadChat.getChatTarget());
                            notificationIntent = new Intent(context.getApplicationContext(), ChatActivity.class);
                            notificationIntent.putExtra("de.norrebex.joinr.chat.EXTRA_CHAT_TARGET", payloadChat.getChatTarget());
                            notTargetKey += ".chat" + payloadChat.getChatTarget();
                            break;
                        }

                        case LOYALTY_POINTS: {
                            notificationIntent = new Intent(context.getApplicationContext(), TabActivity.class);
                            notificationIntent.putExtra("de.norrebex.joinr.main.EXTRA_DIALOG_ACTION", 1);
                            notTargetKey += ".loyalty";
                            break;
                        }

                        // INVITE keeps the base group key, as do all types without a case here.
                        case INVITE:
                            notificationIntent = new Intent(context.getApplicationContext(), InvitesActivity.class);
                            break;
                    }
                }

                // fall back to home
                if (notificationIntent == null) {
                    // Types without a case above, and a null type, land on the home tab.
                    notificationIntent = new Intent(context.getApplicationContext(), TabActivity.class);
                }
            } else {
                // without a session, open the splash screen
                notificationIntent = new Intent(context.getApplicationContext(), SplashActivity.class);
            }

            // With CLEAR_TOP, an existing instance of the target activity comes to the front and
            // the activities above it are finished.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Each content intent uses its notification id as request code. FLAG_CANCEL_CURRENT replaces any matching
            // PendingIntent (same component; extras are not compared) with this one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // set the appropriate channel based on notification type
            String channelId = "NOTIFICATION_CHANNEL_DEFAULT";
            // The channel depends on the type alone, even without a session. Loyalty and chat get
            // their own channels, and every other type, null included, gets the default one.
            // Channel ids take effect only on Android 8 and later.
            if (type == PushType.LOYALTY_POINTS) {
                channelId = "NOTIFICATION_CHANNEL_LOYALTY";
            } else if (type == PushType.CHAT) {
                channelId = "NOTIFICATION_CHANNEL_CHAT";
            }

            // The time shown is the FCM sent time, not the local receive time. Loyalty points use
            // a different defaults value and maximum priority. Other types use all defaults and
            // default priority. BigTextStyle lets a long body expand.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.joinr_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setWhen(remoteMessage.getSentTime())
                    .setShowWhen(true)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setDefaults(type != PushType.LOYALTY_POINTS ? Notification.DEFAULT_ALL : 1)
                    .setPriority(type == PushType.LOYALTY_POINTS ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setGroup(notTargetKey);

            // quick reply
            if (payloadChat != null) {
                // Passing a null message list adds only the reply action. No messaging style is
                // set on the builder, so it keeps BigTextStyle.
                PushNotification.buildChatNotificationDirectReply(context, notificationId, payloadChat.getChatTarget(), null, builder);

                NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle("");
                messagingStyle.setConversationTitle(PushNotification.getChatName(payloadChat));
                // add sent message
                messagingStyle.addMessage(body, new Date().getTime(), PushNotification.getChatUsername(payloadChat));
            }

            // CATEGORY_EVENT exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_EVENT);
            }

            // The wrapper keeps the built Notification. Its group and when fields are later read
            // for grouping and for message times.
            PushNotification pushNotification = new PushNotification(builder.build(), type, notificationId);
            pushNotification.title = title;
            pushNotification.body = body;
            pushNotification.payload = payloadChat;

            return pushNotification;
        } catch (Exception e) {
            Logr.e("PUSH_NOTIFICATION", "error creating notification: " + e.getLocalizedMessage());
        }

        return null;
    }


    /**
     * On Android 7 and later, adds a reply action whose broadcast carries the chat target as an
     * extra. When chatNotifications is non-empty, it also replaces the builder's style with a
     * MessagingStyle holding one line per non-null entry. With a null or empty list, the builder's
     * style is left untouched.
     */
    static private void buildChatNotificationDirectReply(final Context context, int chatNotificationId, String chatTarget, @Nullable List<PushNotification> chatNotifications, @NonNull NotificationCompat.Builder builder) {
        // quick reply (Android 7+ only)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Bundle extras = new Bundle();
            extras.putString("de.norrebex.joinr.EXTRA.CHAT_TARGET", chatTarget);
            // Reply intents for different chats differ only in their extras, which PendingIntent
            // matching ignores, so the per-chat request code keeps them apart. FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing match.
            PendingIntent pendingReplyIntent = PendingIntent.getBroadcast(context, chatNotificationId, new Intent(context, DirectReplyBroadcastReceiver.class).setAction("de.norrebex.joinr.ACTION.DIRECT_REPLY").putExtras(extras), PendingIntent.FLAG_UPDATE_CURRENT);
            // The typed reply comes back in the RemoteInput results under this key, and the label
            // is shown as the input hint.
            RemoteInput remoteInput = new RemoteInput.Builder("de.norrebex.joinr.KEY.DIRECT_REPLY.TEXT")
                    .setLabel(context.getResources().getString(R.string.notification_reply))
                    .build();
            final NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
                    context.getResources().getString(R.string.notification_reply),
                    pendingReplyIntent)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();
            builder.addAction(replyAction);
        }

        // build message style if current notifications are available.
        if (chatNotifications != null && chatNotifications.size() > 0) {
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle("");
            for (PushNotification chatNotification : chatNotifications) {
                if (chatNotification != null) {
                    // Conversation title
                    if (TextUtils.isEmpty(messagingStyle.getConversationTitle())) {
                        messagingStyle.setConversationTitle(PushNotification.getChatName(chatNotification.payload));
                    }
                    // Message
                    String text = chatNotification.getBody();
                    // Sender
                    String sender = PushNotification.getChatUsername(chatNotification.payload);
                    // Time
                    Notification n = chatNotification.getNotification();
                    // The message time is the wrapped Notification's when field, which
                    // createFromFCMNotification set to the FCM sent time. The current time is only
                    // a fallback.
                    long time = n != null ? n.when : new Date().getTime();
                    // Add the message to the style
                    messagingStyle.addMessage(text, time, sender);
                }
            }
            // This replaces any style set earlier on the same builder.
            builder.setStyle(messagingStyle);
        }
    }

    /**
     * Prefers the chat payload's own chat name. If that is empty, it takes the payload title's
     * text after " @ ", e.g. "u1 @ Hiking" gives "Hiking". Returns null for a null payload, or
     * when the name is empty and the title has no separator.
     */
    static private String getChatName(@Nullable PushPayload payload) {
        String chatName = null;
        if (payload != null && payload instanceof PushPayloadChat) {
            chatName = ((PushPayloadChat) payload).getChatName();
        }

        if (TextUtils.isEmpty(chatName) && payload != null) {
            chatName = PushNotification.getChatNameFromTitle(payload.getTitle());
        }

        return chatName;
    }

    @Nullable
    static private String getChatUsername(@Nullable PushPayload payload) {
        String username = null;
        if (payload != null && payload instanceof PushPayloadChat) {
            username = ((PushPayloadChat)payload).getUsername();
        }

        if (TextUtils.isEmpty(username) && payload != null) {
            username = PushNotification.getSenderFromTitle(payload.getTitle());
        }

        return username;
    }

    /**
     * Finds the first " @ " in the title, or returns -1 when the title is empty or lacks it. With
     * sumSeparatorLength set, the index points just past the separator: for "u1 @ Hiking" it is 2
     * without and 5 with.
     */
    static private int getSeparatorIndexFromTitle(@Nullable String title, boolean sumSeparatorLength) {
        int separatorIndex = -1;
        if (!TextUtils.isEmpty(title)) {
            separatorIndex = title.indexOf(" @ ");
            if (separatorIndex >= 0 && sumSeparatorLength) {
                separatorIndex += " @ ".length();
            }
        }

        return separatorIndex;
    }

    @Nullable
    static private String getSenderFromTitle(@Nullable String title) {
        // A title starting with the separator yields an empty sender, not null.
        if (!TextUtils.isEmpty(title)) {
            int separatorIndex = PushNotification.getSeparatorIndexFromTitle(title, false);
            if (separatorIndex >= 0) {
                return title.substring(0, separatorIndex);
            }
        }

        return null;
    }

    @Nullable
    static private String getChatNameFromTitle(@Nullable String title) {
        if (!TextUtils.isEmpty(title)) {
            int separatorIndex = PushNotification.getSeparatorIndexFromTitle(title, true);
            if (separatorIndex >= 0) {
                // A title ending in the separator yields an empty chat name, not null.
                return title.substring(separatorIndex);
            }
        }

        return null;
    }

    /**
     * Build a "summary" notification with the required data based on
     * current push notifications that are active.
     * If no target group is given, a summary of the general (non-chat) notifications will be built.
     * NULL will be returned if no summary notifications exists for the given context.
     */
    @Nullable
    static public PushNotification createSummary(final Context context, @NonNull List<PushNotification> notifications, int notificationId, @Nullable String targetGroup) {
        // No group summaries are built below Android 6 (API 23). The manager treats null as a
        // signal to cancel that summary id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        if (notifications.size() == 0) {
            return null;
        }

        // A summary is built only while at least one listed notification carries exactly the
        // target group.
        List<String> currentGroups = PushNotification.getGroupKeys(notifications);
        if (TextUtils.isEmpty(targetGroup)) {
            targetGroup = PushNotification.JOINR_NOTIFICATION_GROUP_KEY;
        }
        if (!currentGroups.contains(targetGroup)) {
            return null;
        }

        // create intent from raw data
        String target = null;
        // Only keys under the chat prefix yield a target: the prefix followed by 42 gives "42".
        // The chat key itself gives an empty target and falls back to the home tab.
        if (!TextUtils.isEmpty(targetGroup) && targetGroup.startsWith(PushNotification.JOINR_NOTIFICATION_GROUP_KEY_CHAT)) {
            target = targetGroup.substring(PushNotification.JOINR_NOTIFICATION_GROUP_KEY_CHAT.length());
        }

        Intent intent;
        if (!TextUtils.isEmpty(target)) {
            // summary of chat notifications
            intent = new Intent(context.getApplicationContext(), ChatActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("de.norrebex.joinr.chat.EXTRA_CHAT_TARGET", target);
        } else {
            // fall back to system notifications
            intent = new Intent(context.getApplicationContext(), TabActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getResources().getString(R.string.app_name);
        // The tracking channel and setGroupSummary(true) make this the summary of its group on
        // systems that bundle notifications. The count is the size of the whole list passed in,
        // not only of the target group.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_TRACKING")
                .setSmallIcon(R.drawable.joinr_logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setWhen(new Date().getTime())
                .setShowWhen(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setNumber(notifications.size())
                .setCategory(Notification.CATEGORY_EVENT)
                .setGroup(targetGroup)
                .setGroupSummary(true);

        // Summaries carry type NOTIFICATION_ONLY and no title, body or payload.
        PushNotification pushNotification = new PushNotification(builder.build(), PushType.NOTIFICATION_ONLY, notificationId);

        return pushNotification;
    }

    /**
     * Build a messaging style notification for the given chat group
     * based on current push notifications that are active.
     * NULL will be returned if the given group has no active notifications.
     */
    @Nullable
    static public PushNotification createMessageStyleSummary(final Context context, @NonNull List<PushNotification> notifications, int notificationId, @Nullable String targetGroup, boolean onlyAlertOnce) {
        // Unlike createSummary, this has no Android version check, and its result is an ordinary
        // group member rather than a group summary.
        if (notifications.size() == 0) {
            return null;
        }

        List<String> currentGroups = PushNotification.getGroupKeys(notifications);
        if (TextUtils.isEmpty(targetGroup)) {
            targetGroup = PushNotification.JOINR_NOTIFICATION_GROUP_KEY;
        }
        if (!currentGroups.contains(targetGroup)) {
            return null;
        }

        // create intent from raw data
        String target = null;
        if (!TextUtils.isEmpty(targetGroup) && targetGroup.startsWith(PushNotification.JOINR_NOTIFICATION_GROUP_KEY_CHAT)) {
            target = targetGroup.substring(PushNotification.JOINR_NOTIFICATION_GROUP_KEY_CHAT.length());
        }

        Intent intent;
        if (!TextUtils.isEmpty(target)) {
            // summary of chat notifications
            intent = new Intent(context.getApplicationContext(), ChatActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("de.norrebex.joinr.chat.EXTRA_CHAT_TARGET", target);
        } else {
            // fall back to system notifications
            intent = new Intent(context.getApplicationContext(), TabActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // The request code is the chat's own notification id, so each chat keeps its own content
        // intent even though PendingIntent matching ignores the target extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getResources().getString(R.string.app_name);
        // onlyAlertOnce picks the quiet variant used for refreshes: tracking channel, default
        // priority and no defaults. A new message gets the chat channel, high priority and all
        // defaults.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, onlyAlertOnce ? "NOTIFICATION_CHANNEL_TRACKING" : "NOTIFICATION_CHANNEL_CHAT")
                .setSmallIcon(R.drawable.joinr_logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setWhen(new Date().getTime())
                .setShowWhen(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(onlyAlertOnce ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH)
                .setNumber(notifications.size())
                .setCategory(Notification.CATEGORY_EVENT)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setDefaults(onlyAlertOnce ? 0 : Notification.DEFAULT_ALL)
                .setGroup(PushNotification.JOINR_NOTIFICATION_GROUP_KEY_CHAT)
                .setGroupSummary(false);

        if (!TextUtils.isEmpty(target)) {
            // Only entries whose group equals targetGroup feed the conversation. A key without a
            // chat target gets neither a reply action nor a messaging style.
            buildChatNotificationDirectReply(context, notificationId, target, PushNotification.getNotificationsFromGroup(notifications, targetGroup), builder);
        }

        PushNotification pushNotification = new PushNotification(builder.build(), PushType.NOTIFICATION_ONLY, notificationId);

        return pushNotification;
    }

    /**
     * Get a list of available groups for the given notifications
     */
    @NonNull
    public static List<String> getGroupKeys(@NonNull List<PushNotification> notifications) {
        // Collects distinct non-empty group keys in first-seen order. Null entries and entries
        // without a Notification are skipped.
        List<String> result = new ArrayList<>();

        // Any exception ends the scan and returns the keys gathered so far.
        try {
            // copy input list to avoid issues with deletion and foreach
            List<PushNotification> notifs = new ArrayList<>(notifications);

            String group;
            for (PushNotification pushNotification : notifs) {
                if (pushNotification != null) {
                    Notification notification = pushNotification.getNotification();
                    if (notification != null) {
                        group = notification.getGroup();
                        if (!TextUtils.isEmpty(group) && !result.contains(group)) {
                            result.add(group);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // swallow...
        }

        return result;
    }

    /**
     * Get a list of notifications from the given set by matching the given group.
     * Returns all notifications from the set if no group is provided.
     *
     * @param notifications Input set
     * @param targetGroup Group identifier
     * @return the filtered list
     */
    @NonNull
    public static List<PushNotification> getNotificationsFromGroup(@NonNull List<PushNotification> notifications, String targetGroup) {
        // Keeps entries whose Notification group equals targetGroup exactly. An empty or null
        // target keeps every entry that has a Notification. Null entries are dropped either way.
        List<PushNotification> result = new ArrayList<>();

        // An exception returns whatever was matched before it.
        try {
            // copy input list to avoid issues with deletion and foreach
            List<PushNotification> notifs = new ArrayList<>(notifications);

            String group;
            for (PushNotification pushNotification : notifs) {
                if (pushNotification != null) {
                    Notification notification = pushNotification.getNotification();
                    if (notification != null) {
                        group = notification.getGroup();
                        if (TextUtils.isEmpty(targetGroup) || (!TextUtils.isEmpty(group) && group.equals(targetGroup))) {
                            result.add(pushNotification);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // swallow...
        }

        return result;
    }
}
