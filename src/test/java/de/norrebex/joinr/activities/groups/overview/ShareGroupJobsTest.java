/*
 * Robolectric tests for sharing a group from its overview: the invitation link sent through a
 * chooser, the QR code that encodes it, saving that code with a notification that deletes it, and
 * the secret word dialog. Before each test a leader signs up and creates a public group held in
 * mGroup, which tests may replace with the server's updated copy before openOverview caches it.
 * openShareDialog taps the share tile, idles the main looper so the dialog fragment is attached,
 * and waits until the QR bitmap is drawn and the share row is enabled. openOverview waits for the
 * leave button as the sign that the overview has loaded.
 */
package de.norrebex.joinr.activities.groups.overview;

import static de.norrebex.joinr.TestViews.awaitTag;
import static de.norrebex.joinr.TestViews.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.fragments.SecretDialogFragment;
import de.norrebex.joinr.fragments.ShareDialogFragment;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Job 36: share a group from its overview: the invitation link, its QR code saved with its notification, the secret word. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareGroupJobsTest {

    /**
     * Used for the shadows of started activities, granted permissions and posted notifications.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by tests that change the group on the server, so the cached copy is the updated
     * one.
     */
    private Group mGroup;

    @Before
    public void leaderCreatesGroup() throws Exception {
        TestBackend.signUp("Leader");
        mGroup = TestBackend.createGroup("Ride to the coast");
    }

    @Test
    public void shareInvitationLinkOfPrivateGroup() throws Exception {
        JSONObject makePrivate = new JSONObject().put("public", false);
        // The returned group replaces mGroup, so the overview opens the private version.
        mGroup = TestBackend.call(cb -> GroupsAPI.requestGroupUpdateGroup(SessionCompat.getAuthToken(), mGroup.getId(), makePrivate, cb));
        GroupTileOverviewActivity overview = openOverview();
        ShareDialogFragment share = openShareDialog(overview);
        share.getView().findViewById(R.id.share_layout).performClick();
        // The share row starts a chooser; the real SEND intent is wrapped in it as EXTRA_INTENT.
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message shows the full shared text when the link path is missing.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("/groups/" + mGroup.getId() + "/invitation/"));
        // the QR code shown (CuteR: the link, with the logo in its middle) reads back as the same link
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.getView().findViewById(R.id.activity_share_code_img)).getDrawable()).getBitmap();
        // One int per pixel: a 300 by 300 bitmap needs 90000 entries.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Filled row by row with the bitmap width as stride.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // read as the pure, unrotated code it is: a search of the image for the code misses it for some links
        String encoded = new QRCodeReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The decoded text must be an invitation link and part of the shared text.
        assertTrue(encoded, encoded.contains("/invitation/") && send.getStringExtra(Intent.EXTRA_TEXT).contains(encoded));
    }

    @Test
    public void saveQrCodeOfPublicGroupAndDeleteItFromNotification() throws Exception {
        // A group created by TestBackend.createGroup is public here; the test depends on that.
        assertTrue("a public group's QR code can be saved", mGroup.isPublic());
        // The QR code is saved to external storage, which needs this permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupTileOverviewActivity overview = openOverview();
        ShareDialogFragment share = openShareDialog(overview);
        // A long press on the QR image saves it.
        share.getView().findViewById(R.id.activity_share_code_img).performLongClick();

        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        TestBackend.await(() -> shadowOf(manager).getAllNotifications().size() > 0);
        Notification saved = shadowOf(manager).getAllNotifications().get(0);
        // The saved file lands in the "joinr QR Codes" folder; exactly one file is expected.
        File[] files = new File(Environment.getExternalStorageDirectory(), "joinr QR Codes").listFiles();
        assertEquals(1, files.length);
        assertNotNull("delete action", saved.deleteIntent);
        // Sending the delete intent, then idling the main looper, lets its handler run before the
        // checks.
        saved.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting through the notification removes both the saved file and the notification.
        assertFalse(files[0].exists());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    private static ShareDialogFragment openShareDialog(GroupTileOverviewActivity overview) throws InterruptedException {
        awaitTag(overview, "share").performClick();
        // Idling lets the fragment transaction commit so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ShareDialogFragment share = (ShareDialogFragment) overview.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
        assertNotNull(share);
        ImageView qr = share.getView().findViewById(R.id.activity_share_code_img);
        // Both the bitmap and the enabled share row are waited for, since the first test taps that
        // row.
        TestBackend.await(() -> qr.getDrawable() instanceof BitmapDrawable && share.getView().findViewById(R.id.share_layout).isEnabled());
        assertTrue("QR code shown", qr.getDrawable() instanceof BitmapDrawable);
        return share;
    }

    @Test
    public void secretTileShowsSecretWord() throws Exception {
        // The response carries the group's secret word, read on the next line.
        mGroup = TestBackend.call(cb -> GroupsAPI.requestGroupGetSecretWord(mGroup.getId(), SessionCompat.getAuthToken(), cb));
        String secret = mGroup.getSecretWord();
        GroupTileOverviewActivity overview = openOverview();
        awaitTag(overview, "secret").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The secret dialog is found by its type among the attached fragments.
        SecretDialogFragment dialog = (SecretDialogFragment) overview.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SecretDialogFragment).findFirst().orElse(null);
        assertNotNull(dialog);
        // hasText searches the dialog's view tree for the secret word.
        assertTrue(hasText(dialog.getView(), secret));
    }

    private GroupTileOverviewActivity openOverview() throws InterruptedException {
        GroupCache.getInstance().setGroup(mGroup); // as the groups list does
        GroupTileOverviewActivity overview = Robolectric.buildActivity(GroupTileOverviewActivity.class).setup().get();
        // The leave button showing marks that the overview has loaded its group.
        TestBackend.await(() -> overview.findViewById(R.id.group_ov_leave).isShown());
        return overview;
    }
}
