package de.norrebex.joinr.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Multiple selection for a RecyclerView adapter through the AppCompat action mode. A long press on
 * an item starts the action mode and checks that item; while the mode is running, clicks toggle
 * the checked state instead of reaching the item's own click listener. The mode finishes as soon
 * as nothing is checked any more, and finishing it clears all checks.
 */
public class MultiChoiceHelper {

    /**
     * An action mode callback that is also told about every change of an item's checked state.
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    private final AppCompatActivity mActivity;
    private final RecyclerView.Adapter mAdapter;
    private final SparseBooleanArray mCheckStates = new SparseBooleanArray();
    private int mCheckedItemCount = 0;
    private MultiChoiceModeListener mMultiChoiceModeListener;
    private ActionMode mChoiceActionMode;

    public MultiChoiceHelper(AppCompatActivity activity, RecyclerView.Adapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }

    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        mMultiChoiceModeListener = listener;
    }

    public int getCheckedItemCount() {
        return mCheckedItemCount;
    }

    public boolean isItemChecked(int position) {
        return mCheckStates.get(position);
    }

    /**
     * The live array: positions may stay mapped to false after being unchecked.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return mCheckStates;
    }

    private void setItemChecked(int position, boolean value) {
        // Positions outside the adapter, such as NO_POSITION during a pending removal, are
        // ignored.
        if (position < 0 || position >= mAdapter.getItemCount()) {
            return;
        }
        boolean oldValue = mCheckStates.get(position);
        if (oldValue == value) {
            return;
        }

        // A check while no mode is running starts the mode first, so the listener gets the mode.
        if (value && mChoiceActionMode == null && mMultiChoiceModeListener != null) {
            mChoiceActionMode = mActivity.startSupportActionMode(new ActionModeWrapper());
        }

        mCheckStates.put(position, value);
        mCheckedItemCount += value ? 1 : -1;

        if (mChoiceActionMode != null) {
            long id = mAdapter.hasStableIds() ? mAdapter.getItemId(position) : RecyclerView.NO_ID;
            mMultiChoiceModeListener.onItemCheckedStateChanged(mChoiceActionMode, position, id, value);
            // Nothing left checked ends the mode.
            if (mCheckedItemCount == 0 && mChoiceActionMode != null) {
                mChoiceActionMode.finish();
            }
        }
    }

    private void toggleItemChecked(int position) {
        setItemChecked(position, !isItemChecked(position));
    }

    private void clearChoices() {
        if (mCheckedItemCount > 0) {
            // Every row that showed a check is redrawn unchecked.
            for (int i = 0; i < mCheckStates.size(); i++) {
                if (mCheckStates.valueAt(i) && mCheckStates.keyAt(i) < mAdapter.getItemCount()) {
                    mAdapter.notifyItemChanged(mCheckStates.keyAt(i));
                }
            }
        }
        mCheckStates.clear();
        mCheckedItemCount = 0;
    }

    /**
     * Passes the callbacks on to the listener, and clears the selection when the mode ends.
     */
    private class ActionModeWrapper implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return mMultiChoiceModeListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mMultiChoiceModeListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mMultiChoiceModeListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mMultiChoiceModeListener.onDestroyActionMode(mode);
            mChoiceActionMode = null;
            clearChoices();
        }
    }

    /**
     * A view holder whose item view is routed through the helper: bind() sets the activated state
     * from the checked state, and the click listener given here only runs while no action mode is
     * running.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        private MultiChoiceHelper mMultiChoiceHelper;
        private View.OnClickListener mClickListener;

        private final View.OnClickListener mInternalClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMultiChoiceHelper != null && mMultiChoiceHelper.mChoiceActionMode != null) {
                    mMultiChoiceHelper.toggleItemChecked(getAdapterPosition());
                } else if (mClickListener != null) {
                    mClickListener.onClick(v);
                }
            }
        };

        private final View.OnLongClickListener mInternalLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a listener there is no action mode to start, so the long press is left
                // unconsumed.
                if (mMultiChoiceHelper == null || mMultiChoiceHelper.mMultiChoiceModeListener == null) {
                    return false;
                }
                if (mMultiChoiceHelper.mChoiceActionMode != null) {
                    mMultiChoiceHelper.toggleItemChecked(getAdapterPosition());
                } else {
                    mMultiChoiceHelper.setItemChecked(getAdapterPosition(), true);
                }
                return true;
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(mInternalClickListener);
            itemView.setOnLongClickListener(mInternalLongClickListener);
        }

        public void bind(MultiChoiceHelper multiChoiceHelper, int position) {
            mMultiChoiceHelper = multiChoiceHelper;
            if (multiChoiceHelper != null) {
                itemView.setActivated(multiChoiceHelper.isItemChecked(position));
            }
        }

        public void setOnClickListener(View.OnClickListener clickListener) {
            mClickListener = clickListener;
        }
    }
}
