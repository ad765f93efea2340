package de.norrebex.joinr.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.backend.JoinrServer;
import de.norrebex.joinr.caches.GroupCache;

import java.time.Duration;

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

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void groupsTabListsMyGroupsAndTapOpensTheGroup() throws Exception {
        TestBackend.signUp("Group Owner");
        TestBackend.createGroup("Ride to the coast");
        RecyclerView list = openGroupsTab();

        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_group_root).performClick();
        assertEquals(GroupTileOverviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ride to the coast", GroupCache.getInstance().getGroup().getTitle());
    }

    @Test
    public void selectionModeLeaveDeletesAGroupIOwnAlone() throws Exception {
        TestBackend.signUp("Group Leaver");
        TestBackend.createGroup("Short trip");
        RecyclerView list = openGroupsTab();

        selectFirstAndConfirm(list, R.id.action_leave);
        assertEquals(0, TestBackend.myGroups().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void selectionModeArchiveDeactivatesMyGroup() throws Exception {
        TestBackend.signUp("Group Archiver");
        TestBackend.createGroup("Old trip");
        RecyclerView list = openGroupsTab();

        selectFirstAndConfirm(list, R.id.action_archive);
        assertEquals("archived", TestBackend.myGroups().get(0).getState());
    }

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
        JoinrServer server = TestBackend.start();
        TestBackend.signUp("Offline Owner");
        TestBackend.createGroup("Cached ride");
        openGroupsTab();
        System.setProperty("joinr.api.base", "http://127.0.0.1:1/");
        try {
            RecyclerView list = openGroupsTab();
            assertEquals(1, list.getAdapter().getItemCount());
        } finally {
            server.setClientProperties();
        }
    }

    @Test
    public void groupsTabWithoutGroupsSaysSo() throws Exception {
        TestBackend.signUp("Groupless");
        TextView empty = openGroupsTab().getRootView().findViewById(R.id.groups_txt_no_groups);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No groups yet.", empty.getText().toString());
    }

    private RecyclerView openGroupsTab() throws Exception {
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().get();
        ((ViewPager) tab.findViewById(R.id.tab_pager)).setCurrentItem(2);
        settle();
        RecyclerView list = tab.findViewById(R.id.group_recycler_view);
        assertNotNull("groups list", list.getAdapter());
        return list;
    }


    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
