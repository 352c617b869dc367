/*
 * Spawns a ripple for one layer at a given origin, seeded with a hash of the start time, segment
 * seed, origin and lastTileX.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;

public final class TerrainLayerRenderer {
   public final TerrainRenderState data;
   public final int layer;

   public TerrainLayerRenderer(TerrainRenderState data, int layer) {
      this.data = data;
      this.layer = layer;
   }

   public final void draw(long segmentSeed, ModelData model, int ox, int oy, int oz, int lastTileX, int firstTileX) {
      long hash = TerrainRenderer.mixHash(this.data.startTime, segmentSeed, ox, oy, oz, lastTileX);
      // A zero startTime falls back to computeBatchKey as the stamp.
      long stamp = this.data.startTime != 0L ? this.data.startTime : TerrainRenderer.computeBatchKey(this.data);
      TerrainRenderer.spawnRipple(model, ox, oy, oz, lastTileX, 1.0F, 1.0F, 1.0F, hash, this.layer, stamp, firstTileX);
   }
}
