/*
 * Runs a socket pool's loop on the current thread and, however the loop ends, removes that thread
 * from the loader's socketThreads set.
 */
package app.cache;

import app.cache2.CacheSocketPool;
import java.util.Set;

public final class ThreadRunner implements Runnable {
    public final CacheManager loader;
    public final CacheSocketPool task;

    public ThreadRunner(CacheManager parent, CacheSocketPool socketPool) {
        this.loader = parent;
        this.task = socketPool;
    }

    @Override
    public void run() {
        CacheSocketPool task = this.task;
        Set set = loader.socketThreads;
        try {
            task.run();
        } finally {
            set.remove(Thread.currentThread());
        }
    }
}
