/*
 * Drives the location dialog from launch to result. Fine location is granted on the shadowed app
 * before the dialog activity is built. A GPS fix is then fed through the shadowed LocationManager.
 * The submit button is clicked twice, first to end detection and then to save. The finished
 * dialog's result intent must carry a Waypoint at the fix's coordinates.
 */
package de.norrebex.joinr.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Waypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job: the location dialog takes my location on its map and returns the picked place to the screen that asked. */
@RunWith(RobolectricTestRunner.class)
public class SetLocationJobsTest {

    @Test
    public void myLocationIsReturnedAsWaypoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity is built and set up, so the dialog sees it
        // as already held when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup runs the activity through create, start and resume, so its map and location
        // handling are live before any fix arrives.
        SetLocationDialog dialog = Robolectric.buildActivity(SetLocationDialog.class).setup().get();
        TestBackend.await(() -> true);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.55);
        fix.setLongitude(9.99);
        // An accuracy of 50 metres keeps the dialog detecting, which is why the first submit click
        // below is needed to end detection.
        fix.setAccuracy(50f); // too coarse to stop detecting by itself
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime nanos are set to now, so the fix is
        // current on either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with the shadowed
        // LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestBackend.await(() -> true);

        dialog.findViewById(R.id.dialog_set_location_submit_button).performClick(); // stop detecting, fields editable
        TestBackend.await(() -> true);
        dialog.findViewById(R.id.dialog_set_location_submit_button).performClick(); // save
        // isFinishing is true only once the second click has called finish on the dialog.
        assertTrue(dialog.isFinishing());
        ShadowActivity shadow = shadowOf(dialog);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The Waypoint travels as a Serializable extra under the dialog's own key, so the cast
        // holds only if the dialog stores that type.
        Waypoint picked = (Waypoint) shadow.getResultIntent().getSerializableExtra(SetLocationDialog.EXTRA_WAYPOINT);
        // A tolerance of 1e-6 degrees absorbs floating-point rounding on the way through the
        // Waypoint's LatLng.
        assertEquals(53.55, picked.getPositionLatLng().latitude, 1e-6);
        assertEquals(9.99, picked.getPositionLatLng().longitude, 1e-6);
    }
}
