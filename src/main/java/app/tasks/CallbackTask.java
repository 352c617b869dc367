package app.tasks;

import errors.CredentialError;

import passkey.CredentialCallback;

/**
 * Delivers the stored error to the source's callback, which must be a CredentialCallback.
 */
public final class CallbackTask implements Runnable {
    public final CredentialError callback;
    public final int kind;
    public final CaptureState source;

    public CallbackTask(CaptureState captureState, CredentialError credentialError, int i) {
        this.kind = i;
        this.source = captureState;
        this.callback = credentialError;
    }

    @Override
    public void run() {
        // Every kind, including values outside 0 and 1, makes the same onError call.
        switch (this.kind) {
            case 0:
                ((CredentialCallback) this.source.getCallback()).onError(this.callback);
                return;
            case 1:
                ((CredentialCallback) this.source.getCallback()).onError(this.callback);
                return;
            default:
                ((CredentialCallback) this.source.getCallback()).onError(this.callback);
                return;
        }
    }
}
