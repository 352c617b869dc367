/*
 * Checks RandomCache in its LRU form. A get refreshes an entry's place, and a put past the limit
 * evicts the least recently used entry. Replacing a key returns the previous value and leaves size
 * unchanged.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The LRU form of RandomCache, which backs Widget's model caches. */
public class RandomCacheTest {

    @Test
    public void putBeyondTheLimitDropsTheLeastRecentlyUsedEntry() {
        RandomCache cache = new RandomCache(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes "b" the least recently used entry.
        assertEquals(1, cache.get("a"));
        cache.put("c", 3);
        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        assertEquals(3, cache.get("c"));
        assertEquals(2, cache.size);
    }

    @Test
    public void replacingAKeyKeepsTheCountAndReturnsTheOldValue() {
        RandomCache cache = new RandomCache(2);
        cache.put("a", 1);
        // put returns the value it replaced.
        assertEquals(1, cache.put("a", 5));
        assertEquals(1, cache.size);
        assertEquals(5, cache.get("a"));
        assertNull(cache.get("x"));
        // Only the two gets count: one hit on "a" and one miss on "x" make 50%. The puts count as
        // neither.
        assertEquals("LruCache[maxSize=2,hits=1,misses=1,hitRate=50%]", cache.toString());
    }
}
