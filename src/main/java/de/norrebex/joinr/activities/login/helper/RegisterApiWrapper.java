package de.norrebex.joinr.activities.login.helper;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.Nullable;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.IntentDataConstants;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.groups.overview.GroupTileOverviewActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.AuthAPI;
import de.norrebex.joinr.api.DevicesAPI;
import de.norrebex.joinr.api.TutorialsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.StartableIntent;

import java.util.List;

/**
 * Email login and registration for LoginActivity and RegisterActivity. AuthAPI stores the new
 * session; this class maps failures to dialogs and, on success, loads the user's resources and
 * opens the main screen, or the group of the deep link the user came with.
 */
public class RegisterApiWrapper {

    public interface ACallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * onFinished runs on the UI thread once the request is answered, success or not.
     */
    public static void loginEmail(final Activity activity, final Runnable onFinished, @Nullable final Uri data, final String email, String password) {
        AuthAPI.requestUserLoginEmail(email, password, new API.ApiCallback() {
            @Override
            public void onSuccess() {
                activity.runOnUiThread(() -> {
                    onFinished.run();
                    onLoggedIn(activity, data);
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                activity.runOnUiThread(() -> {
                    onFinished.run();
                    showErrorDialog(activity, errorType, email);
                });
            }
        });
    }

    public static void registerEmail(final Activity activity, String name, final String email, String password, @Nullable List<String> activityTypes, final ACallback callback, @Nullable final Uri data) {
        AuthAPI.requestUserRegistration(name, email, password, activityTypes, new API.ApiCallback() {
            @Override
            public void onSuccess() {
                activity.runOnUiThread(() -> {
                    callback.onSuccess();
                    onLoggedIn(activity, data);
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                activity.runOnUiThread(() -> {
                    callback.onFailure();
                    showErrorDialog(activity, errorType, email);
                });
            }
        });
    }

    /**
     * The steps after any login (email, registration, Facebook, Twitter): leave the login screens
     * for good. The main screen loads contacts and groups, registers this device and preloads the
     * tutorials when it opens; a group link skips it, so these steps run here.
     */
    static void onLoggedIn(Activity activity, @Nullable Uri data) {
        StartableIntent intent;
        if (isGroupDeepLink(data)) {
            // the user came with a group link: open that group
            ResourceHandler.getInstance().initLogin();
            DevicesAPI.postDeviceData(activity);
            TutorialsAPI.preloadJoinrTutorials();
            intent = new StartableIntent(activity, GroupTileOverviewActivity.class).setData(data);
        } else {
            intent = new StartableIntent(activity, TabActivity.class);
        }
        intent.clearTask().finishCurrent().withForwardAnimation().startActivity(activity);
    }

    private static boolean isGroupDeepLink(@Nullable Uri data) {
        return data != null
                && IntentDataConstants.schemeMatches(data.getScheme())
                && IntentDataConstants.isMatchingHostShow(data.getHost())
                && IntentDataConstants.isMatchingPrefixGroups(data.getPath());
    }

    private static void showErrorDialog(Activity activity, ApiErrorType errorType, String email) {
        switch (errorType) {
            case ERROR_MISSING_PARAMS:
                DialogUtils.showAlertDialog(activity, R.string.toast_text);
                break;
            case ERROR_INVALID_PARAMS:
                DialogUtils.showAlertDialog(activity, activity.getString(R.string.alert_login_email_fail_email_invalid, email));
                break;
            case ERROR_INVALID_LOGIN:
            case ERROR_NOT_FOUND:
                DialogUtils.showAlertDialog(activity, R.string.alert_login_email_fail_wrong_credentials);
                break;
            case ERROR_ALREADY_EXISTS:
            case ERROR_CONFLICT:
                DialogUtils.showAlertDialog(activity, activity.getString(R.string.alert_login_email_fail_email_taken, email));
                break;
            case ERROR_NO_CONNECTION:
                DialogUtils.showNoConnectionAlertDialog(activity);
                break;
            case ERROR_TIMEOUT:
                DialogUtils.showTimeoutAlertDialog(activity);
                break;
            default:
                DialogUtils.showDefaultAlertDialog(activity);
                break;
        }
    }
}
