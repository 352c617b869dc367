/*
 * Thread factory of HandlerDispatcher's background pool: daemon threads numbered from 0 by an atomic
 * counter.
 */
package app;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpriteRegistry implements ThreadFactory {
    public final AtomicInteger threadCounter = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "disk_io_" + threadCounter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
