/*
 * Stand-in for androidx.credentials' GetCredentialInterruptedException: the request was interrupted
 * and may be retried.
 */
package androidx.credentials.exceptions;

public final class GetCredentialInterruptedException extends GetCredentialException {
    public GetCredentialInterruptedException(CharSequence message) {
        super(message);
    }
}
