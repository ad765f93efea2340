/*
 * Holds messages keyed by id, capped in count, and hands out the oldest one that has not expired.
 * Callers add with putMessage, take the oldest with getNext, remove it by id with finish once
 * handled, and check isDone to see whether anything is left. getNext also drops expired entries
 * from the shared map.
 */
package de.norrebex.joinr.activities.map.functions.messenger;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageQueue {
    /**
     * Maximum age in milliseconds, since getNext compares it to a difference of Date.getTime
     * values.
     */
    private int mExpirationTime;
    private int mMaxMessagesInQueue;
    private Map<String, Message> mMessages = new HashMap<>();

    public MessageQueue(int expirationTime, int maxMessagesInQueue) {
        this.mExpirationTime = expirationTime;
        this.mMaxMessagesInQueue = maxMessagesInQueue;
    }

    public void putMessage(Message message) {
        // Null or id-less messages are ignored, as is any put while the map already holds
        // mMaxMessagesInQueue entries; at the cap even an existing id is not replaced.
        if (message != null && !TextUtils.isEmpty(message.getId()) && mMessages.size() < mMaxMessagesInQueue) {
            mMessages.put(message.getId(), message);
        }
    }

    @Nullable
    public Message getNext() {
        try {
            // Works on a copy; expired messages are removed from mMessages too, as none will be
            // finished.
            List<Message> messages = new ArrayList<>(mMessages.values());

            long now = (new Date()).getTime();

            // Clear expired messages
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);

                // Remove expired messages
                if (message != null && (now - message.getSentAtDate().getTime()) > mExpirationTime) {
                    messages.remove(i);
                    mMessages.remove(message.getId());
                }
            }

            // Oldest first; a comparison that throws counts as equal.
            Collections.sort(messages, new Comparator<Message>() {
                @Override
                public int compare(Message m1, Message m2) {
                    try {
                        if (m1.getSentAtDate().before(m2.getSentAtDate())) {
                            return -1;
                        } else if (m1.getSentAtDate().after(m2.getSentAtDate())) {
                            return 1;
                        }
                    } catch (Exception ex) {

                    }
                    return 0;
                }
            });

            // An empty list makes get(0) throw, which the outer catch turns into null.
            String nextMessageId = messages.get(0).getId();
            return mMessages.get(nextMessageId);

        } catch (Exception ex) {
            return null;
        }
    }

    public void finish(String messageId) {
        if (!TextUtils.isEmpty(messageId)) {
            mMessages.remove(messageId);
        }
    }

    public boolean isDone() {
        return (mMessages.size() == 0);
    }
}
