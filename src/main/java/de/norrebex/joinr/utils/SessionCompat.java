package de.norrebex.joinr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import de.norrebex.joinr.api.models.Session;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.application.themes.Theme;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.ProfileCache;
import de.norrebex.joinr.caches.UserCache;

import java.util.Date;

import org.json.JSONObject;

/**
 * This class manages the session and account data of the current {@link User}.
 * The session and its data can also be cleared here.
 */
public class SessionCompat {

    private static final String TAG = "SessionCompat";
    /**
     * The session, user and environment live in this file, separate from the default preferences
     * used by Preferences.
     */
    private static final String PREF_NAME = "preferences_session_compat";
    private static final String SESSION = "preferences_session_";
    private static final String USER = "preferences_user_";
    private static final String ENVIRONMENT = "API.environment";

    public static boolean isDebugEnvironment() {
        try {
            return !getPreferences().getBoolean(ENVIRONMENT, true);
        } catch (Exception e) {
            // do nothing
        }

        return false;
    }

    public static boolean isProductionEnvironment() {
        return !isDebugEnvironment();
    }

    /**
     * A stored true means production. clearCurrentSession rewrites this value after wiping the
     * file.
     */
    public static void setEnvironment(boolean productionEnvironment) {
        try {
            getEditor().putBoolean(ENVIRONMENT, productionEnvironment).commit();
        } catch (Exception e) {
            // do nothing
        }
    }

    @Nullable
    private static SharedPreferences getPreferences() {
        return getPreferences(null);
    }

