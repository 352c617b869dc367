/*
 * Retries a credential request through a second flow when the first one reports an error. onFailure
 * logs a warning and then issues the same request again through a new CancelCheck built from the
 * controller's context. It reuses the original cancellation signal, executor and callback, so the
 * caller gets the retry's outcome on the same listener and can still cancel it.
 */
package credentials;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetPublicKeyCredentialOption;
import app.util.Assertions;
import app.runtime.CancelCheck;
import app.task.CancelableCallback;

import android.os.CancellationSignal;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Executor;

public final class GetCredentialFallback implements CancelableCallback {
    public final GetCredentialController controller;
    public final GetCredentialRequest request;
    public final CredentialManagerCallback callback;
    public final Executor executor;
    public final CancellationSignal cancellationSignal;

    public GetCredentialFallback(GetCredentialRequest request, GetCredentialController controller, CredentialManagerCallback callback, Executor executor, CancellationSignal cancellationSignal) {
        this.request = request;
        this.controller = controller;
        this.callback = callback;
        this.executor = executor;
        this.cancellationSignal = cancellationSignal;
    }

    @Override
    public void onFailure(Exception e) {
        Assertions.checkNotNull(this.request, "request");
        // Walks the requested options without acting on them.
        for (GetPublicKeyCredentialOption option : this.request.credentialOptions) {
        }
        Log.w("GetCredentialController", "Pre-u credman get flow failed; retrying with gis flow");
        // A fresh CancelCheck is built on every error, so each failure starts one independent
        // retry.
        new CancelCheck(this.controller.context).getCredential(this.request, this.cancellationSignal, this.executor, this.callback);
    }
}
