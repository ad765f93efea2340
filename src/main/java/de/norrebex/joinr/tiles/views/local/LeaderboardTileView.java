/*
 * Shows a group's leaderboard in a tile: the current user's rank as the title and a non-scrolling
 * list of ranked names. setGroup and onAttachedToWindow create one RealmLeaderboardHelper for the
 * group. Its listener copies each new entry list into mLeaderboard and redraws through
 * initLeaderboard on the UI thread. onDetachedFromWindow drops the helper and the adapter. The
 * Adapter reads mLeaderboard and the mUsers cache, fetches unknown users through ResourceHandler
 * and refreshes a row when its user arrives.
 */
package de.norrebex.joinr.tiles.views.local;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.realm.leaderboard.RealmLeaderboardEntry;
import de.norrebex.joinr.realm.leaderboard.RealmLeaderboardHelper;
import de.norrebex.joinr.tiles.base.TileDataBinder;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.UniversalTileView;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardTileView extends UniversalTileView {
    @BindView(R.id.leaderboard_title)
    TextView leaderboardTitle;
    @BindView(R.id.leaderboard_recyclerview)
    RecyclerView leaderboardRecyclerview;
    @BindView(R.id.leaderboard_recyclerview_placeholder)
    TextView leaderboardRecyclerviewPlaceholder;

    private Group mGroup;
    private RealmLeaderboardHelper mLeaderboardHelper;

    /**
     * Shared by initLeaderboard and the Adapter; the listener clears and refills this same list
     * instance rather than replacing it.
     */
    private List<RealmLeaderboardEntry> mLeaderboard = new ArrayList<>();

    /**
     * Users keyed by id, filled by the adapter's fetches; nothing here removes entries, so the
     * cache outlives a detach and re-attach.
     */
    Map<String, User> mUsers = new HashMap<>();

    public LeaderboardTileView(Context context) {
        super(context);
    }

    public LeaderboardTileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LeaderboardTileView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void bindState(TileModel model, TileDataBinder binder) {
        super.bindState(model, binder);

        // Hides the base tile's icon views, which this tile does not use.
        mIcImage.setVisibility(View.GONE);
        mIcImageRight.setVisibility(View.GONE);

        initLeaderboard();
    }

    public void setGroup(Group group) {
        mGroup = group;
        startLeaderboard();
    }

    private void startLeaderboard() {
        // The helper is created once per attach, and only for a valid group. If no group is set
        // yet, a later setGroup starts it.
        if (mLeaderboardHelper == null && mGroup != null && mGroup.isValid()) {
            mLeaderboardHelper = new RealmLeaderboardHelper(getContext(), mGroup.getId());
            mLeaderboardHelper.setOnLeaderboardChangeListener(LEADERBOARD_LISTENER);
        }
    }

    private void stopLeaderboard() {
        if (mLeaderboardHelper != null) {
            mLeaderboardHelper.setOnLeaderboardChangeListener(null);
        }
        mLeaderboardHelper = null;
        // Clearing the adapter makes the next initLeaderboard build a new one, with a fresh layout
        // manager, instead of only notifying.
        mAdapter = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLeaderboard();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLeaderboard();

        super.onDetachedFromWindow();
    }

    Adapter mAdapter;

    private void initLeaderboard() {
        boolean enabled = mLeaderboard != null && mLeaderboard.size() > 0;
        ViewUtils.setViewsVisibility(new View[]{leaderboardTitle, leaderboardRecyclerview}, enabled ? View.VISIBLE : View.GONE);
        // The placeholder shows only when the list is empty, a group is set and the helper reports
        // that group's leaderboard empty. With no group, title, list and placeholder are all
        // hidden.
        leaderboardRecyclerviewPlaceholder.setVisibility(mLeaderboard.size() == 0 && mGroup != null && RealmLeaderboardHelper.isLeaderboardEmpty(mGroup.getId()) ? View.VISIBLE : View.GONE);

        // The default rank is one past the last entry, used when the current user is absent. For
        // example, with three entries the user at index 1 gets "#2" and an absent user gets "#4".
        // The title clamps the rank to 1..size+1.
        int rank = mLeaderboard.size() + 1;
        for (int i = 0; i < mLeaderboard.size(); i++) {
            // An entry that throws, for example through a null user id, is skipped silently.
            try {
                if (mLeaderboard.get(i).getUserId().equals(SessionCompat.getCurrentUserID())) {
                    rank = i + 1;
                    break;
                }
            } catch (Exception e) {
            }
        }

        // Clamping value
        leaderboardTitle.setText(String.format("#%d",
                Math.max(1, Math.min(mLeaderboard.size() + 1, rank))));

        // On the first call the list gets a vertical layout manager that refuses scrolling both
        // ways, so the rows sit inside the tile. Later calls only notify the existing adapter.
        if (mAdapter == null) {
            mAdapter = new Adapter();
            leaderboardRecyclerview.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            leaderboardRecyclerview.setHasFixedSize(true);
            leaderboardRecyclerview.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private RealmLeaderboardHelper.OnLeaderboardChangeListener LEADERBOARD_LISTENER = new RealmLeaderboardHelper.OnLeaderboardChangeListener() {
        @Override
        public void onLeaderboardChange(List<RealmLeaderboardEntry> leaderboardEntries) {
            Logr.d("LEADERBOARD", "on change: " + leaderboardEntries.size());
            // The list is cleared before refilling, so an empty update empties the tile. The
            // redraw is posted to the UI thread whichever thread delivers the change.
            mLeaderboard.clear();
            if (leaderboardEntries.size() > 0) {
                mLeaderboard.addAll(leaderboardEntries);
            }
            AsyncTaskManager.getInstance().runOnUiThread(() -> initLeaderboard());
        }
    };

    @Override
    public int getViewId() {
        return R.layout.item_tile_leaderboard;
    }

    /**
     * Feeds rows from mLeaderboard. A row's name comes from mUsers or from an async fetch that
     * refreshes the row on arrival.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view, which defines the UI of the list item
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflates against the parent with attachToRoot false, so the row gets layout params
            // and the RecyclerView adds it itself.
            View itemView = inflater.inflate(R.layout.item_tile_leaderboard_entry, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            try {
                final RealmLeaderboardEntry leaderboardEntry = mLeaderboard.get(position);
                // Shows position+1 clamped to 1..size; position 0 shows "1".
                holder.rowNumber.setText(String.valueOf(Math.max(1, Math.min(mLeaderboard.size(), position + 1))));

                User user = mUsers.get(leaderboardEntry.getUserId());
                if (user != null && user.isValid()) {
                    holder.rowName.setText(user.getDisplayname());
                } else {
                    // Clears the name so a recycled holder does not keep the previous row's name
                    // while the fetch runs. Every bind of an uncached user starts another fetch.
                    holder.rowName.setText(null);
                    ResourceHandler.getInstance().getUser(getContext(), leaderboardEntry.getUserId(), new API.UserCallback() {
                        @Override
                        public void onSuccess(User user) {
                            AsyncTaskManager.getInstance().runOnUiThread(() -> {
                                try {
                                    // The user is cached before the refresh, so a later bind finds
                                    // the name even if notifying fails, for example when mAdapter
                                    // is null after a detach. The holder's current position is
                                    // refreshed, which may differ from the position it had when
                                    // the fetch began.
                                    mUsers.put(user.getId(), user);
                                    mAdapter.notifyItemChanged(holder.getAdapterPosition());
                                } catch (Exception e) {
                                }
                            });
                        }

                        @Override
                        public void onFailure(ApiErrorType errorType) {
                        }
                    });
                }

                holder.itemView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Any failure while binding hides the row rather than showing partial data.
                holder.itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mLeaderboard.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.row_number)
            TextView rowNumber;
            @BindView(R.id.row_name)
            TextView rowName;

            public ViewHolder(View itemView) {
                super(itemView);
                // Fills rowNumber and rowName through the matching ViewHolder_ViewBinding class.
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
