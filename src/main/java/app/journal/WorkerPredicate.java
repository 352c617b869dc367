/*
 * Tests one of three object types, chosen by the kind given at construction: kind 0 takes a
 * JournalStatus, kind 1 a ThreadPoolHandle and any other kind an ExecutorService. The raw
 * Predicate casts its argument, so passing the wrong type for the kind throws ClassCastException.
 */
package app.journal;

import app.concurrent.ThreadPoolHandle;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

public final class WorkerPredicate implements Predicate {

    public final int kind;

    public WorkerPredicate(int kind1) {
        kind = kind1;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
            case 0 -> {
                JournalStatus status = (JournalStatus) obj;
                // Passes statuses that are not locked, and also JOURNAL_NEWCOMER even when it is
                // locked.
                return !status.isLocked() || status == JournalStatus.JOURNAL_NEWCOMER;
            }
            case 1 -> {
                // true once the pool is not shut down and none of its threads is alive
                ThreadPoolHandle poolHandle = (ThreadPoolHandle) obj;
                // Holding the pool's lock keeps the shutdown flag and the thread list from
                // changing during the check.
                synchronized (poolHandle.lock) {
                    if (poolHandle.shutdown) {
                        return false;
                    }
                    for (Thread thread : poolHandle.threads) {
                        if (thread.isAlive()) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            default -> {
                var executor = (ExecutorService) obj;
                return executor.isTerminated();
            }
        }
    }
}
