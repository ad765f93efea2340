/*
 * Tiles fragment that reads its tile config string from its arguments bundle and forwards each
 * tile event to one optional LazyTilesCallback. newInstance stores the config under a fixed key
 * and sets the callback on the new instance. The tile manager in the base class then calls
 * getTileConfig, the event methods and interceptCreateViewHolder. Each of these does nothing or
 * returns null while no callback is set. The view comes from the shared fragment_tiles layout.
 */
package de.norrebex.joinr.tiles.base.tile_implementation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;

/**
 * Use the {@link StandaloneTilesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StandaloneTilesFragment extends LazyTilesFragment {

    private static final String ARG_TILE_CONFIG = "TILE_CONFIG";
    /**
     * The callback is held only in this field and not in the arguments, so it must come from
     * newInstance or setCallback.
     */
    private LazyTilesCallback mCallback;

    public void setCallback(LazyTilesCallback pCallback) {
        mCallback = pCallback;
    }

    public StandaloneTilesFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param pTileConfig The tile config to work with.
     * @param pCallback   Receives the tile events of this fragment.
     * @return A new instance of fragment StandaloneTilesFragment.
     */
    @SuppressWarnings("unused")
    public static StandaloneTilesFragment newInstance(String pTileConfig, LazyTilesCallback pCallback) {
        StandaloneTilesFragment fragment = new StandaloneTilesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TILE_CONFIG, pTileConfig);
        fragment.setArguments(args);
        fragment.setCallback(pCallback);
        return fragment;
    }

    @Override
    public String getTileConfig() {
        // Returns null both when no arguments were set and when the key is absent, for example on
        // a fragment made with the no-argument constructor.
        if (getArguments() != null) {
            String tileConfig = getArguments().getString(ARG_TILE_CONFIG);
            if (tileConfig != null) {
                return tileConfig;
            }
        }
        return null;
    }

    @Override
    public void onSegueRequested(@NonNull String pId) {
        if (mCallback != null) {
            mCallback.onSegueRequested(pId);
        }
    }

    @Override
    public void onTileClicked(@NonNull String pId) {
        if (mCallback != null) {
            mCallback.onTileClicked(pId);
        }
    }

    @Override
    public void onTilesReady() {
        if (mCallback != null) {
            // Passes this fragment so the receiver can reach it, for example its tiles manager,
            // once the manager reports the tiles ready.
            mCallback.onTilesReady(this);
        }
    }

    @Override
    @Nullable
    public TileView<TileModel> interceptCreateViewHolder(@NonNull String pTileId, TileModel pListener) {
        if (mCallback != null) {
            // Returns null when no callback is set, the same result as a callback that supplies no
            // view.
            return mCallback.interceptCreateViewHolder(pTileId, pListener);
        }
        return null;
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_tiles;
    }

    public interface LazyTilesCallback {
        @Nullable
        TileView<TileModel> interceptCreateViewHolder(@NonNull String pTileId, TileModel pListener);

        void onTilesReady(StandaloneTilesFragment pCaller);

        void onTileClicked(@NonNull String pId);

        void onSegueRequested(@NonNull String pId);
    }
}
