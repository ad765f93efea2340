/*
 * Binds each leaderboard entry by its position, so the rank shown is the position plus one and the
 * entries must already be in rank order. A user found in the map is bound at once. A missing one
 * gets a blank row and a request to ResourceHandler, whose result is written into the shared map
 * on the UI thread before the row is redrawn. The second bind then finds the user in the map. Any
 * exception while binding hides the row rather than failing.
 */
package de.norrebex.joinr.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.realm.leaderboard.RealmLeaderboardEntry;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.List;
import java.util.Map;

/**
 * The full leaderboard of a group: rank, picture, name and points per entry. Entries and users are
 * kept by reference. Names and pictures come from the user map; a user missing from it is fetched
 * and put into the map, and the row is redrawn.
 */
public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<RealmLeaderboardEntry> mEntries;
    /**
     * Shared with the caller; this adapter writes fetched users into it.
     */
    private Map<String, User> mUsers;

    public LeaderboardAdapter(List<RealmLeaderboardEntry> entries, Map<String, User> users) {
        mEntries = entries;
        mUsers = users;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tile_leaderboard_entry, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EntryViewHolder viewHolder = (EntryViewHolder) holder;
        try {
            RealmLeaderboardEntry entry = mEntries.get(position);
            // Example: the entry at position 0 is shown as rank 1.
            viewHolder.rowNumber.setText(String.valueOf(position + 1));
            viewHolder.rowPoints.setText(String.valueOf(entry.getPoints()));

            // An invalid user is treated like a missing one: it gets a blank row and is fetched
            // again.
            User user = mUsers.get(entry.getUserId());
            if (user != null && user.isValid()) {
                viewHolder.rowName.setText(user.getDisplayname());
                viewHolder.setImage(API.getProfileImageUrlx128(user));
            } else {
                // Clears the name so a reused holder does not show the previous user's name while
                // the fetch runs.
                viewHolder.rowName.setText(null);
                PicassoImageLoader.getInstance(viewHolder.rowImage.getContext()).loadImage(R.drawable.ic_blank_picture, viewHolder.rowImage);
                viewHolder.rowImage.setImageResource(R.drawable.ic_blank_picture);
                ResourceHandler.getInstance().getUser(viewHolder.itemView.getContext(), entry.getUserId(), new API.UserCallback() {
                    @Override
                    public void onSuccess(User user) {
                        AsyncTaskManager.getInstance().runOnUiThread(() -> {
                            // Written on the UI thread, the same thread on which onBindViewHolder
                            // reads the map.
                            mUsers.put(user.getId(), user);
                            // The row may have moved while the request ran.
                            int current = viewHolder.getAdapterPosition();
                            if (current != RecyclerView.NO_POSITION) {
                                notifyItemChanged(current);
                            }
                        });
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType) {
                    }
                });
            }
            // Resets visibility because a reused holder may have been hidden by an earlier
            // exception.
            viewHolder.itemView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // An entry that cannot be shown hides its row instead of showing partial data.
            viewHolder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // mEntries must not be null; unlike the invites list, there is no null check here.
        return mEntries.size();
    }

    /**
     * Uses no adapter state, which is why it can be static.
     */
    static class EntryViewHolder extends RecyclerView.ViewHolder {
        TextView rowNumber;
        ImageView rowImage;
        TextView rowName;
        TextView rowPoints;

        EntryViewHolder(View view) {
            super(view);
            rowNumber = view.findViewById(R.id.row_number);
            rowImage = view.findViewById(R.id.row_image);
            rowName = view.findViewById(R.id.row_name);
            rowPoints = view.findViewById(R.id.row_points);
            // The shared row layout hides picture and points, which only this list shows.
            rowImage.setVisibility(View.VISIBLE);
            rowPoints.setVisibility(View.VISIBLE);
        }

        void setImage(String url) {
            PicassoImageLoader.getInstance(rowImage.getContext()).loadImageCircle(url, rowImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // If the picture fails to load, the blank picture used for unknown users is
                    // shown.
                    rowImage.setImageResource(R.drawable.ic_blank_picture);
                }
            });
        }
    }
}
