/*
 * Exercises the picture flow that the profile editor and the group screen share. A screen starts
 * CropImageActivity, and a chooser dialog selects gallery or camera. The test then plays the
 * system's part by returning a PNG file as the picked or captured picture, and saveCrop saves the
 * crop and hands its URI back to the caller. For profile pictures the test runs
 * ProfilePictureUploadService itself. It checks the result on the server, either through the
 * gallery pager's adapter and galleryOnServer or through the preview image of TestBackend.me. The
 * group and permission tests stop at the crop screen, checking its aspect ratio and its cancelled
 * result.
 */
package de.norrebex.joinr.activities.profile;

import static de.norrebex.joinr.TestViews.awaitWithClock;
import static de.norrebex.joinr.TestViews.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.CropImageActivity;
import de.norrebex.joinr.activities.groups.overview.helpers.GroupPicturesUploader;
import de.norrebex.joinr.activities.profile.helpers.UserPicturesUploader;
import de.norrebex.joinr.adapters.MultiplePicturesPagerAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.UploadedLocalGalleryImage;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.services.LiveJobsFixture;
import de.norrebex.joinr.services.ProfilePictureUploadService;
import de.norrebex.joinr.utils.SessionCompat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 31/32/41 from the profile editor: a picture picked from the gallery or taken with the
 * camera, cropped, handed back, uploaded, and completed by the server's "upload done" push.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PictureJobsTest {

    /**
     * The application of the running test; permission grants and started activities and services
     * are recorded on its shadow.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void galleryPictureIsPickedCroppedUploadedAndRemoved() throws Exception {
        EditProfileDialogActivity edit = signedUpEditorOnline();
        click(edit.findViewById(R.id.add_profile_image));
        // The editor starts the crop screen rather than a picker. Its intent is kept so the crop
        // result can later be returned against it.
        Intent cropIntent = shadowOf(edit).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The chooser dialog is shown while the crop activity is set up; item 0 is the gallery
        // entry.
        chooseInDialog(0); // gallery
        Intent pick = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked picture is a 400x300 PNG written to the cache directory and returned as a
        // file URI, as a gallery app would return it.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(new File(mApp.getCacheDir(), "picked.png")))));
        Uri cropped = saveCrop(crop);

        shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, new Intent().setData(cropped));
        // Robolectric only records started services, so the upload service runs here explicitly.
        // The gallery entry becomes an UploadedLocalGalleryImage only after that upload and the
        // server's completion push.
        runStartedUploadService();
        TestBackend.await(() -> gallery(edit).getGalleryImage(0) instanceof UploadedLocalGalleryImage);
        // Also checked on the server, because a change in the adapter alone could be purely local.
        assertEquals(1, galleryOnServer().size());
        click(edit.findViewById(R.id.delete_profile_image));
        // Deleting asks for confirmation first; the positive button carries it out.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        TestBackend.await(() -> gallery(edit).getCount() == 0);
        assertEquals(0, galleryOnServer().size());
    }

    @Test
    public void profilePictureFromTheCameraBecomesThePreview() throws Exception {
        EditProfileDialogActivity edit = signedUpEditorOnline();
        // Granted before the tap, in addition to the storage permission from signedUpEditorOnline,
        // so the camera entry is not held up by a permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        click(edit.editProfileImageView);
        Intent cropIntent = shadowOf(edit).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        chooseInDialog(1); // camera
        Intent camera = shadowOf(crop).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera intent names its output as a URI whose path starts with /external_files/. The
        // test strips that prefix and writes the picture at the same relative place under external
        // storage, so /external_files/x.jpg becomes x.jpg in the external storage directory.
        picture(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external_files/".length())));
        // A camera app returns no data intent, so the crop screen has to read the picture from the
        // output URI it supplied itself.
        shadowOf(crop).receiveResult(camera, Activity.RESULT_OK, null);
        Uri cropped = saveCrop(crop);

        shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, new Intent().setData(cropped));
        // The progress indicator is shown as soon as the cropped picture comes back, before the
        // upload service has run.
        assertEquals(View.VISIBLE, edit.userImageProgress.getVisibility());
        runStartedUploadService();
        User me = null;
        // Polls the server up to 50 times because the preview is set only after the upload has
        // been processed. If it never appears, the assertion below reports it.
        for (int i = 0; i < 50 && (me == null || me.getPreviewImage() == null); i++) me = TestBackend.me();
        assertNotNull("the uploaded picture is the preview", me.getPreviewImage());

        // job 5: the profile shows it round (a square bitmap cut to a circle) from the server
        UserCache.getInstance().setUser(me);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The picture loads asynchronously, so the test waits until a bitmap drawable is set.
        awaitWithClock(() -> profile.userImage.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) profile.userImage.getDrawable()).getBitmap();
        // Equal sides show that the 400x300 source was cut to a square; a width above 1 rules out
        // a one-pixel bitmap.
        assertEquals(shown.getWidth(), shown.getHeight());
        assertTrue(shown.getWidth() > 1);
    }

    @Test
    public void groupPictureIsCroppedWide() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain Activity serves as the group screen, because the uploader only needs an activity
        // to start the crop screen from.
        Activity groupScreen = Robolectric.buildActivity(Activity.class).setup().get();
        GroupPicturesUploader.with(groupScreen).pickGroupPicture(1);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, shadowOf(groupScreen).getNextStartedActivity()).setup().get();
        chooseInDialog(0);
        Intent pick = shadowOf(crop).getNextStartedActivity();
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(new File(mApp.getCacheDir(), "group.png")))));

        BufferedImage saved = ImageIO.read(new File(saveCrop(crop).getPath()));
        // The group crop is expected at 54:30, about 1.8, so a saved width of 540 would come with
        // a height of 300. The 0.01 tolerance absorbs rounding to whole pixels.
        assertEquals(54 / 30f, saved.getWidth() / (float) saved.getHeight(), 0.01f);
    }

    @Test
    public void deniedStorageCancelsThePick() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        UserPicturesUploader.with(screen).pickUserPicture(1, CropImageActivity.LaunchType.PICK_IMAGE);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // The denial is delivered by calling the permission callback directly, as the system would
        // after the user declines.
        crop.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }

    private EditProfileDialogActivity signedUpEditorOnline() throws Exception {
        TestBackend.signUp("Mia Me");
        // Lets the crop screen read and write picture files without asking.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Connected before the editor opens, so the server's "upload done" push can reach the app
        // and complete the gallery entry.
        LiveJobsFixture.connectLive();
        EditProfileDialogActivity edit = Robolectric.buildActivity(EditProfileDialogActivity.class).setup().get();
        // The adapter is set only once the gallery has arrived from the server, so null means it
        // is not loaded yet.
        TestBackend.await(() -> gallery(edit) != null); // the gallery as loaded from the server
        return edit;
    }

    private static MultiplePicturesPagerAdapter gallery(EditProfileDialogActivity edit) {
        return (MultiplePicturesPagerAdapter) edit.galleryPager.getAdapter();
    }

    private static void chooseInDialog(int item) {
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the list item as a tap would, passing its position as both position and id.
        // Idling the main looper then runs what the click posted, such as starting the picker or
        // the camera.
        chooser.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the picture to load into the crop view, saves, and returns the cropped JPEG. */
    private static Uri saveCrop(CropImageActivity crop) throws Exception {
        ImageView cropView = crop.findViewById(R.id.activity_crop_image_image_view);
        // The picture is decoded asynchronously; saving before a drawable is set would leave
        // nothing to crop.
        TestBackend.await(() -> cropView.getDrawable() != null);
        click(crop.findViewById(R.id.activity_crop_image_action_save));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Uri cropped = shadowOf(crop).getResultIntent().getData();
        // A non-empty file shows that the crop was really written, not only that a URI came back.
        assertTrue(new File(cropped.getPath()).length() > 0);
        return cropped;
    }

    /** The system's part: runs the upload service that the screen started. */
    private void runStartedUploadService() {
        Intent upload;
        // Other services may be started as well, including intents without a component, so the
        // loop skips ahead to the upload service's intent. If none is queued, the loop fails on a
        // null intent and the test fails.
        do {
            upload = shadowOf(mApp).getNextStartedService();
        } while (upload.getComponent() == null || !upload.getComponent().getClassName().equals(ProfilePictureUploadService.class.getName()));
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as the system would
        // when starting the service.
        Robolectric.buildService(ProfilePictureUploadService.class, upload).create().startCommand(0, 1);
    }

    private static List<GalleryImage> galleryOnServer() throws Exception {
        // The callback may run on another thread, so the list is handed over through an
        // AtomicReference and polled for.
        AtomicReference<List<GalleryImage>> images = new AtomicReference<>();
        UsersAPI.requestUserGetGalleryImages(SessionCompat.getCurrentUserID(), SessionCompat.getAuthToken(), new API.GalleryImagesCallback() {
            @Override
            public void onSuccess(List<GalleryImage> list) {
                images.set(list);
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                throw new AssertionError(errorType);
            }
        });
        TestBackend.await(() -> images.get() != null);
        return images.get();
    }

    private static Bitmap bitmap() {
        // A 400x300 single-colour picture: it is not square, so cropping shows in the output
        // dimensions.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 60, 30));
        return b;
    }

    private static File picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 has no effect here, because PNG is lossless.
            bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
