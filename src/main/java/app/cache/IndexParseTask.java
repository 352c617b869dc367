/*
 * Fetches an index blob, parses it as JSON, checks each dependency against the sorted atlas ids
 * and builds an insertion-ordered map of its model entries. If the cache generation still matches,
 * it publishes the models, the dependency keys, an iterator over the models and a zero cursor
 * under the same key. It then evicts indexes in the map's iteration order to stay within a byte
 * estimate and a count limit. The loading marker for the key is cleared whether parsing succeeds
 * or fails, as long as the generation has not moved on.
 */
package app.cache;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import app.buffer.JsonNode;

public final class IndexParseTask
implements Runnable {
    public final DiskCache cache;
    public final ManifestEntry manifest;
    public final int generation;
    public final AtlasIndex index;
    public final int key;

    public IndexParseTask(DiskCache diskCache, ManifestEntry manifestEntry, int generation, AtlasIndex atlasIndex, int key) {
        this.cache = diskCache;
        this.manifest = manifestEntry;
        this.generation = generation;
        this.index = atlasIndex;
        this.key = key;
    }

    @Override
    public void run() {
        try {
            JsonNode jsonNode = CacheManager.parseJson(this.cache.fetchBlob(this.manifest, this.generation, false));
            LinkedHashMap<String, ManifestEntry> models = new LinkedHashMap<String, ManifestEntry>();
            JsonNode dependencies = jsonNode.field("dependencies");
            long[] dependencyKeys = new long[dependencies == null ? 0 : dependencies.size];
            CacheManager.requireValid(dependencyKeys.length <= 32768);
            if (dependencies != null) {
                int i = 0;
                for (JsonNode child = dependencies.child; child != null; child = child.next) {
                    String dependency = child.asString();
                    // A dependency is a group digit 0, 1, 2, 4 or 5, a slash, and a number of at
                    // most nine digits without leading zeros, so it fits an int: "4/123" passes,
                    // but "3/1" and "4/012" do not.
                    CacheManager.requireValid(dependency.matches("[01245]/(0|[1-9][0-9]{0,8})"));
                    String[] parts = dependency.split("/");
                    long dependencyKey = CacheManager.packKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                    // The binary search relies on index.ids being sorted ascending, and every
                    // dependency must appear there.
                    CacheManager.requireValid(Arrays.binarySearch(this.index.ids, dependencyKey) >= 0);
                    dependencyKeys[i++] = dependencyKey;
                }
            }
            JsonNode modelsNode = jsonNode.field("models");
            if (modelsNode != null) {
                for (JsonNode child = modelsNode.child; child != null; child = child.next) {
                    ManifestEntry manifestEntry = new ManifestEntry(child);
                    CacheManager.requireValid(manifestEntry.kind.equals("model"));
                    models.put(child.name, manifestEntry);
                }
            }
            synchronized (this.cache) {
                if (this.generation == this.cache.generation) {
                    this.cache.models.put(this.key, models);
                    this.cache.lengths.put(this.key, dependencyKeys);
                    this.cache.iterators.put(this.key, models.entrySet().iterator());
                    this.cache.cursors.put(this.key, 0);
                    // The estimate starts from the atlas size and adds, for each stored index, 8
                    // bytes per dependency key, its map size and 128 bytes. For example, 10 keys
                    // with a 1000-byte map add 1208.
                    long estimate = this.index.totalBytes;
                    for (Map.Entry<Integer, Map<String, ManifestEntry>> entry : this.cache.models.entrySet()) {
                        long w = DiskCache.mapBytes(entry.getValue());
                        estimate += this.cache.lengths.get(entry.getKey()).length * 8L + w + 128L;
                    }
                    // evict the oldest indexes until under the byte and count limits
                    while ((estimate > 0x800000L || this.cache.models.size() > 32) && !this.cache.models.isEmpty()) {
                        // The first key in iteration order goes first; this can reach the index
                        // just stored once all earlier ones are gone.
                        Integer oldest = this.cache.models.keySet().iterator().next();
                        estimate -= DiskCache.mapBytes(this.cache.models.remove(oldest)) + this.cache.lengths.remove(oldest).length * 8L + 128L;
                        this.cache.iterators.remove(oldest);
                        this.cache.cursors.remove(oldest);
                    }
                }
            }
        }
        catch (Exception exception) {
            // a malformed index is dropped; the loading marker is cleared below
        }
        finally {
            // This runs after success or failure, so a dropped index does not stay marked as
            // loading for this generation.
            synchronized (this.cache) {
                if (this.generation == this.cache.generation) {
                    this.cache.loading.remove(this.key);
                }
            }
        }
    }
}
