package de.norrebex.joinr.application;

/**
 * Compile-time switches and limits. As static final constants they are inlined into the classes
 * that read them, so changing one requires recompiling those classes.
 */
public class JoinrAppFeatures {

    public static final boolean FEATURE_USER_GALLERY = true;
    public static final boolean FEATURE_SAVE_CHANGES_ON_DEMAND = true;
    public static final boolean FEATURE_BLUETOOTH_SHARING_ALLOWED_IN_PRIVATE_GROUPS_ONLY = false;
    public static final boolean FEATURE_MULTIPLE_GROUP_IMAGES = true;
    public static final boolean FEATURE_SHOW_NOTIFICATION_TCP_RECONNECTING = false;

    /**
     * Caps the gallery image count at 5 per user and 15 per group.
     */
    public static final int CONFIG_GALLERY_LIMIT_USER = 5;
    public static final int CONFIG_GALLERY_LIMIT_GROUP = 15;

    public static final int CONFIG_REGISTRATION_PASSWORD_MIN_LENGTH = 6;

    /**
     * 15000 ms is 15 seconds.
     */
    public static final int CONFIG_GPS_TIMEOUT_MILLIS = 15000;

    public static final boolean SUBFEATURE_SHOW_GROUP_IMAGE_IN_GROUP_EDIT_GALLERY = true;
    public static final boolean SUBFEATURE_SHOW_PREVIEW_IMAGE_FIRST = true;

}
