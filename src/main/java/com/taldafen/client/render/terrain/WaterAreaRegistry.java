/*
 * Records which scene tiles carry a water overlay, picks a WaterProfile for each tile from its
 * world position and overlay id, and groups the tiles into WaterSurface meshes keyed by plane, 8x8
 * chunk, overlay id and profile. flagOverlayTile fills a concurrent map and bumps a revision
 * counter on each real change. rebuildSurfaces then regroups every flag, disposes surfaces whose
 * group has vanished, creates missing ones and hands each its sorted tile list, skipping all work
 * when neither the revision nor the scene base has moved. The static part holds the profile table
 * and scan counters that are read only by scanDiag.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.utils.IntArray;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Collects water-overlay source cells and converts bounded, 8x8-aligned chunks into retained meshes. */
public final class WaterAreaRegistry {
    /**
     * Exposed through defaultWaterFloorTexture; 512 equals 0x200, the floor texture id that many
     * of the material calls below pass.
     */
    private static final int DEFAULT_WATER_FLOOR_TEXTURE = 512;

    public static int defaultWaterFloorTexture() { return DEFAULT_WATER_FLOOR_TEXTURE; }

    /**
     * Per-region water shading and floor settings. Wave and height fields are fixed at
     * construction, while color, alpha, floor texture and floor height stay mutable so the static
     * material and terrain helpers can fill them in afterwards.
     */
    public static final class WaterProfile {
        private static int nextProfileId;
        /**
         * Each construction takes the next value of the class-wide counter, so this class's
         * initializer gives PROFILE_1 through PROFILE_33 ascending ids in declaration order;
         * chunkKey keeps only the low 6 bits of the id.
         */
        public final int profileId = nextProfileId++;
        public final boolean linearWaveClock;
        public final float waveStrength;
        public final float waveSpeed;
        public final float fresnelWeight;
        public final float reflectionDither;
        public final float waterBrightness;
        public final boolean lowLightBoost;
        public float floorHeightStrength;
        /**
         * Default falloff that terrain replaces for every profile in the table.
         */
        public float floorHeightFalloff = 4f;
        public final float waveMovementType;
        public final float waveU;
        public final float waveV;
        public final float foamDepth;
        public final int heightOffset;
        public final int heightSampleRadius;
        public final float heightBoost;
        /** Surface color override, or -1 for none. */
        public int surfaceColorOverride = 0xFFFFFFFF;
        /** 0-255 alpha. */
        public int waterAlpha = 120;
        /** Floor texture id, or -1 for none. */
        public int floorReplacementTexture = -1;
        /** RGB floor color. */
        public int floorColor = 0x61401F;

        public WaterProfile(boolean linearWaveClock, float waveStrength, float waveSpeed, float fresnelWeight,
                            float reflectionDither, float waterBrightness, boolean lowLightBoost,
                            float waveMovementType, float waveU, float waveV, float foamDepth,
                            int heightOffset, int heightSampleRadius, float heightBoost) {
            this.linearWaveClock = linearWaveClock;
            this.waveStrength = waveStrength;
            this.waveSpeed = waveSpeed;
            this.fresnelWeight = fresnelWeight;
            this.reflectionDither = reflectionDither;
            this.waterBrightness = waterBrightness;
            this.lowLightBoost = lowLightBoost;
            this.waveMovementType = waveMovementType;
            this.waveU = waveU;
            this.waveV = waveV;
            this.foamDepth = foamDepth;
            this.heightOffset = heightOffset;
            this.heightSampleRadius = heightSampleRadius;
            this.heightBoost = heightBoost;
            // Default floor height derived from foamDepth, e.g. 72 gives 8, 94 gives 30, and 64 or
            // less gives 0 because of the clamp.
            this.floorHeightStrength = Math.max(0f, foamDepth - 64f);
        }
    }

    /**
     * Membership here is the sole water test: flagOverlayTile and profileFor reject every overlay
     * id outside this set.
     */
    private static final Set<Integer> WATER_OVERLAY_IDS = new HashSet<>();
    static {
        for (int id : new int[] { 669, 651, 174, 61, 31, 1096, 1, 24, 25, 137, 138, 336,
                598, 638, 639, 650, 668, 670, 671, 701, 763, 781, 782, 786, 895, 896 })
            WATER_OVERLAY_IDS.add(id);
    }

