/*
 * A width and height pair; WidgetSprite.getTexture picks the texture size with it (0 by 0 when the
 * pixel array matches neither size).
 */
package app.launcher;

public final class SizeHolder {
   public final int width;
   public final int height;

   public SizeHolder(int width, int height) {
      this.width = width;
      this.height = height;
   }
}
