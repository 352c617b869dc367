package app.worldmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import cache.PerThreadSlot;

/**
 * Process-wide thread plumbing for world-map work: a fixed pool of one to four
 * threads sized to about three quarters of the available processors, the
 * {@link ThreadContext} each pool thread works in, and a semaphore that caps
 * the section builds running at once.
 */
public abstract class ThreadContextHolder {

    /** Atomic counter used to assign unique numbers to every spawned pool thread. */
    public static final AtomicInteger threadCounter = new AtomicInteger();

    /** Fixed pool running on daemon threads. */
    public static final ExecutorService executor = Executors.newFixedThreadPool(
        Math.max(
            1,
            Math.min(
                4,
                Math.round(Runtime.getRuntime().availableProcessors() * 0.75F))),
        new WorldMapThreadFactory());

    /** The calling thread's own map context, made on first use. */
    public static final PerThreadSlot current = new PerThreadSlot(1);

    /**
     * Permits for section builds; WorldMapSection.requestLoad takes one and the build gives it
     * back when it ends, so at most two builds hold pool threads and sections can still be drawn.
     */
    public static final Semaphore semaphore = new Semaphore(2);

}
