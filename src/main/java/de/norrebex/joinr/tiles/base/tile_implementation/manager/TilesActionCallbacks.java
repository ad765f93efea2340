package de.norrebex.joinr.tiles.base.tile_implementation.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;

/**
 * Hooks a TilesActionManager calls when it creates tile views, after tiles are bound, on each tile
 * click and for segue identifiers.
 */
public interface TilesActionCallbacks {
    /**
     * @return a custom TileView for the identifier, or null to use the default one
     */
    @Nullable
    TileView<TileModel> interceptCreateViewHolder(@NonNull String identifier, TileModel model);

    void onTilesReady();

    void onTileClicked(@NonNull String identifier);

    void onSegueRequested(@NonNull String tileSegue);
}
