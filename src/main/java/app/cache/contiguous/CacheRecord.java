package app.cache.contiguous;

/**
 * One entry of the contiguous cache: the 32-byte key hash, the SHA-256 of the stored bytes, and
 * where those bytes stand (offset and length in a segment file). A length below zero marks a
 * removed key.
 */
public final class CacheRecord {
    public final byte[] keyHash;
    public final byte[] contentHash;
    public final long offset;
    public final int length;
    public final int segment;

    public CacheRecord(byte[] keyHash, byte[] contentHash, long offset, int length, int segment) {
        this.keyHash = keyHash;
        this.contentHash = contentHash;
        this.offset = offset;
        this.length = length;
        this.segment = segment;
    }
}