    /**
     * Profiles with identical arguments, such as PROFILE_1 and PROFILE_4, are still separate
     * objects with different profileIds, so their tiles form separate surfaces.
     */
    private static final WaterProfile PROFILE_1 = new WaterProfile(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f, -16, 1, 150f);
    private static final WaterProfile PROFILE_2 = new WaterProfile(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f, -5, 1, 150f);
    private static final WaterProfile PROFILE_3 = new WaterProfile(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f, -2, 1, 0f);
    private static final WaterProfile PROFILE_4 = new WaterProfile(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f, -16, 1, 150f);
    private static final WaterProfile PROFILE_5 = new WaterProfile(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f, 24, 1, 150f);
    private static final WaterProfile PROFILE_6 = new WaterProfile(true, 16f, 128f, 0f, -1f, 0.3f, true, 0f, 0.15f, 0f, 94f, 30, 1, 64f);
    private static final WaterProfile PROFILE_7 = new WaterProfile(true, 16f, 128f, 0f, -1f, 1.3f, false, 0f, 0.15f, 0f, 64f, 10, 0, 64f);
    private static final WaterProfile PROFILE_8 = new WaterProfile(true, 1.6f, 12.8f, 0f, -1f, 1.3f, false, 1f, 0.05f, 0.015f, 64f, -84, 0, 0f);
    private static final WaterProfile PROFILE_9 = new WaterProfile(true, 16f, 128f, 0f, -1f, 1.3f, false, 0f, 0.15f, 0f, 64f, 0, 0, 64f);
    private static final WaterProfile PROFILE_10 = new WaterProfile(true, 0f, 128f, 0f, -1f, 0.22500001f, true, 0f, 0.15f, 0f, 94f, 15, 1, 64f);
    private static final WaterProfile PROFILE_11 = new WaterProfile(true, 0f, 128f, 0f, -1f, 0.3f, true, 0f, 0.15f, 0f, 64f, 0, 1, 800f);
    private static final WaterProfile PROFILE_12 = new WaterProfile(true, 0f, 128f, 0f, -1f, 0.3f, true, 0f, 0.15f, 0f, 64f, 15, 1, 64f);
    private static final WaterProfile PROFILE_13 = new WaterProfile(true, 16f, 128f, 0f, -1f, 1.3f, false, 0f, 0.15f, 0f, 64f, 40, 0, 64f);
    private static final WaterProfile PROFILE_14 = new WaterProfile(true, 19.2f, 128f, 0f, -1f, 0.625f, false, 0f, 0.15f, 0f, 64f, -300, 0, 64f);
    private static final WaterProfile PROFILE_15 = new WaterProfile(true, 3.2f, 25.6f, 0f, -1f, 1.3f, false, 1f, 0.1f, 0f, 64f, 0, 0, 64f);
    private static final WaterProfile PROFILE_16 = new WaterProfile(true, 16f, 1024f, 0f, -1f, 1.3f, false, 0f, 0.15f, 0f, 64f, -60, 0, 64f);
    private static final WaterProfile PROFILE_17 = new WaterProfile(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f, 40, 1, 32f);
    private static final WaterProfile PROFILE_18 = new WaterProfile(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 0f, 0f, -0.25f, 94f, 0, 1, 64f);
    private static final WaterProfile PROFILE_19 = new WaterProfile(true, 16f, 256f, 0.5f, 0.01f, 1.0f, false, 0f, 0f, -0.25f, 94f, -30, 2, 64f);
    private static final WaterProfile PROFILE_20 = new WaterProfile(false, 3.2f, 51.2f, 0.5f, 0.01f, 1.0f, false, 0f, 0.1f, 0.1f, 94f, -4, 1, 512f);
    private static final WaterProfile PROFILE_21 = new WaterProfile(false, 0f, 51.2f, 0.5f, 0.01f, 1.0f, false, 0f, 0.1f, 0.1f, 94f, -16, 1, 0f);
    private static final WaterProfile PROFILE_22 = new WaterProfile(true, 16f, 256f, 0.5f, 0.015f, 0.8f, false, 0f, 0f, -0.25f, 94f, 0, 1, 256f);
    private static final WaterProfile PROFILE_23 = new WaterProfile(true, 4.8f, 38.4f, 0.5f, 0.01f, 1.0f, false, 0f, -0.075f, 0f, 65f, -30, 1, 64f);
    private static final WaterProfile PROFILE_24 = new WaterProfile(true, 4.8f, 38.4f, 0.5f, 0.01f, 1.0f, false, 0f, -0.075f, 0f, 94f, 40, 1, 64f);
    private static final WaterProfile PROFILE_25 = new WaterProfile(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f, 0, 1, 64f);
    private static final WaterProfile PROFILE_26 = new WaterProfile(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f, 0, 1, 64f);
    private static final WaterProfile PROFILE_27 = new WaterProfile(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f, 0, 1, 64f);
    private static final WaterProfile PROFILE_28 = new WaterProfile(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f, 50, 1, 64f);
    private static final WaterProfile PROFILE_29 = new WaterProfile(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f, 0, 1, 64f);
    private static final WaterProfile PROFILE_30 = new WaterProfile(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f, 12, 1, 128f);
    private static final WaterProfile PROFILE_31 = new WaterProfile(true, 16f, 256f, 0.5f, 0.01f, 1.0f, false, 0f, 0f, -0.25f, 94f, 0, 1, 64f);
    private static final WaterProfile PROFILE_32 = new WaterProfile(true, 3.2f, 25.6f, 0.5f, 0.01f, 1.5f, false, 0f, 0f, -0.25f, 94f, -89, 1, 64f);
    private static final WaterProfile PROFILE_33 = new WaterProfile(true, 6.4f, 51.2f, 0.5f, 0.01f, 1.5f, false, 0f, 0f, -0.25f, 94f, 4, 1, 64f);

