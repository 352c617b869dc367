/*
 * Body of one cancellable network read (CancellableTask): runs the operation with its cancel
 * token as the thread's current owner. The same lines are kind 1 of app.cache.DispatchCallable,
 * the other build's merged callable (whose other kinds are terrain.cache.ShardTask's twin).
 */
package app.cache;

import java.util.concurrent.Callable;

public final class OwnedCallable implements Callable {
    public final CancelToken owner;
    public final Callable task;

    public OwnedCallable(CancelToken owner, Callable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public Object call() throws Exception {
        // The owner is set before the cancel check and always cleared in finally, so a pooled
        // thread never carries it into a later task.
        CacheNetwork.currentOwner.set(owner);
        try {
            CacheNetwork.throwIfCanceled();
            return task.call();
        } finally {
            CacheNetwork.currentOwner.remove();
        }
    }
}
