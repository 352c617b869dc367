/*
 * Immutable per-window world-stage totals: a sample count and seven nanosecond sums that the
 * report divides by that count.
 */
package app.android;

public final class WorldSample {
	public final int frames;
	public final long frameNanos, sceneTargetsNanos, mainNanos, waterNanos, compositeNanos, hudNanos,
		uploadNanos;

	public WorldSample(int frames, long frameNanos, long sceneTargetsNanos, long mainNanos,
			long waterNanos, long compositeNanos, long hudNanos, long uploadNanos) {
		this.frames = frames;
		this.frameNanos = frameNanos;
		this.sceneTargetsNanos = sceneTargetsNanos;
		this.mainNanos = mainNanos;
		this.waterNanos = waterNanos;
		this.compositeNanos = compositeNanos;
		this.hudNanos = hudNanos;
		this.uploadNanos = uploadNanos;
	}
}
