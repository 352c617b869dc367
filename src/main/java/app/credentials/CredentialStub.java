/*
 * Abstract binder-side base for the credential service; DEFAULT_FLAGS is zero.
 */
package app.credentials;

import app.ipc.BinderStub;

public abstract class CredentialStub extends BinderStub implements IdentityCredentialService {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }
}
