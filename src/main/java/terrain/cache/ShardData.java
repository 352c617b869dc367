/*
 * One loaded shard of a cache generation. A generation shard ("c12-5": the files cache/12/20480
 * to cache/12/24575) holds fixed tables: lookup maps each of its 4096 slots to entry index + 1
 * (0 for none), hashes holds 96 digest bytes and numbers three sizes per entry, names the manifest
 * names. A logical shard ("n-Sprites") holds a map of entries by key. byteSize estimates the
 * memory it takes, which TerrainCache keeps under its limit.
 * A generation shard is kept on disk in binary form, the layout ShardFile reads: "XGM1", the entry
 * count, the key and prefix (modified UTF-8) and the first file number; then the slot table (4096
 * big-endian shorts), the hash records, the size records, one absolute name offset per entry, the
 * names (modified UTF-8, "" for none), and a SHA-256 digest of everything before it.
 */
package terrain.cache;

import app.buffer.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public final class ShardData {
    public final String prefix;
    public final long base;
    public final short[] lookup;
    public final byte[] hashes;
    public final int[] numbers;
    public final String[] names;
    public final Map<String, ShardEntry> entries;
    public final long byteSize;

    public ShardData(String prefix, long base, short[] lookup, byte[] hashes, int[] numbers, String[] names,
            Map<String, ShardEntry> entries, long byteSize) {
        this.prefix = prefix;
        this.base = base;
        this.lookup = lookup;
        this.hashes = hashes;
        this.numbers = numbers;
        this.names = names;
        this.entries = entries;
        this.byteSize = byteSize;
    }

    /** Generation shard keys: 'c' or 'g', a number, '-', a number ("c12-5"). */
    public static boolean isShardName(String key) {
        return key != null && key.matches("[cg](0|[1-9][0-9]{0,8})-(0|[1-9][0-9]{0,15})");
    }

    /** Estimated bytes a string takes on the heap; 0 for none. */
    public static long sizeOf(String text) {
        return text == null ? 0L : 40L + 2L * text.length();
    }

    public static byte[] digest(byte[] data, int length) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(data, 0, length);
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The binary form of a generation shard. */
    public final byte[] encode(JsonNode entry, String key) throws IOException {
        int count = names.length;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeBytes("XGM1");
        out.writeInt(count);
        out.writeUTF(key);
        out.writeUTF(prefix);
        out.writeLong(base);
        int offset = header.size();
        // names start after the slot table, the 96 + 12 + 4 bytes of each entry's records
        long position = offset + 8192L + count * 112L;
        ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
        DataOutputStream nameOut = new DataOutputStream(nameBytes);
        int[] nameOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            nameOffsets[i] = (int) (position + nameBytes.size());
            nameOut.writeUTF(names[i] == null ? "" : names[i]);
        }
        for (short slot : lookup) {
            out.writeShort(slot);
        }
        out.write(hashes);
        for (int number : numbers) {
            out.writeInt(number);
        }
        for (int nameOffset : nameOffsets) {
            out.writeInt(nameOffset);
        }
        out.write(nameBytes.toByteArray());
        byte[] body = header.toByteArray();
        byte[] file = Arrays.copyOf(body, body.length + 32);
        System.arraycopy(digest(body, body.length), 0, file, body.length, 32);
        return file;
    }

    /** Reads the binary form of the generation shard key, which the shard's metadata entry describes. */
    public static ShardData parse(String key, JsonNode entry, byte[] file) throws IOException {
        TerrainCache.require(file.length > 32 + 8192
                && Arrays.equals(digest(file, file.length - 32), Arrays.copyOfRange(file, file.length - 32, file.length)));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file, 0, file.length - 32));
        byte[] magic = new byte[4];
        in.readFully(magic);
        int count = in.readInt();
        TerrainCache.require("XGM1".equals(new String(magic, "ISO-8859-1")) && count >= 0 && count <= 4096
                && count == entry.getInt("count") && key.equals(in.readUTF()));
        String prefix = in.readUTF();
        long base = in.readLong();
        short[] lookup = new short[4096];
        for (int i = 0; i < 4096; i++) {
            lookup[i] = in.readShort();
            TerrainCache.require(lookup[i] >= 0 && lookup[i] <= count);
        }
        byte[] hashes = new byte[count * 96];
        in.readFully(hashes);
        int[] numbers = new int[count * 3];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = in.readInt();
        }
        for (int i = 0; i < count; i++) {
            in.readInt();
        }
        String[] names = new String[count];
        long size = 4096L * 2L + sizeOf(prefix) + 256L + hashes.length + numbers.length * 4L + names.length * 8L;
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            TerrainCache.require(ShardEntry.isValid(name));
            names[i] = name.isEmpty() ? null : name;
            size += sizeOf(names[i]);
        }
        return new ShardData(prefix, base, lookup, hashes, numbers, names, null, size);
    }
}
