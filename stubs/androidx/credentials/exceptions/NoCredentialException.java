/*
 * Stand-in for androidx.credentials' NoCredentialException: No credential is available.
 */
package androidx.credentials.exceptions;

public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(CharSequence message) {
        super(message);
    }
}
