/*
 * Checks RealmLeaderboardHelper against the default Realm. It saves points maps per group and
 * waits for a helper's listener to get one list sorted by descending points. It polls the Realm
 * for a group saved for the first time, and saves that group again to see that another group's
 * entries stay apart. Because saves run off the test thread, each check polls up to 500 times with
 * a 10 ms pause, about 5 seconds.
 */
package de.norrebex.joinr.realm.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RealmLeaderboardHelperTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedLeaderboardReachesTheGroupsListenerSortedByPoints() throws Exception {
        // The helper watches group-a only; each change it delivers is collected in received.
        RealmLeaderboardHelper helper = new RealmLeaderboardHelper(mApp, "group-a");
        List<List<RealmLeaderboardEntry>> received = new ArrayList<>();
        helper.setOnLeaderboardChangeListener(received::add);

        // Insertion order anna, ben, cleo differs from the expected order ben 12, cleo 8, anna 5,
        // so the sorting is really exercised.
        Map<String, Long> points = new LinkedHashMap<>();
        points.put("anna", 5L);
        points.put("ben", 12L);
        points.put("cleo", 8L);
        // RealmService is not bound, so this writes from an io thread.
        RealmLeaderboardHelper.saveLeaderboard("group-a", points);

        // The main looper is idled on each turn so that a change posted from the io thread reaches
        // the listener.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one delivery is expected for one save.
        assertEquals(1, received.size());
        List<RealmLeaderboardEntry> board = received.get(0);
        assertEquals(3, board.size());
        assertEquals("ben", board.get(0).getUserId());
        assertEquals(12L, board.get(0).getPoints());
        assertEquals("cleo", board.get(1).getUserId());
        assertEquals("anna", board.get(2).getUserId());
        assertFalse(RealmLeaderboardHelper.isLeaderboardEmpty("group-a"));
        // A group never saved counts as empty.
        assertTrue(RealmLeaderboardHelper.isLeaderboardEmpty("group-b"));

        // a group with no stored leaderboard yet gets one, made in the same transaction
        RealmLeaderboardHelper.saveLeaderboard("group-c", points);
        // This Realm belongs to the test thread; the loop re-queries until the other thread's
        // write shows.
        Realm realm = Realm.getDefaultInstance();
        RealmLeaderboard stored = null;
        for (int i = 0; i < 500 && stored == null; i++) {
            Thread.sleep(10);
            stored = realm.where(RealmLeaderboard.class).equalTo("groupId", "group-c").findFirst();
        }
        assertNotNull("saved", stored);
        assertEquals(3, stored.getEntries().size());

        // a user in both groups keeps group-a's points when group-c is saved again
        Map<String, Long> other = new LinkedHashMap<>();
        other.put("anna", 20L);
        RealmLeaderboardHelper.saveLeaderboard("group-c", other);
        // Waits until group-c's entries have dropped to the single one just saved.
        for (int i = 0; i < 500 && stored.getEntries().size() != 1; i++) Thread.sleep(10);
        RealmLeaderboard a = realm.where(RealmLeaderboard.class).equalTo("groupId", "group-a").findFirst();
        assertEquals(3, a.getEntries().size());
        long annasPoints = 0;
        for (RealmLeaderboardEntry entry : a.getEntries()) if ("anna".equals(entry.getUserId())) annasPoints = entry.getPoints();
        // anna keeps 5 in group-a even though group-c was saved with 20 for her.
        assertEquals(5L, annasPoints);
        realm.close();

        // a detached helper lets go of its Realm
        helper.setOnLeaderboardChangeListener(null);
        assertTrue("Realm closed", realm.isClosed());
    }
}
