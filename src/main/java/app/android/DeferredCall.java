/*
 * Captures a generation token together with a sample, status and segment record. When run, it
 * passes them to reportPerf only if the monitor's eventGeneration still equals the token, so a
 * report queued before a generation change is dropped.
 */
package app.android;

/** Runs a queued report if its generation is still current, then clears the queued flag. */
public final class DeferredCall implements Runnable {
	public final SampleRecord state;
	public final DeviceStatusMonitor owner;
	public final StatusRecord callback;
	public final SegmentRecord options;
	public final int token;

	public DeferredCall(DeviceStatusMonitor base, int token, SampleRecord update,
											StatusRecord app, SegmentRecord report) {
		this.owner = base;
		this.token = token;
		this.state = update;
		this.callback = app;
		this.options = report;
	}

	@Override public final void run() {
		try {
			if (token == owner.eventGeneration) {
				owner.reportPerf(token, state, callback, options);
			}
		} finally {
			// In finally, so the queued flag is cleared even when the report is skipped or
			// reportPerf throws; otherwise no later report could be queued.
			owner.reporting.set(false);
		}
	}
}
