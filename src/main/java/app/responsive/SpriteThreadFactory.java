/*
 * Creates daemon threads, numbered from 1 by an atomic counter, so that concurrent calls never
 * reuse a number and the threads never keep the JVM running.
 */
package app.responsive;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpriteThreadFactory implements ThreadFactory {
    public final AtomicInteger threadCounter = new AtomicInteger();

    public SpriteThreadFactory() {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "Vantor-Game20-Sprite-" + threadCounter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
