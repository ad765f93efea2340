/*
 * Tests session and account behaviour through the real screens against an in-memory test server.
 * setUp signs up a fresh account for each test. Some tests change the server's state directly
 * through serverTable, which reaches JoinrServer's private table method by reflection, for example
 * to expire or remove a session. Others use serverTable to read back what the app sent. Navigation
 * is checked with assertStarted, which consumes the next activity intent recorded on the
 * application, so tests clear that queue before the step they want to observe.
 */
package de.norrebex.joinr.activities.settings;

import static de.norrebex.joinr.TestViews.click;
import static de.norrebex.joinr.TestViews.hasText;
import static de.norrebex.joinr.TestViews.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.login.GetStartedActivity;
import de.norrebex.joinr.activities.login.SplashActivity;
import de.norrebex.joinr.activities.settings.helpers.NotificationSettingsManager;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.backend.JoinrServer;
import de.norrebex.joinr.utils.SessionCompat;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Session and account jobs, from the main screen or the account screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The value signUp returns for the account created in setUp.
     */
    private String mEmail;

    @Before
    public void setUp() throws Exception {
        mEmail = TestBackend.signUp("Account");
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        String expired = SessionCompat.getAuthToken();
        // The session row stays in place but its expiry is set to 0, which the test expects the
        // server to treat as expired. The next test removes the row instead.
        serverTable("sessions").get(expired).addProperty("expires", 0L);

        // Opening the main screen makes the app call the server with the old token, which leads to
        // the refresh.
        Robolectric.buildActivity(TabActivity.class).setup();
        TestBackend.await(() -> !expired.equals(SessionCompat.getAuthToken()));
        assertNotEquals(expired, SessionCompat.getAuthToken());
        // The new token must exist as a session on the server, not only locally.
        assertTrue(serverTable("sessions").containsKey(SessionCompat.getAuthToken()));
    }

    @Test
    public void refusedSessionLeadsBackToGetStarted() throws Exception {
        // Without its row the token is refused outright, unlike the expired one above.
        serverTable("sessions").remove(SessionCompat.getAuthToken());

        Robolectric.buildActivity(TabActivity.class).setup();
        String message = app.getString(R.string.error_session_not_authorized);
        TestBackend.await(() -> message.equals(latestDialogMessage()));
        assertEquals(message, latestDialogMessage());
        // Dismissing the alert is what leads to Get started; idling the main looper runs the
        // navigation it posts.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(GetStartedActivity.class);

        // The app started again opens Get started, not the main screen with the same alert.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the main looper's clock by 600 ms so that delayed work posted by the splash
        // screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertStarted(GetStartedActivity.class);
    }

    @Test
    public void notificationSwitchesAreKeptAndSent() throws Exception {
        SettingsAccountActivity activity = Robolectric.buildActivity(SettingsAccountActivity.class).setup().get();
        // A single tap is expected to turn chat notifications off, as the next assertion checks.
        click(activity.findViewById(R.id.account_chat_notifications_switch));

        assertFalse(NotificationSettingsManager.getNotificationSettings().isChatNotificationsEnabled());
        // The setting is stored locally at once but sent to the server asynchronously.
        // sentChatNotifications returns null until one of the user's devices carries notification
        // settings, so the wait needs both a sent value and false.
        TestBackend.await(() -> sentChatNotifications() != null && !sentChatNotifications());
        assertEquals(Boolean.FALSE, sentChatNotifications());
    }

    @Test
    public void changePasswordSendsTheNewPassword() throws Exception {
        SettingsAccountActivity activity = Robolectric.buildActivity(SettingsAccountActivity.class).setup().get();
        click(activity.findViewById(R.id.account_change_password_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText("secret1");
        ((EditText) dialog.findViewById(R.id.new_password)).setText("secret2");
        ((EditText) dialog.findViewById(R.id.repeat_new_password)).setText("secret2");
        // The new password is typed twice; both entries match here.
        click(dialog.findViewById(R.id.button_yes));

        String success = activity.getString(R.string.settings_change_password_success);
        // Success is reported in a dialog only after the server replies, so the test polls for its
        // message.
        TestBackend.await(() -> success.equals(latestDialogMessage()));
        assertEquals(success, latestDialogMessage());
    }

    @Test
    public void deleteAccountEndsOnGetStarted() throws Exception {
        String userId = SessionCompat.getCurrentUser().getId();
        SettingsAccountActivity activity = Robolectric.buildActivity(SettingsAccountActivity.class).setup().get();
        click(activity.findViewById(R.id.account_delete_button));
        // Confirms the deletion in the dialog the delete button opened.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_yes));

        // The local session is dropped only after the server has answered, so the test polls.
        TestBackend.await(() -> !SessionCompat.isCurrentSessionValid());
        assertStarted(GetStartedActivity.class);
        // The user's row must be gone from the server's users table, not only the local session.
        assertFalse(serverTable("users").containsKey(userId));
    }

    @Test
    public void logOutFromSideMenuAndAccountScreen() throws Exception {
        // The settings tab is in no page of the first commit's SectionsPagerAdapter: only the side
        // menu and the account screen are reachable.
        logOutWith(mainScreen(), R.id.side_menu_logout);
        // Logging out ended the session, so a new account is needed before trying the second way
        // out.
        TestBackend.signUp("Account");
        logOutWith(Robolectric.buildActivity(SettingsAccountActivity.class).setup().get(), R.id.account_logout_button);
    }

    @Test
    public void imprintAccountAndRadioOpenFromSideMenu() throws Exception {
        Activity tabs = mainScreen();
        click(tabs.findViewById(R.id.item_imprint));
        // Peeking leaves the intent in the queue for assertStarted, and the same intent then
        // builds the imprint screen.
        Intent imprint = shadowOf(app).peekNextStartedActivity();
        assertStarted(ImpressumActivity.class);
        Activity impressum = Robolectric.buildActivity(ImpressumActivity.class, imprint).setup().get();
        assertTrue(hasText(impressum.getWindow().getDecorView(), "joinr, version 2.0.0 (84), by norrebex"));
        click(tabs.findViewById(R.id.item_account));
        assertStarted(SettingsAccountActivity.class);
        click(tabs.findViewById(R.id.item_dash));
        // The radio entry opens a dialog in place instead of starting an activity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DashradioAdvertiseActivity.DashradioAdvertiseDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The promotion screen's own way in, the settings tab, is in no page of the pager.
        Activity radio = Robolectric.buildActivity(DashradioAdvertiseActivity.class).setup().get();
        ImageView image = radio.findViewById(R.id.activity_dashradio_advertise_img);
        // getCreatedFromResId names the drawable resource the image view was given.
        assertEquals(R.drawable.loyality_dash_background, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("Tap to get Dash Radio.", ((TextView) radio.findViewById(R.id.activity_dashradio_text_click_to_get)).getText().toString());
    }

    /** The main screen with its tabs and side menu in place, and nothing it started yet left over. */
    private Activity mainScreen() {
        Activity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Idling runs work posted during setup; then any activities started so far are cleared, so
        // later assertStarted calls see only the test's own taps.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return tabs;
    }

    /** Clicks the log-out entry, confirms, and expects Get started without a session. */
    private void logOutWith(Activity activity, int logoutId) {
        // Cleared so that an activity started earlier cannot satisfy the assertion below.
        shadowOf(app).clearNextStartedActivities();
        click(activity.findViewById(logoutId));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_default_button_accept));
        // No wait: the session is expected to be gone as soon as the confirm click returns.
        assertFalse(SessionCompat.isCurrentSessionValid());
        assertStarted(GetStartedActivity.class);
    }

    private void assertStarted(Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent from the queue, so each call checks the next
        // start in order. A missing intent is compared as null, which gives an assertion failure
        // instead of a NullPointerException.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
    }

    private Boolean sentChatNotifications() {
        // Scans every device row and returns the first one of the signed-in user that has
        // notification settings; null means none has been sent yet.
        for (JsonObject device : serverTable("devices").values()) {
            if (SessionCompat.getCurrentUser().getId().equals(device.get("user").getAsString())
                    && device.has("notification_settings")) {
                return device.getAsJsonObject("notification_settings").get("chat_notifications").getAsBoolean();
            }
        }
        return null;
    }

    /** One table of the server stand-in's in-memory state, by reflection: only a test changes it from outside. */
    @SuppressWarnings("unchecked")
    private static Map<String, JsonObject> serverTable(String kind) {
        try {
            // table is private in JoinrServer, so it is looked up by name and made accessible,
            // then invoked on the server object that TestBackend.start() returns.
            Method table = JoinrServer.class.getDeclaredMethod("table", String.class);
            table.setAccessible(true);
            return (Map<String, JsonObject>) table.invoke(TestBackend.start(), kind);
        } catch (Exception e) {
            // Any reflection failure becomes a test failure instead of a checked exception every
            // caller would have to declare.
            throw new AssertionError(e);
        }
    }
}
