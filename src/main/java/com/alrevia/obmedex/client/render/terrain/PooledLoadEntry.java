/*
 * Holds the mutable state of one pooled load, shared between the pool and its loading task. The
 * task moves state from 3 to 4 and then to 5 with result or 6 with error. The pool can detach or
 * recycle the entry at any time, and a stale task detects this through generation.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.concurrent.Future;

/**
 * Pooled loader entry. The fields are non-final so the object can be recycled through {@link #reset()};
 * the loading task checks and updates the state while holding {@link RenderStats#lock}.
 */
public final class PooledLoadEntry {
    public long key;
    public int priority;
    public AbstractTaggedRecord loader;
    public Object pendingValue;
    public int state;
    public Object result;
    public Throwable error;
    @SuppressWarnings("rawtypes")
    public Future future;
    public long timestamp;
    /**
     * The volatile modifier lets other threads see a change to this flag without taking the
     * monitor.
     */
    public volatile boolean cancelled;
    public boolean inUse;
    public Generation owner;
    public long lastUsed;
    public int slotIndex;
    public TerrainChunkState node;
    public long generation;

    /**
     * Restores state 1, priority 6 and slotIndex Integer.MIN_VALUE and clears every reference.
     * generation is not touched here.
     */
    public final void reset() {
        key = 0;
        priority = 6;
        loader = null;
        pendingValue = null;
        state = 1;
        result = null;
        error = null;
        future = null;
        timestamp = 0;
        cancelled = false;
        inUse = false;
        owner = null;
        lastUsed = 0;
        slotIndex = Integer.MIN_VALUE;
        node = null;
    }
}
