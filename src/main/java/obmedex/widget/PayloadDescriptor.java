/*
 * Describes one named pixel payload: its dimensions, int pixel values, their count and byte length
 * at four bytes per value. Both constructors pass the values to SpriteRegistry.digestPixels, whose
 * PayloadException escapes the constructor.
 */
package obmedex.widget;

public final class PayloadDescriptor {
    public final String name;
    public final int width;
    public final int height;
    public final int depth;
    public final int[] values;
    public final int count;
    public final long byteLength;
    public final boolean flagged;
    public final boolean empty;

    public PayloadDescriptor(String name, int width, int height, int depth, int[] values, boolean flagged)
            throws PayloadException {
        this.name = name;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.values = values;
        this.count = values.length;
        // The long multiply keeps the length exact, so 1,000 values give 4,000 bytes.
        this.byteLength = Math.multiplyExact(count, 4L);
        SpriteRegistry.digestPixels(values);
        this.flagged = flagged;
        this.empty = false;
    }

    /**
     * Placeholder for a name with no payload: all sizes zero, an empty value array, and empty set
     * to true.
     */
    public PayloadDescriptor(String name) throws PayloadException {
        this.name = name;
        this.width = 0;
        this.height = 0;
        this.depth = 0;
        this.values = new int[0];
        this.count = 0;
        this.byteLength = 0L;
        SpriteRegistry.digestPixels(values);
        this.flagged = false;
        this.empty = true;
    }

}
