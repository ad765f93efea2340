/*
 * Activity base that inflates a layout holding a grid and a scroll view, binds them with
 * ButterKnife and builds a TilesActionManager around them. The manager is an anonymous subclass
 * that asks this activity for its factory, context and config and forwards tile events back to it.
 * Subclasses therefore only implement the abstract getters and the callback methods. Loading
 * starts when the window attaches, and isTilesReady reports whether the manager has signalled that
 * the tiles are ready.
 */
package de.norrebex.joinr.tiles.base.tile_implementation.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.widget.GridLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.TilesFactory;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TilesActionCallbacks;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TilesActionManager;

public abstract class TilesActivity extends EasyContextActivity implements TilesActionCallbacks {

    @BindView(R.id.grid_layout) protected GridLayout mGridLayout;
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.scroll_view) NestedScrollView mScrollView;
    protected TilesActionManager mTilesManager;
    private Unbinder mUnbinder;
    /**
     * Set to true only in the manager's onTilesReady and never reset afterwards.
     */
    private boolean mTilesReady = false;

    public TilesActionManager getTilesManager() {
        return mTilesManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getViewId());
        // Binding must follow setContentView and come before the manager, which receives the bound
        // grid and scroll view in its constructor and would get nulls otherwise.
        mUnbinder = ButterKnife.bind(this);
        mTilesManager = new TilesActionManager(mGridLayout, mScrollView) {
            @Override
            protected TilesFactory getTilesFactory() {
                return TilesActivity.this.getTilesFactory();
            }

            @Override
            protected Context getContext() {
                return TilesActivity.this;
            }

            @Override
            protected String getTileConfig() {
                return TilesActivity.this.getTileConfig();
            }

            @Override
            public void onSegueRequested(@NonNull String pId) {
                TilesActivity.this.onSegueRequested(pId);
            }

            @Override
            public void onTileClicked(@NonNull String pId) {
                TilesActivity.this.onTileClicked(pId);
            }

            @Override
            public void onTilesReady() {
                // The flag is set before the subclass callback runs, so isTilesReady already
                // returns true inside onTilesReady.
                TilesActivity.this.mTilesReady = true;
                TilesActivity.this.onTilesReady();
            }

            @Nullable
            @Override
            public TileView<TileModel> interceptCreateViewHolder(@NonNull String pTileId, TileModel pListener) {
                return TilesActivity.this.interceptCreateViewHolder(pTileId, pListener);
            }
        };
    }

    protected abstract TilesFactory getTilesFactory();

    protected abstract String getTileConfig();

    protected abstract int getViewId();

    public boolean isTilesReady() {
        return mTilesReady;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Relies on onCreate having built the manager; loading runs once the activity's window is
        // attached.
        getTilesManager().loadTilesFromConfig();
    }

    @Override
    public void onDestroy() {
        mUnbinder.unbind();
        super.onDestroy();
    }
}
