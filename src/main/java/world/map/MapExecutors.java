package world.map;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import cache.PerThreadSlot;

/**
 * Process-wide thread plumbing for world-map work: a fixed pool of one to four
 * threads sized to about three quarters of the available processors, plus a
 * shared {@link PerThreadSlot}.
 */
public abstract class MapExecutors {

    /** Atomic counter used to assign unique numbers to every spawned pool thread. */
    public static final AtomicInteger threadCounter = new AtomicInteger();

    /** Fixed pool running on daemon threads. */
    public static final ExecutorService executor = Executors.newFixedThreadPool(
        Math.max(
            1,
            Math.min(
                4,
                Math.round(Runtime.getRuntime().availableProcessors() * 0.75F))),
        new DaemonThreadFactory());

    public static final PerThreadSlot taskQueue = new PerThreadSlot(1);

}
