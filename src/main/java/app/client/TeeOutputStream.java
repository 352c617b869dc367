/*
 * Copies every write to the console and to a log buffer, swallowing I/O failures from the buffer
 * so console output continues.
 */
package app.client;

import app.android.shell.LogBuffer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public final class TeeOutputStream extends OutputStream {
    public final PrintStream console;
    public final LogBuffer fileLog;

    public TeeOutputStream(PrintStream console, LogBuffer fileLog) {
        this.console = console;
        this.fileLog = fileLog;
    }

    public final void write(int value) throws IOException {
        this.console.write(value);

        // Console errors still propagate, and only buffer errors are ignored.
        try {
            this.fileLog.write(value);
        } catch (IOException ignored) {
        }

    }

    public final void write(byte[] bytes, int offset, int length) throws IOException {
        this.console.write(bytes, offset, length);

        try {
            this.fileLog.write(bytes, offset, length);
        } catch (IOException ignored) {
        }

    }

    /**
     * Only the console is flushed here; the log buffer's own flush is not called.
     */
    public final void flush() throws IOException {
        this.console.flush();

        // Waits until no write holds the log buffer's lock.
        synchronized(this.fileLog) {
        }

    }
}
