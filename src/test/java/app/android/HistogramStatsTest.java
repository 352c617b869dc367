/*
 * Checks that percentileBucket returns -1 on an empty histogram, and otherwise the first bucket
 * whose running count reaches p % of intervals, rounded up.
 */
package app.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HistogramStatsTest {
    @Test
    public void percentileIsTheFirstBucketReachingTheRoundedUpShare() {
        HistogramStats stats = new HistogramStats();
        assertEquals(-1, stats.percentileBucket(50));
        stats.buckets[16] = 3;
        stats.buckets[17] = 3;
        stats.buckets[1001] = 1;
        stats.intervals = 7;
        // With 7 intervals, 50 % needs ceil(3.5) = 4 and is reached at bucket 17 (3 + 3 = 6). 40 %
        // needs 3, reached at 16. 99 % needs 7, reached only at 1001.
        assertEquals(17, stats.percentileBucket(50));
        assertEquals(16, stats.percentileBucket(40));
        assertEquals(1001, stats.percentileBucket(99));
    }
}
