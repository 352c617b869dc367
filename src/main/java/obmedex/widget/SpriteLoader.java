/*
 * Fetches, validates and stores sprite images under cache keys of the form "20/<name>". loadSprite
 * turns the key's namespace into a canonical sprite name and first tries the record already in
 * CacheManager's page store. On a miss or a failed decode, it takes fresh bytes from HTTP under
 * baseUrl, or from CacheManager when LegacyCache has a source entry. decodeImage checks the record
 * as either an ArchiveCodec archive or gzip, verifies its identity, and walks the PNG, GIF or JPEG
 * structure to get dimensions without decoding pixels. A fresh record is written back to the page
 * store under a lock on that store, and loadSprite throws if the write did not happen.
 */
package obmedex.widget;

import app.base.StringUtil;

import app.passkey.GlConstants;
import app.responsive.LabelKey;
import app.responsive.PayloadInfo;
import Z.ImageInfo;
import app.loader.SpriteCache;
import app.cache.contiguous.ArchiveCodec;
import app.cache.AssetRef;
import app.cache.CacheManager;
import app.cache.LegacyCache;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public final class SpriteLoader {

    /**
     * Upper bound on the stored record and on every stream readFully reads, including decompressed
     * image bytes; it equals the 8388608 named in readFully's error message.
     */
    private static final int MAX_COMPRESSED_LENGTH = 8 * 1024 * 1024;

    /**
     * Largest width or height checkDimensions accepts, applied to whole images and to each GIF
     * frame or JPEG frame header.
     */
    private static final int MAX_IMAGE_EDGE = 4096;

    /**
     * Cap on width times height, compared in long; two 4096 edges give 16,777,216, which stays
     * exact and is rejected.
     */
    private static final long MAX_IMAGE_AREA = 4194304L;

    private static final String UA = "Obmedex-Client/1 (ObmedexClient2 ObmedexGame20SpriteSource)";

    /**
     * The normalized sprite name is appended directly, so it must need no URL escaping;
     * normalizeSpriteName allows only letters, digits, '_', '-' and single slashes.
     */
    public static final String baseUrl = StringUtil.join("https://cache.sprite-host.example", "/data/game/20/");

    /**
     * Fixed pool of four threads whose threads come from SpriteThreadFactory.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(4, new SpriteThreadFactory());

    public static final SpriteLoader instance = new SpriteLoader();

    public final ConcurrentHashMap entries = new ConcurrentHashMap<>();

    /**
     * Returns the descriptor for key's sprite, built from the page store copy (source 1) when that
     * decodes, otherwise from a fresh copy (source 2). key.key and key.variant pass through to
     * decodeImage as the expected triple key and the expected hash. Failures surface as
     * IOException, except that a bad namespace throws IllegalArgumentException from
     * normalizeSpriteName. A fresh descriptor is returned only after its record was persisted.
     */
    public static PayloadInfo loadSprite(SpriteLoader loader, LabelKey key) throws IOException {
        // Both the manager and its page store must exist before any lookup or fetch; both cases
        // share one message.
        CacheManager cacheManager = CacheManager.instance;
        if (cacheManager == null) {
            throw new IOException("Current OBMEDEX store 20 is not initialized");
        }
        SpriteCache spriteCache = cacheManager.pageStore;
        if (spriteCache == null) {
            throw new IOException("Current OBMEDEX store 20 is not initialized");
        }
        // Example: namespace "ui//icons/ok.png" becomes "ui/icons/ok" and the cache key
        // "20/ui/icons/ok".
        String archiveName = normalizeSpriteName(key.namespace);
        String cacheKey = "20/" + archiveName;
        AssetRef sourceRef;
        try {
            // A null sourceRef means there is no source entry; that selects the HTTP path below
            // and makes decodeImage reject archive records. The lookup's IllegalStateException is
            // rewrapped so callers see only IOException.
            sourceRef = LegacyCache.lookupChecked("game/" + cacheKey, false);
        } catch (IllegalStateException missingMetadata) {
            throw new IOException("ObmedexFUP game-20 metadata unavailable", missingMetadata);
        }
        byte[] cachedRecord = null;
        // A read failure is treated as a miss, so the fresh path still runs.
        try {
            cachedRecord = spriteCache.readCached(cacheKey);
        } catch (IOException ignored) {
            // Fetch a fresh source below.
        }
        // If the cached record fails any check, its entry is discarded and the fresh path replaces
        // it rather than returning bad data.
        if (cachedRecord != null) {
            try {
                return decodeImage(key.namespace, cachedRecord, 1, key.key, key.variant, sourceRef);
            } catch (IOException corruptCache) {
                spriteCache.discard(cacheKey);
            }
        }

        byte[] fresh;
        // Without a source entry the record comes over HTTP; otherwise CacheManager loads it by
        // the same "game/20/..." name that was looked up.
        if (sourceRef == null) {
            String spriteName = archiveName;
            URL url;
            try {
                url = URI.create(baseUrl + spriteName).toURL();
            } catch (IllegalArgumentException invalidUrl) {
                throw new IOException("Invalid OBMEDEX game-20 sprite URL for ".concat(spriteName), invalidUrl);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Redirects are not followed, so any 3xx answer fails the 200 check. Identity encoding
            // keeps Content-Length equal to the record's own byte count, which readFully compares
            // against.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", UA);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream input = null;
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    throw new IOException("OBMEDEX game-20 sprite HTTP " + responseCode + " for " + spriteName);
                }
                // getContentLength gives -1 when the length is unknown; that value passes here and
                // makes readFully skip its length match. Zero and anything above 8 MiB are
                // rejected before reading.
                int contentLength = connection.getContentLength();
                if (contentLength == 0 || contentLength > MAX_COMPRESSED_LENGTH) {
                    throw new IOException("OBMEDEX game-20 sprite compressed length is invalid: " + contentLength + " for " + spriteName);
                }
                input = connection.getInputStream();
                fresh = readFully(input, contentLength, "compressed game-20 sprite ".concat(spriteName));
            } catch (Throwable failure) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
                connection.disconnect();
                throw failure;
            }
            try {
                input.close();
            } catch (IOException closeFailure) {
                connection.disconnect();
            }
        } else {
            fresh = CacheManager.instance.loadByName("game/" + cacheKey);
        }
        // Fresh bytes get the full validation before any write, so the store only receives records
        // that decoded.
        PayloadInfo descriptor = decodeImage(key.namespace, fresh, 2, key.key, key.variant, sourceRef);
        boolean persisted = false;
        // Holding the page store's monitor keeps the closing check, the range lookup, the compare
        // and the write consistent with other code that locks the same object.
        synchronized (spriteCache) {
            // decodeImage already rejected anything that is neither gzip nor ObmedexFUP, so here
            // only a closing cache skips the write, which then makes the method throw.
            if (!spriteCache.closing && (SpriteCache.isGzip(fresh) || ArchiveCodec.isArchive(fresh))) {
                try {
                    // Archive records always go through append2. Gzip records are appended for a
                    // new key and replaced when the stored bytes differ. Identical bytes are not
                    // rewritten; pending waiters for the path are completed directly, and the
                    // record counts as persisted.
                    if (ArchiveCodec.isArchive(fresh)) {
                        persisted = spriteCache.append2(cacheKey, fresh);
                    } else {
                        long[] existingRange = (long[]) spriteCache.entries.get(cacheKey);
                        if (existingRange == null) {
                            persisted = spriteCache.append(cacheKey, fresh);
                        } else {
                            byte[] existingRecord = spriteCache.readEntry(cacheKey, existingRange);
                            if (!Arrays.equals(existingRecord, fresh)) {
                                persisted = spriteCache.replace(cacheKey, existingRange, fresh);
                            } else {
                                app.sprite.WidgetSprite.completePendingByPath(cacheKey);
                                persisted = true;
                            }
                        }
                    }
                } catch (IOException storeFailure) {
                    // A store failure is printed and leaves persisted false, so it becomes the
                    // IOException below.
                    storeFailure.printStackTrace();
                }
            }
        }
        if (!persisted) {
            throw new IOException(GlConstants.concatBuilder("Unable to persist OBMEDEX store-20 member: ", cacheKey));
        }
        return descriptor;
    }

    /**
     * Accepts exactly 64 hex digits in either case and returns them in lower case, for example
     * "AB12…" becomes "ab12…". Null, a wrong length, or any other character throws
     * IllegalArgumentException naming the field, and for a bad character also its index. Lower
     * case matches the hash text decodeImage builds, which it compares with case-sensitive equals.
     */
    public static String normalizeSha256(String value, String name) {
        if (value == null || value.length() != 64) {
            throw new IllegalArgumentException(GlConstants.concatStrings(name, " must be exactly 64 hexadecimal characters"));
        }
        StringBuilder normalized = new StringBuilder(64);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                normalized.append(c);
            } else if (c >= 'a' && c <= 'f') {
                normalized.append(c);
            } else if (c >= 'A' && c <= 'F') {
                // Adding the distance from 'A' to 'a' turns the letter into its lower-case form.
                normalized.append((char) (c + ('a' - 'A')));
            } else {
                throw new IllegalArgumentException(name + " contains a non-hexadecimal character at " + i);
            }
        }
        return normalized.toString();
    }

    /**
     * Builds the canonical name used in cache keys and URLs: one trailing ".png" is dropped, runs
     * of slashes collapse, and leading and trailing slashes go. Only ASCII letters, digits, '_'
     * and '-' may appear between the slashes. Example: "/ui//btn-ok.png" gives "ui/btn-ok". Empty
     * results at any stage and other characters throw IllegalArgumentException.
     */
    public static String normalizeSpriteName(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("OBMEDEX game-20 sprite name is empty");
        }
        // Only one suffix is removed: "a.png.png" becomes "a.png", and its '.' is then rejected.
        String name = value.endsWith(".png")
            ? value.substring(0, value.length() - 4)
            : value;
        // A bare ".png" ends up empty here.
        if (name.isEmpty()) {
            throw new IllegalArgumentException("OBMEDEX game-20 sprite name is empty");
        }
        StringBuilder normalized = new StringBuilder(name.length());
        boolean previousSlash = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/') {
                // A slash is kept only right after a kept non-slash character, so leading slashes
                // and repeats vanish; previousSlash is set even when the slash is dropped.
                if (normalized.length() != 0 && !previousSlash) {
                    normalized.append(c);
                }
                previousSlash = true;
                continue;
            }
            if ((c < 'A' || c > 'Z') &&
                (c < 'a' || c > 'z') &&
                (c < '0' || c > '9') &&
                c != '_' && c != '-') {
                throw new IllegalArgumentException("Invalid OBMEDEX game-20 sprite name character at " + i + " in " + value);
            }
            normalized.append(c);
            previousSlash = false;
        }
        // A name made only of slashes ends up empty here and throws below.
        while (normalized.length() > 0 && normalized.charAt(normalized.length() - 1) == '/') {
            normalized.setLength(normalized.length() - 1);
        }
        if (normalized.length() == 0) {
            throw new IllegalArgumentException("OBMEDEX game-20 sprite name is empty");
        }
        // Every kept character is ASCII, so the byte count equals the character count; the
        // 251-byte limit applies to the name without the "20/" prefix.
        byte[] suffix = normalized.toString().getBytes(StandardCharsets.US_ASCII);
        if (suffix.length > 251) {
            throw new IllegalArgumentException("OBMEDEX game-20 sprite name exceeds 251 bytes: " + suffix.length);
        }
        return normalized.toString();
    }

    /**
     * Reads input to its end into a new array. A positive expectedBytes sizes the buffer and must
     * equal the final count, while -1 skips that check. An empty stream throws, and so does one
     * longer than 8 MiB. Example: expecting 5000 bytes and receiving 4000 throws a length mismatch
     * after the whole stream was read.
     */
    public static byte[] readFully(
        InputStream input,
        int expectedBytes,
        String resourceName
    ) throws IOException {
        int capacity = expectedBytes > 0 ? Math.min(expectedBytes, MAX_COMPRESSED_LENGTH) : 8192;
        ByteArrayOutputStream output = new ByteArrayOutputStream(capacity);
        byte[] buffer = new byte[8192];
        int total = 0;
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                break;
            }
            // A zero-length read is not the end of the stream, so reading simply continues.
            if (read == 0) {
                continue;
            }
            // Written as total > MAX - read so the sum is never formed and cannot overflow;
            // exactly 8 MiB passes and one more byte throws.
            if (total > MAX_COMPRESSED_LENGTH - read) {
                throw new IOException(GlConstants.concatStrings(resourceName, " exceeds 8388608 bytes"));
            }
            output.write(buffer, 0, read);
            total += read;
        }
        if (total == 0) {
            throw new IOException(GlConstants.concatStrings(resourceName, " is empty"));
        }
        if (expectedBytes >= 0 && total != expectedBytes) {
            throw new IOException(resourceName + " length mismatch: expected=" + expectedBytes + " actual=" + total);
        }
        return output.toByteArray();
    }

    /**
     * Big-endian 32-bit read with the sign kept, so FF FF FF FF gives -1; callers mask with
     * 0xffffffffL when they need an unsigned value. Callers must ensure four bytes are present.
     */
    public static int readInt32BE(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) |
            ((bytes[offset + 1] & 0xff) << 16) |
            ((bytes[offset + 2] & 0xff) << 8) |
            (bytes[offset + 3] & 0xff);
    }

    /**
     * Unlike readInt32BE, the offset comes first; bytes 01 2C give 300.
     */
    public static int readUint16BE(int offset, byte[] bytes) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    /**
     * Low byte first, so bytes 2C 01 give 300.
     */
    public static int readUint16LE(int offset, byte[] bytes) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Returns offset + delta only when the result stays within the array; reaching exactly
     * bytes.length is allowed and means the end. Comparing delta with bytes.length - offset avoids
     * overflow. Example: length 20, offset 13, delta 8 throws, because 8 > 7.
     */
    public static int advanceChecked(byte[] bytes, int offset, int delta, String description, String resourceName) throws IOException {
        if (delta < 0 || offset < 0 || delta > bytes.length - offset) {
            throw new IOException("Truncated " + description + " in " + resourceName);
        }
        return offset + delta;
    }

    /**
     * Skips a chain of length-prefixed GIF sub-blocks and returns the position just after the
     * zero-length terminator. Example: bytes 03 x y z 00 starting at p return p + 5. Running off
     * the end, inside a block or before a terminator, throws.
     */
    public static int skipGifSubBlocks(int position, String resourceName, byte[] record) throws IOException {
        while (position < record.length) {
            int block = record[position++] & 0xff;
            if (block == 0) {
                return position;
            }
            position = advanceChecked(record, position, block, "GIF sub-block", resourceName);
        }
        throw new IOException("Truncated GIF sub-block in ".concat(resourceName));
    }

    /**
     * Checks a record and describes it as a PayloadInfo, throwing IOException on the first failed
     * check. Archive records are unpacked by ArchiveCodec, and gzip records are hashed and then
     * inflated. The expected hash and the source entry are then compared. Finally the decoded
     * bytes must form one complete PNG, GIF or JPEG stream whose dimensions pass checkDimensions.
     * source is only passed through into the result.
     */
    public static PayloadInfo decodeImage(
        String archiveName,
        byte[] compressed,
        int source,
        String expectedTripleKey,
        String expectedVerificationKey,
        AssetRef sourceRef
    ) throws IOException {
        boolean fup = ArchiveCodec.isArchive(compressed);
        if (compressed == null || compressed.length < (fup ? 13 : 18) || compressed.length > MAX_COMPRESSED_LENGTH) {
            throw new IOException(GlConstants.buildTriple("Invalid game-20 record length for ", archiveName, ": ").append(compressed == null ? -1 : compressed.length).toString());
        }
        byte[] decodedBytes;
        String actualSha;
        // Archive records take actualSha from sourceRef.describe(), and their unpacked size is
        // capped at 8 MiB.
        if (fup) {
            // ObmedexFUP records take their identity from sourceRef instead of hashing the bytes, so
            // they need a source entry.
            if (sourceRef == null || !sourceRef.verifyHead(compressed)) {
                throw new IOException("Game-20 ObmedexFUP identity mismatch for ".concat(archiveName));
            }
            actualSha = sourceRef.describe();
            decodedBytes = ArchiveCodec.decodeArchive(MAX_COMPRESSED_LENGTH, compressed);
        } else {
            // 1F 8B is the gzip magic number.
            if ((compressed[0] & 0xff) != 0x1f || (compressed[1] & 0xff) != 0x8b) {
                throw new IOException("Game-20 member is not gzip: ".concat(archiveName));
            }
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new IOException("SHA-256 is unavailable", exception);
            }
            // Hex digits are lower case and zero-padded, so byte 0x0a gives "0a" rather than "a"
            // and the text always has 64 characters.
            byte[] sha = digest.digest(compressed);
            StringBuilder shaBuilder = new StringBuilder(sha.length * 2);
            for (byte b : sha) {
                int unsigned = b & 0xff;
                if (unsigned < 16) {
                    shaBuilder.append('0');
                }
                shaBuilder.append(Integer.toHexString(unsigned));
            }
            actualSha = shaBuilder.toString();
            // Passing -1 lets readFully accept any inflated size up to 8 MiB and reject an empty
            // result.
            ByteArrayInputStream compressedInput = new ByteArrayInputStream(compressed);
            GZIPInputStream gzipStream = new GZIPInputStream(compressedInput, 8192);
            try {
                decodedBytes = readFully(gzipStream, -1, "decoded game-20 image " + archiveName);
            } finally {
                gzipStream.close();
            }
        }
        // A null expected key skips this comparison; a match needs the exact lower-case form.
        if (expectedVerificationKey != null && !expectedVerificationKey.equals(actualSha)) {
            throw new IOException("Game-20 member SHA-256 mismatch for " + archiveName + ": expected=" + expectedVerificationKey + " actual=" + actualSha);
        }
        // When a source entry exists, every record must also pass verifyFull; archive records
        // already passed verifyHead above.
        if (sourceRef != null && !sourceRef.verifyFull(compressed)) {
            throw new IOException("Game-20 source generation mismatch for ".concat(archiveName));
        }
        ImageInfo imageInfo;
        // Each format branch either leaves this block with the parsed image info or throws.
        decode:
        {
            // PNG data is a sequence of chunks, each with a 4-byte length, a 4-byte type, the data
            // and a 4-byte CRC. That is why at least 12 bytes must remain at every chunk start.
            if (decodedBytes.length >= 8 && (decodedBytes[0] & 0xff) == 0x89 &&
                decodedBytes[1] == 'P' && decodedBytes[2] == 'N' && decodedBytes[3] == 'G' &&
                decodedBytes[4] == 0x0d && decodedBytes[5] == 0x0a &&
                decodedBytes[6] == 0x1a && decodedBytes[7] == 0x0a) {
                boolean seenHeader = false;
                boolean seenIdat = false;
                int width = -1;
                int height = -1;
                int position = 8;
                while (position < decodedBytes.length) {
                    if (decodedBytes.length - position < 12) {
                        throw new IOException("Truncated PNG chunk in ".concat(archiveName));
                    }
                    // The length is read as unsigned, and values above Integer.MAX_VALUE are
                    // rejected before the cast to int.
                    long chunkLengthUnsigned = readInt32BE(decodedBytes, position) & 0xffff_ffffL;
                    if (chunkLengthUnsigned > Integer.MAX_VALUE) {
                        throw new IOException("Oversized PNG chunk in ".concat(archiveName));
                    }
                    int chunkLength = (int) chunkLengthUnsigned;
                    int typeOffset = position + 4;
                    int dataOffset = position + 8;
                    // The data and its CRC must fit; with 100 bytes and dataOffset 41, at most 55
                    // data bytes are allowed.
                    if (chunkLength > decodedBytes.length - dataOffset - 4) {
                        throw new IOException("PNG chunk exceeds payload in ".concat(archiveName));
                    }
                    String chunkType = new String(decodedBytes, typeOffset, 4, StandardCharsets.US_ASCII);
                    if (!seenHeader && !"IHDR".equals(chunkType)) {
                        throw new IOException("PNG IHDR is not first in ".concat(archiveName));
                    }
                    // The CRC covers the type and the data, that is chunkLength + 4 bytes from
                    // typeOffset, and is compared as unsigned.
                    CRC32 crc = new CRC32();
                    crc.update(decodedBytes, typeOffset, chunkLength + 4);
                    int crcOffset = dataOffset + chunkLength;
                    int expectedCrc = readInt32BE(decodedBytes, crcOffset);
                    if (crc.getValue() != (expectedCrc & 0xffff_ffffL)) {
                        throw new IOException("PNG CRC mismatch for " + chunkType + " in " + archiveName);
                    }
                    if ("IHDR".equals(chunkType)) {
                        // IHDR is exactly 13 bytes: width at 0, height at 4, color type at 9, then
                        // compression, filter and interlace. The bit depth at 8 is not checked.
                        if (seenHeader || chunkLength != 13) {
                            throw new IOException("Invalid PNG IHDR in ".concat(archiveName));
                        }
                        int pngWidth = readInt32BE(decodedBytes, dataOffset);
                        int pngHeight = readInt32BE(decodedBytes, dataOffset + 4);
                        checkDimensions(archiveName, pngWidth, pngHeight);
                        int colorType = decodedBytes[dataOffset + 9] & 0xff;
                        int compression = decodedBytes[dataOffset + 10] & 0xff;
                        int filter = decodedBytes[dataOffset + 11] & 0xff;
                        int interlace = decodedBytes[dataOffset + 12] & 0xff;
                        if (colorType != 0 && colorType != 2 && colorType != 3 && colorType != 4 && colorType != 6
                            || compression != 0 || filter != 0 || interlace > 1) {
                            throw new IOException("Unsupported PNG header in ".concat(archiveName));
                        }
                        width = pngWidth;
                        height = pngHeight;
                        seenHeader = true;
                    } else if ("IDAT".equals(chunkType)) {
                        seenIdat = true;
                    } else if ("IEND".equals(chunkType)) {
                        // IEND must be empty, must come after IHDR and at least one IDAT, and must
                        // end the data exactly. Format code 1 marks PNG.
                        if (chunkLength != 0 || !seenHeader || !seenIdat) {
                            throw new IOException("Invalid PNG IEND in ".concat(archiveName));
                        }
                        if (crcOffset + 4 != decodedBytes.length) {
                            throw new IOException("Trailing bytes after PNG IEND in ".concat(archiveName));
                        }
                        imageInfo = new ImageInfo(1, width, height, 1);
                        break decode;
                    }
                    // Any other chunk type is only checked for its CRC and then skipped.
                    position = crcOffset + 4;
                }
                throw new IOException("PNG has no IEND in ".concat(archiveName));
            }
            // GIF87a or GIF89a signature; the logical screen descriptor ends at offset 13, with
            // little-endian width at 6, height at 8 and flags at 10.
            if (decodedBytes.length >= 6 && decodedBytes[0] == 'G' && decodedBytes[1] == 'I' &&
                decodedBytes[2] == 'F' && decodedBytes[3] == '8' &&
                (decodedBytes[4] == '7' || decodedBytes[4] == '9') &&
                decodedBytes[5] == 'a') {
                if (decodedBytes.length < 14) {
                    throw new IOException("Truncated GIF in ".concat(archiveName));
                }
                int width = readUint16LE(6, decodedBytes);
                int height = readUint16LE(8, decodedBytes);
                checkDimensions(archiveName, width, height);
                int packed = decodedBytes[10] & 0xff;
                int position = 13;
                // When the high bit is set, a global color table of 3 * 2^(n+1) bytes follows; low
                // bits 7 give 768 bytes.
                if ((packed & 0x80) != 0) {
                    position = advanceChecked(decodedBytes, position, 3 * (1 << ((packed & 0x07) + 1)), "GIF color table", archiveName);
                }
                boolean seenImage = false;
                while (position < decodedBytes.length) {
                    // 0x3B is the trailer, 0x21 an extension and 0x2C an image descriptor. The
                    // trailer must follow at least one image and be the last byte; format code 2
                    // marks GIF.
                    int introducer = decodedBytes[position++] & 0xff;
                    if (introducer == 0x3b) {
                        if (!seenImage || position != decodedBytes.length) {
                            throw new IOException("Invalid GIF trailer in ".concat(archiveName));
                        }
                        imageInfo = new ImageInfo(2, width, height, 1);
                        break decode;
                    }
                    if (introducer == 0x21) {
                        position = advanceChecked(decodedBytes, position, 1, "GIF extension label", archiveName);
                        position = skipGifSubBlocks(position, archiveName, decodedBytes);
                        continue;
                    }
                    if (introducer != 0x2c) {
                        throw new IOException("Unknown GIF block 0x" + Integer.toHexString(introducer) + " in " + archiveName);
                    }
                    // The descriptor is 9 bytes after the introducer, so width sits at
                    // descriptorEnd - 5, height at descriptorEnd - 3 and the flags in its last
                    // byte. Each frame is checked, but the logical screen size is reported.
                    int descriptorEnd = advanceChecked(decodedBytes, position, 9, "GIF image descriptor", archiveName);
                    int imageWidth = readUint16LE(descriptorEnd - 5, decodedBytes);
                    int imageHeight = readUint16LE(descriptorEnd - 3, decodedBytes);
                    checkDimensions(archiveName, imageWidth, imageHeight);
                    int imagePacked = decodedBytes[descriptorEnd - 1] & 0xff;
                    position = descriptorEnd;
                    if ((imagePacked & 0x80) != 0) {
                        position = advanceChecked(decodedBytes, position, 3 * (1 << ((imagePacked & 0x07) + 1)), "GIF local color table", archiveName);
                    }
                    // One LZW code-size byte precedes the image data sub-blocks.
                    position = advanceChecked(decodedBytes, position, 1, "GIF LZW code size", archiveName);
                    position = skipGifSubBlocks(position, archiveName, decodedBytes);
                    seenImage = true;
                }
                throw new IOException("GIF has no trailer in ".concat(archiveName));
            }
            // The data starts with FF D8 and the next byte must be FF; position 2 points at the
            // first marker's prefix.
            if (decodedBytes.length >= 4 && (decodedBytes[0] & 0xff) == 0xff && (decodedBytes[1] & 0xff) == 0xd8 && (decodedBytes[2] & 0xff) == 0xff) {
                int position = 2;
                int width = -1;
                int height = -1;
                boolean frameSeen = false;
                int markerOffset = -1;
                // markerOffset holds a marker byte already consumed by the scan loop below, or -1.
                // The loop runs on at the end of the data while one is pending, so a final EOI
                // found there is still handled.
                while (position < decodedBytes.length || markerOffset >= 0) {
                    int marker;
                    if (markerOffset >= 0) {
                        marker = markerOffset;
                        markerOffset = -1;
                    } else {
                        if ((decodedBytes[position++] & 0xff) != 0xff) {
                            throw new IOException("JPEG marker prefix missing in ".concat(archiveName));
                        }
                        // Repeated FF fill bytes before a marker code are skipped.
                        while (position < decodedBytes.length && (decodedBytes[position] & 0xff) == 0xff) {
                            ++position;
                        }
                        if (position >= decodedBytes.length) {
                            throw new IOException("Truncated JPEG marker in ".concat(archiveName));
                        }
                        marker = decodedBytes[position++] & 0xff;
                    }
                    // The end marker must follow a frame header and be the last byte; format code
                    // 3 marks JPEG.
                    if (marker == 0xd9) {
                        if (!frameSeen || position != decodedBytes.length) {
                            throw new IOException("Invalid JPEG end marker in ".concat(archiveName));
                        }
                        imageInfo = new ImageInfo(3, width, height, 1);
                        break decode;
                    }
                    // SOI, 0x00, RST0 to RST7 and TEM carry no length, so they are rejected
                    // outside scan data.
                    if (marker == 0xd8 || marker == 0x00 || (marker >= 0xd0 && marker <= 0xd7) || marker == 0x01) {
                        throw new IOException("Unexpected standalone JPEG marker 0x" + Integer.toHexString(marker) + " in " + archiveName);
                    }
                    if (decodedBytes.length - position < 2) {
                        throw new IOException("Truncated JPEG segment in ".concat(archiveName));
                    }
                    // The length counts its own two bytes, so 2 is the minimum, and the whole
                    // segment must fit in what remains.
                    int segmentLength = readUint16BE(position, decodedBytes);
                    if (segmentLength < 2 || segmentLength > decodedBytes.length - position) {
                        throw new IOException("Invalid JPEG segment length in ".concat(archiveName));
                    }
                    // These are the SOF markers C0 to CF without C4, C8 and CC. Height sits at
                    // position + 3 and width at position + 5; a later frame header overwrites
                    // earlier dimensions.
                    boolean frameMarker = (marker >= 0xc0 && marker <= 0xc3) || (marker >= 0xc5 && marker <= 0xc7) || (marker >= 0xc9 && marker <= 0xcb) || (marker >= 0xcd && marker <= 0xcf);
                    if (frameMarker) {
                        if (segmentLength < 8) {
                            throw new IOException("Truncated JPEG frame header in ".concat(archiveName));
                        }
                        int frameHeight = readUint16BE(position + 3, decodedBytes);
                        int frameWidth = readUint16BE(position + 5, decodedBytes);
                        checkDimensions(archiveName, frameWidth, frameHeight);
                        width = frameWidth;
                        height = frameHeight;
                        frameSeen = true;
                    }
                    position += segmentLength;
                    // After the scan header, entropy data is searched for the next real marker. FF
                    // 00 stuffing and RST markers belong to the data. Example: FF 00 is skipped
                    // and FF D9 sets markerOffset to 0xD9 for the outer loop.
                    if (marker == 0xda) {
                        boolean foundScanEnd = false;
                        while (position < decodedBytes.length) {
                            int current = decodedBytes[position++] & 0xff;
                            if (current != 0xff) {
                                continue;
                            }
                            while (position < decodedBytes.length && (decodedBytes[position] & 0xff) == 0xff) {
                                ++position;
                            }
                            if (position >= decodedBytes.length) {
                                break;
                            }
                            int suffix = decodedBytes[position++] & 0xff;
                            if (suffix == 0x00 || (suffix >= 0xd0 && suffix <= 0xd7)) {
                                continue;
                            }
                            markerOffset = suffix;
                            foundScanEnd = true;
                            break;
                        }
                        if (!foundScanEnd) {
                            throw new IOException("JPEG scan has no end marker in ".concat(archiveName));
                        }
                    }
                }
                throw new IOException("JPEG has no end marker in ".concat(archiveName));
            }
            // Reached only when none of the three signatures matched.
            throw new IOException("Unsupported game-20 image encoding: ".concat(archiveName));
        }
        CRC32 payloadCrc = new CRC32();
        payloadCrc.update(compressed);
        int sourceLength = compressed.length;
        payloadCrc.getValue();
        int bits = imageInfo.height;
        int format = imageInfo.format;
        int imageWidth = imageInfo.width;
        // The descriptor carries the archive name, source, format code, width, height, compressed
        // length, decoded bytes, both expected keys and the computed hash; the last argument is
        // always false here.
        return new PayloadInfo(archiveName, source, format, imageWidth, bits, sourceLength, decodedBytes, expectedTripleKey, actualSha, expectedVerificationKey, false);
    }

    /**
     * Example: 4096x1024 gives exactly 4,194,304 and passes, while 4096x1025 gives 4,198,400 and
     * throws; zero or negative edges always throw.
     */
    public static void checkDimensions(String archiveName, int width, int height) throws IOException {
        if (width <= 0 || height <= 0 || width > MAX_IMAGE_EDGE || height > MAX_IMAGE_EDGE || (long) width * (long) height > MAX_IMAGE_AREA) {
            throw new IOException("Invalid game-20 image dimensions for " + archiveName + ": " + width + "x" + height);
        }
    }
}
