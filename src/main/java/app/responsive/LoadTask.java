/*
 * Runs SpriteLoader.loadSprite (obmedex.widget) for one key on a worker thread and completes the given future with
 * the result, or exceptionally with any Throwable. On either outcome it removes the key's
 * in-flight entry from owner.entries.
 */
package app.responsive;

import java.util.concurrent.CompletableFuture;

public final class LoadTask implements Runnable {
    public final obmedex.widget.SpriteLoader owner;
    public final CompletableFuture future;
    public final LabelKey task;

    public LoadTask(obmedex.widget.SpriteLoader owner, CompletableFuture future, LabelKey task) {
        this.owner = owner;
        this.future = future;
        this.task = task;
    }

    @Override
    public final void run() {
        LabelKey key = task;
        obmedex.widget.SpriteLoader cache = owner;
        CompletableFuture inFlight = future;
        try {
            inFlight.complete(obmedex.widget.SpriteLoader.loadSprite(cache, key));
        } catch (Throwable throwable) {
            // On failure the entry is removed before the future is completed exceptionally. The
            // finally block then attempts the removal once more.
            cache.entries.remove(key, inFlight);
            inFlight.completeExceptionally(throwable);
            return;
        } finally {
            cache.entries.remove(key, inFlight);
        }
    }
}
