/*
 * Holds a linked Instagram account as plain fields filled by Gson; instances come only from parse
 * because the constructor is private. toJSON writes the fields back under the same keys, so
 * parse(toJSON()) rebuilds the object.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class InstagramAccount {
    private String created_at;
    private String updated_at;
    /**
     * The JSON key id lands in instagram_id; the other fields use their own names as keys.
     */
    @SerializedName("id")
    private String instagram_id;
    private String instagram_handle;

    private InstagramAccount() {}

    @Nullable
    public static InstagramAccount parse(JSONObject jsonObject) {
        try {
            return new Gson().fromJson(jsonObject.toString(), InstagramAccount.class);
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    public JSONObject toJSON() {
        try {
            return new JSONObject(new Gson().toJson(this));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public String getInstagramId() {
        return instagram_id;
    }

    public String getInstagramHandle() {
        return instagram_handle;
    }
}
