/*
 * Drives the groups tab, pager page 2, under Robolectric against the test backend. Groups are
 * created through the app's own API, and the tab is then opened with openGroupsTab. Each test acts
 * by a tap, by a long-press selection mode with a confirm dialog, or by a server-side change that
 * arrives over the live TCP connection. Tests that use the live connection make
 * TCPConnectionService bindable, wait for GroupSessionHelper's mTcpActive flag and unbind at the
 * end. Waiting combines settle (virtual plus real time), TestBackend.await and waitWithoutLooper,
 * the last for moments when the main looper must not run.
 */
package de.norrebex.joinr.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static de.norrebex.joinr.TestViews.awaitWithClock;
import static de.norrebex.joinr.TestViews.hasText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.groups.overview.GroupTileOverviewActivity;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.MembersAPI;
import de.norrebex.joinr.api.RequestBuilder;
import de.norrebex.joinr.api.RequestObject;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.backend.JoinrServer;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.databases.OfflineCache;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.services.LiveJobsFixture;
import de.norrebex.joinr.services.TCPConnectionService;
import de.norrebex.joinr.utils.SessionCompat;

import com.android.volley.Request;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The groups tab of the main screen: my groups from the server (or the offline cache), a tap opens
 * the group, selection mode archives, or leaves (as its only member and owner: deletes) a group.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupsTabJobsTest {

    /**
     * The application gives the intents and the shadow that records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void groupsTabListsMyGroupsAndTapOpensTheGroup() throws Exception {
        TestBackend.signUp("Group Owner");
        TestBackend.createGroup("Ride to the coast");
        RecyclerView list = openGroupsTab();

        assertEquals(1, list.getAdapter().getItemCount());
        // The click goes to item_group_root inside the row, the view that takes the tap, not to
        // itemView.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_group_root).performClick();
        assertEquals(GroupTileOverviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // GroupCache must already hold the tapped group when the overview screen starts.
        assertEquals("Ride to the coast", GroupCache.getInstance().getGroup().getTitle());
    }

    @Test
    public void selectionModeLeaveDeletesAGroupIOwnAlone() throws Exception {
        TestBackend.signUp("Group Leaver");
        TestBackend.createGroup("Short trip");
        RecyclerView list = openGroupsTab();

        selectFirstAndConfirm(list, R.id.action_leave);
        // As the owner and only member, leaving removes the group from the server's list for this
        // account.
        assertEquals(0, TestBackend.myGroups().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void selectionModeLeaveRemovesAGroupIJoined() throws Exception {
        TestBackend.signUp("Group Owner");
        // After this call the session is the new member's, so the tab and the leave below act as a
        // member of a group someone else owns.
        newMemberJoins(TestBackend.createGroup("Long trip"));
        TCPConnectionService live = LiveJobsFixture.bindable(TCPConnectionService.class);
        RecyclerView list = openGroupsTab();
        // The leave's events come over the live connection, so the test waits until that
        // connection is active.
        TestBackend.await(() -> LiveJobsFixture.flag(GroupSessionHelper.getInstance(app), "mTcpActive"));

        // the offline cache is busy while the answer comes in: its delete must still come before the reload;
        // the server's member/left is held until the reload waits on the main thread, so the reload meets
        // the single group's update that member/left starts
        CountDownLatch events = new CountDownLatch(1);
        // This parks the callback background thread on the latch, so work queued there waits until
        // countDown.
        AsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
            try { events.await(); } catch (InterruptedException ignored) {}
        });
        // Holding the monitor of the cache's database object keeps any code that synchronizes on
        // it blocked while the leave is confirmed.
        synchronized (LiveJobsFixture.field(OfflineCache.getInstance(app), "mOfflineCacheDatabase")) {
            selectFirstAndConfirm(list, R.id.action_leave);
        }
        // The wait is in real time without running the looper, until the main looper has queued
        // work, so the reload is pending before events are released.
        waitWithoutLooper(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        events.countDown();
        // The flag shows that the group update started by member/left is running.
        waitWithoutLooper(() -> LiveJobsFixture.flag(ResourceHandler.getInstance(), "mUpdatingGroups"));
        settle();
        // Unbinding by hand ends this test's use of the service, since no system unbinds it.
        live.onUnbind(new Intent(app, TCPConnectionService.class));
        assertEquals(0, TestBackend.myGroups().size());
        assertEquals("left group gone at once", 0, list.getAdapter().getItemCount());
    }

    @Test
    public void renameByTheOwnerRedrawsTheRowOverTheLiveConnection() throws Exception {
        TestBackend.signUp("Group Owner");
        // The owner's token is kept because newMemberJoins replaces the session.
        String ownerToken = SessionCompat.getAuthToken();
        Group group = TestBackend.createGroup("Ride to the coast");
        newMemberJoins(group);
        TCPConnectionService live = LiveJobsFixture.bindable(TCPConnectionService.class);
        RecyclerView list = openGroupsTab();
        TestBackend.await(() -> LiveJobsFixture.flag(GroupSessionHelper.getInstance(app), "mTcpActive"));

        // the owner renames on the server, not through this app: each update comes over the live connection;
        // from the second on, ResourceHandler's memory holds the group's former copy
        for (String title : new String[]{"Ride to the sea", "Ride to the bay", "Ride to the cape", "Ride to the isle"}) {
            ownerRenames(group, ownerToken, title);
            // Each rename reaches the row only over the live connection, so the test waits for the
            // text to appear.
            awaitWithClock(() -> hasText(list, title));
            assertTrue("row shows the new title " + title, hasText(list, title));
        }
        live.onUnbind(new Intent(app, TCPConnectionService.class));
    }

    /**
     * Sends PUT /groups/{id} with {"group":{"title":...}} under the owner's token. The listener
     * ignores the answer, so the only sign of success is the row's text.
     */
    private static void ownerRenames(Group group, String ownerToken, String title) throws Exception {
        RequestObject rename = new RequestObject("/groups/" + group.getId(), ownerToken).addParameter("group", new JSONObject().put("title", title));
        RequestBuilder.getInstance().jsonObjectRequest(rename, Request.Method.PUT, new OnJsonObjectRequestListener() {
            @Override public void onSuccess(JSONObject jsonObject) {}
            @Override public void onAuthFailure(ApiErrorType errorType) {}
            @Override public void onFailure(ApiErrorType errorType, int responseCode) {}
        });
    }

    /** A new account joins the group by its secret word and keeps the session. */
    private static void newMemberJoins(Group group) throws Exception {
        // The secret word is fetched while the owner is still the session, before signUp switches
        // accounts.
        String secret = TestBackend.call(cb -> GroupsAPI.requestGroupGetSecretWord(group.getId(), SessionCompat.getAuthToken(), cb)).getSecretWord();
        TestBackend.signUp("Group Member");
        TestBackend.call(cb -> MembersAPI.requestMembersJoinGroupBySecret(SessionCompat.getAuthToken(), secret, cb));
    }

    @Test
    public void selectionModeArchiveDeactivatesMyGroup() throws Exception {
        TestBackend.signUp("Group Archiver");
        TestBackend.createGroup("Old trip");
        RecyclerView list = openGroupsTab();

        selectFirstAndConfirm(list, R.id.action_archive);
        // An archived group stays in the server's list, with state "archived".
        assertEquals("archived", TestBackend.myGroups().get(0).getState());
    }

    /**
     * A long press on the first row enters selection mode. The action button is looked up from the
     * root view, since it sits outside the list. Clicking it opens the confirm dialog, which the
     * positive button accepts. The settle between steps lets each view appear before it is used.
     */
    private static void selectFirstAndConfirm(RecyclerView list, int action) throws Exception {
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_group_root).performLongClick();
        settle();
        View button = list.getRootView().findViewById(action);
        assertNotNull("action shown", button);
        button.performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void groupsTabAnswersFromOfflineCacheWhenServerIsUnreachable() throws Exception {
        // start returns the already running server, needed later to restore its address.
        JoinrServer server = TestBackend.start();
        TestBackend.signUp("Offline Owner");
        TestBackend.createGroup("Cached ride");
        // This first opening loads the group from the server, so the offline cache holds it.
        openGroupsTab();
        // The API base now points at an address where the server is not, so the next opening
        // cannot reach it.
        System.setProperty("joinr.api.base", "http://127.0.0.1:1/");
        try {
            RecyclerView list = openGroupsTab();
            assertEquals(1, list.getAdapter().getItemCount());
        } finally {
            // Restores the client's address settings for the tests that follow.
            server.setClientProperties();
        }
    }

    @Test
    public void groupsTabWithoutGroupsSaysSo() throws Exception {
        TestBackend.signUp("Groupless");
        // With no groups the tab shows this text in place of rows.
        TextView empty = openGroupsTab().getRootView().findViewById(R.id.groups_txt_no_groups);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No groups yet.", empty.getText().toString());
    }

    /**
     * Builds a new TabActivity on each call and moves to page 2. Returns once the adapter is set
     * and ResourceHandler is no longer updating groups, with a final settle for the redraw.
     */
    private RecyclerView openGroupsTab() throws Exception {
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        ((ViewPager) tab.findViewById(R.id.tab_pager)).setCurrentItem(2);
        settle();
        RecyclerView list = tab.findViewById(R.id.group_recycler_view);
        // on a loaded machine the first answer, and the updates it starts, can take longer than a settle
        TestBackend.await(() -> list.getAdapter() != null && !LiveJobsFixture.flag(ResourceHandler.getInstance(), "mUpdatingGroups"));
        settle();
        assertNotNull("groups list", list.getAdapter());
        return list;
    }


    /**
     * Polls for up to 500 × 10 ms, about 5 s, of real time without idling the main looper, so
     * main-thread work stays queued. It then asserts the condition, so a timeout fails the test.
     */
    private static void waitWithoutLooper(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each of the 60 rounds gives 20 ms of virtual looper time and 20 ms of real sleep, about 1.2
     * s in all.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
