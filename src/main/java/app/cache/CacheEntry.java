/*
 * Mutable holder for one cached item, stamped with its System.nanoTime creation time.
 */
package app.cache;

import app.client.Model;

public final class CacheEntry {
    public byte[] data;
    public final long createdNanos = System.nanoTime();
    public long[] offsets;
    public Model source;
    public long size;
    public boolean ready;
    public CachedValue value;
}
