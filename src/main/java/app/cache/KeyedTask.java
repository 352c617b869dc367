package app.cache;

import java.util.concurrent.FutureTask;

/**
 * The shared download of one cache key. Once it is done it leaves LegacyCache.inFlight, so a
 * later request for the key fetches again.
 */
public final class KeyedTask extends FutureTask {
    public final String key;

    public KeyedTask(FetchTask task, String key) {
        super(task);
        this.key = key;
    }

    @Override
    public void done() {
        LegacyCache.inFlight.remove(key, this);
    }
}
