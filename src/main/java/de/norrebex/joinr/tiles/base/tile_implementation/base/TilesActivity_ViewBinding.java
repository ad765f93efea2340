/*
 * Connects the activity's grid and scroll view fields to the views with ids grid_layout and
 * scroll_view, and clears them again on unbind.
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

public class TilesActivity_ViewBinding implements Unbinder {
    private TilesActivity target;

    @UiThread
    public TilesActivity_ViewBinding(TilesActivity target) {
        // With no explicit source view, lookups run under the window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public TilesActivity_ViewBinding(TilesActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if a view is missing or has another type.
        target.mGridLayout = Utils.findRequiredViewAsType(source, R.id.grid_layout, "field 'mGridLayout'", GridLayout.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", NestedScrollView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TilesActivity target = this.target;
        // A second unbind throws, because the first call clears the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mGridLayout = null;
        target.mScrollView = null;
    }
}
