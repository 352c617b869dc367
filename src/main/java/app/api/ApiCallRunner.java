/*
 * Adapts a ClientPendingResult to the RenderTarget contract: execute sends the entry's request
 * through the pending result, and each failure path ends in setFailedResult with a Status. Remote
 * errors become Status code 8, and runtime errors become code 10 with the exception's class name
 * and message. A DeadObjectException is reported and then rethrown so the caller also sees it.
 * register records the pending result in the writer's map and attaches a listener.
 */
package app.api;

import app.collect.DigestWriter;
import app.signin.ClientPendingResult;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.util.Map;

public final class ApiCallRunner extends RenderTarget {
    public final ClientPendingResult pendingResult;

    @Override // app.api.RenderTarget
    public final void execute(LocEntry locEntry) throws DeadObjectException {
        try {
            try {
                this.pendingResult.sendRequest(locEntry.request);
            } catch (DeadObjectException e) {
                // DeadObjectException is a RemoteException, so it has to be caught first; the
                // result is failed before the exception is rethrown.
                this.pendingResult.setFailedResult(new Status(8, e.getLocalizedMessage(), null, null));
                throw e;
            } catch (RemoteException e) {
                this.pendingResult.setFailedResult(new Status(8, e.getLocalizedMessage(), null, null));
            }
        } catch (RuntimeException e) {
            // The outer try also covers the inner catch blocks, so a RuntimeException thrown by
            // setFailedResult there ends up here too.
            onException(e);
        }
    }

    @Override // app.api.RenderTarget
    public final void onFailure(Status status) {
        try {
            this.pendingResult.setFailedResult(status);
        } catch (IllegalStateException e) {
            // IllegalStateException from setFailedResult is logged rather than thrown, so
            // reporting a failure never propagates out of this method.
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }
    }

    public ApiCallRunner(ClientPendingResult clientPendingResult) {
        super(1);
        this.pendingResult = clientPendingResult;
    }

    @Override // app.api.RenderTarget
    public final void register(DigestWriter digestWriter, boolean z) {
        ((Map) digestWriter.map).put(this.pendingResult, Boolean.valueOf(z));
        this.pendingResult.K0(new PendingResultListener(digestWriter, this.pendingResult));
    }

    @Override // app.api.RenderTarget
    public final void onException(RuntimeException runtimeException) {
        // For example, new IllegalArgumentException("bad") becomes Status code 10 with the message
        // "IllegalArgumentException: bad".
        Status status = new Status(10, runtimeException.getClass().getSimpleName() + ": " + runtimeException.getLocalizedMessage(), null, null);
        try {
            this.pendingResult.setFailedResult(status);
        } catch (IllegalStateException e) {
            Log.w("ApiCallRunner", "Exception reporting failure", e);
        }
    }
}
