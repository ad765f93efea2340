/*
 * Holds a received ping or audio message, read only from server JSON and exposed through
 * MessageCompat. Unlike Message, its group is a bare id string and its time comes from
 * "updated_at". It carries no location, likes or owner. Only the sender's display name and preview
 * image can be changed afterwards.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.Nullable;

import de.norrebex.joinr.json.EasyJSONObject;

import java.io.Serializable;

import org.json.JSONObject;

public class MessagePingAndAudio implements Serializable, MessageCompat {

    private String id;
    private String contentType;
    private String content;
    private String sentAt;
    private String fromUserID;
    private String fromUserDisplayName;
    private String inGroup;

    private String fromUserPreviewImage;

    public MessagePingAndAudio(JSONObject jsonObject) {
        EasyJSONObject eason = EasyJSONObject.createObject(jsonObject);
        id = eason.getString("_id");
        contentType = eason.getString("content_type");
        content = eason.getString("content");
        // sentAt holds the "updated_at" value; this class reads no separate send time field.
        sentAt = eason.getString("updated_at");
        // in_group is read as a plain string here, whereas Message expects an object with its own
        // _id and owner.
        inGroup = eason.getString("in_group");
        fromUserID = eason.getEasyJSONObject("from_user").getString("_id");
        fromUserDisplayName = eason.getEasyJSONObject("from_user").getString("display_name");
        fromUserPreviewImage = eason.getEasyJSONObject("from_user").getString("preview_image");
    }

    public void setFromUserDisplayName(String fromUserDisplayName) {
        this.fromUserDisplayName = fromUserDisplayName;
    }

    public void setFromUserPreviewImage(String fromUserPreviewImage) {
        this.fromUserPreviewImage = fromUserPreviewImage;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String getSentAt() {
        return sentAt;
    }

    @Override
    public String getGroupId() {
        return inGroup;
    }

    @Override
    public String getFromUserID() {
        return fromUserID;
    }

    @Override
    public String getFromUserDisplayName() {
        return fromUserDisplayName;
    }

    @Nullable
    @Override
    public String getFromUserPreviewImage() {
        return fromUserPreviewImage;
    }

    /**
     * Always true; no read state is kept.
     */
    @Override
    public boolean hasRead() {
        return true;
    }
}
