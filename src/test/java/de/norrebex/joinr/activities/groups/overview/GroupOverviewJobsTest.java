/*
 * Tests a group's overview, edit and members screens with a leader and a rider on the test
 * backend. Before each test, a leader signs up and creates a group, and the mail is kept so that
 * logIn can switch back to the leader after riderJoins has made the rider the session.
 * openOverview hands the group over through GroupCache and waits for the overview's leave button.
 * confirm presses the positive button of the latest alert. Results are read back from the server
 * through TestBackend.myGroups and groupInvites, or from GroupCache.
 */
package de.norrebex.joinr.activities.groups.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.norrebex.joinr.TestViews.awaitTag;
import static de.norrebex.joinr.TestViews.firstOf;
import static de.norrebex.joinr.TestViews.hasText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.ContactsAPI;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.MembersAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17, 18 and 21: a group's overview (leave, delete), editing it, and its members screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupOverviewJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private String mLeaderMail;
    private Group mGroup;

    @Before
    public void leaderCreatesGroup() throws Exception {
        // The returned mail is what logIn uses to return to the leader's session.
        mLeaderMail = TestBackend.signUp("Leader");
        mGroup = TestBackend.createGroup("Ride to the coast");
    }

    /** A rider joins by the group's secret word; the session stays the rider's. */
    private void riderJoins() throws Exception {
        // The secret word is fetched with the leader's token before the session changes; after
        // signUp, the rider's token is used.
        String secret = TestBackend.call(cb -> GroupsAPI.requestGroupGetSecretWord(mGroup.getId(), SessionCompat.getAuthToken(), cb)).getSecretWord();
        TestBackend.signUp("Rider");
        // mGroup becomes the group as the rider's join returns it; riderId reads its members map.
        mGroup = TestBackend.call(cb -> MembersAPI.requestMembersJoinGroupBySecret(SessionCompat.getAuthToken(), secret, cb));
    }

    @Test
    public void memberLeavesGroup() throws Exception {
        riderJoins();
        GroupTileOverviewActivity overview = openOverview();
        overview.findViewById(R.id.group_ov_leave).performClick();
        confirm();
        // Leaving finishes the overview, and the rider's groups are then empty on the server.
        TestBackend.await(overview::isFinishing);
        assertTrue(TestBackend.myGroups().isEmpty());
    }

    @Test
    public void leaderDeletesGroupWithoutMembers() throws Exception {
        GroupTileOverviewActivity overview = openOverview();
        // nothing is tracked, the tracking tutorial is pending: the alert claims no tracking
        TextView alert = overview.findViewById(R.id.group_ov_track_alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The alert shows "!" while nothing is tracked.
        assertEquals("!", alert.getText().toString());
        overview.findViewById(R.id.group_ov_leave).performClick();
        confirm();
        TestBackend.await(overview::isFinishing);
        assertTrue(TestBackend.myGroups().isEmpty());
    }

    @Test
    public void leaderWithMembersMustHandOverFirst() throws Exception {
        riderJoins();
        // riderJoins leaves the rider's session, so the leader logs in again before opening the
        // overview.
        TestBackend.logIn(mLeaderMail);
        GroupTileOverviewActivity overview = openOverview();
        overview.findViewById(R.id.group_ov_leave).performClick();
        // Running the main looper lets the dialog show. It must carry the owner message, and the
        // group is still there afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), overview.getString(R.string.group_ov_leave_is_owner)));
        assertEquals(1, TestBackend.myGroups().size());
    }

    @Test
    public void editSavesSwitchAtOnceAndTitleOnLeaving() throws Exception {
        GroupTileOverviewActivity overview = openOverview();
        overview.findViewById(R.id.group_ov_edit).performClick();
        GroupTileEditActivity edit = Robolectric.buildActivity(GroupTileEditActivity.class, nextStarted(GroupTileEditActivity.class)).setup().get();
        // The private switch is saved at once: both the cache and the server flip before the title
        // is touched.
        boolean wasPublic = mGroup.isPublic();
        awaitTag(edit, "edit-group-private").performClick();
        TestBackend.await(() -> GroupCache.getInstance().getGroup().isPublic() != wasPublic);
        assertEquals(!wasPublic, TestBackend.myGroups().get(0).isPublic());

        // The new title reaches the cache and the server only after onBackPressed.
        firstOf(awaitTag(edit, "edit-group-name"), EditText.class).setText("Ride to the mountains");
        edit.onBackPressed();
        TestBackend.await(() -> "Ride to the mountains".equals(GroupCache.getInstance().getGroup().getTitle()));
        assertEquals("Ride to the mountains", TestBackend.myGroups().get(0).getTitle());
    }

    @Test
    public void membersListShowsMemberAndLeaderRemovesHim() throws Exception {
        riderJoins();
        TestBackend.logIn(mLeaderMail);
        GroupTileOverviewActivity overview = openOverview();
        awaitTag(overview, "members").performClick();
        Intent open = nextStarted(GroupMembersActivity.class);
        // getIntExtra falls back to 0 when the extra is missing, so the list type is checked
        // against what was actually sent.
        assertEquals(GroupMembersActivity.LIST_TYPE_SHOW_GROUP_MEMBERS_ALL, open.getIntExtra(GroupMembersActivity.EXTRA_LIST_TYPE, 0));
        GroupMembersActivity members = Robolectric.buildActivity(GroupMembersActivity.class, open).setup().get();
        // A long click on the rider's row and the confirmation mark him as kicked; he stays in the
        // members map with the flag set.
        rowWithText(members.findViewById(R.id.group_members_lv), "Rider").performLongClick();
        confirm();
        // Both conditions are checked, so the wait does not throw while the map has no entry for
        // the rider.
        TestBackend.await(() -> GroupCache.getInstance().getGroup().getMembers().get(riderId()) != null
                && GroupCache.getInstance().getGroup().getMembers().get(riderId()).isKicked());
        assertTrue(GroupCache.getInstance().getGroup().getMembers().get(riderId()).isKicked());
    }

    @Test
    public void leaderHandsGroupToMember() throws Exception {
        riderJoins();
        String riderId = SessionCompat.getCurrentUserID();
        TestBackend.logIn(mLeaderMail);
        GroupTileOverviewActivity overview = openOverview();
        overview.findViewById(R.id.group_ov_edit).performClick();
        GroupTileEditActivity edit = Robolectric.buildActivity(GroupTileEditActivity.class, nextStarted(GroupTileEditActivity.class)).setup().get();
        // The owner tag opens the members list in change-owner mode. Clicking the rider and
        // confirming finishes it, and the server then names the rider as the owner.
        awaitTag(edit, "edit-group-owner").performClick();
        Intent open = nextStarted(GroupMembersActivity.class);
        assertEquals(GroupMembersActivity.LIST_TYPE_SHOW_GROUP_MEMBERS_CHANGE_OWNER, open.getIntExtra(GroupMembersActivity.EXTRA_LIST_TYPE, 0));
        GroupMembersActivity members = Robolectric.buildActivity(GroupMembersActivity.class, open).setup().get();
        rowWithText(members.findViewById(R.id.group_members_lv), "Rider").performClick();
        confirm();
        TestBackend.await(members::isFinishing);
        assertEquals(riderId, TestBackend.myGroups().get(0).getOwnerId());
    }

    @Test
    public void leaderInvitesContactFromEdit() throws Exception {
        TestBackend.signUp("Rider");
        String riderId = SessionCompat.getCurrentUserID();
        TestBackend.logIn(mLeaderMail);
        AtomicReference<Object> fav = new AtomicReference<>();
        // The rider signs up without joining, and the leader then adds him as a favorite contact.
        // fav holds "ok" or the error type and only ends the wait; it is not asserted.
        ContactsAPI.requestContactsAddToFavorites(SessionCompat.getAuthToken(), riderId, new API.ApiCallback2() {
            @Override public void onSuccess() { fav.set("ok"); }
            @Override public void onFailure(ApiErrorType errorType, int responseCode) { fav.set(errorType); }
        });
        TestBackend.await(() -> fav.get() != null);
        GroupTileOverviewActivity overview = openOverview();
        overview.findViewById(R.id.group_ov_edit).performClick();
        GroupTileEditActivity edit = Robolectric.buildActivity(GroupTileEditActivity.class, nextStarted(GroupTileEditActivity.class)).setup().get();
        awaitTag(edit, "edit-group-members").performClick();
        Intent pick = nextStarted(GroupMembersActivity.class);
        assertEquals(GroupMembersActivity.LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP, pick.getIntExtra(GroupMembersActivity.EXTRA_LIST_TYPE, 0));
        GroupMembersActivity contacts = Robolectric.buildActivity(GroupMembersActivity.class, pick).setup().get();
        // The first CheckBox in the rider's row is ticked, and the looper is run before the add
        // button is pressed.
        firstOf(rowWithText(contacts.findViewById(R.id.group_members_lv), "Rider"), CheckBox.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        contacts.findViewById(R.id.group_members_add_btn).performClick();
        // the members list that follows sends the invitations
        Robolectric.buildActivity(GroupMembersActivity.class, nextStarted(GroupMembersActivity.class)).setup();
        assertEquals("the group's one invitation", 1, groupInvites().size());
    }

    @Test
    public void editorSendsHandedOverInvitesOnce() throws Exception {
        TestBackend.signUp("Rider");
        User rider = SessionCompat.getCurrentUser();
        TestBackend.logIn(mLeaderMail);
        GroupTileOverviewActivity overview = openOverview();
        overview.findViewById(R.id.group_ov_edit).performClick();
        // The controller is kept so that the test can pause and resume the editor itself.
        ActivityController<GroupTileEditActivity> edit = Robolectric.buildActivity(GroupTileEditActivity.class, nextStarted(GroupTileEditActivity.class)).setup();
        TestBackend.await(() -> edit.get().mGroup != null);
        // The member list is set only after the editor has loaded its group.
        GroupCache.getInstance().setMembers(new ArrayList<>(Collections.singletonList(rider))); // as a contacts screen hands them over
        // The resume sends the handed-over invitations and clears the cache's list. The second
        // resume must send nothing, so the server still holds exactly one invitation.
        edit.pause().resume();
        TestBackend.await(() -> GroupCache.getInstance().getMembers() == null);
        assertNull("nothing left to send on the next resume", GroupCache.getInstance().getMembers());
        edit.pause().resume(); // back from the waypoints screen
        assertEquals("the group's one invitation", 1, groupInvites().size());
    }

    /** The group's invitations once the server holds any. */
    private List<Invite> groupInvites() throws InterruptedException {
        List<Invite> invites = null;
        // Asks up to 20 times, until the list is non-empty. The last answer is returned even when
        // it is empty, and onFailure leaves the answer null.
        for (int i = 0; i < 20 && (invites == null || invites.isEmpty()); i++) {
            AtomicReference<List<Invite>> answer = new AtomicReference<>();
            InvitesAPI.requestInvitesGetFromGroup(SessionCompat.getAuthToken(), mGroup.getId(), new API.InvitesCallback() {
                @Override public void onSuccess(List<Invite> list) { answer.set(list); }
                @Override public void onFailure(ApiErrorType errorType) { }
            });
            TestBackend.await(() -> answer.get() != null);
            invites = answer.get();
        }
        return invites;
    }

    private String mRiderId;

    /**
     * Takes the last key that the members map yields and keeps it. The map used is mGroup's at the
     * first call, which is the group as returned by the rider's join.
     */
    private String riderId() {
        if (mRiderId == null) {
            for (String id : mGroup.getMembers().keySet()) mRiderId = id;
        }
        return mRiderId;
    }

    private GroupTileOverviewActivity openOverview() throws InterruptedException {
        // The overview is built without an intent, so it finds the group in GroupCache.
        GroupCache.getInstance().setGroup(mGroup); // as the groups list does
        GroupTileOverviewActivity overview = Robolectric.buildActivity(GroupTileOverviewActivity.class).setup().get();
        TestBackend.await(() -> overview.findViewById(R.id.group_ov_leave).isShown());
        return overview;
    }

    /** Presses the positive button of the confirmation dialog that is showing. */
    private static void confirm() throws InterruptedException {
        // Waits until the latest dialog is an AlertDialog and is showing, then presses its
        // positive button and runs the looper so that the click's posted work is done.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("confirmation dialog", dialog instanceof AlertDialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> type) {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }


    private static View rowWithText(RecyclerView list, String text) throws InterruptedException {
        View[] row = new View[1];
        TestBackend.await(() -> {
            // Each poll measures at an exact 1080 by 4000 and lays out, then scans only the
            // children that were laid out; the last child with the text wins. It does not scroll.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) if (hasText(list.getChildAt(i), text)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        assertNotNull(text, row[0]);
        return row[0];
    }
}
