/*
 * Drives TabActivity after a TestBackend sign-up and checks what it shows or starts: the side-menu
 * name, the screen and dialog asked for through intent extras, the groups-tab badge fed from Realm
 * chat data, the home tiles, the settings buttons and the themed tab icon. Started activities are
 * read from the Robolectric application shadow's queue and are not launched. settle and clickTile
 * let posted and delayed main-looper work run before each assertion. findText finds tiles by their
 * exact visible title.
 */
package de.norrebex.joinr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.application.themes.Theme;
import de.norrebex.joinr.dialogs.LeaderboardPointsHistoryDialog;
import de.norrebex.joinr.realm.chat.RealmChat;
import de.norrebex.joinr.realm.chat.RealmChatMessage;
import de.norrebex.joinr.activities.groups.create.GroupTileCreateActivity;
import de.norrebex.joinr.activities.groups.join.GroupJoinActivity;
import de.norrebex.joinr.activities.settings.ImpressumActivity;
import de.norrebex.joinr.activities.settings.SettingsAccountActivity;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.backend.JoinrServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

/**
 * The main screen after sign-in: side menu header, notification extras, unread badge, the home tiles
 * and their actions, the settings tab and the stored theme.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreenJobsTest {

    /**
     * Used to build intents and to read the started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenShowsUserHeaderAndFollowsNotificationExtras() throws Exception {
        TestBackend.signUp("Tab User");
        Intent forwarded = new Intent(app, ImpressumActivity.class);
        // The intent carries both an intent to forward and a dialog action. The test expects both
        // to be honoured: the forwarded ImpressumActivity is started and the loyalty-points dialog
        // is shown.
        Intent intent = new Intent(app, TabActivity.class)
                .putExtra(TabActivity.EXTRA_FORWARD_INTENT, forwarded)
                .putExtra(TabActivity.EXTRA_DIALOG_ACTION, TabActivity.DIALOG_ACTION_LOYALTY_POINTS);
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        settle();

        assertEquals("Tab User", ((TextView) tab.findViewById(R.id.side_menu_name)).getText().toString());
        // getNextStartedActivity removes the intent it returns, so each later call in a test sees
        // the next started screen.
        assertEquals(ImpressumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LeaderboardPointsHistoryDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void groupsTabBadgeCountsUnreadChatMessages() throws Exception {
        TestBackend.signUp("Badge User");
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        // Tab index 2 is the groups tab; its custom view holds the badge and its text. The badge
        // is hidden before any chat data exists.
        View groupsTab = ((TabLayout) tab.findViewById(R.id.tab_layout)).getTabAt(2).getCustomView();
        assertEquals(View.GONE, groupsTab.findViewById(R.id.badge).getVisibility());

        // a chat message from another member arrives in the chat store
        Realm.getDefaultInstance().executeTransaction(realm -> {
            // "group-chat" is the chat's primary key. The single message has a sender other than
            // the signed-in user, so it should count as unread.
            RealmChat chat = realm.createObject(RealmChat.class, "group-chat");
            RealmChatMessage message = new RealmChatMessage();
            message.setFrom("another-user");
            chat.getMessages().add(message);
        });
        // settle gives the Realm change time to reach the badge, which should then show a count of
        // 1.
        settle();
        assertEquals(View.VISIBLE, groupsTab.findViewById(R.id.badge).getVisibility());
        assertEquals("1", ((TextView) groupsTab.findViewById(R.id.badge_text)).getText().toString());
    }

    @Test
    public void homeTilesComeFromServerAndOpenTheirScreens() throws Exception {
        TestBackend.signUp("Home User");
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        settle();

        // Each clickTile call consumes one started intent, so the tiles are checked one after
        // another. A tile that starts nothing fails with its title.
        assertEquals(NewsFeedActivity.class, clickTile(tab, "News"));
        assertEquals(TutorialActivity.class, clickTile(tab, "How it works"));
        assertEquals(GroupJoinActivity.class, clickTile(tab, "Join group"));
        assertEquals(GroupTileCreateActivity.class, clickTile(tab, "Create group"));
        // The Dash Radio tile only has to be present; it is not opened.
        assertNotNull(findText(tab.findViewById(R.id.home_tab), "Dash Radio"));
    }

    @Test
    public void homeTilesFallBackToTheAssetWhenServerIsUnreachable() throws Exception {
        // The server is started and kept so that its client settings can be applied again
        // afterwards.
        JoinrServer server = TestBackend.start();
        TestBackend.signUp("Offline User");
        // Overrides the API base, so the tiles cannot come from the test server; the News tile
        // must still open its screen.
        System.setProperty("joinr.api.base", "http://127.0.0.1:1/");
        try {
            TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
            settle();
            assertEquals(NewsFeedActivity.class, clickTile(tab, "News"));
        } finally {
            // Runs whether the test passes or throws.
            server.setClientProperties();
        }
    }

    @Test
    public void settingsTabButtonsOpenTheirScreens() throws Exception {
        TestBackend.signUp("Settings User");
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        ((ViewPager) tab.findViewById(R.id.tab_pager)).setCurrentItem(3);
        settle();

        assertEquals("Settings User", ((TextView) tab.findViewById(R.id.settings_profile_name)).getText().toString());
        tab.findViewById(R.id.settings_account_btn).performClick();
        assertEquals(SettingsAccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Idling between the two clicks lets the work queued by the first click run before the
        // second click.
        shadowOf(Looper.getMainLooper()).idle();
        tab.findViewById(R.id.settings_privacy_policy_btn).performClick();
        // The privacy-policy button starts an ACTION_VIEW intent rather than a screen of the app,
        // so only the action is checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void storedThemeColoursTheTabIcons() throws Exception {
        TestBackend.signUp("Theme User");
        // The theme is stored before the activity is built, so the tab icons are tinted during
        // setup. The expected filter is the blue colour with SRC_IN.
        JoinrThemeManager.getInstance().setTheme(Theme.JOINR_V1);
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        ImageView homeIcon = ((TabLayout) tab.findViewById(R.id.tab_layout)).getTabAt(0).getCustomView().findViewById(R.id.icon);
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(app, R.color.blue), PorterDuff.Mode.SRC_IN), homeIcon.getColorFilter());
        // Puts the default theme back after the check.
        JoinrThemeManager.getInstance().setTheme(Theme.JOINR_DEFAULT);
    }

    /**
     * Climbs from the title's TextView to the ancestor whose parent is a GridLayout and takes that
     * as the clickable tile. It then idles the looper and turns the next started intent into its
     * Class.
     */
    private Class<?> clickTile(TabActivity tab, String title) throws Exception {
        View tile = findText(tab.findViewById(R.id.home_tab), title);
        assertNotNull(title, tile);
        while (!(tile.getParent() instanceof android.widget.GridLayout)) tile = (View) tile.getParent();
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(title + " opened nothing", started);
        return Class.forName(started.getComponent().getClassName());
    }

    /**
     * Depth-first search that returns the first view in child order whose text equals the given
     * text exactly, unlike TestViews.hasText, which only needs the text to be contained.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * 60 rounds, each moving the looper clock on by 20 ms and sleeping 20 ms of real time. That is
     * about 1.2 s of simulated time, and the real sleeps give background threads time to post
     * their results back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
