/*
 * Totals tile counts over a set of sections, looking each one up in a ChunkGrid. The constructor
 * counts sections that have tiles and sums their drawTiles lengths into tileCount. visibleCount is
 * that sum minus the bucket 3 entries marked in alphaBits. countVisibleTiles() adds back marked
 * entries with dynamic animation, but only while SceneObjectManager.enabled is set.
 */
package app.render2;

import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderState;

import java.util.BitSet;
import java.util.HashSet;

public final class SectionGroup {
   public static final RenderSection[] EMPTY = new RenderSection[0];
   public final RenderSection[] sections;
   public final int chunkX;
   public final int chunkZ;
   public final int tileCount;
   public final int visibleCount;
   public final int sectionCount;
   public final ChunkGrid grid;
   public volatile HashSet cache;

   public SectionGroup(RenderSection[] sections, HashSet cache, int chunkX, int chunkZ, ChunkGrid grid) {
      // A null array becomes the shared empty one, so the loops below need no null check.
      this.sections = sections == null ? EMPTY : sections;
      this.cache = cache;
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
      this.grid = grid;
      int sectionCount = 0;
      int tileCount = 0;
      int alphaCount = 0;

      for(int i = 0; i < this.sections.length; ++i) {
         RenderSection section = this.sections[i];
         ChunkData chunk = this.grid.getChunk(section.chunkX, section.chunkZ);
         // Sections whose chunk is absent or whose region has no tiles are skipped. For example,
         // drawTiles of 10 and 6 with 3 marked bits give tileCount 16 and visibleCount 13.
         if (chunk != null && chunk.tiles[section.regionX].length != 0) {
            ++sectionCount;
            tileCount += chunk.drawTiles[section.regionX].length;
            BitSet bits = chunk.alphaBits[section.regionX];
            if (bits != null) {
               alphaCount += bits.cardinality();
            }
         }
      }

      this.sectionCount = sectionCount;
      this.tileCount = tileCount;
      this.visibleCount = this.tileCount - alphaCount;
   }

   public final int countVisibleTiles() {
      int count = this.visibleCount;
      // When the flag is off, or no entries are marked, the precomputed count is already the
      // answer.
      if (!SceneObjectManager.enabled || count == this.tileCount) {
         return count;
      }

      for(RenderSection section : this.sections) {
         ChunkData chunk = this.grid.getChunk(section.chunkX, section.chunkZ);
         if (chunk != null) {
            BitSet bits = chunk.alphaBits[section.regionX];
            if (bits != null) {
               TerrainRenderState[] drawList = chunk.drawTiles[section.regionX];

               // The bit indices point into drawTiles, as ChunkData sets them.
               for(int index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
                  if (StaticAreaMesh.hasDynamicAnimation(drawList[index])) {
                     ++count;
                  }
               }
            }
         }
      }

      return count;
   }
}
