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

    public IndexParseTask(DiskCache diskCache, ManifestEntry manifestEntry, int n, AtlasIndex atlasIndex, int n2) {
        this.cache = diskCache;
        this.manifest = manifestEntry;
        this.generation = n;
        this.index = atlasIndex;
        this.key = n2;
    }

    @Override
    public void run() {
        try {
            // Index blobs are always fetched with realtime false.
            JsonNode jsonNode = CacheManager.parseJson(this.cache.fetchBlob(this.manifest, this.generation, false));
            LinkedHashMap<String, ManifestEntry> linkedHashMap = new LinkedHashMap<String, ManifestEntry>();
            JsonNode jsonNode2 = jsonNode.field("dependencies");
            long[] lArray = new long[jsonNode2 == null ? 0 : jsonNode2.size];
            // At most 32768 dependencies per index.
            CacheManager.requireValid(lArray.length <= 32768);
            if (jsonNode2 != null) {
                int i = 0;
                for (JsonNode child = jsonNode2.child; child != null; child = child.next) {
                    String string = child.asString();
                    // Group 0, 1, 2, 4 or 5, then a number with no leading zeros and at most nine
                    // digits, so it fits an int.
                    CacheManager.requireValid(string.matches("[01245]/(0|[1-9][0-9]{0,8})"));
                    String[] stringArray = string.split("/");
                    long l = CacheManager.packKey(Integer.parseInt(stringArray[0]), Integer.parseInt(stringArray[1]));
                    // Every dependency must already be in the atlas index.
                    CacheManager.requireValid(Arrays.binarySearch(this.index.ids, l) >= 0);
                    lArray[i++] = l;
                }
            }
            JsonNode jsonNode3 = jsonNode.field("models");
            if (jsonNode3 != null) {
                for (JsonNode child = jsonNode3.child; child != null; child = child.next) {
                    ManifestEntry manifestEntry = new ManifestEntry(child);
                    CacheManager.requireValid(manifestEntry.kind.equals("model"));
                    linkedHashMap.put(child.name, manifestEntry);
                }
            }
            synchronized (this.cache) {
                // Results parsed for an older generation are discarded.
                if (this.generation == this.cache.generation) {
                    this.cache.models.put(this.key, linkedHashMap);
                    this.cache.lengths.put(this.key, lArray);
                    this.cache.iterators.put(this.key, linkedHashMap.entrySet().iterator());
                    this.cache.cursors.put(this.key, 0);
                    // Estimate is the atlas size plus, per index, 8 bytes per dependency, its map
                    // size and 128; 100 dependencies add 928 plus the map.
                    long l = this.index.totalBytes;
                    for (Map.Entry<Integer, Map<String, ManifestEntry>> entry : this.cache.models.entrySet()) {
                        long w = DiskCache.mapBytes(entry.getValue());
                        l += this.cache.lengths.get(entry.getKey()).length * 8L + w + 128L;
                    }
                    // evict the oldest indexes until under the byte and count limits
                    while ((l > 0x800000L || this.cache.models.size() > 32) && !this.cache.models.isEmpty()) {
                        // This may remove the index just inserted if it alone exceeds the limits.
                        Integer n = this.cache.models.keySet().iterator().next();
                        l -= DiskCache.mapBytes(this.cache.models.remove(n)) + this.cache.lengths.remove(n).length * 8L + 128L;
                        this.cache.iterators.remove(n);
                        this.cache.cursors.remove(n);
                    }
                }
            }
        }
        catch (Exception exception) {
            // a malformed index is dropped; the loading marker is cleared below
        }
        finally {
            // Runs on success and failure so the key never stays marked as loading, but only
            // within the same generation.
            synchronized (this.cache) {
                if (this.generation == this.cache.generation) {
                    this.cache.loading.remove(this.key);
                }
            }
        }
    }
}
