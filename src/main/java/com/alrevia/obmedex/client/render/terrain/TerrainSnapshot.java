/*
 * Captures, from a TerrainChunkManager, the render state, origin, size, the current generation of
 * one floor atlas, the cache keys of chunks that are ready and loaded, a set of ids, and a tagged
 * key for the scene chunk. containsKey and containsId answer membership questions against this
 * frozen view with linear scans, so later changes in the manager do not affect it.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.Map;
import java.util.Set;

public final class TerrainSnapshot {
   public final state.RenderState renderState;
   public final long originX;
   public final long originY;
   public final long originZ;
   public final int width;
   public final int height;
   public final Generation textureCache;
   public final long[] keys;
   public final int[] ids;
   public final long waterKey;
   public final long stamp;

   public TerrainSnapshot(TerrainChunkManager manager) {
      this.renderState = manager.renderState;
      this.originX = manager.originX;
      this.originY = manager.originY;
      this.originZ = manager.originZ;
      this.width = manager.width;
      this.height = manager.height;
      this.textureCache = TerrainAtlas.floorAtlases[3];
      this.stamp = this.textureCache.generation.get();
      // The array is sized for every chunk, but only ready, loaded chunks fill it; the trailing
      // unfilled slots stay 0.
      this.keys = new long[manager.chunks.size()];
      int index = 0;

      for(Map.Entry entry : (Set<Map.Entry>)manager.chunks.entrySet()) {
         TerrainChunk2 chunk = (TerrainChunk2)entry.getValue();
         Long cacheKey = (Long)manager.cacheKeys.get(entry.getKey());
         // A chunk counts only when it has a cache key, is ready, and is the same object the
         // manager has loaded under that key.
         if (cacheKey != null && TerrainChunkManager.isReady(manager, chunk) && manager.loadedChunks.get(entry.getKey()) == chunk) {
            this.keys[index++] = cacheKey;
         }
      }

      // The manager's ids are used only when they were computed for the same render state and
      // origin; otherwise the set is empty. The array is shared by reference, not copied.
      this.ids = manager.idsRenderState == this.renderState && manager.idsOriginX == this.originX && manager.idsOriginY == this.originY && manager.idsOriginZ == this.originZ ? manager.ids : new int[0];
      TerrainChunk2 scene = manager.sceneChunk;
      long waterKey;
      // The scene chunk gets a water key only when it is ready, is the loaded chunk for its key,
      // and is not hidden; otherwise waterKey is 0.
      if (TerrainChunkManager.isReady(manager, scene) && manager.loadedChunks.get(scene.key) == scene && !manager.hiddenKeys.contains(scene.key)) {
         long sceneKey = TerrainChunkManager.sceneKey(scene, manager.originZ);
         // Keep the low 56 bits of the scene key and tag the top byte with 0x46.
         waterKey = 0xffffffffffffffL & sceneKey | 0x4600000000000000L;
      } else {
         waterKey = 0L;
      }

      this.waterKey = waterKey;
   }

   public final boolean containsKey(long key) {
      if (this.waterKey == key) {
         return true;
      } else {
         for(long candidate : this.keys) {
            if (candidate == key) {
               return true;
            }
         }

         return false;
      }
   }

   public final boolean containsId(int id) {
      for(int candidate : this.ids) {
         if (candidate == id) {
            return true;
         }
      }

      return false;
   }
}
