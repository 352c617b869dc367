/*
 * Plain record of a request's kind, priority, retry count and source, with mutable active, paused
 * and finished flags. createdNanos comes from System.nanoTime, so it only means something when
 * compared with other nanoTime readings.
 */
package app.journal;

public final class TimedRequest {

    public final int kind;

    public final int priority;

    public final int retries;

    public final ComponentDef source;

    public boolean active;

    public boolean paused;

    public boolean finished;

    public long createdNanos;

    public TimedRequest(int kind1, int priority1, int retries1, ComponentDef componentDef) {
        createdNanos = System.nanoTime();
        kind = kind1;
        priority = priority1;
        retries = retries1;
        source = componentDef;
    }
}