    static {
        // 0xFFFFFFFF is the int -1 that the field comment treats as no override; 0xFFFFFF is a
        // different value, 16777215, so those profiles do carry a surface color.
        material(PROFILE_1, 0xFFFFFFFF, 0x8C, 0x207, 0x5B542A);
        material(PROFILE_2, 0xFFFFFFFF, 0x8C, 0x207, 0x5B542A);
        material(PROFILE_3, 0xFFFFFFFF, 0xFF, 0x265, 0xB3A98F);
        material(PROFILE_4, 0xFFFFFFFF, 0x8C, 0x207, 0x5B542A);
        material(PROFILE_5, 0xFFFFFFFF, 0x8C, 0x272, 0x494642);
        material(PROFILE_6, 0xFFFFFF, 0xFF, 0x190, 0x2E2820);
        material(PROFILE_7, 0xFFFFFF, 0xFF, 0x190, 0x2E2820);
        material(PROFILE_8, 0xFFFFFF, 0xC8, 0x190, 0x2E2820);
        material(PROFILE_9, 0xFFFFFF, 0xFF, 0x190, 0x2E2820);
        material(PROFILE_10, 0xFFFFFFFF, 0xFF, 0x190, 0x2E2820);
        material(PROFILE_11, 0xFFFFFF, 0xFF, 0x56D, 0x2E2820);
        material(PROFILE_12, 0xFFFFFFFF, 0xFF, 0x190, 0x2E2820);
        material(PROFILE_13, 0xFFFFFF, 0xFF, 0x190, 0x2E2820);
        material(PROFILE_14, 0xC36301, 0xFF, 0x63, 0x2E2820);
        material(PROFILE_15, 0xFFFFFF, 0xFF, 0x190, 0x2E2820);
        material(PROFILE_16, 0xFFFFFF, 0xFF, 0x190, 0x2E2820);
        material(PROFILE_17, 0xFFFFFFFF, 0x64, 0x20C, 0xC4C6CD);
        material(PROFILE_18, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_19, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_20, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_21, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_22, 0xFFFFFFFF, 0x8C, 0x200, 0x483D28);
        material(PROFILE_23, 0xFFFFFFFF, 0xFA, 0x272, 0x3F3A3A);
        material(PROFILE_24, 0xFFFFFFFF, 0xDC, 0x272, 0x3F3A3A);
        material(PROFILE_25, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_26, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_27, 0xFFFFFFFF, 0x78, 0x200, 0x61401F);
        material(PROFILE_28, 0xFFFFFFFF, 0xAA, 0x190, 0x373934);
        material(PROFILE_29, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_30, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_31, 0xFFFFFFFF, 0x64, 0x200, 0x61401F);
        material(PROFILE_32, 0x781607, 0xFF, 0x190, 0x544E35);
        material(PROFILE_33, 0x781607, 0xFF, 0x190, 0x544E35);

        // These calls overwrite the constructor's derived floor height: PROFILE_6 would get 30
        // from foamDepth 94 and keeps 30, while PROFILE_11 goes from 0 to 100.
        terrain(PROFILE_1, 8f, 4f);
        terrain(PROFILE_2, 8f, 8f);
        terrain(PROFILE_3, 8f, 5f);
        terrain(PROFILE_4, 8f, 4f);
        terrain(PROFILE_5, 8f, 8f);
        terrain(PROFILE_6, 30f, 4f);
        terrain(PROFILE_7, 0f, 4f);
        terrain(PROFILE_8, 0f, 5f);
        terrain(PROFILE_9, 0f, 4f);
        terrain(PROFILE_10, 30f, 4f);
        terrain(PROFILE_11, 100f, 4f);
        terrain(PROFILE_12, 20f, 4f);
        terrain(PROFILE_13, 0f, 4f);
        terrain(PROFILE_14, 0f, 4f);
        terrain(PROFILE_15, 0f, 4f);
        terrain(PROFILE_16, 0f, 4f);
        terrain(PROFILE_17, 30f, 4f);
        terrain(PROFILE_18, 30f, 5f);
        terrain(PROFILE_19, 30f, 32f);
        terrain(PROFILE_20, 30f, 6f);
        terrain(PROFILE_21, 0f, 5f);
        terrain(PROFILE_22, 30f, 5f);
        terrain(PROFILE_23, 1f, 5f);
        terrain(PROFILE_24, 30f, 5f);
        terrain(PROFILE_25, 30f, 5f);
        terrain(PROFILE_26, 30f, 5f);
        terrain(PROFILE_27, 30f, 5f);
        terrain(PROFILE_28, 30f, 5f);
        terrain(PROFILE_29, 50f, 5f);
        terrain(PROFILE_30, 30f, 5f);
        terrain(PROFILE_31, 20f, 5f);
        terrain(PROFILE_32, 50f, 5f);
        terrain(PROFILE_33, 30f, 5f);
    }

