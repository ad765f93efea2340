/*
 * Robolectric test of a group's waypoint list: the owner creates a group with three waypoints,
 * opens the waypoints overview, and its edit button starts a second instance of the same activity
 * in edit mode. In that edit screen a swipe removes a waypoint, the snackbar's undo restores it, a
 * second swipe removes it again, a back press shows the leave dialog, and the edit button saves
 * and finishes. Resuming the first screen then pushes the edits to the server, which the test
 * polls until two waypoints remain.
 */
package de.norrebex.joinr.activities.groups.waypoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.adapters.WayPointsAdapter;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.LooseDataDialog;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: the group's waypoints list (view, edit, delete with undo, save, leave asks first). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WaypointsJobsTest {

    @Test
    public void ownerEditsWaypointsDeletesWithUndoAndSaves() throws Exception {
        TestBackend.signUp("Walter Way");
        Group group = createGroupWithWaypoints();
        GroupCache.getInstance().setGroup(group);

        ActivityController<GroupWaypointsOverviewActivity> view = Robolectric.buildActivity(GroupWaypointsOverviewActivity.class).setup();
        view.get().findViewById(R.id.group_wps_ov_edit).performClick();
        // The edit screen is the same activity class, told apart by START_TYPE_EDIT in
        // EXTRA_START_TYPE.
        Intent editIntent = shadowOf(view.get()).getNextStartedActivity();
        assertEquals("START_TYPE_EDIT", editIntent.getStringExtra(GroupWaypointsOverviewActivity.EXTRA_START_TYPE));
        // Paused as when the edit screen covers it.
        view.pause();

        // Built from the recorded intent so it gets the edit start type.
        GroupWaypointsOverviewActivity edit = Robolectric.buildActivity(GroupWaypointsOverviewActivity.class, editIntent).setup().get();
        RecyclerView list = edit.findViewById(R.id.recycler_view);
        // Cast so the test can call onItemDismiss as a swipe would.
        WayPointsAdapter adapter = (WayPointsAdapter) list.getAdapter();
        assertTrue(titles(list).containsAll(Arrays.asList("Home", "Lunch", "Coast")));

        // a swipe removes "Lunch"; undo brings it back; a second swipe removes it for good
        adapter.onItemDismiss(titles(list).indexOf("Lunch"));
        TestBackend.await(() -> !titles(list).contains("Lunch"));
        // The undo action is the snackbar's button, found in the window's decor view.
        TextView undo = edit.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        undo.performClick();
        TestBackend.await(() -> titles(list).contains("Lunch"));
        adapter.onItemDismiss(titles(list).indexOf("Lunch"));
        TestBackend.await(() -> !titles(list).contains("Lunch"));

        // leaving with unsaved edits asks first; cancel stays
        edit.onBackPressed();
        TestBackend.await(() -> true); // the dialog's window is laid out
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof LooseDataDialog);
        ask.findViewById(R.id.button_no).performClick();
        // An always-true wait lets the dialog's click handling run before the check.
        TestBackend.await(() -> true);
        assertFalse(edit.isFinishing());

        // In edit mode the same button saves and finishes at once.
        edit.findViewById(R.id.group_wps_ov_edit).performClick(); // save
        assertTrue(edit.isFinishing());
        view.resume(); // the view screen saves the edits to the server
        // Polls up to 100 times, 20 ms apart, about two seconds, until the server holds two
        // waypoints.
        for (int i = 0; i < 100 && serverWaypoints(group).size() != 2; i++) Thread.sleep(20);
        List<String> saved = new ArrayList<>();
        for (Waypoint w : serverWaypoints(group)) saved.add(w.getTitle());
        assertEquals(2, saved.size());
        // Home and Coast remain; Lunch is gone on the server too.
        assertFalse(saved.contains("Lunch"));
    }

    private static List<String> titles(RecyclerView list) {
        // Only laid-out rows are read; rows without a title_text view are skipped.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static Waypoint waypoint(String type, String title, double lat, double lng) {
        Waypoint w = new Waypoint(type);
        w.setTitle(title);
        w.setPosition(lat, lng);
        return w;
    }

    /**
     * Start, one marker and end: Home, Lunch and Coast, created on the server with the group.
     */
    private static Group createGroupWithWaypoints() throws Exception {
        Group group = new Group();
        group.setTitle("Waypoint ride");
        group.setOwner(SessionCompat.getCurrentUser());
        group.getWaypoints().add(waypoint(Waypoint.START, "Home", 52.52, 13.40));
        group.getWaypoints().add(waypoint(Waypoint.MARKER, "Lunch", 52.0, 13.0));
        group.getWaypoints().add(waypoint(Waypoint.END, "Coast", 54.0, 12.0));
        return TestBackend.call(callback -> GroupsAPI.requestGroupCreateNew(group, SessionCompat.getAuthToken(), callback));
    }

    private static List<Waypoint> serverWaypoints(Group group) throws Exception {
        // Fetches the group fresh from the server each time, so the poll sees the saved edits.
        return TestBackend.call(callback -> GroupsAPI.requestGroupGetById(group.getId(), SessionCompat.getAuthToken(), callback, false)).getWaypoints();
    }
}
