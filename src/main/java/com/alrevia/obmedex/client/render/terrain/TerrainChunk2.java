/*
 * Copies a TerrainChunk's offsets, counts, sizes and flags into final fields when it is built, and
 * pairs them with heights, a grid origin and a stamp that the caller supplies. Later changes to
 * the source chunk's scalar fields therefore do not reach this object. Only buffer and data can be
 * reassigned, and the constructor leaves both null.
 */
package com.alrevia.obmedex.client.render.terrain;

/**
 * Snapshot of one terrain chunk's metadata together with its height samples, grid origin
 * and a copy of its section list.
 */
public final class TerrainChunk2 {

    public final long vertexOffset;
    public final long indexOffset;
    public final boolean indexed;
    public final long dataOffset;
    public final long dataSize;
    public final int vertexCount;
    public final int indexCount;
    public final int width;
    public final int height;
    /**
     * Stored by reference, not copied, so writes to the caller's array show up here.
     */
    public final float[] heights;
    /** Grid X origin of this chunk. */
    public final int originX;
    /** @see #originX */
    public final int originY;
    public final int lodLevel;
    /**
     * Supplied by the caller rather than read from the chunk.
     */
    public final long stamp;
    public final int ownerId;
    public final int flags;
    /**
     * Taken from chunk.sections.length, so it always equals sections.length.
     */
    public final int sectionCount;
    public final boolean hasWater;
    public final TerrainMeshDescriptor[] sections;
    public StaticAreaMesh buffer;
    public byte[] data;

    public TerrainChunk2(TerrainChunk chunk, float[] heights, int originX, int originY, long stamp) {
        this.vertexOffset = chunk.vertexOffset;
        this.indexOffset = chunk.indexOffset;
        this.indexed = chunk.indexed;
        this.dataOffset = chunk.dataOffset;
        this.dataSize = chunk.dataSize;
        this.vertexCount = chunk.vertexCount;
        this.indexCount = chunk.indexCount;
        this.width = chunk.width;
        this.height = chunk.height;
        this.lodLevel = chunk.lodLevel;
        this.ownerId = chunk.ownerId;
        this.flags = chunk.flags;
        // chunk.sections must be non-null, or construction throws.
        this.sectionCount = chunk.sections.length;
        this.hasWater = chunk.hasWater;
        this.heights = heights;
        this.originX = originX;
        this.originY = originY;
        // Shallow copy: replacing entries in the chunk's array does not affect this one, but the
        // descriptor objects are shared.
        this.sections = chunk.sections.clone();
        this.stamp = stamp;
    }
}
