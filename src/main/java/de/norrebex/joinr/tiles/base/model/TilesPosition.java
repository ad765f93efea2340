/*
 * Location of a tile in the grid, as column and row numbers.
 */
package de.norrebex.joinr.tiles.base.model;

import com.google.gson.annotations.Expose;

public class TilesPosition {
    @Expose
    public int column;
    @Expose
    public int row;
}