    /**
     * Sets the four mutable material fields in one call; it runs only from the static initializer
     * above.
     */
    private static void material(WaterProfile profile, int surfaceColor, int alpha, int textureId, int floorColor) {
        profile.surfaceColorOverride = surfaceColor;
        profile.waterAlpha = alpha;
        profile.floorReplacementTexture = textureId;
        profile.floorColor = floorColor;
    }

    /**
     * Overrides the constructor's floor height strength and the default falloff of 4.
     */
    private static void terrain(WaterProfile profile, float strength, float falloff) {
        profile.floorHeightStrength = strength;
        profile.floorHeightFalloff = falloff;
    }

    /**
     * Keyed by tileKey of scene-local coordinates; a concurrent map, whereas surfaces and the
     * cached revision and base fields are plain unsynchronized fields.
     */
    private final Map<Long, WaterTile> flaggedTiles = new ConcurrentHashMap<>();
    /**
     * Keyed by the same chunkKey that rebuildSurfaces computes, so a surface is reused across
     * rebuilds as long as its group still has tiles.
     */
    private final Map<Long, WaterSurface> surfaces = new HashMap<>();
    /**
     * Starts at 0 and is only ever incremented, by flagging changes and clears.
     */
    private final AtomicLong flaggedRevision = new AtomicLong();
    /**
     * Cache stamp for the last rebuild; the MIN_VALUE sentinels make the first rebuild always
     * proceed.
     */
    private long surfacesRevision = Long.MIN_VALUE;
    private int surfacesBaseX = Integer.MIN_VALUE;
    private int surfacesBaseY = Integer.MIN_VALUE;

