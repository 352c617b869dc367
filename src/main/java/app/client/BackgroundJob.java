/*
 * Runnable that runs one of three jobs, chosen by mode, and reads target and time differently for
 * each. In mode 1, target is a RemoteLogger and time is a System.nanoTime deadline: it polls until
 * the logger closes or the deadline passes, then closes the logger. In mode 0, target is an
 * AtlasCacheEntry and time is a generation value used for idle bookkeeping. Any other mode starts
 * pairing for a LinkSession through its AccountClient and posts the outcome back, tagged with the
 * generation taken from time.
 */
package app.client;

import app.buffer.JsonNode;
import app.session.ConnectionErrorTask;
import app.session.DeviceAuthorization;
import app.session.LinkSession;
import app.session.RemoteLogger;
import auth.AccountClient;
import credentials.playservices.tasks.TaskDispatcher;

import java.io.IOException;
import java.util.UUID;

public final class BackgroundJob implements Runnable {
    public final int mode;
    public final Object target;
    public final long time;

    public BackgroundJob(Object target, long time, int mode) {
        this.mode = mode;
        this.target = target;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1:
                RemoteLogger logger = (RemoteLogger) this.target;
                long deadlineNs = this.time;
                while (!logger.closed) {
                    long remainingNs = deadlineNs - System.nanoTime();
                    if (remainingNs <= 0) {
                        break;
                    }
                    try {
                        // Converts to whole milliseconds but never sleeps 0 ms: 300,000 ns left
                        // gives 0 ms, which is clamped to 1, so the loop keeps waking until the
                        // deadline instead of spinning.
                        long remainingMs = Math.max(1L, remainingNs / 1_000_000L);
                        Thread.sleep(remainingMs);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
                // Runs on every way out of the loop: logger closed, deadline passed or interrupt.
                logger.close();
                return;
            default:
                long generation = this.time;
                LinkSession session = (LinkSession) this.target;
                // Both paths below return, so control never falls through into case 0.
                try {
                    AccountClient client = session.client;
                    UUID setupId = session.installationId;
                    JsonNode body = new JsonNode(1);
                    AccountClient.putString(body, "installation_id", setupId.toString());
                    DeviceAuthorization authorization = new DeviceAuthorization(client.sendRequest("POST", "pair/initiate", null, body));
                    // Success and failure are both handed to postDeferred with the same generation
                    // value read from time.
                    session.postDeferred(generation, new TaskDispatcher(session, authorization, 9));
                    return;
                } catch (IOException exception) {
                    session.postDeferred(generation, new ConnectionErrorTask(session, exception, 1));
                    return;
                }
            case 0:
                AtlasCacheEntry manager = (AtlasCacheEntry) this.target;
                long generation2 = this.time;
                if (manager.sessionActive) {
                    // An active session pushes the idle deadline 120 s (120,000,000,000 ns) ahead
                    // and resets the counter and strikes.
                    manager.idleDeadlineNs = System.nanoTime() + 120000000000L;
                    manager.idleCounter = 0L;
                    manager.idleStrikes = 0;
                } else if (AtlasCacheEntry.recoverAfterDelay && generation2 >= 5000L) {
                    manager.recover();
                }
                // Cleared whichever branch ran, including when neither condition held.
                manager.idleCheckScheduled = false;
        }
    }
}
