/*
 * Loads one manifest entry's blob into a cache slot while reserving bits for its dependencies in
 * the cache's shared bit set. The work runs in three phases. First it sizes each dependency the
 * manager has not cached, and under the lock it collects those whose bit is clear. Then it
 * re-checks generation, slot and pins under the lock and sets those bits. Last it reads or fetches
 * the data, decodes a model for "m:" keys, and under the lock either stores the result or marks
 * the slot ready and releases the bits.
 */
package app.cache;

import app.client.Model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public final class CacheLoadTask
implements Runnable {
    public final DiskCache cache;
    public final ManifestEntry manifest;
    public final AtlasIndex index;
    public final int generation;
    public final CacheEntry slot;
    public final String key;

    public CacheLoadTask(DiskCache diskCache, ManifestEntry manifestEntry, AtlasIndex atlasIndex, int generation, CacheEntry cacheEntry, String key) {
        this.cache = diskCache;
        this.manifest = manifestEntry;
        this.index = atlasIndex;
        this.generation = generation;
        this.slot = cacheEntry;
        this.key = key;
    }

    @Override
    public void run() {
        byte[] data;
        Model model;
        ArrayList<Long> claimed = new ArrayList<Long>();
        boolean bitsSet = false;
        try {
            long claimedBytes = 0L;
            for (String dependency : this.manifest.dependencies) {
                String[] parts = dependency.split("/");
                int group = Integer.parseInt(parts[0]);
                int number = Integer.parseInt(parts[1]);
                long dependencyKey = CacheManager.packKey(group, number);
                // Groups 0 and 5 are looked up by the same number and other groups by one less:
                // "5/10" checks (5, 10), while "2/10" checks (2, 9).
                int cachedNumber = group == 0 || group == 5 ? number : number - 1;
                if (this.cache.manager.hasCached(group, cachedNumber)) continue;
                int record = Arrays.binarySearch(this.index.ids, dependencyKey);
                CacheManager.requireValid(record >= 0);
                String blobPath = "cache/" + dependency;
                // Index sizes are clamped to Integer.MAX_VALUE before narrowing to int. A backend
                // entry for the blob path overrides this with its encoded size.
                int size = (int)Math.min(Integer.MAX_VALUE, this.index.sizes[record]);
                GenerationCache backend = LegacyCache.backend;
                CacheEntry2 backendEntry = backend == null ? null : backend.peek(blobPath);
                if (backendEntry != null) {
                    size = backendEntry.encodedSize;
                }
                synchronized (this.cache) {
                    // This is rechecked for every dependency, so a generation change, a slot
                    // becoming ready or a newly pinned key is seen before anything is claimed.
                    CacheManager.requireValid(this.generation == this.cache.generation && !this.slot.ready && !this.cache.pinned.contains(dependencyKey));
                    int bit = Arrays.binarySearch(this.index.ids, dependencyKey);
                    // Only dependencies whose bit is still clear are recorded and summed into claimedBytes.
                    if (!this.cache.bits.get(bit)) {
                        claimedBytes += size;
                        claimed.add(dependencyKey);
                    }
                }
            }
            // A null result counts as not cached, and the blob is then fetched only after the bits
            // are reserved.
            data = this.cache.readCached(this.manifest);
            boolean cached = data != null;
            synchronized (this.cache) {
                CacheManager.requireValid(this.generation == this.cache.generation && !this.slot.ready);
                for (String dependency : this.manifest.dependencies) {
                    String[] parts = dependency.split("/");
                    CacheManager.requireValid(!this.cache.pinned.contains(CacheManager.packKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]))));
                }
                // Claimed bits must still be clear, because they may have been set between the two
                // locked sections.
                for (long dependencyKey : claimed) {
                    CacheManager.requireValid(!this.cache.bits.get(Arrays.binarySearch(this.index.ids, dependencyKey)));
                }
                // Unless the data was cached, at least one bit must be claimed. A realtime slot
                // also needs claimedBytes of at least compressedBytes: with 1000 claimed against
                // 1500 compressed a realtime load is refused, while 2000 claimed, or a
                // non-realtime slot, passes.
                CacheManager.requireValid(cached || !(claimed.isEmpty() || this.slot.value.realtime && claimedBytes < this.manifest.compressedBytes));
                for (long dependencyKey : claimed) {
                    this.cache.bits.set(Arrays.binarySearch(this.index.ids, dependencyKey));
                }
            }
            // From here on the claimed bits were set by this task, so only past this point does
            // the failure path clear them.
            bitsSet = true;
            if (!cached) {
                data = this.cache.fetchBlob(this.manifest, this.generation, this.slot.value.realtime);
            }
            if (this.key.startsWith("m:")) {
                model = Model.decode(data);
            } else {
                model = null;
            }
        }
        catch (Exception exception) {
            // a failed load marks the slot complete below without data
            data = null;
            model = null;
        }
        synchronized (this.cache) {
            // Results apply only if the generation is unchanged and the key still maps to this
            // exact slot; otherwise nothing is written.
            if (this.generation == this.cache.generation && this.cache.entries.get(this.key) == this.slot) {
                if (!this.slot.ready && data != null) {
                    this.slot.data = data;
                    this.slot.source = model;
                    this.slot.size = data.length + (model == null ? 0L : model.byteSize());
                    // Slots up to 8 MiB are kept. The loop walks entries in map order, skipping
                    // this slot and entries still loading (no data and not ready). It removes the
                    // others until the total is at most 8 MiB and there are at most 4096 entries,
                    // or the entries run out.
                    if (this.slot.size <= 0x800000L) {
                        this.cache.totalBytes += this.slot.size;
                        Iterator<Map.Entry<String, CacheEntry>> iterator = this.cache.entries.entrySet().iterator();
                        while ((this.cache.totalBytes > 0x800000L || this.cache.entries.size() > 4096) && iterator.hasNext()) {
                            CacheEntry cacheEntry = iterator.next().getValue();
                            if (cacheEntry == this.slot) continue;
                            if (cacheEntry.data != null || cacheEntry.ready) {
                                if (cacheEntry.data != null) {
                                    this.cache.totalBytes -= cacheEntry.size;
                                }
                                iterator.remove();
                            }
                        }
                    } else {
                        // An oversized result is dropped: the slot is marked ready with no data
                        // and its claimed bits are released.
                        this.slot.data = null;
                        this.slot.source = null;
                        this.slot.size = 0L;
                        this.slot.ready = true;
                        for (Long dependencyKey : claimed) {
                            this.cache.bits.clear(Arrays.binarySearch(this.index.ids, dependencyKey));
                        }
                    }
                } else {
                    this.slot.ready = true;
                    if (bitsSet) {
                        for (Long dependencyKey : claimed) {
                            this.cache.bits.clear(Arrays.binarySearch(this.index.ids, dependencyKey));
                        }
                    }
                }
            }
        }
    }
}
