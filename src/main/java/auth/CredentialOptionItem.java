/*
 * One option of a credential request: the website's public-key request options, as JSON text, for
 * a passkey sign-in.
 */
package auth;

public final class CredentialOptionItem {
    public final String requestJson;

    public CredentialOptionItem(String requestJson) {
        this.requestJson = requestJson;
    }
}
