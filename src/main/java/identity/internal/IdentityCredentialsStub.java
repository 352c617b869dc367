/*
 * Abstract binder-side base for the identity-credentials service, adding only a DEFAULT_CODE
 * constant of zero.
 */
package identity.internal;

import app.credentials.IdentityCredentialService;

import app.ipc.BinderStub;

public abstract class IdentityCredentialsStub extends BinderStub implements IdentityCredentialService {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }
}
