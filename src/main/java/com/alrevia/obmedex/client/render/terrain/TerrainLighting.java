/*
 * Decides per-area terrain lighting from the local player's tile: it looks the tile up in a fixed
 * table of rectangular zones, or in a grid fallback, and reads that zone's fog blend, brightness,
 * tint and light angles. updateLighting feeds the player's tile into updateLightState, which eases
 * a shared set of static "current" values toward the zone's targets once per frame change.
 * applyLightTransform is the per-frame entry point that refreshes that state and hands out the
 * negated, normalized light direction. addMarkerEffects separately registers four flickering point
 * lights while the player stands inside one fixed tile box. All state lives in static fields
 * filled once by the static initializer, so the zone table and marker effect exist before any
 * method runs.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.alrevia.obmedex.client.model.definition.Bounds2D;
import app.loop.TextureRaster;
import app.journal.GameClient;
import java.util.concurrent.atomic.AtomicBoolean;
import app.lighting.LightGrid;
import app.vertex.LightSource;
import app.lighting.ModelAttachment;
import app.math.Vector3;

/**
 * Holds only static state and static methods and is never instantiated; every caller shares the
 * single set of smoothed lighting values below.
 */
public abstract class TerrainLighting {
    /**
     * Starts false and is set true on the first update made while logged in. It is cleared again
     * whenever an update runs with no player, so the next update with a player snaps every value
     * instead of easing it.
     */
    public static boolean initialized;
    /**
     * Scratch vector that computeLightDirection overwrites on every update; it is the target the
     * smoothed direction moves toward.
     */
    public static final Vector3 targetLightDir = new Vector3();
    /**
     * Smoothed light direction, kept normalized after each lerp and read by applyLightTransform
     * once initialized is true.
     */
    public static final Vector3 currentLightDir = new Vector3();
    /**
     * Starts at Integer.MIN_VALUE so that the first updateLightState call always sees a changed
     * frame value.
     */
    public static int lastLevel = Integer.MIN_VALUE;
    /**
     * Eased toward the zone's fogBlend, or 0.5/0.6 when no zone matches, only on updates where the
     * frame value changed.
     */
    public static float currentFogBlend = 0.5f;
    /**
     * Despite its name this holds the smoothed brightness actually in use; it is eased on frame
     * changes and jumps straight to the new value on a forced update.
     */
    public static float targetBrightness = 1.0f;
    public static float currentTint = 1.0f;
    /**
     * Any thread may set this to true to ask for a recompute; updateLightState clears it
     * atomically, so one request is acted on exactly once.
     */
    public static final AtomicBoolean pendingUpdate = new AtomicBoolean();
    /**
     * Searched in index order and the first containing zone wins, so where rectangles overlap, the
     * lower index takes effect.
     */
    public static final TerrainPatch2[] zones = new TerrainPatch2[61];
    /**
     * These bounds match the rectangle of zones[54]; addMarkerEffects places its lights only while
     * the player's tile is inside them.
     */
    private static final int MIN_MARKER_TILE = 2753;
    private static final int MAX_MARKER_TILE = 2816;
    private static final int MIN_MARKER_TILE_Y = 9275;
    private static final int MAX_MARKER_TILE_Y = 9344;
    /**
     * Absolute tile coordinates (x, y) of the four marker lights; the array index also feeds each
     * light's id.
     */
    public static final int[][] markerOffsets = { {2790, 9326}, {2795, 9326}, {2790, 9331}, {2795, 9331} };
    public static final ModelAttachment markerEffect;

    /**
     * Prefers the tile held by the terrain pools while they report active for the current frame
     * index, and otherwise falls back to the player's own tile.
     */
    public static TerrainPatch2 findActiveZone() {
        TerrainChunkManager patches = TerrainAtlas.terrainPools;
        if (patches.isFrameCurrent(GameClient.frameTick)) {
            return findZoneAt(patches.playerTileX, patches.playerTileY);
        }
        return findZoneAtPlayer();
    }

