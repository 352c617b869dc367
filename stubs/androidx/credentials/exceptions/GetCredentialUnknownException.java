/*
 * Stand-in for androidx.credentials' GetCredentialUnknownException: The request failed for an unknown reason.
 */
package androidx.credentials.exceptions;

public final class GetCredentialUnknownException extends GetCredentialException {
    public GetCredentialUnknownException(CharSequence message) {
        super(message);
    }
}
