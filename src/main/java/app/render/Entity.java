/*
 * The collision map of one scene level: a flag word per tile of the 104x104 region. Wall edges
 * take bits 1..128 (one per side and corner), the same bits shifted left by 9 when the wall also
 * blocks projectiles, object footprints 256 (and 131072 when solid), walk-blocking floor
 * decorations 0x200000, and tiles painted from terrain data 0x1000000.
 */
package app.render;

public final class Entity {
   public final int width = 104;
   public final int height = 104;
   public final int[][] flags = new int[104][104];

   public void setFlag(int flag, int x, int y) {
      this.flags[x][y] |= flag;
   }

   public void blockTile(int y, int x) {
      this.flags[x][y] |= 0x200000;
   }

   /** Marks the tile as painted from terrain data; region loaders clear the bit before repainting. Tiles outside the map are skipped. */
   public void applyTile(int x, int y, boolean editorFormat) {
      if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
         this.flags[x][y] |= 0x1000000;
      }
   }

   /** Rotations 1 and 3 turn the footprint a quarter turn; tiles outside the map are skipped. */
   public void addObject(int sizeX, int sizeY, int x, int y, int rotation, boolean solid) {
      int flag = solid ? 131328 : 256;
      if (rotation == 1 || rotation == 3) {
         int swap = sizeX;
         sizeX = sizeY;
         sizeY = swap;
      }
      for (int tileX = x; tileX < x + sizeX; tileX++) {
         if (tileX >= 0 && tileX < this.width) {
            for (int tileY = y; tileY < y + sizeY; tileY++) {
               if (tileY >= 0 && tileY < this.height) {
                  this.setFlag(flag, tileX, tileY);
               }
            }
         }
      }
   }

   /**
    * A wall edge is marked on both tiles that share it: this tile gets its side, and the neighbour
    * in the rotation's direction the opposite side. Type 0 is a straight wall, 1 and 3 a diagonal
    * corner and 2 an L-shaped corner with two neighbours.
    */
   public void addWall(boolean solid, int y, int rotation, int x, int type) {
      if (type == 0) {
         this.wallBits(new int[] {128, 2, 8, 32}[rotation], x, y, solid);
         this.wallBits(new int[] {8, 32, 128, 2}[rotation], x + new int[] {-1, 0, 1, 0}[rotation], y + new int[] {0, 1, 0, -1}[rotation], solid);
      }
      if (type == 1 || type == 3) {
         this.wallBits(new int[] {1, 4, 16, 64}[rotation], x, y, solid);
         this.wallBits(new int[] {16, 64, 1, 4}[rotation], x + new int[] {-1, 1, 1, -1}[rotation], y + new int[] {1, 1, -1, -1}[rotation], solid);
      }
      if (type == 2) {
         this.wallBits(new int[] {130, 10, 40, 160}[rotation], x, y, solid);
         this.wallBits(new int[] {8, 32, 128, 2}[rotation], x + new int[] {-1, 0, 1, 0}[rotation], y + new int[] {0, 1, 0, -1}[rotation], solid);
         int next = rotation + 1 & 3;
         this.wallBits(new int[] {8, 32, 128, 2}[next], x + new int[] {-1, 0, 1, 0}[next], y + new int[] {0, 1, 0, -1}[next], solid);
      }
   }

   private void wallBits(int bits, int x, int y, boolean solid) {
      this.setFlag(solid ? bits | bits << 9 : bits, x, y);
   }
}
