/*
 * Kind 0 only pauses the monitor. Any other kind also clears SeasonHelper.provider if it still
 * points to this monitor, then ends the monitor's thread.
 */
package app.android;

import app.runtime2.SeasonHelper;

/** Pauses a monitor, or pauses it and releases its thread. */
public final class ReleaseTask implements Runnable {
	public final DeviceStatusMonitor owner;
	public final int kind;

	public ReleaseTask(DeviceStatusMonitor base, int mode) {
		this.kind = mode;
		this.owner = base;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				owner.pause();
				break;
			default:
				DeviceStatusMonitor base = owner;
				base.pause();
				// Locked on SeasonHelper.class; the identity check means a newer provider set by
				// another monitor is left in place.
				synchronized (SeasonHelper.class) {
					if (SeasonHelper.provider == base) {
						SeasonHelper.provider = null;
					}
				}
				// quitSafely lets messages already due run before the looper stops.
				base.deviceThread.quitSafely();
		}
	}
}
