/*
 * Creates worker threads for the loader: each runnable is wrapped in a LoaderThreadTask, the
 * thread comes from the shared lockPool factory, and the new thread is added to loaderThreads
 * before it is returned.
 */
package app.cache;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    public final CacheManager loader;

    public WorkerThreadFactory(CacheManager parent) {
        this.loader = parent;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        CacheManager parent = this.loader;
        LoaderThreadTask dispatcher = new LoaderThreadTask(parent, runnable);
        Thread newThread = CacheManager.lockPool.newThread(dispatcher);
        parent.loaderThreads.add(newThread);
        return newThread;
    }
}
