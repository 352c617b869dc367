/*
 * Holds one loader slot's key, job, future, timing and request data; BatchRenderer changes it
 * under its lock and returns it to free phase 1 with reset.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.concurrent.Future;

/**
 * Mutable slot for one asynchronous model-loader task.
 */
public final class ModelLoadSlot {

    public long key;

    public int state;

    public ModelLoadJob job;

    public Object result;

    public int phase;

    public Object owner;

    public Throwable error;

    public Future future;

    public long startedAt;

    /**
     * volatile because sweep reads it after releasing the lock.
     */
    public volatile boolean cancelled;

    public boolean pinned;

    public TerrainAtlas request;

    public long variant;

    public int lod;

    public TileSlot task;

    /**
     * Not cleared by reset, so it keeps rising across reuses of the slot.
     */
    public long generation;

    public final void reset() {
        key = 0L;
        state = 6;
        job = null;
        result = null;
        phase = 1;
        owner = null;
        error = null;
        future = null;
        startedAt = 0L;
        cancelled = false;
        pinned = false;
        request = null;
        variant = 0L;
        lod = Integer.MIN_VALUE;
        task = null;
    }
}
