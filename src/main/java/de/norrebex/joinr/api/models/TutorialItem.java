package de.norrebex.joinr.api.models;

import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One page of a tutorial: an element of the server's "items" array. Kept as plain fields, so that
 * RealmTutorial can store it with Gson and AppTutorial can hand it on in an Intent.
 */
public class TutorialItem implements Serializable {

    private String image;
    private String title;
    private String description;

    /**
     * Returns null for an item without a title and a description, which the callers skip.
     */
    @Nullable
    public static TutorialItem parse(JSONObject dataObject) {
        TutorialItem item = new TutorialItem();
        item.image = API.getJSONStringSafe(dataObject, "image");
        item.title = API.getJSONStringSafe(dataObject, "title");
        item.description = API.getJSONStringSafe(dataObject, "description");
        return item.title == null && item.description == null ? null : item;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
