/*
 * Stand-in for the shrunk build's merged Play-services API helper under the name the project's code
 * gives it (Play services is not served by Maven Central): made with a kind it is an API's client
 * builder (the kind tells the APIs apart), made without one it is an API's client key.
 */
package app.credentials;

public final class ApiOptions {
    public final int kind;

    public ApiOptions() {
        this(-1);
    }

    public ApiOptions(int kind) {
        this.kind = kind;
    }
}
