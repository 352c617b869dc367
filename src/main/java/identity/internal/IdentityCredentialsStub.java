package identity.internal;

import ipc.BaseStub;

public abstract class IdentityCredentialsStub extends BaseStub implements IdentityCredentials {
    /**
     * Always zero; it is assigned in the static initializer.
     */
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }
}
