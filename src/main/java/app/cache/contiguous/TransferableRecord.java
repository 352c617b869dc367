package app.cache.contiguous;

/**
 * Record bytes paired with an expected 32-byte row. The bytes can be taken out exactly once; every access after that throws.
 */
public final class TransferableRecord {

    /**
     * The current record bytes. {@code null} once taken.
     */
    public byte[] data;

    /**
     * A private copy of the 32-byte row given at construction.
     */
    public final byte[] snapshot;

    public TransferableRecord(byte[] data, byte[] snapshot) {
        this.data = data;
        // Cloned so later writes to the caller's array cannot change what takeIfMatches compares
        // against.
        this.snapshot = snapshot.clone();
    }

    /**
     * @return a copy of the snapshot row.
     */
    public synchronized byte[] getSnapshot() {
        if (data == null) {
            throw new IllegalStateException("record bytes already transferred");
        }
        return snapshot.clone();
    }

    /**
     * Non-destructive check of the record bytes.
     * @return whether {@link ArchiveCodec#hasMagic} accepts the record bytes.
     */
    public synchronized boolean isHashValid() {
        if (data == null) {
            throw new IllegalStateException("record bytes already transferred");
        }
        return ArchiveCodec.isArchive(data);
    }

    /**
     * @return the record bytes, handing them out exactly once.
     */
    public synchronized byte[] takeData() {
        byte[] d = data;
        if (d == null) {
            throw new IllegalStateException("record bytes already transferred");
        }
        data = null;
        return d;
    }

    /**
     * Takes the record bytes if their header is consistent and the first 32 bytes of {@code in} equal the snapshot.
     *
     * @param in expected row
     * @param expectedLength expected length of the record bytes
     * @param prefixLen value expected in the header field at offset 4
     * @return the record bytes, or {@code null} when anything does not match
     */
    public synchronized byte[] takeIfMatches(int expectedLength, byte[] in, int prefixLen) {
        byte[] d = data;
        if (d == null) {
            throw new IllegalStateException("record bytes already transferred");
        }
        // The row must hold at least 32 bytes; a shorter row is an argument error, not a mismatch.
        if (in == null || in.length - 32 < 0) {
            throw new IllegalArgumentException("expected SHA-256 row is incomplete");
        }
        // The value at offset 8 must equal data.length - 12, so a 100-byte record needs 88 there.
        if (d.length != expectedLength || d.length < 13 || !ArchiveCodec.isArchive(d)
            || ArchiveCodec.readUnsignedInt(4, data) != prefixLen
            || ArchiveCodec.readUnsignedInt(8, data) != data.length - 12L) {
            return null;
        }
        for (int i = 0; i < 32; i++){
            if (snapshot[i] != in[i]) {
                return null;
            }
        }
        // synchronized is reentrant, so takeData runs under the same lock and no other thread can
        // take the bytes between the check and the take.
        return takeData();
    }
}
