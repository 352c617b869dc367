/*
 * Wraps an InputStream so that every read and close goes through CacheNetwork.runNetworkOperation.
 * The single-byte read and close use TaskCallable kinds 0 and 1, and the bulk read uses a lambda;
 * each boxed Integer result is unwrapped.
 */
package app.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class SafeInputStream extends InputStream {
    public final InputStream delegate;

    public SafeInputStream(InputStream inputStream) {
        this.delegate = inputStream;
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        InputStream inputStream = this.delegate;
        // The null check fails on the calling thread, before any operation is handed to
        // CacheNetwork.
        Objects.requireNonNull(inputStream);
        return ((Integer) CacheNetwork.runNetworkOperation(new TaskCallable(0, inputStream))).intValue();
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        InputStream inputStream = this.delegate;
        // The lambda captures the caller's buffer, offset and length, so the read fills the
        // caller's array directly.
        return ((Integer) CacheNetwork.runNetworkOperation(() -> {
            return inputStream.read(buffer, offset, length);
        })).intValue();
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        // When CacheNetwork reports cancellation, close returns without closing the delegate.
        if (CacheNetwork.isCanceled()) {
            return;
        }
        CacheNetwork.runNetworkOperation(new TaskCallable(1, this.delegate));
    }
}
