/*
 * Realm model of one chat participant with id, display name and preview image, filled by Gson from
 * the JSON keys named in the annotations.
 */
package de.norrebex.joinr.realm.chat;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class RealmChatMember extends RealmObject {

    /**
     * No primary key, so the same _id may appear in several rows. Each row is deleted with the
     * chat that links it through cascadeDelete.
     */
    @SerializedName("_id")
    private String id;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("preview_image")
    private String previewImage;

    /*******************************************************************
     * empty constructor
     *******************************************************************/

    public RealmChatMember() {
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(String previewImage) {
        this.previewImage = previewImage;
    }
}
