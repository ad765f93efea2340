package de.norrebex.joinr.activities.groups.waypoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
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

/** Job: the waypoint editor sets a waypoint by a long press on the map, with its name; leaving unsaved asks first. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WaypointEditorJobsTest {

    @Test
    public void longPressSetsNamedWaypointAndLeavingAsksFirst() throws Exception {
        TestBackend.signUp("Erik Edit");
        GroupCache.getInstance().setGroup(TestBackend.createGroup("Editor ride"));
        GroupCache.getInstance().setWaypoints(null); // the cache is app-wide; no edits of an earlier screen
        // as the edit list's "add waypoint" button opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupWaypointsEditActivity.class)
                .putExtra("activities.GroupWaypointsEditActivity.EXTRA_VIEW_TYPE", "VIEW_TYPE_EDIT")
                .putExtra("activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT_TYPE", "WAYPOINT_TYPE_ADDITIONAL");
        GroupWaypointsEditActivity editor = Robolectric.buildActivity(GroupWaypointsEditActivity.class, intent).setup().get();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        TestBackend.await(() -> map.get() != null);

        map.get().longClickMap(new LatLng(53.55, 9.99));
        TestBackend.await(() -> map.get().getMarkers().size() > 0);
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
}
