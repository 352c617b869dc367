/*
 * Immutable description of a terrain style shape: centre, size, angle, outer and inner radius,
 * alpha and offset.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainStyle {
    public final float centerX;
    public final float centerY;
    public final int width;
    public final int height;
    public final double angle;
    public final float radius;
    public final float innerRadius;
    public final float alpha;
    public final float offset;

    public TerrainStyle(float centerX, float centerY, int width, int height, double angle) {
        // The short form takes radius from height and innerRadius as 70% of it, with full alpha
        // and no offset. For example, height 20 gives radius 20 and innerRadius 14.
        this(centerX, centerY, width, height, angle, height, (float) height * 0.7f, 1.0f, 0.0f);
    }

    public TerrainStyle(float centerX, float centerY, int width, int height, double angle, float radius, float innerRadius, float alpha, float offset) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.angle = angle;
        this.radius = radius;
        this.innerRadius = innerRadius;
        this.alpha = alpha;
        this.offset = offset;
    }
}
