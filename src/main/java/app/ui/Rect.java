/*
 * A small mutable record used in several roles: a screen rectangle (x, y, width, height), a vertex
 * normal being accumulated (sumX, sumY, sumZ and the face count), a frame range (start, end,
 * length, offset), and a trade route or market entry (id, kind, slot, shipId, percent).
 */
package app.ui;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public int sumX;
    public int sumY;
    public int sumZ;
    public int count;

    public int start;
    public int end;
    public int length;
    public int offset;

    public int id;
    public int kind;
    public int slot;
    public int shipId;
    public float percent;

    public Rect() {
    }

    /** A screen rectangle. */
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** A frame range; the last argument only selects this form. */
    public Rect(int start, int end, int length, int offset, byte form) {
        this.start = start;
        this.end = end;
        this.length = length;
        this.offset = offset;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    /** Left and top edges inside, right and bottom edges outside. */
    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public static boolean containsPoint(int px, int py, Rect rect) {
        return rect != null && rect.contains(px, py);
    }

    /** True when other covers the same area. */
    public boolean sameAs(Rect other) {
        return other != null && other.x == x && other.y == y && other.width == width && other.height == height;
    }
}
