/*
 * Keeps a static map from packed position keys to integer offsets and uses it to adjust an offset
 * for objects of type 10 or 11. computeOffset fills the map from a fixed table of positions on
 * every call, applies per-id corrections to the caller's offset, then adds the stored value for
 * the position. loadOffsets replaces the map from 12-byte records in an archive, and flushOffsets
 * writes the same record layout to a file. The map must already exist, through computeOffset or
 * loadOffsets, before flushOffsets or getOffset is called, as neither of them creates it.
 */
package app.buffer;

import app.input.ObmedexRuntime;
import app.loader.Archive;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Set;

public abstract class OffsetTable {
    public static boolean enabled;
    /**
     * Opened lazily by flushOffsets and set back to null when it ends, so each flush opens the
     * file again.
     */
    public static RandomAccessFile offsetFile;
    /**
     * Maps Long keys to Integer offsets. A key packs id, x and y into 16-bit fields at bits 48, 32
     * and 16, with 10 in the low bits; for id 1, x 2, y 3 the key is 2^48 + 2 * 2^32 + 3 * 2^16 +
     * 10.
     */
    public static HashMap offsets;

    public OffsetTable() {
    }

    /**
     * Records value only when the queried id, x, y and type all equal the entry's. Callers that
     * pass the query id as the entry id therefore match that position for any id. A later matching
     * call for the same position replaces the earlier value, so the last match in computeOffset
     * wins.
     */
    public static void putOffset(int id, int x, int y, int type, int value, int queryId, int queryX, int queryY, int queryType) {
        if (queryId == id && x == queryX && y == queryY && type == queryType) {
            // Types 10 and 11 share one key.
            long key = ((long) id << 48) + ((long) x << 32) + ((long) y << 16) + 10;
            // Any existing entry under the key, including one read in by loadOffsets, is replaced
            // by the value below.
            if (offsets.get(key) != null) {
                offsets.remove(key);
            }

            offsets.put(key, value);
        }
    }

