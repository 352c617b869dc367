package app.loader;

import app.cache.CacheManager;

/**
 * Loads the bytes for a single key and publishes them to the owner cache.
 * Failures are ignored.
 */
public final class PreloadTask implements Runnable {
    public final SpriteCache owner;
    public final String key;

    public PreloadTask(SpriteCache owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void run() {
        String key = this.key;
        try {
            byte[] bytes = CacheManager.instance.loadLegacy(key);
            // Null bytes mean nothing is published. The publish result and any exception are
            // ignored, so a failed preload leaves the cache unchanged.
            if (bytes != null) {
                this.owner.append2(key, bytes);
            }
        } catch (Exception ethrow) {
        }
    }
}
