/*
 * Tells whether a report is still relevant: the monitor's generation must equal the captured
 * token, and the client's active mode must be the report's mode.
 */
package app.android;

import app.journal.GameClient;

import java.util.function.BooleanSupplier;

/** True while the monitor's generation and the client's active mode still match a report. */
public final class ModeCheck implements BooleanSupplier {
	public final SegmentRecord options;
	public final DeviceStatusMonitor owner;
	public final int token;

	public ModeCheck(DeviceStatusMonitor base, int token, SegmentRecord report) {
		this.owner = base;
		this.token = token;
		this.options = report;
	}

	@Override public final boolean getAsBoolean() {
		// When telemetryEnabled is false, the left side is null, so the check holds only for a report
		// whose telemetry is also null; they are compared by reference.
		return token == owner.eventGeneration
			&& (GameClient.telemetryEnabled ? GameClient.logClient : null) == options.telemetry;
	}
}