    /**
     * Writes every map entry as an 8-byte key followed by a 4-byte value, both big-endian from
     * RandomAccessFile, which is the record layout loadOffsets reads back. The file is offsets.dat
     * in the directory that ObmedexRuntime.getSubDirectory returns for dumps, opened in read-write
     * mode on the first entry.
     */
    public static void flushOffsets() {
        for (Long key : (Set<Long>) offsets.keySet()) {
            int value = (Integer) offsets.get(key);
            if (offsetFile == null) {
                try {
                    offsetFile = new RandomAccessFile(new File(ObmedexRuntime.getSubDirectory("dumps"), "offsets.dat"), "rw");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed write is printed, and the loop carries on with the next entry.
            try {
                offsetFile.writeLong(key);
                offsetFile.writeInt(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Pauses 100 ms on each side of closing the file. Any exception here, including one from
        // the sleeps, is printed rather than thrown.
        try {
            Thread.sleep(100L);
            offsetFile.close();
            Thread.sleep(100L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared so the next flush opens a fresh handle.
        offsetFile = null;
    }

    /**
     * Returns 0 for types other than 10 and 11 and for a missing key, so a stored 0 and a missing
     * entry give the same result. Both accepted types build the same key that putOffset built.
     */
    public static int getOffset(int id, int x, int y, int type) {
        if (type != 10 && type != 11) {
            return 0;
        } else {
            long key = ((long) id << 48) + ((long) x << 32) + ((long) y << 16) + 10;
            Integer value = (Integer) offsets.get(key);
            if (value != null) {
                return (int) value;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the caller's offset unchanged for types other than 10 and 11; otherwise the result
     * is the offset after per-id corrections plus the map value for the position. For example, id
     * 38736 at 3010, 3419 with offset 0 and type 10 matches the table entry storing -180. It gets
     * no per-id correction because that position is not in its list, and with no id-1 entry it
     * returns -180.
     */
    public static int computeOffset(int id, int x, int y, int offset, int type) {
        if (type != 10 && type != 11) {
            return offset;
        } else {
            // Created here only if neither loadOffsets nor an earlier call has made it. An
            // existing map, loaded entries included, is kept.
            if (offsets == null) {
                offsets = new HashMap();
            }

            // These calls run on every call and write into the shared map, so the map gains an
            // entry for each table position actually queried, which flushOffsets can later save.
            // Entries with a fixed id apply only to that id; the rest use the query id and so
            // match any id at that position.
            putOffset(40318, 3046, 3306, 10, 180, id, x, y, type);
            putOffset(40313, 3030, 3404, 10, -160, id, x, y, type);
            putOffset(id, 2989, 3373, 10, -30, id, x, y, type);
            putOffset(38791, 2973, 3402, 10, -180, id, x, y, type);
            putOffset(id, 2986, 3411, 10, -200, id, x, y, type);
            putOffset(id, 2990, 3418, 10, -140, id, x, y, type);
            putOffset(id, 2993, 3415, 10, -170, id, x, y, type);
            putOffset(38739, 2998, 3416, 10, -200, id, x, y, type);
            putOffset(id, 3003, 3418, 10, -110, id, x, y, type);
            putOffset(id, 3000, 3421, 10, -200, id, x, y, type);
            putOffset(38736, 3010, 3419, 10, -180, id, x, y, type);
            putOffset(id, 3011, 3414, 10, 70, id, x, y, type);
            putOffset(38736, 3010, 3409, 10, -180, id, x, y, type);
            putOffset(id, 3009, 3402, 10, -210, id, x, y, type);
            putOffset(id, 3012, 3395, 10, -180, id, x, y, type);
            putOffset(id, 3015, 3399, 10, -210, id, x, y, type);
            putOffset(40313, 3014, 3406, 10, -135, id, x, y, type);
            putOffset(38783, 3015, 3407, 10, 0, id, x, y, type);
            putOffset(id, 3021, 3398, 10, -60, id, x, y, type);
            putOffset(id, 3021, 3394, 10, -210, id, x, y, type);
            putOffset(38736, 3027, 3394, 10, -180, id, x, y, type);
            putOffset(id, 3027, 3400, 10, -210, id, x, y, type);
            putOffset(id, 3025, 3405, 10, -190, id, x, y, type);
            putOffset(id, 3023, 3408, 10, -210, id, x, y, type);
            putOffset(38736, 3019, 3411, 10, -180, id, x, y, type);
            putOffset(id, 3044, 3397, 10, 20, id, x, y, type);
            putOffset(id, 3038, 3392, 10, -140, id, x, y, type);
            putOffset(id, 3051, 3395, 10, -205, id, x, y, type);
            putOffset(id, 3057, 3395, 10, -220, id, x, y, type);
            putOffset(38736, 3061, 3398, 10, -180, id, x, y, type);
            // Its type is 11, so it matches only queries of type 11, yet it is stored under the
            // same key a type 10 entry at that position would use.
            putOffset(38736, 3070, 3382, 11, -180, id, x, y, type);
            putOffset(id, 3117, 3400, 10, -190, id, x, y, type);
            putOffset(38736, 3122, 3398, 10, -180, id, x, y, type);
            putOffset(id, 3139, 3405, 10, 60, id, x, y, type);
            putOffset(id, 3145, 3419, 10, 110, id, x, y, type);
            putOffset(id, 3141, 3435, 10, 120, id, x, y, type);
            putOffset(id, 3131, 3436, 10, 200, id, x, y, type);
            putOffset(id, 3132, 3440, 10, 20, id, x, y, type);
            putOffset(id, 3139, 3439, 10, 160, id, x, y, type);
            putOffset(id, 3132, 3453, 10, 150, id, x, y, type);
            putOffset(id, 3107, 3446, 10, -210, id, x, y, type);
            putOffset(id, 3107, 3451, 10, -210, id, x, y, type);
            putOffset(id, 3126, 3443, 10, 10, id, x, y, type);
            putOffset(id, 3222, 3419, 10, -60, id, x, y, type);
            putOffset(id, 3235, 3438, 10, -210, id, x, y, type);
            putOffset(id, 3240, 3440, 10, -190, id, x, y, type);
            putOffset(id, 2945, 3241, 10, 30, id, x, y, type);
            putOffset(id, 2958, 3236, 10, 120, id, x, y, type);
            putOffset(id, 2961, 3247, 10, 160, id, x, y, type);
            putOffset(id, 2967, 3251, 10, 40, id, x, y, type);
            putOffset(id, 2971, 3255, 10, 230, id, x, y, type);
            putOffset(id, 2978, 3258, 10, -50, id, x, y, type);
            putOffset(id, 2983, 3259, 10, 150, id, x, y, type);
            putOffset(id, 2982, 3253, 10, -160, id, x, y, type);
            putOffset(id, 2987, 3255, 10, -140, id, x, y, type);
            putOffset(id, 2991, 3253, 10, -180, id, x, y, type);
            putOffset(id, 2992, 3257, 10, 150, id, x, y, type);
            putOffset(id, 2989, 3260, 10, 90, id, x, y, type);
            putOffset(id, 2991, 3267, 10, 190, id, x, y, type);
            putOffset(id, 2994, 3265, 10, 10, id, x, y, type);
            putOffset(id, 2993, 3275, 10, -40, id, x, y, type);
            putOffset(id, 3004, 3272, 10, 10, id, x, y, type);
            putOffset(id, 3018, 3266, 10, 180, id, x, y, type);
            putOffset(id, 3029, 3280, 10, 140, id, x, y, type);
            putOffset(id, 3030, 3265, 10, 50, id, x, y, type);
            putOffset(id, 3035, 3265, 10, 150, id, x, y, type);
            putOffset(id, 3045, 3267, 10, 40, id, x, y, type);
            putOffset(id, 3045, 3271, 10, 210, id, x, y, type);
            putOffset(id, 3043, 3279, 10, 30, id, x, y, type);
            putOffset(id, 3048, 3277, 10, 190, id, x, y, type);
            putOffset(id, 3049, 3270, 10, 10, id, x, y, type);
            putOffset(id, 3050, 3265, 10, 180, id, x, y, type);
            putOffset(id, 3050, 3261, 10, 40, id, x, y, type);
            putOffset(id, 3011, 3251, 10, 10, id, x, y, type);
            putOffset(id, 2999, 3250, 10, -180, id, x, y, type);
            putOffset(id, 2995, 3253, 10, -150, id, x, y, type);
            putOffset(id, 3003, 3259, 10, -160, id, x, y, type);
            putOffset(id, 2971, 3267, 10, 180, id, x, y, type);
            putOffset(id, 2965, 3265, 10, 180, id, x, y, type);
            putOffset(id, 2952, 3271, 10, 110, id, x, y, type);
            putOffset(id, 2944, 3271, 10, 10, id, x, y, type);
            putOffset(id, 2946, 3276, 10, 50, id, x, y, type);
            putOffset(id, 2945, 3287, 10, 220, id, x, y, type);
            putOffset(id, 2944, 3298, 10, 200, id, x, y, type);
            putOffset(id, 2936, 3295, 10, 20, id, x, y, type);
            putOffset(id, 2933, 3300, 10, 70, id, x, y, type);
            putOffset(id, 2930, 3294, 10, 210, id, x, y, type);
            putOffset(id, 2917, 3307, 10, 120, id, x, y, type);
            putOffset(id, 2915, 3313, 10, 170, id, x, y, type);
            putOffset(id, 2922, 3318, 10, -40, id, x, y, type);
            putOffset(id, 2936, 3259, 10, 10, id, x, y, type);
            putOffset(id, 2918, 3246, 10, -30, id, x, y, type);
            putOffset(id, 2975, 3223, 10, -60, id, x, y, type);
            putOffset(id, 2973, 3207, 10, 130, id, x, y, type);
            putOffset(id, 2971, 3197, 10, -40, id, x, y, type);
            putOffset(id, 3010, 3294, 10, 30, id, x, y, type);
            putOffset(id, 3015, 3315, 10, 180, id, x, y, type);
            putOffset(id, 3022, 3315, 10, 200, id, x, y, type);
            putOffset(id, 3021, 3320, 10, 160, id, x, y, type);
            putOffset(id, 3012, 3319, 10, 160, id, x, y, type);
            putOffset(id, 3008, 3328, 10, -180, id, x, y, type);
            putOffset(id, 3002, 3355, 10, 40, id, x, y, type);
            putOffset(id, 2972, 3363, 10, -80, id, x, y, type);
            // Per-id corrections change the caller's offset before the map value is added. Ids not
            // listed here keep the offset as passed.
            if (id == 35443) {
                offset += 130;
            } else if (id == 38717) {
                offset += 140;
            } else if (id == 38718) {
                offset += 160;
            } else if (id == 38736) {
                // These 21 positions lower the offset by 180; id 38736 anywhere else is left
                // unchanged.
                if ((x == 2978 && y == 3389) || (x == 3222 && y == 3434) || (x == 3165 && y == 3383) || (x == 3282 && y == 3341) || (x == 3284 && y == 3336) || (x == 3299 && y == 3335) || (x == 3296 && y == 3338) || (x == 3292 && y == 3341) || (x == 3293 && y == 3346) || (x == 3300 && y == 3353) || (x == 3118 && y == 3227) || (x == 3114 && y == 3230) || (x == 3097 && y == 3214) || (x == 3114 && y == 3214) || (x == 3101 && y == 3241) || (x == 3114 && y == 3239) || (x == 3115 && y == 3247) || (x == 3116 && y == 3251) || (x == 3124 && y == 3255) || (x == 3129 && y == 3255) || (x == 3106 && y == 3247)) {
                    offset -= 180;
                }
            } else if (id == 38739) {
                // These ten positions get -110, and every other position of this id gets +80. For
                // example, offset 50 at 3268, 3507 becomes -60.
                if ((x == 3268 && y == 3507) || (x == 3218 && y == 3205) || (x == 3261 && y == 3249) || (x == 3241 && y == 3253) || (x == 3230 && y == 3247) || (x == 3206 && y == 3263) || (x == 3222 && y == 3271) || (x == 3119 && y == 3256) || (x == 3003 && y == 3247) || (x == 2999 && y == 3255)) {
                    offset -= 110;
                } else {
                    offset += 80;
                }
            } else if (id == 38758) {
                // The condition is negated: the listed positions keep the offset, and all other
                // positions of this id lose 180.
                if (!((x == 3085 && y == 3480) || (x == 3085 && y == 3468) || (x == 3253 && y == 3364) || (x == 3041 && y == 3270) || (x == 2940 && y == 3232) || (x == 2934 && y == 3225) || (x == 2925 && y == 3228) || (x == 2933 && y == 3233) || (x == 3053 && y == 3269) || (x == 2998 && y == 3314) || (x == 3016 && y == 3321))) {
                    offset -= 180;
                }
            } else if (id == 38789) {
                if (x == 3246 && y == 3515) {
                    offset -= 160;
                } else {
                    offset += 30;
                }
            } else if (id == 38791) {
                // Three cases: 3264, 3504 loses 240, 3128, 3427 is left as is, and any other
                // position loses 50.
                if (x == 3264 && y == 3504) {
                    offset -= 240;
                } else if (x != 3128 || y != 3427) {
                    offset -= 50;
                }
            } else if (id == 38792) {
                if (x == 2991 && y == 3226) {
                    offset += 240;
                } else {
                    offset += 200;
                }
            } else if (id == 38795) {
                if (x == 3209 && y == 3444) {
                    offset -= 100;
                } else {
                    offset -= 20;
                }
            } else if (id == 38805) {
                offset += 40;
            } else if (id == 39097) {
                // These three checks are independent. So 3240, 3512 first takes +50 from the else
                // branch and then -200, a net -150, while 3228, 3462 takes only -150.
                if (x == 3228 && y == 3462) {
                    offset -= 150;
                } else {
                    offset += 50;
                }

                if (x == 3240 && y == 3512) {
                    offset -= 200;
                }

                if (x == 3234 && y == 3510) {
                    offset -= 200;
                }
            } else if (id == 39121) {
                offset += 165;
            } else if (id == 39137) {
                if (x == 3072 && y == 3462) {
                    offset += 200;
                } else {
                    offset += 160;
                }
            } else if (id == 39138) {
                offset += 200;
            } else if (id == 39166) {
                offset += 20;
            } else if (id == 39168) {
                offset += 200;
            } else if (id == 40294) {
                if (x == 2941 && y == 3216) {
                    offset += 240;
                } else {
                    offset += 200;
                }
            } else if (id == 40295) {
                if ((x == 3228 && y == 3467) || (x == 3246 && y == 3459)) {
                    offset -= 10;
                } else if (x == 3136 && y == 3419) {
                    offset += 190;
                } else {
                    offset += 40;
                }
            } else if (id == 40296) {
                offset += 200;
            } else if (id == 40299) {
                offset += 20;
            } else if (id == 40300) {
                if ((x == 2998 && y == 3387) || (x == 3223 && y == 3423)) {
                    offset -= 180;
                }
            } else if (id == 40301) {
                offset += 190;
            } else if (id == 40302) {
                offset += 200;
            } else if (id == 40303) {
                // Every position except 3074, 3467 loses 140.
                if (x != 3074 || y != 3467) {
                    offset -= 140;
                }
            } else if (id == 40312) {
                offset += 200;
            } else if (id == 40313) {
                offset += 40;
            } else if (id == 40320) {
                if ((x == 3214 && y == 3451) || (x == 3246 && y == 3495)) {
                    offset -= 140;
                } else {
                    offset += 10;
                }
            } else if (id == 40345) {
                offset += 180;
            } else if (id == 40346) {
                offset -= 120;
            } else if (id == 40347) {
                offset += 150;
            } else if (id == 40348) {
                offset += 10;
            } else if (id == 40349) {
                if (x == 3222 && y == 3448) {
                    offset += 60;
                } else if (x == 3257 && y == 3508) {
                    offset += 10;
                } else {
                    offset += 200;
                }
            } else if (id == 49900) {
                if (x == 3209 && y == 3452) {
                    offset += 50;
                } else {
                    offset += 200;
                }
            } else if (id == 54779) {
                if ((x == 2973 && y == 3416) || (x == 2978 && y == 3425)) {
                    offset += 165;
                }
            } else if (id >= 57281 && id <= 57291) {
                offset = 0;
            }

            // This second block works like the first. Running it after the corrections does not
            // change the result, because the corrections touch only offset and the map is read
            // only after both blocks.
            putOffset(id, 3167, 3168, 10, 180, id, x, y, type);
            putOffset(id, 3164, 3173, 10, 40, id, x, y, type);
            putOffset(id, 3165, 3171, 10, 8, id, x, y, type);
            putOffset(id, 3174, 3168, 10, 40, id, x, y, type);
            putOffset(id, 3172, 3169, 10, 8, id, x, y, type);
            putOffset(id, 3224, 3334, 10, 125, id, x, y, type);
            putOffset(id, 2901, 3715, 10, 120, id, x, y, type);
            putOffset(id, 3097, 3532, 10, 150, id, x, y, type);
            putOffset(id, 3096, 3537, 10, 30, id, x, y, type);
            putOffset(id, 3092, 3524, 10, 30, id, x, y, type);
            putOffset(id, 3064, 3526, 10, 20, id, x, y, type);
            putOffset(id, 3053, 3525, 10, 20, id, x, y, type);
            putOffset(id, 3050, 3529, 10, 60, id, x, y, type);
            putOffset(id, 3054, 3529, 10, -110, id, x, y, type);
            putOffset(id, 3046, 3530, 10, -210, id, x, y, type);
            putOffset(id, 3042, 3528, 10, -60, id, x, y, type);
            putOffset(id, 3076, 3516, 10, 180, id, x, y, type);
            putOffset(id, 3097, 3516, 10, 40, id, x, y, type);
            putOffset(id, 3093, 3516, 10, -10, id, x, y, type);
            putOffset(id, 3073, 3482, 10, 40, id, x, y, type);
            putOffset(id, 3154, 3458, 10, 105, id, x, y, type);
            putOffset(id, 3177, 3453, 10, 20, id, x, y, type);
            putOffset(id, 3172, 3459, 10, -55, id, x, y, type);
            putOffset(id, 3170, 3442, 10, -60, id, x, y, type);
            putOffset(id, 3174, 3431, 10, -80, id, x, y, type);
            putOffset(id, 2867, 9570, 10, -6, id, x, y, type);
            putOffset(26421, 2922, 5275, 10, 40, id, x, y, type);
            // An entry stored under id 1 for this position takes precedence.
            int sharedOffset = getOffset(1, x, y, 10);
            int idOffset = getOffset(id, x, y, type);
            // A zero id-1 value, whether stored or missing, falls back to this id's own entry. For
            // example, an id-1 value of 0 and an id value of -180 with offset 40 return -140.
            return offset + (sharedOffset == 0 ? idOffset : sharedOffset);
        }
    }

    /**
     * Replaces the whole map with the archive's offsets.dat records, discarding anything
     * computeOffset had stored. A loaded entry at a fixed-table position is overwritten again when
     * that position is next queried.
     */
    public static void loadOffsets(Archive archive) {
        byte[] data = archive.getByName("offsets.dat");
        offsets = new HashMap();

        // Each record is an 8-byte key followed by a 4-byte value.
        long key;
        // Steps 12 bytes per record. Keys and values are read big-endian, matching what
        // flushOffsets writes.
        for (int pos = 0; pos < data.length; pos += 12) {
            // Each byte is masked with 255 before widening, so a negative byte contributes only
            // its 8 bits, with no sign extension.
            key = ((long) (data[pos] & 255) << 56)
                    + ((long) (data[pos + 1] & 255) << 48)
                    + ((long) (data[pos + 2] & 255) << 40)
                    + ((long) (data[pos + 3] & 255) << 32)
                    + ((long) (data[pos + 4] & 255) << 24)
                    + ((long) (data[pos + 5] & 255) << 16)
                    + ((long) (data[pos + 6] & 255) << 8)
                    + ((long) (data[pos + 7] & 255) << 0);
            // The top byte shifted by 24 sets the sign, so the bytes FF FF FF 4C give -180.
            int value = ((data[pos + 8] & 255) << 24) + ((data[pos + 9] & 255) << 16)
                    + ((data[pos + 10] & 255) << 8) + (data[pos + 11] & 255);
            offsets.put(key, value);
        }

    }
}
