/*
 * Runs one terrain upload step. For a partial update it first adds each index to the removal
 * collector, then flushes the batch through TerrainRenderer. If the atlas revision moved during
 * the flush, it recomputes the snapshot's total cost and checksum.
 */
package com.alrevia.obmedex.client.render.terrain;

import batch.BufferSet;
import engine.IndexCollector;

import java.util.ArrayList;

/**
 * Records removed indices, flushes the collected batch and recomputes the snapshot
 * cost when the atlas revision changed during the flush.
 */
public final class ChunkUploadTask implements Runnable {
    public final boolean fullRebuild;
    public final int[] uploadIndices;
    public final IndexCollector target;
    public final BufferSet buffers;
    public final IndexCollector sink;
    public final CellSnapshot cache;

    public ChunkUploadTask(
            boolean fullRebuild,
            int[] uploadIndices,
            IndexCollector target,
            BufferSet buffers,
            IndexCollector sink,
            CellSnapshot cache
    ) {
        this.fullRebuild = fullRebuild;
        this.uploadIndices = uploadIndices;
        this.target = target;
        this.buffers = buffers;
        this.sink = sink;
        this.cache = cache;
    }

    @Override
    public void run() {
        boolean full = fullRebuild;
        int[] indices = uploadIndices;
        IndexCollector removals = target;
        IndexCollector collector = sink;
        CellSnapshot cache = this.cache;
        // A full rebuild records no removals.
        if (!full) {
            for (int sectionIndex : indices) {
                removals.add(sectionIndex);
            }
        }
        Generation atlas = TerrainAtlas.atlasState;
        // The revision is captured before the flush, so a change made by flushBatch can be
        // detected afterwards.
        int revision = atlas.revision;
        TerrainRenderer.flushBatch(collector);
        if (atlas.revision != revision) {
            ArrayList cells = cache.cells;
            // totalCost becomes the sum of hashSceneKey over every cell using the snapshot's seed.
            // With no cell list the old cost is kept, but the checksum is still recomputed.
            if (cells != null) {
                cache.totalCost = 0;
                for (SceneCell cell : (ArrayList<SceneCell>) cells) {
                    cache.totalCost += StaticAreaMesh.hashSceneKey(cell.key, cache.seed);
                }
            }
            cache.checksum = cache.computeChecksum();
        }
    }
}
