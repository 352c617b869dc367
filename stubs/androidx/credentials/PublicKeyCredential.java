/*
 * Stand-in for androidx.credentials' PublicKeyCredential: a passkey's signed answer, as JSON for
 * the website.
 */
package androidx.credentials;

public final class PublicKeyCredential extends Credential {
    private final String authenticationResponseJson;

    public PublicKeyCredential(String authenticationResponseJson) {
        this.authenticationResponseJson = authenticationResponseJson;
    }

    public String getAuthenticationResponseJson() {
        return authenticationResponseJson;
    }
}
