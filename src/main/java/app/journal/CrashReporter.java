/*
 * Process-wide handler for uncaught exceptions, installed by AndroidLauncher. It prints the stack
 * trace to stderr, records the error through LogClient's reporter and, while a log client is
 * active, hands it a crash record and waits up to 1.5 s for its sendLoop to deliver it.
 */
package app.journal;

import account.LimitedStringWriter;
import account.LogClient;
import app.net.AuthServiceClient;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        LogClient client = GameClient.logClient;
        // The owner comes from the client's session if one exists, else from the pending store.
        long ownerId = client != null ? client.session.ownerId : LogClient.pendingStore.getLastOwnerId();
        PrintStream stderr = System.err;
        stderr.println("==== uncaught exception on thread " + thread.getName() + " ====");
        throwable.printStackTrace(stderr);
        LogClient.reportUnhandled(client, ownerId, throwable.getMessage(), throwable, thread);
        // The crash record goes only to the client that is still current, open and taking errors.
        if (client == null || client != GameClient.logClient || client.closed || !client.isLevelEnabled("ERROR")) {
            return;
        }
        LimitedStringWriter stackTrace = new LimitedStringWriter(1);
        throwable.printStackTrace(new PrintWriter(stackTrace));
        var crash = LogClient.newRecord();
        AuthServiceClient.putString(crash, "session_uuid", client.sessionUuid);
        AuthServiceClient.putString(crash, "exception_class", LogClient.redact(throwable.getClass().getName(), 255));
        AuthServiceClient.putString(crash, "stack_trace", LogClient.redact(stackTrace.toString(), 65535));
        AuthServiceClient.putString(crash, "crashed_at", LogClient.timestamp());
        // Marked pending before the record is handed over, so the wait below sees it; sendLoop
        // clears the mark once the record is posted.
        client.errorPending = true;
        client.pendingCrash.set(crash);
        long deadline = System.nanoTime() + 1500L * 1_000_000L;
        synchronized (client.monitor) {
            client.monitor.notifyAll();
            while (client.errorPending && !client.closed) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    break;
                }
                try {
                    // At least 1 ms, because wait(0) would wait without a timeout.
                    client.monitor.wait(Math.max(1L, remaining / 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
