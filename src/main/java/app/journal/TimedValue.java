/*
 * Caches an int for one entity key; set stamps it, and getIfValid returns it or the fallback.
 */
package app.journal;

import app.model.EntityInfo;

/** Holds a value that stays valid for a matching entity for a short time. */
public final class TimedValue {
    public int tag = -1;
    public int value;
    public int key;
    public long timestamp;

    public final int getIfValid(EntityInfo beat, int fallback) {
        // Valid only within 1.2 s while targetId trails tag mod 65536 (tag 100, targetId 90 gives
        // 65526); any miss resets tag.
        if (tag >= 0 && beat != null && beat.id == key && ((beat.targetId - tag) & 0xFFFF) >= 32768
            && System.nanoTime() - timestamp < 1_200_000_000L) {
            return value;
        }
        tag = -1;
        return fallback;
    }

    public final void set(int v, int k, int trustTag) {
        value = v;
        key = k;
        tag = trustTag;
        timestamp = System.nanoTime();
    }
}
