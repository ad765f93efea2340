/*
 * Checks that RealmOfflineLocationHelper keeps location fixes written under request ids until each
 * request is finished. The real RealmService is bound before each test and unbound after it. The
 * test writes four fixes, one of them under a repeated id, and finishes one request. It then reads
 * the saved requests back through an asynchronous callback and compares ids and fixes in order.
 */
package de.norrebex.joinr.realm.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norrebex.joinr.api.models.HistoryLocation;
import de.norrebex.joinr.services.RealmService;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RealmOfflineLocationHelperTest {

    private Application mApp;
    private RealmService mService;

    @Before
    public void setUp() {
        // Robolectric's Application for this test; both the binding and the unbinding go through
        // it.
        mApp = RuntimeEnvironment.getApplication();
        // Binds RealmService as the app does, so every Realm action runs on its thread in order.
        mService = Robolectric.buildService(RealmService.class).create().get();
        // Robolectric creates no service on bindService, so the binder from the already created
        // service is registered for the service's ComponentName and handed to whoever binds it.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, RealmService.class), mService.onBind(new Intent()));
        RealmService.bind(mApp);
        // The ServiceConnection callback is posted to the main looper, so it is run here before
        // any test checks RealmService.isRunning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Reverses setUp: the app side lets go of the binding first, then the service gets its
        // onUnbind as the system would send it.
        RealmService.unbind(mApp);
        mService.onUnbind(new Intent());
    }

    /**
     * Every fix shares longitude, group and timestamp, so two fixes differ only by latitude.
     * Calling fix(52.1) twice gives equal JSON, which lets the final comparison rebuild the
     * expected values.
     */
    private static HistoryLocation fix(double latitude) throws Exception {
        return HistoryLocation.parse(new JSONObject().put("latitude", latitude).put("longitude", 13.4)
                .put("in_group", "group-a").put("created_at", "2019-01-01T10:00:00.000+0000"));
    }

    @Test
    public void keepsUnfinishedFixesInTheOrderWritten() throws Exception {
        assertTrue(RealmService.isRunning());
        RealmOfflineLocationHelper.writeLocation(fix(52.1), "r1");
        RealmOfflineLocationHelper.writeLocation(fix(52.2), "r2");
        RealmOfflineLocationHelper.writeLocation(fix(52.3), "r3");
        // A request id is kept once: a second fix under it is dropped.
        RealmOfflineLocationHelper.writeLocation(fix(99.0), "r1");
        // Finishing r2 removes it, so only r1 and r3 should come back, in the order they were
        // written.
        RealmOfflineLocationHelper.finishLocationRequest("r2");

        List<String> ids = new ArrayList<>();
        List<String> locations = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Results come back through a callback, possibly on another thread; the latch makes the
        // test wait for it.
        RealmOfflineLocationHelper.getSavedLocationRequests((fixes, requestIds) -> {
            ids.addAll(requestIds);
            for (HistoryLocation location : fixes) {
                locations.add(location.toJSON().toString());
            }
            done.countDown();
        });

        // The test fails if the callback does not run within five seconds, instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("r1", "r3"), ids);
        // Compared as JSON strings, because HistoryLocation instances are rebuilt here rather than
        // being the same objects.
        assertEquals(Arrays.asList(fix(52.1).toJSON().toString(), fix(52.3).toJSON().toString()), locations);
    }
}
