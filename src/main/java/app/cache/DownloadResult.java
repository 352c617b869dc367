package app.cache;

public final class DownloadResult {
    public final int code;
    public final int count;
    public final Exception error;
    public final byte[] bytes;
    public final long timestamp;

    public DownloadResult(int i, byte[] bArr, int i2, Exception exc, long j) {
        this.code = i;
        this.bytes = bArr;
        this.count = i2;
        this.error = exc;
        // Negative timestamps are stored as 0.
        this.timestamp = Math.max(0L, j);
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
