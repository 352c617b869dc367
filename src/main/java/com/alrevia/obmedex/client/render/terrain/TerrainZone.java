/*
 * Joins a primary rectangle with any extra rectangles and precomputes their common bounding box.
 * Point tests check each rectangle on its own, not the box, so gaps inside the box do not count as
 * inside. The four boolean state flags are not read or written here.
 */
package com.alrevia.obmedex.client.render.terrain;

/**
 * A connected terrain zone made of one or more rectangular map areas.
 */
public final class TerrainZone {

    public final TerrainRect[] rects;
    /** Bounding box of all rects. */
    public final float minX;
    public final float minY;
    public final float maxX;
    public final float maxY;
    public final float cellWidth;
    public final float cellHeight;
    public final float heightScale;
    public final float noise;
    public final float falloff;
    public final float waterLevel;
    public final int lod;
    public final boolean clipped;
    /**
     * Mutable state flags, left false by the constructor.
     */
    public boolean dirtyFlag;
    public boolean hidden;
    public boolean built;
    public boolean locked;

    public TerrainZone(TerrainRect primary, float cellWidth, float cellHeight,
                    float heightScale, float noise, float falloff,
                    int lod, boolean clipped, TerrainRect[] rects) {
        // The primary rect is always at index 0 and the extras follow in order. An empty extras
        // array gives a one-rect zone.
        this.rects = new TerrainRect[rects.length + 1];
        this.rects[0] = primary;
        System.arraycopy(rects, 0, this.rects, 1, rects.length);
        float minX = primary.minX;
        float minY = primary.minY;
        float maxX = primary.maxX;
        float maxY = primary.maxY;
        // Starts at 1 because the primary rect already seeded the bounds; for example,
        // (0,0)-(10,10) plus (20,5)-(30,15) gives (0,0)-(30,15).
        for (int i = 1; i < this.rects.length; i++) {
            minX = Math.min(minX, this.rects[i].minX);
            minY = Math.min(minY, this.rects[i].minY);
            maxX = Math.max(maxX, this.rects[i].maxX);
            maxY = Math.max(maxY, this.rects[i].maxY);
        }
        this.minX = minX; this.minY = minY; this.maxX = maxX; this.maxY = maxY;
        this.cellWidth = cellWidth; this.cellHeight = cellHeight;
        this.heightScale = heightScale; this.noise = noise; this.falloff = falloff;
        // Fixed for every zone, whatever the constructor arguments.
        this.waterLevel = 155f;
        this.lod = lod; this.clipped = clipped;
    }

    public final boolean containsPoint(float x, float y, float inset) {
        for (TerrainRect rect : rects) {
            // Bounds are inclusive and inset widens every rect on all sides; with the rects above,
            // point (15,8) fails at inset 0 but passes at inset 5, since 10 + 5 = 15.
            if (x >= rect.minX - inset && x <= rect.maxX + inset
                            && y >= rect.minY - inset && y <= rect.maxY + inset) {
                return true;
            }
        }
        return false;
    }
}
