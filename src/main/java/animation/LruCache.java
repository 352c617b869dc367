/*
 * A LinkedHashMap whose size limit is chosen by depth: 4 entries for 0, 64 for 1 and 128
 * otherwise. At the default limit, an evicted value is treated as a PooledSound, removed from
 * MaritimeSoundPlayer's loop and bell slots and released. With accessOrder true, get refreshes an
 * entry, so the least recently used entry is the one dropped.
 */
package animation;

import app.launcher.PooledSound;
import app.asset.decode.MaritimeSoundPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache extends LinkedHashMap {

    public final int depth;


    public LruCache(float loadFactor, int initialCapacity,int depthOrType , boolean accessOrder)
    {
        super(initialCapacity, loadFactor, accessOrder);

        depth= depthOrType;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest)
    {

        // The size limit depends on the cache type
        switch (depth)
        {
            case 0:
                return this.size() > 4;

            case 1:
                return this.size() > 64;
            default:

                if (this.size() > 128)
                {
                    // Every value in a cache at the default depth must be a PooledSound, or
                    // eviction throws ClassCastException.
                    PooledSound sound = (PooledSound)eldest.getValue();

                    if (sound != null)
                    {
                        // Drop the evicted sound from the shared slots before releasing it
                        for (int i = 0; i < MaritimeSoundPlayer.loopHandles.length; i++)
                        {
                            if (MaritimeSoundPlayer.loopHandles[i] == sound)
                            {
                                MaritimeSoundPlayer.loopHandles[i] = null;
                                MaritimeSoundPlayer.loopStreamIds[i]  = -1L;
                            }
                        }

                        if (MaritimeSoundPlayer.bellHandle == sound)
                        {
                            MaritimeSoundPlayer.bellHandle = null;
                            MaritimeSoundPlayer.bellStreamId = -1L;
                        }

                        // The sound is released only after no slot and no current reference still
                        // points at it.
                        sound.dispose();
                    }

                    return true;
                }

                return false;
        }
    }
}
