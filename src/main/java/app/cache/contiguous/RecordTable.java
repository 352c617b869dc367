package app.cache.contiguous;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.BitSet;
import java.util.zip.CRC32;

/**
 * An open-addressing table of records keyed by 32-byte keys.
 * Keys are stored in packed byte arrays, so a lookup compares against raw bytes rather than allocating one object per key.
 */
public final class RecordTable {

    /**
     * The packed keys: slot <i>s</i>'s key lives at byte offset {@code s * 32}.
	 */
    public byte[] keys = new byte[512];
    /*
     * Alternate keys, same packing as {@link #keys}. {@code null} when the table has no alternate keys.
     */
    public byte[] altKeys = new byte[512];
    /**
     * Per-slot timestamps.
     */
    public long[] timestamps = new long[16];

    /** Per-slot lengths. */
    public int[] lengths = new int[16];

    /** Per-slot record flags. */
    public int[] flags = new int[16];

    /**
     * Which slots hold a record.
     */
    public BitSet used = new BitSet(16);

    /** Number of live slots. */
    public int size;

    public RecordTable() {
        this(true);
    }

    /** @param hasAltKeys {@code false} for tables without a second key. */
    public RecordTable(boolean hasAltKeys) {
        if (!hasAltKeys) {
            // A null altKeys marks a single-key table; resize and reset keep it null.
            altKeys = null;
        }
    }

    /** Replaces this table's arrays with {@code other}'s. */
    public void copyFrom(RecordTable other) {
        // Shares the other table's arrays rather than copying them.
        keys = other.keys;
        altKeys = other.altKeys;
        timestamps = other.timestamps;
        lengths = other.lengths;
        flags = other.flags;
        used = other.used;
        size = other.size;
    }

    /** Allocates fresh arrays of the given slot capacity. Caller owns {@link #size} bookkeeping. */
    public void resize(int newCapacity) {
        // Capacity must be a power of two because probe masks with cap - 1; each slot takes 32 key
        // bytes, so 32 slots need 1024.
        int key = newCapacity * 32; // keys
        keys = new byte[key];
        if (altKeys != null) {
            altKeys = new byte[key];
        }
        timestamps = new long[newCapacity];
        lengths = new int[newCapacity];
        flags = new int[newCapacity];
        used = new BitSet(newCapacity);
    }

    /**
     * Empties the table and restores the initial capacity of 16 slots.
     */
    public void reset() {
        keys = new byte[512];
        if (altKeys != null) {
            altKeys = new byte[512];
        }
        timestamps = new long[16];
        lengths = new int[16];
        flags = new int[16];
        used = new BitSet(16);
        size = 0;
    }

    /**
     * @return the live record stored under {@code key}, or {@code null}. The returned record holds copies of the key bytes.
     */
    public CacheRecord find(byte[] key) {
        int slot = probe(0, key);
        if (!used.get(slot)) {
            return null;
        }
        int o = slot * 32;
        return new CacheRecord(
            Arrays.copyOfRange(keys, o, o + 32),
            Arrays.copyOfRange(altKeys != null ? altKeys : keys, o, o + 32), timestamps[slot],
            lengths[slot], flags[slot]);
    }

    /**
     * Inserts or overwrites the slot for the given key.
     * <p>
     * A fresh insert that would bring the table to 70% load first rebuilds it at twice the capacity, so {@link #probe} always finds a free slot.
     * @return the slot the record was stored in.
     */
    public int put(byte[] key, int keyOffset, byte[] altKey, int altKeyOffset, long stamp, int len, int flag) {
        int slot = probe(keyOffset, key);
        // Only a fresh insert can grow the table; overwriting a live key never does. Long math
        // avoids int overflow. With 16 slots, inserting at size 11 gives 120 >= 112, so the 12th
        // record forces growth to 32.
        if (!used.get(slot) && (size + 1L) * 10L >= timestamps.length * 7L) {
            RecordTable grown = new RecordTable(altKeys != null);
            grown.resize(timestamps.length * 2);
            // Re-inserting under 70% of the old capacity fills under 35% of the doubled table, so
            // these puts never grow again.
            for (int i = used.nextSetBit(0); i >= 0; i = used.nextSetBit(i + 1)) {
                grown.put(keys, i * 32,
                    altKeys != null ? altKeys : keys, i * 32, timestamps[i], lengths[i],
                    flags[i]);
            }
            copyFrom(grown);
            // The old slot index is meaningless at the new capacity.
            slot = probe(keyOffset, key);
        }
        if (!used.get(slot)) {
            used.set(slot);
            size++;
        }
        int o = slot * 32;
        System.arraycopy(key, keyOffset, keys, o, 32);
        if (altKeys != null) {
            System.arraycopy(altKey, altKeyOffset, altKeys, o, 32);
        }
        timestamps[slot] = stamp;
        lengths[slot] = len;
        flags[slot] = flag;
        return slot;
    }

