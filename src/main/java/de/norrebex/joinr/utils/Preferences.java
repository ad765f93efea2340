/*
 * Typed get and set helpers over the app's default SharedPreferences, fetched from
 * JoinrApp.getContext() on every call. Setters use commit(), which writes synchronously and whose
 * result is ignored. applyStringPreference uses apply(), which queues the write. Getters default
 * to "", 0 or false. This is a different file from SessionCompat's private preferences, so
 * clearPreferences does not touch session tokens.
 */
package de.norrebex.joinr.utils;

import android.preference.PreferenceManager;

import de.norrebex.joinr.application.JoinrApp;

public class Preferences {

    /**
     * These timestamps are stored as strings; SessionCompat writes ACCOUNT_LAST_LOGIN with
     * DateUtils.getUTCTimeString.
     */
    public static final String ACCOUNT_LAST_LOGIN = "account_last_login_date";
    public static final String INVITES_LAST_SEEN = "invites_last_seen_date";
    public static final String CHATS_LAST_UPDATED = "date_last_chats_updated";

    public static void setStringPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).edit().putString(key, value).commit();
    }

    public static void applyStringPreference(String key, String value) {
        // Asynchronous variant for callers on the main thread, since commit() would block on disk
        // I/O.
        PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).edit().putString(key, value).apply();
    }

    public static String getStringPreference(String key) {
        return getStringPreference(key, "");
    }

    public static String getStringPreference(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).getString(key, defaultValue);
    }

    public static void setIntPreference(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).edit().putInt(key, value).commit();
    }

    public static int getIntPreference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).getInt(key, 0);
    }

    public static void setLongPreference(String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).edit().putLong(key, value).commit();
    }

    public static long getLongPreference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).getLong(key, 0);
    }

    public static void setBooleanPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).edit().putBoolean(key, value).commit();
    }

    public static boolean getBooleanPreference(String key) {
        try {
            // Reading a key stored with another type throws ClassCastException; only this getter
            // catches it and returns false, while the others propagate.
            return PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).getBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void clearPreference(String key) {
        PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).edit().remove(key).commit();
    }

    /**
     * Removes every key in the default file, including the three constants above;
     * SessionCompat.logoutCurrentUser calls this.
     */
    public static void clearPreferences() {
        try {
            PreferenceManager.getDefaultSharedPreferences(JoinrApp.getContext()).edit().clear().commit();
        } catch (Exception e) {
            // Do nothing
        }
    }

}
