/*
 * Caps a priority blocking queue at 2048 elements: offers beyond that are refused, and the size
 * check and insert happen under one lock.
 */
package app.cache;

import java.util.concurrent.PriorityBlockingQueue;

public final class BoundedPriorityQueue extends PriorityBlockingQueue {

    @Override
    public boolean offer(Object obj) {
        Runnable runnable = (Runnable) obj;
        synchronized (this) {
            if (size() >= 2048) {
                return false;
            }
            return super.offer(runnable);
        }
    }
}
