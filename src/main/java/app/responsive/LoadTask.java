/*
 * Runs AsyncSpriteLoader.load for one key on a worker thread and completes the given future with
 * the result, or exceptionally with any Throwable. On either outcome it removes the key's
 * in-flight entry from owner.pending.
 */
package app.responsive;

import java.util.concurrent.CompletableFuture;

public final class LoadTask implements Runnable {
    public final AsyncSpriteLoader owner;
    public final CompletableFuture future;
    public final LabelKey task;

    public LoadTask(AsyncSpriteLoader owner, CompletableFuture future, LabelKey task) {
        this.owner = owner;
        this.future = future;
        this.task = task;
    }

    @Override
    public final void run() {
        LabelKey key = task;
        AsyncSpriteLoader cache = owner;
        CompletableFuture inFlight = future;
        try {
            inFlight.complete(AsyncSpriteLoader.load(cache, key));
        } catch (Throwable throwable) {
            // On failure the entry is removed before the future is completed exceptionally. The
            // finally block then attempts the removal once more.
            cache.pending.remove(key, inFlight);
            inFlight.completeExceptionally(throwable);
            return;
        } finally {
            cache.pending.remove(key, inFlight);
        }
    }
}
