/*
 * Hands the game client to the login screen's actions, which cast it to GameClient.
 */
package app.client;

public final class ClientHolder {
    public final Object client;

    public ClientHolder(Object client) {
        this.client = client;
    }
}
