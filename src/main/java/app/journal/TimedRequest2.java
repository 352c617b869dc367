/*
 * Holds a request's kind, cache definition and size, stamping its creation time from
 * System.nanoTime; callers update lastUsed and dirty.
 */
package app.journal;

public final class TimedRequest2 {
    public final int kind;
    public final ComponentDef cache;
    public final int size;
    public final long createdAt = System.nanoTime();
    public long lastUsed;
    public boolean dirty;
    public TimedRequest2(final int kind, final ComponentDef cache, final int size) {
        this.kind = kind;
        this.cache = cache;
        this.size = size;
    }
}
