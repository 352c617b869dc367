/*
 * Gives random access to the entries of one binary shard file, read from disk or from a byte array
 * addressed with the same absolute offsets. From offset, the layout is an 8192-byte table of 4096
 * big-endian slot numbers, then entryCount 96-byte hash records, entryCount 12-byte size records
 * and entryCount 4-byte string offsets. Names are length-prefixed UTF strings at absolute
 * positions, all before the file's last 32 bytes. readEntry keeps one 128-record block and one
 * 4096-byte string window cached between calls, and matches tells callers whether the file on disk
 * has changed since construction.
 */
package terrain.cache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;

/** Reads entries of one cached metadata shard file. */
public final class ShardFile {

    public final File file;
    public final Object fileKey;
    public final FileTime modified;
    public final long size;
    public final int offset;
    public final int entryCount;
    // Slot table, then cached blocks of entry hashes, sizes, name offsets and names.
    public final byte[] firstBlock = new byte[8192];
    /**
     * Sized for one block of 128 records: 128 times 96 hash bytes here, 128 times 12 in sizeBlock
     * and 128 times 4 in offsetBlock.
     */
    public final byte[] entryBlock = new byte[12288];
    public final byte[] sizeBlock = new byte[1536];
    public final byte[] offsetBlock = new byte[512];
    public final byte[] stringBlock = new byte[4096];
    /**
     * First record index of the cached block, or -1 when no block is cached.
     */
    public int blockIndex = -1;
    /**
     * Absolute file position and valid length of the cached string window; -1 means nothing is
     * cached yet.
     */
    public int stringBlockStart = -1;
    public int cachedLength;

    public ShardFile(File file, BasicFileAttributes attributes, int offset, int entryCount, byte[] metadata) {
        this.file = file;
        fileKey = attributes.fileKey();
        modified = attributes.lastModifiedTime();
        size = attributes.size();
        this.offset = offset;
        this.entryCount = entryCount;
        // The metadata array must hold at least offset plus 8192 bytes, or the copy fails.
        System.arraycopy(metadata, offset, firstBlock, 0, firstBlock.length);
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    public static int readInt(int offset, byte[] source) {
        return ((source[offset] & 0xFF) << 24) | ((source[offset + 1] & 0xFF) << 16)
                | ((source[offset + 2] & 0xFF) << 8) | (source[offset + 3] & 0xFF);
    }

    /**
     * Copies from the in-memory array when one is given, otherwise seeks and reads from the open
     * file.
     */
    public static void readBlock(byte[] in, RandomAccessFile out, long offset,
            byte[] buffer, int length) throws IOException {
        if (in != null) System.arraycopy(in, (int) offset, buffer, 0, length);
        else {
            out.seek(offset);
            out.readFully(buffer, 0, length);
        }
    }

    /**
     * Synchronized because the block and string caches are shared mutable state reused across
     * calls.
     */
    public final synchronized ShardEntry readEntry(int index, String key, byte[] remoteMetadata) throws IOException {
        // The slot number is read big-endian from the table copied at construction, so empty slots
        // need no file access.
        int shortIndex = ((firstBlock[index * 2] & 0xFF) << 8) | (firstBlock[index * 2 + 1] & 0xFF);
        int entryIndex = shortIndex - 1;
        if (entryIndex < 0) return null; // Empty slot: no entry for this index.
        TerrainCache.require(entryIndex < entryCount);
        RandomAccessFile local = null;
        try {
            // Entry data is read in blocks of 128 records.
            int block = entryIndex / 128 * 128;
            if (blockIndex != block) {
                // Marked invalid before reading, so a read that throws never leaves a half-filled
                // block marked as cached.
                blockIndex = -1;
                if (remoteMetadata == null) local = new RandomAccessFile(file, "r");
                // The last block may be short: with 300 entries, block 256 holds 44 records.
                int entries = Math.min(128, entryCount - block);
                readBlock(remoteMetadata, local, offset + 8192L + block * 96L,
                        entryBlock, entries * 96);
                readBlock(remoteMetadata, local, offset + 8192L
                                + entryCount * 96L + block * 12L,
                        sizeBlock, entries * 12);
                // Offsets start after the hash and size sections, 96 plus 12 bytes per entry,
                // hence entryCount times 108.
                readBlock(remoteMetadata, local, offset + 8192L
                                + entryCount * 108L + block * 4L,
                        offsetBlock, entries * 4);
                blockIndex = block;
            }
            int row = entryIndex - block;
            int stringOffset = readInt(row * 4, offsetBlock);
            TerrainCache.require(stringOffset >= 0 && stringOffset < size - 32L);
            // The window is reloaded when the offset lies outside it or the two-byte length prefix
            // would not fit inside it.
            if (stringOffset < stringBlockStart || stringOffset + 2L > stringBlockStart + cachedLength) {
                if (remoteMetadata == null && local == null) local = new RandomAccessFile(file, "r");
                // The window never reaches into the final 32 bytes of the file.
                int bytes = (int) Math.min(stringBlock.length, size - 32L - stringOffset);
                stringBlockStart = -1;
                cachedLength = 0;
                readBlock(remoteMetadata, local, stringOffset, stringBlock, bytes);
                stringBlockStart = stringOffset;
                cachedLength = bytes;
            }
            int position = stringOffset - stringBlockStart;
            int byteLength = ((stringBlock[position] & 0xFF) << 8) | (stringBlock[position + 1] & 0xFF);
            String name;
            // The name is decoded from the window when its prefix and bytes fit; longer names are
            // read straight from the source.
            if (position + 2 + byteLength <= cachedLength) {
                name = new DataInputStream(new ByteArrayInputStream(stringBlock, position, byteLength + 2)).readUTF();
            } else {
                TerrainCache.require(stringOffset + 2L + byteLength <= size - 32L);
                if (remoteMetadata != null) {
                    name = new DataInputStream(new ByteArrayInputStream(remoteMetadata, stringOffset, byteLength + 2)).readUTF();
                } else {
                    if (local == null) local = new RandomAccessFile(file, "r");
                    local.seek(stringOffset);
                    name = local.readUTF();
                }
            }
            byte[] hashes = new byte[96];
            System.arraycopy(entryBlock, row * 96, hashes, 0, 96);
            int sizeOffset = row * 12;
            return new ShardEntry(key, hashes, readInt(sizeOffset, sizeBlock),
                    readInt(sizeOffset + 4, sizeBlock), readInt(sizeOffset + 8, sizeBlock), name);
        } finally {
            // The file is opened lazily and only when no in-memory copy was given, and is closed
            // here on every path.
            if (local != null) local.close();
        }
    }

    /** Whether the file still has the recorded size, modification time and file key. */
    public final boolean matches(BasicFileAttributes attributes) {
        return size == attributes.size() && modified.equals(attributes.lastModifiedTime())
                && Objects.equals(fileKey, attributes.fileKey());
    }

}
