/*
 * Immutable tile coordinate pair with a shared ORIGIN at (0, 0).
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TileCoord {
  public static final TileCoord ORIGIN = new TileCoord(0, 0);
  public final int tileX;
  public final int tileY;

  /**
   * Ignores shift; tileZ is stored as tileY.
   */
  public TileCoord(int tileX, int tileZ, int shift) {
    this(tileX, tileZ);
  }

  public TileCoord(int tileX, int tileY) {
    this.tileX = tileX;
    this.tileY = tileY;
  }
}
