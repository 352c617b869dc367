/*
 * Builds a float vertex array for one terrain tile's faces as a background job, and publishes it
 * only while the task still matches the renderer's state. build emits the snapshot's faces into a
 * VertexWriter at minimum thread priority and returns a trimmed copy. accept and fail both look up
 * cacheKey in TerrainRenderer.bakedMeshCache2 and act only when the cached value is this task's
 * owner object. accept also needs the generation to equal TerrainRenderer.bakeSerial, a valid
 * snapshot and non-empty data before it stores the array on the owner.
 */
package com.alrevia.obmedex.client.render.terrain;

import engine.TerrainLevel;
import util.ObjectCache;
import util.VertexWriter;

public final class PresenceMeshTask extends ModelLoadJob {
    public final TileSnapshot meshSource;
    public final long cacheKey;
    public final TerrainTileKey owner;
    public final long generation;
    public final TerrainLevel texture;


    public PresenceMeshTask(TerrainLevel ownerKey, long renderingHints, TerrainLevel texture, TileSnapshot meshSource, long cacheKey, TerrainTileKey owner, long generation) {
        super(ownerKey, "presence mesh");
        this.texture = texture;
        this.meshSource = meshSource;
        this.cacheKey = cacheKey;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final Object build() {
        TerrainLevel level = this.texture;
        Thread currentThread = Thread.currentThread();
        // Saved so the finally block restores the caller's priority even if emitting faces throws.
        int oldPriority = currentThread.getPriority();
        float[] vertexData;
        try {
            currentThread.setPriority(Thread.MIN_PRIORITY);
            // Sized from the level's variant bits with a floor of 64: variantBits 10 gives 15 × 64
            // = 960, and variantBits 40 gives 15 × 120 = 1800.
            VertexWriter target = new VertexWriter(15 * Math.max(64, 3 * level.variantBits));
            VertexWriter buffer = target;
            TerrainMeshBuilder.emitSimpleFaces(buffer, level, EventBus.defaultBuffer, this.meshSource.faces, null);
            int byteCount = buffer.size;
            // Copies only the first buffer.size floats, so the result carries no unused tail of
            // the writer's array.
            float[] faceData = new float[byteCount];
            System.arraycopy(buffer.data, 0, faceData, 0, byteCount);
            vertexData = faceData;
        } finally {
            currentThread.setPriority(oldPriority);
        }

        return vertexData;
    }

    @Override
    public final void fail(int attempt, Throwable error) {
        ObjectCache cache = TerrainRenderer.bakedMeshCache2;
        long _cacheKey = this.cacheKey;
        // Compared by reference below, so an entry that now holds a different owner object is left
        // alone.
        Object cached = cache.get(_cacheKey);
        TerrainTileKey _owner = this.owner;

        // Drop the cache entry only if it still belongs to this task
        if (cached == _owner) {
            cache.remove(this.cacheKey);
        }

    }

    @Override
    public final boolean accept(Object result) {
        float[] vertexData = (float[]) result;
        ObjectCache cache = TerrainRenderer.bakedMeshCache2;
        Object cached = cache.get(this.cacheKey);
        TerrainTileKey _owner = this.owner;
        boolean accepted = false;

        if (cached == _owner) {
            long _generation = this.generation;
            long currentGeneration = TerrainRenderer.bakeSerial;
            // If any check fails, the entry is dropped and the array is not stored.
            if (_generation == currentGeneration && TerrainRenderer.isCacheValid(this.meshSource) && vertexData != null && vertexData.length != 0) {
                this.owner.data = vertexData;
                accepted = true;
            } else {
                cache.remove(this.cacheKey);
            }
        }

        return accepted;
    }
}
