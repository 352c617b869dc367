package app.cache;

import app.client.Model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads one cache entry and its dependencies, claiming dependency bits so two loads never fetch
 * the same dependency at once.
 */
public final class CacheLoadTask
implements Runnable {
    public final DiskCache cache;
    public final ManifestEntry manifest;
    public final AtlasIndex index;
    public final int generation;
    public final CacheEntry slot;
    public final String key;

    public CacheLoadTask(DiskCache diskCache, ManifestEntry manifestEntry, AtlasIndex atlasIndex, int n, CacheEntry cacheEntry, String string) {
        this.cache = diskCache;
        this.manifest = manifestEntry;
        this.index = atlasIndex;
        this.generation = n;
        this.slot = cacheEntry;
        this.key = string;
    }

    @Override
    public void run() {
        byte[] byArray;
        Model model;
        ArrayList<Long> arrayList = new ArrayList<Long>();
        boolean bl2 = false;
        try {
            long l = 0L;
            for (String string : this.manifest.dependencies) {
                String[] stringArray = string.split("/");
                int s = Integer.parseInt(stringArray[0]);
                int s2 = Integer.parseInt(stringArray[1]);
                long l2 = CacheManager.packKey(s, s2);
                // Groups 0 and 5 check the cache with the number as given; every other group
                // checks with the number minus one.
                int s3 = s == 0 || s == 5 ? s2 : s2 - 1;
                if (this.cache.manager.hasCached(s, s3)) continue;
                long l3 = CacheManager.packKey(s, s2);
                int n = Arrays.binarySearch(this.index.ids, l3);
                CacheManager.requireValid(n >= 0);
                String string2 = "cache/" + string;
                // Clamped to int range, so an indexed size of 3,000,000,000 counts as
                // 2,147,483,647.
                int n2 = (int)Math.min(Integer.MAX_VALUE, this.index.sizes[n]);
                GenerationCache gzFile = LegacyCache.backend;
                // A backend entry's encoded size replaces the indexed size.
                CacheEntry2 cacheEntry2 = gzFile == null ? null : gzFile.peek(string2);
                if (cacheEntry2 != null) {
                    n2 = cacheEntry2.encodedSize;
                }
                synchronized (this.cache) {
                    CacheManager.requireValid(this.generation == this.cache.generation && !this.slot.ready && !this.cache.pinned.contains(l2));
                    int n3 = Arrays.binarySearch(this.index.ids, l2);
                    // Only dependencies whose bit is still clear are recorded and summed into l.
                    if (!this.cache.bits.get(n3)) {
                        l += n2;
                        arrayList.add(l2);
                    }
                }
            }
            // Read outside the lock, so the checks below are repeated under it before any bit is
            // set.
            byArray = this.cache.readCached(this.manifest);
            boolean bl = byArray != null;
            synchronized (this.cache) {
                CacheManager.requireValid(this.generation == this.cache.generation && !this.slot.ready);
                for (String string : this.manifest.dependencies) {
                    String[] stringArray = string.split("/");
                    CacheManager.requireValid(!this.cache.pinned.contains(CacheManager.packKey(Integer.parseInt(stringArray[0]), Integer.parseInt(stringArray[1]))));
                }
                for (long l4 : arrayList) {
                    CacheManager.requireValid(!this.cache.bits.get(Arrays.binarySearch(this.index.ids, l4)));
                }
                // Without a cached copy, the load goes on only if some dependency was claimed and,
                // for realtime owners, the claimed bytes reach compressedBytes.
                CacheManager.requireValid(bl || !(arrayList.isEmpty() || this.slot.value.realtime && l < this.manifest.compressedBytes));
                for (long l4 : arrayList) {
                    this.cache.bits.set(Arrays.binarySearch(this.index.ids, l4));
                }
            }
            // From here the bits are set, so a failure must clear them again.
            bl2 = true;
            if (!bl) {
                byArray = this.cache.fetchBlob(this.manifest, this.generation, this.slot.value.realtime);
            }
            if (this.key.startsWith("m:")) {
                model = Model.decode(byArray);
            } else {
                model = null;
            }
        }
        catch (Exception exception) {
            // a failed load marks the slot complete below without data
            byArray = null;
            model = null;
        }
        synchronized (this.cache) {
            // A result from an older generation, or for a slot no longer mapped to this key, is
            // dropped.
            if (this.generation == this.cache.generation && this.cache.entries.get(this.key) == this.slot) {
                if (!this.slot.ready && byArray != null) {
                    this.slot.data = byArray;
                    this.slot.source = model;
                    // Cost is data plus decoded model, e.g. 1000 bytes plus a 500-byte model gives
                    // 1500.
                    this.slot.size = byArray.length + (model == null ? 0L : model.byteSize());
                    // Entries over 8 MiB (8,388,608 bytes) are not kept; the slot completes empty
                    // and its claims are released.
                    if (this.slot.size <= 0x800000L) {
                        this.cache.totalBytes += this.slot.size;
                        Iterator<Map.Entry<String, CacheEntry>> iterator = this.cache.entries.entrySet().iterator();
                        // Evicts in map order until within 8 MiB and 4096 entries, skipping this
                        // slot and entries still loading.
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
                        this.slot.data = null;
                        this.slot.source = null;
                        this.slot.size = 0L;
                        this.slot.ready = true;
                        for (Long l : arrayList) {
                            this.cache.bits.clear(Arrays.binarySearch(this.index.ids, l));
                        }
                    }
                } else {
                    // Failed or already-complete loads still complete the slot; bits are released
                    // only if they were claimed.
                    this.slot.ready = true;
                    if (bl2) {
                        for (Long l : arrayList) {
                            this.cache.bits.clear(Arrays.binarySearch(this.index.ids, l));
                        }
                    }
                }
            }
        }
    }
}
