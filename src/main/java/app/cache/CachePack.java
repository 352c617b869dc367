/*
 * Decodes, verifies and re-encodes a pack of up to 4096 cache entries kept in flat arrays. read
 * checks the 32-byte SHA-256 trailer, rebuilds the header with writeHeader and compares it byte
 * for byte, then parses a 4096-slot id table, 96 hash bytes and three ints per entry, and an
 * offset table followed by one UTF name per entry. write emits the same layout, so read, write and
 * writeHeader must change together. findIndex turns a decimal id after prefix into an entry
 * ordinal, and getEntry builds a CacheEntry2 from that ordinal's slices.
 */
package app.cache;

import app.buffer.JsonNode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Immutable pack of up to 4096 entries, addressed by a name prefix and a numeric id.
 */
public final class CachePack {

    public final String prefix;

    public final long firstId;
    /**
     * One slot per id counted from firstId, holding the entry ordinal plus one as an unsigned
     * 16-bit value; zero marks an empty slot.
     */
    public final short[] pageIndices;
    /**
     * Holds 96 bytes per entry ordinal, in ordinal order.
     */
    public final byte[] data;
    /**
     * Three ints per ordinal; read requires each to be non-negative, the first two at most
     * 67108864 and the first at least 13.
     */
    public final int[] entryInfo;
    /**
     * Name per ordinal, null where the stored name was empty.
     */
    public final String[] names;
    /**
     * When non-null, getEntry answers from this map alone; read always passes null here.
     */
    public final HashMap entriesByName;
    public final long totalSize;

    public CachePack(String prefix, long firstId, short[] pageIndices, byte[] data, int[] entryInfo, String[] names,
            HashMap entriesByName, long totalSize) {
        this.prefix = prefix;
        this.firstId = firstId;
        this.pageIndices = pageIndices;
        this.data = data;
        this.entryInfo = entryInfo;
        this.names = names;
        this.entriesByName = entriesByName;
        this.totalSize = totalSize;
    }

    /** Write the common pack header. */
    public static void writeHeader(DataOutputStream out, String name, JsonNode meta) throws IOException {
        out.writeInt(1481067825); // magic
        out.writeInt(1); // encoded format version
        out.writeUTF(name);
        out.writeUTF(meta.getString("sha256"));
        out.writeUTF(meta.getString("decoded_sha256"));
        out.writeInt(meta.getInt("encoded_bytes"));
        out.writeInt(meta.getInt("decoded_bytes"));
        out.writeInt(meta.getInt("count"));
    }

    /** Pack names are exactly {@code c<prefix>-<first>} or {@code g<prefix>-<first>}. */
    public static boolean isValidName(String name) {
        // dash > 1 demands at least one prefix digit after the leading c or g; in c12-1f the
        // decimal 12 is the prefix and the hex 1f (31) is the first page.
        int dash = name.indexOf('-');
        return dash > 1
                && (name.charAt(0) == 'c' || name.charAt(0) == 'g')
                && GenerationCache.parseDecimal(name, 1, dash) >= 0
                && GenerationCache.parseHex(name, dash + 1, name.length()) >= 0;
    }

