/*
 * Binds GroupTileGalleryActivity's recycler view and toolbar fields to the views with those ids
 * and clears both on unbind.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;

public class GroupTileGalleryActivity_ViewBinding implements Unbinder {
  private GroupTileGalleryActivity target;

  @UiThread
  public GroupTileGalleryActivity_ViewBinding(GroupTileGalleryActivity target) {
    // The window's decor view is the root that is searched, so the activity's layout must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupTileGalleryActivity_ViewBinding(GroupTileGalleryActivity target, View source) {
    this.target = target;

    // A missing id or a view of another type stops the bind with an error that names the field
    // from this description string.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupTileGalleryActivity target = this.target;
    // unbind works once; with target already null a repeated call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.toolbar = null;
  }
}
