/*
 * Copies one pooled entry's key, priority, loader and outcome into final fields, together with the
 * caller's slot, so they stay readable after the entry is reset or reused.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class CacheEntrySnapshot {
    public final long key;
    public final int flags;
    public final int slot;
    public final Object result;
    public final Throwable error;
    public final long age;
    public final AbstractTaggedRecord loader;
    public final PooledLoadEntry source;

    public CacheEntrySnapshot(
            PooledLoadEntry entry,
            long now,
            int slot) {
        this.slot = slot;
        source = entry;
        key = entry.key;
        flags = entry.priority;
        loader = entry.loader;
        result = entry.result;
        error = entry.error;
        // The age is clamped at zero; a timestamp of 150 read at now 100 gives 0.
        age = Math.max(0L, now - entry.timestamp);
    }
}
