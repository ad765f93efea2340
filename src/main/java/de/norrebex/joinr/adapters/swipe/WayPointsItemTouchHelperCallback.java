/*
 * ItemTouchHelper callback that allows swiping left or right only on rows the WayPointsAdapter
 * reports as scrollable, and never allows dragging. A finished swipe passes the row's position to
 * the ItemTouchHelperAdapter given at construction.
 */
package de.norrebex.joinr.adapters.swipe;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import de.norrebex.joinr.adapters.WayPointsAdapter;

public class WayPointsItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter mAdapter;

    public WayPointsItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Casts the RecyclerView's adapter, so attaching this callback to a view with any other
        // adapter throws ClassCastException.
        WayPointsAdapter adapter = (WayPointsAdapter) recyclerView.getAdapter();
        if (adapter.isItemScrollable(viewHolder.getAdapterPosition())) {
            return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
        } else {
            // Zero flags turn off both drag and swipe for this row.
            return makeMovementFlags(0, 0);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning false means no move is ever applied.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipedDir) {
        // The position can be RecyclerView.NO_POSITION while layout updates are pending, and it is
        // passed on unchecked.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
