/*
 * Wraps one blocking HttpURLConnection call as a Callable so it can run on an executor. Mode 0
 * returns the response code, mode 1 the error stream and any other mode the input stream.
 */
package app.cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

public final class ConnectionCallable implements Callable {
    public final int mode;

    public final HttpURLConnection connection;

    public ConnectionCallable(HttpURLConnection connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public Object call() throws IOException {
        switch (mode) {
            case 0:
                return connection.getResponseCode();
            case 1:
                return connection.getErrorStream();
            default:
                return connection.getInputStream();
        }
    }
}
