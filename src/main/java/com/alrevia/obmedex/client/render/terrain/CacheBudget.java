/*
 * The eviction budget of a mesh cache, worked out by TerrainRenderer2.computeCacheBudget from the
 * entry count and the heap: the free heap, whether the cache is over its entry target or the heap
 * is tight, how long an idle mesh may stay and how many meshes one pass may evict.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class CacheBudget {
    public final long freeBytes;
    public final boolean overTarget;
    public final boolean memoryPressure;
    public final long maxIdleMillis;
    public final int evictionLimit;

    public CacheBudget(long freeBytes, boolean overTarget, boolean memoryPressure, long maxIdleMillis, int evictionLimit) {
        this.freeBytes = freeBytes;
        this.overTarget = overTarget;
        this.memoryPressure = memoryPressure;
        this.maxIdleMillis = maxIdleMillis;
        this.evictionLimit = evictionLimit;
    }
}
