/*
 * Drives a newly signed-up rider from the join screen to membership of one group, against the test
 * backend. The setup signs up a leader, who creates a public, Bluetooth-enabled group and then
 * fetches it again with its secret word. Each test reaches the group's overview in its own way: by
 * the secret word, by a scanned invitation link, by a Bluetooth discovery, or by an outside link.
 * Started activities are only recorded, so nextStarted takes each recorded intent in turn, and the
 * test builds the next activity from it itself.
 */
package de.norrebex.joinr.activities.groups.join;

import static de.norrebex.joinr.TestViews.awaitTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.groups.overview.GroupTileOverviewActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.InvitationLink;
import de.norrebex.joinr.bluetooth.BluetoothConstants;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.utils.SessionCompat;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Job 16: join a group from the join screen, by secret word and by a scanned QR code, then join it on its overview. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JoinGroupJobsTest {

    /**
     * The application whose shadow records every started activity; nextStarted reads from that
     * record.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept from the secret-word request rather than from the create request, so getSecretWord is
     * filled for the tests that type or compare it.
     */
    private Group mGroup;

    @Before
    public void leaderCreatesGroup() throws Exception {
        // Makes the leader the current session, so the owner and the auth tokens used below are
        // the leader's until a test signs up the rider.
        TestBackend.signUp("Leader");
        Group group = new Group();
        group.setTitle("Ride to the coast");
        group.setOwner(SessionCompat.getCurrentUser());
        group.setPublic(true); // as a group shared by Bluetooth is
        group.setBluetoothEnabled(true);
        // Only the id of the created group is used; the second request returns the same group with
        // its secret word.
        Group created = TestBackend.call(cb -> GroupsAPI.requestGroupCreateNew(group, SessionCompat.getAuthToken(), cb));
        mGroup = TestBackend.call(cb -> GroupsAPI.requestGroupGetSecretWord(created.getId(), SessionCompat.getAuthToken(), cb));
    }

    @Test
    public void joinBySecretWordFromHomeTile() throws Exception {
        TestBackend.signUp("Rider");
        Activity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The click is only recorded as a started GroupJoinActivity, which nextStarted takes and
        // which is then built with that intent.
        awaitTag(tabs, "joinGroup", "join").performClick(); // the asset's or the server's home layout
        GroupJoinActivity join = Robolectric.buildActivity(GroupJoinActivity.class, nextStarted(GroupJoinActivity.class)).setup().get();

        // Row 1 holds the secret-word input and its search button; row 7 is clicked after every
        // kind of search and opens the group that was found.
        View secretRow = row(join, 1);
        ((EditText) secretRow.findViewById(R.id.item_group_join_secret_input)).setText(mGroup.getSecretWord());
        secretRow.findViewById(R.id.item_group_join_secret_search).performClick();
        row(join, 7).performClick();

        Intent open = nextStarted(GroupTileOverviewActivity.class);
        // The overview receives the group by the "secret" extra, not by an id.
        assertEquals(mGroup.getSecretWord(), open.getStringExtra("secret"));
        joinOnOverview(open);
    }

    @Test
    public void joinByScannedInvitationLink() throws Exception {
        AtomicReference<InvitationLink> link = new AtomicReference<>();
        // Still in the leader's session, since the rider signs up only afterwards. The request is
        // sent with 5 as its argument, and onFailure leaves the reference null.
        InvitesAPI.requestCreateInvitationLink(SessionCompat.getAuthToken(), mGroup.getId(), 5, new API.OnInvitationLinkListener() {
            @Override public void onSuccess(InvitationLink l) { link.set(l); }
            @Override public void onFailure(ApiErrorType errorType, int responseCode) { }
        });
        TestBackend.await(() -> link.get() != null);
        TestBackend.signUp("Rider");
        // Built without an intent, as the screen needs none.
        GroupJoinActivity join = Robolectric.buildActivity(GroupJoinActivity.class).setup().get();

        row(join, 2).performClick();
        // Row 2 starts ScanQRCodeActivity for a result; receiveResult then hands the link back as
        // the result's data, as a scan would.
        Intent scan = shadowOf(join).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse(link.get().getInvitationLink())));
        row(join, 7).performClick();

        Intent open = nextStarted(GroupTileOverviewActivity.class);
        // This time the overview gets the invitation link as its intent data.
        assertEquals(link.get().getInvitationLink(), open.getDataString());
        joinOnOverview(open);
    }

    @Test
    public void findNearbyGroupByBluetooth() throws Exception {
        TestBackend.signUp("Rider");
        // Grants the permissions and turns on the adapter, the BLE feature and the GPS provider
        // before the screen is built, so that Bluetooth and location are all available when row 3
        // starts the scan.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mApp.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GroupJoinActivity join = Robolectric.buildActivity(GroupJoinActivity.class).setup().get();
        row(join, 3).performClick();
        assertTrue("scanning", adapter.isDiscovering());

        // a leader's phone nearby: found by discovery, its GATT service carries the group id
        BluetoothDevice leader = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The ACTION_FOUND broadcast is delivered only when the main looper runs. After that, the
        // app must already have opened a GATT connection to the device, or get(0) fails.
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, leader));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(leader).getBluetoothGatts().get(0);
        // The leader's GATT service carries the group id as the UTF-8 bytes of a readable
        // characteristic, under the UUIDs taken from BluetoothConstants.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothConstants.SERVICE_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic id = new BluetoothGattCharacteristic(UUID.fromString(BluetoothConstants.CHARACTERISTICS_ID),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        id.setValue(mGroup.getId().getBytes(StandardCharsets.UTF_8));
        service.addCharacteristic(id);
        // The service is added before the connection is reported, so a service discovery made on
        // connect can find it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(leader.getAddress());

        row(join, 7).performClick();
        nextStarted(GroupTileOverviewActivity.class);
        // The found group is checked in GroupCache, not in the overview's intent.
        assertEquals(mGroup.getId(), GroupCache.getInstance().getGroup().getId());
    }

    @Test
    public void publicGroupLinkOpenedFromOutside() throws Exception {
        TestBackend.signUp("Rider");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://show.deeplink.example/groups/" + mGroup.getId()));
        // Resolving the implicit VIEW intent checks that the manifest sends this link to the
        // overview; setClassName then makes it explicit for buildActivity.
        ResolveInfo handler = mApp.getPackageManager().resolveActivity(view, 0);
        assertEquals(GroupTileOverviewActivity.class.getName(), handler.activityInfo.name);
        joinOnOverview(view.setClassName(mApp, handler.activityInfo.name));
    }

    @Test
    public void unknownQrCodeShowsNonJoinrMessage() throws Exception {
        TestBackend.signUp("Rider");
        GroupJoinActivity join = Robolectric.buildActivity(GroupJoinActivity.class).setup().get();
        row(join, 2).performClick();
        Intent scan = shadowOf(join).getNextStartedActivityForResult().intent;
        shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse("https://example.org/somewhere")));
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown QR link leaves seven rows, so there is no row at position 7 to open a group
        // from, and a dialog is shown instead.
        assertEquals(8 - 1, ((RecyclerView) join.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    /** On the overview opened from the join screen, the join button makes the rider a member. */
    private void joinOnOverview(Intent open) throws Exception {
        GroupTileOverviewActivity overview = Robolectric.buildActivity(GroupTileOverviewActivity.class, open).setup().get();
        View activate = overview.findViewById(R.id.group_ov_activate);
        // The activate button may be hidden or disabled at first, so the test waits for both.
        TestBackend.await(() -> activate.isShown() && activate.isEnabled());
        activate.performClick();
        // Joining is confirmed in two ways: the member's track button must appear, and the
        // server's list of the rider's groups must hold exactly this one group.
        TestBackend.await(() -> overview.findViewById(R.id.group_ov_track).isShown()); // a member's buttons
        List<Group> groups = TestBackend.myGroups();
        assertEquals(1, groups.size());
        assertEquals(mGroup.getId(), groups.get(0).getId());
    }

    /** The join screen's row at this position, once the list shows it. */
    private static View row(GroupJoinActivity join, int position) throws InterruptedException {
        // The RecyclerView gets no real layout pass here. Each poll scrolls, then measures at an
        // exact 1080 by 4000 and lays out, so that view holders get bound. A poll returns false
        // while the adapter has position or fewer items.
        RecyclerView list = join.findViewById(R.id.recycler_view);
        // A one-element array lets the lambda hand back the holder it found.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        TestBackend.await(() -> {
            if (list.getAdapter().getItemCount() <= position) return false;
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return (holder[0] = list.findViewHolderForAdapterPosition(position)) != null;
        });
        assertNotNull("row " + position, holder[0]);
        return holder[0].itemView;
    }

    private Intent nextStarted(Class<?> type) {
        // getNextStartedActivity consumes the intent, so successive calls take the recorded starts
        // in order. A missing intent fails with the class's simple name as its message.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
