/*
 * Performs one batch step on the shared terrain state: it optionally feeds ids to collector,
 * flushes secondary, and uses a before-and-after read of EventBus.state.revision to detect whether
 * that flush changed the terrain, refreshing the builder only then.
 */
package com.alrevia.obmedex.client.render.terrain;

import gfx.IndexCollector;
import tasks.ActivityResultArgs;

import java.util.ArrayList;

/**
 * Feeds ids to the collector (unless {@link #full}), processes the secondary
 * indices, and recomputes the builder's cost and priority when that changed
 * the terrain revision.
 */
public final class Model implements Runnable {
    public final boolean full;
    public final int[] ids;
    public final IndexCollector collector;
    public final ActivityResultArgs args;
    public final IndexCollector secondary;
    public final TerrainChunkBuilder builder;

    public Model(boolean full, int[] ids, IndexCollector collector,
          ActivityResultArgs args, IndexCollector secondary, TerrainChunkBuilder builder) {
        this.full = full;
        this.ids = ids;
        this.collector = collector;
        this.args = args;
        this.secondary = secondary;
        this.builder = builder;
    }

    @Override
    public void run() {
        if (!full) {
            for (int id : ids) {
                collector.add(id);
            }
        }
        TerrainState state = EventBus.state;
        // Snapshot taken before the flush; a change to it afterwards is the only signal that the
        // builder's cost and priority are stale.
        int revision = state.revision;
        TerrainRenderer.flushBatch(secondary);
        if (state.revision != revision) {
            ArrayList slots = builder.slots;
            if (slots != null) {
                // Reset before summing so the cost covers only the current slots; with null slots
                // the old cost stays, though priority is still recomputed.
                builder.totalCost = 0L;
                for (MutableSlot slot : (ArrayList<MutableSlot>) slots) {
                    builder.totalCost += StaticAreaMesh.modelCost(slot.model, builder.detail);
                }
            }
            builder.priority = builder.computePriority();
        }
    }
}
