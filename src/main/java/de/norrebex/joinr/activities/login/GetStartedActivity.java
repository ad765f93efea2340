/*
 * Shows the start screen with login and register buttons. A data URI from the launching or a later
 * intent is kept in mData and passed on to whichever screen the user picks, and a banner tells the
 * user to log in while such a URI is present. Back moves the task to the background instead of
 * closing the screen.
 */
package de.norrebex.joinr.activities.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.utils.StartableIntent;
import de.norrebex.joinr.utils.ViewUtils;

public class GetStartedActivity extends EasyContextActivity {

    @BindView(R.id.get_started_login)
    View loginBtn;
    @BindView(R.id.get_started_register)
    View registerBtn;

    @BindView(R.id.login_information_banner)
    View banner;
    @BindView(R.id.login_information_banner_text)
    TextView bannerText;


    @BindView(R.id.environment_switch)
    Switch environmentSwitch;
    @BindView(R.id.environment_switch_layout)
    View environmentSwitchLayout;


    private Uri mData = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        ButterKnife.bind(this);
        init();
        // Runs after init() so the bound views exist before the environment switch is hidden.
        initDebug();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * An intent without data hides the banner but leaves an earlier mData in place, so that URI is
     * still forwarded.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                mData = data;
                showBanner(getResources().getString(R.string.login_banner_info_login_to_access_group));
                return;
            }
        }

        showBanner(null);
    }

    private void showBanner(@Nullable CharSequence text) {

        // Null or empty text hides the banner completely (GONE, so it takes no space).
        if (!TextUtils.isEmpty(text)) {
            bannerText.setText(text);
            banner.setVisibility(View.VISIBLE);
        } else {
            banner.setVisibility(View.GONE);
        }

    }

    private void initDebug() {
        // the environment switch is always hidden
        environmentSwitchLayout.setVisibility(View.GONE);
    }

    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{loginBtn, registerBtn});
    }


    @OnClick(R.id.get_started_login)
    protected void onLoginButtonClick() {
        // mData may be null here, in which case no data is set on the started screen.
        new StartableIntent(mContext, LoginActivity.class)
                .withForwardAnimation()
                .setData(mData)
                .startActivity(this);
    }

    @OnClick(R.id.get_started_register)
    protected void onRegisterButtonClick() {
        new StartableIntent(mContext, RegisterActivity.class)
                .withForwardAnimation()
                .setData(mData)
                .startActivity(this);
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack(false) returns false when this activity is not the root of its task; only
        // then does the default back handling run.
        if (!moveTaskToBack(false)) {
            super.onBackPressed();
        }
    }
}
