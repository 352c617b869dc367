/*
 * Client-side handle that wraps a remote IBinder for the credential service and returns it
 * unchanged from asBinder.
 */
package app.credentials;

import android.os.IBinder;
import android.os.IInterface;

public final class CredentialProxy implements IdentityCredentialService, IInterface {
    public final IBinder binder;

    public CredentialProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
