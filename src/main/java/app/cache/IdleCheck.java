/*
 * A predicate whose kind decides what idle means: kind 0 tests a CacheSocketPool, and any other
 * kind tests whether an ExecutorService has terminated.
 */
package app.cache;

import app.cache2.CacheSocketPool;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

public final class IdleCheck implements Predicate {
    public final int kind;

    public IdleCheck(int i) {
        this.kind = i;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                CacheSocketPool c = (CacheSocketPool) obj;
                // Under the pool's lock, the pool counts as idle only if it is not running and
                // none of its threads is alive; an empty thread set with running false gives true.
                synchronized (c.lock) {
                    if (c.running) {
                        return false;
                    }
                    Iterator it = c.threads.iterator();
                    while (it.hasNext()) {
                        if (((Thread) it.next()).isAlive()) {
                            return false;
                        }
                    }
                    return true;
                }
            default:
                return ((ExecutorService) obj).isTerminated();
        }
    }
}
