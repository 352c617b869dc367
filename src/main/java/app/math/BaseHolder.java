/*
 * Size arithmetic of the sprite draw commands: a sprite dimension in pixels scaled by the
 * sprite's scale and then by the command's growth factor (ObmedexSpriteOp's width and height).
 */
package app.math;

public final class BaseHolder {
    /** Width 20, scale 1 and factor 1.5 give 30. */
    public static float scaledSize(float scale, float factor, int size) {
        return factor * (size * scale);
    }
}
