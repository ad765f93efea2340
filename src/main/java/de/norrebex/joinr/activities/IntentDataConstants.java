/*
 * Builds and recognises the app's deep-link URLs, picking the show host from JoinrApp.isDebugMode
 * so debug builds get their own host. Each single check on a scheme, host or path prefix returns
 * false for null or empty input, and the link matchers combine these checks on a parsed Uri. Group
 * invitation links use the show host. Password reset and magic login links use the magic host and
 * need a non-empty token query parameter. Exceptions inside the matchers are caught rather than
 * passed on.
 */
package de.norrebex.joinr.activities;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.utils.Logr;

public class IntentDataConstants {

    private static final String INTENT_VIEW_HOST_SHOW = "show.deeplink.example";
    private static final String INTENT_VIEW_HOST_SHOW_DEBUG = "show.debug.deeplink.example";
    private static final String INTENT_VIEW_HOST_MAGIC = "magic.deeplink.example";
    private static final String INTENT_VIEW_SCHEME_HTTP = "http";
    private static final String INTENT_VIEW_SCHEME_HTTPS = "https";
    private static final String INTENT_VIEW_PATH_PREFIX_GROUPS = "/groups";
    private static final String INTENT_VIEW_PATH_PREFIX_PASSWORD_RESET = "/password_reset";
    private static final String INTENT_VIEW_PATH_PREFIX_INVITATION = "/invitation";

    public static String getIntentViewHostShow() {
        // Debug builds use the debug host and other builds the production host, so links made here
        // match isMatchingHostShow in the same build.
        return JoinrApp.isDebugMode() ? INTENT_VIEW_HOST_SHOW_DEBUG : INTENT_VIEW_HOST_SHOW;
    }

    @Nullable
    public static String getPublicGroupDeepLink(@NonNull String groupId) {
        if (!TextUtils.isEmpty(groupId)) {
            return "https://" + IntentDataConstants.getIntentViewHostShow() + INTENT_VIEW_PATH_PREFIX_GROUPS + "/" + groupId;
        }
        return null;
    }

    public static boolean schemeMatches(String scheme) {
        // equals is case-sensitive, so only lowercase "http" and "https" pass.
        return !TextUtils.isEmpty(scheme) &&
                (INTENT_VIEW_SCHEME_HTTP.equals(scheme) || INTENT_VIEW_SCHEME_HTTPS.equals(scheme));
    }

    public static boolean isMatchingHostShow(String host) {
        return JoinrApp.isDebugMode() ? isMatchingHostShowDebug(host) : isMatchingHostShowProd(host);
    }

    /** @noinspection unused*/
    public static boolean isMatchingHostShowWrong(String host) {
        return JoinrApp.isDebugMode() ? isMatchingHostShowProd(host) : isMatchingHostShowDebug(host);
    }

    public static boolean isMatchingHostShowProd(String host) {
        return !TextUtils.isEmpty(host) && INTENT_VIEW_HOST_SHOW.equals(host);
    }

    public static boolean isMatchingHostShowDebug(String host) {
        return !TextUtils.isEmpty(host) && INTENT_VIEW_HOST_SHOW_DEBUG.equals(host);
    }

    public static boolean isMatchingHostMagic(String host) {
        return !TextUtils.isEmpty(host) && INTENT_VIEW_HOST_MAGIC.equals(host);
    }

    public static boolean isMatchingPrefixGroups(String prefix) {
        // This is a plain startsWith check, so "/groupsX" passes as well as "/groups/1".
        return !TextUtils.isEmpty(prefix) && prefix.startsWith(INTENT_VIEW_PATH_PREFIX_GROUPS);
    }

    public static boolean isMatchingPrefixPasswordReset(String prefix) {
        return !TextUtils.isEmpty(prefix) && prefix.startsWith(INTENT_VIEW_PATH_PREFIX_PASSWORD_RESET);
    }

    public static boolean isMatchingGroupInvitationLink(String url) {
        boolean isMatching = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();

                // The scheme, the build's show host and a non-empty path must all hold before the
                // path is inspected.
                if (schemeMatches(scheme) && isMatchingHostShow(host) && !TextUtils.isEmpty(path)) {
                    // For example, "/groups/42/invitation/xyz" starts with /groups and contains
                    // /invitation, so it matches.
                    if (path.startsWith(INTENT_VIEW_PATH_PREFIX_GROUPS) && path.contains(INTENT_VIEW_PATH_PREFIX_INVITATION)) {
                        isMatching = true;
                    }
                    // The indices assume a groups/id/invitation/code layout. In the example, the
                    // segments are [groups, 42, invitation, xyz], which gives 42 and xyz. A
                    // shorter path throws here into the catch below, after isMatching has already
                    // been set.
                    String groupID = uri.getPathSegments().get(1);
                    Logr.e("GROUP_INVITATION", "groupID: " + groupID);
                    String randomCode = uri.getPathSegments().get(3);
                    Logr.e("GROUP_INVITATION", "randomCode: " + randomCode);
                }
            } catch (Exception ignored) {

            }
        }
        return isMatching;
    }

    public static boolean isMatchingPasswordResetLink(String url) {
        try {
            // Any exception from parsing ends in false.
            return isMatchingPasswordResetLink(Uri.parse(url));
        } catch (Exception ignored) {}
        return false;
    }

    public static boolean isMatchingPasswordResetLink(Uri uri) {
        if (uri != null) {
            try {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();
                if (schemeMatches(scheme) && isMatchingHostMagic(host) && isMatchingPrefixPasswordReset(path) && !TextUtils.isEmpty(uri.getQueryParameter("token"))) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    public static boolean isMatchingMagicLoginLink(Uri uri) {
        if (uri != null) {
            try {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();
                if (schemeMatches(scheme) && isMatchingHostMagic(host) && "/".equals(path) && !TextUtils.isEmpty(uri.getQueryParameter("token"))) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }
}
