/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): the served Firebase
 * builds pull AndroidX and lack FirebaseInstanceIdService, so this build carries its own small FCM
 * client. A message is read from the extras of the intent that starts FirebaseMessagingService,
 * laid out as FCM delivers them: each data pair as a string extra, the notification part under
 * "gcm.notification.title" / "gcm.notification.body", the send time (ms) under "google.sent_time";
 * other "google."/"gcm." keys and "from", "collapse_key", "message_type" are not data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    static final String KEY_SENT_TIME = "google.sent_time";
    static final String KEY_TITLE = "gcm.notification.title";
    static final String KEY_BODY = "gcm.notification.body";

    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;
    private final long mSentTime;

    public RemoteMessage(Bundle extras) {
        Bundle bundle = extras != null ? extras : new Bundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                mData.put(key, (String) value);
            }
        }
        String title = bundle.getString(KEY_TITLE);
        String body = bundle.getString(KEY_BODY);
        mNotification = (title != null || body != null) ? new Notification(title, body) : null;
        Object sentTime = bundle.get(KEY_SENT_TIME);
        long time = 0L;
        if (sentTime instanceof Number) {
            time = ((Number) sentTime).longValue();
        } else if (sentTime instanceof String) {
            try {
                time = Long.parseLong((String) sentTime);
            } catch (NumberFormatException ignore) {
            }
        }
        mSentTime = time;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(mData);
    }

    /**
     * The notification part, or null for a data-only message.
     */
    public Notification getNotification() {
        return mNotification;
    }

    /**
     * When the message was sent, in ms since the epoch; 0 if the intent did not say.
     */
    public long getSentTime() {
        return mSentTime;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
