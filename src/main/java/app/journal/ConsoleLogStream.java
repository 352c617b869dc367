/*
 * Tee output stream: every byte goes straight to the wrapped console, then is collected into lines
 * under a lock. Each completed line is classified by keywords and queued as a record on the
 * LogClient captured when the line began, and lines matching LogClient.errorLinePattern are also
 * reported as unhandled errors. Buffer, logger, start time, overflow and redaction state persist
 * between writes and are reset after every newline.
 */
package app.journal;

import account.LogClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import app.net.AuthServiceClient;

public final class ConsoleLogStream extends OutputStream {

    public final PrintStream console;
    public final String defaultLevel;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public LogClient logger;
    public long ownerId;
    public boolean overflow;
    public boolean redacting;

    public ConsoleLogStream(PrintStream console, String defaultLevel) {
        this.console = console;
        this.defaultLevel = defaultLevel;
    }

    @Override
    public final void write(int value) throws IOException {
        // The console is written before taking the lock, so line processing never delays console
        // output.
        console.write(value);
        synchronized (this) {
            flushLine(value & 0xFF);
        }
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        console.write(bytes, offset, length);
        synchronized (this) {
            for (int index = offset; index < offset + length; index++) {
                flushLine(bytes[index] & 0xFF);
            }
        }
    }

    public final void flushLine(int value) {
        // The logger and its owner are captured at the first byte of each line; the line is
        // forwarded only if GameClient.logClient is still that same client when it ends.
        if (buffer.size() == 0 && !overflow) {
            logger = GameClient.logClient;
            ownerId = logger != null ? logger.session.ownerId : LogClient.pendingStore.getLastOwnerId();
        }
        if (value != '\n') {
            // Lines are capped at 8192 bytes; extra bytes are dropped and the overflow flag stops
            // the whole line from being forwarded or reported.
            if (buffer.size() < 8192) {
                buffer.write(value);
            } else {
                overflow = true;
            }
            return;
        }

        // Only '\n' ends a line, and since UTF-8 continuation bytes never equal 0x0A the split
        // cannot cut a character.
        String line = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        // lines inside a private key block are never forwarded
        if (line.contains("-----BEGIN") && line.contains("PRIVATE KEY-----")) {
            // Redaction begins on the BEGIN marker line itself and ends only after the END marker
            // line is handled, so both marker lines are suppressed too.
            redacting = true;
        }
        if (!redacting && !overflow && logger != null && logger == GameClient.logClient) {
            String uppercase = line.toUpperCase(Locale.ROOT);
            String level = defaultLevel;
            // ERROR wins over WARN, so "Failed with exception" is logged as ERROR; lines with
            // neither keep defaultLevel.
            if (uppercase.contains("ERROR") || uppercase.contains("EXCEPTION")) {
                level = "ERROR";
            } else if (uppercase.contains("WARN") || uppercase.contains("FAILED") || uppercase.contains("TIMED OUT")) {
                level = "WARN";
            }
            LogClient target = logger;
            String threadName = Thread.currentThread().getName();
            if (!target.closed && target.isLevelEnabled(level) && !line.trim().isEmpty()) {
                var record = LogClient.newRecord();
                AuthServiceClient.putString(record, "level", level);
                AuthServiceClient.putString(record, "message", LogClient.redact(line, 8192));
                AuthServiceClient.putString(record, "thread", LogClient.redact(threadName, 64));
                AuthServiceClient.putString(record, "logger_name", "client.console");
                AuthServiceClient.putString(record, "logged_at", LogClient.timestamp());
                // drop the oldest record when the queue is full
                if (!target.pendingEntries.offer(record)) {
                    target.pendingEntries.poll();
                    target.pendingEntries.offer(record);
                }
            }
        }
        if (!redacting && !overflow && logger == GameClient.logClient && LogClient.errorLinePattern.matcher(line).find()) {
            LogClient.reportUnhandled(logger, ownerId, line, null, Thread.currentThread());
        }
        if (line.contains("-----END") && line.contains("PRIVATE KEY-----")) {
            redacting = false;
        }
        // Per-line state is cleared even when nothing was sent; redacting is kept so it spans
        // lines.
        buffer.reset();
        logger = null;
        ownerId = 0L;
        overflow = false;
    }

    @Override
    public final void flush() throws IOException {
        console.flush();
    }
}
