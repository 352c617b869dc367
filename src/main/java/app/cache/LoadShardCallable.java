/*
 * Produces the CachePack for one shard key and installs it in the GenerationCache's shardCache. It
 * tries three sources in turn: a compact copy on disk under metadata/ named by the entry's sha256,
 * then a compact blob when the cache metadata declares XGM1, then the full shard blob. The full
 * blob is parsed either as JSON into a map of CacheEntry2 objects or, for keys
 * CachePack.isValidName accepts, streamed into fixed slot tables for one 4096-id page. Packs built
 * from a blob are written back to disk so later loads can take the first route. Installation
 * updates the cache's byte total under the cache lock and may reject the shard when the budget is
 * exceeded.
 */
package app.cache;

import app.journal.JsonReader;
import app.buffer.JsonNode;
import app.runtime2.SeasonHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class LoadShardCallable implements Callable {
    public final GenerationCache cache;

    public final JsonNode entry;

    public final String key;

    public final boolean allowNetwork;

    public LoadShardCallable(
            GenerationCache cache,
            JsonNode entry,
            String key,
            boolean allowNetwork
    ) {
        this.cache = cache;
        this.entry = entry;
        this.key = key;
        this.allowNetwork = allowNetwork;
    }

    @Override
    public Object call() throws IOException {
        GenerationCache cache = this.cache;
        JsonNode entry = this.entry;
        String key = this.key;
        boolean allowNetwork = this.allowNetwork;

        File file = new File(
                cache.directory,
                "metadata/" + entry.getString("sha256") + ".xgm1"
        );

        CachePack result = null;
        // Only keys accepted as pack names look for the compact copy on disk, read with 2097152 (2
        // MiB) passed as the bound.
        if (CachePack.isValidName(key)) {
            try {
                result = CachePack.read(
                        key,
                        entry,
                        GenerationCache.readFile(file, 2097152)
                );

                synchronized (cache) {
                }
            } catch (IOException e) {
                // fall back to rebuilding the shard
            }
        }

        if (result == null) {
            JsonNode numericMetadata = cache.metadata.get("numeric_metadata");
            JsonNode compact = entry.get("compact");
            byte[] compactBytes = null;
            // The compact blob route needs a pack name, a numeric_metadata value whose text is
            // XGM1, and a compact descriptor on the entry.
            if (CachePack.isValidName(key) && numericMetadata != null && !numericMetadata.isObject() && "XGM1".equals(numericMetadata.text()) && compact != null) {
                try {
                    // Both declared sizes of the compact blob must fit in 2 MiB before it is
                    // fetched.
                    GenerationCache.require(
                            compact.getInt("encoded_bytes") <= 2097152 && compact.getInt("decoded_bytes") <= 2097152
                    );
                    compactBytes = cache.loadBlob(compact, allowNetwork);
                    result = CachePack.read(key, entry, compactBytes);

                    synchronized (cache) {
                    }
                } catch (IOException | RuntimeException e) {
                    // Clearing compactBytes makes the write-back below serialize the rebuilt pack
                    // instead of storing bytes that failed to parse. Cancellation is checked
                    // before falling back to the full blob.
                    compactBytes = null;
                    CacheNetwork.throwIfCanceled();
                }
            }

            if (result == null) {
                // Only valid pack names may try the socket route; loadBlob checks the sha256 either way.
                byte[] data = cache.loadBlob(
                        entry,
                        allowNetwork && CachePack.isValidName(key)
                );

                // count is the exact number of entries the shard must hold, in both formats.
                int count = entry.getInt("count");
                GenerationCache.require(count >= 0);
                // 45 is '-'. Pack keys consist of a root letter, a directory name, a dash and a
                // hex page number.
                int dash = key.indexOf(45);
                if (!CachePack.isValidName(key)) {
                    // Non-pack shards are whole JSON documents with schema 1 and an entries array
                    // whose items CacheEntry2 parses.
                    JsonNode metadata = GenerationCache.parseMetadata(data);

                    GenerationCache.require(metadata.getInt("schema") == 1);
                    HashMap entries = new HashMap();

                    for (JsonNode node = metadata.get("entries").child; node != null; node = node.next) {
                        CacheEntry2 cacheEntry = new CacheEntry2(node);
                        String path = cacheEntry.path;
                        // Each path must map back to this shard's key and may appear only once.
                        GenerationCache.require(
                                GenerationCache.shardNameFor(path).equals(key) && entries.put(path, cacheEntry) == null
                        );
                    }

                    GenerationCache.require(entries.size() == count);
                    // The bucket count is the smallest power of two from 16 up with buckets * 3 >=
                    // count * 4, that is, a load of at most three quarters. For count 100 it goes
                    // 16, 32, 64, 128 and stops at 256, since 768 >= 400.
                    int buckets = 16;

                    while ((long) buckets * 3L < count * 4L) {
                        buckets *= 2;
                    }

                    Iterator iterator = entries.values().iterator();
                    // totalSize estimates the pack's footprint for cache accounting: 8 bytes per
                    // bucket plus 192, then, per entry, 192 plus the padded path and digest sizes.
                    long totalSize = buckets * 8L + 192L;

                    while (iterator.hasNext()) {
                        CacheEntry2 cacheEntry = (CacheEntry2) iterator.next();
                        totalSize = CachePack.paddedSize(cacheEntry.digest) + (CachePack.paddedSize(cacheEntry.path) + 192L) + totalSize;
                    }

                    result = new CachePack(null, 0L, null, null, null, null, entries, totalSize);
                } else {
                    // A page holds at most 4096 ids, one per slot.
                    GenerationCache.require(count <= 4096);
                    StringBuilder prefixBuilder = new StringBuilder();
                    String root;
                    // 99 is 'c', which selects the cache/ root; any other first letter selects
                    // game/. For a key like "cfoo-1a" the prefix is "cache/foo/" and the page is
                    // 0x1a, which is 26.
                    if (key.charAt(0) == 99) {
                        root = "cache/";
                    } else {
                        root = "game/";
                    }

                    String prefix = prefixBuilder
                            .append(root)
                            .append(key.substring(1, dash))
                            .append("/")
                            .toString();

                    long page = GenerationCache.parseHex(
                            key,
                            dash + 1,
                            key.length()
                    );

                    // Pages above 2^51 - 1 are refused so that page * 4096 below cannot overflow a
                    // long.
                    GenerationCache.require(page <= 2251799813685247L);
                    // slots maps id - base to a 1-based entry number, with 0 meaning empty.
                    // checksums holds 96 bytes and sizes holds three ints per entry, both in parse
                    // order.
                    short[] slots = new short[4096];
                    byte[] checksums = new byte[count * 96];
                    int[] sizes = new int[count * 3];
                    String[] digests = new String[count];
                    JsonReader cursor = new JsonReader(data);
                    cursor.expect('{');
                    int schemaSeen = 0;
                    boolean entriesSeen = false;
                    int entryCount = 0;

                    // A streaming parse of a single object whose only allowed properties are
                    // schema, which must be 1, and entries. Each may appear at most once, in
                    // either order.
                    while (!cursor.tryConsume('}')) {
                        String property = cursor.readString();
                        cursor.expect(':');
                        if ("schema".equals(property)) {
                            GenerationCache.require(schemaSeen == 0 && cursor.readInt() == 1);
                            schemaSeen = 1;
                        } else {
                            if (!"entries".equals(property)) {
                                throw new IOException("unknown generation shard property");
                            }

                            GenerationCache.require(!entriesSeen);
                            cursor.expect('[');
                            if (!cursor.tryConsume(']')) {
                                while (true) {
                                    GenerationCache.require(entryCount < count);
                                    cursor.expect('[');
                                    // Each entry is an array of path, encoded hex, encoded size,
                                    // decoded hex, decoded size, raw hex, raw size, digest and one
                                    // ignored trailing field, the same order CacheEntry2 reads
                                    // from JSON.
                                    String path = cursor.readString();
                                    cursor.expect(',');
                                    GenerationCache.require(path.startsWith(prefix));
                                    // the numeric part must not have a leading zero
                                    GenerationCache.require(
                                            path.length() == prefix.length() + 1 || path.charAt(prefix.length()) != '0'
                                    );
                                    long id = GenerationCache.parseDecimal(
                                            path,
                                            prefix.length(),
                                            path.length()
                                    );

                                    // With page 26 the base is 106496, so path "cache/foo/106500"
                                    // lands in slot 4; ids outside the page are rejected.
                                    long base = page * 4096L;
                                    GenerationCache.require(id >= base && id - base < 4096L);
                                    int slot = (int) (id - base);
                                    // A second entry for the same id is rejected.
                                    GenerationCache.require(slots[slot] == 0);
                                    slots[slot] = (short) (entryCount + 1);
                                    int checksumOffset = entryCount * 96;
                                    // The three hex fields fill offsets 0, 32 and 64 of this
                                    // entry's 96-byte record, matching CacheEntry2's checksum
                                    // layout.
                                    cursor.readBytes(checksumOffset, checksums);
                                    cursor.expect(',');
                                    int sizeOffset = entryCount * 3;
                                    sizes[sizeOffset] = cursor.readInt();
                                    cursor.expect(',');
                                    cursor.readBytes(checksumOffset + 32, checksums);
                                    cursor.expect(',');
                                    sizes[sizeOffset + 1] = cursor.readInt();
                                    cursor.expect(',');
                                    cursor.readBytes(checksumOffset + 64, checksums);
                                    cursor.expect(',');
                                    sizes[sizeOffset + 2] = cursor.readInt();
                                    cursor.expect(',');
                                    String digest = cursor.readString();
                                    GenerationCache.require(CacheEntry2.isValidChecksum(digest));
                                    // Empty digests are kept as null, so they add nothing to
                                    // totalSize below.
                                    if (digest.isEmpty()) {
                                        digest = null;
                                    }

                                    digests[entryCount] = digest;
                                    cursor.expect(',');
                                    cursor.skipWhitespace();
                                    // the trailing field may be either a string or a number
                                    if (cursor.pos < cursor.buffer.length
                                            && cursor.buffer[cursor.pos] == 34) {
                                        cursor.readString();
                                    } else {
                                        cursor.readInt();
                                    }

                                    cursor.expect(']');
                                    int encodedSize = sizes[sizeOffset];
                                    // These are the size bounds CacheEntry2's JSON constructor
                                    // applies: at least 13 encoded bytes, encoded and decoded
                                    // sizes at most 64 MiB, and a non-negative raw size.
                                    GenerationCache.require(
                                            encodedSize >= 13
                                                    && encodedSize <= 67108864
                                                    && sizes[sizeOffset + 1] >= 0
                                                    && sizes[sizeOffset + 1] <= 67108864
                                                    && sizes[sizeOffset + 2] >= 0
                                    );
                                    entryCount++;
                                    if (cursor.tryConsume(']')) {
                                        break;
                                    }

                                    cursor.expect(',');
                                }
                            }

                            entriesSeen = true;
                        }

                        if (cursor.tryConsume('}')) {
                            break;
                        }

                        cursor.expect(',');
                    }

                    cursor.skipWhitespace();
                    // Trailing bytes after the object, a missing property or a count mismatch all
                    // reject the shard.
                    GenerationCache.require(cursor.pos == cursor.buffer.length);
                    GenerationCache.require(schemaSeen != 0 && entriesSeen && entryCount == count);
                    // The estimate counts 8 bytes per entry, 4 per size int, 2 per slot, the
                    // padded prefix plus 256, and the checksum bytes; non-null digests are added
                    // next.
                    long totalSize = count * 8L
                            + ((long) sizes.length * 4L
                            + (4096 * 2L + (CachePack.paddedSize(prefix) + 256L) + checksums.length));

                    for (int index = 0; index < count; index++) {
                        String digest = digests[index];
                        if (digest != null) {
                            totalSize = CachePack.paddedSize(digest) + totalSize;
                        }
                    }

                    result = new CachePack(prefix, page * 4096L, slots, checksums, sizes, digests, null, totalSize);
                }

                if (result.pageIndices != null) {
                    synchronized (cache) {
                    }
                }
            }

            // Only results with pageIndices are written back. Bytes from the compact blob are
            // stored as they are; otherwise the pack serializes itself. A pack read from disk
            // never reaches this block.
            if (result.pageIndices != null) {
                try {
                    if (compactBytes == null) {
                        compactBytes = result.write(entry, key);
                    }

                    GenerationCache.writeAtomically(file, compactBytes);
                } catch (IOException e) {
                    // the shard stays usable without its on-disk copy
                }
            }
        }

        // The swap and the size update happen under the cache lock so concurrent loads do not
        // interleave their totalBytes changes. For example, replacing a 3000-byte pack with a
        // 5000-byte one raises a total of 20000 to 22000.
        synchronized (cache) {
            CachePack previous = (CachePack) cache.shardCache.put(key, result);
            long before = cache.totalBytes;
            long previousSize;
            if (previous == null) {
                previousSize = 0L;
            } else {
                previousSize = previous.totalSize;
            }

            cache.totalBytes = result.totalSize - previousSize + before;
            // The budget is 8 MiB once SeasonHelper.isReady() is true, and 16 MiB before that.
            long limit = (SeasonHelper.isReady() ? 8L : 16L) * 1048576L;
            cache.evict(key);
            // If the total is still over budget after evict, the new pack itself is removed and
            // its size taken back before require(false) rejects the load.
            if (cache.totalBytes > limit) {
                cache.shardCache.remove(key);
                cache.totalBytes -= result.totalSize;
                GenerationCache.require(false);
            }
        }

        return result;
    }
}
