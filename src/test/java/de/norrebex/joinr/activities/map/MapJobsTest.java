/*
 * Runs the live map screen against TestBackend with the LiveJobsFixture rule, which supplies the
 * rider, a mate, their group and helpers to open the main screen and start the group session
 * before MapActivity is built. Each test waits for the map's GoogleMap, read from a private field,
 * then drives the screen by clicks, by messages sent as the mate through a Mate connection or
 * MessagesAPI, or by calling the map's marker listener directly. It checks markers, sheets, the
 * camera or the server's stored rows. Every test ends by pausing, stopping and destroying the map
 * screen.
 */
package de.norrebex.joinr.activities.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.norrebex.joinr.R;
import de.norrebex.joinr.TestViews;
import de.norrebex.joinr.activities.chat.ChatActivity;
import de.norrebex.joinr.activities.map.backend.ZoomFocusManager;
import de.norrebex.joinr.activities.map.functions.MessageMarkerHelper;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.MembersAPI;
import de.norrebex.joinr.api.MessagesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.caches.LastLocationCache;
import de.norrebex.joinr.services.LiveJobsFixture;
import de.norrebex.joinr.services.VoicemailUploadService;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.map.MapWrapperLayout;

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
 * its sheet, a tap on a member's marker locking the camera on him, the chat bubble, liking and
 * disliking a member's message in its info window, a voice message.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapJobsTest {

    /**
     * JUnit makes a new test instance and so a new fixture per test; its fields mGroup, mMate,
     * mMateToken and mApp are shared by the tests and helpers below.
     */
    @Rule
    public final LiveJobsFixture f = new LiveJobsFixture();

    @Test
    public void mapShowsTheOtherMembersLivePosition() throws Exception {
        // Each test that uses a Mate opens its connection before the main screen and the session
        // are started.
        LiveJobsFixture.Mate mate = f.new Mate();
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // The GoogleMap is set later in a private field, so markers are only checked once it
        // exists.
        TestBackend.await(() -> googleMap(map) != null);
        // Sent over the mate's connection; markerAt then looks for any marker within 1e-6 of
        // latitude 48.1.
        mate.send("locationupdate", "{\"location\":{\"latitude\":48.1,\"longitude\":11.5,\"speed\":0,\"heading\":0}}");
        TestBackend.await(() -> markerAt(googleMap(map), 48.1));
        assertTrue("member marker at the live position", markerAt(googleMap(map), 48.1));

        // a quick ping from the map, at the last fix, reaches the group
        f.fix(52.4, 13.1);
        // The fix must reach LastLocationCache before the ping, which is sent at the last fix; the
        // exact latitude 52.4 tells this fix from an older one.
        TestBackend.await(() -> LastLocationCache.getInstance().getLastLocation() != null
                && LastLocationCache.getInstance().getLastLocation().getLatitude() == 52.4);
        map.get().findViewById(R.id.map_fab_msg).performClick();
        TestBackend.await(() -> true); // Butter Knife takes one click per frame
        map.get().findViewById(R.id.map_msg_police).performClick();
        // The next frame the mate receives of type message must be a create.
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
        // The waypoints are saved through the group update and the server's group replaces the
        // fixture's, since the end point's id is only known from that answer.
        f.mGroup = TestBackend.call(callback -> GroupsAPI.requestGroupUpdateGroup(SessionCompat.getAuthToken(), f.mGroup, callback));
        String endId = f.mGroup.getWaypoints().get(1).getId();
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        TestBackend.await(() -> googleMap(map) != null);
        assertTrue("start marker", markerAt(googleMap(map), 47.0));
        assertTrue("end marker", markerAt(googleMap(map), 47.2));

        // The zoom bar's end button should open the end point's sheet and move the camera onto it;
        // the camera is read from GoogleMap's private field and compared within 1e-6 degrees.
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
        // The intent names the mate by id; the sheet is checked only after the mate has sent a
        // position.
        Intent intent = new Intent(f.mApp, MapActivity.class).putExtra(MapActivity.CAMERA_JUMP_TO_MEMBER, f.mMate.getId());
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        TestBackend.await(() -> googleMap(map) != null);
        mate.send("locationupdate", "{\"location\":{\"latitude\":48.1,\"longitude\":11.5,\"speed\":0,\"heading\":0}}");
        TextView name = map.get().findViewById(R.id.user_name);
        // The name view fills in later, so the wait is on its text; contentEquals compares the
        // CharSequence without converting it.
        TestBackend.await(() -> "Mate".contentEquals(name.getText()));
        assertTrue("member sheet", map.get().getMarkerBottomSheetHelper().isUserBottomSheetShowing(f.mMate.getId()));
        assertEquals("Mate", name.getText().toString());
        map.pause().stop().destroy();
    }

    @Test
    public void aTapOnAnotherMembersMarkerMovesTheCameraLockToHim() throws Exception {
        String riderMail = SessionCompat.getCurrentUser().getEmail();
        // signUp switches the session to the new user, whose token and user are read right after;
        // the third user joins the group and the rider logs in again by email before the session
        // starts.
        TestBackend.signUp("Third");
        String thirdToken = SessionCompat.getAuthToken();
        User third = SessionCompat.getCurrentUser();
        f.mGroup = TestBackend.call(callback -> MembersAPI.requestMembersEnterPublicGroup(thirdToken, f.mGroup.getId(), third, callback));
        TestBackend.logIn(riderMail);
        LiveJobsFixture.Mate mate = f.new Mate();
        LiveJobsFixture.Mate other = f.new Mate(thirdToken);
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        TestBackend.await(() -> googleMap(map) != null);
        mate.send("locationupdate", "{\"location\":{\"latitude\":48.1,\"longitude\":11.5,\"speed\":0,\"heading\":0}}");
        other.send("locationupdate", "{\"location\":{\"latitude\":48.2,\"longitude\":11.5,\"speed\":0,\"heading\":0}}");
        TestBackend.await(() -> markerAt(googleMap(map), 48.1) && markerAt(googleMap(map), 48.2));
        // The marker click listener is read from GoogleMap's private field and called directly, as
        // a tap would; tapping 48.1 then 48.2 must leave the lock on the third user, the one at
        // 48.2.
        GoogleMap.OnMarkerClickListener tap = (GoogleMap.OnMarkerClickListener) LiveJobsFixture.field(googleMap(map), "mOnMarkerClickListener");
        tap.onMarkerClick(marker(googleMap(map), 48.1));
        tap.onMarkerClick(marker(googleMap(map), 48.2));
        assertTrue("locked on the member tapped last", ZoomFocusManager.getInstance().isCameraLockedOnUserId(third.getId()));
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
        // The bubble must already be visible before any message arrives.
        assertEquals("bubble of a chat group", View.VISIBLE, map.get().chatBubble.getVisibility());
        // A text message sent as the mate to the group's chat, named Group followed by the group
        // id; the badge should then count one unread message.
        mate.send("sendMessage", "{\"content\":\"Wait for me\",\"type\":\"text\",\"chat\":\"Group" + f.mGroup.getId() + "\"}");
        TestBackend.await(() -> "1".contentEquals(badge.getText()));
        assertEquals("unread", "1", badge.getText().toString());

        bubble.performClick();
        // Pressing the bubble must open the chat screen.
        assertEquals(ChatActivity.class.getName(), shadowOf(map.get()).getNextStartedActivity().getComponent().getClassName());
        map.pause().stop().destroy();
    }

    @Test
    public void likeAndDislikeAMessageFromItsInfoWindow() throws Exception {
        // the leader's dislike area removes a message, so the mate leads
        f.mGroup = TestBackend.call(callback -> GroupsAPI.requestGroupsChangeOwner(SessionCompat.getAuthToken(), f.mGroup.getId(), f.mMate, callback));
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        TestBackend.await(() -> googleMap(map) != null);
        // A police ping from the mate at latitude 48.3, so its marker can be found by position.
        mateSends(new Message("ping", "police", 48.3, 11.5, 30));
        TestBackend.await(() -> markerAt(googleMap(map), 48.3));
        Marker marker = null;
        // The message marker is picked with MessageMarkerHelper among all markers; if none
        // matched, marker stays null and the next line throws.
        for (Marker m : googleMap(map).getMarkers()) if (MessageMarkerHelper.getInstance().isMessageMarker(m)) marker = m;
        // The tag is MESSAGE_MARKER_PREFIX followed by the message id, so cutting the prefix off
        // leaves the id used to read the stored row.
        String messageId = ((String) marker.getTag()).substring(MessageMarkerHelper.MESSAGE_MARKER_PREFIX.length());
        // a tap on the marker opens its info window
        ((GoogleMap.OnMarkerClickListener) LiveJobsFixture.field(googleMap(map), "mOnMarkerClickListener")).onMarkerClick(marker);

        // The vote reaches the server later, so the check waits through TestViews.awaitWithClock
        // before asserting.
        tapInfoWindow(map, marker, R.id.like_layout);
        TestViews.awaitWithClock(() -> voted(messageId, "liked_by"));
        assertTrue("like reached the server", voted(messageId, "liked_by"));
        // The dislike area of the same window is tapped next and disliked_by is checked.
        tapInfoWindow(map, marker, R.id.dislike_layout);
        TestViews.awaitWithClock(() -> voted(messageId, "disliked_by"));
        assertTrue("dislike reached the server", voted(messageId, "disliked_by"));
        map.pause().stop().destroy();
    }

    @Test
    public void aMembersNoticeShowsAfterAVoiceMessageThatCannotPlay() throws Exception {
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        TestBackend.await(() -> googleMap(map) != null);
        // A voice message that, per the test's name, cannot play; the test waits until the server
        // stores it in the group before the ping.
        mateSends(new Message("audio", "http://127.0.0.1:1/voice.mp3"));
        TestBackend.await(() -> sentToGroup("audio"));
        mateSends(new Message("ping", "police", 48.3, 11.5, 30));
        // The notice is the sender's name, a colon and the ping's text in quotes, e.g. Mate:
        // "police text".
        String notice = "Mate: \"" + map.get().getString(Message.getMessageTextRes("police")) + "\"";
        TestViews.awaitWithClock(() -> TestViews.hasText(map.get().findViewById(R.id.activity_map_root), notice));
        assertTrue("the ping's notice", TestViews.hasText(map.get().findViewById(R.id.activity_map_root), notice));
        map.pause().stop().destroy();
    }

    @Test
    public void voiceMessageStopsAfterThePulseEndedAndReachesTheGroup() throws Exception {
        // Both permissions are granted up front for the recording.
        shadowOf(f.mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        f.startMainScreen();
        f.startSession();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // The voice button starts a recording whose path is kept in the screen's private fileName
        // field.
        map.get().findViewById(R.id.map_fab_voice).performClick();
        // what the microphone recorded (Robolectric's MediaRecorder writes no file)
        Files.write(Paths.get((String) LiveJobsFixture.field(map.get(), "fileName")), new byte[]{1, 2, 3});
        // the fade-in starts the pulse, which ends after 101 runs of 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Services started so far are cleared so the next started service read below is the
        // upload.
        shadowOf(map.get()).clearStartedServices();
        // Pressing the audio layout after the pulse has ended stops the voice message; one more
        // second of looper time lets the screen start the upload.
        map.get().findViewById(R.id.map_audio_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent upload = shadowOf(map.get()).getNextStartedService();
        // Robolectric only records started services, so the upload intent is run through a
        // VoicemailUploadService built here.
        Robolectric.buildService(VoicemailUploadService.class, upload).create().startCommand(0, 1);
        TestBackend.await(() -> sentToGroup("audio"));
        assertTrue("voice message sent", sentToGroup("audio"));
        map.pause().stop().destroy();
    }

    /**
     * Sends a message to the group with the mate's token; the callback ignores both outcomes, so
     * tests check the result by waiting on the map or the server.
     */
    private void mateSends(Message message) {
        MessagesAPI.requestSendMessageToGroup(f.mMateToken, f.mGroup.getId(), message, new API.MessageCallback() {
            @Override public void onSuccess(Message sent) {}
            @Override public void onFailure(ApiErrorType errorType) {}
        });
    }

    /** Whether the server keeps a message of the type in the group. */
    private boolean sentToGroup(String type) {
        // The messages table is read as a map whose values are the stored rows as JSON objects; a
        // row matches on content_type and on in_group equal to the fixture group's id, and an
        // empty table gives false.
        for (Object stored : ((Map<?, ?>) f.serverCall("table", "messages")).values()) {
            JsonObject message = (JsonObject) stored;
            if (type.equals(message.get("content_type").getAsString()) && f.mGroup.getId().equals(message.get("in_group").getAsString())) return true;
        }
        return false;
    }

    /**
     * Reads the message's row from the server and checks that the named vote array (liked_by or
     * disliked_by) holds the current user's id as a JSON string; a missing array makes
     * getAsJsonArray return null and the call throw.
     */
    private boolean voted(String messageId, String votes) {
        JsonObject message = f.serverCall("row", "messages", messageId);
        return message.getAsJsonArray(votes).contains(new JsonPrimitive(SessionCompat.getCurrentUserID()));
    }

    /** A finger down and up on the map screen over the view in the shown info window, drawn above the marker. */
    private static void tapInfoWindow(ActivityController<MapActivity> map, Marker marker, int id) throws Exception {
        // The shown info window is a view kept in the wrapper's private mInfoWindow field.
        MapWrapperLayout wrapper = map.get().findViewById(R.id.activity_map_root);
        View window = (View) LiveJobsFixture.field(wrapper, "mInfoWindow");
        View area = window.findViewById(id);
        Point at = googleMap(map).getProjection().toScreenLocation(marker.getPosition());
        // The window is centred over the marker's screen point, so the area's centre starts at
        // marker x minus half the window width plus half the area width, e.g. 500 - 300/2 + 100/2
        // = 400 before offsets.
        float x = at.x - window.getWidth() / 2f + area.getWidth() / 2f;
        // The window's top lies its height plus 7 dp above the marker point, and half the area
        // height moves to the area's centre.
        float y = at.y - window.getHeight() - MessageMarkerHelper.getPixelsFromDp(map.get(), 7) + area.getHeight() / 2f;
        // The area's left and top are relative to its parent, so each ancestor's offset up to the
        // window is added.
        for (View v = area; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // A down then an up at the same point, both with time 0, make one tap dispatched through
        // the wrapper.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    /**
     * The camera position is read from GoogleMap's private mCameraPosition field.
     */
    private static CameraPosition camera(ActivityController<MapActivity> map) throws Exception {
        return (CameraPosition) LiveJobsFixture.field(googleMap(map), "mCameraPosition");
    }

    private static boolean markerAt(GoogleMap map, double latitude) {
        return marker(map, latitude) != null;
    }

    /**
     * Returns the first marker within 1e-6 of the given latitude, or null; longitude is not
     * compared, so tests give each marker its own latitude.
     */
    private static Marker marker(GoogleMap map, double latitude) {
        for (Marker m : map.getMarkers()) {
            if (Math.abs(m.getPosition().latitude - latitude) < 1e-6) return m;
        }
        return null;
    }

    /**
     * Reads the activity's private googleMap field, null until the map is ready; reflection
     * failures become an AssertionError so callers, including the await conditions, need not
     * handle checked exceptions.
     */
    private static GoogleMap googleMap(ActivityController<MapActivity> map) {
        try {
            return (GoogleMap) LiveJobsFixture.field(map.get(), "googleMap");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
