/*
 * Forwards a terrain draw to a TerrainLevel, tagged with the layer fixed at construction.
 */
package com.alrevia.obmedex.client.render.terrain;

import engine.TerrainLevel;

public final class TerrainLayerDraw {
    public final int layer;

    public TerrainLayerDraw(int l) {
        this.layer = l;
    }

    public final void submitDraw(long defaultSeed, TerrainLevel chunk, int worldX, int worldY,
                          int z, int count, long seed, int flags, int atlasIndex) {
        // A seed of 0 counts as none given, so defaultSeed is used instead.
        long renderSeed = seed == 0L ? defaultSeed : seed;
        chunk.queueDraw(worldX, worldY, z, count, renderSeed, flags, this.layer, atlasIndex);
    }
}
