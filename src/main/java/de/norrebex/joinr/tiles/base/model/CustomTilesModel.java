/*
 * Concrete, empty subclass of the abstract TileModel, used as the element type of
 * TilesConstructor.items.
 */
package de.norrebex.joinr.tiles.base.model;

public class CustomTilesModel extends TileModel {

}
