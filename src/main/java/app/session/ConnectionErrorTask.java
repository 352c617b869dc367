/*
 * Applies a failed network call's IOException to the shared LinkSession state, and the mode
 * decides how: retry with backoff, sign out, or show an error message. Modes 0 to 2 clear the idle
 * flag, while any other mode resets the load flags instead.
 */
package app.session;

import java.io.IOException;

public final class ConnectionErrorTask implements Runnable {
	public final int mode;
	public final LinkSession client;
	public final IOException error;

	public ConnectionErrorTask(LinkSession client, IOException error, int mode) {
		this.mode = mode;
		this.client = client;
		this.error = error;
	}

	@Override
	public final void run() {
		switch(mode) {
			// Mode 0: a retryable error backs off and retries sign-in, and any other error expires
			// pending work and shows its message.
			case 0:
				LinkSession client = this.client;
				IOException error = this.error;
				client.idle = false;
				if(LinkSession.isRetryable(error)) client.backOff("Connection interrupted. Retrying sign-in...");
				else {
					client.expirePending();
					client.statusMessage = LinkSession.messageFor(error);
				} return;
			// Mode 1 only reports the error and never retries.
			case 1:
				client = this.client;
				error = this.error;
				client.idle = false;
				client.statusMessage = LinkSession.messageFor(error);
				return;
			// Mode 2, posted when a session fetch fails: an auth failure signs out, and anything
			// else backs off and retries the saved sign-in.
			case 2:
				client = this.client;
				error = this.error;
				client.idle = false;
				if(LinkSession.isAuthFailure(error)) {
					client.signOut();
					client.statusMessage = LinkSession.messageFor(error);
				} else {
					client.backOff("Connection interrupted. Retrying saved sign-in...");
				}
				return;
			// Any other mode, such as the 3 posted when listing accounts fails, ends the load and
			// stores in connecting whether a retry is under way. It signs out only on a
			// non-retryable auth failure.
			default:
				client = this.client;
				error = this.error;
				client.loadInProgress = false;
				client.pendingReload = false;
				client.connecting = LinkSession.isRetryable(error);
				if(client.connecting) {
					client.backOff("Connection interrupted. Retrying your characters...");
				} else {
					if(LinkSession.isAuthFailure(error)) client.signOut();
					client.statusMessage = LinkSession.messageFor(error);
				}
				return;
		}
	}
}
