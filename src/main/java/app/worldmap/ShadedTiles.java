package app.worldmap;

/**
 * The tiles the world map tints red: predefined {@link ChunkRequest} bounding
 * boxes and the dangerous areas tested in {@link #containsTile(int, int, int)},
 * plus a point-in-rectangle check in {@link #isWithin(int, int, int, int, int, int)}.
 */
public abstract class ShadedTiles {

    // Flat array of predefined region boundaries.
    public static final ChunkRequest[] regions = new ChunkRequest[]{
            createRegion(3040, 3553, 3091, 3582),
            createRegion(3148, 3917, 3164, 3938),
            createRegion(3038, 3904, 3083, 3990),
            createRegion(3106, 3554, 3138, 3574),
            createRegion(3006, 3608, 3018, 3630),
            createRegion(3020, 3622, 3038, 3641),
            createRegion(3084, 3609, 3110, 3651),
            createRegion(3055, 3549, 3067, 3563),
            createRegion(3016, 3712, 3067, 3776),
            createRegion(3115, 3524, 3389, 3903),
            new ChunkRequest(3405, 3555, 3430, 3579, 2),
            new ChunkRequest(3400, 3563, 3455, 3585, 0),
            createRegion(2695, 9414, 2748, 9467),
            createRegion(2953, 3680, 2986, 3707),
            createRegion(2823, 9761, 2879, 9820),
            createRegion(3455, 9470, 3520, 9535),
            createRegion(3130, 2952, 3202, 2992),
            createRegion(3263, 2902, 3380, 3008),
            createRegion(3211, 2877, 3253, 2919),
            createRegion(2600, 3563, 2950, 3725),
            createRegion(3305, 9361, 3325, 9393),
            createRegion(2290, 3825, 2430, 3920),
            createRegion(2920, 4360, 2970, 4405),
            createRegion(2944, 3807, 2967, 3833),
            createRegion(2880, 4419, 2942, 4478),
            createRegion(2491, 10110, 2562, 10180),
            createRegion(2909, 5186, 2942, 5221),
            createRegion(2820, 5210, 2945, 5370)
    };

    /** Returns true when (x, y) lies inside the axis-aligned bounding box. */
    public static boolean isWithin(
            int targetX, int targetY, int minX, int minY, int maxX, int maxY) {
        // Both bounds are inclusive. Example: (3091, 3582) lies inside 3040..3091 x 3553..3582.
        return targetX >= minX && targetX <= maxX && targetY >= minY && targetY <= maxY;
    }

    /**
     * Builds a {@link ChunkRequest} covering the rectangle from (minX, minY)
     * to (maxX, maxY), with -1 as its last value.
     */
    public static ChunkRequest createRegion(int minX, int minY, int maxX, int maxY) {
        // Every region built here gets -1 as its last value. The entries needing 2 or 0 call the
        // constructor directly.
        return new ChunkRequest(minX, minY, maxX, maxY, -1);
    }

    /**
     * A tile is tinted when it lies in a listed region for this plane, where a negative plane
     * matches any plane. It is also tinted inside the listed areas but outside their exclusions.
     */
    public static boolean containsTile(int worldTileX, int worldTileZ, int plane) {
        for (ChunkRequest region : regions) {
            if (region.plane >= 0 && region.plane != plane || !isWithin(worldTileX, worldTileZ, region.minX, region.minY, region.maxX, region.maxY)) {
                continue;
            }
            return true;
        }
        boolean inArea = worldTileZ >= 3524 && worldTileX > 2940 && worldTileX < 3390 && worldTileZ <= 3975 || worldTileX >= 3010 && worldTileZ >= 10055 && worldTileX <= 3135 && worldTileZ <= 10175 || worldTileX >= 2850 && worldTileZ >= 3910 && worldTileX <= 2940 && worldTileZ <= 3960;
        boolean excluded = !inArea || isWithin(worldTileX, worldTileZ, 3005, 3524, 3025, 3543) || isWithin(worldTileX, worldTileZ, 2996, 3524, 3033, 3528) || isWithin(worldTileX, worldTileZ, 2996, 3524, 3004, 3537) || isWithin(worldTileX, worldTileZ, 3026, 3528, 3029, 3533) || isWithin(worldTileX, worldTileZ, 2932, 3673, 2951, 3695);
        excluded = excluded || worldTileZ < 3904 && worldTileX < 3198;
        return !excluded;
    }

}
