/*
 * Pairs a draw key with a grid position; the constructor stores tileX as row and tileY as column.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class PlacedTile {
    public final DrawKey tile;
    public final int row, column;

    public PlacedTile(final int tileX, final int tileY, final DrawKey vbo) {
        this.row = tileX;
        this.column = tileY;
        this.tile = vbo;
    }
}
