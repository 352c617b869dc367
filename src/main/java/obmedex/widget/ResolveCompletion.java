/*
 * Completes a sprite lookup. On success it queues a kind-0 WorkerTask on SignLink.workerPool to
 * build the pixels. On an error, a missing or shut-down pool, or a rejected submission, it fails
 * the pending future instead. Each failure path first removes the owner's pendingFutures entry
 * with the two-argument remove, so a mapping that already points at a newer future is left alone.
 */
package obmedex.widget;

import app.keyinput.SignLink;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

/** Hands a resolved sprite to the global worker pool for pixel building, or fails the pending future. */
public final class ResolveCompletion implements BiConsumer {
    public final SpriteRegistry owner;
    public final SpriteKey key;
    public final CompletableFuture future;
    public final SpriteInfo info;

    public ResolveCompletion(SpriteRegistry owner, SpriteKey key, CompletableFuture future, SpriteInfo info) {
        this.owner = owner;
        this.key = key;
        this.future = future;
        this.info = info;
    }

    @Override
    public void accept(Object value, Object error) {
        SpriteInfo info = this.info;
        ArchiveDescriptor source = (ArchiveDescriptor) value;
        Throwable failure = (Throwable) error;
        SpriteRegistry owner = this.owner;
        SpriteKey key = this.key;
        CompletableFuture future = this.future;
        ConcurrentHashMap pending = owner.pendingFutures;
        // A non-null error wins, and the value is then ignored.
        if (failure != null) {
            pending.remove(key, future);
            future.completeExceptionally(failure);
            return;
        }
        ExecutorService worker = SignLink.workerPool;
        if (worker == null || worker.isShutdown()) {
            RejectedExecutionException rejected = new RejectedExecutionException(
                    "OBMEDEX global WorkerPool is unavailable for widget pixel " + key.name);
            pending.remove(key, future);
            future.completeExceptionally(rejected);
            return;
        }
        try {
            worker.execute(new WorkerTask(owner, key, info, source, future, 0));
        } catch (RejectedExecutionException rejected) {
            pending.remove(key, future);
            future.completeExceptionally(rejected);
        }
    }

}
