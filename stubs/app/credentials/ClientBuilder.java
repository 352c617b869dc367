/*
 * Stand-in for Play services' API client builder under the name the project's code gives it (Play
 * services is not served by Maven Central); kind tells the APIs apart.
 */
package app.credentials;

public final class ClientBuilder {
    public final int kind;

    public ClientBuilder(int kind) {
        this.kind = kind;
    }
}
