/*
 * Assigns the fragment's grid and scroll view fields from the inflated view passed as source, and
 * nulls them on unbind.
 */
package de.norrebex.joinr.tiles.base.tile_implementation.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.GridLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class TilesFragment_ViewBinding implements Unbinder {
    private TilesFragment target;

    @UiThread
    public TilesFragment_ViewBinding(TilesFragment target, View source) {
        this.target = target;

        // Throws if either view is absent from source or has another type, so the layout from
        // getViewId must contain both ids.
        target.mGridLayout = Utils.findRequiredViewAsType(source, R.id.grid_layout, "field 'mGridLayout'", GridLayout.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", NestedScrollView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TilesFragment target = this.target;
        // Calling unbind twice throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mGridLayout = null;
        target.mScrollView = null;
    }
}
