/*
 * Runs one of two jobs chosen by kind. Kind 0 resumes a DeviceStatusMonitor for the generation
 * token in value: it resets the timing baseline, registers battery and default-network listeners
 * on the monitor's handler, logs "resume" and polls once. Any other kind sets a ProgressDialog's
 * progress to value.
 */
package app.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

/** Index-dispatched runnable: resumes a monitor or updates a progress dialog. */
public final class TaskRunner implements Runnable {
	public final int value;
	public final Object target;
	public final int kind;

	public TaskRunner(Object target, int value, int kind) {
		this.kind = kind;
		this.target = target;
		this.value = value;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				DeviceStatusMonitor base = (DeviceStatusMonitor) target;
				int token = value;
				// A stale token ends the job before any state changes.
				if (token != base.eventGeneration) {
					return; // The generation changed after this was queued.
				}
				if (token != base.foregroundGeneration) { // New generation: restart the timing baseline.
					base.foregroundGeneration = token;
					base.lastReportUptimeMs = SystemClock.uptimeMillis();
					base.lastCpuTimeNanos = android.os.Process.getElapsedCpuTime();
				}
				// The baseline above is still refreshed for a new generation, but the listeners
				// are registered only once per start.
				if (base.started) {
					return; // Already started.
				}
				base.started = true;
				// -1 and Integer.MIN_VALUE mark values as unknown until a battery intent supplies
				// them.
				base.batteryPercent = -1;
				base.batteryPlugged = -1;
				base.batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
				base.batteryTempTenths = Integer.MIN_VALUE;
				base.batteryAbsent = false;
				Intent stickyBattery = null;
				IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				try {
					stickyBattery = (Build.VERSION.SDK_INT >= 33) // API 33+ takes a receiver export flag.
						? base.appContext.registerReceiver(base.batteryReceiver, batteryFilter, null,
							base.handler, Context.RECEIVER_NOT_EXPORTED)
						: base.appContext.registerReceiver(base.batteryReceiver, batteryFilter, null, base.handler);
					// registerReceiver returns the current sticky battery intent, which is applied
					// at once so battery fields are filled before the first broadcast arrives.
					base.receiverRegistered = true;
					base.onBatteryChanged(stickyBattery);
				} catch (RuntimeException ignored) {
					// Battery state keeps its defaults.
				}
				if (base.connectivityManager != null) {
					NetworkListener callback = new NetworkListener(base);
					try {
						base.connectivityManager.registerDefaultNetworkCallback(callback, base.handler);
						// Assigned only after registration succeeds; NetworkListener acts only
						// while this field points to itself.
						base.networkCallback = callback;
					} catch (RuntimeException ignored) {
						// Network changes are then not tracked by callback.
					}
				}
				base.logEvent("resume");
				// Takes the first poll synchronously on the resuming thread.
				base.pollRunnable.run();
				break;
			default:
				((ProgressDialog) target).setProgress(value);
		}
	}
}
