/*
 * Stand-in for Play services' per-API connection, under the name the project's code gives it (Play
 * services is not served by Maven Central). It tracks the state of its client's connection:
 * process() marks it connected, process(cause) suspended, and notifyResult records a failed result.
 */
package app.session;

import app.client.ApiClient;
import app.net.NetError;

public class ConnectionManager {
    public final ApiClient client;
    public boolean connected;
    public int suspendCause;
    public NetError lastError;

    public ConnectionManager(ApiClient client) {
        this.client = client;
    }

    public synchronized void process() {
        this.connected = true;
        this.lastError = null;
    }

    public synchronized void process(int cause) {
        this.connected = false;
        this.suspendCause = cause;
    }

    public synchronized void notifyResult(NetError error, Exception cause) {
        this.connected = false;
        this.lastError = error;
    }
}