    public static boolean isWaterOverlay(int overlayId) {
        return WATER_OVERLAY_IDS.contains(overlayId);
    }

    // Diagnostics: how many overlay tiles were scanned vs classified as water,
    // plus the frequency of textured non-water overlays keyed by (overlay byte, texture).
    private static long scannedOverlayTiles;
    /**
     * Static counters shared by every registry instance.
     */
    private static long waterTexMatches;
    private static int lastWaterTex = -1;
    /**
     * Key packs the overlay byte in the high 16 bits and the texture in the low 16; the value is
     * the number of times that pair was seen.
     */
    private static final java.util.Map<Integer,Integer> nonWaterTexFreq = new java.util.concurrent.ConcurrentHashMap<>();

    // Records one scanned overlay tile; non-water tiles with a texture are tallied.
    public static void noteOverlayScanned(int overlayByte, int overlayTex, boolean water) {
        scannedOverlayTiles++;
        if (water) { waterTexMatches++; lastWaterTex = overlayTex; }
        else if (overlayTex > 0) {
            // Example: overlayByte 5 with texture 40 gives 0x00050028.
            int key = ((overlayByte & 0xffff) << 16) | (overlayTex & 0xffff);
            Integer c = nonWaterTexFreq.get(key);
            nonWaterTexFreq.put(key, c == null ? 1 : c + 1);
        }
    }

    // Summary of the scan counters and the most frequent textured non-water overlay.
    public static String scanDiag() {
        // Strict greater-than means that on a tie the first entry met in the map's iteration order
        // wins.
        int topKey = -1, topCount = 0;
        for (java.util.Map.Entry<Integer,Integer> e : nonWaterTexFreq.entrySet()) {
            if (e.getValue() > topCount) { topCount = e.getValue(); topKey = e.getKey(); }
        }
        // topCount stays 0 only when no textured non-water overlay has been recorded.
        String top = topCount == 0 ? "none"
                : "byte=" + (topKey >>> 16) + ",tex=" + (topKey & 0xffff) + ",count=" + topCount;
        return "scannedOverlayTiles=" + scannedOverlayTiles + " waterTexMatches=" + waterTexMatches
                + " lastWaterTex=" + lastWaterTex + " topNonWaterTexturedOverlay(" + top + ")";
    }

    /**
     * Non-water overlays are dropped before touching the map. The revision only moves when the
     * tile is new or its overlay or color changed, so re-flagging an identical tile does not force
     * a rebuild. Coordinates are scene-local; rebuildSurfaces adds the scene base.
     */
    public void flagOverlayTile(int plane, int tileX, int tileY, int overlayId, int areaColor) {
        if (!isWaterOverlay(overlayId)) return;
        WaterTile old = flaggedTiles.put(tileKey(plane, tileX, tileY),
                new WaterTile(overlayId, areaColor));
        if (old == null || old.overlayId != overlayId || old.areaColor != areaColor)
            flaggedRevision.incrementAndGet();
    }

    public int flaggedCellCount() { return flaggedTiles.size(); }

