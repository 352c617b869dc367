/*
 * Stand-in for Play services' API client connection, under the name the project's code gives it
 * (Play services is not served by Maven Central): disconnect ends the connection for the reason
 * given, finish ends it when its work is done.
 */
package app.client;

public interface ApiClient {
    void disconnect(String reason);

    void finish();
}
