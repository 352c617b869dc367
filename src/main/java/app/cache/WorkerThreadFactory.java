package app.cache;

import credentials.playservices.tasks.TaskDispatcher;
import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    public final CacheManager loader;

    public WorkerThreadFactory(CacheManager parent) {
        this.loader = parent;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        CacheManager parent = this.loader;
        TaskDispatcher dispatcher = new TaskDispatcher(parent, runnable, 13);
        Thread newThread = CacheManager.lockPool.newThread(dispatcher);
        parent.loaderThreads.add(newThread);
        return newThread;
    }
}