    public static TerrainPatch2 findZoneAtPlayer() {
        if (!GameClient.loggedIn || GameClient.localPlayer == null) {
            return null;
        }
        // Subtraction binds before the shift, so this is (fineX - 6) >> 7, which turns fine units
        // into tiles at 128 per tile; fineX 646 gives 640 >> 7 = 5, added to the scene origin.
        int wx = GameClient.baseX - GameClient.sceneOffsetX + (GameClient.localPlayer.worldX - 6 >> 7);
        int wy = GameClient.baseY - GameClient.sceneOffsetY + (GameClient.localPlayer.worldY - 6 >> 7);
        return findZoneAt(wx, wy);
    }

    public static TerrainPatch2 findZoneAt(int x, int y) {
        // Integer.MIN_VALUE is the "no location" sentinel that updateLighting and addMarkerEffects
        // use when there is no player position.
        if (!GameClient.loggedIn || GameClient.localPlayer == null || x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
            return null;
        }
        // Every slot is filled by the static initializer, so this loop never meets an empty entry.
        for (TerrainPatch2 zone : zones) {
            if (zone.containsPoint(x, y, 0.0f)) {
                return zone;
            }
        }
        // Fallback: the inner part of each 64x64 cell inside this area counts as a zone
        if (x >= 2050 && x <= 2942 && y >= 4802 && y <= 4926) {
            int zx = (x - 2048) / 64 * 64 + 2048;
            int zy = (y - 4800) / 64 * 64 + 4800;
            float minX = (float) zx + 2.0F;
            float minY = 2.0F + (float) zy;
            float maxX = (float) zx + 62.0F;
            float maxY = (float) zy + 62.0F;
            if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
                // Builds a fresh TerrainPatch2 on every call, so two lookups of the same grid cell
                // return equal bounds but different objects.
                return createZone(minX, minY, maxX, maxY);
            }
        }
        return null;
    }

    /**
     * Converts the player's fine position to a tile the same way findZoneAtPlayer does and leaves
     * Integer.MIN_VALUE when there is no player. updateLightState checks login before it uses the
     * coordinates.
     */
    public static void updateLighting() {
        int flag = GameClient.frameTick;
        float alphaScale = (float) GameClient.frameScale;

        int wx = Integer.MIN_VALUE;
        int wy = Integer.MIN_VALUE;
        if (GameClient.localPlayer != null) {
            wx = GameClient.baseX - GameClient.sceneOffsetX + (GameClient.localPlayer.worldX - 6 >> 7);
        }
        if (GameClient.localPlayer != null) {
            wy = GameClient.baseY - GameClient.sceneOffsetY + (GameClient.localPlayer.worldY - 6 >> 7);
        }

        // The tile x and y land in the parameters named rowFogBlendMask and patch; the frame index
        // is what decides whether the values are eased.
        updateLightState(alphaScale, flag, wx, wy);
    }

    /**
     * The four preset builders differ only in their float settings; all of them use the same
     * lightColor and pass directional as true.
     */
    public static TerrainPatch2 createDefaultZone(float minX, float minY, float maxX, float maxY) {
        return createZoneWithBounds(minX, minY, maxX, maxY, 2.0F, 0.5F, 0.65F, 5.0F, -55.0F, 657416, true);
    }

    public static TerrainPatch2 createZone(float minX, float minY, float maxX, float maxY) {
        return createZoneWithBounds(minX, minY, maxX, maxY, 2.0F, 0.65F, 0.6F, 3.0F, -65.0F, 657416, true);
    }

    public static TerrainPatch2 createTallZone(float minX, float minY, float maxX, float maxY) {
        return createZoneWithBounds(minX, minY, maxX, maxY, 2.0F, 0.5F, 0.6F, 4.0F, -70.0F, 657416, true);
    }

    public static TerrainPatch2 createWideZone(float minX, float minY, float maxX, float maxY) {
        return createZoneWithBounds(minX, minY, maxX, maxY, 2.0F, 0.6F, 0.6F, 6.0F, -70.0F, 657416, true);
    }

    /**
     * The trailing regions are handed to TerrainPatch2 along with the main bounds. Most zones pass
     * none; zones 21 and 50 add extra rectangles.
     */
    public static TerrainPatch2 createZoneWithBounds(float minX, float minY, float maxX, float maxY, float spawnHeight, float lightness, float skyBlend,
                                                     float ambient, float lightPitch, int lightColor, boolean directional, Bounds2D... regions) {
        return new TerrainPatch2(new Bounds2D(minX, minY, maxX, maxY), spawnHeight,
                lightness, skyBlend, ambient, lightPitch, lightColor, directional, regions);
    }

    /**
     * Scales each 8-bit channel separately and clamps it to 0..255. With factor 1.2 a channel of
     * 200 becomes 240, while 250 becomes 300 and clamps to 255; a negative factor clamps every
     * channel to 0.
     */
    public static int scaleColor(int color, float factor) {
        int r = (int) (((color >> 16) & 0xFF) * factor);
        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }
        int g = (int) (((color >> 8) & 0xFF) * factor);
        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }
        int b = (int) ((color & 0xFF) * factor);
        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }
        // Only the low 24 bits are rebuilt, so any alpha byte in the input is dropped.
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Refreshes the shared state first, so the returned direction reflects this frame. Before
     * initialization (no player) findZoneAtPlayer yields null, and the default pitch -50 and yaw
     * 155 are used.
     */
    public static void applyLightTransform(Vector3 ctx) {
        updateLighting();
        if (initialized) {
            ctx.setValues(-currentLightDir.x, -currentLightDir.y, -currentLightDir.z);
        } else {
            TerrainPatch2 zone = findZoneAtPlayer();
            Vector3 direction = targetLightDir;
            computeLightDirection(zone, direction);
            ctx.setValues(-direction.x, -direction.y, -direction.z);
        }
        // Normalizing again keeps ctx at unit length even if the smoothed vector has drifted
        // slightly.
        ctx.nor();
    }

    /**
     * Returns early when grid is null, when the light grid allows no lights, when there is no
     * logged-in player, or while the terrain needs a rebuild. Otherwise it pushes all four marker
     * lights into grid on every call.
     */
    public static void addMarkerEffects(LightGrid grid, int patch) {
        if (grid != null) {
            int cycle = GameClient.frameTick;
            if (LightGrid.INSTANCE.getMaxLights() < 1) {
                return;
            }
            if (!GameClient.loggedIn || GameClient.localPlayer == null || TerrainRenderer.needsRebuild()) {
                return;
            }
            TerrainChunkManager pools = TerrainAtlas.terrainPools;
            boolean active = pools.isFrameCurrent(patch);
            // When the pools are active for this patch, their base and tile are used together.
            // Otherwise both the origin and the player tile come from the client scene, so the
            // relative coordinates below always share one frame.
            int originX = active ? pools.originX : GameClient.baseX - GameClient.sceneOffsetX;
            int originY = active ? pools.originZ : GameClient.baseY - GameClient.sceneOffsetY;
            int locX = active ? pools.playerTileX : Integer.MIN_VALUE;
            int locY = active ? pools.playerTileY : Integer.MIN_VALUE;
            if (locX == Integer.MIN_VALUE) {
                locX = originX + (GameClient.localPlayer.worldX - 6 >> 7);
            }
            if (locY == Integer.MIN_VALUE) {
                locY = originY + (GameClient.localPlayer.worldY - 6 >> 7);
            }
            // The bounds are inclusive on both ends; a tile at 2753 or 2816 still qualifies.
            if ((float) locX < (float) MIN_MARKER_TILE || (float) locX > (float) MAX_MARKER_TILE) {
                return;
            }
            if ((float) locY < (float) MIN_MARKER_TILE_Y || (float) locY > (float) MAX_MARKER_TILE_Y) {
                return;
            }
            for (int i = 0; i < markerOffsets.length; i++) {
                int[] offset = markerOffsets[i];
                int wx = offset[0];
                int wy = offset[1];
                // The y part (at most 9326 * 64, which is under 2^20) never reaches the x bits,
                // and i + 1 (1..4) fits in the six free low bits. For the first marker this gives
                // 2790 * 1048576 + 9326 * 64 + 1 = 2926123905, and the same value on every call.
                long lightId = ((long) wx << 20) + ((long) wy << 6) + (i + 1L);
                // Places the light at the centre of its tile in fine units: with originX 2752,
                // tile 2790 maps to 38 * 128 + 64 = 4928.
                float worldX = (float) (wx - originX) * 128.0f + 64.0f;
                float worldZ = (float) (wy - originY) * 128.0f + 64.0f;
                LightSource source = grid.updateLight(lightId, worldX, -500.0f, worldZ, 0, 12804865, patch);
                // The shared markerEffect configures each returned source with the same color that
                // is passed to updateLight.
                markerEffect.applyTo(source, 12804865, -1);
            }
        }
    }

    /**
     * The formula is (1.1 + ambient - base) * 2 * zoneBrightness, where base comes from the config
     * override when positive and from the client's brightness setting otherwise. Example: base
     * 0.6, a grid with no lights (ambient 0.15) and no zone with y 3000 gives (0.65) * 2 * 1.0 =
     * 1.3.
     */
    public static float computeBrightness(TerrainPatch2 zone, int rowTexFogMask) {
        double targetFog = TextureRaster.lightAmount;
        if (targetFog <= 0.0) {
            targetFog = GameClient.resolveBrightness(GameClient.brightnessSetting);
        }
        // With no zone the second argument acts as a tile y; above 4000 it scales brightness by
        // 0.65 instead of 1.0.
        float zoneBrightness = zone != null ? zone.brightness : (float) (rowTexFogMask > 4000 ? 0.65 : 1.0);
        int cycle = GameClient.frameTick;
        int dynamicCount = LightGrid.INSTANCE.getMaxLights();
        double ambient = dynamicCount <= 0 ? 0.15 : 0.0;
        double brightness = (1.1 + ambient - targetFog) * 2.0;
        brightness *= zoneBrightness;
        // Rounds to four decimal places, so tiny input jitter doesn't change the result between
        // frames.
        return (float) (Math.round(brightness * 10000.0) * 0.0001);
    }

    /**
     * Builds a direction from pitch and yaw in degrees. Negative pitch gives a negative y, so the
     * light points downward. The three parts already form a unit vector, and nor() only absorbs
     * float rounding.
     */
    public static void computeLightDirection(TerrainPatch2 zone, Vector3 currentDir) {
        float pitch = zone != null ? zone.lightPitch : -50.0F;
        float yaw = zone != null ? zone.lightYaw : 155.0F;
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);
        float bx = (float) (Math.sin(yawRad) * Math.cos(pitchRad));
        float by = (float) Math.sin(pitchRad);
        float bz = (float) (-Math.cos(pitchRad) * Math.cos(yawRad));
        currentDir.setValues(bx, by, bz);
        currentDir.nor();
    }

    /**
     * Does nothing unless the frame value differs from the last one seen or a forced update is
     * pending. The first call with a player copies every target at once. After that, a forced
     * update jumps brightness straight to its target, while fog, tint and direction move one step
     * only when the frame value changed.
     */
    public static void updateLightState(float alphaScale, int frame, int rowFogBlendMask, int patch) {
        boolean levelChanged = lastLevel != frame;
        // getAndSet consumes the request even when the player is absent, so a request made while
        // logged out is not replayed later.
        boolean forceUpdate = pendingUpdate.getAndSet(false);
        if (levelChanged || forceUpdate) {
            if (levelChanged) {
                lastLevel = frame;
            }
            if (!GameClient.loggedIn || GameClient.localPlayer == null) {
                initialized = false;
            } else {
                TerrainPatch2 zone = findZoneAt(rowFogBlendMask, patch);
                float targetFog;
                // This default applies only when no zone is found, because a zone's fogBlend
                // replaces it just below.
                if (patch > 4000) {
                    targetFog = 0.6F;
                } else {
                    targetFog = 0.5F;
                }

                if (zone != null) {
                    targetFog = zone.fogBlend;
                }
                float targetBrightness = computeBrightness(zone, patch);
                float targetTint = zone != null ? zone.tint : 1.0F;
                Vector3 direction = targetLightDir;
                computeLightDirection(zone, direction);
                // The first update after login or logout snaps every value, so there is no fade
                // from stale state.
                if (!initialized) {
                    currentFogBlend = targetFog;
                    TerrainLighting.targetBrightness = targetBrightness;
                    currentTint = targetTint;
                    currentLightDir.set(direction);
                    initialized = true;
                } else {
                    // The step is scaled by alphaScale and clamped to 0.001..0.2; alphaScale 1
                    // gives 0.02, and alphaScale 20 would give 0.4, which clamps to 0.2.
                    float lerpFactor = 0.02F * alphaScale;
                    if (lerpFactor < 0.001F) {
                        lerpFactor = 0.001F;
                    } else if (lerpFactor > 0.2F) {
                        lerpFactor = 0.2F;
                    }
                    // Checked before the frame-change branch, so a forced update on a changed
                    // frame still jumps brightness instead of easing it.
                    if (forceUpdate) {
                        TerrainLighting.targetBrightness = targetBrightness;
                    } else if (levelChanged) {
                        TerrainLighting.targetBrightness = smoothValue(
                                TerrainLighting.targetBrightness, targetBrightness, lerpFactor);
                    }
                    if (levelChanged) {
                        currentFogBlend = smoothValue(currentFogBlend, targetFog, lerpFactor);
                        float tintDelta = targetTint - currentTint;
                        // Tint moves by a fixed amount each step rather than a fraction of the
                        // gap. From 1.0 to 0.6 at step 0.02 it takes 20 changed frames, and it
                        // snaps once the gap is no larger than one step.
                        if (Math.abs(tintDelta) <= lerpFactor) {
                            currentTint = targetTint;
                        } else {
                            currentTint += tintDelta > 0.0F ? lerpFactor : -lerpFactor;
                        }
                        // Snaps when the squared distance is tiny, so the lerp doesn't keep
                        // creeping toward the target forever.
                        if (currentLightDir.dst2(direction) < 1.0E-6F) {
                            currentLightDir.set(direction);
                        } else {
                            currentLightDir.lerp(direction, lerpFactor);
                            currentLightDir.nor();
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves current a fraction of the way toward target: current 1.0, target 0.5, factor 0.02
     * gives 1.0 - 0.5 * 0.02 = 0.99. Within 0.001 of the target it returns the target exactly.
     */
    public static float smoothValue(float current, float target, float factor) {
        float delta = current - target;
        if (Math.abs(delta) <= 0.001f) {
            return target;
        }
        float next = current - delta * factor;
        // Rounds to six decimals so repeated small steps settle on exact values instead of leaving
        // float noise.
        return Math.round(next * 1000000.0F) * 0.000001F;
    }

    static {
        // Runs once at class load, before any lookup; the zone table and markerEffect must be
        // complete here because the methods above read them without null checks.
        int waterTint = scaleColor(11325137, 1.2F);
        // Blends two RGB triples channel by channel at 30/70 weights, then brightens the result by
        // 1.2 through scaleColor. For red, round(172 * 0.3 + 220 * 0.7) = 206.
        int skyTint = scaleColor((Math.round(172 * 0.3F + 220 * 0.7F) & 0xFF) << 16
                | (Math.round(206 * 0.3F + 192 * 0.7F) & 0xFF) << 8 | Math.round(209 * 0.3F + 113 * 0.7F) & 0xFF, 1.2F);
        zones[0] = createZone(3137.0F, 9600.0F, 3195.0F, 9660.0F);
        zones[1] = createZone(2690.0F, 9725.0F, 2745.0F, 9787.0F);
        zones[2] = createTallZone(3009.0F, 9919.0F, 3071.0F, 10047.0F);
        zones[3] = createZone(3264.0F, 4800.0F, 3327.0F, 4864.0F);
        zones[4] = createZone(2843.0F, 5890.0F, 2914.0F, 5950.0F);
        zones[5] = createZoneWithBounds(2614.0F, 2553.0F, 2696.0F, 2633.0F, 2.0F, 1.0F, 0.5F, 1.0F, -50.0F, 11325137, true);
        zones[6] = createDefaultZone(2369.0F, 5057.0F, 2430.0F, 5120.0F);
        zones[7] = createDefaultZone(2369.0F, 5120.0F, 2542.0F, 5184.0F);
        zones[8] = createDefaultZone(2498.0F, 5187.0F, 2526.0F, 5220.0F);
        zones[9] = createDefaultZone(2529.0F, 5187.0F, 2557.0F, 5218.0F);
        zones[10] = createTallZone(3522.0F, 9665.0F, 3582.0F, 9725.0F);
        zones[10].drawn = true;
        zones[11] = createZone(1603.0F, 5579.0F, 1657.0F, 5627.0F);
        zones[12] = createZone(1674.0F, 5579.0F, 1724.0F, 5627.0F);
        zones[13] = createZone(2875.0F, 4352.0F, 3007.0F, 4416.0F);
        zones[13].drawn = true;
        zones[14] = createZone(2440.0F, 4875.0F, 2487.0F, 4921.0F);
        zones[14].pinned = true;
        zones[15] = createZone(2050.0F, 5635.0F, 2109.0F, 5687.0F);
        zones[15].drawn = true;
        zones[16] = createZoneWithBounds(2838.0F, 3530.0F, 2876.0F, 3551.0F, 2.0F, 1.0F, 0.5F, 1.0F, -50.0F, 11325137, false);
        zones[16].dirty = true;
        zones[17] = createZone(3456.0F, 9472.0F, 3520.0F, 9535.0F);
        zones[17].drawn = true;
        zones[18] = createZoneWithBounds(2618.0F, 4663.0F, 2694.0F, 4742.0F, 2.0F, 1.0F, 0.5F, 1.0F, -50.0F, 11325137, true);
        zones[19] = createZoneWithBounds(3400.0F, 3526.0F, 3457.0F, 3584.0F, 2.0F, 0.65F, 0.6F, 5.0F, -65.0F, 8686683, false);
        zones[19].dirty = true;
        // zones[19] lies inside this rectangle and comes earlier in the array, so tiles in that
        // corner get zone 19's settings.
        zones[20] = createZoneWithBounds(3400.0F, 3167.0F, 3718.0F, 3585.0F, 2.0F, 0.65F, 0.6F, 5.0F, -65.0F, 8686683, false);
        zones[21] = createZoneWithBounds(3084.0F, 3320.0F, 3135.0F, 3385.0F, 2.0F, 0.6F, 0.6F, 4.0F, -70.0F, 657416, false,
                new Bounds2D(3069.0F, 3207.0F, 3133.0F, 3333.0F));
        zones[22] = createZoneWithBounds(2940.0F, 3664.0F, 3390.0F, 3975.0F, 2.0F, 0.95F, 0.5F, 1.0F, -50.0F, 2236962, false);
        zones[23] = createTallZone(2817.0F, 5250.0F, 2943.0F, 5374.0F);
        zones[24] = createZoneWithBounds(2847.0F, 5186.0F, 2942.0F, 5232.0F, 2.0F, 0.6F, 0.6F, 4.0F, -70.0F, 657416, true);
        zones[25] = createZone(2811.0F, 9667.0F, 2977.0F, 9858.0F);
        zones[26] = createZone(1731.0F, 5275.0F, 1792.0F, 5375.0F);
        zones[26].dirty = true;
        zones[27] = createZone(1600.0F, 5248.0F, 1665.0F, 5313.0F);
        zones[27].dirty = true;
        zones[28] = createZone(3403.0F, 5642.0F, 3446.0F, 5685.0F);
        zones[29] = createZone(2735.0F, 9527.0F, 2822.0F, 9615.0F);
        zones[30] = createTallZone(2824.0F, 9539.0F, 2871.0F, 9665.0F);
        zones[31] = createZone(3200.0F, 9344.0F, 3329.0F, 9408.0F);
        zones[31].drawn = true;
        zones[32] = createZoneWithBounds(3138.0F, 9537.0F, 3262.0F, 9603.0F, 2.0F, 0.65F, 0.6F, 2.0F, -65.0F, 2437933, true);
        zones[32].drawn = true;
        zones[33] = createZone(3200.0F, 9602.0F, 3331.0F, 9662.0F);
        zones[34] = createZone(2978.0F, 9536.0F, 3072.0F, 9604.0F);
        zones[35] = createZone(4160.0F, 5695.0F, 4225.0F, 5760.0F);
        zones[36] = createZone(3390.0F, 4355.0F, 3456.0F, 4420.0F);
        zones[37] = createZone(2976.0F, 9730.0F, 3064.0F, 9856.0F);
        zones[38] = createZone(3586.0F, 5066.0F, 3710.0F, 5187.0F);
        zones[39] = createZoneWithBounds(1728.0F, 5128.0F, 1792.0F, 5248.0F, 0.5F, 0.65F, 0.6F, 3.0F, -65.0F, 657416, true);
        zones[39].pinned = true;
        zones[40] = createTallZone(3453.0F, 9729.0F, 3635.0F, 9850.0F);
        zones[40].drawn = true;
        zones[41] = createTallZone(3602.0F, 9666.0F, 3642.0F, 9730.0F);
        zones[41].drawn = true;
        zones[42] = createZone(2558.0F, 9473.0F, 2623.0F, 9535.0F);
        zones[42].drawn = true;
        zones[43] = createZoneWithBounds(2107.0F, 4539.0F, 2178.0F, 4738.0F, 2.0F, 0.5F, 0.6F, 2.0F, -70.0F, 657416, true);
        zones[44] = createTallZone(2299.0F, 9787.0F, 2371.0F, 9925.0F);
        zones[45] = createZoneWithBounds(2430.0F, 3264.0F, 2557.0F, 3335.0F, 2.0F, 0.95F, 0.5F, 5.0F, -50.0F, 8550521, false);
        zones[46] = createTallZone(2432.0F, 10110.0F, 2561.0F, 10177.0F);
        zones[47] = createTallZone(2888.0F, 4425.0F, 2940.0F, 4475.0F);
        zones[48] = createZoneWithBounds(3011.0F, 10050.0F, 3133.0F, 10175.0F, 2.0F, 0.5F, 0.6F, 4.0F, -70.0F, 0, true);
        zones[49] = createZoneWithBounds(2740.0F, 2875.0F, 3109.0F, 3138.0F, 2.0F, 1.0F, 0.6F, 2.5F, -70.0F, waterTint, false);
        zones[50] = createZoneWithBounds(3267.0F, 2680.0F, 3420.0F, 3279.0F, 2.0F, 1.0F, 0.6F, 4.0F, -70.0F, skyTint, false,
                new Bounds2D(3254.0F, 2680.0F, 3474.0F, 3200.0F),
                new Bounds2D(3200.0F, 2680.0F, 3524.0F, 3135.0F),
                new Bounds2D(3135.0F, 2680.0F, 3524.0F, 3070.0F));
        zones[51] = createZoneWithBounds(2819.0F, 9371.0F, 2863.0F, 9404.0F, 1.0F, 0.3F, 0.6F, 6.0F, -70.0F, 657416, true);
        zones[52] = createTallZone(2819.0F, 9472.0F, 2880.0F, 9534.0F);
        zones[53] = createWideZone(2883.0F, 9467.0F, 2943.0F, 9540.0F);
        // Same rectangle as the marker tile box, so the marker lights appear exactly where this
        // zone applies.
        zones[54] = createZoneWithBounds(2753.0F, 9275.0F, 2816.0F, 9344.0F, 1.0F, 0.6F, 0.6F, 6.0F, -70.0F, 657416, true);
        zones[54].loaded = true;
        zones[54].pinned = true;
        zones[55] = createWideZone(2883.0F, 9280.0F, 2944.0F, 9332.0F);
        zones[55].pinned = true;
        zones[56] = createWideZone(2875.0F, 9339.0F, 2945.0F, 9407.0F);
        zones[56].pinned = true;
        zones[57] = createZoneWithBounds(3343.0F, 5840.0F, 3378.0F, 5875.0F, 2.0F, 0.5F, 0.6F, 5.0F, -70.0F, 657416, true);
        zones[57].pinned = true;
        zones[58] = createZoneWithBounds(3190.0F, 5887.0F, 3264.0F, 5965.0F, 2.0F, 0.5F, 0.6F, 5.0F, -70.0F, 657416, true);
        zones[58].pinned = true;
        zones[59] = createZoneWithBounds(3264.0F, 5825.0F, 3328.0F, 5965.0F, 2.0F, 0.5F, 0.6F, 5.0F, -70.0F, 657416, true);
        zones[59].pinned = true;
        zones[60] = createZoneWithBounds(3328.0F, 5887.0F, 3400.0F, 5965.0F, 2.0F, 0.5F, 0.6F, 5.0F, -70.0F, 657416, true);
        zones[60].pinned = true;
        // Created last; addMarkerEffects uses this one shared attachment for all four marker
        // sources.
        markerEffect = new ModelAttachment();
        markerEffect.setFlicker(0.4F, 8.0F);
        markerEffect.setPulse(0.3F, 6.0F);
        markerEffect.setColor(12804865);
        markerEffect.setScale(0.125F);
    }
}
