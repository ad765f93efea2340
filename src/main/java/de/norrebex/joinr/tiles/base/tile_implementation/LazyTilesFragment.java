/*
 * Fragment base that returns a new SimpleTilesFactory on each call and starts activities by class
 * from its host activity; setOfflineState does nothing here.
 */
package de.norrebex.joinr.tiles.base.tile_implementation;

import android.content.Intent;

import de.norrebex.joinr.tiles.base.SimpleTilesFactory;
import de.norrebex.joinr.tiles.base.TilesFactory;
import de.norrebex.joinr.tiles.base.tile_implementation.base.TilesFragment;

public abstract class LazyTilesFragment extends TilesFragment {

    @Override
    protected TilesFactory getTilesFactory() {
        return new SimpleTilesFactory();
    }

    protected void startActivitySimple(Class<?> pClass) {
        try {
            // getActivity() supplies the intent's context; any exception while starting, including
            // one raised while the fragment is detached, is caught and dropped.
            startActivity(new Intent(getActivity(), pClass));
        } catch (Exception ignored) {
        }
    }

    public void setOfflineState(boolean value) {

    }

}
