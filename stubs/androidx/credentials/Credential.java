/*
 * Stand-in for androidx.credentials' Credential: the kinds of credential a request can return.
 */
package androidx.credentials;

public abstract class Credential {
}
