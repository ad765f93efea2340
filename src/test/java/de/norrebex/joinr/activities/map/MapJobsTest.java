package de.norrebex.joinr.activities.map;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.caches.LastLocationCache;
import de.norrebex.joinr.services.LiveJobsFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** The live map of a running group session: the other member's live position as a marker, a quick ping to the group. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapJobsTest {

    @Rule
    public final LiveJobsFixture f = new LiveJobsFixture();

    @Test
    public void mapShowsTheOtherMembersLivePosition() throws Exception {
        LiveJobsFixture.Mate mate = f.new Mate();
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        TestBackend.await(() -> googleMap(map) != null);
        mate.send("locationupdate", "{\"location\":{\"latitude\":48.1,\"longitude\":11.5,\"speed\":0,\"heading\":0}}");
        TestBackend.await(() -> markerAt(googleMap(map), 48.1));
        assertTrue("member marker at the live position", markerAt(googleMap(map), 48.1));

        // a quick ping from the map, at the last fix, reaches the group
        f.fix(52.4, 13.1);
        TestBackend.await(() -> LastLocationCache.getInstance().getLastLocation() != null
                && LastLocationCache.getInstance().getLastLocation().getLatitude() == 52.4);
        map.get().findViewById(R.id.map_fab_msg).performClick();
        TestBackend.await(() -> true); // Butter Knife takes one click per frame
        map.get().findViewById(R.id.map_msg_police).performClick();
        assertTrue(mate.next("\"type\":\"message\"").contains("create"));
        map.pause().stop().destroy();
    }


    private static boolean markerAt(GoogleMap map, double latitude) {
        for (Marker m : map.getMarkers()) {
            if (Math.abs(m.getPosition().latitude - latitude) < 1e-6) return true;
        }
        return false;
    }

    private static GoogleMap googleMap(ActivityController<MapActivity> map) {
        try {
            return (GoogleMap) LiveJobsFixture.field(map.get(), "googleMap");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
