/*
 * Runs one of three deferred jobs, chosen by kind, and casts payload to the type that kind
 * expects, while time serves as a timestamp or a deadline. Kind 0 refreshes a GameClient's idle
 * bookkeeping and clears its flushing flag. Kind 1 waits for a LogClient to close itself or for a
 * nanoTime deadline to pass, then closes it. Any other kind asks the auth service to start device
 * pairing and queues the follow-up task on the SessionManager. A payload of the wrong type for its
 * kind fails with ClassCastException.
 */
package app.journal;

import account.DeviceSignIn;
import account.FailureHandler;
import account.LogClient;
import account.SessionManager;
import app.net.AuthServiceClient;
import java.io.IOException;
import java.util.UUID;
import app.buffer.JsonNode;
import app.tasks.ListTask;

public final class DeferredTask implements Runnable {
	public final int kind;
	public final Object payload;
	public final long time;

	public DeferredTask(Object payload, long time, int kind) {
		this.kind = kind;
		this.payload = payload;
		this.time = time;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				GameClient client = (GameClient) this.payload;
				long now = this.time;
				if (client.sessionActive) {
					// 120000000000 ns is 120 seconds. An active session pushes its idle deadline
					// that far ahead and resets the ping time and retry count.
					client.idleDeadlineNanos = System.nanoTime() + 120000000000L;
					client.lastPingNanos = 0L;
					client.retryCount = 0;
				} else if (GameClient.debugBuild && now >= 5000L) {
					client.checkIdle();
				}

				// Cleared on every path through this kind, including when neither branch above
				// runs.
				client.flushing = false;
				break;
			}
			case 1: {
				LogClient logClient = (LogClient) this.payload;
				// This value is compared with System.nanoTime, so it must be a nanoTime deadline
				// rather than wall-clock time.
				long deadline = this.time;

				// Wait until the client closes itself or the deadline passes, then close it
				while (!logClient.closed) {
					long remaining = deadline - System.nanoTime();
					if (remaining <= 0L) break;
					try {
						// Sleeps for the remaining nanoseconds converted to milliseconds, rounded
						// down but at least 1 ms so the loop never spins; 2,500,000 ns remaining
						// gives 2 ms.
						Thread.sleep(Math.max(1L, remaining / 1000000L));
					} catch (InterruptedException e) {
						break;
					}
				}

				// close is called even when the client is already closed, and also after an
				// interrupt or a timeout.
				logClient.close();
				break;
			}
			default: {
				long now = this.time;
				SessionManager manager = (SessionManager) this.payload;

				try {
					AuthServiceClient api = manager.api;
					UUID clientId = manager.clientId;

					JsonNode request = new JsonNode(1);
					AuthServiceClient.putString(request, "installation_id", clientId.toString());

					DeviceSignIn signIn = new DeviceSignIn(api.sendRequest("POST", "pair/initiate", null, request));
					// Success and failure are both queued with the same timestamp. Only
					// IOException is turned into a FailureHandler; any other exception propagates
					// out of run.
					manager.enqueue(now, new ListTask(manager, signIn, 10));
				} catch (IOException ex) {
					manager.enqueue(now, new FailureHandler(manager, ex, 2));
				}
			}
		}
	}
}
