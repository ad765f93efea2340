/*
 * Checks that a group id stored in the group session preferences before the main screen starts
 * brings back that group's session. Tracking must be bound again and the mate must see the user
 * connect.
 */
package de.norrebex.joinr.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.helpers.TrackLocationHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The group session saved at the last run resumes when the main screen starts. A class of its own, so that
 * its JVM holds no session of another test.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SessionResumeJobsTest {

    @Rule
    public final LiveJobsFixture f = new LiveJobsFixture();

    @Test
    public void lastSessionResumesOnTheNextStart() throws Exception {
        // commit writes the preference synchronously, so it is in place before TabActivity is
        // built.
        f.mApp.getSharedPreferences("group_session_preferences", Context.MODE_PRIVATE).edit()
                .putStringSet("active_groups", java.util.Collections.singleton(f.mGroup.getId())).commit();
        // The mate subscribes before the main screen starts, so it receives the connected event of
        // the resumed session.
        LiveJobsFixture.Mate mate = f.new Mate();

        f.mTab = Robolectric.buildActivity(TabActivity.class).setup();
        // Waits for both the restored group id and the tracking service binding, because the
        // resume completes asynchronously.
        TestBackend.await(() -> f.mGroup.getId().equals(GroupSessionHelper.getInstance(f.mApp).getGroupID()) && f.mTrack.isBound());
        assertEquals(f.mGroup.getId(), GroupSessionHelper.getInstance(f.mApp).getGroupID());
        assertTrue(TrackLocationHelper.isCurrentlyTracking());
        mate.next("\"type\":\"connected\"");
    }
}
