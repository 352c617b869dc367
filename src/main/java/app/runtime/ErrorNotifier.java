/*
 * Delivers a GetCredentialException to the host's error callback when run on an executor. Every kind takes the
 * same path, so kind changes nothing.
 */
package app.runtime;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.GetCredentialException;

public final class ErrorNotifier implements Runnable {
    public final int kind;
    public final CancelCheck host;
    public final GetCredentialException error;

    public ErrorNotifier(CancelCheck host, GetCredentialException error, int kind) {
        this.kind = kind;
        this.host = host;
        this.error = error;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: ((CredentialManagerCallback) host.getCallback()).onError(error); break;
            case 1: ((CredentialManagerCallback) host.getCallback()).onError(error); break;
            default: ((CredentialManagerCallback) host.getCallback()).onError(error);
        }
    }
}
