/*
 * Holds one mesh's layout, index and weight arrays, vertex count and upload owner as final fields,
 * with static getters and a way to rebuild the same data under another owner.
 */
package com.alrevia.obmedex.client.render.terrain;

import level.TerrainLevel;

public final class ChunkData {
    public final TerrainLevel layout;
    public final int[] indices;
    public final float[] weights;
    public final int vertexCount;
    public final ModelUploadInfo owner;

    // the trailing int is accepted but not used
    public ChunkData(TerrainLevel layout, int[] indices, float[] weights, int vertexCount, ModelUploadInfo owner,
            int flags) {
        // Delegates to the five-argument constructor, so both constructors build identical
        // objects.
        this(layout, indices, weights, vertexCount, owner);
    }

    public ChunkData(TerrainLevel layout, int[] indices, float[] weights, int vertexCount, ModelUploadInfo owner) {
        this.layout = layout;
        this.indices = indices;
        this.weights = weights;
        this.vertexCount = vertexCount;
        this.owner = owner;
    }

    public static ModelUploadInfo ownerOf(ChunkData data) {
        return data.owner;
    }

    public static int vertexCountOf(ChunkData data) {
        return data.vertexCount;
    }

    public static float[] weightsOf(ChunkData data) {
        return data.weights;
    }

    public static TerrainLevel layoutOf(ChunkData data) {
        return data.layout;
    }

    /** Copy of the given data with another owner. */
    public static ChunkData withOwner(ChunkData data, ModelUploadInfo owner) {
        // The new object shares the same array references as data, so writes to its indices or
        // weights show in both objects; only the owner differs.
        return new ChunkData(data.layout, data.indices, data.weights, data.vertexCount, owner);
    }
}
