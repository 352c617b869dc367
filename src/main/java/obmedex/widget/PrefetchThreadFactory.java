package obmedex.widget;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory that names and marks background workers daemon so they
 * never block JVM shutdown.
 */
public final class PrefetchThreadFactory implements ThreadFactory {
    @Override public Thread newThread(final Runnable r) {
        final Thread t = new Thread(r, "OBMEDEXArchive-Prefetch");
        // Daemon threads do not delay JVM exit; queued prefetches are abandoned then.
        t.setDaemon(true);
        return t;
    }
}
