/*
 * Applies battery-changed broadcasts to a started monitor, then rebuilds its networkState options
 * with the new battery percent and charging flag.
 */
package app.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.runtime2.RenderOptions;

/** Receives battery changes for a started monitor and refreshes its status snapshot. */
public final class BatteryReceiver extends BroadcastReceiver {
	public final DeviceStatusMonitor owner;

	public BatteryReceiver(DeviceStatusMonitor base) {
		this.owner = base;
	}

	@Override public final void onReceive(Context context, Intent intent) {
		// Ignores other actions and any broadcast delivered while the monitor is not started.
		if (!owner.started || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			return;
		}
		owner.onBatteryChanged(intent);
		RenderOptions current = owner.networkState;
		DeviceStatusMonitor base = owner;
		Object output = RenderOptions.DEFAULT;
		int percent = base.batteryPercent;
		boolean charging = base.batteryPlugged > 0;
		int timeBucket = current.mode;
		int color = current.offset;
		boolean verbose = current.clamped;
		// Keeps mode, offset and clamped from the previous options, sets the fourth flag to true
		// and charging to plugged > 0; for example, plugged 2 gives true and plugged 0 gives
		// false.
		base.networkState = new RenderOptions(percent, timeBucket, color, true, charging, verbose);
	}
}
