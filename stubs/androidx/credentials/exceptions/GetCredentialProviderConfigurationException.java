/*
 * Stand-in for androidx.credentials' GetCredentialProviderConfigurationException: No credential provider is set up.
 */
package androidx.credentials.exceptions;

public final class GetCredentialProviderConfigurationException extends GetCredentialException {
    public GetCredentialProviderConfigurationException(CharSequence message) {
        super(message);
    }
}
