/*
 * Binder interface with one callback per identity-credential result kind; each callback receives a
 * Status plus the matching response object.
 */
package identity.internal;

import identity.CacheThreadFactory;
import identity.CaptureState;
import identity.LocCache;
import identity.PendingIntentHolder;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface IdentityCredentialCallbacks extends IInterface {
    void onStatusResult(Status status, PendingIntentHolder pendingIntentWrapper);
    void onRegisterResult(Status status, CacheThreadFactory registerCredentialsResponse);
    void onAuthenticateResult(Status status, CaptureState authenticationAssertion);
    void onCredentialResult(Status status, LocCache credential);
}
