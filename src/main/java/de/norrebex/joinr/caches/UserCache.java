/*
 * Stores the current user only in preferences as a JSON string, with no copy in memory; every
 * getUser reads the preference and parses a new User.
 */
package de.norrebex.joinr.caches;

import android.support.annotation.Nullable;

import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.utils.Preferences;

import org.json.JSONObject;

public class UserCache {
    private static UserCache instance;
    private String PREF_KEY_USER = "de.norrebex.joinr.caches.UserCache.USER";

    private UserCache() {
    }

    public static UserCache getInstance() {
        if (instance == null) {
            instance = new UserCache();
        }
        return instance;
    }

    public void clearUser() {
        setUser(null);
    }

    public void setUser(@Nullable User user) {
        Preferences.setStringPreference(PREF_KEY_USER, (user != null) ? user.toJSONObject().toString() : null);
    }

    @Nullable
    public User getUser() {
        try {
            // Any exception from reading or parsing, including when nothing is stored, is caught
            // and gives null.
            String str = Preferences.getStringPreference(PREF_KEY_USER);
            return new User(new JSONObject(str));
        } catch (Exception e) {
        }
        return null;
    }
}
