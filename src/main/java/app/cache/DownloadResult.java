/*
 * Immutable outcome of one download: a code, the bytes, a count, an optional exception and a
 * timestamp.
 */
package app.cache;

public final class DownloadResult {
    public final int code;
    public final int count;
    public final Exception error;
    public final byte[] bytes;
    public final long timestamp;

    public DownloadResult(int code, byte[] bytes, int count, Exception error, long timestamp) {
        this.code = code;
        this.bytes = bytes;
        this.count = count;
        this.error = error;
        // A negative timestamp is stored as 0, for example -5 becomes 0.
        this.timestamp = Math.max(0L, timestamp);
    }

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final Throwable getError() {
        return this.error;
    }

    public final int getCount() {
        return this.count;
    }
}
