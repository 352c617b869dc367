/*
 * Keyed cache whose mode is fixed at construction. Without a CachePolicy it is a HashMap bounded
 * by entry count: put lets it overshoot to sizeLimit, then trimTo removes entries in
 * EntryOrderComparator order, and trimByCount trims periodically against a clock value. With a
 * policy it is an access-ordered LinkedHashMap bounded by both count and total weight, where
 * evictTo removes from the least recently used end and counters record hits, misses, evictions and
 * rejections. put, get, clear, setMaxWeight, growThreshold and getStats synchronize on the
 * instance.
 */
package app.journal;

import app.launcher.CachePolicy;
import app.render2.PackedIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache with an optional weight budget; with a policy it keeps entries in
 * access order and evicts the least recently used ones first.
 */
public final class WeightedLruCache {
    public final int capacity;
    public final int sizeLimit;
    /**
     * Clock value from defaultCapacity that trimByCount must reach before it trims again.
     */
    public int cleanThreshold;

    public final HashMap map;
    public final CachePolicy policy;

    public long maxWeight;
    /**
     * Sum of the weights stored in the slots' lastUsed fields; only maintained in policy mode.
     */
    public long size;

    // Statistics (only collected when policy != null).
    public long hits;
    public long misses;
    public long evictions;
    public long rejections;

    public WeightedLruCache(final int maxEntries) {
        this(maxEntries, 0L, null);
    }

    public WeightedLruCache(final int maxEntries, final long maxWeightBytes, final CachePolicy weightPolicy) {
        this.capacity = maxEntries;
        this.policy = weightPolicy;
        this.maxWeight = Math.max(0L, maxWeightBytes);
        // Without a policy the map may exceed capacity by 15% before put trims; e.g. 100 entries
        // gives sizeLimit 115, trimmed back to 100.
        this.sizeLimit = weightPolicy == null ? (int) (maxEntries + maxEntries * 0.15F) : maxEntries;
        this.cleanThreshold = defaultCapacity() + 60;
        // The access-order flag makes each get move its entry to the end, so iteration starts at
        // the least recently used entry, which evictTo depends on.
        this.map = weightPolicy == null ? new HashMap() : new LinkedHashMap(16, 0.75F, true);
    }

    /**
     * Returns the larger of two GameClient counters; slots record it as their priority and the
     * trim thresholds are measured in it.
     */
    public static int defaultCapacity() {
        return Math.max(GameClient.tickCount, GameClient.frameTick);
    }

    public final synchronized void put(final Object key, final Object value) {
        if (policy != null) {
            long entrySize;
            // Weight of the new value: type 1 asks the ModelData for its estimate, any other type
            // treats it as a PackedIndex. Example: 1000 data bytes, 10 entries and 5 group ids
            // give 160 + 1000 + 80 + 20 = 1260.
            if (policy.type == 1) {
                entrySize = ((ModelData) value).estimateMemoryBytes();
            } else {
                final PackedIndex packedIndex = (PackedIndex) value;
                entrySize = 160L + packedIndex.data.length + packedIndex.entries.length * 8L + packedIndex.groupIds.length * 4L;
            }
            entrySize = Math.max(1L, entrySize);

            // Removing any existing entry first releases its weight and makes the re-put land at
            // the most recent end; if the put is then refused, the old value stays removed.
            final CacheSlot replacedSlot = (CacheSlot) map.remove(key);
            if (replacedSlot != null) {
                size -= replacedSlot.lastUsed;
            }

            // Values heavier than the whole budget, or a zero capacity, are counted and refused
            // instead of emptying the cache.
            if (entrySize > maxWeight || capacity <= 0) {
                rejections++;
                return;
            }
            evictTo(maxWeight - entrySize, capacity - 1);
            final CacheSlot slot = new CacheSlot(defaultCapacity(), value);
            // In this mode the slot's lastUsed field holds the entry's weight, which size and
            // evictTo subtract on removal.
            slot.lastUsed = entrySize;
            map.put(key, slot);
            size += entrySize;
            return;
        }

        map.put(key, new CacheSlot(defaultCapacity(), value));
        if (map.size() > sizeLimit) {
            trimTo(capacity);
        }
    }

    public final synchronized void clear() {
        map.clear();
        size = 0L;
    }

    public final synchronized void growThreshold() {
        trimByCount();
        // Math.max(0, 10) is 10, so the next periodic trim may come ten clock units later rather
        // than the 60 used elsewhere.
        cleanThreshold = defaultCapacity() + Math.max(0, 10);
    }

    public final synchronized Object get(final Object key) {
        final CacheSlot slot = (CacheSlot) map.get(key);
        if (slot == null) {
            if (policy != null) {
                misses++;
            }
            return null;
        }
        if (policy != null) {
            hits++;
        }
        slot.priority = defaultCapacity();
        return slot.value;
    }

    public final synchronized void setMaxWeight(final long maxWeightBytes) {
        if (policy == null) {
            return;
        }
        maxWeight = Math.max(0L, maxWeightBytes);
        // Shrinking the budget evicts at once; a negative value becomes 0, which empties the cache
        // since every weight is at least 1.
        evictTo(maxWeight, capacity);
    }

    public final void trimByCount() {
        if (policy != null) {
            return;
        }
        final int priority = defaultCapacity();
        // Trims only when the map is at least at capacity and the clock has reached
        // cleanThreshold; it then cuts to 87.5% of capacity, e.g. 100 to 87, and moves the
        // threshold 60 units ahead.
        if (map.size() < capacity || priority < cleanThreshold) {
            return;
        }
        cleanThreshold = priority + 60;
        trimTo(Math.max(0, (int) (capacity * 0.875F)));
    }

    public final void trimTo(final int target) {
        final int amountToRemove = map.size() - target;
        if (amountToRemove <= 0) {
            return;
        }
        // Sorts a snapshot, so removing from the map does not disturb the list being walked.
        final ArrayList sortedEntries = new ArrayList(map.entrySet());
        sortedEntries.sort(new EntryOrderComparator());
        for (int index = 0; index < amountToRemove && index < sortedEntries.size(); index++) {
            map.remove(((Map.Entry) sortedEntries.get(index)).getKey());
        }
    }

    public final void evictTo(final long weightLimit, final int countLimit) {
        final Iterator iterator = map.values().iterator();
        // Stops once both limits hold or nothing is left; each removed slot's weight comes off
        // size.
        while ((map.size() > countLimit || size > weightLimit) && iterator.hasNext()) {
            size -= ((CacheSlot) iterator.next()).lastUsed;
            iterator.remove();
            evictions++;
        }
    }

    /**
     * Returns [entries, size, maxWeight, hits, misses, evictions, rejections].
     */
    public final synchronized long[] getStats() {
        return new long[] {map.size(), size, maxWeight, hits, misses, evictions, rejections};
    }
}
