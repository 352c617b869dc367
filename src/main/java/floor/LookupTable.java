/*
 * A static initializer builds one shared HashMap from IntPair coordinate keys to a single Integer
 * value of -141. The coordinate pairs go through StringCodes.chainPut one after another. Each call
 * gets the map, the tile returned by the previous call, the shared value and the next coordinates.
 * The tile returned by the last call is then put into the map directly. Because the keys are
 * IntPair, looking up with new IntPair(x, y) matches by value through IntPair's equals and
 * hashCode.
 */
package floor;

import app.passkey.StringCodes;

import java.util.HashMap;

public abstract class LookupTable {
    /**
     * Raw HashMap filled once during class initialisation; the field is final but the map can
     * still be changed, and get returns Object, which callers must cast.
     */
    public static final HashMap lookup = new HashMap();

    static {
        // Starting key of the first run; from here each pair differs from the one before it by one
        // in exactly one coordinate.
        IntPair tile = new IntPair(3236, 3152);
        // One boxed Integer that is passed to every chainPut call and to the final put, so all of
        // them carry the same object.
        Integer value = -141;
        // tiles are chained through StringCodes.chainPut, all with the same value
        tile = StringCodes.chainPut(lookup, tile, value, 3235, 3152);
        tile = StringCodes.chainPut(lookup, tile, value, 3235, 3151);
        tile = StringCodes.chainPut(lookup, tile, value, 3235, 3150);
        tile = StringCodes.chainPut(lookup, tile, value, 3235, 3149);
        tile = StringCodes.chainPut(lookup, tile, value, 3234, 3149);
        tile = StringCodes.chainPut(lookup, tile, value, 3234, 3148);
        tile = StringCodes.chainPut(lookup, tile, value, 3234, 3147);
        tile = StringCodes.chainPut(lookup, tile, value, 3233, 3147);
        tile = StringCodes.chainPut(lookup, tile, value, 3233, 3146);
        tile = StringCodes.chainPut(lookup, tile, value, 3232, 3146);
        tile = StringCodes.chainPut(lookup, tile, value, 3231, 3146);
        tile = StringCodes.chainPut(lookup, tile, value, 3231, 3145);
        tile = StringCodes.chainPut(lookup, tile, value, 3230, 3145);
        tile = StringCodes.chainPut(lookup, tile, value, 3230, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3229, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3228, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3227, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3226, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3225, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3225, 3145);
        tile = StringCodes.chainPut(lookup, tile, value, 3224, 3145);
        tile = StringCodes.chainPut(lookup, tile, value, 3223, 3145);
        tile = StringCodes.chainPut(lookup, tile, value, 3223, 3146);
        tile = StringCodes.chainPut(lookup, tile, value, 3222, 3146);
        tile = StringCodes.chainPut(lookup, tile, value, 3222, 3147);
        tile = StringCodes.chainPut(lookup, tile, value, 3222, 3148);
        tile = StringCodes.chainPut(lookup, tile, value, 3222, 3149);
        tile = StringCodes.chainPut(lookup, tile, value, 3222, 3150);
        tile = StringCodes.chainPut(lookup, tile, value, 3223, 3150);
        tile = StringCodes.chainPut(lookup, tile, value, 3223, 3151);
        tile = StringCodes.chainPut(lookup, tile, value, 3224, 3151);
        tile = StringCodes.chainPut(lookup, tile, value, 3224, 3152);
        tile = StringCodes.chainPut(lookup, tile, value, 3225, 3152);
        tile = StringCodes.chainPut(lookup, tile, value, 3226, 3152);
        tile = StringCodes.chainPut(lookup, tile, value, 3226, 3153);
        tile = StringCodes.chainPut(lookup, tile, value, 3227, 3153);
        tile = StringCodes.chainPut(lookup, tile, value, 3228, 3153);
        tile = StringCodes.chainPut(lookup, tile, value, 3229, 3153);
        tile = StringCodes.chainPut(lookup, tile, value, 3230, 3153);
        tile = StringCodes.chainPut(lookup, tile, value, 3230, 3154);
        // The second run starts here. The coordinates jump from (3230, 3154) to (3152, 3147), then
        // move one step at a time again until (3145, 3152).
        tile = StringCodes.chainPut(lookup, tile, value, 3152, 3147);
        tile = StringCodes.chainPut(lookup, tile, value, 3152, 3146);
        tile = StringCodes.chainPut(lookup, tile, value, 3151, 3146);
        tile = StringCodes.chainPut(lookup, tile, value, 3151, 3145);
        tile = StringCodes.chainPut(lookup, tile, value, 3151, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3150, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3150, 3143);
        tile = StringCodes.chainPut(lookup, tile, value, 3149, 3143);
        tile = StringCodes.chainPut(lookup, tile, value, 3149, 3142);
        tile = StringCodes.chainPut(lookup, tile, value, 3148, 3142);
        tile = StringCodes.chainPut(lookup, tile, value, 3147, 3142);
        tile = StringCodes.chainPut(lookup, tile, value, 3146, 3142);
        tile = StringCodes.chainPut(lookup, tile, value, 3145, 3142);
        tile = StringCodes.chainPut(lookup, tile, value, 3144, 3142);
        tile = StringCodes.chainPut(lookup, tile, value, 3144, 3143);
        tile = StringCodes.chainPut(lookup, tile, value, 3143, 3143);
        tile = StringCodes.chainPut(lookup, tile, value, 3143, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3142, 3144);
        tile = StringCodes.chainPut(lookup, tile, value, 3142, 3145);
        tile = StringCodes.chainPut(lookup, tile, value, 3142, 3146);
        tile = StringCodes.chainPut(lookup, tile, value, 3142, 3147);
        tile = StringCodes.chainPut(lookup, tile, value, 3142, 3148);
        tile = StringCodes.chainPut(lookup, tile, value, 3142, 3149);
        tile = StringCodes.chainPut(lookup, tile, value, 3143, 3149);
        tile = StringCodes.chainPut(lookup, tile, value, 3143, 3150);
        tile = StringCodes.chainPut(lookup, tile, value, 3144, 3150);
        tile = StringCodes.chainPut(lookup, tile, value, 3144, 3151);
        tile = StringCodes.chainPut(lookup, tile, value, 3144, 3152);
        tile = StringCodes.chainPut(lookup, tile, value, 3145, 3152);
        // The tile returned by the last chainPut call is stored here directly, with the same value
        // as every other entry.
        lookup.put(tile, value);
    }
}
