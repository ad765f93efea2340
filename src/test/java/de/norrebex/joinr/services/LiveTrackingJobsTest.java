/*
 * Runs the live connection and group tracking end to end through LiveJobsFixture, which signs up
 * two accounts in one group and makes the services bindable. Each test opens the main screen,
 * which connects to the test server. It then drives the app with simulated GPS fixes, server-side
 * socket drops or a second TLS client (Mate) that sends and reads framed lines. Results are
 * awaited by polling, with TestBackend.await, the app's caches and callbacks, and the server's own
 * state.
 */
package de.norrebex.joinr.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;

import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.RequestBuilder;
import de.norrebex.joinr.api.RequestObject;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.caches.LastLocationCache;
import de.norrebex.joinr.callbacks.GroupMemberStatusUpdateCallback;
import com.google.gson.JsonObject;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.helpers.TrackLocationHelper;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The live connection and tracking, from the main screen: TabActivity opens the TLS connection, a
 * group session subscribes and tracks, fixes go to the other member, and pushes come back.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveTrackingJobsTest {

    /**
     * A JUnit rule: before() runs ahead of each test and after() after it, so every test starts
     * from a fresh sign-up and group.
     */
    @Rule
    public final LiveJobsFixture f = new LiveJobsFixture();

    @Test
    public void sessionTracksOverTheLiveConnectionAndRelaysPushes() throws Exception {
        f.startMainScreen();
        assertTrue("authenticated", f.serverOnline(SessionCompat.getCurrentUserID()));

        // The mate authenticates and subscribes before the session starts, so it sees every push
        // that follows.
        LiveJobsFixture.Mate mate = f.new Mate();
        AtomicReference<UserLocation> matePosition = new AtomicReference<>();
        // The listener keeps only the latest position reported for any member, which here can only
        // be the mate's.
        GroupMemberStatusUpdateCallback.getInstance().registerCallback(f.positionListener(matePosition));

        f.startSession();
        assertTrue("tracking service bound", TrackLocationHelper.isCurrentlyTracking());
        assertNotNull("tracking notification", shadowOf(f.mTrack).getLastForegroundNotification());

        // The simulated GPS fix goes through the LocationManager shadow to the bound tracking
        // service.
        f.fix(52.52, 13.40);
        // Waits up to ten seconds, idling the main looper, for a line on the locations channel.
        // The assertion then checks that it carries the latitude.
        String push = mate.next("\"channel\":\"locations\"");
        assertTrue(push, push.contains("52.52"));
        assertEquals(52.52, LastLocationCache.getInstance().getLastLocation().getLatitude(), 1e-9);

        mate.send("locationupdate", "{\"location\":{\"latitude\":48.1,\"longitude\":11.5,\"speed\":0,\"heading\":0}}");
        // The mate's update arrives asynchronously, so the test polls until the listener has
        // stored it.
        TestBackend.await(() -> matePosition.get() != null);
        assertEquals(48.1, matePosition.get().getLatitude(), 1e-9);

        // the notification's stop action ends the session: unsubscribed, tracking unbound
        shadowOf(f.mTrack).getLastForegroundNotification().actions[0].actionIntent.send();
        // After the stop action the session turns inactive, and the mate then gets the
        // disconnected event that the unsubscribe causes.
        TestBackend.await(() -> !GroupSessionHelper.getInstance(f.mApp).isActive());
        mate.next("\"type\":\"disconnected\"");
        assertFalse(GroupSessionHelper.getInstance(f.mApp).isActive());
    }

    @Test
    public void sessionStartedOnAnotherDeviceEndsHere() throws Exception {
        f.startMainScreen();
        f.startSession();
        // Uses the user's own token, so the server sees a second device of the same account.
        f.new Mate(SessionCompat.getAuthToken()); // the same account subscribes on another device
        TestBackend.await(() -> !TrackLocationHelper.isCurrentlyTracking());
        assertFalse("tracking stopped", TrackLocationHelper.isCurrentlyTracking());
        assertFalse(GroupSessionHelper.getInstance(f.mApp).isActive());
    }

    @Test
    public void kickAndInviteArriveAsNotifications() throws Exception {
        f.startMainScreen();
        TestBackend.call(callback -> ResourceHandler.getInstance().getGroup(f.mApp, f.mGroup.getId(), callback)); // in the cache
        // Ownership moves to the mate first, so the mate's token is allowed to remove the user in
        // the next call.
        TestBackend.call(callback -> GroupsAPI.requestGroupsChangeOwner(SessionCompat.getAuthToken(), f.mGroup.getId(), f.mMate, callback));
        TestBackend.call(callback -> GroupsAPI.requestGroupsRemoveMember(f.mMateToken, f.mGroup.getId(), SessionCompat.getCurrentUser(), callback));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) f.mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // The kick notification is polled for by the id it is posted under, and its title must be
        // the group name.
        TestBackend.await(() -> notifications.getNotification(201606084) != null);
        assertEquals("Evening ride", notifications.getNotification(201606084).extras.getString(Notification.EXTRA_TITLE));

        // the new leader invites the user back, as InvitesAPI does with the leader's token
        RequestObject invite = new RequestObject("/groups/" + f.mGroup.getId() + "/invites", f.mMateToken)
                .addParameter("user", new JSONObject().put("_id", SessionCompat.getCurrentUserID()));
        // The response is ignored, since the result is checked through the invite notification the
        // push produces.
        RequestBuilder.getInstance().jsonObjectRequest(invite, 1, new OnJsonObjectRequestListener2() {
            @Override public void onSuccess(JSONObject response) {}
            @Override public void onFailure(ApiErrorType errorType, int responseCode) {}
        });
        TestBackend.await(() -> notifications.getNotification(201606083) != null);
        assertEquals("Mate invited you to Evening ride", notifications.getNotification(201606083).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void afterADropFixesGoToTheOfflineStoreAndAreUploadedOnReconnect() throws Exception {
        f.startMainScreen();
        LiveJobsFixture.Mate mate = f.new Mate();
        f.startSession();
        // Registered after the session starts, so the reference is set only by the reconnect this
        // test causes.
        AtomicReference<Boolean> reconnecting = f.sessionEvent();

        f.dropConnection(SessionCompat.getCurrentUserID());
        TestBackend.await(() -> reconnecting.get() != null);
        f.fix(47.25, 11.4);
        // Waits until the app has taken in the fix while the connection is down.
        TestBackend.await(() -> LastLocationCache.getInstance().getLastLocation() != null
                && LastLocationCache.getInstance().getLastLocation().getLatitude() == 47.25);
        Thread.sleep(300); // the fix passes the send worker while the connection is down
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the reconnect delay

        mate.next("\"type\":\"connected\"");
        // The fix counts as uploaded once the server's tracks table holds an entry at exactly that
        // latitude.
        TestBackend.await(() -> f.tracked(47.25));
        assertTrue("bulk upload of the offline fix", f.tracked(47.25));
        assertTrue(GroupSessionHelper.getInstance(f.mApp).isActive());
    }

    @Test
    public void expiredSessionIsRefreshedAndAuthenticatedAgain() throws Exception {
        f.startMainScreen();
        String oldToken = SessionCompat.getAuthToken();
        // Setting expires to zero on the stored session row makes the old token expired on the
        // server.
        f.<JsonObject>serverCall("row", "sessions", oldToken).addProperty("expires", 0);
        AtomicReference<Boolean> reconnecting = f.sessionEvent();

        f.dropConnection(SessionCompat.getCurrentUserID());
        TestBackend.await(() -> reconnecting.get() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the reconnect delay
        // Both conditions are needed: the token must have changed and the user must be online
        // again.
        TestBackend.await(() -> !oldToken.equals(SessionCompat.getAuthToken()) && f.serverOnline(SessionCompat.getCurrentUserID()));
        assertFalse("token refreshed", oldToken.equals(SessionCompat.getAuthToken()));
        assertTrue("authenticated again", f.serverOnline(SessionCompat.getCurrentUserID()));
    }
}
