/*
 * Describes a tile grid: row and column counts, layout hints and the tile items; only rows and
 * columns carry @Expose.
 */
package de.norrebex.joinr.tiles.base.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class TilesConstructor {
    public String type;
    @Expose
    public int rows;
    @Expose
    public int columns;
    public List<String> size_classes;
    public List<String> layout_directions;

    public List<CustomTilesModel> items;

}
