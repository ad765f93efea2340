/*
 * Checks ProfileActivity both for another user and for the signed-in user. The first test signs up
 * one user and uploads two gallery pictures for her directly through the API and OkHttpUploader,
 * one of them as the preview. It then signs up a second user and shows the first user's profile
 * from UserCache. Her favourite state is toggled through the contact button, and isFavourite reads
 * it back from the server's contact list. The second test clears the cache so the signed-in user's
 * own profile is shown, and checks that the contact button starts the editor.
 */
package de.norrebex.joinr.activities.profile;

import static de.norrebex.joinr.TestViews.awaitWithClock;
import static de.norrebex.joinr.TestViews.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import de.norrebex.joinr.api.ContactsAPI;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.services.helper.OkHttpUploader;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Jobs 30: a user's profile with the favourite toggle; one's own profile leads to editing. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileJobsTest {

    @Test
    public void othersProfileShowsTheUserAndTogglesFavourite() throws Exception {
        TestBackend.signUp("Olga Other");
        // The first upload is marked as the preview, so it becomes the round picture, and the
        // gallery pager later holds only the other one (count 1).
        uploadGalleryPicture(true);
        uploadGalleryPicture(false);
        // Read before the second sign-up replaces the session, so this is the first user as the
        // server holds her.
        User other = TestBackend.me();
        TestBackend.signUp("Mia Me");
        // The profile screen shows whichever user is in UserCache.
        UserCache.getInstance().setUser(other);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The contact button stays disabled until the screen has loaded from the server. The same
        // wait after each tap covers the toggle request.
        TestBackend.await(() -> profile.contactButton.isEnabled());
        assertEquals("Olga Other", profile.username.getText().toString());
        // her picture round, and her gallery (without it) in place of the background placeholder
        awaitWithClock(() -> profile.userImage.getDrawable() instanceof BitmapDrawable
                && profile.userImageBackground.getVisibility() == View.GONE);
        Bitmap picture = ((BitmapDrawable) profile.userImage.getDrawable()).getBitmap();
        assertEquals(picture.getWidth(), picture.getHeight());
        assertEquals(1, profile.galleryPager.getAdapter().getCount());
        assertEquals(View.GONE, profile.userImageBackground.getVisibility());

        click(profile.contactButton);
        TestBackend.await(() -> profile.contactButton.isEnabled());
        // Read from the server's contact list, so a change that reached only the screen would not
        // pass.
        assertTrue(isFavourite(other.getId()));

        click(profile.contactButton);
        TestBackend.await(() -> profile.contactButton.isEnabled());
        assertTrue(!isFavourite(other.getId()));
    }

    @Test
    public void ownProfileLeadsToEditing() throws Exception {
        TestBackend.signUp("Mia Me");
        // With no user in the cache, the screen is expected to show the signed-in user, as the
        // next assertion checks.
        UserCache.getInstance().clearUser();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Mia Me", profile.username.getText().toString());
        // job 5: without pictures, the placeholders: a round blank picture and the background one
        awaitWithClock(() -> profile.userImage.getDrawable() != null);
        assertNotNull(profile.userImage.getDrawable());
        assertNotNull(profile.userImageBackground.getDrawable());
        // editing goes through the contact button; the edit button, which handles no tap, promises nothing
        assertEquals("Edit profile", profile.contactButtonTitle.getText().toString());
        // The edit button is read as a TextView and expected to carry no text.
        assertEquals("", ((TextView) profile.editButton).getText().toString());

        click(profile.contactButton);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditProfileDialogActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A gallery picture as the upload service sends it: an upload request, then the bytes to its URL. */
    private static void uploadGalleryPicture(boolean asPreview) throws Exception {
        AtomicReference<ImageUploadRequest> request = new AtomicReference<>();
        // The request has to succeed before any bytes are sent, because it supplies the URL the
        // bytes go to.
        UsersAPI.requestUserCreateGalleryImage(asPreview, SessionCompat.getAuthToken(), new API.ImageUploadRequestCallback() {
            @Override
            public void onSuccess(ImageUploadRequest r) {
                request.set(r);
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                throw new AssertionError(errorType);
            }
        });
        TestBackend.await(() -> request.get() != null);
        // A temporary file is used because OkHttpUploader takes a file URI. It holds a 400x300
        // green bitmap stored as a quality-90 JPEG.
        File file = File.createTempFile("gallery", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicBoolean uploaded = new AtomicBoolean();
        // The upload completes asynchronously; a failure becomes an AssertionError, and success
        // sets the flag the wait below polls.
        OkHttpUploader.doImageUpload(Uri.fromFile(file), request.get().getUploadUrl(), new OkHttpUploader.UploadCallback() {
            @Override
            public void onSuccess(String response) {
                uploaded.set(true);
            }

            @Override
            public void onFailure() {
                throw new AssertionError("upload failed");
            }
        });
        TestBackend.await(uploaded::get);
    }

    /** The favourite state as the server holds it (the contact list, not the cache). */
    private static boolean isFavourite(String userId) throws Exception {
        // The contact list arrives through a callback, so it is handed over through an
        // AtomicReference and polled for.
        AtomicReference<List<Contact>> contacts = new AtomicReference<>();
        ContactsAPI.requestContactsGetContacts(SessionCompat.getAuthToken(), new API.ContactsGetContactsCallback() {
            @Override
            public void onSuccess(List<Contact> list) {
                contacts.set(list);
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                throw new AssertionError(errorType);
            }
        }, false);
        TestBackend.await(() -> contacts.get() != null);
        for (Contact c : contacts.get()) {
            // Only an entry with this id and type FAVORITE counts; a contact of another type, or
            // an empty list, gives false.
            if (userId.equals(c.getId()) && c.getType() == Contact.Type.FAVORITE) return true;
        }
        return false;
    }
}
