/*
 * Drives the profile editor end to end against the test backend: each test signs up a fresh user,
 * opens the editor through openEditor, enters values, taps save and then reads the user back from
 * the server with TestBackend.me to check what was stored. The first test also runs the location
 * dialog as its own activity and feeds its result intent back into the editor by hand. It
 * completes phone verification with the code that smsCode fetches from the server's SMS outbox.
 * The second test checks that a malformed number and then a wrong code each raise an error dialog
 * and leave no number on the server.
 */
package de.norrebex.joinr.activities.profile;

import static de.norrebex.joinr.TestViews.click;
import static de.norrebex.joinr.TestViews.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.dialogs.SetLocationDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 31: edit my profile (fields, phone verified with the server's code, home location). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EditProfileJobsTest {

    @Test
    public void savesFieldsHomeLocationAndVerifiedPhone() throws Exception {
        // signUp must come first, because the editor and TestBackend.me both act on the session it
        // creates.
        TestBackend.signUp("Mia Me");
        EditProfileDialogActivity edit = openEditor();

        click(edit.editLocationView);
        // Robolectric only records the started activity, so the test builds SetLocationDialog
        // itself from this captured intent, which keeps the extras the editor put in it.
        Intent setLocation = shadowOf(edit).getNextStartedActivity();
        assertEquals(SetLocationDialog.class.getName(), setLocation.getComponent().getClassName());
        SetLocationDialog dialog = Robolectric.buildActivity(SetLocationDialog.class, setLocation).setup().get();
        // The first submit tap ends automatic detection, so the typed address fields are not
        // overwritten. The second tap further down submits the address.
        click(dialog.findViewById(R.id.dialog_set_location_submit_button)); // stop auto detect
        ((EditText) dialog.findViewById(R.id.dialog_set_location_input_street)).setText("Hafenstrasse");
        ((EditText) dialog.findViewById(R.id.dialog_set_location_input_street_no)).setText("7");
        ((EditText) dialog.findViewById(R.id.dialog_set_location_input_city)).setText("Kiel");
        click(dialog.findViewById(R.id.dialog_set_location_submit_button));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The result has to be delivered by hand together with the original request intent;
        // otherwise the editor's result handling never runs and the home location field stays
        // empty.
        shadowOf(edit).receiveResult(setLocation, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertEquals("Kiel", edit.editHomeLocation.getText().toString());

        edit.editUsername.setText("Mia Edited");
        edit.editStatus.setText("on the road");
        // The editor checks the number against the device locale's country, so the number must be
        // valid there.
        edit.editPhoneNumber.setText("+1 650 253 0000"); // valid in the device's country (en_US)
        click(edit.saveButton);
        // Saving goes to the server asynchronously, so the code entry dialog appears only later
        // and is polled for.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog enterCode = ShadowDialog.getLatestDialog();
        ((EditText) enterCode.findViewById(R.id.enter_code)).setText(smsCode("+16502530000"));
        click(enterCode.findViewById(R.id.button_yes));
        // Waiting for isFinishing also waits for the server to accept the code, because the editor
        // closes only after that.
        TestBackend.await(edit::isFinishing);

        User me = TestBackend.me();
        assertEquals("Mia Edited", me.getDisplayname());
        assertEquals("on the road", me.getStatus());
        assertEquals("Kiel", me.getHomeLocationF(null));
        // The expected value differs from the typed text because getPhoneNumber returns the number
        // formatted.
        assertEquals("+1 650-253-0000", me.getPhoneNumber()); // shown formatted
    }

    @Test
    public void wrongCodeKeepsTheNumberUnverified() throws Exception {
        TestBackend.signUp("Mia Me");
        EditProfileDialogActivity edit = openEditor();
        edit.editPhoneNumber.setText("12-ab"); // not a number in international form: the server refuses it
        click(edit.saveButton);
        TestBackend.await(() -> latestDialogMessage() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_user_phone_wrong_format), latestDialogMessage());
        // Kept so that the later wait can tell the next dialog apart from this error dialog.
        Dialog wrongFormat = ShadowDialog.getLatestDialog();
        edit.editPhoneNumber.setText("+4915187654321");
        click(edit.saveButton);
        // The wait is for a different latest dialog rather than a non-null one, because the error
        // dialog would otherwise satisfy it at once.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != wrongFormat);
        Dialog enterCode = ShadowDialog.getLatestDialog();
        ((EditText) enterCode.findViewById(R.id.enter_code)).setText("wrong");
        click(enterCode.findViewById(R.id.button_yes));
        // After the wrong code, the newest dialog is the error message, and the code dialog stays
        // open under it.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != enterCode);

        assertTrue(enterCode.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_user_verify_phone_wrong_code), latestDialogMessage());
        // The number has not been verified, so the server holds none for this user.
        assertEquals(null, TestBackend.me().getPhoneNumber());
    }

    private static EditProfileDialogActivity openEditor() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission, location service and GPS provider are all enabled, so the editor's location
        // lookup can start without a prompt or a disabled provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(EditProfileDialogActivity.class).setup().get();
    }

    /** The code in the SMS that the server sent to this number (its outbox). */
    private static String smsCode(String phone) throws Exception {
        // The base URL comes from the joinr.api.base system property, which the test setup must
        // set. The plus sign is sent as %2B because a raw plus in a query string decodes to a
        // space.
        URL outbox = new URL(System.getProperty("joinr.api.base") + "outbox?to=" + phone.replace("+", "%2B"));
        try (InputStream in = outbox.openStream()) {
            // The \A delimiter makes the Scanner return the whole response as one token, so every
            // "code: " followed by four digits in the outbox text is matched.
            Matcher m = Pattern.compile("code: (\\d{4})").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            String code = null;
            while (m.find()) code = m.group(1);
            return code;
        }
    }
}
