/*
 * Shows the current user's points history for one group in a dialog built on DialogBase.
 * DialogBase's constructor calls init(), which sets the header and inflates the custom view with
 * its progress bar and placeholder. The constructor then attaches the list adapter and starts the
 * request. The request's callback either fills mItems, which the adapter reads by position, or
 * turns the placeholder on with an empty or error text.
 */
package de.norrebex.joinr.dialogs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.LoyalitySystemAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.LoyalityPointsItem;
import de.norrebex.joinr.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the points the current user has collected in one group, newest as the server sends them.
 * The history is requested when the dialog is created; until it arrives a progress bar shows.
 */
public class LeaderboardPointsHistoryDialog extends DialogBase {

    /**
     * This field and mPlaceholder have no initializer because init() assigns them during super();
     * an initializer would run after that and overwrite the views with null.
     */
    private View mProgress;
    private TextView mPlaceholder;
    /**
     * mItems and mAdapter get their values only after super() returns, so init() cannot use them,
     * and the list has to be wired in the constructor instead.
     */
    private final List<LoyalityPointsItem> mItems = new ArrayList<>();
    private final Adapter mAdapter = new Adapter();

    public LeaderboardPointsHistoryDialog(Context context, Group group) {
        super(context);

        // The views exist from init(); the request needs the group, which is only set here.
        RecyclerView list = head_custom.findViewById(R.id.points_history_list);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        list.setAdapter(mAdapter);

        // A null group is not rejected here: its id is sent as null.
        LoyalitySystemAPI.getMyPointsHistory(group != null ? group.getId() : null, null, new API.LoyalityPointsHistoryListener() {
            @Override
            public void onSuccess(List<LoyalityPointsItem> itemList, int totalResults) {
                // Each success replaces the whole list rather than appending to it, and the
                // placeholder is turned on only when the list is empty.
                mProgress.setVisibility(View.GONE);
                mItems.clear();
                mItems.addAll(itemList);
                mAdapter.notifyDataSetChanged();
                if (mItems.isEmpty()) {
                    mPlaceholder.setText(R.string.leaderboard_points_history_empty);
                    mPlaceholder.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                // Every failure shows the same generic text, whatever errorType and responseCode
                // are.
                mProgress.setVisibility(View.GONE);
                mPlaceholder.setText(R.string.toast_default);
                mPlaceholder.setVisibility(View.VISIBLE);
            }
        });
    }

    //--- INITIALIZE ---//
    @Override
    protected void init() {
        // Runs from the DialogBase constructor, before this class's fields are assigned.
        super.init();

        head_background.setImageResource(R.drawable.loyality_history_top_background);
        head_title.setText(R.string.leaderboard_points_history_title);
        head_subtitle.setVisibility(View.GONE);
        button_yes.setText(R.string.dialog_okay);
        button_no.setVisibility(View.GONE);

        head_custom.setVisibility(View.VISIBLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_customview_points_history, head_custom, true);
        mProgress = view.findViewById(R.id.points_history_progress);
        mPlaceholder = view.findViewById(R.id.points_history_placeholder);
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_points_history, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position indexes straight into mItems, which getItemCount also sizes, so the two
            // stay in step as long as mItems changes only before notifyDataSetChanged.
            LoyalityPointsItem item = mItems.get(position);
            holder.amount.setText(item.getAmount());
            LoyalityPointsItem.Content content = item.getContent();
            // Missing content or a missing title leaves the title blank, and a missing description
            // also hides its view, so rows without one collapse.
            holder.title.setText(content != null && content.getTitle() != null ? content.getTitle().getLocalized() : null);
            String description = content != null && content.getDescription() != null ? content.getDescription().getLocalized() : null;
            holder.description.setText(description);
            holder.description.setVisibility(description != null ? View.VISIBLE : View.GONE);
            // createdAt is parsed as a UTC time string and formatted with the default date format,
            // with the default placeholder passed for a date that cannot be shown.
            holder.date.setText(DateUtils.getTimeFormatted(DateUtils.getDateFromUTCTimeString(item.getCreatedAt()),
                    DateUtils.DEFAULT_DATE_FORMAT, DateUtils.DEFAULT_DATE_PLACEHOLDER));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Looks up the four text views once per inflated row, so binding a row only sets their text.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        TextView date;
        TextView amount;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_points_history_title);
            description = view.findViewById(R.id.item_points_history_description);
            date = view.findViewById(R.id.item_points_history_date);
            amount = view.findViewById(R.id.item_points_history_amount);
        }
    }
}
