/*
 * Mirrors every byte to the wrapped PrintStream while assembling UTF-8 lines of up to 8192 bytes
 * for the remote logger that was active when each line began. A finished line is classed as ERROR,
 * WARN or the stream's default level by keyword, queued as a JSON record on that logger, and
 * separately matched against the error pattern for a report. Lines inside a PEM private key block
 * and overflowing lines are not forwarded, and neither are lines whose active logger changed
 * mid-line. All per-line state is guarded by the stream's own monitor.
 */
package app.client;

import app.buffer.JsonNode;
import app.session.RemoteLogger;
import auth.AccountClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ConsoleCaptureStream extends OutputStream {
    public final PrintStream original;
    public final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
    public final String level;
    /**
     * The logger and timestamp are captured at the first byte of a line, and both are cleared
     * after its newline.
     */
    public RemoteLogger pendingLogger;
    public long pendingTime;
    /**
     * Set once a line exceeds 8192 bytes; the rest of that line is dropped and the line as a whole
     * is neither queued nor reported.
     */
    public boolean overflowed;
    /**
     * True from a line holding a BEGIN ... PRIVATE KEY marker through the line holding the END
     * marker, so both marker lines and everything between them are skipped.
     */
    public boolean inPrivateKey;

    public ConsoleCaptureStream(PrintStream original, String level) {
        this.original = original;
        this.level = level;
    }

    public final void write(int value) throws IOException {
        // Only the capture state is synchronized, so the write to the original stream happens
        // outside the lock.
        this.original.write(value);
        synchronized(this) {
            this.handleByte((byte)value & 255);
        }
    }

    public final void write(byte[] bytes, int offset, int length) throws IOException {
        this.original.write(bytes, offset, length);
        synchronized(this) {
            for(int pos = offset; pos < offset + length; ++pos) {
                this.handleByte(bytes[pos] & 255);
            }

        }
    }

    public final void flush() throws IOException {
        this.original.flush();
    }

    public final void handleByte(int value) {
        // Snapshot taken at line start; with no active logger, the timestamp comes from the
        // session registry instead.
        if (this.lineBuffer.size() == 0 && !this.overflowed) {
            RemoteLogger logger = GameClient.activeLogger;
            this.pendingLogger = logger;
            this.pendingTime = logger != null ? logger.session.startedAt : RemoteLogger.sessionRegistry.nextTimestamp();
        }

        // A newline (byte 10) completes the line, and a preceding carriage return stays in the
        // text.
        if (value == 10) {
            String line = new String(this.lineBuffer.toByteArray(), StandardCharsets.UTF_8);
            if (line.contains("-----BEGIN") && line.contains("PRIVATE KEY-----")) {
                this.inPrivateKey = true;
            }

            // Forwarding requires the logger captured at line start to still be the active one, so
            // a line is not attributed to a session that started midway through it.
            if (!this.inPrivateKey && !this.overflowed && this.pendingLogger != null && this.pendingLogger == GameClient.activeLogger) {
                String upper = line.toUpperCase(Locale.ROOT);
                String lineLevel = this.level;
                // Matching is case-insensitive through ROOT upper-casing, and ERROR is checked
                // first, so a line containing both "failed" and "exception" is classed as ERROR.
                if (upper.contains("ERROR") || upper.contains("EXCEPTION")) {
                    lineLevel = "ERROR";
                } else if (upper.contains("WARN") || upper.contains("FAILED") || upper.contains("TIMED OUT")) {
                    lineLevel = "WARN";
                }

                RemoteLogger logger = this.pendingLogger;
                String threadName = Thread.currentThread().getName();
                if (!logger.closed && logger.isLevelEnabled(lineLevel) && !line.trim().isEmpty()) {
                    JsonNode record = RemoteLogger.newRecord();
                    AccountClient.putString(record, "level", lineLevel);
                    AccountClient.putString(record, "message", RemoteLogger.redact(line, 8192));
                    AccountClient.putString(record, "thread", RemoteLogger.redact(threadName, 64));
                    AccountClient.putString(record, "logger_name", "client.console");
                    AccountClient.putString(record, "logged_at", RemoteLogger.utcTimestamp());
                    // When the queue is full, the oldest record is dropped to make room for this
                    // one.
                    if (!logger.pendingEntries.offer(record)) {
                        logger.pendingEntries.poll();
                        logger.pendingEntries.offer(record);
                    }
                }
            }

            // Error-pattern reporting is independent of the level filter and of the logger's
            // closed flag, and it receives the timestamp captured at line start.
            if (!this.inPrivateKey && !this.overflowed && this.pendingLogger == GameClient.activeLogger && RemoteLogger.errorLinePattern.matcher(line).find()) {
                RemoteLogger reportLogger = this.pendingLogger;
                long startTime = this.pendingTime;
                Thread current = Thread.currentThread();
                RemoteLogger.reportIfActive(reportLogger, startTime, line, (Throwable)null, current);
            }

            if (line.contains("-----END") && line.contains("PRIVATE KEY-----")) {
                this.inPrivateKey = false;
            }

            // Resetting every per-line field here makes the next byte take a fresh snapshot.
            this.lineBuffer.reset();
            this.pendingLogger = null;
            this.pendingTime = 0L;
            this.overflowed = false;
        } else if (this.lineBuffer.size() < 8192) {
            this.lineBuffer.write(value);
        } else {
            this.overflowed = true;
        }

    }
}
