/*
 * Handles login by email and password, plus password reset, magic-link requests and social login.
 * The main button works in two steps: the first tap reveals the password field, the second submits
 * through RegisterApiWrapper. Reset and magic-link requests send the trimmed email to AuthAPI and
 * show their result dialogs on the UI thread. A data URI from the intent is passed to the email
 * login, the social helper and the back navigation, and activity results go to the social helper
 * first.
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
import de.norrebex.joinr.activities.login.helper.RegisterApiWrapper;
import de.norrebex.joinr.activities.login.helper.SocialLoginHelper;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.AuthAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.StartableIntent;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.views.LoadingAnimationButton;

public class LoginActivity extends EasyContextActivity {

    @BindView(R.id.login_back_button)
    View backButton;
    @BindView(R.id.login_email_et)
    EditText emailEt;
    @BindView(R.id.login_pw_et)
    EditText pwEt;
    @BindView(R.id.login_popup_btn)
    LoadingAnimationButton loginButtonPopup;
    @BindView(R.id.login_magic_link_popup_btn_card)
    View magicLinkButton;
    @BindView(R.id.login_forgot_password)
    View forgotPasswordButton;
    @BindView(R.id.login_login_fb)
    View fbButton;
    @BindView(R.id.login_login_tw)
    View twButton;
    ProgressDialog mLoadingDialog;
    private Uri mData = null;
    private SocialLoginHelper mSocialLoginHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        // Must run before init(), because init() builds the social helper from mData.
        handleIntent(getIntent());
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later intent updates mData for the email login and back navigation, but
        // SocialLoginHelper keeps the value it received in init().
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // A new intent without data keeps the earlier mData.
                mData = data;
            }
        }
    }

    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{
                backButton,
                fbButton,
                twButton,
                forgotPasswordButton,
        });

        // The password field starts hidden, so the first tap on the button only reveals it.
        pwEt.setVisibility(View.GONE);
        loginButtonPopup.setButtonText(R.string.login_login_enter_password);

        pwEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pwEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // keyboard "go" action or action id 10 submit the login
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == 10) {
                    // The field is visible when this action fires, so it goes straight to
                    // submitting.
                    onLoginPopupClick();
                    return true;
                }
                return false;
            }
        });

        // The helper receives mData as handleIntent() set it from the starting intent.
        mSocialLoginHelper = new SocialLoginHelper(this, mData);
        mSocialLoginHelper.setupTwitterLoginButton();
        mSocialLoginHelper.setupFacebookLoginButton();
    }

    @OnClick(R.id.login_popup_btn)
    protected void onLoginPopupClick() {

        // First step: reveal the password field, hide the magic-link option and relabel the
        // button; nothing is sent yet.
        if (pwEt.getVisibility() == View.GONE) {

            magicLinkButton.setVisibility(View.GONE);

            pwEt.setVisibility(View.VISIBLE);
            loginButtonPopup.setButtonText(R.string.login_login);
            pwEt.requestFocus();
            return;
        }

        hideKeyboard();

        // Offline means nothing is sent and no loading dialog is shown.
        if (!isConnected(true)) {
            return;
        }

        mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mContext);
        String email = emailEt.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are never sent.
        String pw = pwEt.getText().toString().trim();
        // The lambda only dismisses the loading dialog; mData goes with the credentials to the
        // login call.
        RegisterApiWrapper.loginEmail(getActivityContext(),
                () -> {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                },
                mData,
                email, pw);
    }

    @OnClick(R.id.login_forgot_password)
    protected void onForgotPasswordClick() {
        hideKeyboard();

        if (!isConnected(true)) {
            return;
        }

        mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mContext);
        String email = emailEt.getText().toString().trim();
        AuthAPI.requestResetPassword(email, new API.ApiCallback2() {
            @Override
            public void onSuccess() {

                // The API callbacks may run off the main thread, so dialog work is posted with
                // runOnUiThread.
                runOnUiThread(() -> {
                    mLoadingDialog.dismiss();
                    DialogUtils.showSuccessDialog(mContext, getResources().getString(R.string.login_forgot_password_link_has_been_sent));
                });
            }

            @Override
            public void onFailure(ApiErrorType error, int responseCode) {
                runOnUiThread(() -> {
                    mLoadingDialog.dismiss();

                    // A 404 gets its own message; every other failure shows the default alert.
                    if (responseCode == 404) {
                        DialogUtils.showAlertDialog(mContext, R.string.login_forgot_password_404);
                    } else {
                        DialogUtils.showDefaultAlertDialog(mContext);
                    }
                });
            }
        });
    }

    @OnClick(R.id.login_magic_link_popup_btn)
    protected void onRequestMagicLinkClick() {

        hideKeyboard();

        if (!isConnected(true)) {
            return;
        }

        mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mContext);
        String email = emailEt.getText().toString().trim();
        AuthAPI.requestMagicLink(email, new API.ApiCallback2() {
            @Override
            public void onSuccess() {

                runOnUiThread(() -> {
                    mLoadingDialog.dismiss();
                    DialogUtils.showSuccessDialog(mContext, getResources().getString(R.string.login_magic_link_has_been_sent));
                });
            }

            @Override
            public void onFailure(ApiErrorType error, int responseCode) {
                runOnUiThread(() -> {
                    mLoadingDialog.dismiss();

                    // The magic-link request reuses the forgot-password message for a 404.
                    if (responseCode == 404) {
                        DialogUtils.showAlertDialog(mContext, R.string.login_forgot_password_404);
                    } else {
                        DialogUtils.showDefaultAlertDialog(mContext);
                    }
                });
            }
        });
    }


    @OnClick(R.id.login_login_tw)
    protected void onTwitterLoginClick() {
        mSocialLoginHelper.onTwitterLoginClick();
    }

    @OnClick(R.id.login_login_fb)
    protected void onFacebookLoginClick() {
        mSocialLoginHelper.onFacebookLoginClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true when it handled the result; only otherwise does the default
        // handling run.
        if (!mSocialLoginHelper.dispatchOnActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.login_back_button)
    protected void onBackButtonClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to GetStartedActivity and passes mData with it, so that screen keeps
        // the link and its banner.
        new StartableIntent(mContext, GetStartedActivity.class)
                .withBackAnimation()
                .setData(mData)
                .clearTop()
                .startActivity(this);
    }
}
