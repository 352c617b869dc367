/*
 * Creates daemon threads named with the prefix, a dash and a counter value; the AtomicInteger is
 * supplied by the caller, so factories can share one numbering.
 */
package app.cache;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger counter;
    public final String prefix;

    public NamedThreadFactory(String str, AtomicInteger atomicInteger) {
        this.prefix = str;
        this.counter = atomicInteger;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // incrementAndGet makes the first thread "prefix-1".
        Thread thread = new Thread(runnable, this.prefix + "-" + this.counter.incrementAndGet());
        // Daemon threads do not keep the JVM running.
        thread.setDaemon(true);
        return thread;
    }
}
