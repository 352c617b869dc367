package world.map;

import java.util.concurrent.ThreadFactory;

/**
 * Creates a fresh daemon thread with lowered priority for every Runnable,
 * naming them "acme-world-map-N".
 */
public final class DaemonThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable runnable) {
        // incrementAndGet numbers threads from 1 upward, shared across every thread this factory
        // creates.
        Thread thread = new Thread(
            runnable,
            "acme-world-map-" + app.worldmap.ThreadContextHolder.threadCounter.incrementAndGet());
        // Daemon threads do not keep the JVM alive after other threads finish.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }

}
