/*
 * Realm model of one chat message, mapped from JSON by Gson, with a read flag and a display name.
 * contentIsTheSame compares what a message shows and ignores id and timestamp, while equals
 * compares every stored field. isFromMe matches the sender against the current session user.
 */
package de.norrebex.joinr.realm.chat;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import de.norrebex.joinr.utils.CompareUtils;
import de.norrebex.joinr.utils.SessionCompat;

import io.realm.RealmObject;

import java.util.Date;

public class RealmChatMessage extends RealmObject {

    @SerializedName("_id")
    private String id;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("from")
    private String from;

    @SerializedName("type")
    private String type;

    @SerializedName("content")
    private String content;

    @SerializedName("hasRead")
    private boolean hasRead;

    /**
     * Has no SerializedName, so Gson reads it from a JSON key named displayName.
     */
    private String displayName;

    public RealmChatMessage() {
        // New messages start unread until setHasRead marks them.
        hasRead = false;
    }

    /*******************************************************************
     * contentIsTheSame()
     *******************************************************************/

    public boolean contentIsTheSame(RealmChatMessage other) {
        // Fields are compared only when this message was sent by the current user or both messages
        // carry the same display name. Otherwise the result is false even for identical text, for
        // example two messages from another user whose display names differ.
        if (CompareUtils.stringEquals(this.from, SessionCompat.getCurrentUserID()) ||
                CompareUtils.stringEquals(this.displayName, other.displayName)) {
            // id and createdAt are not compared, so messages with different ids and times still
            // match when type, sender, content and read flag are equal.
            return CompareUtils.stringEquals(this.type, other.type) &&
                    CompareUtils.stringEquals(this.from, other.from) &&
                    CompareUtils.stringEquals(this.content, other.content) &&
                    this.hasRead == other.hasRead;
        }

        return false;
    }

    /*******************************************************************
     * equals()
     *******************************************************************/

    @Override
    public boolean equals(Object obj) {

        // Any exception counts as unequal: a null or non-message argument, or a null createdAt,
        // ends in the catch and yields false.
        try {
            RealmChatMessage other = (RealmChatMessage) obj;

            return CompareUtils.stringEquals(this.id, other.getId()) &&
                    this.createdAt.compareTo(other.getCreatedAt()) == 0 &&
                    CompareUtils.stringEquals(this.from, other.getFrom()) &&
                    CompareUtils.stringEquals(this.type, other.getType()) &&
                    CompareUtils.stringEquals(this.content, other.getContent()) &&
                    CompareUtils.stringEquals(this.displayName, other.getDisplayName()) &&
                    this.hasRead == other.hasRead;

        } catch (Exception ignore) {
            return false;
        }
    }

    /*******************************************************************
     * getter, setter
     *******************************************************************/

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getFrom() {
        return from;
    }

    public boolean isFromMe() {
        // A null or empty sender is never the current user.
        return !TextUtils.isEmpty(from) && from.equals(SessionCompat.getCurrentUserID());
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isRead() {
        return hasRead;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }
}
