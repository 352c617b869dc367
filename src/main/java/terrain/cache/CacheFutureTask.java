/*
 * Runs a MetadataLoadTask as a future and, once it completes, drops its own key from the cache's
 * in-flight map.
 */
package terrain.cache;

import java.util.concurrent.FutureTask;

@SuppressWarnings("rawtypes")
public final class CacheFutureTask extends FutureTask {

    public final TerrainCache cache;
    public final String key;

    public CacheFutureTask(TerrainCache cache, MetadataLoadTask task, String key) {
        super(task);
        this.cache = cache;
        this.key = key;
    }

    @Override
    public final void done() {
        // The two-argument remove only deletes the mapping if it still points to this task, so a
        // newer future stored under the same key is kept.
        cache.inFlight.remove(key, this);
    }
}
