/*
 * Binds SearchLocationsFragment's recycler view from the given root view and clears it again on
 * unbind, so the fragment drops its view reference.
 */
package de.norrebex.joinr.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class SearchLocationsFragment_ViewBinding implements Unbinder {
  private SearchLocationsFragment target;

  @UiThread
  public SearchLocationsFragment_ViewBinding(SearchLocationsFragment target, View source) {
    this.target = target;

    // The field is @Nullable, so a layout without the id leaves it null instead of throwing.
    target.mRecyclerView = Utils.findOptionalViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchLocationsFragment target = this.target;
    // Unbinding twice throws, because the first call nulls target before it clears the field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
