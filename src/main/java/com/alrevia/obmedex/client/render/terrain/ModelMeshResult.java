/*
 * Immutable output of one model mesh build, which ModelMeshTask.accept checks before uploading.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.Arrays;

public final class ModelMeshResult {
    public final float[] vertices;
    public final int entryCount;
    public final boolean failed;
    public final long buildNanos;
    public final int vertexCount;
    public final int triangleCount;
    public final int[] keysA;
    public final int[] keysB;

    public ModelMeshResult(float[] vertices, int entryCount, boolean hasLayered, boolean failed, long buildNanos, int vertexCount, int triangleCount, int[] keysA, int[] keysB) {
        this.vertices = vertices;
        this.entryCount = entryCount;
        this.failed = failed;
        this.buildNanos = buildNanos;
        this.vertexCount = vertexCount;
        this.triangleCount = triangleCount;
        // Empty key arrays become null and others are copied, so later edits to the caller's
        // arrays do not reach the result that accept compares against fresh keys.
        this.keysA = keysA == null || keysA.length == 0 ? null : Arrays.copyOf(keysA, keysA.length);
        this.keysB = keysB == null || keysB.length == 0 ? null : Arrays.copyOf(keysB, keysB.length);
    }
}
