/*
 * Fragment base that inflates its layout, binds a grid and a scroll view and wraps them in a
 * TilesActionManager. The manager is an anonymous subclass that asks this fragment for its
 * factory, context and config and routes tile events back to it. The manager is created in
 * onCreateView, loading starts in onViewCreated, and the bindings are released in onDestroyView.
 * The manager and views therefore follow the view lifecycle rather than the fragment's. Unlike the
 * activity base, this class keeps no ready flag.
 */
package de.norrebex.joinr.tiles.base.tile_implementation.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.norrebex.joinr.R;
import de.norrebex.joinr.fragments.ForegroundFragment;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.TilesFactory;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TilesActionCallbacks;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TilesActionManager;

public abstract class TilesFragment extends ForegroundFragment implements TilesActionCallbacks {

    @BindView(R.id.grid_layout) GridLayout mGridLayout;
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.scroll_view) NestedScrollView mScrollView;
    protected TilesActionManager mTilesManager;
    private Unbinder mUnbinder;

    public TilesActionManager getTilesManager() {
        return mTilesManager;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container, which the fragment manager
        // adds itself; a null result skips both binding and the manager.
        View mLayout = inflater.inflate(getViewId(), container, false);
        if (mLayout != null) {
            mUnbinder = ButterKnife.bind(this, mLayout);
            // Built after binding so its constructor gets the bound views; each time the view is
            // recreated, a new manager replaces the old one.
            mTilesManager = new TilesActionManager(mGridLayout, mScrollView) {
                @Override
                protected TilesFactory getTilesFactory() {
                    return TilesFragment.this.getTilesFactory();
                }

                @Override
                protected Context getContext() {
                    // Fragment.getContext() returns null while the fragment is not attached to a
                    // host.
                    return TilesFragment.this.getContext();
                }

                @Override
                protected String getTileConfig() {
                    return TilesFragment.this.getTileConfig();
                }

                @Override
                public void onSegueRequested(@NonNull String pId) {
                    TilesFragment.this.onSegueRequested(pId);
                }

                @Override
                public void onTileClicked(@NonNull String pId) {
                    TilesFragment.this.onTileClicked(pId);
                }

                @Override
                public void onTilesReady() {
                    TilesFragment.this.onTilesReady();
                }

                @Nullable
                @Override
                public TileView<TileModel> interceptCreateViewHolder(@NonNull String pTileId, TileModel pListener) {
                    return TilesFragment.this.interceptCreateViewHolder(pTileId, pListener);
                }
            };
        }
        return mLayout;
    }

    protected abstract TilesFactory getTilesFactory();

    protected abstract String getTileConfig();

    protected abstract int getViewId();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager exists here because onViewCreated only follows a non-null view from
        // onCreateView.
        getTilesManager().loadTilesFromConfig();
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls the grid and scroll view fields; mUnbinder is set anew on each
        // onCreateView.
        mUnbinder.unbind();
        super.onDestroyView();
    }

}
