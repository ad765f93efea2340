/*
 * Robolectric tests for the waypoint editor: a long press on the map places a waypoint, an address
 * search places one and fills its name, and a photo taken through the crop screen is uploaded when
 * the overview saves the list. Each test signs up a user, creates a group and caches it, then
 * opens the editor through openEditor with the extras its add button uses; mapOf waits for the
 * editor's GoogleMap. Saving the editor writes the waypoints to the app-wide GroupCache, and the
 * overview screen resumed afterwards pushes them to the server. Leaving with an unsaved marker
 * shows a LooseDataDialog whose "no" keeps the editor open.
 */
package de.norrebex.joinr.activities.groups.waypoints;

import static de.norrebex.joinr.TestViews.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.CropImageActivity;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.LooseDataDialog;
import de.norrebex.joinr.fragments.UploadImageDialogFragment;
import de.norrebex.joinr.services.WaypointPictureUploadIntentService;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: the waypoint editor sets a waypoint by a long press on the map or an address search, with its name and
 * photo (uploaded when the list is saved); leaving unsaved asks first.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WaypointEditorJobsTest {

    @Test
    public void longPressSetsNamedWaypointAndLeavingAsksFirst() throws Exception {
        TestBackend.signUp("Erik Edit");
        GroupCache.getInstance().setGroup(TestBackend.createGroup("Editor ride"));
        // Cleared so the editor starts with no waypoints from an earlier test.
        GroupCache.getInstance().setWaypoints(null); // the cache is app-wide; no edits of an earlier screen
        GroupWaypointsEditActivity editor = openEditor();
        GoogleMap map = mapOf(editor);

        // A long press at 53.55, 9.99 places the waypoint the save below must store.
        map.longClickMap(new LatLng(53.55, 9.99));
        TestBackend.await(() -> map.getMarkers().size() > 0);
        editor.onBackPressed();
        // An always-true wait gives queued UI work a turn before the dialog is read.
        TestBackend.await(() -> true);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof LooseDataDialog);
        // "No" on the dialog keeps the editor open with its marker.
        ask.findViewById(R.id.button_no).performClick();
        TestBackend.await(() -> true);
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.title_input)).setText("Harbour");
        // Saving finishes the editor and stores its waypoints in the cache.
        editor.findViewById(R.id.create_group_wps_save).performClick();
        TestBackend.await(editor::isFinishing);
        List<Waypoint> cached = GroupCache.getInstance().getWaypoints();
        assertEquals(1, cached.size());
        assertEquals("Harbour", cached.get(0).getTitle());
        // The cached waypoint keeps the long-pressed latitude, 53.55, within 1e-6.
        assertEquals(53.55, cached.get(0).getPositionLatLng().latitude, 1e-6);
    }

    @Test
    public void addressSearchSetsPositionAndName() throws Exception {
        TestBackend.signUp("Sina Search");
        GroupCache.getInstance().setGroup(TestBackend.createGroup("Search ride"));
        GroupCache.getInstance().setWaypoints(null);
        GroupWaypointsEditActivity editor = openEditor();
        GoogleMap map = mapOf(editor);

        // The search item comes from the editor's recorded options menu.
        MenuItem search = shadowOf(editor).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Hamburg Hauptbahnhof", false);
        // The results list lives in a fragment added after the query, so it may be null before it
        // is non-empty.
        TestBackend.await(() -> results(editor) != null && results(editor).getChildCount() > 0);
        click(results(editor).getChildAt(0));
        TestBackend.await(() -> map.getMarkers().size() > 0);
        // The title is filled with "Hamburg" from the picked result, not with the typed query.
        assertEquals("Hamburg", ((EditText) editor.findViewById(R.id.title_input)).getText().toString());

        editor.findViewById(R.id.create_group_wps_save).performClick();
        TestBackend.await(editor::isFinishing);
        Waypoint saved = GroupCache.getInstance().getWaypoints().get(0);
        assertEquals("Hamburg", saved.getTitle());
        // The waypoint takes the picked result's position, checked within 1e-6 for both
        // coordinates.
        assertEquals(53.5528, saved.getPositionLatLng().latitude, 1e-6);
        assertEquals(10.0067, saved.getPositionLatLng().longitude, 1e-6);
    }

    @Test
    public void photoFromTheEditorIsUploadedWhenTheListIsSaved() throws Exception {
        TestBackend.signUp("Petra Photo");
        Group group = TestBackend.createGroup("Photo ride");
        GroupCache.getInstance().setGroup(group);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The overview's edit button marks the list as being edited; the overview saves it once it
        // resumes.
        ActivityController<GroupWaypointsOverviewActivity> view = Robolectric.buildActivity(GroupWaypointsOverviewActivity.class).setup();
        view.get().findViewById(R.id.group_wps_ov_edit).performClick(); // edit, saved when this screen returns
        // Paused as when the editor covers it.
        view.pause();
        GroupWaypointsEditActivity editor = openEditor();
        mapOf(editor).longClickMap(new LatLng(48.14, 11.58));

        click(editor.findViewById(R.id.upload_image));
        // The upload button opens UploadImageDialogFragment; its gallery option starts
        // CropImageActivity.
        click(((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(UploadImageDialogFragment.TAG)).getDialog().findViewById(R.id.gallery_text));
        Intent cropIntent = shadowOf(editor).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The crop screen in turn starts a picker, which the test answers with a file.
        Intent pick = shadowOf(crop).getNextStartedActivity();
        File picked = new File(app.getCacheDir(), "square.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 300 by 200 PNG written to the cache directory stands for the picked image.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView cropView = crop.findViewById(R.id.activity_crop_image_image_view);
        // The crop screen loads the picture asynchronously; saving before it is drawn would have
        // nothing to crop.
        TestBackend.await(() -> cropView.getDrawable() != null);
        click(crop.findViewById(R.id.activity_crop_image_action_save));
        // The crop screen's result intent is handed back to the editor as the answer to its crop
        // request.
        shadowOf(editor).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        ((EditText) editor.findViewById(R.id.title_input)).setText("Square"); // after the place's own lookups
        click(editor.findViewById(R.id.create_group_wps_save));
        TestBackend.await(editor::isFinishing);

        view.resume(); // saves the list: the picture first, through the upload service
        Intent upload;
        // Other services may have been started earlier; recorded starts are taken in order until
        // the upload service's.
        do {
            upload = shadowOf(app).getNextStartedService();
        } while (!WaypointPictureUploadIntentService.class.getName().equals(upload.getComponent().getClassName()));
        // Recorded service starts are not run, so the upload service is built and given one start
        // command by hand.
        Robolectric.buildService(WaypointPictureUploadIntentService.class, upload).create().startCommand(0, 1);
        Waypoint saved = null;
        // Polls the server up to 100 times until its first waypoint carries an image id.
        for (int i = 0; i < 100 && (saved == null || saved.getImageId() == null); i++) {
            TestBackend.await(() -> true);
            List<Waypoint> onServer = TestBackend.call(callback -> GroupsAPI.requestGroupGetById(group.getId(), SessionCompat.getAuthToken(), callback, false)).getWaypoints();
            saved = onServer.isEmpty() ? null : onServer.get(0);
        }
        assertEquals("Square", saved.getTitle());
        assertNotNull("the uploaded picture is the waypoint's", saved.getImageId());
    }

    private static RecyclerView results(GroupWaypointsEditActivity editor) {
        // The search results list inside the editor's container fragment, or null while that
        // fragment has no view.
        return editor.findViewById(R.id.container_fragment).findViewById(R.id.recycler_view);
    }

    /** As the edit list's "add waypoint" button opens it. */
    private static GroupWaypointsEditActivity openEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupWaypointsEditActivity.class)
                .putExtra("activities.GroupWaypointsEditActivity.EXTRA_VIEW_TYPE", "VIEW_TYPE_EDIT")
                .putExtra("activities.GroupWaypointsEditActivity.EXTRA_WAYPOINT_TYPE", "WAYPOINT_TYPE_ADDITIONAL");
        return Robolectric.buildActivity(GroupWaypointsEditActivity.class, intent).setup().get();
    }

    private static GoogleMap mapOf(GroupWaypointsEditActivity editor) throws InterruptedException {
        // getMapAsync delivers the map through a callback, so the reference holds it until it
        // arrives.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        TestBackend.await(() -> map.get() != null);
        return map.get();
    }
}
