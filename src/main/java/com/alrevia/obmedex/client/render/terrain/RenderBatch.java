/*
 * Mutable batch of draw entries with its own uniform block, tracking the last sort key and a dirty
 * flag.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.render.LightUniforms;

import java.util.ArrayList;

public final class RenderBatch {
    public final ArrayList entries;
    public final LightUniforms buffer;
    public int lastSortKey;
    public boolean dirty;

    public RenderBatch() {
        // lastSortKey starts at Integer.MIN_VALUE, the lowest int, so any other key compares
        // greater.
        this.buffer = new LightUniforms(); this.entries = new ArrayList<>(16); this.lastSortKey = Integer.MIN_VALUE;
    }
}
