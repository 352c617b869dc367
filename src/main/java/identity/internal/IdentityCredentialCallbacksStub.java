/*
 * Receives identity-credential callbacks and forwards only the credential result, together with
 * its Status, to the CompletionCallback given at construction. The status, register and
 * authenticate callbacks each check status for null and then throw UnsupportedOperationException.
 */
package identity.internal;

import identity.CacheThreadFactory;
import identity.CaptureState;
import identity.LocCache;
import identity.PendingIntentHolder;

import ipc.BaseStub;

import app.asset.decode.DecodeUtils;
import app.tasks2.CompletionCallback;

import com.google.android.gms.common.api.Status;

import app.util.Assertions;

public final class IdentityCredentialCallbacksStub extends BaseStub implements IdentityCredentialCallbacks {
    public final CompletionCallback callback;

    @Override
    public void onRegisterResult(Status status, CacheThreadFactory response) {
        Assertions.checkNotNull(status, "status");
        throw new UnsupportedOperationException();
    }

    @Override
    public void onAuthenticateResult(Status status, CaptureState response) {
        Assertions.checkNotNull(status, "status");
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onCredentialResult(Status status, LocCache response) {
        Assertions.checkNotNull(status, "status");
        // DecodeUtils decides how status and response complete the callback; the response is
        // passed through without a null check.
        DecodeUtils.deliverResult(status, response, this.callback);
    }

    @Override
    public void onStatusResult(Status status, PendingIntentHolder response) {
        Assertions.checkNotNull(status, "status");
        throw new UnsupportedOperationException();
    }

    public IdentityCredentialCallbacksStub(CompletionCallback callback) {
        super();
        this.callback = callback;
        // Attaches this object under the identity-credentials callbacks descriptor string.
        this.attachInterface(this, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks");
    }
}
