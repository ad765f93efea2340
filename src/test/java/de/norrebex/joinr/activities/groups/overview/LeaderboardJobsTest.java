/*
 * Robolectric test of the group leaderboard: a new leader creates a group and posts one tracked
 * location in it through the loyalty API, which earns one point. The leaderboard screen is then
 * opened for that group, its single row and the own points button are checked, and tapping the
 * button opens the points history dialog with one entry. Every wait goes through TestBackend.await
 * because the lists fill asynchronously.
 */
package de.norrebex.joinr.activities.groups.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.LoyalitySystemAPI;
import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.HistoryLocation;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.LeaderboardPointsHistoryDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Job: the group leaderboard from the server, kept in Realm, with the own row opening the points history. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LeaderboardJobsTest {

    @Test
    public void leaderboardShowsMembersPointsAndOwnRowOpensHistory() throws Exception {
        TestBackend.signUp("Lena Lead");
        Group group = TestBackend.createGroup("Points ride");
        // a tracked location in the group earns the first point
        AtomicReference<Object> posted = new AtomicReference<>();
        // One location, latitude 52.5 and longitude 13.4, tagged with the group's id through
        // "in_group".
        LoyalitySystemAPI.postTrackingLocationsBulkUpload(Collections.singletonList(HistoryLocation.parse(new JSONObject()
                .put("latitude", 52.5).put("longitude", 13.4).put("in_group", group.getId()))), new API.ApiCallback2() {
            @Override
            public void onSuccess() {
                posted.set("ok");
            }

            @Override
            public void onFailure(ApiErrorType errorType, int httpCode) {
                posted.set(errorType);
            }
        });
        // The callback arrives asynchronously; wait until either branch has stored a value.
        TestBackend.await(() -> posted.get() != null);
        assertEquals("ok", posted.get());

        // The activity is built without an intent, so the group is handed over through the cache.
        GroupCache.getInstance().setGroup(group);
        GroupLeaderboardActivity activity = Robolectric.buildActivity(GroupLeaderboardActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.activity_leaderboard_recyclerview);
        // Waits for exactly one row, the leader's own, since the leader is the only member.
        TestBackend.await(() -> list.getChildCount() == 1
                && "Lena Lead".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.row_name)).getText()));
        // The single uploaded location gives the row one point.
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.row_points)).getText().toString());
        // The button shows the signed-in user's own total, the same one point.
        assertEquals("1", ((TextView) activity.findViewById(R.id.activity_leaderboard_button_points)).getText().toString());

        activity.findViewById(R.id.activity_leaderboard_button).performClick();
        // The dialog opened by the click is the latest one Robolectric has recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LeaderboardPointsHistoryDialog);
        RecyclerView history = dialog.findViewById(R.id.points_history_list);
        // The history fills asynchronously; one entry for the one point earned.
        TestBackend.await(() -> history.getChildCount() == 1);
        assertEquals("1", ((TextView) history.getChildAt(0).findViewById(R.id.item_points_history_amount)).getText().toString());
    }
}
