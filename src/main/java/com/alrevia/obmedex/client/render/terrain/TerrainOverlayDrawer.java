/*
 * Spawns particle emitters at a terrain position with a fixed scale, seeding them from a hash of
 * the tile's seed, the key, the position and the count.
 */
package com.alrevia.obmedex.client.render.terrain;

import engine.TerrainLevel;

public final class TerrainOverlayDrawer {
    public final TerrainTile params;
    public final float scale;

    public TerrainOverlayDrawer(float r, TerrainTile params) {
        this.scale = r;
        this.params = params;
    }

    public final void draw(int worldX, int worldY, int z, int count, long key, TerrainLevel player) {
        long h = TerrainRenderer.mixHash(params.seed, key, worldX, worldY, z, count);
        TerrainRenderer.spawnParticleEmitters(player, worldX, worldY, z, count, 1.0F, 1.0F, 1.0F, scale, h, null);
    }
}
