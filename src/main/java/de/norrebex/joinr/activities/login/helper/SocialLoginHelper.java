/*
 * The setup methods create the provider clients that the click methods and
 * dispatchOnActivityResult then use, so each setup must run before its button is clicked, and the
 * activity must pass its onActivityResult calls to dispatchOnActivityResult for either sign-in to
 * finish. Both providers hand their token to AuthAPI with the one shared mLoginCallback, which
 * closes the loading dialog and then continues through RegisterApiWrapper.onLoggedIn or shows an
 * error. At most one loading dialog is open at a time.
 */
package de.norrebex.joinr.activities.login.helper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.AuthAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Facebook and Twitter login for LoginActivity and RegisterActivity. The provider's sign-in gives
 * a token, the token is sent to AuthAPI, which stores the session; then the same steps follow as
 * after an email login (RegisterApiWrapper.onLoggedIn).
 */
public class SocialLoginHelper {

    /**
     * Used for the connection check, the providers' sign-in screens, the dialogs and to get back
     * onto the UI thread.
     */
    private final EasyContextActivity mActivity;
    /**
     * The deep link the user came with, handed unchanged to onLoggedIn after a successful login.
     */
    @Nullable private final Uri mData;

    /**
     * Null until setupFacebookLoginButton runs; while null, results are not checked for Facebook.
     */
    private CallbackManager mFacebookCallbackManager;
    private TwitterAuthClient mTwitterAuthClient;
    /**
     * The open loading dialog, or null; set by showLoading and cleared by dismissLoading.
     */
    private ProgressDialog mLoadingDialog;

    public SocialLoginHelper(EasyContextActivity activity, @Nullable Uri data) {
        this.mActivity = activity;
        this.mData = data;
    }

    public void setupTwitterLoginButton() {
        mTwitterAuthClient = new TwitterAuthClient();
    }

    /**
     * The Facebook sign-in answers through dispatchOnActivityResult into this callback.
     */
    public void setupFacebookLoginButton() {
        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The dialog appears before the request, so it covers the whole time until
                // mLoginCallback answers.
                showLoading();
                AuthAPI.requestUserLoginFacebook(loginResult.getAccessToken().getToken(), null, mLoginCallback);
            }

            @Override
            public void onCancel() {
                // A cancel only logs; no dialog is shown.
                Logr.e("LOGIN_FACEBOOK", "canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Logr.e("LOGIN_FACEBOOK", "error: " + error.getLocalizedMessage());
                DialogUtils.showDefaultAlertDialog(mActivity);
            }
        });
    }

    public void onTwitterLoginClick() {
        // Without a connection the sign-in is not started.
        if (!mActivity.isConnected(true)) {
            return;
        }

        // Twitter's answer arrives through dispatchOnActivityResult, which hands it to this
        // client.
        mTwitterAuthClient.authorize(mActivity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // the same names ContactsAPI sends for a Twitter user
                TwitterAuthToken authToken = result.data.getAuthToken();
                Map<String, String> parameters = new HashMap<>();
                parameters.put("twitter_token", authToken.token);
                parameters.put("twitter_secret", authToken.secret);

                showLoading();
                AuthAPI.requestUserLoginTwitter(parameters, null, mLoginCallback);
            }

            @Override
            public void failure(TwitterException exception) {
                Logr.e("LOGIN_TWITTER", "error: " + exception.getLocalizedMessage());
                DialogUtils.showDefaultAlertDialog(mActivity);
            }
        });
    }

    public void onFacebookLoginClick() {
        if (!mActivity.isConnected(true)) {
            return;
        }

        // These read permissions are asked for; the answer reaches the callback registered in
        // setupFacebookLoginButton.
        LoginManager.getInstance().logInWithReadPermissions(mActivity,
                Arrays.asList("public_profile", "email", "user_friends"));
    }

    /**
     * @return true if the result belonged to the Facebook or Twitter sign-in
     */
    public boolean dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook's manager is asked first and reports whether the result was its own.
        if (mFacebookCallbackManager != null && mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        // Twitter's result is recognised only by the client's request code.
        if (mTwitterAuthClient != null && requestCode == mTwitterAuthClient.getRequestCode()) {
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    private final API.ApiCallback3 mLoginCallback = new API.ApiCallback3() {
        @Override
        public void onSuccess(int responseCode) {
            // Both answers move to the UI thread before touching dialogs; the response code is not
            // used.
            mActivity.runOnUiThread(() -> {
                dismissLoading();
                RegisterApiWrapper.onLoggedIn(mActivity, mData);
            });
        }

        @Override
        public void onFailure(ApiErrorType errorType, int responseCode) {
            mActivity.runOnUiThread(() -> {
                dismissLoading();
                // the provider's sign-in is of no use without a session
                LoginManager.getInstance().logOut();

                // Only a missing connection gets its own message; every other error shows the
                // default dialog.
                if (errorType == ApiErrorType.ERROR_NO_CONNECTION) {
                    DialogUtils.showNoConnectionAlertDialog(mActivity);
                } else {
                    DialogUtils.showDefaultAlertDialog(mActivity);
                }
            });
        }
    };

    private void showLoading() {
        // Closing a dialog that is still open first keeps a repeated sign-in from leaving the
        // earlier one on screen with no reference left to close it.
        dismissLoading();
        mLoadingDialog = DialogUtils.createLoadingAnimationDialog(mActivity);
    }

    private void dismissLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
}
