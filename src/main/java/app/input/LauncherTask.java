/*
 * The launcher's exit action as a task for the bridge's thread: app.scene.TaskRunnable kind 9
 * posts it there once a bridge exists, and runs GameClient.onLauncherReady directly otherwise.
 */
package app.input;

import app.journal.GameClient;

public final class LauncherTask implements Runnable {
	public final int reason;

	public LauncherTask(int reason) {
		this.reason = reason;
	}

	@Override
	public void run() {
		GameClient.onLauncherReady(reason);
	}
}
