/*
 * Drawing target that fills rectangles, either solid or with an alpha value, at a position, size
 * and colour.
 */
package app.keyinput;

public interface PixelSink {

  public void fillRect(int x, int y, int width, int height, int colour);

  public void fillRectAlpha(int x, int y, int width, int height, int alpha, int colour);
}
