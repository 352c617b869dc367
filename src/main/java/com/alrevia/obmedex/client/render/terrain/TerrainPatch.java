/*
 * Holds one terrain patch's bounds, size, timestamp, radius, extent and visibility, all fixed at
 * construction.
 */
package com.alrevia.obmedex.client.render.terrain;

/**
 * Immutable terrain patch description; the radius is clamped to [8, 192].
 */
public final class TerrainPatch {

    public final long key;
    public final int lod;
    public final float minX;
    public final float minY;
    public final float minZ;
    public final int size;
    public final float radius;
    /**
     * ExpiryFilter mode 0 compares this against the current time.
     */
    public final long stamp;
    public final float extent;
    public final boolean visible;

    public TerrainPatch(float minX, float minY, float minZ, int size, long stamp, float radius, float extent,
                        boolean visible) {
        // The shorter constructor sets key to 0 and lod to -1.
        this(minX, minY, minZ, size, stamp, radius, extent, visible, 0L, -1);
    }

    public TerrainPatch(float minX, float minY, float minZ, int size, long stamp, float radius, float extent,
                        boolean visible, long key, int lod) {
        this.key = key;
        this.lod = lod;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.size = size;
        this.stamp = stamp;
        // For example, a radius of 4 becomes 8 and 500 becomes 192.
        this.radius = Math.min(192.0F, Math.max(8.0F, radius));
        this.extent = extent;
        this.visible = visible;
    }
}
