/*
 * Home tab built on the lazy tile fragment: it supplies its layout and a tile configuration taken
 * from a home-layout TileUpdateManager, and it turns segue requests from tiles into activity
 * launches. A segue arrives as a method name and is dispatched by reflection to one of the public
 * no-argument methods below, and each of those starts a single activity through
 * startActivitySimple. Tile clicks and the tiles-ready event are ignored, and no view holder is
 * ever intercepted.
 */
package de.norrebex.joinr.activities.tabs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.NewsFeedActivity;
import de.norrebex.joinr.activities.TutorialActivity;
import de.norrebex.joinr.activities.groups.create.GroupTileCreateActivity;
import de.norrebex.joinr.activities.groups.join.GroupJoinActivity;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.base.tile_implementation.LazyTilesFragment;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TileUpdateManager;
import de.norrebex.joinr.tiles.base.tile_implementation.manager.TilesActionManager;

public class HomeTileTab extends LazyTilesFragment {

    private static final String TAG = "HomeTileTab";

    /**
     * The anonymous subclass answers getTilesManager with this fragment's own manager, so the
     * update manager acts on the same tiles that the fragment displays.
     */
    private TileUpdateManager mTileUpdateManager = new TileUpdateManager(TileUpdateManager.Layout.HOME) {
        @Override
        public TilesActionManager getTilesManager() {
            return HomeTileTab.this.getTilesManager();
        }
    };

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static HomeTileTab newInstance(int sectionNumber) {
        HomeTileTab fragment = new HomeTileTab();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_home_tile_tab;
    }

    @Override
    protected String getTileConfig() {
        return mTileUpdateManager.getConfig(true);
    }

    // Invokes the public no-arg method of this class with the requested name
    @Override
    public void onSegueRequested(@NonNull String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included, that take no
            // parameters. A name such as "joinGroup" resolves to joinGroup. An unknown, non-public
            // or parameterized name throws NoSuchMethodException, which is caught and printed, so
            // that segue does nothing.
            Method method = HomeTileTab.class.getMethod(methodName);
            method.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTilesReady() {

    }

    @Nullable
    @Override
    public TileView<TileModel> interceptCreateViewHolder(@NonNull String viewType, TileModel model) {
        return null;
    }

    /**
     * This method is reached only through onSegueRequested, by its name as a string. Renaming it,
     * or changing its visibility or parameters, breaks the matching segue without any compile
     * error.
     */
    public void showNews() {
        startActivitySimple(NewsFeedActivity.class);
    }

    @Override
    public void onTileClicked(@NonNull String id) {}

    public void showTutorial() {
        startActivitySimple(TutorialActivity.class);
    }

    public void joinGroup() {
        startActivitySimple(GroupJoinActivity.class);
    }

    public void createGroup() {
        startActivitySimple(GroupTileCreateActivity.class);
    }


}
