/*
 * Tile that only inflates R.layout.item_tile_dashradio. bindView ignores the model, so the
 * layout's own content is shown unchanged whatever tile is bound.
 */
package de.norrebex.joinr.tiles.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;

public class DashRadioTileView extends TileView<TileModel> {

  public DashRadioTileView(Context context) {
    super(context);
  }

  public DashRadioTileView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public DashRadioTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public int getViewId() {
    return R.layout.item_tile_dashradio;
  }

  @Override
  public void bindView(TileModel tile) {

  }
}
