package app.loader;

import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {
    public ExposedByteStream(int size) {
        super(size);
    }

    // Hands out the backing buffer without copying when it is exactly full.
    public static byte[] contentsOf(ExposedByteStream stream) {
        int count = stream.count;
        byte[] buf = stream.buf;
        // In that case the result is the stream's own array, not a copy.
        return count != buf.length ? stream.toByteArray() : buf;
    }
}
