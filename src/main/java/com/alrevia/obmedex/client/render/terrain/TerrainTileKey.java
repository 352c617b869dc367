/*
 * Immutable tile X, Z and RenderSortKey triple; with no equals or hashCode, keys compare by
 * identity.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainTileKey {
  public final int tileX;
  public final int tileZ;
  public final RenderSortKey shape;

  public TerrainTileKey(int tileX, int tileZ, RenderSortKey shape) {
    this.tileX = tileX;
    this.tileZ = tileZ;
    this.shape = shape;
  }
}
