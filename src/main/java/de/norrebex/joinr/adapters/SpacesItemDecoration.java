/*
 * Insets every RecyclerView item by the same left and right space and puts a gap below it; only
 * adapter position 0 also gets a gap on top, so the space between neighbouring items is never
 * doubled.
 */
package de.norrebex.joinr.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration{

    private int mBottomSpace;
    private int mLeftRightSpace;

    public SpacesItemDecoration(int bottomSpace, int leftRightSpace) {
        this.mBottomSpace = bottomSpace;
        this.mLeftRightSpace = leftRightSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.left = mLeftRightSpace;
        outRect.right = mLeftRightSpace;
        outRect.bottom = mBottomSpace;

        // Add top margin only for the first item
        if(parent.getChildAdapterPosition(view) == 0) {
            // Reuses the bottom value so the first item has as much space above it as each item
            // has below.
            outRect.top = mBottomSpace;
        }
    }

}
