/*
 * Pairs an array of terrain samples with one timestamp, storing the array reference as given.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TimedBatch {
    public final TerrainSample[] entries;
    public final long timestamp;

    public TimedBatch(TerrainSample[] entries, long timestamp) {
        this.entries = entries;
        this.timestamp = timestamp;
    }
}
