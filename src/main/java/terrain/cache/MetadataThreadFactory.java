/*
 * Supplies threads to an executor: each wraps its runnable in TaskRunner with the
 * argument 10 and is added to the shared set before it is returned.
 */
package terrain.cache;

import app.runtime.TaskRunner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

/**
 * Creates daemon metadata threads and records each one in the shared thread set.
 */
public final class MetadataThreadFactory implements ThreadFactory {

    public final ConcurrentHashMap.KeySetView<Thread, Boolean> threads;

    public MetadataThreadFactory(ConcurrentHashMap.KeySetView<Thread, Boolean> threads) {
        this.threads = threads;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(new TaskRunner(10, runnable), "ObmedexFUP-metadata");
        // Daemon status means these threads never keep the JVM from exiting.
        thread.setDaemon(true);
        threads.add(thread);
        return thread;
    }
}
