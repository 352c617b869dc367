/*
 * Builds vertex data for one model and installs it into ModelMeshCache, which tracks in-flight
 * builds by mapping each model to its task's CacheStamp. build produces a ModelMeshResult; accept
 * checks that the stamp, ready flag, atlas generation and key arrays still match before uploading,
 * and otherwise counts an empty or stale try; fail drops the pending mapping.
 */
package com.alrevia.obmedex.client.render.terrain;

import buffer.AttemptMap;
import com.badlogic.gdx.utils.FloatArray;
import app.client.Model;
import graphics.MeshBuffer;
import java.util.Arrays;
import texture.TextureBitmaps;
import app.passkey.StringCodes;

public final class ModelMeshTask
extends ModelLoadJob {
    public final Model mesh;
    public final int[] keysA;
    public final int[] keysB;
    public final TerrainAtlas terrain;
    public final boolean lowDetail;
    public final CacheStamp cacheKey;

    public ModelMeshTask(Model source, long key, TerrainAtlas terrain, Model mesh, int[] keysA, int[] keysB, boolean lowDetail, CacheStamp cacheKey) {
        super(source, "MODEL");
        this.terrain = terrain;
        this.mesh = mesh;
        this.keysA = keysA;
        this.keysB = keysB;
        this.lowDetail = lowDetail;
        this.cacheKey = cacheKey;
    }

    @Override
    public final Object build() {
        // The revision read here is compared at the end; if it changed, build returns null, which
        // accept rejects.
        int gen = this.terrain.revision;
        Model src = this.mesh;
        int[] keys = this.keysA;
        int[] shownVals = this.keysB;
        boolean lowDetail = this.lowDetail;
        long t0 = System.nanoTime();
        int srcVerts = src == null ? 0 : src.vertexBudget;
        int srcTris = src == null ? 0 : src.faceBudget;
        TerrainAtlas terrain = BufferFactory.atlas;
        // Each emitted entry is 15 floats; capacity is max(64, tris*3)*15, so 100 triangles give
        // 300*15 = 4500 floats.
        FloatArray buf = new FloatArray(Math.max(64, srcTris * 3) * 15);
        boolean threw = true;
        try {
            TerrainMeshBuilder.emitFaces(buf, src, 0, 0, 0, 0, terrain, lowDetail, null, 0);
            threw = false;
        }
        catch (Throwable ignored) {
            // a failed build is reported through the threw flag
        }
        // A build that threw keeps threw true and counts zero entries, even if some floats were
        // written.
        int entries = threw ? 0 : buf.size / 15;
        boolean layered = false;
        if (src != null && src.classCounts != null) {
            for (int value = 0; value < src.classCounts.length; ++value) {
                int count = src.classCounts[value];
                // Layered only when some class count lies in 1..253; counts of 0 or of 254 and
                // above are skipped.
                if (count <= 0 || count >= 254) continue;
                layered = true;
                break;
            }
        }
        float[] vertices = entries > 0 ? Arrays.copyOf(buf.items, buf.size) : null;
        long buildNanos = System.nanoTime() - t0;
        ModelMeshResult result = new ModelMeshResult(vertices, entries, layered, threw, buildNanos, srcVerts, srcTris, keys, shownVals);
        return gen == this.terrain.revision ? result : null;
    }

    @Override
    public final void fail(int why, Throwable error) {
        // Act only while the cache still maps this model to this task's stamp, so a superseded
        // task cannot remove a newer request; reason code 1 is neither counted nor logged.
        if (ModelMeshCache.meshesByKey.get(this.mesh) == this.cacheKey) {
            ModelMeshCache.meshesByKey.remove(this.mesh);
            if (why != 1) {
                ++ModelMeshCache.failedCount;
                if (error != null) {
                    System.err.println("[CachedModelMesh] pooled " + StringCodes.getFailureName(why) + ": " + String.valueOf(error));
                }
            }
            ModelMeshCache.logStats();
        }
    }

    @Override
    public final boolean accept(Object payload) {
        ModelMeshResult result = (ModelMeshResult)payload;
        Model model = this.mesh;
        CacheStamp stamp = this.cacheKey;
        // Identity check on the stamp: a newer request replaces it and this result is ignored;
        // removing the mapping right after leaves nothing for a later accept or fail of this
        // stamp.
        if (ModelMeshCache.meshesByKey.get(model) != stamp) {
            return false;
        }
        ModelMeshCache.meshesByKey.remove(model);
        long t0 = System.nanoTime();
        TerrainAtlas atlas = BufferFactory.atlas;
        // Reject when build returned null or the ready flag or atlas generation moved since the
        // stamp was taken.
        if (result == null || stamp.enabled != TextureBitmaps.readyFlag || stamp.generation != atlas.generation.get()) {
            ++ModelMeshCache.failedCount;
            return false;
        }
        int[] shownKeys = TerrainMeshBuilder.getVisibleIndices(model, TextureBitmaps.readyFlag);
        int[] mapKeys = ModelMeshCache.mapIds(atlas, shownKeys);
        // Recompute visible and mapped keys now; if they differ from those captured for the build,
        // the vertices describe stale state and are dropped.
        if (!Arrays.equals(result.keysA != null ? result.keysA : new int[0], shownKeys) || !Arrays.equals(result.keysB, mapKeys)) {
            ++ModelMeshCache.failedCount;
            return false;
        }
        ModelMeshCache.buildNanos += result.buildNanos;
        long key = model.id;
        if (result.entryCount > 0 && result.vertices != null) {
            ModelMeshCache.pendingKeys.remove(key);
            // Upload into a fresh buffer marked not ready, then swap it into entries; the replaced
            // mesh is released unless missing, the sentinel, or this same buffer.
            MeshBuffer mesh = BufferFactory.allocMesh(result.entryCount);
            mesh.load(result.vertices, result.vertices.length);
            mesh.ready = false;
            ModelMeshCache entry = new ModelMeshCache(mesh, result.entryCount, result.keysA, result.keysB, result.vertexCount, result.triangleCount, stamp.enabled);
            entry.lastUsed = System.currentTimeMillis();
            ModelMeshCache prior = (ModelMeshCache) ModelMeshCache.entries.put(key, entry);
            if (!(prior == null || prior == ModelMeshCache.SENTINEL || prior.mesh == null || prior.mesh == mesh)) {
                BufferFactory.releaseMesh(prior.mesh);
            }
            ++ModelMeshCache.installedCount;
            ModelMeshCache.uploadNanos = StringCodes.elapsedSince(t0, ModelMeshCache.uploadNanos);
            ModelMeshCache.logStats();
            return true;
        }
        AttemptMap attempts = ModelMeshCache.pendingKeys;
        Integer raw = (Integer) attempts.get(key);
        int next = (raw == null ? 0 : raw) + 1;
        // A source with vertices and triangles, or a build that threw, is never marked empty: the
        // count caps at 16, and the log fires once when a run reaches 16, since the next try
        // computes 17.
        boolean validShape = result.vertexCount > 0 && result.triangleCount > 0;
        if (validShape || result.failed) {
            attempts.put(key, Math.min(next, 16));
            ++ModelMeshCache.emptyCount;
            if (next == 16) {
                System.out.println("[CachedModelMesh] retrying valid source after 16 empty async tries: verts=" + result.vertexCount + " tris=" + result.triangleCount + " threw=" + result.failed);
            }
            return false;
        }
        // A truly empty source gets 16 tries: with 15 stored, next is 16, so the count is dropped
        // and SENTINEL stored in entries.
        if (next < 16) {
            attempts.put(key, next);
            ++ModelMeshCache.emptyCount;
        } else {
            attempts.remove(key);
            ModelMeshCache.entries.put(key, ModelMeshCache.SENTINEL);
            ++ModelMeshCache.emptyCount;
            System.out.println("[CachedModelMesh] EMPTY after 16 async tries: verts=" + result.vertexCount + " tris=" + result.triangleCount + " threw=" + result.failed);
        }
        return false;
    }
}
