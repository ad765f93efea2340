/*
 * Contract for views that update themselves from new data of type T.
 */
package de.norrebex.joinr.tiles.views.base;

public interface RefreshSupport<T> {
    void refresh(T data);
}
