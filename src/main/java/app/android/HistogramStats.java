/*
 * Holds a 1002-bucket sample histogram with running sums and window totals. percentileBucket walks
 * the cumulative counts against total. reset clears per-period fields but leaves lastFrameStartNanos
 * and windowStartNanos, and keeps hasLastFrame only when asked to.
 */
package app.android;

import java.util.Arrays;

/** Sample histogram with running totals; {@link #reset} leaves the persistent fields alone. */
public final class HistogramStats {
	/**
	 * percentileBucket scans all 1002 buckets in order.
	 */
	public final int[] buckets = new int[1002];
	public int worldCallbacks;
	public int frames;
	public int intervals;
	public int over50ms;
	public int over100ms;
	public int over250ms;
	public int worldSamples;
	public int targetSamples;
	public long maxIntervalNanos;
	public long framePrepareNanos;
	public long sceneSetupTargetsNanos;
	public long renderWallNanos;
	public int hudSamples;
	public long mainSceneNanos;
	public long waterSurfaceNanos;
	public long compositeNanos;
	public long hudDrawNanos;
	public long lastFrameStartNanos;
	public long windowStartNanos;
	public long uploadNanos;
	public long targetAdmissionNanos;
	public long targetTerrainQueuesNanos;
	public long renderCpuNanos;
	public long targetShadowsNanos;
	public long targetWaterPassesNanos;
	public long targetSceneFboNanos;
	public long hudSpritesNanos;
	public int renderCpuSamples;
	public long hudModelsNanos;
	public long hudTextNanos;
	public boolean hasLastFrame;

	public int percentileBucket(int percent) {
		if (intervals == 0) {
			return -1;
		}
		// Computes the ceiling of total × percent / 100 in long, so large totals do not overflow.
		// For example, total 7 and percent 50 give (350 + 99) / 100 = 4, and the first bucket
		// where the cumulative count reaches 4 is returned.
		int remaining = (int) ((((long) intervals * percent) + 99L) / 100L);
		for (int bucket = 0; bucket < buckets.length; ++bucket) {
			remaining -= buckets[bucket];
			if (remaining <= 0) {
				return bucket;
			}
		}
		// Reached only when the buckets hold fewer samples than total.
		return -1;
	}

	public void reset(boolean discardPendingStart) {
		// Passing true keeps hasLastFrame; passing false clears it.
		if (!discardPendingStart) {
			hasLastFrame = false;
		}
		Arrays.fill(buckets, 0);
		frames = 0;
		intervals = 0;
		over50ms = 0;
		over100ms = 0;
		over250ms = 0;
		worldSamples = 0;
		targetSamples = 0;
		maxIntervalNanos = 0L;
		framePrepareNanos = 0L;
		sceneSetupTargetsNanos = 0L;
		hudSamples = 0;
		targetAdmissionNanos = 0L;
		targetTerrainQueuesNanos = 0L;
		targetSceneFboNanos = 0L;
		targetShadowsNanos = 0L;
		targetWaterPassesNanos = 0L;
		hudSpritesNanos = 0L;
		hudModelsNanos = 0L;
		hudTextNanos = 0L;
		renderCpuSamples = 0;
		worldCallbacks = 0;
		renderCpuNanos = 0L;
		compositeNanos = 0L;
		uploadNanos = 0L;
		renderWallNanos = 0L;
		waterSurfaceNanos = 0L;
		mainSceneNanos = 0L;
		hudDrawNanos = 0L;
	}
}
