/*
 * Describes an image upload as sent by the server: where and with which key to upload, when that
 * expires, who uploads, and whether the target is a user, a group or neither. The constructor
 * derives the type from which target key is present and folds the validity of nested users and
 * groups into the valid flag from ApiModelBase. toJSONObject writes the same keys back and adds
 * the target chosen by the type.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.utils.DateUtils;

import java.util.Date;

import org.json.JSONObject;

public class ImageUploadRequest extends ApiModelBase {

    private String uploadUrl;
    private String uploadKey;
    private String expiresAt;
    private boolean shouldBecomePreview;
    private boolean completed;

    private Type type;

    private User uploader;

    private User targetUser;
    private Group targetGroup;

    public ImageUploadRequest(@NonNull JSONObject jsonObject) {
        super(jsonObject);
        try {
            uploadUrl = API.getJSONString(jsonObject, "upload_url");
            uploadKey = API.getJSONString(jsonObject, "upload_key");
            expiresAt = API.getJSONString(jsonObject, "expires_at");
            shouldBecomePreview = API.getJSONBooleanSafe(jsonObject, "should_become_preview");
            completed = API.getJSONBoolean(jsonObject, "completed");

            uploader = new User(jsonObject.getJSONObject("uploader"));
            // An invalid uploader or target does not stop parsing; it only clears valid.
            if (!uploader.isValid()) {
                this.valid = false;
            }

            // target_user is tested first, so a payload carrying both targets is read as a user
            // image and target_group is ignored.
            if (jsonObject.has("target_user")) {
                type = Type.USER;
                targetUser = new User(jsonObject.getJSONObject("target_user"));
                if (!targetUser.isValid()) {
                    this.valid = false;
                }

            } else if (jsonObject.has("target_group")) {
                type = Type.GROUP;
                targetGroup = new Group(jsonObject.getJSONObject("target_group"));
                if (!targetGroup.isValid()) {
                    this.valid = false;
                }
            } else {
                type = Type.OTHER;
            }

        } catch (Exception e) {
            // A failure before the target check leaves type unset, and the fields read so far keep
            // their values.
            this.valid = false;
        }
    }

    @NonNull
    @Override
    public JSONObject toJSONObject() {
        JSONObject json = super.toJSONObject();
        try {
            json.put("upload_url", uploadUrl);
            json.put("upload_key", uploadKey);
            json.put("expires_at", expiresAt);
            json.put("should_become_preview", shouldBecomePreview);
            json.put("completed", completed);
            json.put("uploader", uploader.toJSONObject());


            // OTHER adds no target key. Any exception, such as from a missing uploader or target,
            // ends writing early, and the keys put so far are returned.
            switch (type) {
                case USER:
                    json.put("target_user", targetUser.toJSONObject());
                    break;
                case GROUP:
                    json.put("target_group", targetGroup.toJSONObject());
                    break;
            }

        } catch (Exception e) {
        }

        return json;
    }


    public String getExpiresAt() {
        return expiresAt;
    }

    @Nullable
    public Date getExpiresAtDate() {
        return DateUtils.getDateFromUTCTimeString(expiresAt);
    }

    /**
     * Any failure to compare, as when the expiry string yields no date, makes the request count as
     * expired.
     */
    public boolean isExpired() {
        try {
            return new Date().after(getExpiresAtDate());
        } catch (Exception e) {
            return true;
        }
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getUploadKey() {
        return uploadKey;
    }

    public boolean shouldBecomePreview() {
        return this.shouldBecomePreview;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public User getUploader() {
        return uploader;
    }

    @Nullable
    public User getTargetUser() {
        return targetUser;
    }

    @Nullable
    public Group getTargetGroup() {
        return targetGroup;
    }

    public boolean isTypeUserImage() {
        return type == Type.USER;
    }

    public boolean isTypeGroupImage() {
        return type == Type.GROUP;
    }

    @Override
    public String toString() {
        return "request of type " + type + " with id " + _id + " completed: " + completed;
    }

    /**
     * The lower-case names from toString appear in the request's own toString.
     */
    enum Type {
        USER,
        GROUP,
        OTHER;

        @Override
        public String toString() {
            switch (this) {
                case USER:
                    return "user";
                case GROUP:
                    return "group";
                default:
                    return "other";
            }
        }
    }
}
