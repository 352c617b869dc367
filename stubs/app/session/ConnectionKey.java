/*
 * Stand-in for Play services' API key, under the name the project's code gives it (Play services
 * is not served by Maven Central): it names one API connection in a ConnectionRegistry.
 */
package app.session;

public final class ConnectionKey {
    public final String api;

    public ConnectionKey(String api) {
        this.api = api;
    }
}
