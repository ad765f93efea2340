/*
 * Fills the three view fields of TilesAdapter.ViewHolder by looking each one up by id in the item
 * view, and nulls them again on unbind. findRequiredViewAsType throws when a view is missing or
 * has another type, and the quoted field name goes into that error message, so the item_tile
 * layout must contain all three ids with matching view classes.
 */
package de.norrebex.joinr.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.views.SeparatorTileView;
import de.norrebex.joinr.tiles.views.UniversalTileView;

public class TilesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TilesAdapter.ViewHolder target;

  @UiThread
  public TilesAdapter$ViewHolder_ViewBinding(TilesAdapter.ViewHolder target, View source) {
    this.target = target;

    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraint, "field 'constraintLayout'", ConstraintLayout.class);
    target.separatorTileView = Utils.findRequiredViewAsType(source, R.id.separatorTile, "field 'separatorTileView'", SeparatorTileView.class);
    target.universalTileView = Utils.findRequiredViewAsType(source, R.id.universalTile, "field 'universalTileView'", UniversalTileView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TilesAdapter.ViewHolder target = this.target;
    // unbind works only once; the target is cleared first, so a second call throws instead of
    // clearing already-nulled fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayout = null;
    target.separatorTileView = null;
    target.universalTileView = null;
  }
}
