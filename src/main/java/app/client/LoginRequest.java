/*
 * Immutable holder that pairs a GameClient with a name; both are final fields set once.
 */
package app.client;

public final class LoginRequest {
    public final app.journal.GameClient client;
    public final String name;

    public LoginRequest(app.journal.GameClient client, String name) {
        this.client = client;
        this.name = name;
    }
}