    /**
     * Checks run top to bottom and the first match wins, with all rectangle bounds inclusive.
     * Rectangle-only tests apply to any water overlay, while id-qualified tests apply only to that
     * overlay. Unmatched water falls through to PROFILE_18.
     */
    public WaterProfile profileFor(int worldX, int worldY, int overlayId) {
        if (overlayId == 0 || !isWaterOverlay(overlayId)) return null;
        int x = worldX, y = worldY, id = overlayId;
        if (x >= 3158 && y >= 3160 && x <= 3240 && y <= 3200) return PROFILE_1;
        if (x >= 2432 && y >= 10110 && x <= 2561 && y <= 10177) return PROFILE_23;
        if (x >= 2888 && y >= 4425 && x <= 2940 && y <= 4475) return PROFILE_24;
        if (x >= 2942 && y >= 3310 && x <= 3008 && y <= 3370) return PROFILE_19;
        if (x >= 2985 && y >= 3375 && x <= 3025 && y <= 3388) return PROFILE_20;
        if (x >= 2828 && y >= 3439 && x <= 2833 && y <= 3448) return PROFILE_21;
        if (x >= 2880 && y >= 3146 && x <= 2896 && y <= 3162) return PROFILE_20;
        if (x >= 1740 && y >= 5275 && x <= 1760 && y <= 5295) return PROFILE_8;
        // This rectangle lies inside the PROFILE_13 one tested next, so PROFILE_13 only sees the
        // one-tile border ring, e.g. (3087, 3930) fails x >= 3088 here and matches below.
        if (x >= 3088 && y >= 3917 && x <= 3122 && y <= 3949) return PROFILE_16;
        if (x >= 2830 && y >= 5885 && x <= 2930 && y <= 5960) return PROFILE_9;
        // Contains the PROFILE_8 rectangle, which was tested earlier and so takes precedence for
        // tiles inside it.
        if (x >= 1707 && y >= 5227 && x <= 1793 && y <= 5378) return PROFILE_28;
        if ((x >= 2049 && y >= 5630 && x <= 2105 && y <= 5685)
                || (x >= 2380 && y >= 5185 && x <= 2560 && y <= 5250)) return PROFILE_10;
        if (x >= 2367 && y >= 5050 && x <= 2545 && y <= 5190) return PROFILE_12;
        if (x >= 3087 && y >= 3916 && x <= 3123 && y <= 3950) return PROFILE_13;
        if (x >= 2733 && y >= 9528 && x <= 2824 && y <= 9620) return PROFILE_14;
        // Overlay 31 inside this strip gets PROFILE_11; elsewhere it reaches the 61-or-31 test and
        // gets PROFILE_6.
        if (id == 31 && x >= 2060 && y >= 3150 && x <= 2870 && y <= 3200) return PROFILE_11;
        if (id == 1096 && x >= 3330 && y >= 3920 && x <= 3390 && y <= 3980) return PROFILE_15;
        // Overlay 651 is split by y alone: y 6000 and above gives PROFILE_5, anything lower gives
        // PROFILE_4.
        if (id == 651 && y >= 6000) return PROFILE_5;
        if (id == 651) return PROFILE_4;
        if (id == 668) return PROFILE_2;
        if (id == 598) return PROFILE_3;
        if (id == 174) return PROFILE_17;
        if (id == 61 || id == 31) return PROFILE_6;
        if (id == 1096) return PROFILE_7;
        // Overlay 670 always returns here, so no later test ever sees it.
        if (id == 670) return x >= 2436 && y >= 4873 && x <= 2488 && y <= 4923 ? PROFILE_32 : PROFILE_33;
        if (id == 669 && x >= 3580 && y >= 5060 && x <= 3710 && y <= 5190) return PROFILE_22;
        if (id == 669 && x >= 2760 && y >= 3006 && x <= 2815 && y <= 3036) return PROFILE_30;
        if (id == 669 && ((x >= 3250 && y >= 2754 && x <= 3300 && y <= 2920) || (x >= 3250 && y >= 2900 && x <= 3400 && y <= 3140))) return PROFILE_26;
        if (id == 669 && x >= 3350 && y >= 3200 && x <= 3440 && y <= 3500) return PROFILE_27;
        // No overlay check: any water overlay not caught above, e.g. id 1 at (2800, 3000), gets
        // PROFILE_29.
        if (x >= 2785 && y >= 2935 && x <= 2950 && y <= 3115) return PROFILE_29;
        if (id == 669 && ((x >= 3080 && y >= 3382 && x <= 3140 && y <= 3560)
                || (x >= 3100 && y >= 3310 && x <= 3230 && y <= 3400)
                || (x >= 3210 && y >= 3200 && x <= 3272 && y <= 3320)
                || (x >= 3250 && y >= 3155 && x <= 3272 && y <= 3200))) return PROFILE_25;
        if (x >= 2875 && y >= 9339 && x <= 2945 && y <= 9407) return PROFILE_31;
        return PROFILE_18;
    }

