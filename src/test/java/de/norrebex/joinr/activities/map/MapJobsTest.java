package de.norrebex.joinr.activities.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.chat.ChatActivity;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.caches.LastLocationCache;
import de.norrebex.joinr.services.LiveJobsFixture;
import de.norrebex.joinr.utils.SessionCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * The live map of a running group session: the other member's live position as a marker, a quick
 * ping to the group, the waypoints with the zoom bar and waypoint sheet, jumping to a member with
 * its sheet, the chat bubble.
 */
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

    @Test
    public void waypointsAsMarkersAndTheZoomBarFocusesTheEndPoint() throws Exception {
        Waypoint start = new Waypoint("start");
        start.setPosition(47.0, 11.0);
        Waypoint end = new Waypoint("end");
        end.setPosition(47.2, 11.2);
        f.mGroup.setWaypoints(Arrays.asList(start, end));
        f.mGroup = TestBackend.call(callback -> GroupsAPI.requestGroupUpdateGroup(SessionCompat.getAuthToken(), f.mGroup, callback));
        String endId = f.mGroup.getWaypoints().get(1).getId();
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        TestBackend.await(() -> googleMap(map) != null);
        assertTrue("start marker", markerAt(googleMap(map), 47.0));
        assertTrue("end marker", markerAt(googleMap(map), 47.2));

        map.get().findViewById(R.id.button_zoom_waypoint_end).performClick();
        TestBackend.await(() -> map.get().getMarkerBottomSheetHelper().isWaypointBottomSheetShowing(endId));
        assertTrue("waypoint sheet", map.get().getMarkerBottomSheetHelper().isWaypointBottomSheetShowing(endId));
        assertEquals("camera on the end point", 47.2, camera(map).target.latitude, 1e-6);
        map.pause().stop().destroy();
    }

    @Test
    public void jumpToMemberOpensItsSheet() throws Exception {
        LiveJobsFixture.Mate mate = f.new Mate();
        f.startMainScreen();
        f.startSession();
        Intent intent = new Intent(f.mApp, MapActivity.class).putExtra(MapActivity.CAMERA_JUMP_TO_MEMBER, f.mMate.getId());
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        TestBackend.await(() -> googleMap(map) != null);
        mate.send("locationupdate", "{\"location\":{\"latitude\":48.1,\"longitude\":11.5,\"speed\":0,\"heading\":0}}");
        TextView name = map.get().findViewById(R.id.user_name);
        TestBackend.await(() -> "Mate".contentEquals(name.getText()));
        assertTrue("member sheet", map.get().getMarkerBottomSheetHelper().isUserBottomSheetShowing(f.mMate.getId()));
        assertEquals("Mate", name.getText().toString());
        map.pause().stop().destroy();
    }

    @Test
    public void chatBubbleShowsUnreadAndOpensTheChat() throws Exception {
        LiveJobsFixture.Mate mate = f.new Mate();
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        View bubble = map.get().findViewById(R.id.chat_bubble_icon);
        TextView badge = bubble.findViewById(R.id.badge_text);
        assertEquals("bubble of a chat group", View.VISIBLE, map.get().chatBubble.getVisibility());
        mate.send("sendMessage", "{\"content\":\"Wait for me\",\"type\":\"text\",\"chat\":\"Group" + f.mGroup.getId() + "\"}");
        TestBackend.await(() -> "1".contentEquals(badge.getText()));
        assertEquals("unread", "1", badge.getText().toString());

        bubble.performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(map.get()).getNextStartedActivity().getComponent().getClassName());
        map.pause().stop().destroy();
    }

    private static CameraPosition camera(ActivityController<MapActivity> map) throws Exception {
        return (CameraPosition) LiveJobsFixture.field(googleMap(map), "mCameraPosition");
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
