/*
 * Pairs an array of terrain patches with a long version; the array is stored as passed, not
 * copied.
 */
package com.alrevia.obmedex.client.render.terrain;

/**
 * A set of terrain patches together with a version stamp.
 */
public final class ChunkBatch {

    public final TerrainPatch[] chunks;
    public final long version;
    public ChunkBatch(TerrainPatch[] chunks, long version) {
        this.chunks = chunks;
        this.version = version;
    }
}
