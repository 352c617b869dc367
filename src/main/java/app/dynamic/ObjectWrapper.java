package app.dynamic;

import cache.CacheRecord;

public final class ObjectWrapper extends CacheRecord {
    public final byte[] bytes;

    public ObjectWrapper(Object cacheKey) {
        super("com.google.android.gms.dynamic.IObjectWrapper", 2);
        // The cast throws ClassCastException unless cacheKey is a byte array or null; the array is
        // kept without copying.
        this.bytes = (byte[]) cacheKey;
    }
}
