/*
 * Runs one terrain upload step. For a partial update it first adds each index to the removal
 * collector, then flushes the batch through TerrainRenderer. If the atlas revision moved during
 * the flush, it recomputes the snapshot's material sum and signature.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.utils.IntSet;
import scene.ActivityResultArgs;

import java.util.ArrayList;

/**
 * Records removed indices, flushes the collected batch and recomputes the snapshot
 * material sum when the atlas revision changed during the flush.
 */
public final class ChunkUploadTask implements Runnable {
    public final boolean fullRebuild;
    public final int[] uploadIndices;
    public final IntSet target;
    public final ActivityResultArgs buffers;
    public final IntSet sink;
    public final AreaSnapshot cache;

    public ChunkUploadTask(
            boolean fullRebuild,
            int[] uploadIndices,
            IntSet target,
            ActivityResultArgs buffers,
            IntSet sink,
            AreaSnapshot cache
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
        IntSet removals = target;
        IntSet collector = sink;
        AreaSnapshot cache = this.cache;
        // A full rebuild records no removals.
        if (!full) {
            for (int sectionIndex : indices) {
                removals.add(sectionIndex);
            }
        }
        Generation atlas = TerrainAtlas.wallFirstAtlas;
        // The revision is captured before the flush, so a change made by flushBatch can be
        // detected afterwards.
        int revision = atlas.revision;
        TerrainRenderer.flushBatch(collector);
        if (atlas.revision != revision) {
            ArrayList cells = cache.sources;
            // geometrySum becomes the sum of every cell's material signature at the snapshot's detail.
            // With no cell list the old sum is kept, but the signature is still recomputed.
            if (cells != null) {
                cache.geometrySum = 0;
                for (AreaCell cell : (ArrayList<AreaCell>) cells) {
                    cache.geometrySum += StaticAreaMesh.materialSignature(cell.model, cache.highDetail);
                }
            }
            cache.signature = cache.computeHash();
        }
    }
}
