/*
 * One generated sprite of the post-link overlay: the slot it fills, the pixel kind (1 solid,
 * 2 hue rows, 3 saturation/lightness field, 4 one fixed color), its size, seed color and variant,
 * and the anchorY, anchorX and clipHeight the merged widget at that slot must have.
 */
package app.responsive;

public final class SpriteIntent {
    public final int slot;
    public final int kind;
    public final int width;
    public final int height;
    public final int color;
    public final int variant;
    public final int anchorY;
    public final int anchorX;
    public final int clipHeight;

    public SpriteIntent(int slot, int kind, int width, int height, int color, int variant, int anchorY, int anchorX, int clipHeight) {
        this.slot = slot;
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.color = color;
        this.variant = variant;
        this.anchorY = anchorY;
        this.anchorX = anchorX;
        this.clipHeight = clipHeight;
    }
}
