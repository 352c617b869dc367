/*
 * Hands a stored GetCredentialException to the CredentialManagerCallback held by a CancelCheck, as
 * a task that can be posted to run later. The kind value is kept, but every branch of run makes
 * the same onError call, so kind does not change what is delivered.
 */
package app.tasks;

import androidx.credentials.exceptions.GetCredentialException;

import androidx.credentials.CredentialManagerCallback;

import app.runtime.CancelCheck;

/**
 * Delivers the stored error to the source's callback, which must be a CredentialManagerCallback.
 */
public final class CallbackTask implements Runnable {
    /**
     * Despite its name, this holds the error passed to onError, not a callback.
     */
    public final GetCredentialException callback;
    public final int kind;
    public final CancelCheck source;

    public CallbackTask(CancelCheck captureState, GetCredentialException credentialError, int i) {
        this.kind = i;
        this.source = captureState;
        this.callback = credentialError;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ((CredentialManagerCallback) this.source.getCallback()).onError(this.callback);
                return;
            case 1:
                ((CredentialManagerCallback) this.source.getCallback()).onError(this.callback);
                return;
            default:
                ((CredentialManagerCallback) this.source.getCallback()).onError(this.callback);
                return;
        }
    }
}
