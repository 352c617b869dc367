/*
 * Immutable tile X, Z and ChunkSource triple; with no equals or hashCode, keys compare by
 * identity.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainTileKey {
  public final int tileX;
  public final int tileZ;
  public final ChunkSource shape;

  public TerrainTileKey(int tileX, int tileZ, ChunkSource shape) {
    this.tileX = tileX;
    this.tileZ = tileZ;
    this.shape = shape;
  }
}
