/*
 * Shows the email registration form plus Facebook and Twitter sign-up buttons, and keeps any Uri
 * the activity was opened with. That Uri goes to SocialLoginHelper, to
 * RegisterApiWrapper.registerEmail and back to GetStartedActivity, so link data follows the user
 * through each path. The social buttons delegate to SocialLoginHelper, which also gets the first
 * chance at activity results. The email path validates its inputs locally, then hands the request
 * to RegisterApiWrapper while the button shows a loading state.
 */
package de.norrebex.joinr.activities.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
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
import de.norrebex.joinr.caches.ProfileCache;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.StartableIntent;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.views.LoadingAnimationButton;

import java.util.Locale;

public class RegisterActivity extends EasyContextActivity {
    @BindView(R.id.register_back_button) View backButton;
    @BindView(R.id.register_name_et) EditText nameEt;
    @BindView(R.id.register_email_et) EditText emailEt;
    @BindView(R.id.register_pw_et) EditText passwordEt;
    @BindView(R.id.register_pw_et2) EditText passwordEt2;
    @BindView(R.id.register_popup_btn) LoadingAnimationButton registerButtonPopup;
    @BindView(R.id.login_login_fb) View fbButton;
    @BindView(R.id.login_login_tw) View twButton;

    /**
     * Created in init, so onActivityResult and the social click handlers depend on onCreate having
     * run.
     */
    private SocialLoginHelper mSocialLoginHelper;

    /**
     * Data Uri from the starting intent, or null. It is set once in onCreate and forwarded to
     * every later step.
     */
    private Uri mData = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ButterKnife.bind(this);
        if (getIntent() != null) {
            mData = getIntent().getData();
        }

        init();
    }

    private void init(){
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{backButton, fbButton, twButton});

        passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEt2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // IME_ACTION_GO or the raw action id 10 on the second password field submits the form.
        // Returning true consumes the action.
        passwordEt2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == 10) {
                    onRegisterButtonClick();
                    return true;
                }
                return false;
            }
        });

        // The helper is built after the Uri is read in onCreate, so it sees the same link data the
        // email path uses.
        mSocialLoginHelper = new SocialLoginHelper(this, mData);
        mSocialLoginHelper.setupTwitterLoginButton();
        mSocialLoginHelper.setupFacebookLoginButton();
    }

    /**
     * Twitter Register Button
     */
    @OnClick(R.id.login_login_tw)
    protected void onTwitterLoginClick(){
        mSocialLoginHelper.onTwitterLoginClick();
    }

    /**
     * Facebook Register Button
     */
    @OnClick(R.id.login_login_fb)
    protected void onFacebookLoginClick(){
        mSocialLoginHelper.onFacebookLoginClick();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The helper gets the result first. Only results it reports as unhandled reach the default
        // handling.
        if(!mSocialLoginHelper.dispatchOnActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.register_popup_btn)
    protected void onRegisterButtonClick(){
        final String name = nameEt.getText().toString().trim();
        final String email = emailEt.getText().toString().trim().toLowerCase(Locale.ROOT);
        final String pw = passwordEt.getText().toString().trim();
        final String pwConfirm = passwordEt2.getText().toString().trim();

        // Checks stop at the first failure in this order: any empty field, mismatched passwords, a
        // password under 6 characters, then email format. A badly formed email with a 5-character
        // password therefore reports only the length error.
        if(name.isEmpty() || email.isEmpty() || pw.isEmpty() || pwConfirm.isEmpty()){
            DialogUtils.showAlertDialog(mContext, getString(R.string.toast_text));

        } else if(!pw.equals(pwConfirm)){
            DialogUtils.showAlertDialog(mContext, getString(R.string.toast_pw_check));

        } else if(pw.length() < 6){
            DialogUtils.showAlertDialog(mContext, getString(R.string.toast_pw));

        } else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            // The lowercased email is inserted into the error text through the format placeholder
            // in the string resource.
            DialogUtils.showAlertDialog(mContext, String.format(Locale.getDefault(),
                    getString(R.string.alert_login_email_fail_email_invalid), email));

        } else {
            // The button's loading state is switched off in both callback outcomes. The wrapper
            // also receives this activity and the link Uri.
            registerButtonPopup.setLoading(true);
            RegisterApiWrapper.registerEmail(this, name, email, pw, null, new RegisterApiWrapper.ACallback() {
                @Override
                public void onSuccess() {
                    registerButtonPopup.setLoading(false);
                }

                @Override public void onFailure() {
                    registerButtonPopup.setLoading(false);
                }
            }, mData);
        }
    }

    @OnClick(R.id.register_back_button)
    protected void onBackButtonClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed(){
        // Clears the cached profile picture before leaving. It then returns to GetStartedActivity
        // with the same Uri and clearTop, without calling finish on this screen itself.
        ProfileCache.getInstance().setProfilePicture(null);
        new StartableIntent(mContext, GetStartedActivity.class)
                .withBackAnimation()
                .setData(mData)
                .clearTop().startActivity(this);
    }
}
