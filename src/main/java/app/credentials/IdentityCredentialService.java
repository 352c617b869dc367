/*
 * The identity-credential service's binder interface, on both sides of the binder.
 */
package app.credentials;

public interface IdentityCredentialService {
}
