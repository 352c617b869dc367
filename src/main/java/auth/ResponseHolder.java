package auth;

import cache2.AuthBase;

/**
 * Holds the credential returned to the caller.
 */
public final class ResponseHolder {
    public final AuthBase delegate;

    /**
     * Creates a new instance which wraps the provided {@link AuthBase} delegate.
     *
     * @param delegate the {@link AuthBase} to be wrapped
     */
    public ResponseHolder(AuthBase delegate) {
        // The delegate is stored as given; null is not rejected here.
        this.delegate = delegate;
    }
}
