/*
 * Wraps one blocking I/O step as a Callable chosen by kind: 0 reads one byte and returns it as an
 * Integer, 1 closes an InputStream, and any other kind connects a URLConnection; the last two
 * return null.
 */
package app.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.concurrent.Callable;

public final class TaskCallable implements Callable {
    public final int kind;
    public final Object target;

    public TaskCallable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() throws IOException {
        switch (kind) {
            case 0:
                return Integer.valueOf(((InputStream) target).read());
            case 1:
                ((InputStream) target).close();
                return null;
            // For any other kind the target must be a URLConnection, or the cast throws
            // ClassCastException.
            default:
                ((URLConnection) target).connect();
                return null;
        }
    }
}
