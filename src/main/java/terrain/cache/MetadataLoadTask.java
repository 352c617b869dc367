/*
 * Loads one shard's metadata into TerrainCache, trying three sources in order: a binary file
 * written earlier under the cache directory, the compact binary carried in the source entry, then
 * the JSON metadata decoded from the entry. Generation shards, whose keys pass
 * ShardData.isShardName, become fixed slot tables and are written back as a binary file. Other
 * shards become a map of ShardEntry objects. The result is stored in owner.entries under the cache
 * monitor, where totalSize tracks the sum of stored byteSize values and a size limit is enforced.
 */
package terrain.cache;

import app.buffer.JsonNode;
import app.journal.JsonReader;
import app.runtime2.SeasonHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class MetadataLoadTask implements Callable<ShardData> {

    public final TerrainCache cache;
    public final JsonNode entry;
    public final String key;
    /**
     * Passed to owner.decode; on the JSON fallback it only takes effect for generation shard keys.
     */
    public final boolean strict;

    public MetadataLoadTask(TerrainCache cache, JsonNode entry, String key, boolean strict) {
        this.cache = cache;
        this.entry = entry;
        this.key = key;
        this.strict = strict;
    }

    @Override
    public final ShardData call() throws IOException {
        TerrainCache owner = cache;
        JsonNode sourceEntry = entry;
        String shardKey = key;
        boolean strictShard = strict;
        // The file is named after the entry's sha256 value, so an entry with a different sha256
        // never reads this file.
        File metadataFile = new File(owner.directory, "metadata/" + sourceEntry.getString("sha256") + ".xgm1");
        ShardData value = null;
        if (ShardData.isShardName(shardKey)) {
            try {
                // Reading is capped at 2097152 bytes; an IOException discards the file and falls
                // through to the other sources, while other exceptions are not caught here.
                value = ShardData.parse(shardKey, sourceEntry, TerrainCache.readFile(metadataFile, 2097152));
            } catch (IOException ignored) {
                value = null;
            }
            if (value != null) {
                synchronized (owner) {
                    // Only acquires and releases the cache monitor.
                }
            }
        }
        if (value == null) {
            byte[] liveBinary = null;
            JsonNode numericMetadata = owner.source.get("numeric_metadata");
            JsonNode compact = sourceEntry.get("compact");
            // The compact path needs a generation shard key, a numeric_metadata value whose text
            // equals XGM1, and a compact node on the entry.
            if (ShardData.isShardName(shardKey) && numericMetadata != null && !numericMetadata.isObject()
                    && "XGM1".equals(numericMetadata.text()) && compact != null) {
                try {
                    // Both the encoded and the decoded size are checked before any decoding work
                    // starts.
                    TerrainCache.require(compact.getInt("encoded_bytes") <= 2097152
                            && compact.getInt("decoded_bytes") <= 2097152);
                    liveBinary = owner.decode(compact, strictShard);
                    value = ShardData.parse(shardKey, sourceEntry, liveBinary);
                    synchronized (owner) {
                        // Only acquires and releases the cache monitor.
                    }
                } catch (IOException | RuntimeException derivativeFailure) {
                    // Any failure, runtime errors included, abandons the compact bytes so they are
                    // neither parsed further nor written out later.
                    RenderState.prepare();
                    value = null;
                    liveBinary = null;
                }
            }
            if (value == null) {
                // JSON fallback: the decoded metadata is parsed by hand below, with every field
                // checked against count and the key.
                byte[] metadata = owner.decode(sourceEntry, strictShard && ShardData.isShardName(shardKey));
                int count = sourceEntry.getInt("count");
                TerrainCache.require(count >= 0);
                int separator = shardKey.indexOf('-');
                if (ShardData.isShardName(shardKey)) {
                    // Each entry needs its own slot in a 4096-slot table, so more than 4096
                    // entries could never be placed.
                    TerrainCache.require(count <= 4096);
                    // For key "c12-5" the prefix is "cache/12/" and the generation is parsed from
                    // "5"; any other first character selects "game/".
                    String prefix = (shardKey.charAt(0) == 'c' ? "cache/" : "game/")
                            + shardKey.substring(1, separator) + "/";
                    long generation = TerrainCache.parseGeneration(shardKey, separator + 1, shardKey.length());
                    // This cap keeps generation * 4096L below the long maximum, since the cap plus
                    // one times 4096 equals 2 to the 63.
                    TerrainCache.require(generation <= 2251799813685247L);
                    // A slot holds entry index plus one, so 0 marks an empty slot;
                    // ShardFile.readEntry reads the same encoding.
                    short[] lookup = new short[4096];
                    // Each entry gets 96 hash bytes, filled as three 32-byte runs at offsets 0, 32
                    // and 64, plus three ints in numbers.
                    byte[] hashes = new byte[count * 96];
                    int[] numbers = new int[count * 3];
                    String[] names = new String[count];
                    JsonReader reader = new JsonReader(metadata);
                    reader.expect('{');
                    boolean schema = false;
                    boolean entries = false;
                    int entryCount = 0;
                    // Each top-level property may appear only once; schema must be 1, and any
                    // other property name aborts the parse.
                    while (!reader.tryConsume('}')) {
                        String property = reader.readString();
                        reader.expect(':');
                        if ("schema".equals(property)) {
                            TerrainCache.require(!schema && reader.readInt() == 1);
                            schema = true;
                        } else if ("entries".equals(property)) {
                            TerrainCache.require(!entries);
                            entries = true;
                            reader.expect('[');
                            if (!reader.tryConsume(']')) do {
                                TerrainCache.require(entryCount < count);
                                reader.expect('[');
                                String entryKey = reader.readString();
                                reader.expect(',');
                                TerrainCache.require(entryKey.startsWith(prefix));
                                // A number after the prefix may start with 0 only if it is a
                                // single digit, so "cache/12/0" passes and "cache/12/07" fails,
                                // giving each slot one spelling.
                                TerrainCache.require(entryKey.length() == prefix.length() + 1 || entryKey.charAt(prefix.length()) != '0');
                                long value1 = TerrainCache.parseNumber(entryKey, prefix.length(), entryKey.length());
                                long generationBase = generation * 4096L;
                                // With generation 5 the base is 20480, so "cache/12/20483" maps to
                                // slot 3 and 24576 is out of range.
                                TerrainCache.require(value1 >= generationBase && value1 - generationBase < 4096L);
                                int slot = (int) (value1 - generationBase);
                                // A second entry for the same slot is rejected, which also
                                // guarantees at most one entry per number.
                                TerrainCache.require(lookup[slot] == 0);
                                lookup[slot] = (short) (entryCount + 1);
                                int hashOffset = entryCount * 96;
                                reader.readBytes(hashOffset, hashes);
                                reader.expect(',');
                                int sizeOffset = entryCount * 3;
                                numbers[sizeOffset] = reader.readInt();
                                reader.expect(',');
                                reader.readBytes(hashOffset + 32, hashes);
                                reader.expect(',');
                                numbers[sizeOffset + 1] = reader.readInt();
                                reader.expect(',');
                                reader.readBytes(hashOffset + 64, hashes);
                                reader.expect(',');
                                numbers[sizeOffset + 2] = reader.readInt();
                                reader.expect(',');
                                String manifestName = reader.readString();
                                TerrainCache.require(ShardEntry.isValid(manifestName));
                                // An empty manifest name is stored as null; only non-null names
                                // add to the size estimate.
                                names[entryCount] = manifestName.isEmpty() ? null : manifestName;
                                reader.expect(',');
                                reader.skipWhitespace();
                                // The last field may be a string or a number; it is read only to
                                // advance the reader and then discarded.
                                if (reader.pos < ((byte[]) reader.buffer).length && ((byte[]) reader.buffer)[reader.pos] == '"') reader.readString();
                                else reader.readInt();
                                reader.expect(']');
                                entryCount++;
                                // Checks the entry just read: the first number must lie in 13 to
                                // 67108864, the second in 0 to 67108864, and the third must not be
                                // negative.
                                TerrainCache.require(numbers[sizeOffset] >= 13
                                        && numbers[sizeOffset] <= 67108864
                                        && numbers[sizeOffset + 1] >= 0 && numbers[sizeOffset + 1] <= 67108864
                                        && numbers[sizeOffset + 2] >= 0);
                            } while (reader.tryConsume(',') || !reader.tryConsume(']'));
                        } else {
                            throw new IOException("unknown generation shard property");
                        }
                        // After a property, either the object closes or a comma must follow.
                        if (!reader.tryConsume('}')) reader.expect(',');
                        else break;
                    }
                    reader.skipWhitespace();
                    // Trailing bytes after the closing brace make the metadata invalid.
                    TerrainCache.require(reader.pos == ((byte[]) reader.buffer).length);
                    // The number of entries must equal the declared count exactly, not merely stay
                    // under it.
                    TerrainCache.require(schema && entries && entryCount == count);
                    // For count 2 this is 8192 for the slot table, plus sizeOf(prefix), 256, 192
                    // hash bytes, 24 for six ints and 16 for two name references.
                    long size = 4096L * 2L + ShardData.sizeOf(prefix) + 256L + hashes.length
                            + numbers.length * 4L + names.length * 8L;
                    for (String name : names) if (name != null) size += ShardData.sizeOf(name);
                    value = new ShardData(prefix, generation * 4096L,
                            lookup, hashes, numbers, names, null, size);
                } else {
                    // Logical shards: a streaming parse is tried first, and any error leaves
                    // shardEntries null so the tree parse below runs instead.
                    Map<String, ShardEntry> shardEntries = null;
                    try {
                        JsonReader reader = new JsonReader(metadata);
                        shardEntries = new HashMap<>();
                        boolean logicalSchema = false;
                        boolean logicalEntries = false;
                        reader.expect('{');
                        while (!reader.tryConsume('}')) {
                            String property = reader.readString();
                            reader.expect(':');
                            if ("schema".equals(property)) {
                                if (logicalSchema || reader.readInt() != 1) throw new IOException("unsupported logical shard schema");
                                logicalSchema = true;
                            } else if ("entries".equals(property)) {
                                if (logicalEntries) throw new IOException("duplicate logical entries");
                                logicalEntries = true;
                                reader.expect('[');
                                if (!reader.tryConsume(']')) do {
                                    reader.expect('[');
                                    String logicalKey = reader.readString();
                                    reader.expect(',');
                                    byte[] stableHash = new byte[96];
                                    reader.readBytes(0, stableHash);
                                    reader.expect(',');
                                    int freshness = reader.readInt();
                                    reader.expect(',');
                                    reader.readBytes(32, stableHash);
                                    reader.expect(',');
                                    int archiveSize = reader.readInt();
                                    reader.expect(',');
                                    reader.readBytes(64, stableHash);
                                    reader.expect(',');
                                    int sourceSize = reader.readInt();
                                    reader.expect(',');
                                    String manifestName = reader.readString();
                                    reader.expect(',');
                                    reader.skipWhitespace();
                                    if (reader.pos < ((byte[]) reader.buffer).length && ((byte[]) reader.buffer)[reader.pos] == '"') reader.readString();
                                    else reader.readInt();
                                    reader.expect(']');
                                    ShardEntry logicalEntry = new ShardEntry(logicalKey, stableHash,
                                            freshness, archiveSize, sourceSize, manifestName);
                                    logicalEntry.validate();
                                    // Every entry's key must map back to this shard through
                                    // shardKeyOf, and keys must be unique.
                                    if (!TerrainCache.shardKeyOf(logicalKey).equals(shardKey) || shardEntries.put(logicalKey, logicalEntry) != null)
                                        throw new IOException("invalid logical shard entry membership");
                                } while (reader.tryConsume(',') || !reader.tryConsume(']'));
                            } else {
                                throw new IOException("unknown logical shard property");
                            }
                            if (!reader.tryConsume('}')) reader.expect(',');
                            else break;
                        }
                        reader.skipWhitespace();
                        if (reader.pos != ((byte[]) reader.buffer).length) throw new IOException("logical shard has trailing bytes");
                        if (!logicalSchema || !logicalEntries || shardEntries.size() != count)
                            throw new IOException("invalid logical shard manifest");
                    } catch (IOException | RuntimeException malformed) {
                        // Any failure discards the partly filled map, so the fallback starts from
                        // an empty one.
                        shardEntries = null;
                    }
                    if (shardEntries == null) {
                        JsonNode item;
                        // The tree parse applies the same membership, uniqueness and count rules
                        // through require.
                        JsonNode metadataRoot = TerrainCache.parseRoot(metadata);
                        TerrainCache.require(metadataRoot.getInt("schema") == 1);
                        shardEntries = new HashMap<>();
                        for (item = metadataRoot.get("entries").child; item != null; item = item.next) {
                            ShardEntry shardEntry = new ShardEntry(item);
                            String entryKey = shardEntry.key;
                            TerrainCache.require(TerrainCache.shardKeyOf(entryKey).equals(shardKey)
                                    && shardEntries.put(entryKey, shardEntry) == null);
                        }
                        TerrainCache.require(shardEntries.size() == count);
                    }
                    int indexSize = 16;
                    while (indexSize * 3L < shardEntries.size() * 4L) indexSize <<= 1;
                    long size = indexSize * 8L + 192L;
                    for (ShardEntry logicalEntry : shardEntries.values())
                        size += 192L + ShardData.sizeOf(logicalEntry.key) + ShardData.sizeOf(logicalEntry.name);
                    value = new ShardData(null, 0, null, null, null, null, shardEntries, size);
                }
                // Only generation shards have a non-null prefix.
                if (value.prefix != null) {
                    synchronized (owner) {
                        // Only acquires and releases the cache monitor.
                    }
                }
            }
            if (value.prefix != null) {
                try {
                    // Bytes from the compact path are written as they are; otherwise the parsed
                    // value is encoded again.
                    if (liveBinary == null) liveBinary = value.encode(sourceEntry, shardKey);
                    // A failed write is ignored; the loaded value is still stored and returned.
                    TerrainCache.writeFile(metadataFile, liveBinary);
                } catch (IOException ignored) {
                }
            }
        }
        synchronized (owner) {
            // Replacing an existing value adjusts the total by the difference: a 1000-byte
            // previous value replaced by a 1500-byte one adds 500.
            ShardData previous = (ShardData) owner.entries.put(shardKey, value);
            owner.totalSize += value.byteSize - (previous == null ? 0 : previous.byteSize);
            // The limit is 8388608 bytes when SeasonHelper.isReady() returns true, otherwise 16777216.
            long limit = (SeasonHelper.isReady() ? 8L : 16L) * 1048576L;
            owner.touch(shardKey);
            if (owner.totalSize > limit) {
                // Over the limit, the key is removed and the new size subtracted, leaving neither
                // the new nor any previous value under it before require(false) reports the
                // failure.
                owner.entries.remove(shardKey);
                owner.totalSize -= value.byteSize;
                TerrainCache.require(false);
            }
        }
        return value;
    }
}
