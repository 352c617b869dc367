/*
 * Body of one cache loader thread (WorkerThreadFactory): runs the loader job, then, even when the
 * job throws, takes the thread out of the manager's loader threads and clears its cancel mark.
 * The same lines are kind 13 of credentials.playservices.tasks.TaskDispatcher, the other build's
 * merged dispatcher.
 */
package app.cache;

import java.util.Set;

public final class LoaderThreadTask implements Runnable {
    public final CacheManager loader;
    public final Runnable job;

    public LoaderThreadTask(CacheManager parent, Runnable job) {
        this.loader = parent;
        this.job = job;
    }

    @Override
    public void run() {
        Set<Thread> threads = loader.loaderThreads;
        try {
            job.run();
        } finally {
            threads.remove(Thread.currentThread());
            CacheNetwork.clearCanceled(Thread.currentThread());
        }
    }
}
