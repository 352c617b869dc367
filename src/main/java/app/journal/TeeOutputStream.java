/*
 * Sends every write and flush to a console PrintStream first, then to a DeferredLogStream, and
 * swallows IOExceptions from the second so console output goes on whatever the log does.
 */
package app.journal;

import app.android.DeferredLogStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Duplicates every byte onto a console stream and onto {@link DeferredLogStream}.
 * Failures of the secondary sink are ignored so they never disturb the console.
 */
public final class TeeOutputStream extends OutputStream {
    public final PrintStream console;
    public final DeferredLogStream sink;

    public TeeOutputStream(PrintStream console, DeferredLogStream sink) {
        this.console = console;
        this.sink = sink;
    }

    @Override
    public void write(int data) throws IOException {
        // The console goes first and its failures still propagate; a failing sink cannot stop the
        // console copy.
        console.write(data);
        try {
            sink.write(data);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        console.write(buffer, offset, length);
        try {
            sink.write(buffer, offset, length);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void flush() throws IOException {
        // Flush keeps the same order and isolation as the writes.
        console.flush();
        try {
            sink.flush();
        } catch (IOException ignored) {
        }
    }
}
