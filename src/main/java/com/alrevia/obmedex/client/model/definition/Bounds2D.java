/*
 * An axis-aligned rectangle in world tile coordinates, minX..maxX by minY..maxY; the lighting
 * zones (TerrainPatch2) are made of one or more of them.
 */
package com.alrevia.obmedex.client.model.definition;

public final class Bounds2D {
    public final float minX;
    public final float minY;
    public final float maxX;
    public final float maxY;

    public Bounds2D(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
