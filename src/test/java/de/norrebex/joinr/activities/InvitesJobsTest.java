/*
 * Each test starts from the same fixture: a rider and a leader sign up through TestBackend, and
 * the leader invites the rider to a new group with InvitesAPI. The rider then logs back in and
 * opens InvitesActivity. The tests act on the single invite row and then check the result on the
 * server, using TestBackend.myGroups and a fresh invite listing. API callbacks write into
 * AtomicReference holders, and TestBackend.await is handed a condition on them, so each step waits
 * for its asynchronous answer before the next step runs.
 */
package de.norrebex.joinr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.GroupTileOverviewActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Job 35: the invites inbox lists a leader's invitation; the rider accepts, declines or opens the group. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InvitesJobsTest {

    /**
     * The application shadow queues the intents of started activities, which is how the open-group
     * test finds the screen it started.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The group the invite points at, compared by id against the rider's groups after joining.
     */
    private Group mGroup;
    private InvitesActivity mInbox;

    @Before
    public void leaderInvitesRider() throws Exception {
        // signUp returns the mail that later logs the rider back in. The current user's id is read
        // here, before the leader signs up, and is taken as the rider's id.
        String riderMail = TestBackend.signUp("Rider");
        String riderId = SessionCompat.getCurrentUserID();
        TestBackend.signUp("Leader");
        mGroup = TestBackend.createGroup("Ride to the coast");
        // Holds "ok" on success or the ApiErrorType on failure; null means no answer has come yet,
        // which is the condition the following wait checks.
        AtomicReference<Object> invited = new AtomicReference<>();
        InvitesAPI.requestInviteUser(mGroup.getId(), riderId, new API.ApiCallback() {
            @Override public void onSuccess() { invited.set("ok"); }
            @Override public void onFailure(ApiErrorType errorType) { invited.set(errorType); }
        });
        TestBackend.await(() -> invited.get() != null);
        // On a refused invite this fails and shows the error type in the message.
        assertEquals("ok", invited.get());

        // The session goes back to the rider, so the inbox built next lists the invites addressed
        // to them.
        TestBackend.logIn(riderMail);
        mInbox = Robolectric.buildActivity(InvitesActivity.class).setup().get();
    }

    @Test
    public void acceptInviteJoinsGroup() throws Exception {
        row().findViewById(R.id.item_invite_accept).performClick();
        RecyclerView list = mInbox.findViewById(R.id.invites_list_view);
        // An empty list is the sign that the accept went through; membership is then checked on
        // the server.
        TestBackend.await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(1, TestBackend.myGroups().size());
        assertEquals(mGroup.getId(), TestBackend.myGroups().get(0).getId());
    }

    @Test
    public void declineInviteRemovesIt() throws Exception {
        row().findViewById(R.id.item_invite_decline).performClick();
        RecyclerView list = mInbox.findViewById(R.id.invites_list_view);
        TestBackend.await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        // Declining must remove the invite on the server and must not add a group.
        assertTrue(myInvites().isEmpty());
        assertTrue(TestBackend.myGroups().isEmpty());
    }

    @Test
    public void openGroupFromInviteAndJoinThere() throws Exception {
        // A tap on the row itself, not on its buttons, starts the group overview; that intent is
        // then used to build the overview activity.
        row().performClick();
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GroupTileOverviewActivity.class.getName(), open.getComponent().getClassName());
        GroupTileOverviewActivity overview = Robolectric.buildActivity(GroupTileOverviewActivity.class, open).setup().get();
        View activate = overview.findViewById(R.id.group_ov_activate);
        // The activate button is waited for until it is shown before it is clicked.
        TestBackend.await(activate::isShown);
        activate.performClick();
        // The track button showing is taken as the sign that the join finished. After that the
        // rider must be in one group with no invite left.
        TestBackend.await(() -> overview.findViewById(R.id.group_ov_track).isShown());
        assertEquals(1, TestBackend.myGroups().size());
        assertTrue(myInvites().isEmpty());
    }

    /**
     * The wait needs the RecyclerView to have laid out one child as well as the adapter to hold
     * one item, because getChildAt(0) only returns a row after layout.
     */
    private View row() throws InterruptedException {
        RecyclerView list = mInbox.findViewById(R.id.invites_list_view);
        TestBackend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertNotNull("invite row", list.getChildAt(0));
        return list.getChildAt(0);
    }


    /**
     * Lists the current session's invites from the server. onFailure sets nothing, so a failed
     * request leaves the holder null and the wait does not end on it.
     */
    private static List<Invite> myInvites() throws InterruptedException {
        AtomicReference<List<Invite>> invites = new AtomicReference<>();
        InvitesAPI.requestInvitesGetAll(SessionCompat.getAuthToken(), new API.InvitesCallback() {
            @Override public void onSuccess(List<Invite> list) { invites.set(list); }
            @Override public void onFailure(ApiErrorType errorType) { }
        });
        TestBackend.await(() -> invites.get() != null);
        return invites.get();
    }
}
