/*
 * Receives the result of the password reset request sent from LoginWithLinkActivity's form. Both
 * outcomes first dismiss and clear the activity's loading dialog on the main thread. Success opens
 * TabActivity with a slide transition and finishes the login screen. Failure shows an alert and
 * leaves the form open for another attempt.
 */
package de.norrebex.joinr.activities.login;

import android.content.Intent;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.utils.DialogUtils;

class PasswordResetLoginCallback implements API.ApiCallback3 {
    final LoginWithLinkActivity activity;
    PasswordResetLoginCallback(LoginWithLinkActivity a) {
        activity = a;
    }

    @Override
    public void onSuccess(int statusCode) {
        final PasswordResetLoginCallback local = this;
        activity.runOnUiThread(() -> {
            if(local.activity.mLoadingDialog != null){
                local.activity.mLoadingDialog.dismiss();
                local.activity.mLoadingDialog = null;
            }
            try {
                local.activity.startActivity(new Intent(local.activity.mContext, TabActivity.class));
                // Must follow startActivity to apply the slide animation to that transition. Any
                // exception in this block is swallowed, leaving the activity open.
                local.activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                local.activity.finish();
            } catch(Exception ignored) { }
        });
    }

    @Override
    public void onFailure(ApiErrorType apiErrorType, int statusCode) {
        final PasswordResetLoginCallback local = this;
        activity.runOnUiThread(() -> {
            if(local.activity.mLoadingDialog != null){
                local.activity.mLoadingDialog.dismiss();
                local.activity.mLoadingDialog = null;
            }
            if(statusCode == 404){
                // A 404 gets the reset-specific message. Any other status shows the default alert.
                DialogUtils.showAlertDialog(local.activity.mContext, R.string.login_forgot_password_login_404);
            } else {
                DialogUtils.showDefaultAlertDialog(local.activity.mContext);
            }
        });
    }
}
