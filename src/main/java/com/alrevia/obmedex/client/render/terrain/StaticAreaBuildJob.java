package com.alrevia.obmedex.client.render.terrain;

import client.SceneModel;
import app.passkey.StringCodes;
import gfx.VertexWriter;

import java.util.Arrays;

/**
 * {@link ModelLoadJob} that builds the vertex data of a static area off the
 * GL thread and hands the result to {@link StaticAreaMesh}; failures and
 * stale results clear the in-flight entry and requeue the area.
 */
public final class StaticAreaBuildJob extends ModelLoadJob {
    public final StaticArea cache;
    public final ChunkRequest request;

    public StaticAreaBuildJob(StaticArea cache, long ttlMs, StaticArea cache2, ChunkRequest request) {
        // The superclass receives cache, while build reads the cache2 argument.
        super(cache, "MODEL_AREA");
        this.cache = cache2;
        this.request = request;
    }

    @Override
    public final Object build() {
        StaticArea area = this.cache;
        long start = System.nanoTime();
        // Returning null here makes onComplete count the result as missing and requeue the area.
        if (!StaticAreaMesh.allSettled(area.slots)) {
            return null;
        }
        // Captured before any work; a different revision at the end discards the result.
        int revision = EventBus.state.revision;

        // Encoded geometry lets an unchanged area keep its current mesh.
        byte[] hiBefore = null;
        try {
            // An encoding failure only rules out reuse; the full build still runs.
            hiBefore = StaticAreaMesh.encodeGeometry(area);
        } catch (RuntimeException ignored) {
        }
        StaticAreaMesh mesh = area.mesh;
        if (hiBefore != null && mesh != null && !mesh.released && !mesh.stale && mesh.revision == area.revision) {
            int slotCount = mesh.slotCount;
            if (slotCount == area.slots.length && mesh.builtSlotCount == slotCount
                    && Arrays.equals(hiBefore, mesh.encodedGeometry)
                    && revision == EventBus.state.revision && StaticAreaMesh.allSettled(area.slots)) {
                TerrainChunk2 reused = new TerrainChunk2(area, null, mesh.triangleCount,
                        area.slots.length, System.nanoTime() - start);
                reused.encodedGeometry = hiBefore;
                reused.reusedMesh = mesh;
                return reused;
            }
        }

        // 100 estimated faces give 300 * 15 = 4500 floats; the minimum is 64 * 15 = 960.
        VertexWriter collector = new VertexWriter(Math.max(64, area.estimatedFaces * 3) * 15);
        int builtSlots = 0;
        for (int slotIndex = 0; slotIndex < area.slots.length; slotIndex++) {
            MutableSlot tile = area.slots[slotIndex];
            if (tile == null) continue;
            SceneModel scene = tile.model;
            if (scene == null) continue;
            int beforeLen = collector.size;
            try {
                GeometryCache.emitFaces(collector, scene,
                        tile.worldX - area.originX, tile.height,
                        tile.worldZ - area.originZ, tile.orientation,
                        EventBus.state, area.settings, null, tile.variant);
                // A slot counts as built if it wrote data or its model is fully opaque.
                if (collector.size > beforeLen || GeometryCache.isFullyOpaque(tile.model)) {
                    builtSlots++;
                }
            } catch (Throwable error) {
                // Drop whatever the failed slot wrote.
                collector.size = beforeLen;
            }
        }

        // 15 floats per triangle; trim the buffer to the written length.
        int size = collector.size;
        // 45 floats give 3 triangles. With none, the vertices are null.
        int meshTricount = size / 15;
        float[] verts;
        if (meshTricount > 0) {
            verts = collector.data;
            if (size != verts.length) {
                float[] trimmed = new float[size];
                System.arraycopy(verts, 0, trimmed, 0, size);
                verts = trimmed;
            }
        } else {
            verts = null;
        }

        // Discard the build if the terrain changed while it ran.
        if (revision == EventBus.state.revision && StaticAreaMesh.allSettled(area.slots)) {
            TerrainChunk2 built = new TerrainChunk2(area, verts, meshTricount,
                    builtSlots, System.nanoTime() - start);
            // Stores the geometry encoded before the build, so the next build can compare against
            // it.
            built.encodedGeometry = hiBefore;
            return built;
        }
        return null;
    }

    @Override
    public final void onFailure(int reason, Throwable error) {
        ChunkRequest request = this.request;
        synchronized (StaticAreaMesh.LOCK) {
            // A superseded job leaves the queue and the counters alone.
            if (StaticAreaMesh.inFlight.get(request.key) != request) {
                return; // a newer request owns this key
            }
            StaticAreaMesh.inFlight.remove(request.key);
            TerrainArea current = (TerrainArea) StaticAreaMesh.areaBuckets.get(request.key);
            if (current == request.area) {
                current.dirty = true;
                // The key is queued at most once.
                if (!request.suppressRequeue && !StaticAreaMesh.rebuildQueue.contains(request.key))
                    StaticAreaMesh.rebuildQueue.add(request.key);
            }
            // Reason 1 is neither counted nor logged as a failure.
            if (reason != 1) {
                StaticAreaMesh.asyncFailedCount++;
                if (error != null)
                    System.err.println("[StaticAreaMesh] pooled " + StringCodes.getFailureName(reason) + " key=" + request.key + ": " + error);
            }
        }
        // Logged after the lock is released.
        StaticAreaMesh.logStatus();
    }

    @Override
    public final boolean onComplete(Object result) {
        TerrainChunk2 built = (TerrainChunk2) result;

        ChunkRequest request = this.request;
        long uploadStart = System.nanoTime();
        boolean refreshed = false;
        synchronized (StaticAreaMesh.LOCK) {
            if (StaticAreaMesh.inFlight.get(request.key) != request) {
                return false;
            }
            StaticAreaMesh.inFlight.remove(request.key);
            // Both key and revision must match the request, or the result is treated as stale.
            if (built != null && built.key == request.key && built.revision == request.revision) {
                StaticAreaMesh.buildNanos += built.buildNanos;
                refreshed = StaticAreaMesh.tryReuseGeometry(request, built);
            } else {
                // Missing or stale result: requeue the area if it is still the live one.
                TerrainArea current = (TerrainArea) StaticAreaMesh.areaBuckets.get(request.key);
                if (current == request.area) {
                    current.dirty = true;
                    if (!request.suppressRequeue && !StaticAreaMesh.rebuildQueue.contains(request.key))
                        StaticAreaMesh.rebuildQueue.add(request.key);
                } else {
                    // The area was replaced, so it is counted as orphaned and not requeued.
                    StaticAreaMesh.orphanDroppedCount++;
                }
                StaticAreaMesh.asyncFailedCount++;
            }
            StaticAreaMesh.pruneRetired();
        }
        // Upload time is recorded only when the mesh was refreshed.
        if (refreshed)
            StaticAreaMesh.uploadNanos = StringCodes.elapsedSince(uploadStart, StaticAreaMesh.uploadNanos);
        StaticAreaMesh.logStatus();
        return refreshed;
    }
}
