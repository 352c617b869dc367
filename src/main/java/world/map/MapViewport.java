package world.map;

/**
 * Mutable snapshot of the world-map canvas: origin, size, pan offset, zoom and
 * tile size. Holds the transforms that map a map coordinate to a screen pixel
 * and the hit/overlap/distance checks against the canvas.
 */
public final class MapViewport {

    public int originX;         // left edge of the canvas
    public int originY;         // top edge of the canvas
    public int width = 1;    // canvas width in pixels
    public int height = 1;   // canvas height in pixels

    public float offsetX; // horizontal pan offset
    public float offsetY; // vertical pan offset
    public int zoom = 100;             // zoom percentage
    public int tileSize = 32;          // tile size

    /** Maps a tile X, shifted by -12, to a screen pixel. */
    public final int tileToScreenX(int tileX) {
        return screenX(tileX - 12);
    }

    /** Maps a tile Y, shifted by +116, to a screen pixel. */
    public final int tileToScreenY(int tileY) {
        return screenY(tileY + 116);
    }

    /** True when (x, y) lies within the canvas's screen-pixel bounds. */
    public final boolean containsPoint(int x, int y) {
        // Half-open: originX + width and originY + height lie outside.
        return x >= originX && y >= originY && x < (originX + width) && y < (originY + height);
    }

    /**
     * Squared pixel distance from the centre of a (size-px square) tile to the
     * canvas centre.
     */
    public final long squaredDistance(int screenX, int screenY, int size) {
        // Integer halving, so an odd size rounds the centre down by half a pixel.
        long half = size / 2;
        long dx = (screenX + half) - (originX + (width / 2));
        long dy = (screenY + half) - (originY + (height / 2));

        return (dx * dx) + (dy * dy);
    }

    /**
     * Returns true when a (size-px square) tile rect at (screenX, screenY)
     * overlaps the canvas extended by {@code padding} pixels on every side.
     */
    public final boolean overlaps(int screenX, int screenY, int size, int padding) {
        // Edges are inclusive, so a rect that merely touches the padded canvas counts as
        // overlapping.
        return screenX + size >= originX - padding
            && screenY + size >= originY - padding
            && screenX <= originX + width + padding
            && screenY <= originY + height + padding;
    }

    /** Converts a map x-coordinate to a canvas pixel using the pan offset and zoom. */
    public final int screenX(float gx) {
        // One map unit is 4 pixels at zoom 100. Example: originX 0, width 800, offsetX 0, zoom 100
        // and gx 10 give 400 + 40 = 440. Zoom 200 doubles the distance from centre.
        return Math.round(
            originX
                + width / 2
                + ((gx * 4 - offsetX) * zoom) / 100.f);
    }

    /** Converts a map y-coordinate to a canvas pixel using the pan offset and zoom. */
    public final int screenY(float gy) {
        // The y term is subtracted, so larger map y moves up the screen. height / 2 is integer
        // division.
        return Math.round(
            originY
                + height / 2
                - ((gy * 4 - offsetY) * zoom) / 100.f);
    }

}
