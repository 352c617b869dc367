/*
 * Holds a 1002-bucket sample histogram with running sums and window totals. percentileBucket walks
 * the cumulative counts against total. reset clears per-period fields but leaves persistentTotal
 * and persistentCount, and keeps seeded only when asked to.
 */
package app.android;

import java.util.Arrays;

/** Sample histogram with running totals; {@link #reset} leaves the persistent fields alone. */
public final class HistogramStats {
	/**
	 * percentileBucket scans all 1002 buckets in order.
	 */
	public final int[] histogram = new int[1002];
	public int windowOrdinal;
	public int count;
	public int total;
	public int overflows;
	public int underflows;
	public int peakBucket;
	public int highBucket;
	public int lowBucket;
	public long maximum;
	public long minimum;
	public long sum;
	public long wallTotal;
	public int stallCount;
	public long idleTotal;
	public long busyTotal;
	public long peakTotal;
	public long gcTotal;
	public long persistentTotal;
	public long persistentCount;
	public long frameTotal;
	public long sumSquares;
	public long sumCubes;
	public long cpuTotal;
	public long lastStart;
	public long lastEnd;
	public long lastValue;
	public long windowStart;
	public int windowCount;
	public long windowEnd;
	public long windowSum;
	public boolean seeded;

	public int percentileBucket(int percent) {
		if (total == 0) {
			return -1;
		}
		// Computes the ceiling of total × percent / 100 in long, so large totals do not overflow.
		// For example, total 7 and percent 50 give (350 + 99) / 100 = 4, and the first bucket
		// where the cumulative count reaches 4 is returned.
		int remaining = (int) ((((long) total * percent) + 99L) / 100L);
		for (int bucket = 0; bucket < histogram.length; ++bucket) {
			remaining -= histogram[bucket];
			if (remaining <= 0) {
				return bucket;
			}
		}
		// Reached only when the buckets hold fewer samples than total.
		return -1;
	}

	public void reset(boolean discardPendingStart) {
		// Passing true keeps seeded; passing false clears it.
		if (!discardPendingStart) {
			seeded = false;
		}
		Arrays.fill(histogram, 0);
		count = 0;
		total = 0;
		overflows = 0;
		underflows = 0;
		peakBucket = 0;
		highBucket = 0;
		lowBucket = 0;
		maximum = 0L;
		minimum = 0L;
		sum = 0L;
		stallCount = 0;
		sumSquares = 0L;
		sumCubes = 0L;
		lastValue = 0L;
		lastStart = 0L;
		lastEnd = 0L;
		windowStart = 0L;
		windowEnd = 0L;
		windowSum = 0L;
		windowCount = 0;
		windowOrdinal = 0;
		cpuTotal = 0L;
		peakTotal = 0L;
		frameTotal = 0L;
		wallTotal = 0L;
		busyTotal = 0L;
		idleTotal = 0L;
		gcTotal = 0L;
	}
}
