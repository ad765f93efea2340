/*
 * Runs the app's picture uploads against the test server. A test triggers an upload through the
 * app's helper, then plays the system's part by creating the upload service from the intent the
 * app started. It waits until the server or a callback shows the result: the group's profile image
 * link, a valid gallery image from the uploader's listener, or an image value in the prepared
 * waypoint array.
 */
package de.norrebex.joinr.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import de.norrebex.joinr.activities.groups.overview.helpers.GroupPicturesUploader;
import de.norrebex.joinr.activities.groups.waypoints.SaveWaypointsHelper;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Job 41 for groups: the group picture and a group gallery picture (GroupPictureUploadService, the
 * gallery one completed by the server's "upload done" push) and a waypoint picture
 * (WaypointPictureUploadIntentService), each to the upload URL the server hands out.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadJobsTest {

    /**
     * Robolectric's Application for this test; it is the source of started-service intents and the
     * cache directory for picture files.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void groupPictureAndGroupGalleryPicture() throws Exception {
        TestBackend.signUp("Lea Leader");
        // The live connection is opened because the gallery upload only completes when the
        // server's push reaches the app.
        LiveJobsFixture.connectLive();
        Group group = TestBackend.createGroup("Evening ride");
        // A bare Activity is enough as the context the uploader and the waypoint helper are built
        // with.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        GroupPicturesUploader.with(screen).doGroupPictureSingleUpload(group.getId(), picture("group.jpg"));
        runStartedService(GroupPictureUploadService.class);
        // Polls the server's copy of the group until it has a profile image link.
        TestBackend.await(() -> groupOnServer(group.getId()).getProfileImageLink() != null);
        assertNotNull(groupOnServer(group.getId()).getProfileImageLink());

        AtomicReference<GalleryImage> added = new AtomicReference<>();
        GroupPicturesUploader.registerCallback(new GroupPicturesUploader.OnGalleryImagesListener() {
            // Only valid images are recorded, so the wait ends on a completed gallery image.
            @Override public void onImageAdded(GalleryImage image, String imageId, String groupId) {
                if (image.isValid()) added.set(image);
            }
            @Override public void onImageDeleted(String imageId, String groupId) {}
            @Override public void onImageActionWithError(ApiErrorType errorType, int errorCode, int errorAction) {}
        });
        GroupPicturesUploader.with(screen).doGroupPictureGalleryUpload(group.getId(), picture("gallery.jpg"));
        runStartedService(GroupPictureUploadService.class);
        TestBackend.await(() -> added.get() != null);
        assertNotNull("completed by the push", added.get());
    }

    @Test
    public void waypointPictureIsUploadedBeforeTheWaypointsAreSaved() throws Exception {
        TestBackend.signUp("Lea Leader");
        Group group = TestBackend.createGroup("Evening ride");
        Waypoint waypoint = new Waypoint(new LatLng(54.32, 10.13));
        waypoint.setLocalImage(picture("waypoint.jpg"));
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        waypoints.add(waypoint);
        // The waypoint carries a local picture, so its upload must finish before the waypoints can
        // be prepared.
        GroupCache.getInstance().setWaypoints(waypoints);
        AtomicReference<JSONArray> prepared = new AtomicReference<>();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // prepareOnly hands the prepared JSON array to the callback; the assertion below reads its
        // image field.
        new SaveWaypointsHelper(screen, group).prepareOnly().withCallback((changed, array) -> prepared.set(array)).saveWaypoints();
        runStartedService(WaypointPictureUploadIntentService.class);
        TestBackend.await(() -> prepared.get() != null);
        // A non-empty image value on the only waypoint shows the picture upload finished before
        // the array was built.
        assertTrue(prepared.get().getJSONObject(0).getString("image").length() > 0);
    }

    /** The system's part: runs the upload service that the app started. */
    private void runStartedService(Class<? extends Service> type) {
        // Goes through the started-service intents in order, dropping those without a component or
        // for another class, until it finds the one for this type.
        Intent started;
        do {
            started = shadowOf(mApp).getNextStartedService();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(type.getName()));
        // Creates the service from the app's own intent and delivers one start command with flags
        // 0 and start id 1.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /**
     * Wraps the checked exception in an AssertionError so the lookup can be called inside the
     * await lambdas.
     */
    private static Group groupOnServer(String id) {
        try {
            return TestBackend.call(callback -> GroupsAPI.requestGroupGetById(id, SessionCompat.getAuthToken(), callback, false));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a 300 by 200 solid blue bitmap as a JPEG at quality 90 into the app's cache directory
     * and returns a file Uri to it.
     */
    private Uri picture(String name) throws Exception {
        File file = new File(mApp.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
