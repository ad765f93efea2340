/*
 * Each action starts from a dialog. Server requests run under a loading dialog; their answers are
 * moved to the UI thread, the loading dialog is dismissed, and then either logout runs or an error
 * is shown through showErrorDialog. logout is the shared end of a confirmed logout, a deleted
 * account and a magic link that arrives while someone is logged in; only the last skips opening
 * GetStartedActivity. All methods are static and keep no state.
 */
package de.norrebex.joinr.activities.settings.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.login.LoginManager;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.IntentDataConstants;
import de.norrebex.joinr.activities.login.GetStartedActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.dialogs.ChangePasswordDialog;
import de.norrebex.joinr.dialogs.DeleteAccountDialog;
import de.norrebex.joinr.dialogs.DialogBase;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.StartableIntent;

/**
 * Account actions of the settings and the side menu: log out, delete the account, change the
 * password. Logging out leaves the group session, closes the live connection, drops the Facebook
 * sign-in, the session and all cached data, and opens GetStartedActivity in a new task.
 */
public class JoinrAccountManager {

    /** Same rule as at registration. */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Logs out only after the user confirms.
     */
    public static void showLogoutDialog(final Activity activity) {
        DialogUtils.createConfirmationDialog(activity, R.string.settings_logout_confirmation,
                R.string.settings_logout, v -> logout(activity, true));
    }

    public static void showDeleteAccountDialog(final Activity activity) {
        DeleteAccountDialog.showDialog(activity).setDialogButtonListener(new DialogBase.OnDialogBaseButtonClickListener() {
            @Override
            public void onButtonYesClick() {
                // Shown before the request and dismissed in both answers.
                final ProgressDialog loading = DialogUtils.createLoadingAnimationDialog(activity);
                UsersAPI.requestUsersMeDelete(SessionCompat.getAuthToken(), new API.ApiCallback2() {
                    @Override
                    public void onSuccess() {
                        activity.runOnUiThread(() -> {
                            dismiss(loading);
                            // Once the server has deleted the account, the local cleanup is the
                            // same as for a manual logout.
                            logout(activity, true);
                        });
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType, int responseCode) {
                        activity.runOnUiThread(() -> {
                            dismiss(loading);
                            // When deletion fails, the account and the local session stay.
                            showErrorDialog(activity, errorType);
                        });
                    }
                });
            }

            @Override
            public void onButtonNoClick() {
                // the account stays
            }
        });
    }

    public static void showChangePasswordDialog(final Activity activity) {
        ChangePasswordDialog.showDialog(activity, new ChangePasswordDialog.OnChangePasswordListener() {
            @Override
            public boolean checkOldPassword(String input) {
                // only the server knows the old password
                return !TextUtils.isEmpty(input);
            }

            @Override
            public boolean checkNewPassword(String input) {
                // Counts characters: "abcde" (5) is rejected and "abcdef" (6) is accepted.
                return input.length() >= MIN_PASSWORD_LENGTH;
            }

            @Override
            public void onOldPasswordWrong() {
                DialogUtils.showAlertDialog(activity, R.string.toast_text);
            }

            @Override
            public void onNewPasswordCriteriaNoMatch() {
                DialogUtils.showAlertDialog(activity, R.string.toast_pw);
            }

            @Override
            public void onRepeatNewPasswordNoMatch() {
                DialogUtils.showAlertDialog(activity, R.string.toast_pw_check);
            }

            @Override
            public void onSetNewPassword(String oldPwd, String newPwd) {
                final ProgressDialog loading = DialogUtils.createLoadingAnimationDialog(activity);
                UsersAPI.requestUsersMeChangePassword(SessionCompat.getAuthToken(), oldPwd, newPwd, new API.ApiCallback2() {
                    @Override
                    public void onSuccess() {
                        activity.runOnUiThread(() -> {
                            dismiss(loading);
                            DialogUtils.showSuccessDialog(activity, activity.getString(R.string.settings_change_password_success));
                        });
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType, int responseCode) {
                        activity.runOnUiThread(() -> {
                            dismiss(loading);
                            // A wrong old password is only known from the server's answer and gets
                            // its own message; other failures use the shared mapping.
                            if (errorType == ApiErrorType.ERROR_OLD_PASSWORD_WRONG) {
                                DialogUtils.showAlertDialog(activity, R.string.settings_change_password_old_wrong);
                            } else {
                                showErrorDialog(activity, errorType);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A magic login or password reset link logs in the user it was sent to. A user still logged in
     * here is logged out first, so none of the former user's data stays behind. Never throws.
     */
    public static void handleMagicLinkUri(Activity activity, Uri uri) {
        // Any exception while matching the link or reading the token is swallowed, so the method
        // always returns normally.
        try {
            // Logs out only for a magic login or password reset link and only when a token is
            // stored; other links, or no one logged in, change nothing.
            if ((IntentDataConstants.isMatchingMagicLoginLink(uri) || IntentDataConstants.isMatchingPasswordResetLink(uri))
                    && !TextUtils.isEmpty(SessionCompat.getAuthToken())) {
                // false: no GetStartedActivity is opened and the current activity is not finished.
                logout(activity, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * openGetStarted is false only for a magic link, where the current screen is kept.
     */
    private static void logout(Activity activity, boolean openGetStarted) {
        GroupSessionHelper groupSession = GroupSessionHelper.getInstance(activity);
        // The group session is switched off and its live connection closed before the session is
        // dropped.
        groupSession.setActive(false, true);
        groupSession.setTcpConnectionActive(false);

        // Facebook's sign-in is dropped on every logout, whichever way the user logged in.
        LoginManager.getInstance().logOut();
        SessionCompat.logoutCurrentUser();
        // Cached data is cleared after the session, so nothing of this user is left for the next
        // one.
        ResourceHandler.getInstance().invalidateCache(activity);

        if (openGetStarted) {
            // Clears the back stack and finishes this activity, the same chain as after a login
            // but with the back animation.
            new StartableIntent(activity, GetStartedActivity.class)
                    .clearTask().finishCurrent().withBackAnimation().startActivity(activity);
        }
    }

    /**
     * Only no connection and timeout get their own dialogs; any other error shows the default one.
     */
    private static void showErrorDialog(Activity activity, ApiErrorType errorType) {
        if (errorType == ApiErrorType.ERROR_NO_CONNECTION) {
            DialogUtils.showNoConnectionAlertDialog(activity);
        } else if (errorType == ApiErrorType.ERROR_TIMEOUT) {
            DialogUtils.showTimeoutAlertDialog(activity);
        } else {
            DialogUtils.showDefaultAlertDialog(activity);
        }
    }

    /**
     * Tolerates a null dialog.
     */
    private static void dismiss(ProgressDialog loading) {
        if (loading != null) {
            loading.dismiss();
        }
    }
}
