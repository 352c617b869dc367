/*
 * One class with three unrelated uses, chosen by the constructor: an ISAAC generator seeded from
 * an int array, a size-bounded cache over a LinkedHashMap, and the validated result of parsing a
 * text listing page. All three share the same fields, so maxSize, size, hits, misses, storage and
 * memory mean different things in each variant. Each method works only on the variant it expects.
 * nextInt and generate need the generator's int arrays, while get, put and the cache form of
 * toString need the ClientHolder and SyncLock of variant 3.
 */
package app.game;

import app.collection.ClientHolder;
import app.listing.ListingEntry;
import app.sync.SyncLock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RandomCache {
    // 0 for the ISAAC generator, 3 for the LRU cache, otherwise as given (a parsed listing page uses 1).
    public final int variant;
    /**
     * Cache: the entry limit. Generator: the count of unread outputs left in storage. Listing
     * page: the list id.
     */
    public int maxSize;
    /**
     * Cache: the current entry count. Generator: an accumulator mixed on every step of generate.
     * Listing page: the page number.
     */
    public int size;
    /**
     * Cache: the count of successful lookups. Generator: the last output, carried into the next
     * call of generate. Listing page: the page count.
     */
    public int hits;
    /**
     * Cache: the count of failed lookups. Generator: a counter bumped once per generate call.
     * Listing page: the total number of entries.
     */
    public int misses;
    /**
     * Generator: 256 output words, which hold the seed until the first generate. Cache: the
     * ClientHolder whose map keeps the entries. Listing page: the title string.
     */
    public final Object storage;
    /**
     * Generator: the 256-word internal state. Cache: the SyncLock used as the monitor for every
     * map and counter update. Listing page: the ListingEntry array.
     */
    public final Object memory;

    /**
     * Stores the listing values without checks; parsePage is the path that validates them first.
     */
    public RandomCache(int listId, int page, int pageCount, int total, String title, Object[] entries, int variant) {
        this.variant = variant;
        this.maxSize = listId;
        this.size = page;
        this.hits = pageCount;
        this.misses = total;
        this.storage = title;
        this.memory = entries;
    }

    /**
     * A seed longer than 256 words makes System.arraycopy throw, and a shorter seed leaves the
     * remaining storage words at zero. size and hits start at zero.
     */
    public RandomCache(int[] seed) {
        this.variant = 0;
        this.misses = 0;
        this.memory = new int[256];
        // All eight mixing words start equal and are spread apart by the four warm-up rounds
        // below.
        int a = 504502448;
        int b = 504502448;
        int c = 504502448;
        int d = 504502448;
        int e = 504502448;
        int f = 504502448;
        int g = 504502448;
        int h = 504502448;
        this.storage = new int[256];
        System.arraycopy(seed, 0, this.storage, 0, seed.length);
        for (int rounds = 0; rounds < 4; ++rounds) {
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
        }
        // Each block of eight seed words is added into the mixers, mixed, and written to the same
        // block of memory, so later blocks depend on earlier ones.
        for (int rounds = 0; rounds < 256; rounds += 8) {
            a += ((int[]) this.storage)[rounds];
            b += ((int[]) this.storage)[rounds + 1];
            c += ((int[]) this.storage)[rounds + 2];
            d += ((int[]) this.storage)[rounds + 3];
            e += ((int[]) this.storage)[rounds + 4];
            f += ((int[]) this.storage)[rounds + 5];
            g += ((int[]) this.storage)[rounds + 6];
            h += ((int[]) this.storage)[rounds + 7];
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
            ((int[]) this.memory)[rounds] = a;
            ((int[]) this.memory)[rounds + 1] = b;
            ((int[]) this.memory)[rounds + 2] = c;
            ((int[]) this.memory)[rounds + 3] = d;
            ((int[]) this.memory)[rounds + 4] = e;
            ((int[]) this.memory)[rounds + 5] = f;
            ((int[]) this.memory)[rounds + 6] = g;
            ((int[]) this.memory)[rounds + 7] = h;
        }
        // Second pass over the freshly filled memory.
        for (int rounds = 0; rounds < 256; rounds += 8) {
            // Because the mixers carry over from the first pass, re-mixing memory lets every seed
            // word affect every state word, including the early blocks.
            a += ((int[]) this.memory)[rounds];
            b += ((int[]) this.memory)[rounds + 1];
            c += ((int[]) this.memory)[rounds + 2];
            d += ((int[]) this.memory)[rounds + 3];
            e += ((int[]) this.memory)[rounds + 4];
            f += ((int[]) this.memory)[rounds + 5];
            g += ((int[]) this.memory)[rounds + 6];
            h += ((int[]) this.memory)[rounds + 7];
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
            ((int[]) this.memory)[rounds] = a;
            ((int[]) this.memory)[rounds + 1] = b;
            ((int[]) this.memory)[rounds + 2] = c;
            ((int[]) this.memory)[rounds + 3] = d;
            ((int[]) this.memory)[rounds + 4] = e;
            ((int[]) this.memory)[rounds + 5] = f;
            ((int[]) this.memory)[rounds + 6] = g;
            ((int[]) this.memory)[rounds + 7] = h;
        }
        // generate fills storage with 256 outputs, and maxSize 256 makes nextInt hand them out
        // from index 255 down to 0.
        this.generate();
        this.maxSize = 256;
    }

    /**
     * Variant 3 cache: the map lives in a ClientHolder and a SyncLock(20) serves as the lock
     * object. A size of zero or less throws before any storage is created.
     */
    public RandomCache(int maxSize) {
        this.variant = 3;
        this.maxSize = maxSize;
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.storage = new ClientHolder();
        this.memory = new SyncLock(20);
    }

    // Parses a header "id|page|pageCount|total|title" followed by up to 20 records separated by U+001E.
    public static RandomCache parsePage(String text) {
        // Every validation failure and every number-format error returns null rather than
        // throwing.
        if (text == null || text.length() > 8000) {
            return null;
        }
        // The -1 limit keeps trailing empty strings, so a trailing separator counts as an extra
        // record and fails the count check.
        String[] records = text.split("\\u001E", -1);
        String[] header = records[0].split("\\|", -1);
        if (header.length != 5 || header[4].length() > 48 || records.length > 21) {
            return null;
        }
        try {
            int listId = Integer.parseInt(header[0]);
            int page = Integer.parseInt(header[1]);
            int pageCount = Integer.parseInt(header[2]);
            int total = Integer.parseInt(header[3]);
            // Example: total 45 requires pageCount (45+19)/20 = 3, and page 3 must carry min(20,
            // 45-40) = 5 records, so there are 6 pieces including the header. Total 0 requires
            // pageCount 1 and no records.
            if (listId < 1 || total < 0 || total > 65535 || page < 1 || page > pageCount
                    || pageCount != Math.max(1, (total + 19) / 20)
                    || records.length != Math.min(20, total - (page - 1) * 20) + 1) {
                return null;
            }
            int count = records.length - 1;
            ListingEntry[] entries = new ListingEntry[count];
            for (int i = 0; i < count; i++) {
                String[] fields = records[i + 1].split("\\|", -1);
                // Each record is id|value|three strings. The second and third strings must be 1 to
                // 96 characters long, and the last may be empty, up to 160 characters.
                if (fields.length != 5 || fields[2].isEmpty() || fields[3].isEmpty() || fields[2].length() > 96
                        || fields[3].length() > 96 || fields[4].length() > 160) {
                    return null;
                }
                int entryId = Integer.parseInt(fields[0]);
                int value = Integer.parseInt(fields[1]);
                // The id must be 1 to 65534 and the value 0 to 32767.
                if (entryId < 1 || entryId >= 65535 || value < 0 || value >= 32768) {
                    return null;
                }
                entries[i] = new ListingEntry(entryId, value, fields[2], fields[3], fields[4]);
            }
            return new RandomCache(listId, page, pageCount, total, header[4], entries, 1);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Object get(Object key) {
        Object value;
        // The lookup and the counter update share one lock, so the hit rate in toString matches
        // the lookups.
        synchronized (this.memory) {
            value = ((LinkedHashMap) ((ClientHolder) this.storage).map).get(key);
            if (value == null) {
                this.misses++;
                return null;
            }
            this.hits++;
        }
        return value;
    }

    public int nextInt() {
        // The post-decrement tests the old value. After seeding, reads take indices 255 down to 0.
        // The 257th read sees 0, refills storage and returns index 255 again.
        if (this.maxSize-- == 0) {
            this.generate();
            this.maxSize = 255;
        }
        return ((int[]) this.storage)[this.maxSize];
    }

    public void generate() {
        // The per-call counter is bumped and then added into the carried output before the 256
        // steps run.
        ++this.misses;
        this.hits += this.misses;
        for (int loop = 0; loop < 256; ++loop) {
            int k = ((int[]) this.memory)[loop];
            // The accumulator shift cycles with the position modulo 4: left 13, right 6, left 2,
            // right 16.
            if ((loop & 3) == 0) {
                this.size ^= this.size << 13;
            } else if ((loop & 3) == 1) {
                this.size ^= this.size >>> 6;
            } else if ((loop & 3) == 2) {
                this.size ^= this.size << 2;
            } else if ((loop & 3) == 3) {
                this.size ^= this.size >>> 16;
            }
            // This parses as (loop + 128) & 255, so position 200 reads word 72, the word half the
            // array away.
            this.size += ((int[]) this.memory)[loop + 128 & 255];
            ((int[]) this.memory)[loop] = ((int[]) this.memory)[(k & 1020) >> 2] + this.size + this.hits;
            // Shifting right 8 before the same mask takes bits 10 to 17 of the new state word as
            // the index. The result is both this step's output and the carried value.
            this.hits = ((int[]) this.memory)[(((int[]) this.memory)[loop] >> 8 & 1020) >> 2] + k;
            ((int[]) this.storage)[loop] = this.hits;
        }
    }

    public Object put(Object key, Object value) {
        Object previous;
        synchronized (this.memory) {
            // Every entry counts as 1. The increment is undone when put replaced an existing key,
            // so size stays equal to the number of keys.
            this.size++;
            previous = ((LinkedHashMap) ((ClientHolder) this.storage).map).put(key, value);
            if (previous != null) {
                this.size--;
            }
        }
        // The limit is read once, so this trim uses the maxSize in force when it started.
        int limit = this.maxSize;
        // Evict the eldest entries until the size fits the limit.
        while (true) {
            synchronized (this.memory) {
                LinkedHashMap map = (LinkedHashMap) ((ClientHolder) this.storage).map;
                // A negative size, or an empty map with a non-zero size, means the counters no
                // longer match the map, and put throws.
                if (this.size < 0 || map.isEmpty() && this.size != 0) {
                    throw new IllegalStateException("LruCache.sizeOf() is reporting inconsistent results!");
                }
                // Example: with maxSize 2, putting three new keys makes size 3. The first entry in
                // the map's iteration order is removed, size drops to 2, and the loop then
                // returns.
                if (this.size > limit && !map.isEmpty()) {
                    Iterable entries = map.entrySet();
                    Object first = null;
                    if (entries instanceof List) {
                        List list = (List) entries;
                        if (!list.isEmpty()) {
                            first = list.get(0);
                        }
                    } else {
                        Iterator iterator = entries.iterator();
                        if (iterator.hasNext()) {
                            first = iterator.next();
                        }
                    }
                    Map.Entry eldest = (Map.Entry) first;
                    if (eldest != null) {
                        map.remove(eldest.getKey());
                        this.size = this.size - 1;
                        continue;
                    }
                }
                // Returns the value the key had before, or null if the key was new.
                return previous;
            }
        }
    }

    @Override
    public String toString() {
        switch (this.variant) {
            case 3: {
                String text;
                synchronized (this.memory) {
                    int accesses = this.misses + this.hits;
                    // The hit rate is a whole-number percent; for example, 3 hits and 1 miss give
                    // 75. With no accesses it is 0, which avoids dividing by zero.
                    int hitRate = accesses != 0 ? this.hits * 100 / accesses : 0;
                    text = "LruCache[maxSize=" + this.maxSize + ",hits=" + this.hits + ",misses=" + this.misses
                            + ",hitRate=" + hitRate + "%]";
                }
                return text;
            }
            default:
                // The generator and listing variants fall back to Object.toString.
                return super.toString();
        }
    }
}
