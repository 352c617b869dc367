/*
 * Receives the tiles a terrain pass emits, one call per tile segment with its world position,
 * colours, outputs and light level; TerrainTileSink turns each into an object outline.
 */
package com.alrevia.obmedex.client.render.terrain;

public interface TileEmitter {
    void emitTile(int segmentCount, int segmentX, int segmentZ, int tileColorA, int tileColorB, int outputA, int outputB,
            int lightLevel, int outputC, int outputD, int lightColor);
}
