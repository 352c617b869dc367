/*
 * Wraps a byte array so it can act as a hash map or set key by content: equality and the hash code
 * both come from the array's elements, not from its identity.
 */
package app.render;

import java.util.Arrays;

public final class ByteArrayKey {
    public final byte[] bytes;

    public ByteArrayKey(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ByteArrayKey)) {
            return false;
        }
        return Arrays.equals(this.bytes, ((ByteArrayKey) obj).bytes);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.bytes);
    }
}
