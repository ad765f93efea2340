package de.norrebex.joinr.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.List;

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

        return TestBackend.answer(callback -> AuthAPI.requestUserLoginEmail(mEmail, loginPassword, callback));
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

        List<Group> listed = TestBackend.myGroups();
        assertEquals(1, listed.size());
        assertEquals(created.getId(), listed.get(0).getId());
        assertEquals("Ride to the coast", listed.get(0).getTitle());
    }
}
