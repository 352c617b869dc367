/*
 * Captures, from a TerrainChunkManager, the render state, its id, the write epoch, the generation,
 * the origin, the current generation of one floor atlas, the cache keys of chunks that are ready and loaded, a set of ids, and a tagged
 * key for the scene chunk. containsKey and containsId answer membership questions against this
 * frozen view with linear scans, so later changes in the manager do not affect it.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.render2.Camera;
import java.util.Map;
import java.util.Set;

public final class TerrainSnapshot {
   public final Camera renderState;
   public final long stateKey;
   public final long writeEpoch;
   public final long generation;
   public final int originX;
   public final int originZ;
   public final Generation atlas;
   public final long[] keys;
   public final int[] ids;
   public final long waterKey;
   public final long atlasStamp;

   public TerrainSnapshot(TerrainChunkManager manager) {
      this.renderState = manager.currentState;
      this.stateKey = manager.currentStateKey;
      this.writeEpoch = manager.writeEpoch;
      this.generation = manager.generation;
      this.originX = manager.originX;
      this.originZ = manager.originZ;
      this.atlas = TerrainAtlas.floorAtlases[3];
      this.atlasStamp = this.atlas.generation.get();
      // The array is sized for every chunk, but only ready, loaded chunks fill it; the trailing
      // unfilled slots stay 0.
      this.keys = new long[manager.requestedChunks.size()];
      int index = 0;

      for(Map.Entry entry : (Set<Map.Entry>)manager.requestedChunks.entrySet()) {
         TerrainChunkRequest chunk = (TerrainChunkRequest)entry.getValue();
         Long cacheKey = (Long)manager.keyStamps.get(entry.getKey());
         // A chunk counts only when it has a cache key, is ready, and is the same object the
         // manager has loaded under that key.
         if (cacheKey != null && TerrainChunkManager.isChunkCurrent(manager, chunk) && manager.chunksByKey.get(entry.getKey()) == chunk) {
            this.keys[index++] = cacheKey;
         }
      }

      // The manager's ids are used only when they were computed for the same render state and
      // origin; otherwise the set is empty. The array is shared by reference, not copied.
      this.ids = manager.previousState == this.renderState && manager.cachedStateKey == this.stateKey && manager.cachedWriteEpoch == this.writeEpoch && manager.cachedGeneration == this.generation ? manager.cachedIndices : new int[0];
      TerrainChunkRequest scene = manager.pendingChunk;
      long waterKey;
      // The scene chunk gets a water key only when it is ready, is the loaded chunk for its key,
      // and is not hidden; otherwise waterKey is 0.
      if (TerrainChunkManager.isChunkCurrent(manager, scene) && manager.chunksByKey.get(scene.key) == scene && !manager.failedKeys.contains(scene.key)) {
         long sceneKey = TerrainChunkManager.hashChunkKey(scene, manager.generation);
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
