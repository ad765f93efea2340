/*
 * Shows the current group's leaderboard as a list, plus a row with the user's own rank, points and
 * name. initGroup takes the group from GroupCache, draws the leaderboard with whatever entries are
 * already held, and then registers a listener on a RealmLeaderboardHelper for that group. Each
 * change callback refills the shared mLeaderboard list in place and redraws on the UI thread.
 * onDestroy detaches the listener and drops the helper and adapter. Leaving or being kicked from
 * the group returns to TabActivity.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.parents.JoinrGroupActivity;
import de.norrebex.joinr.adapters.LeaderboardAdapter;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.dialogs.LeaderboardPointsHistoryDialog;
import de.norrebex.joinr.realm.leaderboard.RealmLeaderboardEntry;
import de.norrebex.joinr.realm.leaderboard.RealmLeaderboardHelper;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * shows the leaderboard of the current group
 */
public class GroupLeaderboardActivity extends JoinrGroupActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.activity_leaderboard_recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.activity_leaderboard_button)
    View buttonView;

    @BindView(R.id.activity_leaderboard_button_rank)
    TextView buttonRankTxt;
    @BindView(R.id.activity_leaderboard_button_img)
    ImageView buttonIconImg;
    @BindView(R.id.activity_leaderboard_button_name)
    TextView buttonNameTxt;
    @BindView(R.id.activity_leaderboard_button_points)
    TextView buttonPointsTxt;

    @BindView(R.id.activity_leaderboard_placeholder)
    View placeholderView;

    /**
     * Created once over mLeaderboard and mUsers, so it sees their in-place changes; null means it
     * is not built yet or was reset by stopLeaderboard.
     */
    private LeaderboardAdapter mAdapter;
    private RealmLeaderboardHelper mLeaderboardHelper;
    /**
     * Only ever cleared and refilled, never reassigned, because the adapter keeps a reference to
     * this exact list.
     */
    private List<RealmLeaderboardEntry> mLeaderboard = new ArrayList<>();
    private Map<String, User> mUsers = new HashMap<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //MARK: -init-
        setContentView(R.layout.activity_group_leaderboard);
        ButterKnife.bind(this);

        //MARK: -toolbar-
        setBar(toolbar);

        //MARK: -layout-
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{buttonView});
        ViewUtils.prepareViewsForMarquee(new View[]{buttonNameTxt});


        final GroupLeaderboardActivity activity = this;
        // Tapping the own-rank row opens the points history dialog for the current group; any
        // exception from show() is ignored, so the screen stays as it is.
        buttonView.setOnClickListener(v -> {
            LeaderboardPointsHistoryDialog dialog = new LeaderboardPointsHistoryDialog(activity.mContext, activity.mGroup);
            try {
                dialog.show();
            } catch (Exception ex) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener before the superclass tears the activity down.
        stopLeaderboard();

        super.onDestroy();
    }

    @Override
    protected void onLeftGroupDialogDismissed() {
        // With FLAG_ACTIVITY_CLEAR_TOP, if TabActivity is already in the task, the activities
        // above it are finished; this one also finishes itself.
        startActivity(new Intent(mContext, TabActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected void onKickedFromGroupDialogDismissed() {
        startActivity(new Intent(mContext, TabActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected void onGroupRefresh() {
    }

    @Override
    protected void initFrequently() {
    }

    @Override
    protected void initGroup() {
        //MARK: -init group modifiers-
        setCurrentGroup(GroupCache.getInstance().getGroup());

        // Draws the current (possibly empty) state first, then starts listening for data.
        initLeaderboard();
        startLeaderboard();
    }

    private void initLeaderboard() {
        // The list and button appear only when there is at least one entry. The placeholder needs
        // an empty list, a group, and an empty stored leaderboard. So before the first callback,
        // if stored data exists, neither the list nor the placeholder is shown.
        ViewUtils.setViewsVisibility(new View[]{recyclerView, buttonView}, mLeaderboard.size() > 0 ? View.VISIBLE : View.GONE);
        placeholderView.setVisibility(mLeaderboard.size() == 0 && mGroup != null && RealmLeaderboardHelper.isLeaderboardEmpty(mGroup.getId()) ? View.VISIBLE : View.GONE);

        // The first call builds the adapter and sets up the RecyclerView; later calls only tell
        // the adapter that the shared list changed.
        if (mAdapter == null) {
            mAdapter = new LeaderboardAdapter(mLeaderboard, mUsers);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

        // initialize button
        int ownRank = mLeaderboard.size() + 1;
        RealmLeaderboardEntry myRanking = getMyRanking();
        if (myRanking != null) {
            ownRank = mLeaderboard.indexOf(myRanking) + 1;
        }
        // Clamped to 1..size+1, so the row always shows a rank in that range.
        buttonRankTxt.setText(String.valueOf(Math.max(1, Math.min(mLeaderboard.size() + 1, ownRank))));
        // Shows 0 points when the user has no entry.
        buttonPointsTxt.setText(String.valueOf(myRanking != null ? myRanking.getPoints() : 0L));
        // The name comes from the session user and is cleared when there is none or it is not
        // valid.
        User me = SessionCompat.getCurrentUser();
        if (me != null && me.isValid()) {
            buttonNameTxt.setText(me.getDisplayname());
        } else {
            buttonNameTxt.setText(null);
        }
    }

    @Nullable
    private RealmLeaderboardEntry getMyRanking() {
        // Linear scan for the first entry whose user id equals the session user's id; an entry
        // whose check throws is skipped.
        for (int i = 0; i < mLeaderboard.size(); i++) {
            try {
                if (mLeaderboard.get(i).getUserId().equals(SessionCompat.getCurrentUserID()))
                    return mLeaderboard.get(i);
            } catch (Exception ex) {
            }
        }
        return null;
    }

    private void startLeaderboard() {
        // Built only once and only for a valid group, so repeated initGroup calls do not register
        // a second helper.
        if (mLeaderboardHelper == null && mGroup != null && mGroup.isValid()) {
            mLeaderboardHelper = new RealmLeaderboardHelper(mContext, mGroup.getId());
            mLeaderboardHelper.setOnLeaderboardChangeListener(LEADERBOARD_LISTENER);
        }
    }

    /**
     * Removing the listener first stops callbacks from reaching this activity's views; nulling the
     * adapter makes the next initLeaderboard build a new one.
     */
    private void stopLeaderboard() {
        if (mLeaderboardHelper != null) {
            mLeaderboardHelper.setOnLeaderboardChangeListener(null);
        }
        mLeaderboardHelper = null;
        mAdapter = null;
    }

    /**
     * Each change calls initLeaderboard through runOnUiThread, which runs it at once if already on
     * the UI thread and otherwise posts it there.
     */
    private RealmLeaderboardHelper.OnLeaderboardChangeListener LEADERBOARD_LISTENER = new RealmLeaderboardHelper.OnLeaderboardChangeListener() {
        @Override
        public void onLeaderboardChange(List<RealmLeaderboardEntry> leaderboard) {
            Logr.d("LEADERBOARD", "on change: " + leaderboard.size());
            // The received entries are copied into the shared list rather than replacing it,
            // keeping the adapter's reference current.
            mLeaderboard.clear();
            if (leaderboard.size() > 0) {
                mLeaderboard.addAll(leaderboard);
            }

            runOnUiThread(() -> initLeaderboard());
        }
    };
}
