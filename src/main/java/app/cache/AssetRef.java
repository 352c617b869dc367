/*
 * Wraps a CacheEntry2 with a name and a path, and passes size, digest and verification calls
 * through to it. The hex hash and the blob key are computed on first use and kept in volatile
 * fields.
 */
package app.cache;

public final class AssetRef {
    public final String name;
    public final String path;
    public final CacheEntry2 data;
    /**
     * Null until the first call to key(). Two threads calling at once may each compute it and
     * store their own result.
     */
    public volatile String cachedKey;
    public volatile String cachedHash;

    public AssetRef(String name, String path, CacheEntry2 data) {
        this.name = name;
        this.path = path;
        this.data = data;
    }

    public static String pathOf(AssetRef reference) { return reference.path; }
    public static CacheEntry2 dataOf(AssetRef reference) { return reference.data; }

    public final String name() { return name; }
    public final String filePath() { return data.path; }
    public final int length() { return data.encodedSize; }
    public final String hash() {
        String current = cachedHash;
        // Hex-encodes the 32 bytes of data.checksum, starting at offset 0, on first use.
        if (current == null) current = cachedHash = GenerationCache.toHex(0, data.checksum);
        return current;
    }
    public final String describe() { return data.digestHex(); }
    public final String key() {
        String current = cachedKey;
        if (current == null) current = cachedKey = data.blobPath();
        return current;
    }

    public final boolean verifyHead(byte[] bytes) { return data.matchesEncoded(bytes); }
    public final boolean verifyTail(byte[] bytes) { return data.isValidFile(bytes); }
    public final boolean verifyFull(byte[] bytes) { return data.matchesContent(bytes); }
}
