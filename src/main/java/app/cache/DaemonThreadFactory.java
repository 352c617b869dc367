/*
 * Makes daemon threads, so they never keep the JVM alive. Each thread runs its runnable inside a
 * DispatchRunnable of kind 8, and every thread created is recorded in the shared key set passed
 * in.
 */
package app.cache;

import app.tasks.DispatchRunnable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public final ConcurrentHashMap.KeySetView threads;

    public DaemonThreadFactory(ConcurrentHashMap.KeySetView threads) {
        this.threads = threads;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(new DispatchRunnable(8, runnable), "ObmedexFUP-metadata");
        thread.setDaemon(true);
        this.threads.add(thread);
        return thread;
    }
}
