/*
 * Universal tile on its own caption layout, with an extra caption line set from outside the model.
 * setCaption stores the text and shows it at once. bindState reapplies the stored text after every
 * model bind, so the caption survives rebinds. The right-hand icon is always hidden and the
 * model's icon always goes into the left image.
 */
package de.norrebex.joinr.tiles.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.TileDataBinder;
import de.norrebex.joinr.tiles.base.model.TileModel;

public class CaptionTileView extends UniversalTileView {

  // Custom Caption Tile
  @BindView(R.id.caption_text) TextView mCaption;

  private String mCaptionText = null;

  public CaptionTileView(Context context) {
    super(context);
  }

  public CaptionTileView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public CaptionTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public int getViewId() {
    return R.layout.item_tile_caption;
  }

  public void setCaption(String caption) {
    mCaptionText = caption;

    TileDataBinder.applyText(mCaption, mCaptionText);
  }

  @Override
  protected void bindState(TileModel tile, TileDataBinder binder) {
    super.bindState(tile, binder);

    // This overrides the parent's left/right choice: super.bindState may have hidden mIcImage for
    // a right-icon tile, and the icon is now written there instead.
    mIcImageRight.setVisibility(View.GONE);

    binder.applyIcon(mIcImage);

    TileDataBinder.applyText(mCaption, mCaptionText);
  }
}
