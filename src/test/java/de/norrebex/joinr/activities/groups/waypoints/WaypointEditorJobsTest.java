package de.norrebex.joinr.activities.groups.waypoints;

import static de.norrebex.joinr.TestViews.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.LooseDataDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Job: the waypoint editor sets a waypoint by a long press on the map or an address search, with its name; leaving unsaved asks first. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WaypointEditorJobsTest {

    @Test
    public void longPressSetsNamedWaypointAndLeavingAsksFirst() throws Exception {
        TestBackend.signUp("Erik Edit");
        GroupCache.getInstance().setGroup(TestBackend.createGroup("Editor ride"));
        GroupCache.getInstance().setWaypoints(null); // the cache is app-wide; no edits of an earlier screen
        GroupWaypointsEditActivity editor = openEditor();
        GoogleMap map = mapOf(editor);

        map.longClickMap(new LatLng(53.55, 9.99));
        TestBackend.await(() -> map.getMarkers().size() > 0);
        editor.onBackPressed();
        TestBackend.await(() -> true);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof LooseDataDialog);
        ask.findViewById(R.id.button_no).performClick();
        TestBackend.await(() -> true);
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.title_input)).setText("Harbour");
        editor.findViewById(R.id.create_group_wps_save).performClick();
        TestBackend.await(editor::isFinishing);
        List<Waypoint> cached = GroupCache.getInstance().getWaypoints();
        assertEquals(1, cached.size());
        assertEquals("Harbour", cached.get(0).getTitle());
        assertEquals(53.55, cached.get(0).getPositionLatLng().latitude, 1e-6);
    }

    @Test
    public void addressSearchSetsPositionAndName() throws Exception {
        TestBackend.signUp("Sina Search");
        GroupCache.getInstance().setGroup(TestBackend.createGroup("Search ride"));
        GroupCache.getInstance().setWaypoints(null);
        GroupWaypointsEditActivity editor = openEditor();
        GoogleMap map = mapOf(editor);

        MenuItem search = shadowOf(editor).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Hamburg Hauptbahnhof", false);
        TestBackend.await(() -> results(editor) != null && results(editor).getChildCount() > 0);
        click(results(editor).getChildAt(0));
        TestBackend.await(() -> map.getMarkers().size() > 0);
        assertEquals("Hamburg", ((EditText) editor.findViewById(R.id.title_input)).getText().toString());

        editor.findViewById(R.id.create_group_wps_save).performClick();
        TestBackend.await(editor::isFinishing);
        Waypoint saved = GroupCache.getInstance().getWaypoints().get(0);
        assertEquals("Hamburg", saved.getTitle());
        assertEquals(53.5528, saved.getPositionLatLng().latitude, 1e-6);
        assertEquals(10.0067, saved.getPositionLatLng().longitude, 1e-6);
    }

    private static RecyclerView results(GroupWaypointsEditActivity editor) {
        return editor.findViewById(R.id.container_fragment).findViewById(R.id.recycler_view);
    }

    /** As the edit list's "add waypoint" button opens it. */
    private static GroupWaypointsEditActivity openEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupWaypointsEditActivity.class)
                .putExtra("activities.GroupWaypointsEditActivity.EXTRA_VIEW_TYPE", "VIEW_TYPE_EDIT")
                .putExtra("activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT_TYPE", "WAYPOINT_TYPE_ADDITIONAL");
        return Robolectric.buildActivity(GroupWaypointsEditActivity.class, intent).setup().get();
    }

    static GoogleMap mapOf(GroupWaypointsEditActivity editor) throws InterruptedException {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        TestBackend.await(() -> map.get() != null);
        return map.get();
    }
}
