/*
 * Where a tile of an 8x8 map chunk lands when the chunk is turned a quarter turn at a time
 * (rotation 0-3), for constructed regions: the same turn MapRegionLoader applies to the locs of
 * a chunk, for a single tile.
 */
package app.map;

public final class TileRotation {
   public static int rotatedX(int rotation, int y, int x) {
      rotation &= 3;
      if (rotation == 0) {
         return x;
      } else if (rotation == 1) {
         return y;
      } else {
         return rotation == 2 ? 7 - x : 7 - y;
      }
   }

   public static int rotatedY(int y, int rotation, int x) {
      rotation &= 3;
      if (rotation == 0) {
         return y;
      } else if (rotation == 1) {
         return 7 - x;
      } else {
         return rotation == 2 ? 7 - y : x;
      }
   }
}
