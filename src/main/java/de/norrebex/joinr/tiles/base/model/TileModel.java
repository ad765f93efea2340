/*
 * Common tile description; its untyped data object is what TileDataBinder serializes and reads.
 */
package de.norrebex.joinr.tiles.base.model;

import com.google.gson.annotations.Expose;

public abstract class TileModel {
    @Expose
    public String identifier;
    @Expose
    public TilesSize size;
    @Expose
    public Object data;
    @Expose
    public TilesPosition position;
}
