/*
 * Draws particle emitters at a position with this painter's tint, using an id derived from the
 * material's startTime and the draw arguments.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;

public final class TerrainPainter {
   public final float tint;
   public final TerrainRenderState material;

   public TerrainPainter(float tint, TerrainRenderState material) {
      this.tint = tint;
      this.material = material;
   }

   public final void draw(int x, int y, int z, int hand, long seed, ModelData mesh) {
      long id = TerrainRenderer.mixHash(this.material.startTime, seed, x, y, z, hand);
      // Red, green, blue and scale are fixed at 1.0, so only tint varies between painters.
      TerrainRenderer.spawnParticleEmitters(mesh, x, y, z, hand, 1.0F, 1.0F, 1.0F, this.tint, id, null);
   }
}
