/*
 * Receives the result of a magic-link login request started by LoginWithLinkActivity and drives
 * that activity's UI from it. On success it closes the loading dialog and starts TabActivity with
 * clearTask. On failure it shows an alert, with a specific message for status 404, and dismissing
 * the alert finishes the activity. In both branches, if building the dialog or starting the screen
 * throws, the activity is finished instead.
 */
package de.norrebex.joinr.activities.login;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.StartableIntent;

class MagicLinkLoginCallback implements API.ApiCallback3 {
    final LoginWithLinkActivity activity;
    MagicLinkLoginCallback(LoginWithLinkActivity a) {
        activity = a;
    }

    @Override
    public void onSuccess(int statusCode) {
        final MagicLinkLoginCallback local = this;
        // Posted with runOnUiThread so the dialog and navigation changes run on the main thread.
        activity.runOnUiThread(() -> {
            if (local.activity.mLoadingDialog != null) {
                local.activity.mLoadingDialog.dismiss();
                local.activity.mLoadingDialog = null;
            }

            try {
                new StartableIntent(local.activity.mContext, TabActivity.class)
                        .withForwardAnimation()
                        .clearTask().finishCurrent().startActivity(local.activity.getActivityContext());
            } catch (Exception e) {
                // If starting the tab screen throws, finishing still removes the login screen
                // whose form was hidden.
                local.activity.finish();
            }
        });
    }

    @Override
    public void onFailure(ApiErrorType apiErrorType, int statusCode) {
        if (activity.mLoadingDialog != null) {
            activity.mLoadingDialog.dismiss();
            activity.mLoadingDialog = null;
        }

        final MagicLinkLoginCallback local = this;
        activity.runOnUiThread(() -> {
            DialogDefault dd;
            try {
                // Status 404 gets its own message text. Every other status gets the default alert.
                if (statusCode == 404) {
                    dd = DialogUtils.createAlertDialog(local.activity.mContext,
                            local.activity.getResources().getString(R.string.login_magic_link_login_404), false);
                } else {
                    dd = DialogUtils.createDefaultAlertDialog(local.activity.mContext, false);
                }

                if (dd != null) {
                    // Closes the login screen once the user dismisses the alert. When dd is null,
                    // nothing finishes the activity and it stays open.
                    dd.setOnDismissListener((dialog) -> local.activity.finish());
                }
            } catch (Exception e) {
                local.activity.finish();
            }

        });
    }
}
