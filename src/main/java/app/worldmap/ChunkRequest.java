/*
 * A tile rectangle with inclusive bounds on one plane; a negative plane stands for every plane.
 */
package app.worldmap;

public final class ChunkRequest {
   public final int minX;
   public final int minY;
   public final int maxX;
   public final int maxY;
   public final int plane;

   public ChunkRequest(int minX, int minY, int maxX, int maxY, int plane) {
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
      this.plane = plane;
   }
}
