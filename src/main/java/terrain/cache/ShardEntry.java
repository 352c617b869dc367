/*
 * One file of a cache generation as a shard lists it: its key (the file's path), three SHA-256
 * digests in one 96-byte run, three sizes and the name of the manifest it belongs to (null for
 * none). In a shard's metadata an entry is the array
 * [key, digest, size, digest, size, digest, size, manifest name, tag].
 */
package terrain.cache;

import app.buffer.JsonNode;

import java.io.IOException;

public final class ShardEntry {
    public final String key;
    public final byte[] hashes;
    // the packed size (a packed file has a 12-byte header and at least one byte), the unpacked
    // size and the size of its source
    public final int freshness;
    public final int archiveSize;
    public final int sourceSize;
    public final String name;

    public ShardEntry(String key, byte[] hashes, int freshness, int archiveSize, int sourceSize, String name) {
        this.key = key;
        this.hashes = hashes;
        this.freshness = freshness;
        this.archiveSize = archiveSize;
        this.sourceSize = sourceSize;
        this.name = name == null || name.isEmpty() ? null : name;
    }

    /** Reads the array form and checks it. */
    public ShardEntry(JsonNode item) throws IOException {
        this(item.stringAt(0), digests(item), item.intAt(2), item.intAt(4), item.intAt(6), item.stringAt(7));
        validate();
    }

    public static byte[] digests(JsonNode item) throws IOException {
        byte[] hashes = new byte[96];
        for (int run = 0; run < 3; run++) {
            String hex = item.stringAt(1 + run * 2);
            TerrainCache.require(hex != null && hex.length() == 64);
            for (int i = 0; i < 32; i++) {
                int hi = Character.digit(hex.charAt(i * 2), 16);
                int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
                TerrainCache.require(hi >= 0 && lo >= 0);
                hashes[run * 32 + i] = (byte) (hi << 4 | lo);
            }
        }
        return hashes;
    }

    /** The same bounds as a generation shard's entries: sizes up to 64 MiB, a packed size of at least 13. */
    public final void validate() throws IOException {
        TerrainCache.require(key != null && !key.isEmpty() && hashes.length == 96
                && freshness >= 13 && freshness <= 67108864 && archiveSize >= 0 && archiveSize <= 67108864
                && sourceSize >= 0 && isValid(name == null ? "" : name));
    }

    /** Empty, or at most 255 characters of letters, digits, '.', '_', '-' and '/', never "..". */
    public static boolean isValid(String name) {
        if (name == null || name.length() > 255 || name.contains("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '_'
                    || c == '-' || c == '/')) {
                return false;
            }
        }
        return true;
    }
}
