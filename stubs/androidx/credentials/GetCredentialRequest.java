/*
 * Stand-in for androidx.credentials' GetCredentialRequest: the options of one credential request.
 */
package androidx.credentials;

import java.util.List;

public final class GetCredentialRequest {
    public final List<GetPublicKeyCredentialOption> credentialOptions;

    public GetCredentialRequest(List<GetPublicKeyCredentialOption> credentialOptions) {
        this.credentialOptions = credentialOptions;
    }
}
