/*
 * The installer handoff state of ApkUpdater: launchInstaller marks it started just before the
 * package installer opens and failed when that launch throws. While it is pending,
 * AndroidLauncher.onResume checks the installed version again.
 */
package app.android;

public final class GeometrySource {
	public volatile boolean pending;

	public void markStarted() {
		pending = true;
	}

	public void markFailed() {
		pending = false;
	}

	public boolean isPending() {
		return pending;
	}
}
