/*
 * One queued registration of the post-link overlay, consumed by SpriteRegistry.create: kind 1 is
 * a combat alias (scale and offsets), 2 and 3 carry an icon, 4 is a special effect sized by
 * targetWidth. offsetX/offsetY of Integer.MIN_VALUE mean unset.
 */
package app.responsive;

public final class EffectEntry {
    public final int kind;
    public final String name;
    public final String icon;
    public final FrameTransform source;
    public final int targetWidth;
    public final float scale;
    public final int offsetX;
    public final int offsetY;

    public EffectEntry(int kind, String name, String icon, FrameTransform source, int targetWidth, float scale, int offsetX, int offsetY) {
        this.kind = kind;
        this.name = name;
        this.icon = icon;
        this.source = source;
        this.targetWidth = targetWidth;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
