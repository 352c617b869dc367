/*
 * Stand-in for androidx.credentials' GetCredentialCancellationException: The user canceled the request.
 */
package androidx.credentials.exceptions;

public final class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(CharSequence message) {
        super(message);
    }
}
