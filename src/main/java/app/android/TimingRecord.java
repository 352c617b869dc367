/*
 * Immutable timing summary: a phase with its average, maximum and sample count.
 */
package app.android;

public record TimingRecord(int phase, long avgMs, long maxMs,
													 long sampleCount) {
	}
