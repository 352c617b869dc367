/*
 * Holds per-slot levels with validity flags and a start time. It answers whether a given stamp
 * falls inside the fixed window after that start, and sums slots 1 to 5.
 */
package app.journal;

/** Snapshot of slot values, valid for a fixed window after its start time. */
public final class SkillSnapshot {
    public final long stamp;
    public final long startTime;
    public final int[] levels;
    public final boolean[] valid;

    public SkillSnapshot(long stamp, long startTime, int[] levels, boolean[] valid) {
        this.stamp = stamp;
        this.startTime = startTime;
        this.levels = levels;
        this.valid = valid;
    }

    public boolean isWithinWindow(long stamp) {
        // Differences are compared rather than raw values; a stamp before startTime, or a null
        // levels array, counts as outside.
        return levels != null && stamp - startTime >= 0L
                && stamp - startTime < 90_000_000_000L;
    }

    /** Sums slots 1 to 5; an invalid slot makes the total -1. */
    public int totalLevel() {
        int total = 0;
        for (int i = 1; i <= 5; i++) {
            if (!valid[i]) return -1;
            total += levels[i];
        }
        return total;
    }
}
