/*
 * Draws scene tiles into a 512-pixel-wide map image. fillTile paints the 4x4 block whose top-left
 * pixel is at offset with the colour of tiles[level][x][y]: the tile's blended floor colour. A
 * missing tile or a colour of 0 paints nothing, so the block stays 0 and later passes still see
 * it as unpainted.
 */
package app.game;

import world.TerrainTile;

public final class TextUtil {
   public static void fillTile(TerrainTile[][][] tiles, int[] pixels, int offset, int level, int x, int y, boolean detailed) {
      TerrainTile tile = tiles[level][x][y];
      if (tile == null || tile.groupColor == 0) {
         return;
      }
      for (int row = 0; row < 4; row++) {
         int i = offset + row * 512;
         for (int column = 0; column < 4; column++) {
            pixels[i + column] = tile.groupColor;
         }
      }
   }
}
