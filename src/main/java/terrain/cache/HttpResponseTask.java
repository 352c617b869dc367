/*
 * Runs one blocking HttpURLConnection call, chosen by kind, as a Callable so it can be executed on
 * another thread and awaited through a future.
 */
package terrain.cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

/**
 * Reads the response code, error stream or input stream of a connection, selected by kind.
 */
public final class HttpResponseTask implements Callable<Object> {

    public final int kind;
    public final HttpURLConnection connection;

    public HttpResponseTask(HttpURLConnection connection, int kind) {
        this.kind = kind;
        this.connection = connection;
    }

    @Override
    public final Object call() throws IOException {
        return switch (kind) {
            // Kind 0 yields the status code, kind 1 the error stream, and any other kind the input
            // stream.
            case 0 -> connection.getResponseCode();
            case 1 -> connection.getErrorStream();
            default -> connection.getInputStream();
        };
    }
}
