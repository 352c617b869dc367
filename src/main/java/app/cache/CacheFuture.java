/*
 * Runs a LoadShardCallable as a FutureTask; on any completion it removes its key from the cache's
 * pendingLoads, but only while that key still maps to this future.
 */
package app.cache;

import java.util.concurrent.FutureTask;

public final class CacheFuture extends FutureTask {
    public final GenerationCache cache;
    public final String key;

    public CacheFuture(GenerationCache cache, LoadShardCallable task, String key) {
        super(task);
        this.cache = cache;
        this.key = key;
    }

    @Override
    public void done() {
        cache.pendingLoads.remove(key, this);
    }
}
