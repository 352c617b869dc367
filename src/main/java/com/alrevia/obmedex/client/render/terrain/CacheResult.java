/*
 * Orders objects of several unrelated types, with the comparison chosen once at construction by
 * kind. Each case casts both arguments to its own type, so a comparator must only be given
 * elements of the type its kind expects, or the cast throws ClassCastException.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.session.AccountEntry;
import app.render.TerrainSection;

import java.util.Comparator;

/**
 * Comparator whose ordering is selected by {@link #kind}.
 */
public final class CacheResult implements Comparator {
    /**
     * Values 0 to 6 select a case; any other value falls to the dirty-section ordering.
     */
    public final int kind;

    public CacheResult(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (kind) {
            case 0: {
                StaticAreaMesh a1 = (StaticAreaMesh) o1;
                StaticAreaMesh a2 = (StaticAreaMesh) o2;
                // Nearest mesh centre first; Float.compare also gives NaN a fixed place after all
                // numbers.
                return Float.compare(StaticAreaMesh.distanceSqToPlayer(a1.centerX, a1.centerZ),
                        StaticAreaMesh.distanceSqToPlayer(a2.centerX, a2.centerZ));
            }
            case 6: {
                // Shorter arrays first, then the first differing byte.
                byte[] b1 = (byte[]) o1;
                byte[] b2 = (byte[]) o2;
                if (b1.length != b2.length) return b1.length - b2.length;
                for (int i = 0; i < b1.length; i++) {
                    // Bytes compare signed, so 0xFF (-1) sorts before 0x01, since -1 - 1 = -2.
                    if (b1[i] != b2[i]) return b1[i] - b2[i];
                }
                return 0;
            }
            // Remembered accounts first.
            case 5:  return Boolean.compare(((AccountEntry) o2).remember, ((AccountEntry) o1).remember);
            case 4: return Long.compare(((WaterPoint) o1).sequence, ((WaterPoint) o2).sequence);
            case 3: return Integer.compare(((TileSlot) o1).priority, ((TileSlot) o2).priority);
            case 2: return Integer.compare(((TileSlot) o1).priority, ((TileSlot) o2).priority);
            case 1: return Integer.compare(((TileSlot) o1).order, ((TileSlot) o2).order);
            default: {
                // Dirty sections first, then by distance.
                TerrainSection s1 = (TerrainSection) o1;
                TerrainSection s2 = (TerrainSection) o2;
                if (s1.dirty == s2.dirty) return Integer.compare(s1.distance, s2.distance);
                // Exactly one section is dirty here; it gets -1 and sorts first whatever the
                // distances.
                return s1.dirty ? -1 : 1;
            }
        }
    }
}
