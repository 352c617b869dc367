/*
 * Delivers an AuthError to the host's error callback when run on an executor. Every kind takes the
 * same path, so kind changes nothing.
 */
package app.runtime;

import app.auth.AuthError;
import app.callback.ErrorCallback;

public final class ErrorNotifier implements Runnable {
    public final int kind;
    public final CancelCheck host;
    public final app.auth.AuthError error;

    public ErrorNotifier(CancelCheck host, app.auth.AuthError error, int kind) {
        this.kind = kind;
        this.host = host;
        this.error = error;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: ((ErrorCallback) host.getCallback()).onError(error); break;
            case 1: ((ErrorCallback) host.getCallback()).onError(error); break;
            default: ((ErrorCallback) host.getCallback()).onError(error);
        }
    }
}
