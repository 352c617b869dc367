/*
 * Bookkeeping shared by the threads that load cache data: the HTTP connections they have open, by
 * owning thread, so that interrupting a loader also ends its blocking reads, and the load context
 * a pooled task runs under.
 */
package terrain.cache;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

public final class RenderState {
    // guards openConnections
    public static final Object lock = new Object();
    public static final Map<URLConnection, Thread> openConnections = new IdentityHashMap<>();
    public static final ThreadLocal<Object> currentContext = new ThreadLocal<>();

    /** Interrupts the thread and disconnects the connections it has open. */
    public static void interruptThread(Thread thread) {
        thread.interrupt();
        synchronized (lock) {
            for (Map.Entry<URLConnection, Thread> open : openConnections.entrySet()) {
                if (open.getValue() == thread && open.getKey() instanceof HttpURLConnection) {
                    ((HttpURLConnection) open.getKey()).disconnect();
                }
            }
        }
    }

    /** Forgets the connections of a thread that has ended. */
    public static void threadFinished(Thread thread) {
        synchronized (lock) {
            openConnections.values().removeIf(owner -> owner == thread);
        }
    }

    /** Stops the calling task when its thread has been interrupted, so no cancelled load goes on. */
    public static void prepare() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("cache load interrupted");
        }
    }
}
