/*
 * Immutable HUD timing totals: a sample count and three nanosecond sums.
 */
package app.android;

public final class TimingRecord {
	public final int frames;
	public final long spriteNanos, modelNanos, textNanos;

	public TimingRecord(int frames, long spriteNanos, long modelNanos,
													 long textNanos) {
		this.frames = frames;
		this.spriteNanos = spriteNanos;
		this.modelNanos = modelNanos;
		this.textNanos = textNanos;
	}
}
