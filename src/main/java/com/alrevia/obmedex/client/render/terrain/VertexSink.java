/*
 * Destination for generated vertices. reserve sizes a batch, emit takes one vertex's position,
 * color, alpha, local coordinates and normal, and finish defaults to doing nothing.
 */
package com.alrevia.obmedex.client.render.terrain;

public interface VertexSink {
    public boolean reserve(int count);

    public void emit(int x, float y, int z, int rgb, float alpha, float localX, float localY, float localZ, float nx, float ny, float nz);

    default public void finish() {
    }
}
