/*
 * Turns a list of JSON tile records into a grid of tiles, inserting a headline row wherever a
 * record's "group" differs from the one before it. setData rebuilds a flat list in which headlines
 * carry no data, and the inner grid layout manager reads the same list to give each tile its JSON
 * width in spans and each headline a full row. onBindViewHolder parses each record into a tile
 * model with Gson, sizes the cell by the tile's aspect ratio and hides any row whose binding
 * throws. Tile margins ask the layout manager for row positions, so they use the non-edge values
 * when none was obtained through getLayoutManager.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.model.CustomTilesModel;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.SeparatorTileView;
import de.norrebex.joinr.tiles.views.UniversalTileView;
import de.norrebex.joinr.tutorials.Tutorials;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TilesAdapter extends RecyclerView.Adapter<TilesAdapter.ViewHolder>{

    /**
     * Flat list of headline and tile entries; an index here is the adapter position that both
     * binding and the span lookup use.
     */
    private List<Item> mItems = new ArrayList<>();
    /**
     * Column count, 3 until setData supplies one; it is also the span count of a layout manager
     * created before setData runs.
     */
    private int mWidth = 3;
    private LayoutManager mLayoutManager = null;

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TilesAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tile, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final TilesAdapter.ViewHolder holder, int position) {

        final Item item = mItems.get(position);
        if (item != null) {

            try {

                // A null data field marks a headline entry built by setData.
                if (item.data == null) {

                    // headline
                    holder.setHeadline(true);

                    // Non-positive sizes make setSize fall back to wrap_content, so the headline
                    // takes its natural height.
                    holder.setSize(-1, -1);

                    // A group that Tutorials cannot map to a string resource throws here, and the
                    // catch hides the row.
                    String headline = holder.separatorTileView.getResources().getString(Tutorials.getResourceIdForHeadline(item.group));
                    holder.separatorTileView.setCustomTitle(headline);

                } else {

                    // data
                    holder.setHeadline(false);

                    // The record is re-serialized to a string so Gson can map it onto
                    // CustomTilesModel; a record without a size object then fails on the next line
                    // and the row is hidden.
                    TileModel mTileModel = new Gson().fromJson(item.data.toString(), CustomTilesModel.class);

                    holder.setSize(mTileModel.size.width, mTileModel.size.height);

                    holder.universalTileView.bindView(mTileModel);

                    ViewUtils.setOnClickBackgroundColorAnimation(holder.universalTileView);
                    holder.universalTileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The captured key is an empty string when the record had no "key",
                            // because optString defaults to "".
                            onItemClicked(item.key);
                        }
                    });

                }

                // Visibility is reset on every successful bind because recycled holders may still
                // be GONE from an earlier failed bind.
                holder.itemView.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                holder.itemView.setVisibility(View.GONE);
            }

        } else {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    protected void onItemClicked(String key) {
        // Hook for subclasses
    }

    /**
     * Example: groups A, A, B give [headline A, tile, tile, headline B, tile]. Only neighbouring
     * records are compared, so A, B, A yields three headlines, and records without "group" share a
     * headline for the empty string. Null or empty data leaves the list empty.
     */
    public void setData(List<JSONObject> data, int width) {

        mWidth = width;

        // Only a layout manager that already exists is updated; one created later starts from
        // mWidth directly.
        if (mLayoutManager != null)
            mLayoutManager.setSpanCount(mWidth);

        mItems.clear();

        if (data != null && data.size() > 0) {

            String currentGroup = null;

            for (JSONObject jsonObject : data) {

                final Item item = new Item();
                item.data = jsonObject;
                item.group = jsonObject.optString("group");
                item.key = jsonObject.optString("key");

                if (currentGroup == null || !currentGroup.equals(item.group)) {
                    currentGroup = item.group;
                    Item headline = new Item();
                    headline.group = item.group;
                    mItems.add(headline);
                }

                mItems.add(item);

            }

        }

    }

    /**
     * Created lazily, once per adapter, so the context is used only on the first call and later
     * calls return the same instance.
     */
    public LayoutManager getLayoutManager(Context context) {
        if (mLayoutManager == null)
            mLayoutManager = new LayoutManager(context, mWidth);
        return mLayoutManager;
    }

    private static class Item {

        private String group;
        private String key;
        private JSONObject data;

    }

    private class LayoutManager extends GridLayoutManager {

        private LayoutManager(Context context, int spanCount) {
            super(context, spanCount, GridLayoutManager.VERTICAL, false);

            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    try {
                        Item item = mItems.get(position);
                        if (item != null) {
                            // Tiles span their JSON size.width and headlines span the full row;
                            // any parse or index error falls back to 1 span. In a 3-column grid a
                            // tile of width 2 takes two columns, leaving one for the next tile.
                            return item.data != null ? item.data.getJSONObject("size").getInt("width") : getSpanCount();
                        }
                    } catch (Exception e) {
                        // do nothing...
                    }
                    return 1;
                }
            };

            setSpanSizeLookup(spanSizeLookup);
        }

        private int getSpanPosition(int position) {
            // getSpanIndex gives the column where the item starts, counting from 0.
            return this.getSpanSizeLookup().getSpanIndex(position, this.getSpanCount());
        }

        private boolean isFirstItemInRow(int position) {
            return getSpanPosition(position) == 0;
        }

        private boolean isLastItemInRow(int position) {
            // Example: with 3 columns, a width-1 item starting at column 2 gives 3 - 1 = 2, equal
            // to its start, so it is last in its row.
            return (this.getSpanCount() - this.getSpanSizeLookup().getSpanSize(position)) == getSpanPosition(position);
        }

        private boolean isLastItem(int position) {
            return position == (mItems.size() - 1);
        }

    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.constraint) ConstraintLayout constraintLayout;
        @BindView(R.id.separatorTile) SeparatorTileView separatorTileView;
        @BindView(R.id.universalTile) UniversalTileView universalTileView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void setHeadline(boolean setAsHeadline) {

            separatorTileView.setVisibility(setAsHeadline ? View.VISIBLE : View.GONE);
            universalTileView.setVisibility(!setAsHeadline ? View.VISIBLE : View.GONE);

            if (!setAsHeadline) {

                ViewGroup.LayoutParams layoutParams = universalTileView.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {

                    // Example margins: a tile starting a row gets 10dp left instead of 5dp, one
                    // ending a row gets 10dp right instead of 0, and the final tile gets 10dp at
                    // the bottom.
                    boolean isFirstItemInRow = mLayoutManager != null && mLayoutManager.isFirstItemInRow(getAdapterPosition());
                    boolean isLastItemInRow = mLayoutManager != null && mLayoutManager.isLastItemInRow(getAdapterPosition());
                    boolean isLastItem = mLayoutManager != null && mLayoutManager.isLastItem(getAdapterPosition());

                    ((ConstraintLayout.LayoutParams) layoutParams).leftMargin = AndroidUtils.dpToPx(isFirstItemInRow ? 10 : 5);
                    ((ConstraintLayout.LayoutParams) layoutParams).rightMargin = AndroidUtils.dpToPx(isLastItemInRow ? 10 : 0);
                    ((ConstraintLayout.LayoutParams) layoutParams).bottomMargin = AndroidUtils.dpToPx(isLastItem ? 10 : 0);

                }

                universalTileView.setLayoutParams(layoutParams);

            }

        }

        public void setSize(int width, int height) {

            ViewGroup.LayoutParams layoutParams = constraintLayout.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {

                // Both values must be positive to fix a ratio; with height 0 and ratio "2:1" the
                // ConstraintLayout derives a height of half the width. The ratio only takes effect
                // because the params are checked to be ConstraintLayout params.
                if (width > 0 && height > 0) {

                    // set w/h
                    ((ConstraintLayout.LayoutParams) layoutParams).height = 0;
                    ((ConstraintLayout.LayoutParams) layoutParams).dimensionRatio = (width + ":" + height);

                } else {

                    // wrap_content
                    ((ConstraintLayout.LayoutParams) layoutParams).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((ConstraintLayout.LayoutParams) layoutParams).dimensionRatio = null;

                }
            }

            constraintLayout.setLayoutParams(layoutParams);

        }

    }

}
