/*
 * Per-tile loading record with fixed coordinates, volatile status fields shared across threads,
 * and plain bookkeeping fields that have no synchronisation here.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainChunkState {
  public final int tileX;
  public final int tileZ;
  /**
   * Starts at -1, distinct from any non-negative version.
   */
  public volatile int version = -1;
  public volatile int lod;
  public volatile boolean failed;
  public volatile boolean cancelled;
  public volatile int loadStep;
  public int retries;
  public long startedAt;
  public long finishedAt;
  public int priority;
  public boolean dirty;
  public boolean uploaded;
  public boolean ready;
  public TerrainTexture task;

  public TerrainChunkState(int tileX, int tileZ, int lod) {
    this.tileX = tileX;
    this.tileZ = tileZ;
    this.lod = lod;
  }
}
