/*
 * Pairs a fixed value with a changeable integer priority, used for ordering, and a lastUsed field
 * that starts at 0.
 */
package app.journal;

public final class CacheSlot {
    public final Object value;
    public long lastUsed;
    public int priority;

    public CacheSlot(int priority, Object value) {
        this.value = value;
        this.priority = priority;
    }
}
