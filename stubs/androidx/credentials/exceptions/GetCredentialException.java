/*
 * Stand-in for androidx.credentials' GetCredentialException: why a credential request failed.
 */
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    public GetCredentialException(CharSequence message) {
        super(message == null ? null : message.toString());
    }
}
