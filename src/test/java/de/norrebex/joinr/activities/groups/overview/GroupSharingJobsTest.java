/*
 * Robolectric tests that drive a group's overview screen as its leader: the Bluetooth tile starts
 * and stops the broadcast service, the editor's Bluetooth switch stops it too, and the activate,
 * track and leave buttons start and end a tracking session. The two Bluetooth tests prepare their
 * group through bluetoothGroup, which creates it on the test backend, grants the permissions,
 * enables the shadow adapter and turns on real service binding; their finally blocks clear that
 * system property again. openOverview builds the activity with no intent, so the group reaches it
 * only through the app-wide GroupCache.
 */
package de.norrebex.joinr.activities.groups.overview;

import static de.norrebex.joinr.TestViews.awaitTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.map.MapActivity;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.services.BluetoothBroadcastService;
import de.norrebex.joinr.services.LiveJobsFixture;
import de.norrebex.joinr.services.RealmService;
import de.norrebex.joinr.utils.SessionCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** Job 17: on a group's overview the leader shares the group by Bluetooth (stopped there or in the editor), and starts and stops tracking. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupSharingJobsTest {

    /**
     * The rule supplies the application f.mApp, the group f.mGroup and the track binding f.mTrack
     * that the tests read.
     */
    @Rule
    public final LiveJobsFixture f = new LiveJobsFixture();

    @Test
    public void leaderSharesGroupByBluetoothAndStops() throws Exception {
        // Created first so the permissions, the LE feature and the enabled adapter are in place
        // before the tile is tapped.
        Group created = bluetoothGroup();
        BluetoothAdapter adapter = f.mApp.getSystemService(BluetoothManager.class).getAdapter();
        try {
            GroupTileOverviewActivity overview = openOverview(created).get();
            // The first tap on the tile tagged "bluetooth" starts sharing; the second tap on the
            // same tile below stops it.
            awaitTag(overview, "bluetooth").performClick();
            // The service starts asynchronously, so the test polls isRunning instead of asserting
            // at once.
            TestBackend.await(BluetoothBroadcastService::isRunning);
            // The broadcast payload is the created group's id.
            assertEquals(created.getId(), BluetoothBroadcastService.getBroadcastingData());
            // Exactly one advertisement request, so one tap starts advertising once.
            assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
            NotificationManager notifications = f.mApp.getSystemService(NotificationManager.class);
            // The notification is looked up by a fixed id, and the same id is checked after
            // stopping to be gone.
            assertNotNull("sharing notification", shadowOf(notifications).getNotification(201606082));

            awaitTag(overview, "bluetooth").performClick();
            TestBackend.await(() -> !BluetoothBroadcastService.isRunning());
            // Stopping clears the payload to null as well as ending the service.
            assertNull(BluetoothBroadcastService.getBroadcastingData());
            assertNull("notification gone", shadowOf(notifications).getNotification(201606082));
        } finally {
            // Runs even when an assertion fails, so later tests in the same JVM start with real
            // service binding off.
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    @Test
    public void bluetoothSwitchedOffInTheEditorStopsTheSharing() throws Exception {
        Group created = bluetoothGroup();
        try {
            GroupTileOverviewActivity overview = openOverview(created).get();
            awaitTag(overview, "bluetooth").performClick();
            TestBackend.await(BluetoothBroadcastService::isRunning);
            // The edit button's intent is only recorded by Robolectric, so the editor is built
            // from that recorded intent.
            overview.findViewById(R.id.group_ov_edit).performClick();
            GroupTileEditActivity edit = Robolectric.buildActivity(GroupTileEditActivity.class, shadowOf(f.mApp).getNextStartedActivity()).setup().get();
            // The group was created with Bluetooth on, so this tap switches it off.
            awaitTag(edit, "edit-group-bluetooth").performClick();
            edit.onBackPressed();
            // The service is expected to stop once the editor is left with the switch off.
            TestBackend.await(() -> !BluetoothBroadcastService.isRunning());
            assertNull(BluetoothBroadcastService.getBroadcastingData());
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    @Test
    public void leaderActivatesGroupThenStartsAndStopsTracking() throws Exception {
        // Unbound by hand at the end of the test through onUnbind.
        RealmService realm = LiveJobsFixture.bindable(RealmService.class); // the main screen binds it: the track tutorial looks it up
        f.startMainScreen();
        ActivityController<GroupTileOverviewActivity> screen = openOverview(f.mGroup);
        GroupTileOverviewActivity overview = screen.get();
        View activate = overview.findViewById(R.id.group_ov_activate); // the leader activates the new group first
        // The button is waited for until both shown and enabled, so the click lands on a usable
        // button.
        TestBackend.await(() -> activate.isShown() && activate.isEnabled());
        activate.performClick();
        View track = overview.findViewById(R.id.group_ov_track);
        TestBackend.await(track::isShown);
        track.performClick();
        Intent[] map = new Intent[1];
        // getNextStartedActivity consumes each recorded intent, so the one-element array keeps the
        // intent from the same call that found it non-null.
        TestBackend.await(() -> (map[0] = shadowOf(f.mApp).getNextStartedActivity()) != null);
        assertEquals("the map opens once subscribed", MapActivity.class.getName(), map[0].getComponent().getClassName());
        // Tracking means both an active group session and a bound track service.
        assertTrue("tracking", GroupSessionHelper.getInstance(f.mApp).isActive() && f.mTrack.isBound());

        // Pause then resume replays coming back from the map, so the overview shows its buttons
        // for the tracking state.
        screen.pause().resume(); // back from the map
        View stop = overview.findViewById(R.id.group_ov_leave);
        TestBackend.await(() -> stop.isShown() && stop.isEnabled());
        stop.performClick(); // reads "stop tracking" now
        TestBackend.await(() -> !GroupSessionHelper.getInstance(f.mApp).isActive() && !f.mTrack.isBound());
        assertFalse(GroupSessionHelper.getInstance(f.mApp).isActive());
        // The leader still has one group: stopping ends tracking without leaving the group.
        assertEquals("stopping leaves nobody", 1, TestBackend.myGroups().size());
        realm.onUnbind(new Intent(f.mApp, RealmService.class));
    }

    /** A public group of the leader's with Bluetooth sharing on, on a phone that can advertise. */
    private Group bluetoothGroup() throws Exception {
        // Built locally, then created on the backend; the owner is whoever is currently signed in.
        Group group = new Group();
        group.setTitle("Ride to the coast");
        group.setOwner(SessionCompat.getCurrentUser());
        group.setBluetoothEnabled(true);
        // Returns the server's copy, whose id the tests compare with the broadcast payload.
        Group created = TestBackend.call(cb -> GroupsAPI.requestGroupCreateNew(group, SessionCompat.getAuthToken(), cb));
        // The Bluetooth permissions and coarse location the sharing path needs.
        shadowOf(f.mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(f.mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The adapter is switched on so sharing can start advertising at once.
        shadowOf(f.mApp.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        System.setProperty("robolectric.bindRealServices", "true"); // the service is created and bound as the app binds it
        return created;
    }

    private static ActivityController<GroupTileOverviewActivity> openOverview(Group group) {
        GroupCache.getInstance().setGroup(group); // as the groups list does
        // setup runs create, start and resume, so the returned controller holds a resumed
        // overview.
        return Robolectric.buildActivity(GroupTileOverviewActivity.class).setup();
    }
}
