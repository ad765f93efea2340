/*
 * Tile showing a single title, taken either from the bound model or from a custom title set on the
 * view. bindView and refresh both go through applyState, which builds a binder for the tile and
 * calls bindState. Subclasses extend bindState to fill more views with the same binder. A
 * non-empty custom title always wins over the model's title.
 */
package de.norrebex.joinr.tiles.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.TileDataBinder;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.base.RefreshSupport;

public class SeparatorTileView extends TileView<TileModel>
    implements RefreshSupport<TileModel> {

  @BindView(R.id.title_text) TextView mTitle;

  /**
   * Null and empty are treated alike by TextUtils.isEmpty and mean the model title is used.
   */
  private String mCustomTitle = null;

  public SeparatorTileView(Context context) {
    super(context);
  }

  public SeparatorTileView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public SeparatorTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public int getViewId() {
    return R.layout.item_tile_separator;
  }

  public void setCustomTitle(String customTitle) {
    mCustomTitle = customTitle;

    // Setting null or empty clears the text now, and the next bind then restores the model's
    // title.
    TileDataBinder.applyText(mTitle, mCustomTitle);
  }

  @Override
  public void refresh(TileModel data) {
    applyState(data);
  }

  @Override
  public void bindView(TileModel tile) {
    applyState(tile);
  }

  protected void applyState(TileModel tile) {
    bindState(tile, new TileDataBinder(tile));
  }

  protected void bindState(final TileModel tile, final TileDataBinder binder) {
    if(TextUtils.isEmpty(mCustomTitle)) {
      binder.applyTitle(mTitle);
    }
    else {
      TileDataBinder.applyText(mTitle, mCustomTitle);
    }
  }
}
