/*
 * String constants shared by the tile code: edit-group names, group names, presentation type
 * names, and the JSON keys that TileDataBinder looks up in a tile's data. They are plain strings,
 * so the values must match the incoming data exactly.
 */
package de.norrebex.joinr.tiles.base;

public class TilesConsts {

    /**
     * Names prefixed with "edit-group"; EDIT_EXISTING_GROUP_GALLERY is a separate value from
     * EDIT_GROUP_GALLERY.
     */
    public static final String EDIT_GROUP_DESCRIPTION = "edit-group-description";
    public static final String EDIT_GROUP_WAY_POINTS = "edit-group-waypoints";
    public static final String EDIT_GROUP_PRIVATE = "edit-group-private";
    public static final String EDIT_GROUP_ACTIVE = "edit-group-active";
    public static final String EDIT_GROUP_NAME = "edit-group-name";
    public static final String EDIT_GROUP_MEMBERS = "edit-group-members";
    public static final String EDIT_GROUP_OWNER = "edit-group-owner";
    public static final String EDIT_GROUP_GALLERY = "edit-group-gallery";
    public static final String EDIT_GROUP_BLUETOOTH = "edit-group-bluetooth";
    public static final String EDIT_EXISTING_GROUP_GALLERY = "edit-existing-group-gallery";

    /**
     * Group entry names; GROUP_BLUETOOTH differs from EDIT_GROUP_BLUETOOTH only by the prefix.
     */
    public static final String GROUP_SHARE = "share";
    public static final String GROUP_INSTAGRAM = "instagram";
    public static final String GROUP_POINTS_FAQ = "points-faq";
    public static final String GROUP_BLUETOOTH = "bluetooth";

    /**
     * Presentation type names; RADIO's value is "dash_player_widget_small", not "radio".
     */
    public static final String IMAGE = "image_presentation";
    public static final String BUTTON = "button_presentation";
    public static final String AD = "ad_presentation";
    public static final String DEBUG = "debug";
    public static final String RADIO = "dash_player_widget_small";

    /**
     * Further group names; the three chat constants have distinct values and must not be swapped.
     */
    public static final String GROUP_MEMBERS = "members";
    public static final String GROUP_CHAT = "chat";
    public static final String GROUP_SMALL_CHAT = "smallChat";
    public static final String GROUP_CHAT_LARGE = "largeChat";
    public static final String GROUP_SECRET = "secret";
    public static final String GROUP_GALLERY = "gallery";
    public static final String GROUP_WAYPOINTS = "waypoints";
    public static final String GROUP_CHARITY = "charity";
    public static final String GROUP_LEADERBOARD = "leaderboard";



    public static final String KEY_IDENTIFIER = "identifier";

    /**
     * Keys that TileDataBinder tries first, each paired with a plain fallback key such as "title",
     * "image" or "icon".
     */
    public static final String KEY_LOCALIZED_STRING_IDENTIFIER = "localized_string_identifier";
    public static final String KEY_BACKGROUND_IMAGE_REMOTE_URL = "background_image_remote_url";
    public static final String KEY_BACKGROUND_IMAGE_LOCAL_NAME = "background_image_local_name";
    public static final String KEY_BUTTON_IMAGE_REMOTE_URL = "button_image_remote_url";
    public static final String KEY_BUTTON_IMAGE_LOCAL_NAME = "button_image_local_name";

    public static final String KEY_CHECKED = "checked";
    public static final String KEY_ADVERTISEMENT_DATA = "advertisement_data";
    public static final String KEY_EXTERNAL_LINK = "external_link";
    public static final String KEY_CAPTION = "caption";
    /**
     * KEY_DISABLED and KEY_ANDROID name nested objects whose values override top-level ones in
     * TileDataBinder.
     */
    public static final String KEY_DISABLED = "disabled";
    public static final String KEY_ANDROID = "android";
    public static final String KEY_SEGUE_IDENTIFIER = "segue_identifier";
    /**
     * Looked up inside android.advertisement_data; KEY_ADVERTISEMENT_TITLE has the same value,
     * "title", as the top-level title fallback, but is read from a different object.
     */
    public static final String KEY_ADVERTISEMENT_TITLE = "title";
    public static final String KEY_ADVERTISEMENT_SUBTITLE = "subtitle";

    public static final String KEY_ITEMS = "items";
    public static final String KEY_SEPARATOR = "separator";
}
