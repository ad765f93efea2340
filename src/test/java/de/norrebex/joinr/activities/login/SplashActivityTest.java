/*
 * Checks where the launcher sends the user: with no stored session to GetStartedActivity, and
 * after TestBackend.signUp to TabActivity. nextScreen builds the splash screen, runs the main
 * looper for 600 ms of fake time so work the splash posts with a delay up to then can run, and
 * returns the class of the screen it started.
 */
package de.norrebex.joinr.activities.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.utils.SessionCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The launcher routes by the stored session. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SplashActivityTest {

    private static String nextScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // If nothing was started in that time this is null, and the next line throws a
        // NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutSessionOpensGetStarted() {
        SessionCompat.clearCurrentSession(); // the app keeps the session in a static, which outlives a test
        assertEquals(GetStartedActivity.class.getName(), nextScreen());
    }

    @Test
    public void withValidSessionOpensMainScreen() throws Exception {
        TestBackend.signUp("Splash Rider");
        assertEquals(TabActivity.class.getName(), nextScreen());
    }
}
