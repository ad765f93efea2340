/*
 * Callback that passes a tile's model of type T when an action fires.
 */
package de.norrebex.joinr.tiles.views.base;

public interface TileCallback<T> {

    void onAction(T model);
}
