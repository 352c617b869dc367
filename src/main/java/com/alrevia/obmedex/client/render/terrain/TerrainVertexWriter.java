/*
 * Receives per-tile callbacks as a TileEmitter and appends outline vertex data to a FloatArray.
 * Before appending, it converts coordinates to tile-local values and resolves the level against
 * the camera.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.render2.Camera;
import com.badlogic.gdx.utils.FloatArray;

public final class TerrainVertexWriter
        implements TileEmitter {
    public final FloatArray buffer;
    public final Camera colorSource;
    public final int tileX;
    public final int tileZ;
    public final int defaultHeight;
    public final int flags;

    public TerrainVertexWriter(FloatArray buffer, Camera colorSource, int tileX, int tileZ, int defaultHeight, int flags) {
        this.buffer = buffer;
        this.colorSource = colorSource;
        this.tileX = tileX;
        this.tileZ = tileZ;
        this.defaultHeight = defaultHeight;
        this.flags = flags;
    }

    @Override
    public final void emitTile(int index, int segmentX, int segmentZ, int tileColorA, int tintIndex, int textureId, int transform, int lightLevel, int outputC, int vStart, int v) {
        // Make the coordinates relative to this tile's origin
        segmentX -= this.tileX << 7;
        // Each tile spans 128 units, so tileZ 2 with segmentZ 300 gives 300 − 256 = 44.
        segmentZ -= this.tileZ << 7;
        // Integer.MIN_VALUE means no level was given, and the writer's defaultHeight is used.
        if (lightLevel == Integer.MIN_VALUE) {
            lightLevel = this.defaultHeight;
        }

        // Clamped against the camera before it is used for the outline.
        int levelIndex = TerrainRenderer.clampLevel(lightLevel, this.colorSource);
        TerrainRenderer.addObjectOutline(this.buffer, this.colorSource, segmentX, segmentZ, levelIndex, tileColorA, tintIndex, textureId, transform, outputC, vStart, v, this.flags);
    }
}
