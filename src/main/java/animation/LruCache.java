/*
 * A LinkedHashMap whose size limit is chosen by depth: 4 entries for 0, 64 for 1 and 128
 * otherwise. At the default limit, an evicted value is treated as a PooledSound, removed from
 * SoundSlots and released. With accessOrder true, get refreshes an entry, so the least recently
 * used entry is the one dropped.
 */
package animation;

import app.launcher.PooledSound;
import engine.SoundSlots;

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
                        for (int i = 0; i < SoundSlots.slots.length; i++)
                        {
                            if (SoundSlots.slots[i] == sound)
                            {
                                SoundSlots.slots[i] = null;
                                SoundSlots.slotKeys[i]  = -1L;
                            }
                        }

                        if (SoundSlots.current == sound)
                        {
                            SoundSlots.current = null;
                            SoundSlots.currentKey = -1L;
                        }

                        // The sound is released only after no slot and no current reference still
                        // points at it.
                        sound.release();
                    }

                    return true;
                }

                return false;
        }
    }
}
