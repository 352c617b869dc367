/*
 * Wraps an IBinder as the identity-credentials service; asBinder returns that same binder, and no
 * transactions are issued here.
 */
package identity.internal;

import app.credentials.IdentityCredentialService;

import android.os.IBinder;
import android.os.IInterface;

public final class IdentityCredentialsProxy implements IdentityCredentialService, IInterface {

    public final IBinder binder;

    public IdentityCredentialsProxy(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
