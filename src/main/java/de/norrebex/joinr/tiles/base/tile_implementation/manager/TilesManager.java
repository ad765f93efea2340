/*
 * Lays tiles out in a GridLayout from a TilesConstructor and offers lookups and state changes for
 * single tiles by identifier. bindGridLayout waits until the grid has a size, clears it, sets its
 * column and row counts and adds one view per model, sizing each view from the grid width. Each
 * view is tagged with its model identifier, so the accessors find it with findViewWithTag and act
 * only when it supports the needed interface. The subclass supplies the factory, view creation and
 * click handling.
 */
package de.norrebex.joinr.tiles.base.tile_implementation.manager;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;

import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.TilesFactory;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.base.model.TilesConstructor;
import de.norrebex.joinr.tiles.views.CaptionTileView;
import de.norrebex.joinr.tiles.views.TextTileView;
import de.norrebex.joinr.tiles.views.UniversalTileView;
import de.norrebex.joinr.tiles.views.base.CheckedStateSupport;
import de.norrebex.joinr.tiles.views.base.EnabledSupport;
import de.norrebex.joinr.tiles.views.base.RefreshSupport;
import de.norrebex.joinr.tiles.views.local.GalleryTileView;
import de.norrebex.joinr.utils.ViewUtils;

public abstract class TilesManager {
    protected TilesConstructor mTilesConstructor;
    protected GridLayout mGridLayout;
    protected NestedScrollView mScrollView;
    protected TilesFactory mTilesFactory;

    public TilesManager(GridLayout mGridLayout, NestedScrollView mScrollView) {
        this.mGridLayout = mGridLayout;
        this.mScrollView = mScrollView;
        // getTilesFactory runs inside this constructor, before any subclass constructor body, so
        // it must not rely on subclass fields.
        mTilesFactory = getTilesFactory();
    }

