/*
 * Runs a request as a task. execute hands the entry's request and the TaskCompletionSource to the
 * CacheRecord held two levels inside request.target, and any failure completes the task
 * exceptionally. A Status failure becomes an ApiError when status.d is non-null and an
 * ApiStatusException otherwise; runtime errors are set as they are. register stores the completion
 * source in the writer's task map and adds a listener that is dispatched on the main thread
 * executor. features and autoResolve are read straight from the CacheBackend.
 */
package app.api;

import app.collect.DigestWriter;
import app.features.Feature;
import app.status.ApiError;
import app.status.ApiStatusException;
import app.tasks2.ListenerDispatcher;
import app.tasks2.TaskCompletionSource;
import app.tasks2.TaskDispatcher;
import app.tasks2.TaskResult;
import app.tasks2.Tasks;

import credentials.CredentialResults;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import java.util.Map;

public final class RemoteCall extends CallBase {
    public final TaskCompletionSource callback;
    public final CacheBackend request;
    public final CredentialResults featureList;

    @Override // app.api.RenderTarget
    public final Feature[] features(LocEntry locEntry) {
        return this.request.features;
    }

    @Override // app.api.RenderTarget
    public final boolean autoResolve(LocEntry locEntry) {
        return this.request.autoResolve;
    }

    public RemoteCall(int i, CacheBackend cacheBackend, TaskCompletionSource completionSource, CredentialResults credentialResults) {
        super(i);
        this.callback = completionSource;
        this.request = cacheBackend;
        this.featureList = credentialResults;
        // A call of type 2 whose backend wants auto-resolve is rejected here, so such an object
        // can never be created.
        if (i == 2 && cacheBackend.autoResolve) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
    }

    @Override // app.api.RenderTarget
    public final void onFailure(Status status) {
        // getClass throws NullPointerException if featureList is null, before the task is touched.
        this.featureList.getClass();
        this.callback.setException(status.d != null ? new ApiError(status) : new ApiStatusException(status));
    }

    @Override // app.api.RenderTarget
    public final void onException(RuntimeException runtimeException) {
        this.callback.setException(runtimeException);
    }

    @Override // app.api.RenderTarget
    public final void execute(LocEntry locEntry) throws DeadObjectException {
        TaskCompletionSource completionSource = this.callback;
        try {
            ((CacheRecord) ((CacheBackend) this.request.target).target).accept(locEntry.request, completionSource);
        } catch (DeadObjectException e) {
            // Rethrown to the caller without completing the task here.
            throw e;
        } catch (RemoteException e) {
            // Other remote errors are turned into a Status by toStatus and go through onFailure,
            // so they get the same ApiError or ApiStatusException wrapping.
            onFailure(RenderTarget.toStatus(e));
        } catch (RuntimeException e2) {
            completionSource.setException(e2);
        }
    }

    @Override // app.api.RenderTarget
    public final void register(DigestWriter digestWriter, boolean z) {
        ((Map) digestWriter.taskMap).put(this.callback, Boolean.valueOf(z));
        // The listener wraps the writer and this completion source; the task map entry above is
        // written first.
        DigestWriter listener = new DigestWriter(digestWriter, this.callback, 15, false);
        TaskResult task = this.callback.task;
        task.getClass();
        ((TaskDispatcher) task.dispatcher).dispatch(new ListenerDispatcher(Tasks.MAIN_THREAD_EXECUTOR, listener));
        task.flush();
    }
}
