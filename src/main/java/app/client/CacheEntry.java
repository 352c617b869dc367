/*
 * Holds one cached value with its size and the tick it was last stored or read.
 */
package app.client;

public final class CacheEntry {

    public long size;

    public int lastAccess;

    public final Object value;

    public CacheEntry(int epoch, Object value) {
        this.value = value;
        this.lastAccess = epoch;
    }
}
