/*
 * Chooses the first screen at start-up. It first runs a one-time check that logs out a stored
 * Facebook session. A user whose session is valid then goes to TabActivity after a short delay,
 * and anyone else goes straight to GetStartedActivity. Because the one-time logout runs before
 * init, a session it clears already counts as invalid.
 */
package de.norrebex.joinr.activities.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;

import com.facebook.login.LoginManager;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.utils.SessionCompat;

public class SplashActivity extends EasyContextActivity {
    /**
     * Passed to TabActivity as the "forwardIntent" extra.
     */
    private Intent mForwardIntent = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handleFacebookFix20170831();
        init();
    }

    private void init(){
        if(SessionCompat.isCurrentSessionValid()){
            loginCurrentUser();

        } else {
            startActivity(new Intent(mContext, GetStartedActivity.class));
            finish();
        }
    }

    private void loginCurrentUser() {
        // A single 500 ms countdown keeps the splash layout visible briefly. Only onFinish acts.
        new CountDownTimer(500, 500) {
            @Override public void onTick(long millisUntilFinished) { }
            @Override public void onFinish() {
                startActivity(new Intent(mContext, TabActivity.class)
                        .putExtra("forwardIntent", mForwardIntent));
                finish();
            }
        }.start();
    }

    /**
     * Returns true only the first time an identifier is seen, storing it as true in the private
     * "joinr_updates" preferences so later launches get false. A preferences failure also returns
     * false, so the step is skipped.
     */
    private boolean handleUpdate(String identifier) {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "joinr_updates", MODE_PRIVATE);
            if (!prefs.getBoolean(identifier, false)) {
                prefs.edit().putBoolean(identifier, true).apply();
                return true;
            }
        } catch(Exception ignored) { }

        return false;
    }

    private void handleFacebookFix20170831() {
        // Only Facebook-logged-in users are affected, and only on the first launch that reaches
        // this check.
        if(handleUpdate("facebookFix20170831")) {
            if(SessionCompat.isCurrentUserFacebookLogin()){
                LoginManager.getInstance().logOut();
                SessionCompat.logoutCurrentUser();
            }
        }
    }
}
