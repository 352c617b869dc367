/*
 * Wraps a task so that it can be cancelled either before it starts or while it runs, and drops its
 * key from the pending set and itself from the owner's active fetches once it ends. The run method
 * claims the current thread as worker under both monitors, or unregisters and returns if the task
 * is already unregistered, cancelled or the owner is closing. The cancel method sets the flag and
 * then either signals the running worker through CacheNetwork or unregisters the queued task and
 * pulls it from the fetch executor. Both take this.lock first and the owner's monitor second.
 */
package app.loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import app.cache.CacheNetwork;

/**
 * Cancellable wrapper around a task run for a key. Cancelling a running task
 * goes through CacheNetwork.cancelOwner on its worker thread; a task that has
 * not started yet is unregistered and removed from the fetch executor.
 */
public final class CancellableTask implements Runnable {
    public final SpriteCache owner;
    public final Runnable task;
    public final String key;
    public boolean cancelled;
    public boolean unregistered;
    public Thread worker;
    public final Object lock = new Object();

    public CancellableTask(SpriteCache owner, String key, Runnable task) {
        this.owner = owner;
        this.key = key;
        this.task = task;
    }

    public static Thread getThread(CancellableTask task) { return task.worker; }

    @Override
    public final void run() {
        synchronized (this.lock) {
            synchronized (this.owner) {
                if (this.unregistered || this.cancelled || this.owner.closing) {
                    this.unregister();
                    return;
                }
                // The worker is published only while both monitors are held, so cancel sees either
                // null (not started) or the thread that is actually running the task.
                this.worker = Thread.currentThread();
            }
        }
        try {
            this.task.run();
        } finally {
            // Taking the lock here makes the cleanup wait while a cancel is signalling this
            // worker.
            synchronized (this.lock) {
                CacheNetwork.clearCanceled(Thread.currentThread());
                if (this.cancelled) {
                    // clear any interrupt left by a cancel
                    Thread.interrupted();
                }
                synchronized (this.owner) {
                    this.worker = null;
                    this.unregister();
                }
            }
        }
    }

    public final void unregister() {
        // The flag makes repeated calls from run, cancel or releaseTask act only once.
        if (this.unregistered) {
            return;
        }
        this.unregistered = true;
        SpriteCache.pendingKeys.remove(this.key);
        this.owner.activeFetches.remove(this);
        // The caller must hold the owner's monitor for notifyAll, as run and cancel do.
        this.owner.notifyAll();
    }

    public static void cancel(CancellableTask task) {
        synchronized (task.lock) {
            Thread worker;
            synchronized (task.owner) {
                task.cancelled = true;
                worker = task.worker;
                if (worker == null) {
                    task.unregister();
                }
            }
            if (worker != null) {
                CacheNetwork.cancelOwner(worker);
            } else {
                ExecutorService fetchExecutor = SpriteCache.fetchExecutor;
                if (fetchExecutor instanceof ThreadPoolExecutor) {
                    ((ThreadPoolExecutor) fetchExecutor).remove(task);
                }
            }
        }
    }

    public static void releaseTask(CancellableTask task) {
        task.unregister();
    }
}
