/*
 * Caches values by numeric id in one of two modes, chosen by whether a CacheSpec is given. Without
 * one it is a count-bounded HashMap: put lets the size overshoot by 15 percent before evicting by
 * oldest lastAccess, and trimIfNeeded shrinks a full map to seven-eighths once nextTrimTime has
 * passed. With one it is an access-ordered map bounded by entry count and by estimated byte
 * weight. In that mode it evicts from the least recently used end and counts hits, misses,
 * evictions and rejections for getStats.
 */
package app.client;

import app.config.CacheSpec;
import app.render.RunIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelCache {

    /**
     * Ticks are the larger of two frame counters; lastAccess and trim deadlines are both measured
     * in them.
     */
    public static int cacheTime() {
        return Math.max(GameClient.frameTickA, GameClient.frameTickB);
    }
    public long maxWeight;
    public long usedWeight;
    public long hits;
    public long misses;
    public long evictions;
    public long rejections;

    public final int evictThreshold;

    public final int maxEntries;
    public final CacheSpec policy;

    public final HashMap entries;

    public int nextTrimTime;

    public ModelCache(int size) {
        this(size, 0L, null);
    }

    public ModelCache(int maxEntries, long maxWeightBytes, CacheSpec policy) {
        this.maxEntries = maxEntries;
        this.policy = policy;
        this.maxWeight = Math.max(0L, maxWeightBytes);
        // Only the unweighted mode overshoots. For example, maxEntries 1000 gives (int)(150 +
        // 1000) = 1150, and put then evicts back down to 1000.
        this.evictThreshold = policy == null ? (int) (0.15F * maxEntries + maxEntries) : maxEntries;
        this.nextTrimTime = cacheTime() + 60;
        // The three-argument LinkedHashMap keeps access order, so get and put move an entry to the
        // end. evictUntil iterates from the start and so drops the least recently used entry
        // first.
        this.entries = policy == null ? new HashMap() : new LinkedHashMap(16, 0.75F, true);
    }

    public final synchronized void runMaintenance() {
        trimIfNeeded();
        // This replaces the 60-tick deadline that trimIfNeeded may just have set, so the next trim
        // check can come 10 ticks later.
        nextTrimTime = cacheTime() + Math.max(0, 10);
    }

    public final synchronized Object get(Number id) {
        CacheEntry entry = (CacheEntry) entries.get(id);
        if (entry == null) {
            // Hit and miss counts are kept only in the weighted mode.
            if (policy != null) ++misses;
            return null;
        }
        if (policy != null) ++hits;
        entry.lastAccess = cacheTime();
        return entry.value;
    }

    public final synchronized void clear() {
        entries.clear();
        // The statistics counters are left unchanged.
        usedWeight = 0L;
    }

    public final synchronized void setMaxWeight(long weightBytes) {
        // Weight limits apply only in the weighted mode, and lowering the limit evicts at once.
        if (policy == null) return;
        maxWeight = Math.max(0L, weightBytes);
        evictUntil(maxWeight, maxEntries);
    }

    public final synchronized void put(Number id, Object value) {
        if (policy != null) {
            long weight = estimate(value);
            // Removing the id first and subtracting its old size keeps usedWeight from counting a
            // replaced id twice. A rejected value leaves the id absent; the old value is not
            // restored.
            CacheEntry old = (CacheEntry) entries.remove(id);
            if (old != null) {
                usedWeight -= old.size;
            }
            if (weight > maxWeight || maxEntries <= 0) {
                ++rejections;
                return;
            }
            // Makes room for the new value. For example, with maxWeight 1000, weight 200 and
            // usedWeight 900, it evicts until usedWeight is at most 800 and at most maxEntries - 1
            // entries remain.
            evictUntil(maxWeight - weight, maxEntries - 1);
            CacheEntry entry = new CacheEntry(cacheTime(), value);
            entry.size = weight;
            entries.put(id, entry);
            usedWeight += weight;
        } else {
            entries.put(id, new CacheEntry(cacheTime(), value));
            if (entries.size() > evictThreshold) {
                evictOldest(maxEntries);
            }
        }
    }

    public final void trimIfNeeded() {
        if (policy != null) return;
        int now = cacheTime();
        // Runs only when the map is at least full and the deadline has passed. For example,
        // maxEntries 1000 trims down to 875 entries.
        if (entries.size() >= maxEntries && now >= nextTrimTime) {
            nextTrimTime = now + 60;
            evictOldest(Math.max(0, (int) (maxEntries * 0.875F)));
        }
    }

    public final void evictOldest(int target) {
        // Copies the entries and sorts them by ascending lastAccess, so the first needsFree rows
        // are the oldest. For example, 1151 entries with target 1000 lose the 151 oldest. The sort
        // is stable, so ties keep HashMap iteration order.
        int needsFree = entries.size() - target;
        if (needsFree <= 0) return;
        ArrayList rows = new ArrayList(entries.entrySet());
        rows.sort(new LastAccessComparator());
        for (int i = 0; i < needsFree && i < rows.size(); i++) {
            entries.remove(((Map.Entry) rows.get(i)).getKey());
        }
    }

    public final void evictUntil(long targetWeight, int targetEntries) {
        Iterator it = entries.values().iterator();
        // Stops once both limits hold or the map is empty. Each removal subtracts the entry's
        // stored size, so usedWeight stays the sum over the remaining entries.
        while ((entries.size() > targetEntries || usedWeight > targetWeight) && it.hasNext()) {
            CacheEntry entry = (CacheEntry) it.next();
            usedWeight -= entry.size;
            it.remove();
            ++evictions;
        }
    }

    private long estimate(Object value) {
        long bytes;
        // Kind 1 values must be Model and every other kind RunIndex, or the cast throws. For
        // example, a RunIndex with data length 1000, 10 entries and 5 unique keys gives 1000 + 160
        // + 80 + 20 = 1260.
        switch (policy.kind) {
            case 1:
                bytes = ((Model) value).sizeBytes();
                break;
            default:
                RunIndex base = (RunIndex) value;
                bytes = (long) base.data.length + 160L + (long) base.entries.length * 8L;
                bytes += (long) base.uniqueKeys.length * 4L;
        }
        // The floor of 1 keeps every stored weight positive.
        return Math.max(1L, bytes);
    }

    public final synchronized long[] getStats() {
        // The order is entry count, used weight, max weight, hits, misses, evictions, rejections.
        return new long[] { entries.size(), usedWeight, maxWeight, hits, misses, evictions, rejections };
    }
}
