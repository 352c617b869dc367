/*
 * Stand-in for Play services' API manager, under the name the project's code gives it (Play
 * services is not served by Maven Central): the connections by key, and the handler their results
 * are posted on.
 */
package app.session;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionRegistry {
    public final Handler handler;
    public final Map<ConnectionKey, ConnectionManager> connections = new ConcurrentHashMap<>();

    public ConnectionRegistry(Handler handler) {
        this.handler = handler;
    }
}
