/*
 * Tests the group gallery grid and its full-screen picture pager against the test backend. Each
 * test signs up, creates a group and seeds pictures with seedImage: the app's API asks for an
 * upload URL, then OkHttpUploader sends a generated PNG. The group goes into GroupCache, which the
 * activities read. The first test clicks, selects and deletes in the grid. The second builds the
 * pager intent directly and sets a preview, uploads and deletes. After each step, serverGallery
 * re-reads the server's list to confirm the result.
 */
package de.norrebex.joinr.activities.groups.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.CropImageActivity;
import de.norrebex.joinr.adapters.MultiplePicturesPagerAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.GalleryFullScreenDialog;
import de.norrebex.joinr.services.GroupPictureUploadService;
import de.norrebex.joinr.services.helper.OkHttpUploader;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.views.CustomViewPager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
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

/** Jobs: the group gallery (pictures from the server, selection with delete) and its full-screen pager. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupGalleryJobsTest {

    @Test
    public void galleryShowsServerPicturesOpensPagerAndOwnerDeletesSelection() throws Exception {
        TestBackend.signUp("Gina Gallery");
        Group group = TestBackend.createGroup("Gallery ride");
        seedImage(group);
        seedImage(group);
        // The gallery activity is built without an intent, so the group must be in GroupCache
        // before buildActivity.
        GroupCache.getInstance().setGroup(group);

        GroupTileGalleryActivity activity = Robolectric.buildActivity(GroupTileGalleryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Two child views, one for each seeded picture.
        TestBackend.await(() -> grid.getChildCount() == 2);

        // A plain click on the second cell opens the pager with index 1 and both pictures as the
        // "data" extra.
        grid.getChildAt(1).performClick();
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryFullScreenDialog.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("index", -1));
        assertEquals(2, ((List<?>) pager.getSerializableExtra("data")).size());

        // The long click starts selection with cell 0. After it, a plain click on cell 1 adds to
        // the selection instead of opening the pager, so two items are checked.
        grid.getChildAt(0).performLongClick();
        grid.getChildAt(1).performClick();
        assertEquals(2, activity.mAdapter.getMultiChoiceHelper().getCheckedItemCount());
        // The delete action is searched for in the whole decor view; if it is not shown,
        // findActionItem returns null and the click throws.
        findActionItem(activity.getWindow().getDecorView(), R.id.gallery_menu_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The adapter empties once the deletion is done, and the server's list must be empty too.
        TestBackend.await(() -> activity.mAdapter.getItemCount() == 0);
        assertEquals(0, serverGallery(group).size());
    }

    @Test
    public void fullScreenPagerUploadsSetsPreviewWithBroadcastAndDeletes() throws Exception {
        TestBackend.signUp("Paul Pager");
        Group group = TestBackend.createGroup("Pager ride");
        seedImage(group);
        GroupCache.getInstance().setGroup(group);
        // The server's copy is used because it carries the ids that are compared with the
        // broadcast and with the preview later.
        List<GalleryImage> images = serverGallery(group);
        // as the group gallery tile opens it (MultiplePicturesPagerAdapter in edit mode)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryFullScreenDialog.class)
                .putExtra("index", 0).putExtra("data", new ArrayList<>(images)).putExtra("editMode", true)
                .putExtra("adapterType", MultiplePicturesPagerAdapter.AdapterType.ADAPTER_TYPE_GROUP);
        GalleryFullScreenDialog activity = Robolectric.buildActivity(GalleryFullScreenDialog.class, intent).setup().get();
        CustomViewPager pager = activity.findViewById(R.id.pager);
        // The pager holds 2 pages: the picture and the add slot.
        assertEquals(2, pager.getAdapter().getCount()); // the picture and the add slot

        // set as the group's preview: the server keeps it and the pages hear the broadcast
        AtomicReference<String> broadcast = new AtomicReference<>();
        // Registered on the application context before the click, so the broadcast is not missed.
        // The receiver keeps the "preview_image" extra, which is then compared with the picture's
        // id.
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                broadcast.set(i.getStringExtra("preview_image"));
            }
        }, new IntentFilter(MultiplePicturesPagerAdapter.ACTION_PREVIEW_IMAGE_CHANGED));
        page(activity, 0).findViewById(R.id.home_button).performClick();
        TestBackend.await(() -> broadcast.get() != null);
        assertEquals(images.get(0).getId(), broadcast.get());
        // The server's group must now name the same picture as its preview.
        assertEquals(images.get(0).getId(), TestBackend.call(cb -> GroupsAPI.requestGroupGetById(group.getId(), SessionCompat.getAuthToken(), cb, false)).getPreviewImage().getId());

        // upload: the add slot picks a picture, the upload service sends it
        page(activity, 1).findViewById(R.id.picture).performClick();
        // The add slot starts CropImageActivity for a result; the result is answered with the URI
        // of a fresh PNG file.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png()));
        Intent upload;
        // Takes started services in order until the one for GroupPictureUploadService, skipping
        // other services and intents without a component.
        do {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (upload.getComponent() == null || !GroupPictureUploadService.class.getName().equals(upload.getComponent().getClassName()));
        // Started services are only recorded, so the service is built from the recorded intent,
        // and onStartCommand is run with flags 0 and startId 1.
        Robolectric.buildService(GroupPictureUploadService.class, upload).create().startCommand(0, 1);
        // Three pages: two pictures and the add slot, while the upload may still be under way.
        TestBackend.await(() -> pager.getAdapter().getCount() == 3);
        // The upload finishes on its own; the server is polled up to 100 times at 20 ms, about two
        // seconds, before the assertion.
        for (int i = 0; i < 100 && serverGallery(group).size() < 2; i++) Thread.sleep(20);
        assertEquals(2, serverGallery(group).size());

        // delete the first picture (now behind the pending upload) after the confirmation
        page(activity, 1).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back to two pages, and the single picture left on the server must not be the original
        // one.
        TestBackend.await(() -> pager.getAdapter().getCount() == 2);
        List<GalleryImage> left = serverGallery(group);
        assertEquals(1, left.size());
        assertEquals(false, images.get(0).getId().equals(left.get(0).getId()));
    }

    private static View page(GalleryFullScreenDialog activity, int index) {
        // Only pages the pager has created have fragments. A page is matched by its "imageIndex"
        // argument, and a missing page fails with an AssertionError.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && f.getView() != null && f.getArguments().getInt("imageIndex") == index) return f.getView();
        }
        throw new AssertionError("no page " + index);
    }

    private static View findActionItem(View view, int id) {
        // Depth-first search for the action item with this menu id; it returns the first match, or
        // null if there is none.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findActionItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Uri png() throws Exception {
        File file = File.createTempFile("gallery", ".png");
        // A 40 by 30 RGB image, written to a temporary PNG file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** A picture in the group's gallery, uploaded as the app's upload service does it. */
    private static void seedImage(Group group) throws Exception {
        Uri picture = png();
        // Ends as "ok", as "upload failed", or as the ApiErrorType of a failed request, and only
        // "ok" passes the assertion.
        AtomicReference<Object> done = new AtomicReference<>();
        GroupsAPI.requestCreateGroupGalleryImage(SessionCompat.getAuthToken(), group.getId(), new API.ImageUploadRequestCallback() {
            @Override
            public void onSuccess(ImageUploadRequest request) {
                // Second step: the file goes to the upload URL that the first request returned.
                OkHttpUploader.doImageUpload(picture, request.getUploadUrl(), new OkHttpUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String response) {
                        done.set("ok");
                    }

                    @Override
                    public void onFailure() {
                        done.set("upload failed");
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType type, int code) {
                done.set(type);
            }
        });
        TestBackend.await(() -> done.get() != null);
        assertEquals("ok", done.get());
    }

    private static List<GalleryImage> serverGallery(Group group) throws InterruptedException {
        AtomicReference<List<GalleryImage>> images = new AtomicReference<>();
        // onFailure leaves the reference null, so the await never sees a list.
        GroupsAPI.requestGetGroupGalleryImages(SessionCompat.getAuthToken(), group.getId(), new API.GalleryImagesCallback() {
            @Override
            public void onSuccess(List<GalleryImage> list) {
                images.set(list);
            }

            @Override
            public void onFailure(ApiErrorType error, int statusCode) {
            }
        });
        TestBackend.await(() -> images.get() != null);
        assertNotNull(images.get());
        return images.get();
    }
}
