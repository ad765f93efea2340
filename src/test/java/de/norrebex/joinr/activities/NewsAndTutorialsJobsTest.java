/*
 * Checks the news feed and tutorial screens against TestBackend data, and checks that the
 * contextual join tutorial is shown only once. Screens are built with Robolectric and settled on
 * the main looper. Tutorial dialogs show up as started AppTutorial activities in the application
 * shadow's queue. nextStarted consumes that queue until the wanted type appears.
 */
package de.norrebex.joinr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.join.GroupJoinActivity;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.dialogs.tutorials.AppTutorial;
import de.norrebex.joinr.services.RealmService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * News feed and tutorials, reached from the home tiles and the screens that trigger them.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NewsAndTutorialsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newsFeedListsTheServersNews() throws Exception {
        TestBackend.signUp("News Reader");
        NewsFeedActivity news = Robolectric.buildActivity(NewsFeedActivity.class, new Intent(app, NewsFeedActivity.class)).setup().get();
        settle();

        RecyclerView list = news.findViewById(R.id.news_feed_list);
        // The feed must list at least two items from the server.
        assertTrue(list.getAdapter().getItemCount() >= 2);
        // findViewHolderForAdapterPosition(0) only returns a holder after layout, which the
        // earlier settle lets happen.
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feed_title);
        assertNotNull(title.getText());
    }

    @Test
    public void tutorialScreenShowsServerTutorialsAndOpensOne() throws Exception {
        TestBackend.signUp("Tutorial Reader");
        TutorialActivity tutorials = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)).setup().get();
        settle();

        // The title of the first tutorial page.
        assertEquals("Create a group", ((TextView) tutorials.findViewById(R.id.fragment_tutorial_title)).getText().toString());
        // The show button opens the tutorial as an AppTutorial activity.
        tutorials.findViewById(R.id.tutorial_button_show).performClick();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(AppTutorial.class.getName(), dialog.getComponent().getClassName());
    }

    @Test
    public void contextualTutorialIsShownOnce() throws Exception {
        TestBackend.signUp("Joiner");
        // the main screen binds RealmService, which keeps the preloaded tutorials
        RealmService realm = Robolectric.buildService(RealmService.class).create().get();
        Intent bind = new Intent(app, RealmService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), realm.onBind(bind));
        ActivityController<TabActivity> tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup();
        settle();
        // The empty loop drains every intent the main screen started, so later searches only see
        // what the join screen starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        Robolectric.buildActivity(GroupJoinActivity.class, new Intent(app, GroupJoinActivity.class)).setup();
        settle();
        Intent shown = nextStarted(AppTutorial.class);
        assertNotNull("join tutorial shown", shown);
        // The "tutorial" extra carries the pages; the join tutorial has exactly one.
        @SuppressWarnings("unchecked") List<TutorialItem> pages = (List<TutorialItem>) shown.getSerializableExtra("tutorial");
        assertEquals(1, pages.size());

        // Opening the join screen a second time must not start the tutorial again.
        Robolectric.buildActivity(GroupJoinActivity.class, new Intent(app, GroupJoinActivity.class)).setup();
        settle();
        assertNull("shown only once", nextStarted(AppTutorial.class));
        // Tears down the main screen and unbinds the service created for this test.
        tab.destroy();
        realm.onUnbind(bind);
    }

    /**
     * Consumes queued intents until one names the given class. Implicit intents without a
     * component are skipped. It returns null once the queue is empty, and the intents it skipped
     * are lost.
     */
    private Intent nextStarted(Class<?> type) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /**
     * Same settling loop as in MainScreenJobsTest: 60 rounds of 20 ms clock and 20 ms sleep.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
