/*
 * Extent of a tile, as integer width and height values.
 */
package de.norrebex.joinr.tiles.base.model;

import com.google.gson.annotations.Expose;

public class TilesSize {
    @Expose
    public int width;
    @Expose
    public int height;
}
