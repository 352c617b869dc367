/*
 * Uncaught-exception handler that always prints the thread name and stack trace to stderr, then
 * tries to pass the crash to the current RemoteLogger. With no logger at all, it reports through
 * RemoteLogger.reportIfActive. If the static logger differs from the one read at entry, it
 * returns. Otherwise, when the logger is open and ERROR is enabled, it records the error, builds a
 * crash record, sets crashPending and pendingCrash, and wakes waiters on logger.lock. It then
 * waits on that lock for up to 1.5 s while crashPending stays true and the logger is still open.
 */
package app.client;

import app.buffer.JsonNode;
import app.session.BoundedStringWriter;
import app.session.RemoteLogger;
import auth.AccountClient;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        RemoteLogger logger = AtlasCacheEntry.remoteLogger;
        // Only the no-logger report path uses this value; it takes the logger's session start when
        // present, else the registry's current start.
        long sessionUnixMs = logger != null ? logger.session.startedAtMs : RemoteLogger.sessionRegistry.currentStartMs();
        PrintStream stderr = System.err;
        stderr.println("==== uncaught exception on thread " + thread.getName() + " ====");
        throwable.printStackTrace(stderr);

        // The static field is read again here. A logger that was replaced since entry gets no
        // report, and neither does one that appeared after a null read.
        if (logger == null || logger != AtlasCacheEntry.remoteLogger) {
            if (logger == null && AtlasCacheEntry.remoteLogger == null) {
                RemoteLogger.reportIfActive(null, sessionUnixMs, throwable.getMessage(), throwable, thread);
            }
            return;
        }

        if (!logger.closed && logger.isLevelEnabled("ERROR")) {
            RemoteLogger.recordError(logger, logger.session.startedAtMs, throwable.getMessage(), throwable, thread);
            StringWriter stackTraceWriter = new BoundedStringWriter(1);
            throwable.printStackTrace(new PrintWriter(stackTraceWriter));
            JsonNode crashPayload = RemoteLogger.newRecord();
            AccountClient.putString(crashPayload, "session_uuid", logger.sessionUuid);
            // The class name goes to redact with limit 255 and the stack trace with limit 65535.
            AccountClient.putString(crashPayload, "exception_class", RemoteLogger.redact(throwable.getClass().getName(), 255));
            AccountClient.putString(crashPayload, "stack_trace", RemoteLogger.redact(stackTraceWriter.toString(), 65535));
            AccountClient.putString(crashPayload, "crashed_at", RemoteLogger.utcTimestamp());
            logger.crashPending = true;
            logger.pendingCrash.set(crashPayload);
            synchronized (logger.lock) {
                logger.lock.notifyAll();
            }
        }

        // give the logger up to 1.5 s to deliver the crash report
        long deadlineNs = System.nanoTime() + 1500L * 1_000_000L;
        synchronized (logger.lock) {
            while (logger.crashPending && !logger.closed) {
                long remainingNs = deadlineNs - System.nanoTime();
                if (remainingNs <= 0) {
                    break;
                }
                try {
                    // Waits in whole ms with a floor of 1, because a sub-millisecond remainder
                    // would otherwise become wait(0), which blocks until notified.
                    logger.lock.wait(Math.max(1L, remainingNs / 1_000_000L));
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag before giving up, so the crashing thread keeps
                    // its interrupted status.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
