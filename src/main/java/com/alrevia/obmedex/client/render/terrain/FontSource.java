package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;

import java.util.Arrays;

/**
 * {@link AbstractTaggedRecord} that builds the vertex data of a static area off the
 * GL thread and hands the result to {@link StaticAreaMesh}; failures and
 * stale results clear the in-flight entry and invalidate the area's node.
 */
public final class FontSource extends AbstractTaggedRecord {
    public final BuildSnapshot cache;
    public final PendingBuild request;

    public FontSource(BuildSnapshot cache, long ttlMs, BuildSnapshot cache2, PendingBuild request) {
        // The superclass receives cache, while build reads the cache2 argument.
        super(cache, "MODEL_AREA");
        this.cache = cache2;
        this.request = request;
    }

    @Override
    public final Object createValue() {
        BuildSnapshot area = this.cache;
        long start = System.nanoTime();
        // Returning null here makes matches count the result as missing and invalidate the area.
        if (!StaticAreaMesh.allReady(area.sources)) {
            return null;
        }
        // Captured before any work; installResult drops the result if the atlas moved on.
        Generation atlas = TerrainAtlas.wallFirstAtlas;
        long generation = atlas.generation.get();
        long materials = 0L;
        for (AreaCell cell : area.sources) {
            materials += StaticAreaMesh.materialSignature(cell.model, area.highDetail);
        }

        // Encoded geometry lets an unchanged area keep its current mesh.
        byte[] hiBefore = null;
        try {
            // An encoding failure only rules out reuse; the full build still runs.
            hiBefore = StaticAreaMesh.serializeGeometry(area);
        } catch (RuntimeException ignored) {
        }
        StaticAreaMesh mesh = area.reuse;
        if (hiBefore != null && mesh != null && mesh.lastTouchStamp < 0L && !mesh.geometryDirty && !mesh.bufferDirty
                && mesh.builtSourceCount == area.sources.length && Arrays.equals(hiBefore, mesh.keyBytes)) {
            WidgetSlot reused = new WidgetSlot(area, null, mesh.vertexCount, area.sources.length, mesh.layerInfo,
                    generation, materials, hiBefore, System.nanoTime() - start);
            reused.reusedMesh = mesh;
            return reused;
        }

        // Layer handles are read from this capture, not from the live atlas, while the build runs.
        StaticMeshTextureBinding binding = area.layers == null ? null : new StaticMeshTextureBinding(atlas, area.layers);
        int triangles = 0;
        for (AreaCell cell : area.sources) {
            triangles += Math.max(0, cell.triangleCount);
        }
        // 100 triangles give 300 * 15 = 4500 floats; the minimum is 64 * 15 = 960.
        FloatArray collector = new FloatArray(Math.max(64, triangles * 3) * 15);
        int builtSlots = 0;
        for (AreaCell cell : area.sources) {
            int beforeLen = collector.size;
            try {
                // Cells are placed relative to the area origin, which is where the packed entry draws.
                TerrainMeshBuilder.renderTerrainFull(collector, cell.model, cell.fineX - area.pixelX, cell.gridHeight,
                        cell.fineY - area.pixelY, 0, atlas, binding, area.highDetail, null, 0);
                builtSlots++;
            } catch (RuntimeException error) {
                // Drop whatever the failed cell wrote.
                collector.size = beforeLen;
            }
        }

        // 15 floats per vertex, packed into 48-byte records for the upload. With none, the
        // vertices are null.
        int size = collector.size;
        int vertexCount = size / 15;
        byte[] verts = vertexCount > 0 ? TerrainAtlas.packInterleavedVertices(size, collector.items) : null;
        return new WidgetSlot(area, verts, vertexCount, builtSlots, binding, generation, materials, hiBefore,
                System.nanoTime() - start);
    }

    @Override
    public final void onFailure(int reason, Throwable error) {
        PendingBuild request = this.request;
        synchronized (StaticAreaMesh.lock) {
            // A superseded job leaves the pending map and the counters alone.
            if (StaticAreaMesh.pendingBuilds.get(request.key) != request) {
                return; // a newer request owns this key
            }
            StaticAreaMesh.pendingBuilds.remove(request.key);
            SceneNode current = (SceneNode) StaticAreaMesh.areaMap.get(request.key);
            if (current == request.node) {
                current.invalidate();
            }
            // Reason 1, a cancel, is neither counted nor logged as a failure.
            if (reason != 1) {
                StaticAreaMesh.asyncFailedCount++;
                if (error != null)
                    System.err.println("[StaticAreaMesh] pooled failure " + reason + " key=" + request.key + ": " + error);
            }
        }
        // Logged after the lock is released.
        StaticAreaMesh.logStats();
    }

    @Override
    public final boolean matches(Object result) {
        WidgetSlot built = (WidgetSlot) result;

        PendingBuild request = this.request;
        long uploadStart = System.nanoTime();
        boolean refreshed = false;
        synchronized (StaticAreaMesh.lock) {
            if (StaticAreaMesh.pendingBuilds.get(request.key) != request) {
                return false;
            }
            StaticAreaMesh.pendingBuilds.remove(request.key);
            // Both key and signature must match the request, or the result is treated as stale.
            if (built != null && built.key == request.key && built.signature == request.signature) {
                StaticAreaMesh.buildNanos += built.buildNanos;
                refreshed = StaticAreaMesh.installResult(request, built);
            } else {
                // Missing or stale result: the area rebuilds if it is still the live one.
                SceneNode current = (SceneNode) StaticAreaMesh.areaMap.get(request.key);
                if (current == request.node) {
                    current.invalidate();
                } else {
                    // The node was replaced, so the result is counted as orphaned.
                    StaticAreaMesh.orphanDroppedCount++;
                }
                StaticAreaMesh.asyncFailedCount++;
            }
            StaticAreaMesh.releaseRetired();
        }
        // Upload time is recorded only when the mesh was refreshed.
        if (refreshed)
            StaticAreaMesh.uploadNanos += System.nanoTime() - uploadStart;
        StaticAreaMesh.logStats();
        return refreshed;
    }
}
