/*
 * Wraps another PixelSink and multiplies each rectangle's position and size by a fixed scale
 * before passing the fill on to it.
 */
package app.keyinput;

public final class ScaledPixelSink implements PixelSink {

  public final PixelSink delegate;
  public final float scale;

  public ScaledPixelSink(PixelSink pixels, float scale) {
    this.delegate = pixels;
    this.scale = scale;
  }

  @Override
  public final void fillRect(int x, int y, int width, int height, int colour) {
    float s = this.scale;
    int sx = Math.round((float) x * s);
    int sy = Math.round((float) y * s);
    // Width comes from rounding both edges and subtracting, so neighbours stay flush: at scale
    // 1.5, x=1 width 1 gives sx=2, sw=1, and x=2 width 1 gives sx=3, sw=2.
    int sw = Math.round((float) (x + width) * s) - sx;
    int sh = Math.round((float) (y + height) * s) - sy;
    delegate.fillRect(sx, sy, sw, sh, colour);
  }

  @Override
  public final void fillRectAlpha(int x, int y, int width, int height, int alpha, int colour) {
    float s = this.scale;
    int sx = Math.round((float) x * s);
    int sy = Math.round((float) y * s);
    int sw = Math.round((float) (x + width) * s) - sx;
    int sh = Math.round((float) (y + height) * s) - sy;
    delegate.fillRectAlpha(sx, sy, sw, sh, alpha, colour);
  }
}
