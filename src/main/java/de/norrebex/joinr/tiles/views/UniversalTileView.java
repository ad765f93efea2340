/*
 * General-purpose tile that adds a background image to the separator tile's title, plus an icon
 * shown on either the left or the right. bindState first lets SeparatorTileView fill the title,
 * then applies the background and places the icon. When SimpleTilesFactory reports a right icon,
 * the left image is hidden and the icon goes right; otherwise the reverse. CheckableTileView and
 * CaptionTileView build on this bindState.
 */
package de.norrebex.joinr.tiles.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.SimpleTilesFactory;
import de.norrebex.joinr.tiles.base.TileDataBinder;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.base.EnabledSupport;
import de.norrebex.joinr.utils.ViewUtils;

public class UniversalTileView extends SeparatorTileView
    implements EnabledSupport {

  // Image/Icon Card
  @BindView(R.id.ic_image_right) protected ImageView mIcImageRight;
  @BindView(R.id.ic_image) protected ImageView mIcImage;

  @BindView(R.id.background_image) ImageView mBackgroundImage;

  public UniversalTileView(Context context) {
    super(context);
  }

  public UniversalTileView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public UniversalTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setSmartEnabled(boolean enabled) {
    ViewUtils.setButtonEnabled(this, enabled);
  }

  @Override
  public int getViewId() {
    return R.layout.item_tile_universal;
  }

  @Override
  protected void bindState(final TileModel tile, final TileDataBinder binder) {
    super.bindState(tile, binder);

    binder.applyBackgroundImage(mBackgroundImage);

    // One of the two images is hidden on every bind, so a view reused for a tile of the other kind
    // keeps no stale icon on the wrong side.
    if(SimpleTilesFactory.hasTileRightIcon(tile)) {
      mIcImage.setVisibility(View.GONE);
      binder.applyIcon(mIcImageRight);
    }
    else {
      mIcImageRight.setVisibility(View.GONE);
      binder.applyIcon(mIcImage);
    }
  }
}
