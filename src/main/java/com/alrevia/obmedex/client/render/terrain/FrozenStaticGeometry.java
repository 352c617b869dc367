/*
 * Snapshots a model's terrain output as bytes, built once through TerrainMeshBuilder after
 * capture reserves an estimated size from DirectBufferBudget. capture returns null for unsuitable
 * models, a denied reservation or a failed build. The constructor records the hook, config and
 * table state it was built under; isValid compares that with the current globals, and write
 * refuses to emit bytes once they differ.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.loop.TextureRaster;
import app.encoding.SessionStore;
import app.journal.GameClient;
import app.journal.ModelData;
import definitions.ModelTable;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;

/** Immutable static terrain bytes, frozen once and reserved against a memory budget. */
public final class FrozenStaticGeometry {
    public final boolean simple;
    public final StaticModelCopy model;
    public final byte[] data;
    public final long byteSize;
    public final boolean hasHooks;
    public final long configStamp;
    /**
     * Weak references are compared by identity in isValid and do not keep the captured owner or
     * table alive; once one is collected, get() returns null and validity holds only if the
     * current value is also null.
     */
    public final WeakReference configRef;
    public final WeakReference tableRef;

    public FrozenStaticGeometry(ModelData model, boolean simple, Object owner, long reservedBytes) {
        this.simple = simple;
        hasHooks = GameClient.shadowCascades > 0;
        configStamp = TextureRaster.generation;
        configRef = new WeakReference(TextureRaster.colorTable);
        tableRef = new WeakReference(ModelTable.entries);
        this.model = new StaticModelCopy(model, owner);
        SessionStore store = new SessionStore(6);
        TerrainMeshBuilder.writeTerrain(store, this.model, simple);
        data = store.toByteArray();
        byteSize = reservedBytes;
        // Checking again after the write catches globals that changed during capture; capture
        // turns this exception into null.
        if (!isValid()) throw new IllegalStateException("static geometry dependencies changed during capture");
        TerrainMeshBuilder.buildCount.incrementAndGet();
    }

    public static FrozenStaticGeometry capture(ModelData model, boolean simple) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return null;
        if (model.forceDraw || model.bakedCarrier != null || model.hasOverlays()
                || model.hasAttachments() || model.hasFaceInfo() || model.faceGroupIndex != null) {
            return null;
        }
        // 4096 plus 16 bytes per vertex and per triangle, so 100 vertices and 50 triangles give
        // 6496; each present array then adds 32 bytes plus its element sizes.
        long bytes = 4096L + model.vertexCount * 16L + model.triangleCount * 16L;
        int[][] arrays = {
                model.faceVertexA, model.faceVertexB, model.faceVertexC,
                model.attrA, model.altTypesA, model.altTypesB, model.altTypesC,
                model.vertexGroups, model.faceAlphas, model.attrD, model.boneLinks,
                model.boneWeights, model.attrE, model.attrF, model.attrG
        };
        for (int[] array : arrays) if (array != null) bytes += 32L + array.length * 4L;
        if (model.faceTypes != null) bytes += model.faceTypes.length + 32L;
        if (model.faceTransforms != null) {
            bytes += 32L + model.faceTransforms.length * 8L;
            for (float[] group : model.faceTransforms)
                if (group != null) bytes += 32L + group.length * 4L;
        }
        Object owner = new Object();
        if (!DirectBufferBudget.reserve(owner, bytes, bytes)) return null;
        try { return new FrozenStaticGeometry(model, simple, owner, bytes); }
        catch (RuntimeException e) { return null; }
    }

    public void write(SessionStore store, boolean current) {
        // Fails if the caller's mode differs from the captured one or any dependency changed;
        // otherwise writes the length, or -1 for no data, then feeds the bytes to the store's
        // digest.
        if (current != simple || !isValid()) throw new IllegalStateException("stale frozen static geometry");
        store.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            store.flush();
            ((MessageDigest) store.digest).update(data);
        }
    }

    public long getByteSize() { return byteSize; }

    public boolean isValid() {
        return simple == TextureRaster.highDetail && hasHooks == (GameClient.shadowCascades > 0)
                && configStamp == TextureRaster.generation
                && configRef.get() == TextureRaster.colorTable
                && tableRef.get() == ModelTable.entries;
    }
}
