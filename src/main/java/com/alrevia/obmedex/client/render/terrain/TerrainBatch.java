/*
 * Pairs a terrain model with flags, and draws it by passing the pass, the draw rectangle, the
 * state, a hash that depends on the model and its position, and a material key to
 * TerrainRenderer.spawnRipple.
 */
package com.alrevia.obmedex.client.render.terrain;

import client.TerrainLevel;

public final class TerrainBatch {
    public final TerrainEntity model;

    public final int flags;

    public TerrainBatch(TerrainEntity model, int flags) {
        this.model = model;
        this.flags = flags;
    }

    public void draw(long modelKey, TerrainLevel pass, int x, int y, int width, int height, int state) {
        long variantHash = TerrainRenderer.mixHash(this.model.seed, modelKey, x, y, width, height);
        // A zero seed falls back to a key computed from the model itself.
        long materialKey = this.model.seed != 0L ? this.model.seed : TerrainRenderer.computeBatchKey(this.model);
        TerrainRenderer.spawnRipple(pass, x, y, width, height, 1.0f, 1.0f, 1.0f,
            variantHash, this.flags, materialKey, state);
    }
}
