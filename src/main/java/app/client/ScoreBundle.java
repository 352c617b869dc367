/*
 * Immutable snapshot of per-slot scores and completion flags, plus their timestamps.
 */
package app.client;

public final class ScoreBundle {
    public final long timestamp;
    public final long baseTime;
    public final int[] scores;
    public final boolean[] flags;

    public ScoreBundle(long timestamp, long baseTime, int[] scores, boolean[] flags) {
        this.timestamp = timestamp;
        this.baseTime = baseTime;
        this.scores = scores;
        this.flags = flags;
    }

    public final boolean isWithinWindow(long time) {
        // Compares differences rather than raw values, so it stays correct if the clock wraps; a
        // null scores array is never in the window.
        return this.scores != null && time - this.baseTime >= 0L && time - this.baseTime < 90000000000L;
    }

    public final int totalScore() {
        int total = 0;

        // Only slots 1 through 5 are summed, so both arrays need at least 6 elements; any
        // unflagged slot makes the total -1.
        for(int slot = 1; slot <= 5; ++slot) {
            if (!this.flags[slot]) {
                return -1;
            }

            total += this.scores[slot];
        }

        return total;
    }
}
