/*
 * Stand-in for androidx.credentials' Play-services provider (androidx.credentials is not served by
 * Maven Central as a jar), with the synthetic names the shrunk build gave its lambdas: one hands a
 * finished Play-services task's result to the caller's callback, one reports a call with no result
 * (a cleared credential) to the caller's callback on its executor unless the call was cancelled.
 */
package androidx.credentials.playservices;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;

import app.taskfactory.Callback;

import credentials.playservices.tasks.CancellationChecks;

import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl {
    private CredentialProviderPlayServicesImpl() {
    }

    public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(Callback callback, Object result) {
        callback.onResult(result);
    }

    public static Object $r8$lambda$CkXA6uyZF5r3Uy4uE_kF2MrG3TY(CancellationSignal signal, Executor executor,
            CredentialManagerCallback callback, Void unused) {
        if (!CancellationChecks.isCancelled(signal)) {
            executor.execute(() -> callback.onResult(null));
        }
        return kotlin.Unit.INSTANCE;
    }
}
