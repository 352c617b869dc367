/*
 * Sorts one chunk's tiles into per-region lists when the chunk is built. For each of the four
 * regions, opaqueTiles collects tiles whose owner has overlays. drawTiles keeps every tile that
 * StaticAreaMesh doesn't classify as bucket 1. alphaBits marks which drawTiles positions hold
 * bucket 3 tiles. SectionGroup reads these lists and bits to count tiles, using the bit indices as
 * drawTiles indices. hasRenderable() decides from the sky slot, the terrain mesh or the tile rows
 * whether anything can be drawn.
 */
package app.render2;

import com.alrevia.obmedex.client.render.terrain.MeshData;
import com.alrevia.obmedex.client.render.terrain.MeshSlot;
import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderState;

import app.journal.ModelData;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public final class ChunkData {
   public final TerrainRenderState[][] opaqueTiles = new TerrainRenderState[4][];
   public final TerrainRenderState[][] tiles;
   public final TerrainRenderState[][] drawTiles = new TerrainRenderState[4][];
   public final BitSet[] alphaBits = new BitSet[4];
   public final MeshData terrain;
   public final MeshSlot sky;

   public ChunkData(TerrainRenderState[][] tiles, MeshData terrain, MeshSlot sky) {
      this.tiles = tiles;
      this.terrain = terrain;
      this.sky = sky;

      // The constructor reads exactly four rows from tiles, each of which must be non-null.
      for(int region = 0; region < 4; ++region) {
         List<TerrainRenderState> opaqueNodes = new ArrayList();
         List<TerrainRenderState> visibleNodes = null;

         for(TerrainRenderState node : tiles[region]) {
            ModelData model = node.owner;
            if (model != null && model.hasOverlays()) {
               opaqueNodes.add(node);
            }

            int bucket = StaticAreaMesh.classifyBucket(node);
            if (bucket != 1) {
               if (visibleNodes == null) {
                  visibleNodes = new ArrayList();
               }

               if (bucket == 3) {
                  if (this.alphaBits[region] == null) {
                     this.alphaBits[region] = new BitSet();
                  }

                  // The bit is set before the add, so it names this node's index in drawTiles.
                  // Example: buckets 0, 3, 1, 3 give drawTiles n0, n1, n3 and bits {1, 2}.
                  this.alphaBits[region].set(visibleNodes.size());
               }

               visibleNodes.add(node);
            }
         }

         this.opaqueTiles[region] = (TerrainRenderState[])opaqueNodes.toArray(new TerrainRenderState[opaqueNodes.size()]);
         // A row with every node kept reuses the caller's array. A row with none kept gets the
         // shared empty array.
         this.drawTiles[region] = visibleNodes == null
            ? RenderSection.EMPTY_TILES
            : (visibleNodes.size() == tiles[region].length ? tiles[region] : (TerrainRenderState[])visibleNodes.toArray(new TerrainRenderState[visibleNodes.size()]));
      }
   }

   public final boolean hasRenderable() {
      // A sky slot that is missing or empty means nothing renders. A slot built under a different
      // SceneObjectManager.enabled setting counts as renderable. Otherwise the terrain count
      // decides, or, without terrain, any non-empty tile row.
      if (this.sky == null || this.sky.isEmpty()) {
         return false;
      } else if (this.sky.sceneEnabled != SceneObjectManager.enabled) {
         return true;
      } else if (this.terrain != null) {
         return this.terrain.count > 0;
      } else {
         for(TerrainRenderState[] row : this.tiles) {
            if (row.length > 0) {
               return true;
            }
         }

         return false;
      }
   }
}
