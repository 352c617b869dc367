/*
 * Network callback that refreshes the owning monitor's network state whenever the default network
 * is lost or its capabilities change.
 */
package app.android;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Default-network callback that refreshes the monitor's network state while it is the registered one. */
public final class NetworkListener extends ConnectivityManager.NetworkCallback {
	public final DeviceStatusMonitor owner;

	public NetworkListener(DeviceStatusMonitor base) {
		this.owner = base;
	}

	private void sync() {
		// Callbacks from a listener that has since been replaced, or that arrive while the monitor
		// is stopped, are ignored.
		if (owner.started && owner.networkCallback == this) {
			DeviceStatusMonitor.updateNetworkState(owner);
		}
	}

	@Override public final void onLost(Network lost) { sync(); }
	@Override public final void onCapabilitiesChanged(Network changed,
			NetworkCapabilities capabilities) { sync(); }
}
