/*
 * Immutable splat tile: presence flag, offset, and byte arrays of weights and indices.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class SplatTile {
    /**
     * Shared absent tile with zero offset and null arrays.
     */
    public static final SplatTile EMPTY = new SplatTile(false, 0, 0, 0, 0, -1, null, null);
    public final boolean present;
    public final int offsetX;
    public final int offsetY;
    public final byte[] weights;
    public final byte[] indices;

    public SplatTile(boolean present, int offsetX, int offsetY, int width, int height, int keys, byte[] weights, byte[] indices) {
        this.present = present;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.weights = weights;
        this.indices = indices;
    }
}