    /**
     * Get default {@link SharedPreferences} that is stored in memory with it's name
     * specified in {@link #PREF_NAME}.
     * @return <class>SharedPreferences</class> with this application's preference name,
     * {@code null} if an exception occurred.
     */
    @Nullable
    private static SharedPreferences getPreferences(Context mContext) {
        // The application context is used so the preferences do not hold on to an activity. A null
        // context falls back to JoinrApp.getContext().
        try {
            if (mContext == null) {
                mContext = JoinrApp.getContext();
            } else {
                mContext = mContext.getApplicationContext();
            }

            return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null if the preferences cannot be obtained. Callers must check for null or catch the
     * exception.
     */
    @Nullable
    private static SharedPreferences.Editor getEditor() {
        try {
            return getPreferences().edit();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This method will invoke the {@link #clearCurrentSession()} method and clear
     * all necessary data like {@link de.norrebex.joinr.api.models.Session} and
     * {@link de.norrebex.joinr.api.models.User}.
     * It will also clear all in-memory collections (that acts as caches).
     */
    public static void logoutCurrentUser() {
        // Clear session and all other user relevant data first
        clearCurrentSession();
        // Clear all system and session independent stored preferences
        Preferences.clearPreferences();
        // Clear all system-buffered data and reset them to a default
        GroupCache.getInstance().clear();
        // The in-memory caches are reset after storage so no user data remains in memory.
        UserCache.getInstance().clearUser();
        ProfileCache.getInstance().setProfilePicture(null);
        // Reset theme to default
        JoinrThemeManager.getInstance().setTheme(Theme.JOINR_DEFAULT);
    }

    /**
     * Deletes all {@link Session} and account related data, except the
     * already set {@link #ENVIRONMENT}.
     */
    public static void clearCurrentSession() {
        try {
            // The environment is read before clear() because clear() also removes it.
            boolean isProduction = isProductionEnvironment();
            // The cached fields are nulled so the getters re-read from the now empty file.
            _userId = null;
            _refreshToken = null;
            _user = null;
            _authToken = null;

            getEditor().clear().commit();

            setEnvironment(isProduction);
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void setCurrentSession(Session session) {
        setCurrentSession(session, false);
    }

    /**
     * This method not only writes the current session and its tokens
     * in shared preferences. It also calls {@link #setCurrentUser(User)}
     * which itself writes this current user into SharedPreferences.
     * An editor will be created and performed to modify and save the data in
     * the SharedPreferences, after session and user data is set in memory.
     *
     * @param session The created session
     * @param isResume if {@code true}, the last login date is not updated
     */
    public static void setCurrentSession(Session session, boolean isResume) {
        if (!isResume) {
            Preferences.applyStringPreference(Preferences.ACCOUNT_LAST_LOGIN, DateUtils.getUTCTimeString(new Date()));
        }

        // The editor may be null. The tokens are still kept in memory below, just not stored.
        final SharedPreferences.Editor editor = getEditor();

        _authToken = session.getAuthToken();
        _refreshToken = session.getRefreshToken();
        if (editor != null) {
            editor.putString(SESSION + "auth_token", session.getAuthToken());
            editor.putString(SESSION + "refresh_token", session.getRefreshToken());

            // setCurrentUser commits its own editor first; the tokens are written by the commit
            // that follows. A null user throws.
            setCurrentUser(session.getUser());

            editor.commit();
        }
    }

    /**
     * Memory is updated before storage, so the user stays available even when the editor is null.
     */
    public static void setCurrentUser(User user) {
        _userId = user.getId();
        _user = user;

        final SharedPreferences.Editor editor = getEditor();

        if (editor != null) {
            // The key becomes "preferences_user__id", which getCurrentUserID reads as a literal.
            // Keep the two in sync.
            editor.putString(USER + "_id", user.getId());
            editor.putString(USER + "json", user.toJSONObject().toString());
            editor.commit();
        }
    }

    private static String _userId;
    private static User _user;

    /**
     * A missing or unreadable JSON gives null. Because _user stays null, the next call tries the
     * file again.
     */
    @Nullable
    public static User getCurrentUser() {
        if (_user != null) {
            return _user;
        }

        final SharedPreferences preferences = getPreferences();
        User user = null;

        if (preferences != null) {
            try {
                user = new User(new JSONObject(preferences.getString(USER + "json", null)));
            } catch (Exception e) {
                // do nothing
            }
        }

        _user = user;

        return _user;
    }

    @NonNull
    public static String getCurrentUserID() {
        try {
            if (_userId == null) {
                _userId = getPreferences().getString("preferences_user__id", "");
            }

            return _userId;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isCurrentUserFacebookLogin() {
        User currentUser = getCurrentUser();
        return currentUser != null && currentUser.isValid() && currentUser.isFacebookAccount();
    }

    public static boolean isCurrentUserTwitterLogin() {
        User currentUser = getCurrentUser();
        return currentUser != null && currentUser.isValid() && currentUser.isTwitterAccount();
    }

    private static boolean isFacebookTokenValid() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired() && !TextUtils.isEmpty(accessToken.getToken());
    }

    private static boolean isTwitterTokenValid() {
        try {
            TwitterSession session = Twitter.getSessionManager().getActiveSession();
            TwitterAuthToken authToken = session.getAuthToken();
            return !authToken.isExpired() && !TextUtils.isEmpty(authToken.token) && !TextUtils.isEmpty(authToken.secret);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks run in order: both tokens, then the stored user, then the provider token. An account
     * that is neither Facebook nor Twitter is valid only as an e-mail account.
     */
    public static boolean isCurrentSessionValid() {
        if (TextUtils.isEmpty(getAuthToken()) ||
                TextUtils.isEmpty(getRefreshToken())) {
            return false;
        }

        User currentUser = getCurrentUser();
        if (currentUser == null || !currentUser.isValid()) {
            return false;
        }

        if (currentUser.isFacebookAccount()) {
            return isFacebookTokenValid();
        }

        if (currentUser.isTwitterAccount()) {
            return isTwitterTokenValid();
        }

        // E-Mail only
        return currentUser.isEmailAccount();
    }

    private static String _authToken;

    @NonNull
    public static String getAuthToken() {
        return getAuthToken(null);
    }

    /**
     * The context is used only on the first read; later calls return the cached value. A missing
     * token is cached as "" until setCurrentSession or clearCurrentSession resets it.
     */
    @NonNull
    public static String getAuthToken(Context mContext) {
        try {
            if (_authToken == null) {
                // This literal equals SESSION + "auth_token", the key written by
                // setCurrentSession.
                _authToken = getPreferences(mContext).getString("preferences_session_auth_token", "");
            }

            return _authToken;
        } catch (Exception e) {
            return "";
        }
    }

    private static String _refreshToken;

    @NonNull
    public static String getRefreshToken() {
        try {
            if (_refreshToken == null) {
                // This literal equals SESSION + "refresh_token". A missing value is cached as "".
                _refreshToken = getPreferences().getString("preferences_session_refresh_token", "");
            }

            return _refreshToken;
        } catch (Exception e) {
            return "";
        }
    }

}
