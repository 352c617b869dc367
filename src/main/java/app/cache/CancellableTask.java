/*
 * A FutureTask whose callable is wrapped in an OwnedCallable that shares this task's CancelToken.
 */
package app.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class CancellableTask extends FutureTask {
    public final CancelToken holder;

    public CancellableTask(CancelToken cancelToken, Callable callable) {
        super(new OwnedCallable(cancelToken, callable));
        this.holder = cancelToken;
    }

    public final void cancelTask() {
        // The flag is set before cancel(false), so a running body is not interrupted but can see
        // the flag; the task is then removed from the read executor.
        this.holder.cancelled = true;
        cancel(false);
        CacheNetwork.readExecutor.remove(this);
    }
}
