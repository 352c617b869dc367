/*
 * Immutable record of one segment: its origin, span, weight, frame range and a bit field of flags.
 * The two accessors test single bits of that field.
 */
package app.model;

public final class Segment {
    public final int index;
    public final float originX;
    public final float originY;
    public final float spanX;
    public final float spanY;
    public final float weight;
    public final int startFrame;
    public final int endFrame;
    public final int flags;

    public Segment(int index, float originX, float originY, float spanX, float spanY,
                   float weight, int startFrame, int endFrame, int flags) {
        this.index = index;
        this.originX = originX;
        this.originY = originY;
        this.spanX = spanX;
        this.spanY = spanY;
        this.weight = weight;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.flags = flags;
    }

    /**
     * Bit value 4 (bit 2) of flags marks the segment as flipped; isVisible tests bit value 1.
     */
    public final boolean isFlipped() {
        return (this.flags & 4) != 0;
    }

    public final boolean isVisible() {
        return (this.flags & 1) != 0;
    }
}
