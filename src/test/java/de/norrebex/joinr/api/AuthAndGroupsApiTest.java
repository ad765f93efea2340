package de.norrebex.joinr.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The app's own API classes against the backend stand-in started in this JVM. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS side uses the JDK's JSSE in this JVM
public class AuthAndGroupsApiTest {

    private String mEmail;

    /** Registers a fresh account, forgets the session and logs in again; returns the login's outcome. */
    private Object registerAndLogIn(String loginPassword) throws Exception {
        mEmail = TestBackend.signUp("Rider");
        SessionCompat.clearCurrentSession();

        AtomicReference<Object> loggedIn = new AtomicReference<>();
        AuthAPI.requestUserLoginEmail(mEmail, loginPassword, callback(loggedIn));
        TestBackend.await(() -> loggedIn.get() != null);
        return loggedIn.get();
    }

    private static API.ApiCallback callback(AtomicReference<Object> result) {
        return new API.ApiCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                result.set(errorType);
            }
        };
    }

    @Test
    public void registerThenLogInStoresSession() throws Exception {
        assertEquals("ok", registerAndLogIn("secret1"));

        assertTrue(SessionCompat.isCurrentSessionValid());
        assertEquals(mEmail, SessionCompat.getCurrentUser().getEmail());
    }

    @Test
    public void wrongPasswordGivesInvalidLogin() throws Exception {
        assertEquals(ApiErrorType.ERROR_INVALID_LOGIN, registerAndLogIn("not-my-password"));
    }

    @Test
    public void createdGroupIsInGroupList() throws Exception {
        assertEquals("ok", registerAndLogIn("secret1"));
        Group created = TestBackend.createGroup("Ride to the coast");
        assertTrue("created", created.isValid());

        AtomicReference<List<Group>> listed = new AtomicReference<>();
        GroupsAPI.requestGroupsGetAll(SessionCompat.getAuthToken(), new API.GroupCallback() {
            @Override
            public void onSuccess(List<Group> groupList) {
                listed.set(groupList);
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
            }
        }, false);
        TestBackend.await(() -> listed.get() != null);
        assertNotNull("group list", listed.get());
        assertEquals(1, listed.get().size());
        assertEquals(created.getId(), listed.get().get(0).getId());
        assertEquals("Ride to the coast", listed.get().get(0).getTitle());
    }
}
