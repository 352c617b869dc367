/*
 * Holds a fixed table of rectangular terrain zones and eases scene lighting toward the settings of
 * the zone holding the player's tile. zoneAt returns the first table zone that contains a tile, or
 * a zone generated on a 64-tile grid in one area. updateLighting is reached through
 * refreshTerrainState and applyLightTransform, and eases the shared static fog, brightness,
 * intensity and light-direction values toward that zone's targets at most once per frame-tick
 * value. primed, lastKey and changed are shared mutable state that decide whether a call seeds,
 * eases, snaps or does nothing. drawLightSpots separately registers the lights in lightSpots while
 * the player stands inside one zone's rectangle.
 */
package com.alrevia.obmedex.client.render.terrain;

import client.RenderSettings;
import config.TextureBitmaps;
import app.math.Vector3;
import app.lighting.LightGrid;
import app.vertex.LightProfile;
import app.vertex.LightSource;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TerrainZones {

    /**
     * zoneAt scans this array in order, so where rectangles overlap the earlier entry wins; for
     * example, the entry at index 19 lies inside index 20's rectangle and takes precedence there.
     * For the blended color, the 30/70 mix gives channels 206, 196 and 142, and scaleColor at 1.2
     * turns these into 247, 235 and 170.
     */
    public static final TerrainZone[] zones = new TerrainZone[] {
        standardZone(3137.0f, 9600.0f, 3195.0f, 9660.0f),
        standardZone(2690.0f, 9725.0f, 2745.0f, 9787.0f),
        deepZone(3009.0f, 9919.0f, 3071.0f, 10047.0f),
        standardZone(3264.0f, 4800.0f, 3327.0f, 4864.0f),
        standardZone(2843.0f, 5890.0f, 2914.0f, 5950.0f),
        createZone(2614.0f, 2553.0f, 2696.0f, 2633.0f, 2.0f, 1.0f, 0.5f, 1.0f, -50.0f, 0xACCED1, true),
        softZone(2369.0f, 5057.0f, 2430.0f, 5120.0f),
        softZone(2369.0f, 5120.0f, 2542.0f, 5184.0f),
        softZone(2498.0f, 5187.0f, 2526.0f, 5220.0f),
        softZone(2529.0f, 5187.0f, 2557.0f, 5218.0f),
        deepZone(3522.0f, 9665.0f, 3582.0f, 9725.0f),
        standardZone(1603.0f, 5579.0f, 1657.0f, 5627.0f),
        standardZone(1674.0f, 5579.0f, 1724.0f, 5627.0f),
        standardZone(2875.0f, 4352.0f, 3007.0f, 4416.0f),
        standardZone(2440.0f, 4875.0f, 2487.0f, 4921.0f),
        standardZone(2050.0f, 5635.0f, 2109.0f, 5687.0f),
        createZone(2838.0f, 3530.0f, 2876.0f, 3551.0f, 2.0f, 1.0f, 0.5f, 1.0f, -50.0f, 0xACCED1, false),
        standardZone(3456.0f, 9472.0f, 3520.0f, 9535.0f),
        createZone(2618.0f, 4663.0f, 2694.0f, 4742.0f, 2.0f, 1.0f, 0.5f, 1.0f, -50.0f, 0xACCED1, true),
        createZone(3400.0f, 3526.0f, 3457.0f, 3584.0f, 2.0f, 0.65f, 0.6f, 5.0f, -65.0f, 0x848C5B, false),
        createZone(3400.0f, 3167.0f, 3718.0f, 3585.0f, 2.0f, 0.65f, 0.6f, 5.0f, -65.0f, 0x848C5B, false),
        createZone(3084.0f, 3320.0f, 3135.0f, 3385.0f, 2.0f, 0.6f, 0.6f, 4.0f, -70.0f, 0x0A0808,
            false, new TerrainRect(3069.0f, 3207.0f, 3133.0f, 3333.0f)),
        createZone(2940.0f, 3664.0f, 3390.0f, 3975.0f, 2.0f, 0.95f, 0.5f, 1.0f, -50.0f, 0x222222, false),
        deepZone(2817.0f, 5250.0f, 2943.0f, 5374.0f),
        createZone(2847.0f, 5186.0f, 2942.0f, 5232.0f, 2.0f, 0.6f, 0.6f, 4.0f, -70.0f, 0x0A0808, true),
        standardZone(2811.0f, 9667.0f, 2977.0f, 9858.0f),
        standardZone(1731.0f, 5275.0f, 1792.0f, 5375.0f),
        standardZone(1600.0f, 5248.0f, 1665.0f, 5313.0f),
        standardZone(3403.0f, 5642.0f, 3446.0f, 5685.0f),
        standardZone(2735.0f, 9527.0f, 2822.0f, 9615.0f),
        deepZone(2824.0f, 9539.0f, 2871.0f, 9665.0f),
        standardZone(3200.0f, 9344.0f, 3329.0f, 9408.0f),
        createZone(3138.0f, 9537.0f, 3262.0f, 9603.0f, 2.0f, 0.65f, 0.6f, 2.0f, -65.0f, 0x25332D, true),
        standardZone(3200.0f, 9602.0f, 3331.0f, 9662.0f),
        standardZone(2978.0f, 9536.0f, 3072.0f, 9604.0f),
        standardZone(4160.0f, 5695.0f, 4225.0f, 5760.0f),
        standardZone(3390.0f, 4355.0f, 3456.0f, 4420.0f),
        standardZone(2976.0f, 9730.0f, 3064.0f, 9856.0f),
        standardZone(3586.0f, 5066.0f, 3710.0f, 5187.0f),
        createZone(1728.0f, 5128.0f, 1792.0f, 5248.0f, 0.5f, 0.65f, 0.6f, 3.0f, -65.0f, 0x0A0808, true),
        deepZone(3453.0f, 9729.0f, 3635.0f, 9850.0f),
        deepZone(3602.0f, 9666.0f, 3642.0f, 9730.0f),
        standardZone(2558.0f, 9473.0f, 2623.0f, 9535.0f),
        createZone(2107.0f, 4539.0f, 2178.0f, 4738.0f, 2.0f, 0.5f, 0.6f, 2.0f, -70.0f, 0x0A0808, true),
        deepZone(2299.0f, 9787.0f, 2371.0f, 9925.0f),
        createZone(2430.0f, 3264.0f, 2557.0f, 3335.0f, 2.0f, 0.95f, 0.5f, 5.0f, -50.0f, 0x827879, false),
        deepZone(2432.0f, 10110.0f, 2561.0f, 10177.0f),
        deepZone(2888.0f, 4425.0f, 2940.0f, 4475.0f),
        createZone(3011.0f, 10050.0f, 3133.0f, 10175.0f, 2.0f, 0.5f, 0.6f, 4.0f, -70.0f, 0x000000, true),
        createZone(2740.0f, 2875.0f, 3109.0f, 3138.0f, 2.0f, 1.0f, 0.6f, 2.5f, -70.0f,
            scaleColor(0xACCED1, 1.2f), false),
        // 30/70 blend of 0xACCED1 and 0xDCC071, then brightened
        createZone(3267.0f, 2680.0f, 3420.0f, 3279.0f, 2.0f, 1.0f, 0.6f, 4.0f, -70.0f,
            scaleColor((Math.round(0xAC * 0.3f + 0xDC * 0.7f) & 0xFF) << 16
                    | (Math.round(0xCE * 0.3f + 0xC0 * 0.7f) & 0xFF) << 8
                    | Math.round(0xD1 * 0.3f + 0x71 * 0.7f) & 0xFF, 1.2f), false,
            new TerrainRect(3254.0f, 2680.0f, 3474.0f, 3200.0f),
            new TerrainRect(3200.0f, 2680.0f, 3524.0f, 3135.0f),
            new TerrainRect(3135.0f, 2680.0f, 3524.0f, 3070.0f)),
        createZone(2819.0f, 9371.0f, 2863.0f, 9404.0f, 1.0f, 0.3f, 0.6f, 6.0f, -70.0f, 0x0A0808, true),
        deepZone(2819.0f, 9472.0f, 2880.0f, 9534.0f),
        darkZone(2883.0f, 9467.0f, 2943.0f, 9540.0f),
        createZone(2753.0f, 9275.0f, 2816.0f, 9344.0f, 1.0f, 0.6f, 0.6f, 6.0f, -70.0f, 0x0A0808, true),
        darkZone(2883.0f, 9280.0f, 2944.0f, 9332.0f),
        darkZone(2875.0f, 9339.0f, 2945.0f, 9407.0f),
        createZone(3343.0f, 5840.0f, 3378.0f, 5875.0f, 2.0f, 0.5f, 0.6f, 5.0f, -70.0f, 0x0A0808, true),
        createZone(3190.0f, 5887.0f, 3264.0f, 5965.0f, 2.0f, 0.5f, 0.6f, 5.0f, -70.0f, 0x0A0808, true),
        createZone(3264.0f, 5825.0f, 3328.0f, 5965.0f, 2.0f, 0.5f, 0.6f, 5.0f, -70.0f, 0x0A0808, true),
        createZone(3328.0f, 5887.0f, 3400.0f, 5965.0f, 2.0f, 0.5f, 0.6f, 5.0f, -70.0f, 0x0A0808, true)
    };

    static {
        // The flags are set by array index after construction, so inserting or removing a table
        // entry shifts every later index; these assignments must be updated along with the table.
        zones[10].dirty = true;
        zones[13].dirty = true;
        zones[14].locked = true;
        zones[15].dirty = true;
        zones[16].hidden = true;
        zones[17].dirty = true;
        zones[19].hidden = true;
        zones[26].hidden = true;
        zones[27].hidden = true;
        zones[31].dirty = true;
        zones[32].dirty = true;
        zones[39].locked = true;
        zones[40].dirty = true;
        zones[41].dirty = true;
        zones[42].dirty = true;
        zones[54].built = true;
        zones[54].locked = true;
        zones[55].locked = true;
        zones[56].locked = true;
        zones[57].locked = true;
        zones[58].locked = true;
        zones[59].locked = true;
        zones[60].locked = true;
    }

    /**
     * Tile coordinates of the lights placed by drawLightSpots; all of them fall within the tile
     * range that method tests.
     */
    public static final int[][] lightSpots = new int[][] {
        {2790, 9326}, {2795, 9326}, {2790, 9331}, {2795, 9331}
    };
    public static final LightProfile glowMaterial;

    static {
        // Built once at class load and reused for every spot light; drawLightSpots applies it with
        // the same color that it passes to updateLight.
        LightProfile profile = new LightProfile();
        profile.setFlicker(0.4f, 8.0f);
        profile.setPulse(0.3f, 6.0f);
        profile.setColor(0xC36301);
        profile.setFalloff(0.125f);
        glowMaterial = profile;
    }

    /**
     * computeLightDirection overwrites this target in place, and applyLightTransform also writes
     * it when the values are not yet primed.
     */
    public static final Vector3 targetLightDir = new Vector3();
    /**
     * The eased direction, which updateLighting moves toward targetLightDir and
     * applyLightTransform returns negated.
     */
    public static final Vector3 currentLightDir = new Vector3();
    /**
     * False until updateLighting has seeded the eased values from a zone's targets; it is reset
     * whenever the game is not running or there is no local player, so the next update snaps
     * instead of easing.
     */
    public static boolean primed;
    /**
     * Starting at Integer.MIN_VALUE makes the first real frame tick count as a new step.
     */
    public static int lastKey = Integer.MIN_VALUE;
    /**
     * These initial values hold until the first primed update replaces them.
     */
    public static float fogDensity = 0.5f;
    public static float brightness = 1.0f;
    public static float lightIntensity = 1.0f;
    /**
     * A one-shot request consumed by getAndSet(false) in updateLighting: when set, it forces a
     * pass even within an already processed frame and snaps brightness to its target.
     */
    public static final AtomicBoolean changed = new AtomicBoolean();

    /**
     * The four presets share blockSize 2.0, color 0x0A0808 and randomized height, and differ only
     * in heightScale, noise, waveCount and yaw.
     */
    public static TerrainZone standardZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, 0.65f, 0.6f, 3.0f, -65.0f, 0x0A0808, true);
    }

    public static TerrainZone deepZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, 0.5f, 0.6f, 4.0f, -70.0f, 0x0A0808, true);
    }

    public static TerrainZone darkZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, 0.6f, 0.6f, 6.0f, -70.0f, 0x0A0808, true);
    }

    public static TerrainZone softZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, 0.5f, 0.65f, 5.0f, -55.0f, 0x0A0808, true);
    }

    /**
     * Wraps the four bounds in a TerrainRect and passes every setting to TerrainZone;
     * carvedRegions is an empty array when no rectangles are given.
     */
    public static TerrainZone createZone(float minX, float minY, float maxX, float maxY,
                                       float blockSize, float heightScale, float noise,
                                       float waveCount, float yaw, int baseColor,
                                       boolean randomizeHeight, TerrainRect... carvedRegions) {
        return new TerrainZone(new TerrainRect(minX, minY, maxX, maxY),
                blockSize, heightScale, noise, waveCount, yaw, baseColor, randomizeHeight, carvedRegions);
    }

    /**
     * Multiplies each 8-bit channel by factor, truncates toward zero and clamps to 0..255, so one
     * channel cannot overflow into its neighbour. Example: 0xACCED1 at 1.2 maps 172, 206, 209 to
     * 206, 247, 250, giving 0xCEF7FA; a channel of 0xDC would reach 264 and clamp to 255.
     */
    public static int scaleColor(int rgb, float factor) {
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        r = r < 0 ? 0 : (r > 255 ? 255 : r);
        int gC = (int) (((rgb >> 8) & 0xFF) * factor);
        gC = gC < 0 ? 0 : (gC > 255 ? 255 : gC);
        int b = (int) ((rgb & 0xFF) * factor);
        b = b < 0 ? 0 : (b > 255 ? 255 : b);
        return (r << 16) | (gC << 8) | b;
    }

    /**
     * Does nothing without a light scene, when no dynamic lights are available, outside the game,
     * without a local player, or while a terrain rebuild is pending.
     */
    public static void drawLightSpots(LightGrid lightScene, int frame) {
        if (lightScene == null) {
            return;
        }
        int layoutMode = RenderSettings.layoutMode;
        if (LightGrid.INSTANCE.getMaxLights() < 1 || !RenderSettings.inGame || RenderSettings.localPlayer == null
                || TerrainRenderer.needsRebuild()) {
            return;
        }

        // A snapshot for this frame supplies both the chunk origin and the player's tile; without
        // one, the origin is base minus offset and the tile is derived from the local position.
        TerrainChunkAsync terrain = EventBus.terrainChunks;
        boolean hasSnapshot = terrain.hasSnapshot(frame);
        int centerChunkX = hasSnapshot ? terrain.snapshotBaseX : RenderSettings.baseX - RenderSettings.offsetX;
        int centerChunkY = hasSnapshot ? terrain.snapshotBaseY : RenderSettings.baseY - RenderSettings.offsetY;
        int centerTileX = hasSnapshot ? terrain.snapshotTileX : Integer.MIN_VALUE;
        int centerTileY = hasSnapshot ? terrain.snapshotTileY : Integer.MIN_VALUE;
        // Local coordinates use 128 units per tile: localX 4928 gives 4922 >> 7 = 38 tiles past
        // the chunk origin.
        int worldTileX = centerTileX != Integer.MIN_VALUE ? centerTileX
                : centerChunkX + ((RenderSettings.localPlayer.localX - 6) >> 7);
        int worldTileY = centerTileY != Integer.MIN_VALUE ? centerTileY
                : centerChunkY + ((RenderSettings.localPlayer.localY - 6) >> 7);

        // These bounds equal the rectangle of zones[54]; outside it, no spot light is updated this
        // frame.
        if (worldTileX < 2753 || worldTileX > 2816 || worldTileY < 9275 || worldTileY > 9344) {
            return;
        }

        for (int i = 0; i < lightSpots.length; i++) {
            int tileX = lightSpots[i][0];
            int tileY = lightSpots[i][1];
            // Tile X is packed from bit 20, tile Y from bit 6, and index+1 into the low bits; with
            // tile Y below 16384 and at most 63 spots the fields never overlap, so each spot keeps
            // a distinct, stable key across frames.
            long key = ((long) tileX << 20) + ((long) tileY << 6) + i + 1L;
            // The position is the tile centre relative to the chunk origin: tile 2790 with origin
            // 2752 gives 38 * 128 + 64 = 4928, and the height is fixed at -500.
            LightSource light = lightScene.updateLight(key,
                    (tileX - centerChunkX) * 128.0f + 64.0f,
                    -500.0f,
                    (tileY - centerChunkY) * 128.0f + 64.0f,
                    0,
                    0xC36301,
                    frame);
            glowMaterial.applyTo(light, 0xC36301, -1);
        }
    }

    /**
     * The tile is Integer.MIN_VALUE when there is no local player, which zoneAt treats as having
     * no zone.
     */
    public static void refreshTerrainState() {
        int frame = app.journal.GameClient.frameTick;
        int playerTileX = RenderSettings.localPlayer == null
                ? Integer.MIN_VALUE
                : RenderSettings.baseX - RenderSettings.offsetX + ((RenderSettings.localPlayer.localX - 6) >> 7);
        int playerTileY = RenderSettings.localPlayer == null
                ? Integer.MIN_VALUE
                : RenderSettings.baseY - RenderSettings.offsetY + ((RenderSettings.localPlayer.localY - 6) >> 7);
        updateLighting(TerrainRenderer.fadeSpeed, frame, playerTileX, playerTileY);
    }

    /**
     * Moves current the fraction step of the way toward target and rounds to six decimals; once
     * within 0.001 it returns target exactly, so the easing ends. Example: 0.5 toward 0.6 with
     * step 0.02 gives 0.502.
     */
    public static float smoothToward(float current, float target, float step) {
        float delta = current - target;
        if (Math.abs(delta) <= 0.001f) {
            return target;
        }
        float next = current - delta * step;
        return Math.round(next * 1000000.0f) * 0.000001f;
    }

    /**
     * Pitch and yaw in degrees come from the zone's falloff and waterLevel, or are -50 and 155
     * without a zone. The defaults give about (0.272, -0.766, 0.583); the formula already yields
     * unit length, so nor() only trims rounding error.
     */
    public static void computeLightDirection(TerrainZone zone, Vector3 out) {
        float pitch = zone != null ? zone.falloff : -50.0f;
        float yaw = zone != null ? zone.waterLevel : 155.0f;
        double pitchRadians = Math.toRadians(pitch);
        double yawRadians = Math.toRadians(yaw);
        out.setValues(
                (float) (Math.sin(yawRadians) * Math.cos(pitchRadians)),
                (float) Math.sin(pitchRadians),
                (float) (-Math.cos(pitchRadians) * Math.cos(yawRadians)));
        out.nor();
    }

    /**
     * Computes (fit - base) * 2 * ground, rounded to four decimals, where base is lightAmount or,
     * when that is not positive, the level for the brightness setting. fit is 1.1 with dynamic
     * lights and 1.25 without; ground is the zone's cellHeight, or 0.65 above tile Y 4000 and 1.0
     * elsewhere. Example: base 0.6, lights on and ground 0.65 give 0.65.
     */
    public static float computeExposure(TerrainZone zone, int tileY) {
        double exposureBase = TextureBitmaps.lightAmount;
        if (exposureBase <= 0.0) {
            exposureBase = RenderSettings.lightLevelFor(RenderSettings.brightnessSetting);
        }
        float ground = zone != null ? zone.cellHeight : (tileY > 4000 ? 0.65f : 1.0f);
        int layoutMode = RenderSettings.layoutMode;
        double fit = (LightGrid.INSTANCE.getMaxLights() > 0 ? 0.0 : 0.15) + 1.1;
        double exposure = (fit - exposureBase) * 2.0 * ground;
        return (float) (Math.round(exposure * 10000.0) * 0.0001);
    }

    public static void updateLighting(float delta, int frame, int tileX, int tileY) {
        boolean stepped = lastKey != frame;
        // The flag is consumed before the game-state check, so a request made outside the game is
        // dropped; the next update that primes snaps every value anyway.
        boolean forced = changed.getAndSet(false);
        if (!stepped && !forced) {
            return;
        }
        if (stepped) {
            lastKey = frame;
        }
        if (!RenderSettings.inGame || RenderSettings.localPlayer == null) {
            primed = false;
            return;
        }

        TerrainZone zone = zoneAt(tileX, tileY);
        // Without a zone, the fog target is 0.6 above tile Y 4000 and 0.5 elsewhere.
        float targetFog = tileY > 4000 ? 0.6f : 0.5f;
        if (zone != null) {
            targetFog = zone.heightScale;
        }
        float targetBrightness = computeExposure(zone, tileY);
        float targetIntensity = zone != null ? zone.noise : 1.0f;
        Vector3 targetLight = targetLightDir;
        computeLightDirection(zone, targetLight);

        // Unprimed, the targets are taken as they are instead of easing from the values left over
        // from earlier calls.
        if (!primed) {
            fogDensity = targetFog;
            brightness = targetBrightness;
            lightIntensity = targetIntensity;
            currentLightDir.set(targetLight);
            primed = true;
            return;
        }

        // Example: delta 5 gives 0.1, while delta 20 would give 0.4 and is capped at 0.2, so
        // brightness, fog and direction never cover more than a fifth of the gap in one step.
        float smoothing = delta * 0.02f;
        if (smoothing < 0.001f) {
            smoothing = 0.001f;
        } else if (smoothing > 0.2f) {
            smoothing = 0.2f;
        }

        if (forced) {
            brightness = targetBrightness;
        } else if (stepped) {
            brightness = smoothToward(brightness, targetBrightness, smoothing);
        }

        // A forced pass within an already processed frame stops here, so fog, intensity and
        // direction advance only once per frame value.
        if (!stepped) {
            return;
        }

        fogDensity = smoothToward(fogDensity, targetFog, smoothing);
        // Intensity moves by the fixed amount smoothing rather than by a fraction of the gap, and
        // snaps once the gap is within that amount.
        float intensityDelta = targetIntensity - lightIntensity;
        if (Math.abs(intensityDelta) <= smoothing) {
            lightIntensity = targetIntensity;
        } else {
            lightIntensity += intensityDelta > 0.0f ? smoothing : -smoothing;
        }

        float dx = targetLight.x - currentLightDir.x;
        float dy = targetLight.y - currentLightDir.y;
        float dz = targetLight.z - currentLightDir.z;
        // Snaps when the squared distance is below 1e-6; otherwise it moves a fraction of the way
        // and renormalizes, because a linear blend of unit vectors is shorter than unit length.
        if (dz * dz + (dy * dy + dx * dx) < 1.0E-6f) {
            currentLightDir.set(targetLight);
        } else {
            currentLightDir.x += dx * smoothing;
            currentLightDir.y += dy * smoothing;
            currentLightDir.z += dz * smoothing;
            currentLightDir.nor();
        }
    }

    /**
     * Refreshes the lighting first; if that leaves it unprimed, the direction is computed directly
     * for the camera zone instead of the eased one.
     */
    public static void applyLightTransform(Vector3 out) {
        refreshTerrainState();
        if (primed) {
            out.setValues(-currentLightDir.x, -currentLightDir.y, -currentLightDir.z);
            out.nor();
            return;
        }

        TerrainZone zone = zoneAtCamera();
        computeLightDirection(zone, targetLightDir);
        out.setValues(-targetLightDir.x, -targetLightDir.y, -targetLightDir.z);
        out.nor();
    }

    /**
     * Uses the snapshot tile when a snapshot exists for the current frame tick, and otherwise the
     * tile under the camera.
     */
    public static TerrainZone zoneAtPlayer() {
        TerrainChunkAsync terrain = EventBus.terrainChunks;
        if (terrain.hasSnapshot(app.journal.GameClient.frameTick)) {
            return zoneAt(terrain.snapshotTileX, terrain.snapshotTileY);
        }
        return zoneAtCamera();
    }

    public static TerrainZone zoneAtCamera() {
        if (!RenderSettings.inGame || RenderSettings.localPlayer == null) {
            return null;
        }
        int worldX = RenderSettings.baseX - RenderSettings.offsetX + ((RenderSettings.localPlayer.localX - 6) >> 7);
        int worldY = RenderSettings.baseY - RenderSettings.offsetY + ((RenderSettings.localPlayer.localY - 6) >> 7);
        return zoneAt(worldX, worldY);
    }

    /**
     * Integer.MIN_VALUE marks an unknown tile coordinate, and out of game there is never a zone.
     */
    public static TerrainZone zoneAt(int x, int y) {
        if (!RenderSettings.inGame || RenderSettings.localPlayer == null || x == Integer.MIN_VALUE
                || y == Integer.MIN_VALUE) {
            return null;
        }
        for (TerrainZone zone : zones) {
            if (zone.containsPoint(x, y, 0.0f)) {
                return zone;
            }
        }
        // Fallback: a generated zone for each 64-tile cell of this area, inset by 2 tiles.
        if (x >= 2050 && x <= 2942 && y >= 4802 && y <= 4926) {
            // Integer division snaps to the 64-tile grid starting at 2048 and 4800: x 2100 gives
            // cell 2048 with bounds 2050..2110, so x 2111 lies in the border and gets null. Each
            // match builds a new zone that is not added to the table.
            int cellX = (x - 2048) / 64 * 64 + 2048;
            int cellY = (y - 4800) / 64 * 64 + 4800;
            float minX = cellX + 2.0f;
            float minY = cellY + 2.0f;
            float maxX = cellX + 62.0f;
            float maxY = cellY + 62.0f;
            if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
                return standardZone(minX, minY, maxX, maxY);
            }
        }
        return null;
    }
}
