/*
 * One local cache store (one archive slot of the client) and the codec of the packed cache format.
 * A store is a pair of files: N.pkg holds file bodies back to back, N.idx holds 8 bytes per file
 * id, the body's offset and length (a length of 0 means absent). Files of a cache generation are
 * kept apart, one file per path under N-gen/, starting with the generation's name. Packed files
 * ("XLC1") are a 12-byte header, the magic, the decoded length and the payload length (both
 * unsigned, big-endian), and an LZ4 block.
 */
package app.cache.contiguous;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.jpountz.lz4.LZ4Exception;

public final class ArchiveCodec {
    public static boolean debug = Boolean.getBoolean("obmedex.cacheDebug");

    public final int id;
    public final RandomAccessFile data;
    public final RandomAccessFile index;
    public final File generationDir;
    // the store that keeps the metadata of the others (store 22); set by SystemInfo.openCacheFiles
    public ArchiveCodec metadataStore;
    /** The archive's contiguous record cache, when one is opened for it (none is: writes go to the archive file). */
    public ContiguousCache store;

    public ArchiveCodec(int id, RandomAccessFile data, RandomAccessFile index, File generationDir) {
        this.id = id;
        this.data = data;
        this.index = index;
        this.generationDir = generationDir;
    }

    public static ArchiveCodec open(File data, File index, int id) throws IOException {
        RandomAccessFile dataFile = new RandomAccessFile(data, "rw");
        try {
            return new ArchiveCodec(id, dataFile, new RandomAccessFile(index, "rw"),
                    new File(data.getParentFile(), id + "-gen"));
        } catch (IOException e) {
            try {
                dataFile.close();
            } catch (IOException s) {
                e.addSuppressed(s);
            }
            throw e;
        }
    }

    public static boolean isArchive(byte[] bytes) {
        return bytes != null && bytes.length >= 12 && bytes[0] == 'X' && bytes[1] == 'L' && bytes[2] == 'C'
                && bytes[3] == '1' && readUnsignedInt(8, bytes) == bytes.length - 12L;
    }

    public static long readUnsignedInt(int offset, byte[] bytes) {
        return ((bytes[offset] & 0xFFL) << 24) | ((bytes[offset + 1] & 0xFFL) << 16)
                | ((bytes[offset + 2] & 0xFFL) << 8) | (bytes[offset + 3] & 0xFFL);
    }

    /** Unpacks an XLC1 file whose decoded length is at most maxLength. */
    public static byte[] decodeArchive(int maxLength, byte[] bytes) throws IOException {
        if (!isArchive(bytes)) {
            throw new IOException("not a packed cache file");
        }
        long length = readUnsignedInt(4, bytes);
        if (length > maxLength) {
            throw new IOException("packed file too large: " + length);
        }
        byte[] decoded = new byte[(int) length];
        try {
            int read = SafeLz4Holder.factory.safeDecompressor().decompress(bytes, 12, bytes.length - 12, decoded, 0);
            if (read != length) {
                throw new IOException("packed file length mismatch: " + read + " of " + length);
            }
        } catch (LZ4Exception e) {
            throw new IOException("packed file damaged", e);
        }
        return decoded;
    }

    /** The stored body of a file, or null when it is absent or the store can't be read. */
    public final synchronized byte[] readArchive(int fileId) {
        try {
            if (fileId < 0 || (fileId + 1L) * 8L > index.length()) {
                return null;
            }
            index.seek(fileId * 8L);
            long offset = index.readInt() & 0xFFFFFFFFL;
            int length = index.readInt();
            if (length <= 0 || offset + length > data.length()) {
                return null;
            }
            byte[] body = new byte[length];
            data.seek(offset);
            data.readFully(body);
            return body;
        } catch (IOException e) {
            if (debug) {
                System.err.println("[ArchiveCodec] read " + id + "-" + fileId + ": " + e);
            }
            return null;
        }
    }

    /** Appends the first length bytes as the file's new body; false when the store can't be written. */
    public final synchronized boolean writeArchive(int fileId, byte[] body, int length) {
        try {
            long offset = data.length();
            data.seek(offset);
            data.write(body, 0, length);
            if (index.length() < fileId * 8L) {
                index.setLength(fileId * 8L);
            }
            index.seek(fileId * 8L);
            index.writeInt((int) offset);
            index.writeInt(length);
            return true;
        } catch (IOException e) {
            System.err.println("[ArchiveCodec] write " + id + "-" + fileId + ": " + e);
            return false;
        }
    }

    public final File generationFile(String path) {
        return new File(generationDir, path.replace('/', '_'));
    }

    /** The file stored for this generation and path, or null when none or one of another generation is. */
    public final synchronized byte[] fetchGeneration(String generation, String path, Object unused) throws IOException {
        File file = generationFile(path);
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (!generation.equals(in.readUTF())) {
                return null;
            }
            return in.readAllBytes();
        }
    }

    public final synchronized boolean writeGeneration(String generation, String path, Object unused, byte[] bytes) {
        File file = generationFile(path);
        if (!generationDir.isDirectory() && !generationDir.mkdirs()) {
            return false;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(generation);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            System.err.println("[ArchiveCodec] write " + path + ": " + e);
            return false;
        }
    }

    public final synchronized void close() throws IOException {
        try {
            data.close();
        } finally {
            index.close();
        }
    }
}
