/*
 * Holds a fixed table of ground height overrides keyed by tile coordinates. The table is filled
 * once by the static initializer when the class is first loaded, and readers look entries up in
 * the public map. Every tile listed gets the same override value of -141. The tiles form two
 * separate paths, and each tile in a path is one step in x or y from the tile before it.
 */
package com.taldafen.client.model.ground;

import java.util.HashMap;
import java.util.Map;

public final class GroundFixes
{
    /**
     * Tile X/Y -> hard height override (world Y).
     */
    public static final Map<TileRef, Integer> FIXES = new HashMap<>();

    /**
     * This runs once, when the class is initialized, before any code can read FIXES.
     */
    static
    {
        // The first path starts at (3236,3152) and ends at (3230,3154). It stays within x
        // 3222–3236 and y 3144–3154, and its runs step along one axis at a time.
        FIXES.put(new TileRef(3236,3152), -141);

        FIXES.put(new TileRef(3235,3152), -141);
        FIXES.put(new TileRef(3235,3151), -141);
        FIXES.put(new TileRef(3235,3150), -141);
        FIXES.put(new TileRef(3235,3149), -141);

        FIXES.put(new TileRef(3234,3149), -141);
        FIXES.put(new TileRef(3234,3148), -141);
        FIXES.put(new TileRef(3234,3147), -141);

        FIXES.put(new TileRef(3233,3147), -141);
        FIXES.put(new TileRef(3233,3146), -141);

        FIXES.put(new TileRef(3232,3146), -141);

        FIXES.put(new TileRef(3231,3146), -141);
        FIXES.put(new TileRef(3231,3145), -141);

        FIXES.put(new TileRef(3230,3145), -141);
        FIXES.put(new TileRef(3230,3144), -141);

        FIXES.put(new TileRef(3229,3144), -141);
        FIXES.put(new TileRef(3228,3144), -141);
        FIXES.put(new TileRef(3227,3144), -141);
        FIXES.put(new TileRef(3226,3144), -141);
        FIXES.put(new TileRef(3225,3144), -141);

        FIXES.put(new TileRef(3225,3145), -141);

        FIXES.put(new TileRef(3224,3145), -141);
        FIXES.put(new TileRef(3223,3145), -141);

        FIXES.put(new TileRef(3223,3146), -141);
        FIXES.put(new TileRef(3222,3146), -141);

        FIXES.put(new TileRef(3222,3147), -141);
        FIXES.put(new TileRef(3222,3148), -141);
        FIXES.put(new TileRef(3222,3149), -141);
        FIXES.put(new TileRef(3222,3150), -141);

        FIXES.put(new TileRef(3223,3150), -141);
        FIXES.put(new TileRef(3223,3151), -141);

        FIXES.put(new TileRef(3224,3151), -141);
        FIXES.put(new TileRef(3224,3152), -141);

        FIXES.put(new TileRef(3225,3152), -141);
        FIXES.put(new TileRef(3226,3152), -141);

        FIXES.put(new TileRef(3226,3153), -141);
        FIXES.put(new TileRef(3227,3153), -141);
        FIXES.put(new TileRef(3228,3153), -141);
        FIXES.put(new TileRef(3229,3153), -141);
        FIXES.put(new TileRef(3230,3153), -141);

        FIXES.put(new TileRef(3230,3154), -141);

        // The second path starts at (3152,3147) and ends at (3145,3152), within x 3142–3152 and y
        // 3142–3152. Every value is the same, so a repeated tile would keep -141 whatever the
        // order.
        FIXES.put(new TileRef(3152,3147), -141);

        FIXES.put(new TileRef(3152,3146), -141);
        FIXES.put(new TileRef(3151,3146), -141);

        FIXES.put(new TileRef(3151,3145), -141);
        FIXES.put(new TileRef(3151,3144), -141);

        FIXES.put(new TileRef(3150,3144), -141);
        FIXES.put(new TileRef(3150,3143), -141);

        FIXES.put(new TileRef(3149,3143), -141);
        FIXES.put(new TileRef(3149,3142), -141);

        FIXES.put(new TileRef(3148,3142), -141);
        FIXES.put(new TileRef(3147,3142), -141);
        FIXES.put(new TileRef(3146,3142), -141);
        FIXES.put(new TileRef(3145,3142), -141);
        FIXES.put(new TileRef(3144,3142), -141);

        FIXES.put(new TileRef(3144,3143), -141);

        FIXES.put(new TileRef(3143,3143), -141);
        FIXES.put(new TileRef(3143,3144), -141);

        FIXES.put(new TileRef(3142,3144), -141);
        FIXES.put(new TileRef(3142,3145), -141);
        FIXES.put(new TileRef(3142,3146), -141);
        FIXES.put(new TileRef(3142,3147), -141);
        FIXES.put(new TileRef(3142,3148), -141);
        FIXES.put(new TileRef(3142,3149), -141);

        FIXES.put(new TileRef(3143,3149), -141);
        FIXES.put(new TileRef(3143,3150), -141);

        FIXES.put(new TileRef(3144,3150), -141);
        FIXES.put(new TileRef(3144,3151), -141);
        FIXES.put(new TileRef(3144,3152), -141);

        FIXES.put(new TileRef(3145,3152), -141);
    }
}
