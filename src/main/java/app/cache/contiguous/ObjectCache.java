/*
 * Keeps at most capacity objects by long key; reading or storing a key makes it the most recent,
 * and storing past capacity drops the least recently used one.
 */
package app.cache.contiguous;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ObjectCache {
    public final int capacity;
    public final LinkedHashMap<Long, Object> entries;

    public ObjectCache(int capacity) {
        this.capacity = capacity;
        this.entries = new LinkedHashMap<Long, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
                return size() > ObjectCache.this.capacity;
            }
        };
    }

    public synchronized Object get(long key) {
        return entries.get(key);
    }

    public synchronized void put(Object value, long key) {
        entries.put(key, value);
    }
}
