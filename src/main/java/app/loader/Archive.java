/*
 * Unpacks a container of byte entries, stored as a six-byte header plus a body in one of three
 * layouts, and keeps only a map from integer id to each entry's bytes. The constructor picks the
 * layout from the two header sizes and decodes the body if needed. It then reads a table of
 * ten-byte records and copies or bzip2-decodes each entry into entriesById, dropping its working
 * arrays afterwards. getByName hashes a name to an id and looks it up. Malformed input of any kind
 * surfaces as IllegalArgumentException with a fixed tag.
 */
package app.loader;

import bzip2.Bzip2Codec;

import app.passkey.GlConstants;

import app.io.ByteReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public final class Archive {
    /**
     * True when the whole body was decoded as one block (gzip or bzip2), so entries are stored
     * raw; false means each entry is bzip2-compressed on its own.
     */
    public boolean compressed;
    public int entryCount;
    /**
     * The four per-entry arrays are filled from the entry table and set to null once entriesById
     * is built, so they only hold data during construction.
     */
    public int[] ids;
    public int[] sizes;
    /**
     * offsets[i] is used as the stored byte length of entry i, not as a position: the running data
     * position advances by it, and it is the input length for per-entry decoding.
     */
    public int[] offsets;
    public int[] dataOffsets;
    public byte[] data;
    public final HashMap entriesById;

    /**
     * Reads the whole file into an array sized from file.length(). read() may return fewer bytes
     * than asked, so the loop continues until the array is full or the stream ends; a file that
     * shrinks while being read leads to the IOException.
     */
    public static byte[] readFile(File file) throws IOException {
        FileInputStream stream = new FileInputStream(file);
        try {
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        int offset = 0;
        while ( offset < length ) {
            int read = stream.read(bytes, offset, length - offset);
            if (read < 0) {
                break;
            }
            offset += read;
        }

        if (offset < length) {
            throw new IOException("Could not completely read file " + file.getName());
        } else {
            return bytes;
        }
        } finally {
            stream.close();
        }
    }

    public Archive(byte[] raw) {
        // Null or fewer than six bytes cannot hold the two header values, so the else branch
        // rejects them.
        if (raw != null && raw.length >= 6) {
            ByteReader buffer = new ByteReader(raw);
            int decodedSize = buffer.readMedium();
            int storedSize = buffer.readMedium();
            // storedSize 0 selects a gzip body after the header; sizes that differ select a
            // whole-body bzip2 block; equal sizes mean the body is kept as is and each entry is
            // compressed separately. Example: decodedSize 1000 with storedSize 400 takes the bzip2
            // branch and needs raw.length of at least 406.
            if (storedSize == 0) {
                try {
                    this.data = gunzipArchive(decodedSize, raw);
                } catch (IOException e) {
                    throw archiveError("gzip archive decode failed", e);
                }
                if (this.data.length != decodedSize) {
                    throw illegalArchive(GlConstants.newBuilderIntStrings(decodedSize, "gzip archive size mismatch: expected=", " actual=").append(this.data.length).toString());
                }
                // The entry table starts at the beginning of the decoded data, so a fresh reader
                // at position 0 replaces the header reader.
                buffer = new ByteReader(this.data);
                this.compressed = true;
            } else if (storedSize != decodedSize) {
                this.data = new byte[decodedSize];
                if (storedSize < 0 || raw.length < storedSize + 6) {
                    throw illegalArchive(GlConstants.newBuilderIntStrings(storedSize, "bzip archive is shorter than declared: declared=", " actual=").append(raw.length - 6).toString());
                }
                try {
                    // Decodes storedSize bytes starting at offset 6 into data. The size-mismatch
                    // exception thrown inside the try is itself a RuntimeException, so it is
                    // caught and rewrapped with the decode-failed message like any codec failure.
                    int decoded = Bzip2Codec.decompress(this.data, decodedSize, raw, storedSize, 6);
                    if (decoded != decodedSize) {
                        throw illegalArchive("bzip archive size mismatch: expected=" + decodedSize + " actual=" + decoded);
                    }
                } catch (RuntimeException e) {
                    throw archiveError("bzip archive decode failed", e);
                }
                buffer = new ByteReader(this.data);
                this.compressed = true;
            } else {
                // Here the reader stays on raw just past the header, so the entry table is read
                // straight after the six header bytes.
                this.data = raw;
                if (raw.length < storedSize + 6) {
                    throw illegalArchive(GlConstants.newBuilderIntStrings(storedSize, "uncompressed archive is shorter than declared: declared=", " actual=").append(raw.length - 6).toString());
                }
                this.compressed = false;
            }
            if (buffer.payload.length - buffer.position < 2) {
                throw illegalArchive("archive entry count is missing");
            }
            this.entryCount = buffer.readUnsignedShort();
            // Each table record is 10 bytes (an int id, then the size and length values), so the
            // count may not exceed the remaining bytes divided by 10; for example, 52 remaining
            // bytes allow at most 5 entries.
            if (this.entryCount < 0 || this.entryCount > (buffer.payload.length - buffer.position) / 10) {
                throw illegalArchive("archive entry table is out of bounds: entries=" + this.entryCount);
            }
            this.ids = new int[this.entryCount];
            this.sizes = new int[this.entryCount];
            this.offsets = new int[this.entryCount];
            this.dataOffsets = new int[this.entryCount];
            // Entry data begins right after the table, and entries follow one another in table
            // order.
            int offset = buffer.position + this.entryCount * 10;
            for ( int i = 0; i < this.entryCount; i++ ) {
                this.ids[i] = buffer.readInt();
                this.sizes[i] = buffer.readMedium();
                this.offsets[i] = buffer.readMedium();
                this.dataOffsets[i] = offset;
                // Whole-body-decoded entries occupy sizes[i] bytes and separately compressed ones
                // occupy offsets[i] bytes. The bound is written as offset > data.length - length
                // so the sum is never formed and cannot overflow.
                int length = this.compressed ? this.sizes[i] : this.offsets[i];
                if (length < 0 || offset < 0 || offset > this.data.length - length) {
                    throw illegalArchive(GlConstants.buildMixed("archive entry ", i, " points outside data: offset=", offset, " length=").append(length).append(" archive=").append(this.data.length).toString());
                }
                offset += this.offsets[i];
            }
            // Capacity is twice the count with a floor of 1, so an empty archive still gets a
            // usable map.
            this.entriesById = new HashMap(Math.max(1, this.entryCount * 2));
            for ( int i = 0; i < this.entryCount; i++ ) {
                byte[] entry = new byte[this.sizes[i]];
                if (this.compressed) {
                    System.arraycopy(this.data, this.dataOffsets[i], entry, 0, this.sizes[i]);
                } else {
                    try {
                        // Decodes offsets[i] stored bytes starting at dataOffsets[i] into an array
                        // of sizes[i]. As above, a size mismatch thrown inside the try is caught
                        // and rewrapped.
                        int decoded = Bzip2Codec.decompress(entry, this.sizes[i], this.data, this.offsets[i], this.dataOffsets[i]);
                        if (decoded != this.sizes[i]) {
                            throw illegalArchive("archive entry " + i + " bzip size mismatch: expected=" + this.sizes[i] + " actual=" + decoded);
                        }
                    } catch (RuntimeException e) {
                        throw archiveError("archive entry " + i + " bzip decode failed", e);
                    }
                }
                // Ids are autoboxed as keys, and a repeated id keeps the entry that appears later
                // in the table.
                this.entriesById.put(this.ids[i], entry);
            }
            // Only entriesById survives construction; clearing the decoded body and working arrays
            // lets them be collected.
            this.data = null;
            this.ids = null;
            this.sizes = null;
            this.offsets = null;
            this.dataOffsets = null;
        } else {
            throw illegalArchive("archive header is incomplete");
        }
    }

    /**
     * Inflates everything after the six-byte header as a gzip stream. The output starts at
     * expectedSize bytes (at least 1024), so a correctly sized body fills the buffer exactly and
     * contentsOf can return it without copying. The caller compares the result length with
     * expectedSize.
     */
    public static byte[] gunzipArchive(int expectedSize, byte[] raw) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(raw, 6, raw.length - 6);
        GZIPInputStream gzip = null;
        try {
            gzip = new GZIPInputStream(input);
            ExposedByteStream output = new ExposedByteStream(Math.max(1024, expectedSize));
            byte[] chunk = new byte[8192];
            int read;
            while ( (read = gzip.read(chunk)) != -1 ) {
                output.write(chunk, 0, read);
            }
            return ExposedByteStream.contentsOf(output);
        } finally {
            if (gzip != null) {
                gzip.close();
            }
        }
    }

    /**
     * Whether the bytes are one whole gzip stream, as cached music files are; bytes after the
     * stream, such as a file's two-byte version, are allowed.
     */
    public static boolean isValidArchive(byte[] data) {
        // Checks the gzip magic bytes first (139 is compared unsigned), so other input returns
        // false without opening a stream. Reading to the end then makes a corrupt or truncated
        // stream fail as an IOException.
        if (data == null || data.length < 2 || data[0] != 31 || (data[1] & 255) != 139) {
            return false;
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] chunk = new byte[8192];
            while (gzip.read(chunk) != -1) {
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns rather than throws, so callers write throw illegalArchive(...) and the compiler sees
     * the branch end.
     */
    public static IllegalArgumentException illegalArchive(String message) {
        return new IllegalArgumentException(GlConstants.concatBuilder("[StreamLoader] ", message));
    }

    /**
     * Uses the same tag as illegalArchive and keeps the underlying failure as the cause.
     */
    public static IllegalArgumentException archiveError(String message, Exception cause) {
        return new IllegalArgumentException(GlConstants.concatBuilder("[StreamLoader] ", message), cause);
    }

    /**
     * Uppercases the name, then folds each character as hash = c + 61 * hash - 32 with int
     * wraparound, and looks the result up among entry ids. Example: "a" becomes "A" (65), giving
     * 65 - 32 = 33; "ab" gives 33 * 61 + 66 - 32 = 2047. Returns null when no entry has that id.
     */
    public byte[] getByName(String name) {
        name = name.toUpperCase();
        int hash = 0;
        for ( int i = 0; i < name.length(); i++ ) {
            hash = name.charAt(i) + 61 * hash - 32;
        }
        return (byte[]) this.entriesById.get(Integer.valueOf(hash));
    }
}
