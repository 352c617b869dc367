/*
 * An axis-aligned tile rectangle with inclusive bounds, as used for the music areas of the world
 * map: minX..maxX by minY..maxY.
 */
package app.worldmap;

public class MenuAction {
   public final int minX;
   public final int minY;
   public final int maxX;
   public final int maxY;

   public MenuAction(int minX, int minY, int maxX, int maxY) {
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
   }
}
