/*
 * Parses a binary record table together with a JSON manifest into packed keys, sizes and 32-byte
 * hashes, plus texture and region maps. Every structural check goes through
 * CacheManager.requireValid, so malformed input fails during construction. Record keys must rise
 * strictly, which keeps ids sorted and free of duplicates. totalBytes is a memory estimate that
 * must not exceed 8388608.
 */
package app.cache;

import app.buffer.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public final class AtlasIndex {
    public final long[] ids;
    public final byte[] hashes;
    public final boolean legacySchema;
    public final HashMap regions;
    public final long[] sizes;
    public final HashMap textures;
    public final long totalBytes;

    public AtlasIndex(DiskCache cache, JsonNode node, byte[] bytes) throws IOException {
        JsonNode schemaNode = node.get("schema");
        // A schema that is missing, not a number or null counts as 1; legacySchema is true only
        // for schema 2.
        int schema = (schemaNode == null || !schemaNode.isNumber() || schemaNode.isNull()) ? 1 : schemaNode.asInt();
        this.legacySchema = schema == 2;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
        // header magic
        CacheManager.requireValid(dataInputStream.readInt() == 1481656625);
        int count = dataInputStream.readInt();
        // each record: kind byte, index int, size long and a 32-byte hash
        CacheManager.requireValid(count >= 0 && count <= 186413 && bytes.length == (count * 45) + 8);
        this.ids = new long[count];
        this.sizes = new long[count];
        this.hashes = new byte[count * 32];
        for (int record = 0; record < count; record++) {
            int kind = dataInputStream.readUnsignedByte();
            int index = dataInputStream.readInt();
            /**
             * Kind 3, negative kinds above the byte range and kinds above 5 are rejected, as is a
             * negative index.
             */
            CacheManager.requireValid((kind == 0 || kind == 1 || kind == 2 || kind == 4 || kind == 5) && index >= 0);
            this.ids[record] = CacheManager.packKey(kind, index);
            this.sizes[record] = dataInputStream.readLong();
            /**
             * Comparing with the previous packed id rejects both unsorted and duplicate records.
             */
            CacheManager.requireValid(this.sizes[record] >= 0 && (record == 0 || this.ids[record] > this.ids[record - 1]));
            dataInputStream.readFully(this.hashes, record * 32, 32);
        }
        this.textures = DiskCache.parseSection(cache, node.get("textures"), "texture");
        this.regions = DiskCache.parseSection(cache, node.get("regions"), "region");
        // One bit per record rounded up to bytes, 48 bytes per record and 256 fixed; for 10
        // records that is 2 + 480 + 256 = 738 before the manifest entries are added.
        long estimate = (count + 7L) / 8L + 48L * count + 256L;
        Iterator textureIt = this.textures.values().iterator();
        while (textureIt.hasNext()) {
            estimate += ((ManifestEntry) textureIt.next()).estimateSize();
        }
        Iterator regionIt = this.regions.values().iterator();
        while (regionIt.hasNext()) {
            estimate += ((ManifestEntry) regionIt.next()).estimateSize();
        }
        this.totalBytes = estimate;
        CacheManager.requireValid(estimate <= 8388608);
    }
}