    protected void bindGridLayout() {
        // A missing constructor or one with zero items is an error here, while the other methods
        // quietly return.
        if (!isTileConstructorReady()) {
            throw new RuntimeException("mTilesConstructor is empty!");
        }
        // Before the first layout pass the grid has no size and cell widths would be zero, so
        // setup waits for the next global layout; the listener removes itself so it runs once.
        if (mGridLayout.getWidth() == 0 && mGridLayout.getHeight() == 0) {
            mGridLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mGridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            setUpGridLayout();
                            addViews();
                        }
                    });
        } else {
            setUpGridLayout();
            addViews();
        }
    }

    private void setUpGridLayout() {
        if (!isTileConstructorReady()) return;
        // Old views are removed first, so rebinding replaces tiles instead of appending them.
        mGridLayout.removeAllViews();
        mGridLayout.setColumnCount(mTilesConstructor.columns);
        mGridLayout.setRowCount(mTilesConstructor.rows);
    }

    private void addViews() {
        if (!isTileConstructorReady()) return;
        for (TileModel model : mTilesConstructor.items) {
            addSingleView(model);
        }
    }

    private void addSingleView(TileModel mTileModel) {
        if (!isTileConstructorReady()) return;
        // Integer division; e.g. width 1080 and 4 columns give 270, so a 2x1 tile is 540 by 270
        // pixels, starting at its column and spanning 2. Height also uses the cell width, which
        // makes cells square.
        int cellWidth = mGridLayout.getWidth() / mTilesConstructor.columns;
        TileView tileView = createView(mTileModel);

        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{tileView});
        tileView.setOnClickListener(v -> {
            onClickTile(mTileModel);
        });
        // The identifier tag is how getTile and removeSingleView find this view later.
        tileView.setTag(mTileModel.identifier);

        GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams();
        gridParam.width = cellWidth * mTileModel.size.width;
        gridParam.height = cellWidth * mTileModel.size.height;
        gridParam.columnSpec = GridLayout.spec(mTileModel.position.column, mTileModel.size.width);
        gridParam.rowSpec = GridLayout.spec(mTileModel.position.row, mTileModel.size.height);
        tileView.setLayoutParams(gridParam);
        mGridLayout.addView(tileView);
    }


    @Deprecated
    protected void removeSingleView(TileModel mTileModel) {
        if (!isTileConstructorReady()) return;
        View view = mGridLayout.findViewWithTag(mTileModel.identifier);
        mGridLayout.removeView(view);
    }

    @Nullable
    public TileModel getTileModel(String identifier) {
        if (!isTileConstructorReady() || identifier == null)
            return null;
        // Linear scan that keeps the first model with a matching identifier, so with duplicates
        // the later ones are never returned; an entry that throws is skipped.
        int indexOfModel = -1;
        for (int i = 0; i < mTilesConstructor.items.size(); i++) {
            try {
                TileModel currentModel = mTilesConstructor.items.get(i);
                if (identifier.equals(currentModel.identifier)) {
                    indexOfModel = i;
                    break;
                }
            } catch (Exception ex) { }
        }
        if (indexOfModel >= 0)
            return mTilesConstructor.items.get(indexOfModel);
        return null;
    }

    @Nullable
    public TileView<TileModel> getTile(String identifier) {
        if (!isTileConstructorReady() || identifier == null)
            return null;
        // findViewWithTag returns the first match in the grid's hierarchy; a matching view that is
        // not a TileView throws ClassCastException, which the accessors below swallow.
        TileView view = (TileView) mGridLayout.findViewWithTag(identifier);
        if (view != null)
            return view;
        return null;
    }

    /**
     * Each accessor below acts only when the tile exists and implements the needed type, and
     * otherwise does nothing or returns a neutral value (false, empty string or null).
     */
    public boolean isTileChecked(String identifier) {
        try {
            TileView view = getTile(identifier);
            if (view instanceof CheckedStateSupport) {
                return ((CheckedStateSupport) view).isChecked();
            }
        } catch (Exception eex) {
        }
        return false;
    }

    public void setTileChecked(String identifier, boolean checked) {
        try {
            TileView view = getTile(identifier);
            if (view instanceof CheckedStateSupport) {
                ((CheckedStateSupport) view).setChecked(checked);
            }
        } catch (Exception ex) {
        }
    }

    public void setTileCustomTitle(String identifier, String titleToDisplay) {
        try {
            TileView view = getTile(identifier);
            if (view instanceof UniversalTileView) {
                ((UniversalTileView) view).setCustomTitle(titleToDisplay);
            }
        } catch (Exception exception) { }
    }

    public void setTileCaption(String identifier, String caption) {
        try {
            TileView view = getTile(identifier);
            if (view instanceof CaptionTileView) {
                ((CaptionTileView) view).setCaption(caption);
            }
        } catch (Exception ex) { }
    }

    /**
     * Never null: a missing or non-text tile yields an empty string.
     */
    @NonNull
    public String getTileText(String identifier) {
        try {
            TileView view = getTile(identifier);
            if (view instanceof TextTileView) {
                return ((TextTileView) view).getText();
            }
        } catch (Exception ex) { }
        return "";
    }

    public void setTileText(String identifier, String text) {
        try {
            TileView view = getTile(identifier);
            if (view instanceof TextTileView) {
                ((TextTileView) view).setText(text);
            }
        } catch (Exception ex) { }
    }

    public void setTileImagePreview(String identifier, @Nullable Uri imageUri) {
        try {
            TileView view = getTile(identifier);
            if (view instanceof GalleryTileView) {
                ((GalleryTileView) view).setLocalImagePreview(imageUri);
            }
        } catch (Exception ex) { }
    }

    @Nullable
    public Uri getTileImagePreview(String identifier) {
        try {
            TileView view = getTile(identifier);
            if (view instanceof GalleryTileView) {
                return ((GalleryTileView) view).getLocalImagePreview();
            }
        } catch (Exception ex) { }
        return null;
    }

    private boolean isTileConstructorReady() {
        // An empty item list counts as not ready, so a layout with no tiles makes bindGridLayout
        // throw.
        return (mTilesConstructor != null && mTilesConstructor.items != null && mTilesConstructor.items.size() > 0);
    }

    @Deprecated
    public void refreshModelAndTryTile(Object newData, String model_identifier) {
        if (!isTileConstructorReady()) return;
        TileModel model = getTileModel(model_identifier);
        if (model != null) {
            // The model is changed in place, so a later rebind shows the new data even when no
            // view refreshes now.
            model.data = newData;

            TileView<TileModel> expectedView = getTile(model_identifier);
            if (expectedView != null && expectedView instanceof RefreshSupport) {
                ((RefreshSupport) expectedView).refresh(model);
            }
        }
    }

    public void setTileHidden(String identifier, boolean hidden) {
        TileView view = getTile(identifier);
        if (view != null) {
            // GONE also frees the tile's space in the layout, unlike INVISIBLE.
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    @Deprecated
    public void tilesEnabled(boolean enabled) {
        if (mGridLayout == null || mTilesConstructor == null)
            return;
        int size = mTilesConstructor.items.size();
        for (int i = 0; i < size; i++) {
            TileView view = getTile(mTilesConstructor.items.get(i).identifier);
            // Only views implementing EnabledSupport change; others keep their state.
            if (view != null && view instanceof EnabledSupport) {
                ((EnabledSupport) view).setSmartEnabled(enabled);
            }
        }
    }

    /**
     * Called by each tile's click listener with the model it was built from.
     */
    protected abstract void onClickTile(TileModel mTileModel);

    /**
     * Called once per model while the grid is filled.
     */
    protected abstract TileView<TileModel> createView(TileModel mTileModel);

    /**
     * Called once, from the constructor.
     */
    protected abstract TilesFactory getTilesFactory();


}
