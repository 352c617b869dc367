package app.loader;

import app.cache.CacheManager;

/**
 * Loads the bytes for a key and stores them in the owner cache, either checked
 * against the given checksums or published directly. On a successful checked
 * load the slot is recorded as pinned. Failures are ignored.
 */
public final class CacheLoadTask implements Runnable {
    public final SpriteCache owner;
    public final String key;
    public final boolean hit;
    public final long[] crc;
    public final int slot;

    public CacheLoadTask(SpriteCache owner, String key, boolean hit, long[] crc, int slot) {
        this.owner = owner;
        this.key = key;
        this.hit = hit;
        this.crc = crc;
        this.slot = slot;
    }

    @Override
    public final void run() {
        // A checked install needs both a hit and non-null checksums. A hit with null checksums is
        // published directly but can still pin its slot.
        SpriteCache cache = this.owner;
        String key = this.key;
        boolean hit = this.hit;
        long[] crc = this.crc;
        int slot = this.slot;

        try {
            byte[] bytes = CacheManager.instance.loadLegacy(key);
            if (bytes != null) {
                boolean ok;
                if (hit && crc != null) {
                    ok = cache.replace(key, crc, bytes);
                } else {
                    ok = cache.append2(key, bytes);
                }
                // Only hits are pinned, and only when the store reported success.
                if (ok && hit) {
                    SpriteCache.pinnedKeys.add(slot);
                }
            }
        } catch (Exception ethrow) {
        }
    }
}
