/*
 * Declares one creation method per tile kind, each building a TileView typed for TileModel from a
 * context and the model. Some take extra inputs, such as an add-button flag or a callback.
 */
package de.norrebex.joinr.tiles.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.TextTileView;
import de.norrebex.joinr.tiles.views.base.TileCallback;

public interface TilesFactory {

    /**
     * Needs an AppCompatActivity rather than a plain Context, unlike the other methods.
     */
    public TileView<TileModel> createGalleryViewHolder(AppCompatActivity activity, TileModel model, boolean showAddButton);
    public TileView<TileModel> createLargeChatViewHolder(Context context, TileModel model);
    public TileView<TileModel> createUniversalViewHolder(Context context, TileModel model);
    public TileView<TileModel> createDashRadioPlayerViewHolder(Context context, TileModel model);
    public TileView<TileModel> createAdsViewHolder(Context context, TileModel model);
    /**
     * Accepts a callback of any type parameter.
     */
    public TileView<TileModel> createCallbackViewHolder(Context context, TileModel model, TileCallback<?> callback);
    public TileView<TileModel> createTextTileViewHolder(Context context, TileModel model, TextTileView.TextTileCallback tileCallback);
    public TileView<TileModel> createLeaderboardViewHolder(Context context, TileModel model);

}
