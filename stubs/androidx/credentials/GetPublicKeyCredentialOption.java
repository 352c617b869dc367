/*
 * Stand-in for androidx.credentials' GetPublicKeyCredentialOption: a passkey request, as the
 * website's request options in JSON.
 */
package androidx.credentials;

public final class GetPublicKeyCredentialOption {
    public final String requestJson;

    public GetPublicKeyCredentialOption(String requestJson) {
        this.requestJson = requestJson;
    }
}
