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

    public TerrainVertexWriter(FloatArray buf, Camera c, int r, int surface, int kd, int flags) {
        this.buffer = buf;
        this.colorSource = c;
        this.tileX = r;
        this.tileZ = surface;
        this.defaultHeight = kd;
        this.flags = flags;
    }

    @Override
    public final void emitTile(int index, int param1, int param2, int param3, int tintIndex, int textureId, int transform, int param6, int param7, int vStart, int v) {
        // Make the coordinates relative to this tile's origin
        param1 -= this.tileX << 7;
        param2 -= this.tileZ << 7;
        // Integer.MIN_VALUE marks an unset height, and the tile default replaces it before the
        // level lookup.
        if (param6 == Integer.MIN_VALUE) {
            param6 = this.defaultHeight;
        }

        Camera c = this.colorSource;
        int levelIndex = TerrainRenderer.clampLevel(param6, c);
        TerrainRenderer.addObjectOutline(this.buffer, c, param1, param2, levelIndex, param3, tintIndex, textureId, transform, param7, vStart, v, this.flags);
    }
}
