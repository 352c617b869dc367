/*
 * Completes its task with Boolean.FALSE when executed, after removing the null key from the
 * entry's registrations. Remote failures reach the task as an ApiStatusException built by
 * toStatus, and runtime errors are set as they are. A DeadObjectException fails the task and is
 * then rethrown. register does nothing, and the call reports no features and no auto-resolve.
 */
package app.api;

import app.collect.DigestWriter;
import app.features.Feature;
import app.status.ApiStatusException;
import app.tasks2.TaskCompletionSource;
import app.tasks2.TaskDispatcher;
import app.tasks2.TaskResult;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class UnregisterCall extends CallBase {
    public final TaskCompletionSource callback;

    @Override // app.api.RenderTarget
    public final boolean autoResolve(LocEntry locEntry) {
        // A value stored under the null key makes this throw ClassCastException; otherwise the
        // answer is false.
        if (locEntry.registrations.get(null) != null) {
            throw new ClassCastException();
        }
        return false;
    }

    @Override // app.api.RenderTarget
    public final Feature[] features(LocEntry locEntry) {
        if (locEntry.registrations.get(null) != null) {
            throw new ClassCastException();
        }
        return null;
    }

    public UnregisterCall(TaskCompletionSource completionSource) {
        super(4);
        this.callback = completionSource;
    }

    @Override // app.api.RenderTarget
    public final void onFailure(Status status) {
        this.callback.setException(new ApiStatusException(status));
    }

    @Override // app.api.RenderTarget
    public final void onException(RuntimeException runtimeException) {
        this.callback.setException(runtimeException);
    }

    @Override // app.api.RenderTarget
    public final void execute(LocEntry locEntry) throws DeadObjectException {
        try {
            unregister(locEntry);
        } catch (DeadObjectException e) {
            onFailure(RenderTarget.toStatus(e));
            // The task is failed first and the exception is then rethrown, so both the task and
            // the caller learn of the dead connection.
            throw e;
        } catch (RemoteException e2) {
            onFailure(RenderTarget.toStatus(e2));
        } catch (RuntimeException e3) {
            this.callback.setException(e3);
        }
    }

    @Override // app.api.RenderTarget
    public final void register(DigestWriter digestWriter, boolean z) {
    }

    public final void unregister(LocEntry locEntry) throws RemoteException {
        // remove runs before the check, so a mapping under the null key is removed even though the
        // call then throws.
        if (locEntry.registrations.remove(null) != null) {
            throw new ClassCastException();
        }
        TaskResult task = this.callback.task;
        // Completes the task with FALSE unless it is already complete
        synchronized (task.lock) {
            // The check and the set happen together under task.lock, so only the first completion
            // wins; listeners are notified outside the lock and only by the call that completed
            // the task.
            if (task.complete) {
                // An already complete task is left as it is and nothing is notified, so repeating
                // unregister has no effect.
                return;
            }
            task.complete = true;
            task.result = Boolean.FALSE;
        }
        ((TaskDispatcher) task.dispatcher).notifyListeners(task);
    }
}
