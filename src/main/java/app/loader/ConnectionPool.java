/*
 * A pool of open connections that a background task (TaskRunner kind 5) cleans up once
 * intervalNanos have passed since the last run: cleanup closes the pooled connections and drops
 * them. lock guards every field.
 */
package app.loader;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;

public final class ConnectionPool {
    /** Least time between two cleanups, five minutes. */
    public static final long intervalNanos = 300_000_000_000L;

    public final Object lock = new Object();
    public final ArrayDeque<Closeable> connections = new ArrayDeque<>();
    public boolean shutdown;
    public long lastRunNanos;

    /** Closes and drops every pooled connection; a connection that fails to close is dropped all the same. */
    public void cleanup() {
        lastRunNanos = System.nanoTime();
        while (!connections.isEmpty()) {
            try {
                connections.poll().close();
            } catch (IOException ignored) {
            }
        }
    }
}
