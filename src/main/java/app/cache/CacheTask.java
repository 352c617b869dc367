/*
 * Wraps a runnable as a priority task whose completion decrements the cache's active-task count,
 * resets the cache and wakes waiters.
 */
package app.cache;

public final class CacheTask
extends PriorityTask {
    public final DiskCache cache;

    public CacheTask(DiskCache diskCache, Runnable runnable, boolean urgent) {
        super(runnable, urgent, false);
        this.cache = diskCache;
    }

    @Override
    public void done() {
        this.cache.activeTasks.decrementAndGet();
        this.cache.reset();
        this.cache.manager.wakeWaiters();
    }
}
