/*
 * Background job record of two kinds, chosen by which constructor is used: kind 0 carries decoded
 * mip buffers for an atlas tile entry, and kind 1 bakes a presence mesh's vertices from a model.
 * createValue produces the result on a worker; matches installs it only if the target is still
 * current, otherwise it releases or removes the target; onFailure performs the same undo. The
 * shared fields mean different things per kind.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;
import java.nio.ByteBuffer;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.FloatArray;

public final class MeshBuildTask extends AbstractTaggedRecord {
    public final int kind;
    public final Object owner;
    public final long token;
    public final Object input;
    public final Object target;
    public final long stamp;

    /**
     * Kind 0: owner is the atlas, token its generation, target the tile entry, and stamp the
     * entry's key stamp.
     */
    public MeshBuildTask(Generation atlas, TerrainChunkState scene, long queuedAt, long generation, ByteBuffer[] mips, TerrainChunkState entry, long keyStamp) {
        super(scene, "TEXTURE_MIPS");
        this.kind = 0;
        this.owner = atlas;
        this.token = generation;
        this.input = mips;
        this.target = entry;
        this.stamp = keyStamp;
    }

    /**
     * Kind 1: owner is the PresenceMeshEntry, token its cache key, and target the CacheKey whose
     * variant selects the bake.
     */
    public MeshBuildTask(ModelData overlay, long queuedAt, ModelData model, CacheKey target, long keySeed, PresenceMeshEntry entry, long stamp) {
        super(overlay, "presence mesh");
        this.kind = 1;
        this.input = model;
        this.target = target;
        this.token = keySeed;
        this.owner = entry;
        this.stamp = stamp;
    }

    @Override
    public final Object createValue() {
        switch (this.kind) {
            case 0:
                return new TerrainTexture(this.token, (ByteBuffer[])this.input);
            default:
                ModelData model = (ModelData)this.input;
                Thread worker = Thread.currentThread();
                // Worker priority drops to 1 while baking and the finally block restores it, even
                // if the bake throws.
                int priority = worker.getPriority();
                try {
                    worker.setPriority(1);
                    // Holds 15 floats for each of three vertices per triangle, with at least 64
                    // vertices; for example, 100 triangles give 300 * 15 = 4500 floats and 10
                    // triangles give 64 * 15 = 960.
                    FloatArray staging = new FloatArray(Math.max(64, model.triangleCount * 3) * 15);
                    TerrainMeshBuilder.renderTerrainFlat(staging, model, TerrainAtlas.wallFirstAtlas, ((CacheKey)this.target).flagged);
                    // Copies only the filled part of the staging buffer.
                    float[] vertices = new float[staging.size];
                    System.arraycopy(staging.items, 0, vertices, 0, vertices.length);
                    return vertices;
                } finally {
                    worker.setPriority(priority);
                }
        }
    }

    @Override
    public final boolean matches(Object built) {
        switch (this.kind) {
            case 0:
                TerrainTexture decoded = (TerrainTexture)built;
                TerrainChunkState uploaded = (TerrainChunkState)this.target;
                // Clears the entry's build marker if it still carries this job's stamp.
                if (uploaded.startedAt == this.stamp) {
                    uploaded.startedAt = 0L;
                }

                // An entry now consumed under a different stamp means this result is stale.
                if (uploaded.finishedAt != this.stamp) return false;
                Generation atlas = (Generation)this.owner;
                long generation = atlas.generation.get();
                // Installs only when the atlas generation is unchanged and the entry is still
                // resident at its tile.
                if (this.token == generation && atlas.residentEntries.get(uploaded.tileX) == uploaded) {
                    uploaded.task = decoded;
                    return true;
                }

                atlas.releaseEntry(uploaded);
                return false;
            default:
                float[] vertices = (float[])built;
                LongMap cache = TerrainRenderer.bakedMeshCache2;
                Object entry = cache.get(this.token);
                PresenceMeshEntry mesh = (PresenceMeshEntry)this.owner;
                // Acts only if the cache still maps the key to this exact entry.
                if (entry == mesh) {
                    // The bake serial must be unchanged, the key valid and the vertex array
                    // non-empty.
                    if (this.stamp == TerrainRenderer.bakeSerial && TerrainRenderer.isCacheValid((CacheKey) this.target) && vertices != null && vertices.length != 0) {
                        mesh.vertices = vertices;
                        return true;
                    }

                    // A rejected result removes the entry, so the cache keeps no entry without
                    // vertices.
                    cache.remove(this.token);
                }

                return false;
        }
    }

    @Override
    public final void onFailure(int error, Throwable failure) {
        switch (this.kind) {
            case 0:
                // Undoes the same markers as accept, releasing the entry only if it is still
                // consumed under this stamp.
                TerrainChunkState entry = (TerrainChunkState)this.target;
                if (entry.startedAt == this.stamp) {
                    entry.startedAt = 0L;
                }

                if (entry.finishedAt == this.stamp) {
                    ((Generation)this.owner).releaseEntry(entry);
                }
                return;
            default:
                LongMap cache = TerrainRenderer.bakedMeshCache2;
                // Removes the cache entry only if it is still this job's mesh entry.
                if (cache.get(this.token) == (PresenceMeshEntry)this.owner) {
                    cache.remove(this.token);
                }
        }
    }
}
