/*
 * Shows an advertisement tile. The layout from getViewId supplies four child views, which
 * AdsTileView_ViewBinding assigns to the @BindView fields. bindView then copies the model's title,
 * background image, ad title and ad subtitle into them through one TileDataBinder. bindView reads
 * those fields, so the binding must have run before it.
 */
package de.norrebex.joinr.tiles.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.TileDataBinder;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;

public class AdsTileView extends TileView<TileModel> {

  @BindView(R.id.title_text) TextView mTitle;
  @BindView(R.id.name_ads_text) TextView mNameAdsText;
  @BindView(R.id.sub_name_ads_text) TextView mSubNameAdsText;
  @BindView(R.id.background_image) ImageView mBackgroundImage;

  public AdsTileView(Context context) {
    super(context);
  }

  public AdsTileView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public AdsTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public int getViewId() {
    return R.layout.item_tile_ads;
  }

  @Override
  public void bindView(TileModel tile) {
    // A fresh binder wraps this tile on every call, and each apply call writes one model value
    // into one view.
    TileDataBinder binder = new TileDataBinder(tile);
    binder.applyTitle(mTitle);
    binder.applyBackgroundImage(mBackgroundImage);
    binder.applyAdvertisementTitle(mNameAdsText);
    binder.applyAdvertisementSubtitle(mSubNameAdsText);
  }
}
