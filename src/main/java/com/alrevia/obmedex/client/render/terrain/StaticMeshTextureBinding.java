/*
 * Keeps, for a sorted set of texture layer ids, a snapshot of each id's cache entry, that entry's
 * loadStep and its resident layer handle, tagged with the cache generation at capture time. The
 * constructor captures the snapshot, isCurrent re-reads the cache to check that nothing has
 * changed, and getHandle returns a captured handle. Both the constructor and isCurrent touch each
 * entry with the current frame counter.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.GameClient;
import java.util.Arrays;
import app.base.StringUtil;

public final class StaticMeshTextureBinding {
   public final Generation cache;
   public final long stamp;
   public final int[] ids;
   public final int[] handles;
   public final TerrainChunkState[] textures;
   public final int[] versions;

   public StaticMeshTextureBinding(Generation cache, int[] ids) {
      this.cache = cache;
      // Read the generation before any entry is looked up, so that a cache change during capture
      // leaves a stamp that isCurrent will reject.
      this.stamp = cache.generation.get();
      this.ids = ids;
      // This sorts the caller's array in place, because the field holds the same reference;
      // getHandle depends on the order for binary search.
      Arrays.sort(ids);
      this.handles = new int[ids.length];
      this.textures = new TerrainChunkState[ids.length];
      this.versions = new int[ids.length];
      int frame = GameClient.frameTick;

      for(int i = 0; i < ids.length; ++i) {
         TerrainChunkState texture = this.textures[i] = cache.entryForLayer(ids[i]);
         // A missing entry is recorded as version 0, and its handle comes from
         // residentLayerOf(null).
         this.versions[i] = texture == null ? 0 : texture.loadStep;
         this.handles[i] = Generation.residentLayerOf(texture);
         Generation.touchEntry(texture, frame);
      }

   }

   public final boolean isCurrent() {
      // The generation is checked both before and after the loop, so a cache change that happens
      // during the check also returns false.
      if (this.stamp != this.cache.generation.get()) {
         return false;
      } else {
         int frame = GameClient.frameTick;

         for(int i = 0; i < this.ids.length; ++i) {
            TerrainChunkState texture = this.cache.entryForLayer(this.ids[i]);
            // Entries are compared by identity, and loadStep is compared only when the entry
            // exists.
            if (texture != this.textures[i] || Generation.residentLayerOf(texture) != this.handles[i] || texture != null && texture.loadStep != this.versions[i]) {
               return false;
            }

            Generation.touchEntry(texture, frame);
         }

         return this.stamp == this.cache.generation.get();
      }
   }

   public final int getHandle(int id) {
      int index = Arrays.binarySearch(this.ids, id);
      // Asking for an id that was not captured throws instead of returning a default handle.
      if (index < 0) {
         throw new IllegalStateException(StringUtil.concat("Uncaptured static mesh texture ", id));
      } else {
         return this.handles[index];
      }
   }
}
