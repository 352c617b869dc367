/*
 * Creates one shared DiskCache on its first request and hands back that same instance afterward,
 * with creation done under a lock on the singleton.
 */
package cache2;

import android.content.Context;

import storage.DiskCache;

public final class CacheHolder {
    public static final CacheHolder INSTANCE = new CacheHolder();
    public DiskCache cache = null;

    public static DiskCache getCache(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.cache == null) {
                // The application context is preferred for the long-lived cache, and the given
                // context is used only when getApplicationContext returns null.
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    appContext = context;
                }
                INSTANCE.cache = new DiskCache(appContext, 1);
            }
            return INSTANCE.cache;
        }
    }
}
