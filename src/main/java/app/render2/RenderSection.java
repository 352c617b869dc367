/*
 * Describes one region of a chunk: its bounds, its area and the tile arrays built for it. tiles
 * and subTiles are volatile and start as the shared empty arrays. compareTo orders sections by
 * sortKey.
 */
package app.render2;

import com.alrevia.obmedex.client.render.terrain.TerrainRenderState;

import world.TerrainTile;

public final class RenderSection implements Comparable {
   public static final TerrainRenderState[] EMPTY_TILES = new TerrainRenderState[0];
   public static final TerrainTile[] EMPTY_SUBS = new TerrainTile[0];
   public final int regionX;
   public final int chunkX;
   public final int chunkZ;
   public final int minX;
   public final int maxX;
   public final int minY;
   public final int maxY;
   public final int area;
   public int sortKey;
   public volatile int lastVersion = -1;
   public boolean dirty;
   public volatile TerrainRenderState[] tiles = EMPTY_TILES;
   public volatile TerrainTile[] subTiles = EMPTY_SUBS;

   public RenderSection(int regionX, int chunkX, int chunkZ, int minX, int maxX, int minY, int maxY) {
      this.regionX = regionX;
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      // Width times height of the bounds. For example, x 0..8 and y 2..6 give 32.
      this.area = (maxY - minY) * (maxX - minX);
   }

   public final long worldX() {
      // Packs the region with the chunk coordinates multiplied by 8.
      return Camera.packSectionKey(this.regionX, this.chunkX * 8, this.chunkZ * 8);
   }

   public final int worldZ() {
      return this.chunkX * 8;
   }

   public final int worldY() {
      return this.chunkZ * 8;
   }

   @Override
   public final int compareTo(Object obj) {
      // Integer.compare avoids the overflow of plain subtraction. A non-RenderSection argument
      // raises ClassCastException.
      return Integer.compare(this.sortKey, ((RenderSection)obj).sortKey);
   }
}
