/*
 * Drives the sign-up and log-in screens in Robolectric against the TestBackend server, which setUp
 * starts before each test. Each test builds a screen, fills its fields and presses buttons through
 * TestViews.click. It then either reads the latest dialog message or waits for the next started
 * activity, checking its class, its deep-link data and the session held by SessionCompat. The
 * helpers logIn, fillRegistration and signInWithFacebook do the form and button work. mailedLink
 * fetches a link from the server's outbox for the mail-based flows, and awaitStarted takes intents
 * off the application's started-activity queue one at a time.
 */
package de.norrebex.joinr.activities.login;

import static de.norrebex.joinr.TestViews.click;
import static de.norrebex.joinr.TestViews.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.groups.overview.GroupTileOverviewActivity;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.utils.SessionCompat;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/** Sign-up and log-in jobs, from the screen where each starts, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginJobsTest {

    /**
     * A group deep link: tests check that it travels as intent data from screen to screen, and
     * that flows started with it end on GroupTileOverviewActivity with the same Uri.
     */
    private static final Uri GROUP_LINK = Uri.parse("https://show.deeplink.example/groups/5b1f0c0ffee");

    /**
     * Robolectric's application, whose shadow records activities started from any screen, so one
     * queue is shared by every screen a test opens and each getNextStartedActivity call takes one
     * intent off it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before every test so the API calls and the outbox read in mailedLink have a
        // server to reach; mailedLink calls start again only to get the base address.
        TestBackend.start();
    }

    @Test
    public void getStartedCarriesGroupLinkToLoginAndRegistration() {
        // Opened with the group link as a VIEW intent, the screen is expected to show the
        // information banner.
        GetStartedActivity activity = Robolectric.buildActivity(GetStartedActivity.class,
                new Intent(Intent.ACTION_VIEW, GROUP_LINK)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_information_banner).getVisibility());

        click(activity.findViewById(R.id.get_started_login));
        // Intents come off the queue in click order: the login intent first, leaving the
        // registration intent for the second read.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(GROUP_LINK, login.getData());

        click(activity.findViewById(R.id.get_started_register));
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(GROUP_LINK, register.getData());
    }

    @Test
    public void registrationWithGroupLinkOpensTheGroup() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(Intent.ACTION_VIEW, GROUP_LINK)).setup().get();
        String email = "new-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        fillRegistration(activity, "Rider", email, "secret1", "secret1");

        // Registration goes through the server, so the test waits for the next screen instead of
        // reading the queue at once.
        Intent next = awaitStarted();
        assertEquals(GroupTileOverviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(GROUP_LINK, next.getData());
        assertEquals(email, SessionCompat.getCurrentUser().getEmail());
    }

    @Test
    public void registrationChecksTheFieldsAndTheTakenEmail() throws Exception {
        // The session is cleared after creating the taken account so the registration screen
        // starts without a current user.
        String taken = TestBackend.signUp("Taken");
        SessionCompat.logoutCurrentUser();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        // The same screen is reused for every case; the first three messages are asserted right
        // after the press with no wait, so these checks must not depend on the server: an empty
        // email, passwords that differ, and a three-character password.
        fillRegistration(activity, "Rider", "", "secret1", "secret1");
        assertEquals(activity.getString(R.string.toast_text), latestDialogMessage());
        fillRegistration(activity, "Rider", "rider@example.org", "secret1", "secret2");
        assertEquals(activity.getString(R.string.toast_pw_check), latestDialogMessage());
        fillRegistration(activity, "Rider", "rider@example.org", "abc", "abc");
        assertEquals(activity.getString(R.string.toast_pw), latestDialogMessage());
        fillRegistration(activity, "Rider", taken, "secret1", "secret1");
        // The taken-address message is formatted with the address itself, so the expected text is
        // built the same way; it only appears once the server answers, hence the wait before the
        // assertion.
        String takenMessage = activity.getString(R.string.alert_login_email_fail_email_taken, taken);
        TestBackend.await(() -> takenMessage.equals(latestDialogMessage()));
        assertEquals(takenMessage, latestDialogMessage());
        // None of the four refusals may open another screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emailLoginOpensMainScreen() throws Exception {
        String email = TestBackend.signUp("Login");
        SessionCompat.logoutCurrentUser();
        LoginActivity activity = logIn(email, "secret1");

        Intent next = awaitStarted();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // Besides opening the main screen, the stored session must count as valid.
        assertTrue(SessionCompat.isCurrentSessionValid());
    }

    @Test
    public void wrongPasswordGivesTheAppsError() throws Exception {
        String email = TestBackend.signUp("Wrong");
        SessionCompat.logoutCurrentUser();
        // The account exists, so the refusal comes from the wrong password alone.
        LoginActivity activity = logIn(email, "not-mine");

        String expected = activity.getString(R.string.alert_login_email_fail_wrong_credentials);
        TestBackend.await(() -> expected.equals(latestDialogMessage()));
        assertEquals(expected, latestDialogMessage());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void magicLinkRequestedAtLoginLogsIn() throws Exception {
        String email = TestBackend.signUp("Magic");
        SessionCompat.logoutCurrentUser();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email_et)).setText(email);
        // With the email filled in, the magic-link button asks the server to mail a login link;
        // the confirmation dialog is awaited because it follows the server's answer.
        click(activity.findViewById(R.id.login_magic_link_popup_btn));
        String sent = activity.getString(R.string.login_magic_link_has_been_sent);
        TestBackend.await(() -> sent.equals(latestDialogMessage()));
        assertEquals(sent, latestDialogMessage());

        // The mailed link is opened as a VIEW intent, as if tapped in the mail; building the
        // screen is enough to log in, no button is pressed.
        Robolectric.buildActivity(LoginWithLinkActivity.class, new Intent(Intent.ACTION_VIEW, mailedLink(email))).setup();
        Intent next = awaitStarted();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, SessionCompat.getCurrentUser().getEmail());
    }

    @Test
    public void passwordResetLinkTakesNewPasswordAndLogsIn() throws Exception {
        String email = TestBackend.signUp("Reset");
        SessionCompat.logoutCurrentUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_et)).setText(email);
        // Same mail path as the magic link, but the linked screen then asks for the new password
        // twice before logging in.
        click(login.findViewById(R.id.login_forgot_password));
        String sent = login.getString(R.string.login_forgot_password_link_has_been_sent);
        TestBackend.await(() -> sent.equals(latestDialogMessage()));
        assertEquals(sent, latestDialogMessage());

        LoginWithLinkActivity activity = Robolectric.buildActivity(LoginWithLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, mailedLink(email))).setup().get();
        ((EditText) activity.findViewById(R.id.login_pw_et)).setText("newpass1");
        ((EditText) activity.findViewById(R.id.login_pw_confirm_et)).setText("newpass1");
        click(activity.findViewById(R.id.login_popup_btn));
        Intent next = awaitStarted();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());

        // Logging out and in again with the new password checks that the reset was stored on the
        // server, not only used for the one session.
        SessionCompat.logoutCurrentUser();
        logIn(email, "newpass1");
        assertEquals(TabActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void facebookSignInGoesOnToTheAppsLogInAndMainScreen() throws Exception {
        SessionCompat.logoutCurrentUser();
        // Without a deep link, the Facebook flow must end on the main screen with a session marked
        // as a Facebook account.
        signInWithFacebook(Robolectric.buildActivity(LoginActivity.class).setup().get());

        Intent next = awaitStarted();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SessionCompat.getCurrentUser().isFacebookAccount());
        assertTrue(SessionCompat.isCurrentSessionValid());
    }

    @Test
    public void facebookSignInWithGroupLinkOpensTheGroup() throws Exception {
        SessionCompat.logoutCurrentUser();
        // With the group link, the same flow must end on the group overview carrying the link as
        // its data.
        signInWithFacebook(Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, GROUP_LINK)).setup().get());

        Intent next = awaitStarted();
        assertEquals(GroupTileOverviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(GROUP_LINK, next.getData());
    }

    /** The Facebook button, with this test answering for Facebook's sign-in screen: the SDK's request comes back with a token. */
    private void signInWithFacebook(LoginActivity activity) throws Exception {
        click(activity.findViewById(R.id.login_login_fb));
        // The SDK starts its own sign-in screen for a result; the recorded intent carries the
        // login request needed to build a matching answer.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Popping this intent keeps the later awaitStarted call from returning the Facebook screen
        // instead of the screen the app opens after sign-in.
        shadowOf(app).getNextStartedActivity(); // the same sign-in screen, in the application's list

        // The result has to be built from this same request object taken out of the SDK's bundle
        // extra.
        Parcelable request = signIn.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A fresh random token for each sign-in, issued for the app id the SDK is configured with,
        // to a fixed user id, with three granted permissions and the remaining arguments null.
        AccessToken token = new AccessToken("fb-" + UUID.randomUUID(), FacebookSdk.getApplicationId(), "fb-user",
                Arrays.asList("public_profile", "email", "user_friends"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // The token-result factory is not public, so it is looked up by name with the request's
        // runtime class and AccessToken as parameter types, opened with setAccessible and invoked
        // as a static method with a null receiver.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // Delivered with RESULT_OK as the answer to the request recorded above, so LoginActivity
        // receives the token through its activity-result handling.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void twitterStandInRefusesSignInWithTheAppsError() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The Twitter button on the registration screen must refuse with the general error message
        // and open nothing.
        click(activity.findViewById(R.id.login_login_tw));
        assertEquals(activity.getString(R.string.alert_message_default_error), latestDialogMessage());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** The link of the last mail the server stand-in sent to this address (its outbox). */
    private static Uri mailedLink(String email) throws Exception {
        URL outbox = new URL(TestBackend.start().base + "/outbox?to=" + URLEncoder.encode(email, "UTF-8"));
        try (InputStream in = outbox.openStream()) {
            // The outbox answers with a JSON array of mails for that address and the last entry is
            // taken; an empty array makes get(-1) throw, failing the test.
            JsonArray mails = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            return Uri.parse(mails.get(mails.size() - 1).getAsJsonObject().get("link").getAsString());
        }
    }

    /**
     * Builds a fresh login screen, enters the email and presses the login button, then enters the
     * password and presses the same button again; the form is driven in these two steps. Returns
     * the screen so callers can read its strings.
     */
    private LoginActivity logIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email_et)).setText(email);
        click(activity.findViewById(R.id.login_popup_btn));
        ((EditText) activity.findViewById(R.id.login_pw_et)).setText(password);
        click(activity.findViewById(R.id.login_popup_btn));
        return activity;
    }

    /**
     * Fills all four registration fields and presses the register button; empty strings are set as
     * given, so the validation cases run through the same helper.
     */
    private static void fillRegistration(Activity activity, String name, String email, String pw, String pw2) {
        ((EditText) activity.findViewById(R.id.register_name_et)).setText(name);
        ((EditText) activity.findViewById(R.id.register_email_et)).setText(email);
        ((EditText) activity.findViewById(R.id.register_pw_et)).setText(pw);
        ((EditText) activity.findViewById(R.id.register_pw_et2)).setText(pw2);
        click(activity.findViewById(R.id.register_popup_btn));
    }

    /**
     * Waits until the application records a started activity and returns it. The one-element array
     * carries the intent out of the lambda, which can only capture effectively final locals, and
     * keeps it, since getNextStartedActivity removes the intent from the queue and a second call
     * would see the next one or null.
     */
    private Intent awaitStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        TestBackend.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // If the wait ends with nothing recorded, the test fails here with this message.
        assertNotNull("no activity started", next[0]);
        return next[0];
    }
}
