/*
 * Per-design settings read once from a JSONObject in the constructor and exposed through getters.
 * _id and identifier are read with API.getJSONString, and the other three fields with
 * getJSONStringSafe; only those three getters are marked Nullable. Any exception while reading
 * clears valid.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;

import java.io.Serializable;

import org.json.JSONObject;

public class CustomDesign implements Serializable {

    private String id;
    private String identifier;
    private String groupId;
    private String homeImageUrl;
    private String feedAccessToken;

    /**
     * Stays true unless one of the reads throws. Fields read before the failure keep their values.
     */
    private boolean valid = true;

    public CustomDesign(@NonNull final JSONObject jsonObject) {
        try {
            this.id = API.getJSONString(jsonObject, "_id");
            this.identifier = API.getJSONString(jsonObject, "identifier");
            this.groupId = API.getJSONStringSafe(jsonObject, "group_id");
            this.homeImageUrl = API.getJSONStringSafe(jsonObject, "home_image_url");
            this.feedAccessToken = API.getJSONStringSafe(jsonObject, "feed_access_token");
        } catch (Exception e) {
            valid = false;
        }
    }

    public String getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Nullable
    public String getGroupId() {
        return groupId;
    }

    @Nullable
    public String getHomeImageUrl() {
        return homeImageUrl;
    }

    @Nullable
    public String getFeedAccessToken() {
        return feedAccessToken;
    }

    public boolean isValid() {
        return valid;
    }
}
