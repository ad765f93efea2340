/*
 * Handles an incoming link Uri that is either a password reset or a one-tap magic login, reads its
 * token query parameter and picks the screen path by link type. For a magic link it hides the
 * password form and sends the token straight to AuthAPI with a MagicLinkLoginCallback. For a reset
 * link the form stays visible, and onLoginPopupClick validates the new password and sends it with
 * the token through a PasswordResetLoginCallback. Both callbacks reach back into this activity's
 * mLoadingDialog. Both back routes replace this screen with GetStartedActivity.
 */
package de.norrebex.joinr.activities.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.IntentDataConstants;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.activities.settings.helpers.JoinrAccountManager;
import de.norrebex.joinr.api.AuthAPI;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.StartableIntent;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class LoginWithLinkActivity extends EasyContextActivity {
    @BindView(R.id.login_back_button) View backButton;
    @BindView(R.id.login_user_email_txt) TextView emailTxt;
    @BindView(R.id.login_pw_et) EditText pwEt;
    @BindView(R.id.login_pw_confirm_et) EditText pwConfirmEt;
    @BindView(R.id.login_popup_btn) LoadingAnimationButton loginButtonPopup;

    /**
     * Package-visible so the two callback classes can dismiss it and reset it to null when a
     * request ends.
     */
    ProgressDialog mLoadingDialog;

    private Uri mData = null;
    /**
     * Token from the current link. It stays null when the link has no token or parsing fails, and
     * the AuthAPI request then receives null.
     */
    private String mToken = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_link);

        ButterKnife.bind(this);

        init();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link opened while this activity already exists arrives here and is processed the same
        // way, replacing the stored Uri and token.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            mData = intent.getData();
            // Cleared first so a token from an earlier intent cannot carry over when the new Uri
            // has none or fails to parse.
            mToken = null;
            try {
                mToken = mData.getQueryParameter("token");
            } catch (Exception e) { }

            try {
                // Runs for every link with data, before its type is checked. Any exception is
                // ignored so the type checks below still run.
                JoinrAccountManager.handleMagicLinkUri(getActivityContext(), mData);
            } catch (Exception e) { }

            // The reset check runs first, so a Uri matching both patterns is treated as a password
            // reset. A reset link changes no views and waits for the user to submit a new
            // password.
            if (IntentDataConstants.isMatchingPasswordResetLink(mData)) {
                Logr.e("TEST", "password reset link");
            } else if (IntentDataConstants.isMatchingMagicLoginLink(mData)) {
                Logr.e("TEST", "magic login link");

                final LoginWithLinkActivity activity = this;
                runOnUiThread(() -> {
                    // Hiding the back button and the form leaves only the loading dialog while the
                    // token login runs. The callback then navigates away or finishes.
                    activity.backButton.setVisibility(View.GONE);
                    activity.pwEt.setVisibility(View.GONE);
                    activity.pwConfirmEt.setVisibility(View.GONE);
                    activity.loginButtonPopup.setVisibility(View.GONE);

                    activity.mLoadingDialog = DialogUtils.createLoadingAnimationDialog(activity.mContext);
                    AuthAPI.requestMagicLinkLogin(activity.mToken, new MagicLinkLoginCallback(activity));
                });
            }
        }
    }

    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{backButton});

        pwEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pwConfirmEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pwConfirmEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_GO or the raw action id 10 on the confirmation field submits the form
                // as if the button were pressed. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == 10) {
                    onLoginPopupClick();
                    return true;
                }
                return false;
            }
        });
    }

    @OnClick(R.id.login_popup_btn)
    protected void onLoginPopupClick() {
        hideKeyboard();

        if(!isConnected(true)){
            return;
        }

        // Both entries are trimmed, so spaces around a password are dropped before comparing and
        // length-checking.
        final String pw = pwEt.getText().toString().trim();
        final String pwConfirm = pwConfirmEt.getText().toString().trim();

        // Checks run in order and stop at the first failure: empty field, then mismatch, then
        // fewer than 6 characters. For example, "  abc12 " in both fields trims to "abc12", passes
        // the match and fails the length check.
        if(pw.isEmpty() || pwConfirm.isEmpty()){
            DialogUtils.showAlertDialog(mContext, getString(R.string.toast_text));

        } else if(!pw.equals(pwConfirm)){
            DialogUtils.showAlertDialog(mContext, getString(R.string.toast_pw_check));

        } else if(pw.length() < 6){
            DialogUtils.showAlertDialog(mContext, getString(R.string.toast_pw));

        } else {
            // The dialog is stored before the request so PasswordResetLoginCallback can dismiss it
            // on either outcome.
            mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mContext);
            AuthAPI.requestResetPasswordLogin(mToken, pw, new PasswordResetLoginCallback(this));
        }
    }

    @OnClick(R.id.login_back_button)
    protected void onBackButtonClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Starts GetStartedActivity with a back animation and finishes this activity. The system
        // back key and the on-screen back button therefore both lead to that screen.
        new StartableIntent(mContext, GetStartedActivity.class)
                .withBackAnimation().finishCurrent().startActivity(this);
    }
}
