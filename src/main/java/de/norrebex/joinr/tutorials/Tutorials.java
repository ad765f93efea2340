/*
 * Holds the tutorial keys and a per-key seen flag in a private SharedPreferences file, plus a map
 * from tutorial group names to headline strings. Each preferences access swallows exceptions. A
 * failed read counts as unseen, and a failed write or reset does nothing. Writes use apply, so
 * later reads see the change at once while saving to disk happens in the background.
 */
package de.norrebex.joinr.tutorials;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.R;

public class Tutorials {

    /**
     * These values are the stored preference keys; changing one makes the flag saved under the old
     * key ignored.
     */
    public static final String HOME_CREATE = "home_create";
    public static final String HOME_JOIN = "home_join";
    public static final String NOTIFICATIONS = "home_notifications";
    public static final String EVENTS = "home_event";
    public static final String INVITES = "home_invites";
    public static final String GROUP_OVERVIEW = "groups_overview";
    public static final String MAP = "groups_map";
    public static final String MEMBER_OVERVIEW = "groups_members";
    public static final String CHAT = "groups_chat";
    public static final String WAYPOINTS = "groups_waypoints";
    public static final String TRACKING = "groups_track";
    public static final String SECRET = "groups_secret";
    public static final String GALLERY = "groups_gallery";
    public static final String SHARE = "groups_share";
    public static final String MAP_DRIVERS = "map_drivers";
    public static final String MAP_ALERTS = "map_alerts";
    public static final String MAP_WAYPOINTS = "map_waypoints";
    public static final String CONTACTS_FAVORITES = "contacts_favorites";
    public static final String DASH_RADIO = "dash_ad";
    public static final String PROFILE_EDIT = "profile_edit";
    /**
     * These group names are matched only by getResourceIdForHeadline and are not in ALL_TUTORIALS.
     */
    public static final String TUTORIAL_GROUP_HOME = "HOME";
    public static final String TUTORIAL_GROUP_CONTACTS = "CONTACTS";
    public static final String TUTORIAL_GROUP_PROFILE = "PROFILE";
    public static final String TUTORIAL_GROUP_GROUPS = "GROUPS";
    public static final String TUTORIAL_GROUP_MAP = "MAP";

    public static int getResourceIdForHeadline(String tutorialId) {
        // Guards the switch, which would throw on a null string. The match is case-sensitive:
        // "MAP" gives the map headline, while "map", null or an unknown id gives the fallback.
        if (!TextUtils.isEmpty(tutorialId)) {
            switch (tutorialId) {
                case TUTORIAL_GROUP_HOME:
                    return R.string.tutorial_headline_home;

                case TUTORIAL_GROUP_PROFILE:
                    return R.string.tutorial_headline_profile;

                case TUTORIAL_GROUP_CONTACTS:
                    return R.string.tutorial_headline_contacts;

                case TUTORIAL_GROUP_MAP:
                    return R.string.tutorial_headline_map;

                case TUTORIAL_GROUP_GROUPS:
                    return R.string.tutorial_headline_groups;
            }
        }

        return R.string.tutorial_headline_fallback;
    }

    /**
     * Lists all twenty per-screen keys declared above, leaving out the five group names.
     */
    private static final String[] ALL_TUTORIALS = new String[]{
            HOME_JOIN, HOME_CREATE,

            CHAT, WAYPOINTS, TRACKING, GALLERY, SHARE, SECRET,

            MAP_DRIVERS, MAP_ALERTS, MAP_WAYPOINTS,

            DASH_RADIO,

            NOTIFICATIONS, EVENTS, PROFILE_EDIT, INVITES, CONTACTS_FAVORITES,

            GROUP_OVERVIEW, MEMBER_OVERVIEW, MAP,
    };

    /**
     * @return The SP or null if an error occurred
     */
    @Nullable
    private static SharedPreferences getSharedPreferences(Context context) {
        try {
            // Uses the application context, so the preferences are not tied to an Activity. A null
            // context throws, and null is returned.
            return context.getApplicationContext().getSharedPreferences("tutorials_checklist", Context.MODE_PRIVATE);
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean hasSeenTutorial(Context context, String tutorial) {
        try {
            // A null preferences object throws here and is caught, so the tutorial reads as
            // unseen.
            return getSharedPreferences(context).getBoolean(tutorial, false);
        } catch (Exception e) {
        }
        return false;
    }

    public static void setHasSeenTutorial(Context context, String tutorial) {
        setHasSeenTutorial(context, tutorial, true);
    }

    public static void resetHasSeenTutorial(Context context, String tutorial) {
        setHasSeenTutorial(context, tutorial, false);
    }

    /**
     * Shared by set and reset; a reset stores false explicitly instead of removing the key.
     */
    private static void setHasSeenTutorial(Context context, String tutorial, boolean hasSeen) {
        try {
            getSharedPreferences(context).edit().putBoolean(tutorial, hasSeen).apply();
        } catch (Exception e) {
        }
    }

    public static void resetAll(Context context) {
        try {
            // Removes every key in this file, so every tutorial triggers again.
            getSharedPreferences(context).edit().clear().apply();
        } catch (Exception e) {
        }
    }
}
