/*
 * Stand-in for Play services' sign-out callback of one API connection, under the name the project's
 * code gives it (Play services is not served by Maven Central): owner is that connection.
 */
package app.auth;

import app.session.ConnectionManager;

public class ClientHolder {
    public final ConnectionManager owner;

    public ClientHolder(ConnectionManager owner) {
        this.owner = owner;
    }
}
