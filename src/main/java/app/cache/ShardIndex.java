/*
 * Reads single CacheEntry2 records from a shard index file on demand, either from an in-memory
 * copy of the file or through a RandomAccessFile opened for the call. From baseOffset the file
 * holds an 8192-byte table of 4096 big-endian 16-bit entry numbers, then count 96-byte checksum
 * records, count 12-byte size records and count 4-byte name offsets. Names are length-prefixed UTF
 * strings that end before the file's last 32 bytes. One 128-record block and a 4096-byte name
 * window are kept between calls to avoid rereading, and matches tells whether the file's size,
 * modification time and key are unchanged since construction.
 */
package app.cache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;

public final class ShardIndex {
    public final File file;
    public final Object fileKey;
    public final FileTime modified;
    public final long size;
    public final int baseOffset;
    public final int count;
    /**
     * Copied once at construction, so data must hold at least baseOffset + 8192 bytes.
     */
    public final byte[] dataBlock = new byte[8192];
    public final byte[] recordBlock = new byte[128 * 96];
    public final byte[] infoBlock = new byte[128 * 12];
    public final byte[] offsetBlock = new byte[128 * 4];
    public final byte[] nameWindow = new byte[4096];
    /**
     * A value of -1 marks that no block or window is loaded.
     */
    public int recordBlockStart = -1;
    public int nameWindowStart = -1;
    public int windowLength;

    public ShardIndex(File file, BasicFileAttributes attributes, int baseOffset, int count, byte[] data) {
        this.file = file;
        this.fileKey = attributes.fileKey();
        this.modified = attributes.lastModifiedTime();
        this.size = attributes.size();
        this.baseOffset = baseOffset;
        this.count = count;
        System.arraycopy(data, baseOffset, this.dataBlock, 0, this.dataBlock.length);
    }

    public static int readInt(int offset, byte[] data) {
        int value = (data[offset] & 0xFF) << 24;
        value |= (data[offset + 1] & 0xFF) << 16;
        value |= (data[offset + 2] & 0xFF) << 8;
        return value | data[offset + 3] & 0xFF;
    }

    public static void readBytes(byte[] data, RandomAccessFile raf, long offset, byte[] dst, int length) throws IOException {
        if (data != null) {
            System.arraycopy(data, (int) offset, dst, 0, length);
        } else {
            raf.seek(offset);
            raf.readFully(dst, 0, length);
        }
    }

    /**
     * Synchronized because it fills the shared block and window buffers. A slot's 16-bit value is
     * 0 for an empty slot, which gives null, and otherwise the entry number plus one.
     */
    public synchronized CacheEntry2 readEntry(int index, String key, byte[] data) throws IOException {
        int rank = (this.dataBlock[index * 2] & 0xff) << 8 | (this.dataBlock[index * 2 + 1] & 0xff);
        int entry = rank - 1;
        if (entry < 0) return null;
        GenerationCache.require(entry < count);
        RandomAccessFile raf = null;
        try {
            // Records are fetched 128 at a time; for example, entry 300 loads block 256 and reads
            // row 44. The last block is shorter when count is not a multiple of 128.
            int blockStart = entry / 128 * 128;
            if (recordBlockStart != blockStart) {
                // The marker is cleared first so that a failed read does not leave the buffers
                // labelled with the old block.
                recordBlockStart = -1;
                if (data == null) raf = new RandomAccessFile(file, "r");
                int blockCount = Math.min(128, count - blockStart);
                readBytes(data, raf, baseOffset + 8192L + blockStart * 96L, recordBlock, blockCount * 96);
                readBytes(data, raf, baseOffset + 8192L + count * 96L + blockStart * 12L, infoBlock, blockCount * 12);
                // count * 96 * 9 / 8 equals count * 108, the start of the offset table after the
                // 96-byte and 12-byte records.
                readBytes(data, raf, baseOffset + 8192L + count * 96L * 9 / 8 + blockStart * 4L, offsetBlock, blockCount * 4);
                recordBlockStart = blockStart;
            }
            int row = entry - blockStart;
            int nameOffset = readInt(row * 4, offsetBlock);
            GenerationCache.require(nameOffset >= 0 && nameOffset < size - 32L);
            // The window is reloaded unless it already holds at least the two length bytes at
            // nameOffset. Name offsets are absolute file positions, unlike the tables, which are
            // placed relative to baseOffset.
            if (nameOffset < nameWindowStart || nameOffset + 2L > nameWindowStart + windowLength) {
                if (data == null && raf == null) raf = new RandomAccessFile(file, "r");
                int wanted = (int) Math.min(nameWindow.length, size - 32L - nameOffset);
                readBytes(data, raf, nameOffset, nameWindow, wanted);
                nameWindowStart = nameOffset;
                windowLength = wanted;
            }
            int local = nameOffset - nameWindowStart;
            int nameLength = (nameWindow[local] & 0xff) << 8 | (nameWindow[local + 1] & 0xff);
            String entryKey;
            // readUTF needs the two length bytes plus the name; names that spill past the window
            // are read straight from data or from the file.
            if (local + 2 + nameLength <= windowLength) {
                entryKey = new DataInputStream(new ByteArrayInputStream(nameWindow, local, nameLength + 2)).readUTF();
            } else {
                GenerationCache.require(nameOffset + 2L + nameLength <= size - 32L);
                if (data != null) {
                    entryKey = new DataInputStream(new ByteArrayInputStream(data, nameOffset, nameLength + 2)).readUTF();
                } else {
                    if (raf == null) raf = new RandomAccessFile(file, "r");
                    raf.seek(nameOffset);
                    entryKey = raf.readUTF();
                }
            }
            byte[] checksum = new byte[96];
            System.arraycopy(recordBlock, row * 96, checksum, 0, checksum.length);
            // The caller's key becomes the path, and the string read at nameOffset becomes the
            // digest argument.
            return new CacheEntry2(
                    key,
                    checksum,
                    readInt(row * 12, infoBlock),
                    readInt(row * 12 + 4, infoBlock),
                    readInt(row * 12 + 8, infoBlock),
                    entryKey
            );
        } finally {
            // A file handle opened during this call is always closed, even when a check fails.
            if (raf != null) raf.close();
        }
    }

    public boolean matches(BasicFileAttributes attributes) {
        return size == attributes.size()
                && modified.equals(attributes.lastModifiedTime())
                && Objects.equals(fileKey, attributes.fileKey());
    }
}
