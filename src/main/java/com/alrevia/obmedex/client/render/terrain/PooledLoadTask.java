/*
 * Loads one pooled entry's value on the calling thread and records the outcome back on the entry.
 * Every read or write of the entry's state happens under pool.lock, but the loader itself runs
 * without the lock. That is why the entry is checked once before loading and again afterwards. The
 * state goes from 3 to 4 when the task claims the entry, then to 5 with a result or to 6 with an
 * error.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * Runs the loader of a pooled entry. The entry must still be registered under the key, carry the same
 * generation and be in state 3; otherwise the task is cancelled. The outcome is stored only if the entry
 * is still unchanged when loading ends.
 */
public final class PooledLoadTask implements Callable<Object> {
    public final RenderStats pool;
    public final long key;
    public final PooledLoadEntry entry;
    public final long stamp;
    public final AbstractTaggedRecord loader;

    public PooledLoadTask(RenderStats pool, long key, PooledLoadEntry entry, long stamp,
            AbstractTaggedRecord loader) {
        this.pool = pool;
        this.key = key;
        this.entry = entry;
        this.stamp = stamp;
        this.loader = loader;
    }

    @Override
    public Object call() {
        synchronized (pool.lock) {
            if (pool.jobs.get(key) != entry || entry.generation != stamp
                    || entry.state != 3) {
                throw new CancellationException("Pooled model-loader key released before execution: " + key);
            }
            // Claiming the entry inside the same lock as the check makes check-and-claim atomic,
            // so two tasks cannot both start the same entry.
            entry.state = 4;
        }
        try {
            // No lock is held here, so the pool may release or recycle the entry meanwhile; the
            // re-check below guards against that.
            Object result = loader.createValue();
            synchronized (pool.lock) {
                if (pool.jobs.get(key) == entry && entry.generation == stamp
                        && entry.state == 4) {
                    entry.result = result;
                    entry.state = 5;
                }
            }
            // The result is returned even when it was not stored, so whoever waits on the future
            // still gets it.
            return result;
        } catch (Exception exception) {
            synchronized (pool.lock) {
                if (pool.jobs.get(key) == entry && entry.generation == stamp
                        && entry.state == 4) {
                    entry.error = exception;
                    entry.state = 6;
                }
            }
            throw exception;
        } catch (Error error) {
            synchronized (pool.lock) {
                if (pool.jobs.get(key) == entry && entry.generation == stamp
                        && entry.state == 4) {
                    entry.error = error;
                    entry.state = 6;
                }
            }
            throw error;
        }
    }
}
