/*
 * Checks ObjectCache as a least-recently-used store of capacity 2. Reading key 1 before adding key
 * 3 leaves key 2 as the oldest, so key 2 is dropped. Putting a new value under key 1 replaces the
 * old one without growing past two entries.
 */
package app.cache.contiguous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ObjectCacheTest {
    @Test
    public void dropsTheLeastRecentlyUsedPastCapacity() {
        ObjectCache cache = new ObjectCache(2);
        cache.put("a", 1L);
        cache.put("b", 2L);
        assertEquals("a", cache.get(1L));
        cache.put("c", 3L);
        assertNull(cache.get(2L));
        assertEquals("a", cache.get(1L));
        assertEquals("c", cache.get(3L));
        cache.put("d", 1L);
        assertEquals("d", cache.get(1L));
        assertEquals(2, cache.entries.size());
    }
}
