/*
 * A FutureTask that sorts urgent tasks first and then by a sequence number taken from the shared
 * CacheManager.requestCounter, so earlier requests come first within a group.
 */
package app.cache;

import java.util.concurrent.FutureTask;

public class PriorityTask extends FutureTask implements Comparable {
    public final boolean expedited;
    public final long sequence;
    /**
     * Volatile and not final, so another thread can change it after the task has been created.
     */
    public volatile boolean urgent;

    public PriorityTask(Runnable runnable, boolean urgent, boolean expedited) {
        super(runnable, null);
        this.sequence = CacheManager.requestCounter.getAndIncrement();
        this.urgent = urgent;
        this.expedited = expedited;
    }

    // Urgent tasks first; expedited urgent tasks move 64 places ahead in sequence order
    @Override
    public final int compareTo(Object o) {
        PriorityTask other = (PriorityTask) o;
        if (this.urgent != other.urgent) return this.urgent ? -1 : 1;

        // Clamping to Long.MIN_VALUE stops sequence - 64 from wrapping around; an expedited urgent
        // task with sequence 100 compares as 36, which puts it ahead of a plain urgent task with
        // sequence 50.
        long a = this.urgent && this.expedited ? (this.sequence < -9223372036854775744L ? Long.MIN_VALUE : this.sequence - 64L) : this.sequence;
        long b = other.urgent && other.expedited ? (other.sequence < -9223372036854775744L ? Long.MIN_VALUE : other.sequence - 64L) : other.sequence;

        int cmp = Long.compare(a, b);
        // Equal adjusted values are broken by the raw sequence.
        return cmp != 0 ? cmp : Long.compare(this.sequence, other.sequence);
    }

    public PriorityTask(LoadTask task, boolean urgent) {
        this(task, urgent, false);
    }
}
