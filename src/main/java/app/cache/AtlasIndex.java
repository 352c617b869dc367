package app.cache;

import app.buffer.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Parses a binary record table plus JSON texture and region sections. Any failed bound aborts
 * construction with requireValid.
 */
public final class AtlasIndex {
    public final long[] ids;
    public final byte[] hashes;
    public final boolean legacySchema;
    public final HashMap regions;
    public final long[] sizes;
    public final HashMap textures;
    public final long totalBytes;

    public AtlasIndex(DiskCache cache, JsonNode node, byte[] bArr) throws IOException {
        JsonNode jsonNodeBuild = node.get("schema");
        // A missing, null or non-numeric schema counts as 1. Only schema 2 sets legacySchema.
        int asInt = (jsonNodeBuild == null || !jsonNodeBuild.isNumber() || jsonNodeBuild.isNull()) ? 1 : jsonNodeBuild.asInt();
        this.legacySchema = asInt == 2;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bArr));
        // header magic
        CacheManager.requireValid(dataInputStream.readInt() == 1481656625);
        int i = dataInputStream.readInt();
        // each record: kind byte, index int, size long and a 32-byte hash
        CacheManager.requireValid(i >= 0 && i <= 186413 && bArr.length == (i * 45) + 8);
        this.ids = new long[i];
        this.sizes = new long[i];
        this.hashes = new byte[i * 32];
        for (int i2 = 0; i2 < i; i2++) {
            int unsignedByte = dataInputStream.readUnsignedByte();
            int i3 = dataInputStream.readInt();
            CacheManager.requireValid((unsignedByte == 0 || unsignedByte == 1 || unsignedByte == 2 || unsignedByte == 4 || unsignedByte == 5) && i3 >= 0);
            this.ids[i2] = CacheManager.packKey(unsignedByte, i3);
            this.sizes[i2] = dataInputStream.readLong();
            // Packed ids must strictly increase, so a duplicate or out-of-order record fails
            // validation.
            CacheManager.requireValid(this.sizes[i2] >= 0 && (i2 == 0 || this.ids[i2] > this.ids[i2 - 1]));
            dataInputStream.readFully(this.hashes, i2 * 32, 32);
        }
        this.textures = DiskCache.parseSection(cache, node.get("textures"), "texture");
        this.regions = DiskCache.parseSection(cache, node.get("regions"), "region");
        // The estimate is one bit per record rounded up, plus 48 bytes per record, plus 256. For
        // example, 10 records give 2+480+256 = 738 before manifest entries are added.
        long j = (i + 7L) / 8L + 48L * i + 256L;
        Iterator it = this.textures.values().iterator();
        while (it.hasNext()) {
            j += ((ManifestEntry) it.next()).estimateSize();
        }
        Iterator it2 = this.regions.values().iterator();
        while (it2.hasNext()) {
            j += ((ManifestEntry) it2.next()).estimateSize();
        }
        this.totalBytes = j;
        // The whole estimate must stay within 8388608 bytes.
        CacheManager.requireValid(j <= 8388608);
    }
}
