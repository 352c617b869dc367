/*
 * Stand-in for Play services' service client, under the name the project's code gives it (Play
 * services is not served by Maven Central). attach connects it for an account and a scope set,
 * fail records why it could not connect and leaves it disconnected.
 */
package app.util;

import java.util.HashSet;
import java.util.Set;

public class TextRenderer {
    public boolean connected;
    public AccountAccessor account;
    public Set scopes = new HashSet();
    public String failure;

    public boolean isConnected() {
        return this.connected;
    }

    public void attach(AccountAccessor account, Set scopes) {
        this.account = account;
        this.scopes = scopes;
        this.connected = true;
    }

    public Set getScopes() {
        return this.scopes;
    }

    public void fail(String reason) {
        this.failure = reason;
        this.connected = false;
    }
}
