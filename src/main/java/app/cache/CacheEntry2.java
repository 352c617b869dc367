/*
 * Describes one cached file and checks byte arrays against it. An entry is built either from plain
 * values or from a JSON array node, whose fields fill the path, three 32-byte digest slices packed
 * into one 96-byte checksum array, three sizes and a digest string. Slice 0 covers the encoded
 * frame and names the blob file, slice 32 the decoded content and slice 64 the raw content.
 * matchesContent picks its check by the shape of the input: archive frames go through
 * matchesEncoded and isValidFile, other data is compared raw, or gunzipped and compared decoded
 * after an optional trailer check.
 */
package app.cache;

import app.buffer.JsonNode;
import app.cache.contiguous.ArchiveCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public final class CacheEntry2 {
    public final String path;
    /**
     * Always 96 bytes: three 32-byte digests at offsets 0, 32 and 64.
     */
    public final byte[] checksum;
    public final int encodedSize;
    public final int decodedSize;
    public final int rawSize;
    public final String digest;

    public CacheEntry2(String path, byte[] checksum, int encodedSize, int decodedSize, int rawSize, String digest) {
        this.path = path;
        this.checksum = checksum;
        this.encodedSize = encodedSize;
        this.decodedSize = decodedSize;
        this.rawSize = rawSize;
        // A null digest becomes empty, which isValidChecksum accepts and matchesContent treats as
        // having no trailer to check.
        this.digest = digest == null ? "" : digest;
    }

    public CacheEntry2(JsonNode entry) throws IOException {
        GenerationCache.require(entry.type == 9);
        this.path = entry.stringAt(0);
        this.checksum = new byte[96];
        GenerationCache.fromHex(0, entry.stringAt(1), this.checksum);
        this.encodedSize = entry.intAt(2);
        GenerationCache.fromHex(32, entry.stringAt(3), this.checksum);
        this.decodedSize = entry.intAt(4);
        GenerationCache.fromHex(64, entry.stringAt(5), this.checksum);
        this.rawSize = entry.intAt(6);
        this.digest = entry.stringAt(7);
        // Paths must start with cache/ or game/ and contain no "..". The encoded frame needs at
        // least 13 bytes, one more than the 12-byte header isValidFile reads. Encoded and decoded
        // sizes are capped at 64 MiB (64 << 20).
        GenerationCache.require(
                (this.path.startsWith("cache/") || this.path.startsWith("game/"))
                        && !this.path.contains("..")
                        && encodedSize >= 13
                        && encodedSize <= (64 << 20)
                        && decodedSize >= 0
                        && decodedSize <= (64 << 20)
                        && rawSize >= 0
                        && isValidChecksum(this.digest)
        );
    }

    /**
     * Accepts either plain hex of even length up to 128 characters, the empty string included, or
     * sha256:<frame>:<64 hex digits>. In the second form the colon must sit at index 8 to 15, so
     * the frame count has one to eight digits and must be above 64 and at most 64 MiB. For
     * example, "sha256:1024:" followed by 64 hex digits has its colon at 11 and a total length of
     * 76.
     */
    public static boolean isValidChecksum(String checksum) {
        boolean raw = (checksum.length() & 1) == 0 && checksum.length() <= 128;
        for (int i = 0; raw && i < checksum.length(); i++)
            raw = GenerationCache.hexDigit(checksum.charAt(i)) >= 0;
        if (raw) return true;
        if (!checksum.startsWith("sha256:")) return false;
        int colon = checksum.indexOf(':', 7);
        if (colon < 8 || colon > 15 || checksum.length() != colon + 64 + 1) return false;
        long frame = GenerationCache.parseDecimal(checksum, 7, colon);
        if (frame <= 64 || frame > (64 << 20)) return false;
        for (int i = colon + 1; i < checksum.length(); i++)
            if (GenerationCache.hexDigit(checksum.charAt(i)) < 0) return false;
        return true;
    }

    public String blobPath() {
        return "cache/obmedex-cache/v1/blobs/" + GenerationCache.toHex(0, checksum) + ".lz4";
    }

    public String digestHex() {
        return GenerationCache.toHex(64, checksum);
    }

    /**
     * Frames carry a 12-byte header whose bytes 4 to 7 must equal decodedSize and whose bytes 8 to
     * 11 must equal the number of bytes after the header, so a 100-byte frame must record 88.
     */
    public boolean isValidFile(byte[] frame) {
        return frame != null
                && frame.length == encodedSize
                && ArchiveCodec.isArchive(frame)
                && frame.length >= 13
                && LegacyCache.readUint32(4, frame) == decodedSize
                && LegacyCache.readUint32(8, frame) == frame.length - 12L;
    }

    public boolean matchesEncoded(byte[] frame) {
        return isValidFile(frame) && GenerationCache.digestMatches(frame, checksum, 0);
    }

    /**
     * Tries, in order, an encoded-frame match, a raw match against slice 64, then a decoded match
     * against slice 32. Before the last check, data starting with the gzip magic bytes 0x1f 0x8b
     * is unpacked; an IOException anywhere in that step yields false.
     */
    public boolean matchesContent(byte[] data) {
        if (data == null) return false;
        if (ArchiveCodec.isArchive(data)) return matchesEncoded(data);
        if (data.length == rawSize && GenerationCache.digestMatches(data, checksum, 64)) return true;
        boolean matched = false;
        try {
            boolean gzip = data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
            // Gzip data with a digest must also end in the expected trailer before it is unpacked.
            if (gzip && !digest.isEmpty()) {
                if (digest.startsWith("sha256:")) {
                    int colon = digest.indexOf(':', 7);
                    // The decimal between the colons gives how many trailing bytes are hashed and
                    // compared with the 32 bytes decoded from the hex after it.
                    int frame = (int) GenerationCache.parseDecimal(digest, 7, colon);
                    GenerationCache.require(data.length >= frame);
                    byte[] expected = new byte[32];
                    GenerationCache.fromHex(0, digest.substring(colon + 1), expected);
                    GenerationCache.require(
                            GenerationCache.digestMatches(
                                    Arrays.copyOfRange(data, data.length - frame, data.length),
                                    expected,
                                    0
                            )
                    );
                } else {
                    // Plain hex digests are compared byte for byte with the data's tail; for
                    // example, digest "a1b2" requires the last two bytes to be 0xa1 and 0xb2.
                    int trailerLength = digest.length() / 2;
                    GenerationCache.require(data.length >= trailerLength);
                    for (int i = 0; i < trailerLength; i++) {
                        int actual = data[data.length - trailerLength + i] & 0xff;
                        int expected = GenerationCache.hexDigit(digest.charAt(i * 2)) << 4;
                        expected |= GenerationCache.hexDigit(digest.charAt(i * 2 + 1));
                        GenerationCache.require(actual == expected);
                    }
                }
            }
            if (gzip) try (GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(data))) {
                // Output is read through readBounded with decodedSize, and the length test below
                // then requires exactly that many bytes.
                data = GenerationCache.readBounded(gzipStream, decodedSize);
            }
            matched = data.length == decodedSize && GenerationCache.digestMatches(data, checksum, 32);
        } catch (IOException ignored) {
        }
        return matched;
    }
}
