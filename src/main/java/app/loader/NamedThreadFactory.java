/*
 * Creates daemon threads, so they do not keep the JVM alive, named by kind with a per-factory
 * counter. For kind 0 the names run FileLoader-SERVICE-1, -2 and so on. For kind 1 they run
 * NetThread0, NetThread1. Any other kind gives CacheRequestPool-1, -2.
 */
package app.loader;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory creating numbered daemon threads; the kind selects the name prefix.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
        switch (kind) {
            case 0:
                this.seq = new AtomicInteger(0);
                break;
            case 1:
                this.seq = new AtomicInteger(0);
                break;
            default:
                this.seq = new AtomicInteger(0);
                break;
        }
    }

    /**
     * The counter is atomic so that concurrent newThread calls get distinct numbers.
     */
    public AtomicInteger seq;

    @Override
    public final Thread newThread(Runnable task) {
        switch (this.kind) {
            case 0:
                Thread service = new Thread(task, "FileLoader-SERVICE-" + this.seq.incrementAndGet());
                service.setDaemon(true);
                return service;
            case 1:
                // getAndIncrement starts this name at 0, unlike the other kinds, which start at 1.
                Thread net = new Thread(task, "NetThread" + this.seq.getAndIncrement());
                net.setDaemon(true);
                return net;
            default:
                Thread loader = new Thread(task, "CacheRequestPool-" + this.seq.incrementAndGet());
                loader.setDaemon(true);
                return loader;
        }
    }
}
