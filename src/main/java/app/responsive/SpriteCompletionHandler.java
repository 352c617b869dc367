/*
 * Completion callback for a sprite payload future, continuing the work on the game executor. On
 * failure, or when that executor is missing, shut down or rejecting, it removes its own pending
 * entry and fails the shared future. On success it schedules a WorkerTask (kind 0) with the
 * payload and the same future. Removing the entry on every failure path lets a later request for
 * the same key start a fresh attempt.
 */
package app.responsive;

import app.input.SystemInfo;
import obmedex.widget.SpriteRegistry;
import obmedex.widget.WorkerTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

public final class SpriteCompletionHandler implements BiConsumer {
    public final SpriteRegistry sprites;
    public final DepthComparator key;
    public final CompletableFuture future;
    public final WidgetSpriteInfo descriptor;

    public SpriteCompletionHandler(SpriteRegistry sprites, DepthComparator key, CompletableFuture future, WidgetSpriteInfo descriptor) {
        this.sprites = sprites;
        this.key = key;
        this.future = future;
        this.descriptor = descriptor;
    }

    @Override
    public final void accept(Object obj, Object err) {
        WidgetSpriteInfo descriptor = this.descriptor;
        PayloadInfo payload = (PayloadInfo) obj;
        Throwable error = (Throwable) err;
        SpriteRegistry sprites = this.sprites;
        DepthComparator key = this.key;
        CompletableFuture future = this.future;
        ConcurrentHashMap pending = sprites.pendingFutures;
        if (error != null) {
            // The two-argument remove leaves alone an entry that some other future has already
            // replaced.
            pending.remove(key, future);
            future.completeExceptionally(error);
        } else {
            ExecutorService executor = SystemInfo.gameExecutor;
            // This check can race with a shutdown, so the execute call below also catches
            // rejection.
            if (executor == null || executor.isShutdown()) {
                RejectedExecutionException rejected = new RejectedExecutionException(
                    "OBMEDEX global WorkerPool is unavailable for widget pixel " + key.name);
                pending.remove(key, future);
                future.completeExceptionally(rejected);
            } else {
                try {
                    // The future is handed to the task still incomplete, and the task is left to
                    // complete it.
                    executor.execute(new WorkerTask(sprites, key, descriptor, payload, future, 0));
                } catch (RejectedExecutionException rejected) {
                    pending.remove(key, future);
                    future.completeExceptionally(rejected);
                }
            }
        }
    }
}
