package app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertEquals(17, stats.percentileBucket(50));
        assertEquals(16, stats.percentileBucket(40));
        assertEquals(1001, stats.percentileBucket(99));
    }

    @Test
    public void resetKeepsTheLastFrameOnlyWhenAsked() {
        HistogramStats stats = new HistogramStats();
        stats.hasLastFrame = true;
        stats.lastFrameStartNanos = 42L;
        stats.frames = 5;
        stats.reset(true);
        assertTrue(stats.hasLastFrame);
        assertEquals(42L, stats.lastFrameStartNanos);
        assertEquals(0, stats.frames);
        stats.reset(false);
        assertFalse(stats.hasLastFrame);
    }
}