    /** Validate and decode one pack; the trailing 32 bytes are a digest of the body. */
    public static CachePack read(String name, JsonNode meta, byte[] bs) throws IOException {
        // The last 32 bytes must equal the SHA-256 of everything before them.
        GenerationCache.require(bs.length >= 32);
        int bodyEnd = bs.length - 32;
        byte[] sha = GenerationCache.sha256(bodyEnd, bs);
        for(int i = 0; i < 32; i++) GenerationCache.require(sha[i] == bs[bodyEnd + i]);
        ByteArrayOutputStream check = new ByteArrayOutputStream();
        DataOutputStream checkOut = new DataOutputStream(check);
        // The header is rebuilt from name and meta and must match the stored bytes exactly, so
        // metadata and file cannot disagree.
        writeHeader(checkOut, name, meta);
        checkOut.flush();
        byte[] expected = check.toByteArray();
        GenerationCache.require(bodyEnd >= expected.length);
        for(int i = 0; i < expected.length; i++) GenerationCache.require(bs[i] == expected[i]);

        int count = meta.getInt("count");
        GenerationCache.require(count >= 0 && count <= 4096);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bs, expected.length, bodyEnd - expected.length));
        short[] pageIndices = new short[4096];
        boolean[] seen = new boolean[count];
        int found = 0;
        // Each of the 4096 slots is read; nonzero ones must name distinct ordinals below count,
        // and found == count then proves every ordinal appears exactly once.
        for(int i = 0; i < 4096; i++) {
            int ordinal = in.readShort() & 0xffff;
            pageIndices[i] = (short) ordinal;
            int index = ordinal - 1;
            if(index >= 0) {
                GenerationCache.require(index < count && !seen[index]);
                seen[index] = true;
                found++;
            }
        }
        GenerationCache.require(found == count);
        byte[] packHashes = new byte[count * 96];
        in.readFully(packHashes);
        int[] raw16 = new int[count * 3];
        for(int i = 0; i < raw16.length; i++) {
            int value = in.readInt();
            raw16[i] = value;
            GenerationCache.require(value >= 0
                    && (i % 3 == 2 || value <= 67108864)
                    && (i % 3 != 0 || value >= 13));
        }
        int[] offsets = new int[count];
        for(int i = 0; i < count; i++) offsets[i] = in.readInt();
        String[] localNames = new String[count];
        long namesSize = 0;
        for(int i = 0; i < count; i++) {
            // Offsets are positions in the whole of bs; the stream ends at bodyEnd, so bodyEnd
            // minus the bytes still available is the current position.
            GenerationCache.require(offsets[i] == bodyEnd - in.available());
            String itemName = in.readUTF();
            GenerationCache.require(CacheEntry2.isValidChecksum(itemName));
            if(!itemName.isEmpty()) {
                localNames[i] = itemName;
                namesSize += paddedSize(itemName);
            }
        }
        // No bytes may remain between the last name and the trailer.
        GenerationCache.require(in.read() == -1);

        int dash = name.indexOf('-');
        long first = GenerationCache.parseHex(name, dash + 1, name.length());
        // This bound keeps first * 4096 at most 2^63 - 4096, so firstId cannot overflow a long.
        GenerationCache.require(first >= 0 && first <= 2251799813685247L);
        String rootName = (name.charAt(0) == 'c' ? "cache/" : "game/") + name.substring(1, dash) + "/";
        // Sums the padded prefix, a fixed 256, two bytes per slot, the hash bytes, four per info
        // int, eight per entry and the padded names.
        long size = paddedSize(rootName) + 256
                + 4096 * 2L
                + packHashes.length
                + raw16.length * 4L
                + count * 8L
                + namesSize;
        return new CachePack(rootName,
                first * 4096L, pageIndices, packHashes, raw16, localNames, null, size);
    }

    public static long paddedSize(String text) {
        // Rounds 63 plus two bytes per char down to a multiple of 8; "ab" gives 67 & ~7 = 64, and
        // an empty string 56.
        return (63L + text.length() * 2L) & ~7L;
    }

    /** Serialize this pack, followed by its digest trailer. */
    public final byte[] write(JsonNode meta, String name) throws IOException {
        int capacity = 8192 + data.length + entryInfo.length * 4;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(capacity);
        DataOutputStream out = new DataOutputStream(bo);
        writeHeader(out, name, meta);
        for(short slot : pageIndices) out.writeShort(slot);
        out.write(data);
        for(int info : entryInfo) out.writeInt(info);
        // Name offsets start after the offset table itself, counted from the start of the output,
        // matching the check in read.
        int offset = bo.size() + names.length * 4;
        for(String n : names) {
            out.writeInt(offset);
            offset += 2 + (n == null ? 0 : n.length());
        }
        for(String n : names) out.writeUTF(n == null ? "" : n);
        out.flush();
        byte[] body = bo.toByteArray();
        // The digest covers the header too, and goes to the same stream, so the result is body
        // plus 32 bytes.
        out.write(GenerationCache.sha256(body.length, body));
        out.flush();
        return bo.toByteArray();
    }

    /**
     * If entry exists, return it; else null.
     */
    public final CacheEntry2 getEntry(String name) {
        // A prebuilt map is used alone, with no fallback to the arrays.
        if(entriesByName != null) return (CacheEntry2) entriesByName.get(name);
        int ordinal = findIndex(name);
        if(ordinal < 0) return null;
        int offset = ordinal * 96;
        int infoBase = ordinal * 3;
        return new CacheEntry2(name,
                Arrays.copyOfRange(data, offset, offset + 96),
                entryInfo[infoBase], entryInfo[infoBase + 1], entryInfo[infoBase + 2], names[ordinal]);
    }

    /** Return the entry index for a name, or -1 when it is not in this pack. */
    public final int findIndex(String name) {
        if(!name.startsWith(prefix)) return -1;
        // A leading zero is allowed only for the single digit 0, so each id has one spelling; "07"
        // is rejected.
        if(name.length() > prefix.length() + 1 && name.charAt(prefix.length()) == '0') return -1;
        long id = GenerationCache.parseDecimal(name, prefix.length(), name.length());
        // With firstId 4096, id 5000 maps to slot 904; ids outside the 4096-id window return -1.
        if(id < firstId || id - firstId >= 4096L) return -1;
        // An empty slot stores 0, so subtracting one yields -1.
        return (pageIndices[(int)(id - firstId)] & 0xffff) - 1;
    }
}
