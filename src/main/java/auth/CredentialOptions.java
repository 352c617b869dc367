/*
 * Wraps a list of credential options and keeps the list as given. An empty list is rejected with
 * IllegalArgumentException, and when there are several entries each one is iterated as a
 * CredentialOptionItem.
 */
package auth;

import java.util.List;

/** Request containing one or more credential options. */
public final class CredentialOptions {
    public final List credentialOptions;

    public CredentialOptions(List credentialOptions) {
        this.credentialOptions = credentialOptions;
        if (credentialOptions.isEmpty()) {
            throw new IllegalArgumentException("credentialOptions should not be empty");
        }
        if (credentialOptions.size() > 1) {
            // Every element must be a CredentialOptionItem
            if (!credentialOptions.isEmpty()) {
                for (CredentialOptionItem option : (List<CredentialOptionItem>) credentialOptions) {
                }
            }
            for (CredentialOptionItem option : (List<CredentialOptionItem>) this.credentialOptions) {
            }
        }
    }
}
