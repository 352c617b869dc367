/*
 * Holds one frame's snapshot of a water surface: its width, height, depth and mode, plus a mesh,
 * tile coordinates, offsets and the creation time. Every field but mode is final.
 */
package com.alrevia.obmedex.client.render.terrain;

import graphics.MeshBuffer;

public final class FrameState {
  public final WaterSurface surface;
  public final int width;
  public final int height;
  public final int depth;
  public int mode;
  public final MeshBuffer mesh;
  public final int tileX;
  public final int tileY;
  public final float offsetX;
  public final float offsetY;
  public final float offsetZ;
  public final long createdMillis;

  public FrameState(
      WaterSurface surface,
      MeshBuffer mesh,
      int tileX,
      int tileY,
      float offsetX,
      float offsetY,
      float offsetZ) {
    // The surface must be non-null, because its dimensions are read right after this.
    this.surface = surface;
    this.width = surface.width;
    this.height = surface.height;
    this.depth = surface.depth;
    // The mode is copied once, so later changes to surface.mode do not reach this field, and the
    // reverse holds too.
    this.mode = surface.mode;
    this.mesh = mesh;
    this.tileX = tileX;
    this.tileY = tileY;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.offsetZ = offsetZ;
    this.createdMillis = System.currentTimeMillis();
  }
}
