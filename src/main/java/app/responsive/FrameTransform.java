/*
 * One sprite reference of a widget record: the sprite's name in the sprite archive and the two
 * scales it is drawn with. An empty transform names no sprite; a suppressed one is bound but
 * not loaded eagerly.
 */
package app.responsive;

public final class FrameTransform {
    public final String name;
    public final float scaleX;
    public final float scaleY;
    public final boolean suppressed;

    public FrameTransform(String name, float scaleX, float scaleY, boolean suppressed) {
        this.name = name;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.suppressed = suppressed;
    }

    public boolean isEmpty() {
        return name == null || name.isEmpty();
    }

    public boolean isSuppressed() {
        return suppressed;
    }
}
