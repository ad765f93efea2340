/*
 * Activity base that supplies a new SimpleTilesFactory on each call and starts other activities by
 * class; setOfflineState does nothing here.
 */
package de.norrebex.joinr.tiles.base.tile_implementation;

import android.content.Intent;

import de.norrebex.joinr.tiles.base.SimpleTilesFactory;
import de.norrebex.joinr.tiles.base.TilesFactory;
import de.norrebex.joinr.tiles.base.tile_implementation.base.TilesActivity;

public abstract class LazyTilesActivity extends TilesActivity {
    @Override
    protected TilesFactory getTilesFactory() {
        return new SimpleTilesFactory();
    }

    protected void startActivitySimple(Class<?> pClass) {
        // Any exception from startActivity, such as one for a target that is not registered, is
        // caught and dropped, so callers get no signal.
        try {
            startActivity(new Intent(this, pClass));
        } catch (Exception ignored) {
        }
    }

    public void setOfflineState(boolean value) {

    }
}
