/*
 * Immutable record of one tile request together with its chunk state, texture data, readiness flag
 * and stamp.
 */
package com.alrevia.obmedex.client.render.terrain;
import app.journal.GameClient;
import app.launcher.ReadbackProfiler;

public final class TerrainTileRequest {
   public final ReadbackProfiler request;
   public final TerrainChunkState texture;
   public final TerrainTexture data;
   public final boolean ready;
   public final int pageSize;
   public final long stamp;

   public TerrainTileRequest(ReadbackProfiler request, TerrainChunkState texture, TerrainTexture data, boolean ready, long stamp) {
      this.request = request;
      this.texture = texture;
      this.data = data;
      this.ready = ready;
      this.stamp = stamp;
      // pageSize is not a constructor argument; it takes the value of GameClient.frameTick
      // at construction.
      this.pageSize = GameClient.frameTick;
   }
}
