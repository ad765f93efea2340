/*
 * Creates a group from the home tile as the leader, picks a favourite contact as a member and sets
 * a picture, then checks the server. Each screen started along the way is taken from the
 * application shadow's queue and built with Robolectric, so the create screen, member picker and
 * crop result run in order. The picture upload service is found among started services and run by
 * hand. Afterwards the group's fields, its gallery image and the friend's invite are read back
 * through the APIs.
 */
package de.norrebex.joinr.activities.groups.create;

import static de.norrebex.joinr.TestViews.awaitTag;
import static de.norrebex.joinr.TestViews.firstOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.groups.overview.GroupMembersActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.ContactsAPI;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.services.GroupPictureUploadService;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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

/** Job 15: create a group from the home tile, with a member picked from the contacts and a picture. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CreateGroupJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void createGroupFromHomeTile() throws Exception {
        // The friend signs up first; the friend's id is read before the leader signs up and
        // becomes the current user.
        String friendMail = TestBackend.signUp("Friend");
        String friendId = SessionCompat.getCurrentUserID();
        TestBackend.signUp("Leader");
        AtomicReference<Object> fav = new AtomicReference<>();
        // The friend is made a favourite of the leader, and the first checkbox in the member
        // picker is then clicked as that contact.
        ContactsAPI.requestContactsAddToFavorites(SessionCompat.getAuthToken(), friendId, new API.ApiCallback2() {
            @Override public void onSuccess() { fav.set("ok"); }
            @Override public void onFailure(ApiErrorType errorType, int responseCode) { fav.set(errorType); }
        });
        TestBackend.await(() -> fav.get() != null);

        Activity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // awaitTag returns the first tag found, so either form of the create tile works.
        awaitTag(tabs, "createGroup", "create").performClick(); // the asset's or the server's home layout
        ActivityController<GroupTileCreateActivity> controller = Robolectric.buildActivity(GroupTileCreateActivity.class, nextStarted(GroupTileCreateActivity.class)).setup();
        GroupTileCreateActivity create = controller.get();
        // The tagged views are containers; firstOf finds the EditText inside each one.
        firstOf(awaitTag(create, "edit-group-name"), EditText.class).setText("Ride to the coast");
        firstOf(awaitTag(create, "edit-group-description"), EditText.class).setText("Sunday, 9 o'clock");
        // The private toggle; later the group must come back with isPublic false.
        awaitTag(create, "edit-group-private").performClick();

        // members picked from the contacts
        awaitTag(create, "edit-group-members").performClick();
        Intent pick = nextStarted(GroupMembersActivity.class);
        // -1 is the fallback when the list-type extra is missing, so a missing extra fails here.
        assertEquals(GroupMembersActivity.LIST_TYPE_SHOW_CONTACTS_ADD_TO_NEW_GROUP, pick.getIntExtra(GroupMembersActivity.EXTRA_LIST_TYPE, -1));
        GroupMembersActivity members = Robolectric.buildActivity(GroupMembersActivity.class, pick).setup().get();
        CheckBox[] box = new CheckBox[1];
        // The condition stores the CheckBox it finds, so the click below uses the view that ended
        // the wait.
        TestBackend.await(() -> (box[0] = firstOf(members.findViewById(R.id.group_members_lv), CheckBox.class)) != null);
        box[0].performClick();
        members.findViewById(R.id.group_members_add_btn).performClick();
        // The create screen is paused and resumed after the picker closes, the way returning to it
        // would.
        controller.pause().resume();

        // the picture, as the crop screen hands it back
        awaitTag(create, "edit-group-gallery").findViewById(R.id.group_edit_picture_default).performClick();
        // The crop screen is started for a result. receiveResult hands back RESULT_OK with the
        // test picture's Uri.
        Intent crop = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(picture()));

        // Idling lets the result handling run before the create button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        create.findViewById(R.id.create_group2_create).performClick();

        String success = create.getString(R.string.alert_create_group_success);
        // Waits until the latest dialog is showing and contains the success string exactly.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), success));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the success dialog's delayed dismissal
        assertTrue("created, invited, dialog dismissed", create.isFinishing());
        // Pops started services until GroupPictureUploadService turns up or the queue is empty.
        // Intents without a component are skipped.
        Intent upload;
        do upload = shadowOf(mApp).getNextStartedService();
        while (upload != null && (upload.getComponent() == null || !GroupPictureUploadService.class.getName().equals(upload.getComponent().getClassName())));
        assertNotNull("picture upload", upload);
        // Robolectric does not run started services, so the upload is created and run here with
        // start id 1.
        Robolectric.buildService(GroupPictureUploadService.class, upload).create().startCommand(0, 1);

        List<Group> groups = TestBackend.myGroups();
        assertEquals(1, groups.size());
        Group group = groups.get(0);
        assertEquals("Ride to the coast", group.getTitle());
        assertEquals("Sunday, 9 o'clock", group.getDescription());
        assertFalse(group.isPublic());
        AtomicReference<List<GalleryImage>> images = new AtomicReference<>();
        // Asks again on each check while the gallery is empty, since the image can reach the
        // server after the first answer.
        TestBackend.await(() -> {
            if (images.get() == null || images.get().isEmpty()) GroupsAPI.requestGetGroupGalleryImages(SessionCompat.getAuthToken(), group.getId(), new API.GalleryImagesCallback() {
                @Override public void onSuccess(List<GalleryImage> list) { images.set(list); }
                @Override public void onFailure(ApiErrorType errorType, int responseCode) { }
            });
            return images.get() != null && !images.get().isEmpty();
        });
        assertEquals(1, images.get().size());

        // The friend logs in and must hold exactly one invite, for the new group.
        TestBackend.logIn(friendMail);
        AtomicReference<List<Invite>> invites = new AtomicReference<>();
        InvitesAPI.requestInvitesGetAll(SessionCompat.getAuthToken(), new API.InvitesCallback() {
            @Override public void onSuccess(List<Invite> list) { invites.set(list); }
            @Override public void onFailure(ApiErrorType errorType) { }
        });
        TestBackend.await(() -> invites.get() != null);
        assertEquals(1, invites.get().size());
        assertEquals(group.getId(), invites.get().get(0).getGroup().getId());
    }

    /**
     * Pops the next started activity and fails unless it names the given class.
     */
    private Intent nextStarted(Class<?> type) {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Writes a blank 64×64 JPEG at quality 90 into the cache directory and returns its file Uri.
     */
    private Uri picture() throws Exception {
        File file = new File(mApp.getCacheDir(), "group.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }


    /**
     * Exact text match using contentEquals on the CharSequence, unlike TestViews.hasText, which
     * accepts contained text.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