    /** Stores the fields of {@code rec}. */
    public void putRecord(CacheRecord rec) {
        put(rec.keyHash, 0, rec.contentHash, 0, rec.offset, rec.length, rec.segment);
    }

    /** Re-inserts slot {@code s} of {@code other}, keyed by its alternate key when it has one. */
    public void copyEntry(RecordTable other, int s) {
        // The source's alternate key becomes both the key and the alternate key here.
        byte[] k = other.altKeys != null ? other.altKeys : other.keys;
        int o = s * 32;
        put(k, o, k, o, other.timestamps[s], other.lengths[s], other.flags[s]);
    }

    /**
     * Reads an 84-byte entry at {@code offset} and stores it in the table.
     * @return the slot used, or {@code -1} when the checksum or a field is invalid.
     */
    public int readEntry(ByteBuffer b, int offset, CRC32 crc) {
        crc.reset();
        // Entry layout: key at 0, alternate key at 32, timestamp at 64, length at 72, flags at 76,
        // CRC at 80. The CRC covers the first 80 bytes.
        crc.update(b.array(), offset, 80);
        long ts = b.getLong(offset + 64);
        int l = b.getInt(offset + 72);
        int flags = b.getInt(offset + 76);
        int crcV = b.getInt(offset + 80);
        // Accepts lengths from -2 up to 2^26; a negative timestamp or negative flags also reject
        // the entry.
        if ((crcV != (int) crc.getValue()) || ts < 0 || l < -2 || l > 67108864 || flags < 0) {
            return -1; // torn or corrupt entry, skip it instead of letting its garbage key into the table
        } else {
            return put(b.array(), offset, b.array(), offset + 32, ts, l, flags);
        }
    }

    /**
     * @return the slot {@code key} occupies — the live slot holding it, else the first free slot its linear probe sequence reaches.
     * @param keyOffset start of the key within {@code key}.
     */
    public int probe(int keyOffset, byte[] key) {
        int h = -2128831035; // FNV offset basis
        for (int i = 0; i < 32; i++) {
            h = (h ^ (key[keyOffset + i] & 0xFF)) * 16777619;
        }
        int cap = timestamps.length; // power-of-2, which makes & a mask
        // This loop returns only because put keeps the table below 70% full; a table with no free
        // slot would loop forever.
        for (int slot = h & (cap - 1); ; slot = (slot + 1) & (cap - 1)) {
            if (!used.get(slot)) {
                return slot;
            }
            int o = slot * 32;
            boolean hit = true;
            for (int i = 0; i < 32; i++) {
                // Matching uses the primary keys only, never altKeys.
                if (keys[o + i] != key[keyOffset + i]) {
                    hit = false;
                    break;
                }
            }
            if (hit) {
                return slot;
            }
        }
    }

    /**
     * Writes the live slots to {@code ch} starting at byte 24. Each entry is the key, the alternate key (the key again when there is none),
     * the timestamp, length and flags, followed by a CRC32 of those 80 bytes.
     */
    public void writeTo(FileChannel ch) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(43008);
        CRC32 crc = new CRC32();
        // The first 24 bytes are left for a header that this method does not write.
        long offset =  24L;
        for (int slot = used.nextSetBit(0); slot >= 0; slot = used.nextSetBit(slot + 1)) {
            // 43008 bytes is exactly 512 entries of 84 bytes; the buffer is flushed before an
            // entry would not fit.
            if (buf.remaining() < 84) {
                int n = buf.position();
                ((Buffer) buf).flip();
                ContiguousCache.writeFully(ch, buf, offset);
                offset += n;
                ((Buffer) buf).clear();
            }
            int p = buf.position();
            buf.put(keys, slot * 32, 32).put(altKeys != null ? altKeys : keys,
                slot * 32, 32).putLong(timestamps[slot]).putInt(lengths[slot]).putInt(flags[slot]);
            crc.reset();
            crc.update(buf.array(), p, 80);
            buf.putInt((int) crc.getValue());
        }
        if (buf.position() > 0) {
            ((Buffer) buf).flip();
            ContiguousCache.writeFully(ch, buf, offset);
        }
    }
}
