/*
 * Feed entry parsed from a JSONObject in its constructor. It takes top-level ids, timestamps,
 * origin and the public flag, plus category and kind from the nested item_type object and headline
 * and additional content from the nested content object. The enum getters translate the stored
 * strings through FeedCategory and FeedKind on each call, and the date getters parse the
 * timestamps through DateUtils. A parsing failure is recorded in invalid rather than thrown.
 */
package de.norrebex.joinr.api.models;

import android.text.TextUtils;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.utils.DateUtils;
import de.norrebex.joinr.utils.Logr;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Feed implements Serializable {

    private String id;
    private String updated_at;
    private String created_at;
    private String category;
    private String kind;
    private String headline;
    private String additionalContent;
    private String imageUrl;
    private String origin;
    private boolean itemPublic;
    /**
     * The inverse of the valid flag used by other models: false by default, and set to true when
     * parsing throws.
     */
    private boolean invalid = false;

    public Feed(JSONObject dataObject) {
        // _id, the timestamps, origin and public are read with the non-Safe helpers; the nested
        // item_type and content values go through the Safe ones. Fields assigned before an
        // exception keep their values.
        try {

            this.id = API.getJSONString(dataObject, "_id");
            this.updated_at = API.getJSONString(dataObject, "updated_at");
            this.created_at = API.getJSONString(dataObject, "created_at");
            this.category 	= API.getJSONStringSafe(API.getJSONObjectSafe(dataObject, "item_type"), "category");
            this.kind 	    = API.getJSONStringSafe(API.getJSONObjectSafe(dataObject, "item_type"), "kind");

            this.headline   = API.getJSONStringSafe(API.getJSONObjectSafe(dataObject, "content"), "headline");
            this.additionalContent   = API.getJSONStringSafe(API.getJSONObjectSafe(dataObject, "content"), "additional_content");
            this.imageUrl   = API.getJSONStringSafe(dataObject, "content_image_url");
            this.origin     = API.getJSONString(dataObject, "origin");
            this.itemPublic = API.getJSONBoolean(dataObject, "public");

        } catch (Exception e) {

            Logr.e(getClass().getName(), e.getLocalizedMessage());

            invalid = true;
        }

    }

    public String getId() {
        return id;
    }

    public String getCategoryString() {
        return category;
    }

    public FeedCategory getCategory() {
        // Converted from the stored string on every call. The result is null when the category is
        // empty or unrecognised.
        return FeedCategory.getFromDescription(getCategoryString());
    }

    public String getKindString() {
        return kind;
    }

    public FeedKind getKind() {
        // Converted on every call, with the same null result for an empty or unrecognised kind.
        return FeedKind.getFromDescription(getKindString());
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public Date getUpdatedAtDate() {
        return DateUtils.getDateFromUTCTimeString(updated_at);
    }

    public String getCreated_at() {
        return created_at;
    }

    public Date getCreatedAtDate() {
        return DateUtils.getDateFromUTCTimeString(created_at);
    }

    public String getHeadline() {
        return headline;
    }

    public String getAdditionalContent() {
        return additionalContent;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isItemPublic() {
        return itemPublic;
    }

    public boolean isInvalid() {
        return invalid;
    }



    public enum FeedCategory {
        GROUP, SOCIAL, NEWS;

        /**
         * Case-insensitive match. Null, empty or unknown input gives null; for example "Social"
         * gives SOCIAL and "sports" gives null.
         */
        public static FeedCategory getFromDescription(String description) {
            if(TextUtils.isEmpty(description)) {
                return null;
            } else if(description.equalsIgnoreCase("group")) {
                return GROUP;
            } else if(description.equalsIgnoreCase("social")) {
                return SOCIAL;
            } else if(description.equalsIgnoreCase("news")) {
                return NEWS;
            } else {
                return null;
            }
        }
    }

    public enum FeedKind {
        LEFT, JOINED, UPDATED, STATE, NEARBY, REGISTERED, RELEASENOTE, GENERAL, ANNOUNCEMENT;

        /**
         * Follows the same rule as FeedCategory: "RELEASENOTE" and "releaseNote" both give
         * RELEASENOTE, while "release_note" gives null.
         */
        public static FeedKind getFromDescription(String description) {
            if(TextUtils.isEmpty(description)) {
                return null;
            } else if(description.equalsIgnoreCase("left")) {
                return LEFT;
            } else if(description.equalsIgnoreCase("joined")) {
                return JOINED;
            } else if(description.equalsIgnoreCase("updated")) {
                return UPDATED;
            } else if(description.equalsIgnoreCase("state")) {
                return STATE;
            } else if(description.equalsIgnoreCase("nearby")) {
                return NEARBY;
            } else if(description.equalsIgnoreCase("registered")) {
                return REGISTERED;
            } else if(description.equalsIgnoreCase("releasenote")) {
                return RELEASENOTE;
            } else if(description.equalsIgnoreCase("general")) {
                return GENERAL;
            } else if(description.equalsIgnoreCase("announcement")) {
                return ANNOUNCEMENT;
            } else {
                return null;
            }
        }
    }
}