    /**
     * Regroups every flagged tile on each run instead of applying deltas, because a changed scene
     * base can move tiles into different profiles and therefore different chunk keys.
     */
    public void rebuildSurfaces(int sceneBaseX, int sceneBaseY) {
        // Read before scanning, so any flag added during the loop raises the counter past the
        // stored stamp and triggers another rebuild next call.
        long revision = flaggedRevision.get();
        if (revision == surfacesRevision && sceneBaseX == surfacesBaseX && sceneBaseY == surfacesBaseY)
            return;
        // With nothing flagged, every surface is disposed and the stamp recorded, so repeat calls
        // return early until something changes.
        if (flaggedTiles.isEmpty()) {
            disposeSurfaces();
            surfacesRevision = revision;
            surfacesBaseX = sceneBaseX;
            surfacesBaseY = sceneBaseY;
            return;
        }

        // Tiles and creation parameters per chunk key; a chunk holding two overlays or two
        // profiles yields two groups.
        Map<Long, IntArray> groupedTiles = new HashMap<>();
        Map<Long, SurfaceSpec> specs = new HashMap<>();
        for (Map.Entry<Long, WaterTile> e : flaggedTiles.entrySet()) {
            long key = e.getKey();
            WaterTile tile = e.getValue();
            int overlayId = tile.overlayId;
            int plane = planeOf(key);
            int tileX = tileXOf(key);
            int tileY = tileYOf(key);
            // Profiles are chosen in world coordinates, so the scene base is added to the stored
            // local position.
            WaterProfile profile = profileFor(sceneBaseX + tileX, sceneBaseY + tileY, overlayId);
            if (profile == null) continue;
            // Example: plane 0, tile (13, 70) falls in chunk (1, 8), and the spec below records
            // origin (8, 64).
            long chunkKey = chunkKey(plane, tileX >> 3, tileY >> 3, overlayId, profile.profileId);
            IntArray tiles = groupedTiles.get(chunkKey);
            if (tiles == null) {
                tiles = new IntArray(64);
                groupedTiles.put(chunkKey, tiles);
                // The spec, including areaColor, comes from whichever tile of the group the
                // iteration meets first; the map's iteration order is not defined, so with mixed
                // colors in one chunk the chosen color is not fixed.
                specs.put(chunkKey, new SurfaceSpec(plane, tileX >> 3 << 3, tileY >> 3 << 3,
                        overlayId, tile.areaColor, profile));
            }
            tiles.add(packTile(tileX, tileY));
        }

        // Surfaces whose key has no tiles this round are disposed and removed before new ones are
        // created.
        Iterator<Map.Entry<Long, WaterSurface>> it = surfaces.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, WaterSurface> entry = it.next();
            if (!groupedTiles.containsKey(entry.getKey())) {
                entry.getValue().dispose();
                it.remove();
            }
        }
        for (Map.Entry<Long, IntArray> entry : groupedTiles.entrySet()) {
            long chunkKey = entry.getKey();
            IntArray tiles = entry.getValue();
            // Sorting packed values orders tiles by x, then y, for non-negative coordinates below
            // 32768, giving replaceTiles a stable order.
            tiles.sort();
            WaterSurface surface = surfaces.get(chunkKey);
            // An existing surface is kept as is; its spec is used only at creation, so an existing
            // surface keeps the area color it was created with.
            if (surface == null) {
                SurfaceSpec spec = specs.get(chunkKey);
                surface = new WaterSurface(spec.plane, spec.chunkOriginX, spec.chunkOriginY,
                        spec.overlayId, spec.areaColor, spec.profile);
                surfaces.put(chunkKey, surface);
            }
            surface.replaceTiles(tiles);
        }
        // Stamped only after all surfaces are updated, so an exception above leaves the old stamp
        // and the next call retries.
        surfacesRevision = revision;
        surfacesBaseX = sceneBaseX;
        surfacesBaseY = sceneBaseY;
    }

    /**
     * A read-only live view, so it reflects later rebuilds and clears rather than a snapshot.
     */
    public Collection<WaterSurface> surfaces() {
        return Collections.unmodifiableCollection(surfaces.values());
    }

    /**
     * Reflects built surfaces, not flags: after clearSceneFlags this stays true until the next
     * rebuild disposes the meshes.
     */
    public boolean hasVisibleWater() { return !surfaces.isEmpty(); }

    /**
     * Drops flags and meshes together; the revision bump plus the reset stamp make the next
     * rebuild start from scratch.
     */
    public void clear() {
        flaggedTiles.clear();
        flaggedRevision.incrementAndGet();
        clearSurfaceMeshes();
    }

    /**
     * Leaves existing meshes alive; the next rebuildSurfaces sees an empty map and disposes them.
     */
    public void clearSceneFlags() {
        flaggedTiles.clear();
        flaggedRevision.incrementAndGet();
    }

    /**
     * Returns the number of surfaces disposed and resets the stamp so the next rebuild cannot
     * short-circuit, even with unchanged flags and base.
     */
    public int clearSurfaceMeshes() {
        int count = surfaces.size();
        disposeSurfaces();
        surfacesRevision = Long.MIN_VALUE;
        surfacesBaseX = Integer.MIN_VALUE;
        surfacesBaseY = Integer.MIN_VALUE;
        return count;
    }

    private void disposeSurfaces() {
        for (WaterSurface surface : surfaces.values()) surface.dispose();
        surfaces.clear();
    }

    private static long tileKey(int plane, int x, int y) {
        // Layout: plane from bit 40 up, x in bits 20-39, y in bits 0-19; e.g. plane 1, (13, 70)
        // gives 0x100_0000D_00046.
        return ((long)plane << 40) | ((long)(x & 0xFFFFF) << 20) | (y & 0xFFFFF);
    }
    /**
     * Example: (10, 3) packs to 0x000A0003; y keeps only its low 16 bits.
     */
    private static int packTile(int x, int y) { return (x << 16) | (y & 0xFFFF); }
    /**
     * Reads only two plane bits, so planes above 3 are not recovered intact.
     */
    private static int planeOf(long key) { return (int)(key >> 40) & 3; }
    private static int tileXOf(long key) { return (int)(key >> 20) & 0xFFFFF; }
    private static int tileYOf(long key) { return (int)key & 0xFFFFF; }
    private static long chunkKey(int plane, int chunkX, int chunkY, int overlayId, int profileId) {
        // Layout: profileId in bits 58-63, overlay id in bits 42-57, plane in 40-41, chunk x in
        // 20-39, chunk y in 0-19; profile ids up to 63 stay distinct.
        return ((long)(profileId & 0x3F) << 58) | ((long)(overlayId & 0xFFFF) << 42)
                | ((long)plane << 40) | ((long)(chunkX & 0xFFFFF) << 20) | (chunkY & 0xFFFFF);
    }

    /**
     * Immutable record of what was flagged at one tile; flagOverlayTile compares both fields to
     * decide whether the revision moves.
     */
    private static final class WaterTile {
        final int overlayId;
        final int areaColor;
        WaterTile(int overlayId, int areaColor) {
            this.overlayId = overlayId;
            this.areaColor = areaColor;
        }
    }

    /**
     * Parameters captured from the first tile of a chunk group, used only when a new WaterSurface
     * must be constructed.
     */
    private static final class SurfaceSpec {
        final int plane;
        final int chunkOriginX;
        final int chunkOriginY;
        final int overlayId;
        final int areaColor;
        final WaterProfile profile;
        SurfaceSpec(int plane, int chunkOriginX, int chunkOriginY, int overlayId,
                    int areaColor, WaterProfile profile) {
            this.plane = plane;
            this.chunkOriginX = chunkOriginX;
            this.chunkOriginY = chunkOriginY;
            this.overlayId = overlayId;
            this.areaColor = areaColor;
            this.profile = profile;
        }
    }
}
