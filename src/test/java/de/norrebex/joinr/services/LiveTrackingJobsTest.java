package de.norrebex.joinr.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;

import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.caches.LastLocationCache;
import de.norrebex.joinr.callbacks.GroupMemberStatusUpdateCallback;
import com.google.gson.JsonObject;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.helpers.TrackLocationHelper;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The live connection and tracking, from the main screen: TabActivity opens the TLS connection, a
 * group session subscribes and tracks, fixes go to the other member, and pushes come back.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveTrackingJobsTest {

    @Rule
    public final LiveJobsFixture f = new LiveJobsFixture();

    @Test
    public void sessionTracksOverTheLiveConnectionAndRelaysPushes() throws Exception {
        f.startMainScreen();
        assertTrue("authenticated", f.serverOnline(SessionCompat.getCurrentUserID()));

        LiveJobsFixture.Mate mate = f.new Mate();
        AtomicReference<UserLocation> matePosition = new AtomicReference<>();
        GroupMemberStatusUpdateCallback.getInstance().registerCallback(f.positionListener(matePosition));

        f.startSession();
        assertTrue("tracking service bound", TrackLocationHelper.isCurrentlyTracking());
        assertNotNull("tracking notification", shadowOf(f.mTrack).getLastForegroundNotification());

        f.fix(52.52, 13.40);
        String push = mate.next("\"channel\":\"locations\"");
        assertTrue(push, push.contains("52.52"));
        assertEquals(52.52, LastLocationCache.getInstance().getLastLocation().getLatitude(), 1e-9);

        mate.send("locationupdate", "{\"location\":{\"latitude\":48.1,\"longitude\":11.5,\"speed\":0,\"heading\":0}}");
        TestBackend.await(() -> matePosition.get() != null);
        assertEquals(48.1, matePosition.get().getLatitude(), 1e-9);

        // the notification's stop action ends the session: unsubscribed, tracking unbound
        shadowOf(f.mTrack).getLastForegroundNotification().actions[0].actionIntent.send();
        TestBackend.await(() -> !GroupSessionHelper.getInstance(f.mApp).isActive());
        mate.next("\"type\":\"disconnected\"");
        assertFalse(GroupSessionHelper.getInstance(f.mApp).isActive());
    }

    @Test
    public void afterADropFixesGoToTheOfflineStoreAndAreUploadedOnReconnect() throws Exception {
        f.startMainScreen();
        LiveJobsFixture.Mate mate = f.new Mate();
        f.startSession();
        AtomicReference<Boolean> reconnecting = f.sessionEvent();

        f.dropConnection(SessionCompat.getCurrentUserID());
        TestBackend.await(() -> reconnecting.get() != null);
        f.fix(47.25, 11.4);
        TestBackend.await(() -> LastLocationCache.getInstance().getLastLocation() != null
                && LastLocationCache.getInstance().getLastLocation().getLatitude() == 47.25);
        Thread.sleep(300); // the fix passes the send worker while the connection is down
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the reconnect delay

        mate.next("\"type\":\"connected\"");
        TestBackend.await(() -> f.tracked(47.25));
        assertTrue("bulk upload of the offline fix", f.tracked(47.25));
        assertTrue(GroupSessionHelper.getInstance(f.mApp).isActive());
    }

    @Test
    public void expiredSessionIsRefreshedAndAuthenticatedAgain() throws Exception {
        f.startMainScreen();
        String oldToken = SessionCompat.getAuthToken();
        f.<JsonObject>serverCall("row", "sessions", oldToken).addProperty("expires", 0);
        AtomicReference<Boolean> reconnecting = f.sessionEvent();

        f.dropConnection(SessionCompat.getCurrentUserID());
        TestBackend.await(() -> reconnecting.get() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the reconnect delay
        TestBackend.await(() -> !oldToken.equals(SessionCompat.getAuthToken()) && f.serverOnline(SessionCompat.getCurrentUserID()));
        assertFalse("token refreshed", oldToken.equals(SessionCompat.getAuthToken()));
        assertTrue("authenticated again", f.serverOnline(SessionCompat.getCurrentUserID()));
    }
}
