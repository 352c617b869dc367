package com.alrevia.obmedex.client.render.terrain;
import actor.ActorEntity;
import app.animation.baked.BakedAnimationCache;
import app.animation.baked.BakedFrame;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.model.entity.NPC;
import com.alrevia.obmedex.client.model.entity.Player;
import app.client.MarkerState;
import app.client.ModelCache;
import engine.RenderSettings;
import engine.TerrainLevel;
import gfx.AlphaTable;
import app.buffer.ByteBuffer2;
import gfx.IndexCollector;
import gfx.VertexWriter;
import app.render.ObjectManager;
import world.TerrainData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TerrainRenderer {
    public static boolean enabled2;
    public static final AlphaTable alphaStates = new AlphaTable(4096);
    public static volatile float lodScale = 1f;
    public static volatile float fadeSpeed = 1f;
    /**
     * Indexed by the 5-bit model type from objectLevel, giving tiers 0-3 for types 0-22.
     */
    public static final int[] lodTable = {
            0, 0, 0, 0, 1, 1, 1, 1,
            1, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 3
    };
    public static final HashSet activeSet = new HashSet();
    public static final ArrayList bufferPool = new ArrayList();
    public static final IdentityHashMap identityCache = new IdentityHashMap();
    public static int bufferPoolGeneration = Integer.MIN_VALUE;
    public static volatile int bakedRestCount;
    public static volatile int bakedMissCount;
    public static int copyCount;
    public static volatile int localFadeCount2;
    public static volatile int bakedFullCount;
    public static final ConcurrentHashMap.KeySetView activeKeys = ConcurrentHashMap.newKeySet();
    public static final ConcurrentHashMap.KeySetView activeKeys2 = ConcurrentHashMap.newKeySet();
    public static volatile int shadowDropLocalCount;

    public static void logBakedFallback(TerrainTile entity, String reason) {
        if (!entity.hasAtlas() || !entity.hasData()) {
            return;
        }
        TerrainLevel model = entity.atlas;
        int restVertices = model == null ? 0 : model.posedVertexCount;
        int restTriangles = model == null ? 0 : model.posedTriangleCount;
        // The dedup key leaves out progress, so each combination prints once no matter how
        // progress changes. activeKeys is only added to here, so repeats stay silent.
        String key = reason + ":" + entity.slotA + ":" + entity.atlasIndex + ":" + entity.slotB + ":" + entity.index + ":" + entity.visible + ":" + entity.locked + ":" + entity.vertexCount + ":" + restVertices + ":" + restTriangles;
        if (!activeKeys.add(key)) {
            return;
        }
        System.out.println("[WorldBakedCPUFallback] reason=" + reason + " modelId=" + entity.slotA + " frame1=" + entity.atlasIndex + " frame2=" + entity.slotB + " progress=" + entity.bias + " objectId=" + entity.index + " dynamicFrame=" + entity.visible + " localPlayer=" + entity.locked + " transientVertices=" + entity.vertexCount + " restVertices=" + restVertices + " restTriangles=" + restTriangles + " bakedCacheInitialized=" + BakedAnimationCache.initialized);
    }

    public static volatile int transformCount;
    public static long lastLogTime2;

    public static void logDescriptorSkip(TerrainTile entity, TerrainLevel model, String reason) {
        if (model == null) {
            return;
        }
        // Frames are printed but not part of the key, so a model skipped with other frames is not
        // reported again.
        String key = reason + ":" + model.modelId + ":" + model.posedVertexCount + ":" + model.posedTriangleCount + ":" + entity.index + ":" + entity.visible + ":" + entity.locked;
        if (!activeKeys2.add(key)) {
            return;
        }
        System.out.println("[WorldBakedDescriptorSkip] reason=" + reason + " modelId=" + model.modelId + " objectId=" + entity.index + " dynamicFrame=" + entity.visible + " localPlayer=" + entity.locked + " posedVertices=" + model.posedVertexCount + " posedTriangles=" + model.posedTriangleCount + " frame1=" + model.frame1 + " frame2=" + model.frame2 + " restModel=" + (model.restModel != null) + " bakedEnabled=true");
    }

    public static long cullStamp;
    public static int entityCount;
    public static long lastDrawStamp;
    public static volatile int dirtyFlag;
    public static volatile long lastCameraStamp;
    public static volatile int generation;

    /**
     * Every output field is reset first, so a null or disabled model leaves zeroed values rather
     * than whatever an earlier call wrote.
     */
    public static void setupLodParams(TerrainTile entity, TerrainLevel model, int worldCenterX, int worldCenterZ, long objectLevel) {
        entity.frame = 0;
        entity.brightness = 0f;
        entity.cullable = false;
        entity.sorted = false;
        entity.tint = 0f;
        entity.glow = 0f;
        entity.depthBias = 0f;
        entity.quality = 0;
        if (model == null || model.disabled) {
            return;
        }
        // Integer.MIN_VALUE marks no world centre, so the grid position scaled by 1/128 is used
        // instead.
        float centerX = worldCenterX != Integer.MIN_VALUE ? worldCenterX : entity.gridX * 0.0078125f;
        float centerY = worldCenterZ != Integer.MIN_VALUE ? worldCenterZ : entity.level * 0.0078125f;
        float radius = Math.max(16f, model.radius * 0.25f);
        float height = Math.max(16f, model.height * 0.25f);
        // objectLevel packs a 4-bit ambient level at bits 52-55 and a 5-bit model type at bits
        // 36-40. recordNearestBakedCandidate repeats this same derivation, so the two must change
        // together.
        int ambientLevel = (int) ((objectLevel >> 52) & 15L);
        if (ambientLevel <= 2) {
            radius *= 1.25f;
        }
        ModelCache cache = ObjectManager.decodedCache;
        int modelType = (int) ((objectLevel >> 36) & 31L);
        // Model types 0-22 map through lodTable; types 23-31 fall through to tier 4.
        int categoryTier = modelType >= 0 && modelType < lodTable.length ? lodTable[modelType] : 4;
        // Tiers 0 and 2 allow 576 (24 squared); every other tier allows 64 (8 squared).
        int minDistanceSq = categoryTier == 0 || categoryTier == 2 ? 576 : 64;
        int screenRadius = Math.round(radius * 0.25f);
        // Example: model.radius 200 gives 50, boosted to 62.5 when the ambient level is 2 or less.
        // The screen radius is then round(15.6) = 16, which is not fadeable; fadeable needs
        // model.radius of about 504 without the boost.
        boolean fadeable = screenRadius >= 32;
        entity.cullable = true;
        entity.sorted = fadeable || entity.visible || model.forceBake;
        entity.tint = centerX;
        entity.glow = centerY;
        entity.depthBias = radius * 0.0078125f;
        entity.quality = minDistanceSq;
        // Takes the larger of radius and height, scaled by 1/256, and clamps it to 0.5..6.
        // Example: 62.5 gives 0.24, which clamps to 0.5.
        entity.brightness = TerrainRenderer.clampFloat(Math.max(radius, height) * 0.0078125f * 0.5f, 0.5f, 6.0f);
    }

    /**
     * Defaults are written before any return, so every exit leaves a defined style. The checks run
     * in priority order: wrapped, lit, culled, highlight, then markers only when shadows are on.
     */
    public static void computeRenderStyle(TerrainTile entity) {
        // When enabled2 is set, the cached tile fields stand in for view centre minus view offset.
        int playerX = TerrainRenderer.enabled2 ? cachedSize : RenderSettings.viewCenterX - RenderSettings.viewOffsetX;
        int playerZ = TerrainRenderer.enabled2 ? cameraTileY : RenderSettings.viewCenterY - RenderSettings.viewOffsetY;
        // Integer.MIN_VALUE stays as the sentinel instead of being offset. The loc marker check
        // below requires both coordinates to be set.
        int gridX = entity.clipLeft == Integer.MIN_VALUE ? Integer.MIN_VALUE : playerX + entity.clipLeft;
        int gridZ = entity.clipTop == Integer.MIN_VALUE ? Integer.MIN_VALUE : playerZ + entity.clipTop;
        entity.smooth = false;
        entity.color = 12691573;
        entity.gamma = 1f;
        if (entity.wrapped) {
            return;
        }
        if (entity.lit && entity.lightLevel > 0) {
            entity.smooth = true;
            entity.color = 16738047;
            return;
        }
        if (RenderSettings.isCulledAt(entity.pitch, entity.depth)) {
            entity.smooth = true;
            entity.color = TerrainRenderer.paletteColor(entity.pitch == 1 ? 0 : 1);
            entity.gamma = 0.5f;
            return;
        }
        int pitch = entity.pitch;
        if (pitch == 1 || pitch == 2) {
            int depth = entity.depth;
            float hofOpacity;
            // Fade of the currently highlighted player or NPC.
            synchronized (RenderSettings.class) {
                RenderSettings.updateHighlight();
                if (pitch == RenderSettings.highlightType && depth == RenderSettings.highlightId) {
                    hofOpacity = (float) Math.min(1.0, Math.max(0.0, RenderSettings.highlightFade * 0.5));
                } else {
                    hofOpacity = 0f;
                }
            }
            // Opacity of 0.001 or less counts as no highlight.
            if (!(hofOpacity <= 0.001f)) {
                entity.smooth = true;
                entity.color = TerrainRenderer.paletteColor(entity.pitch == 1 ? 0 : 1);
                entity.gamma = hofOpacity;
                return;
            }
        }
        boolean shadowEnabled = RenderSettings.shadowsEnabled;
        if (!shadowEnabled) {
            return;
        }
        boolean casting;
        if (entity.lightLevel > 0) {
            casting = MarkerState.hasObjectMarker(entity.lightLevel, true);
        } else if (entity.pitch == 1) {
            casting = MarkerState.hasPlayerMarkerChecked(RenderSettings.getPlayer(entity.depth), true);
        } else if (entity.pitch == 2) {
            casting = MarkerState.hasNpcMarker(RenderSettings.getNpc(entity.depth), true);
        } else {
            casting = entity.index > 0 && gridX != Integer.MIN_VALUE && gridZ != Integer.MIN_VALUE && MarkerState.hasLocOrAreaMarker(entity.index, gridX, gridZ, true);
        }
        if (casting) {
            entity.smooth = true;
            // Palette 3 is object, 0 player, 1 NPC and 2 loc. The -1 case is never reached here,
            // because casting in the last branch needs index > 0.
            entity.color = TerrainRenderer.paletteColor(entity.lightLevel > 0 ? 3 : (entity.pitch == 1 ? 0 : (entity.pitch == 2 ? 1 : (entity.index > 0 ? 2 : -1))));
        }
    }

    public static void resetTracker(IndexCollector tracker) {
        // An empty tracker triggers no invalidation.
        if (tracker.count > 0) {
            invalidateRegions(EventBus.atlas, toSortedArray(tracker, false));
        }
    }

    public static volatile int drawnCount;
    public static volatile int cachedCount;
    public static volatile int areaCount;
    public static volatile long setupNanos;
    public static volatile long bakedNanos;
    public static volatile long drainNanos;
    public static volatile long atlasNanos;
    public static volatile long configureNanos;
    public static volatile long alphaNanos;
    public static volatile long opaqueNanos;
    public static volatile long transparentNanos;
    public static volatile long backstopNanos;
    public static volatile int areaSourceCount;
    public static long cullTotal;
    public static volatile int dynamicTexIdCount;
    public static volatile int areaCullCount;
    public static volatile int cacheVersion2;
    public static volatile int cachedUnbindCount;
    public static volatile int transientCount;
    public static volatile int bakedDrawCount;
    public static volatile int fadeDrawCount;
    public static volatile int npcFadeCount2;
    public static volatile int minTileX;
    public static volatile int mirrorCount;
    public static volatile long transientVertexCount;
    public static volatile int flagVersion;
    public static volatile int particleCount2;
    public static volatile int particleThirdCount;
    public static volatile int meshCacheCount;
    public static volatile int meshMissCount;
    public static volatile int areaCacheHits;
    public static volatile int areaPendingCount;
    public static volatile int alphaStateCount;
    public static int alphaSerial;
    public static volatile int bakedMeshCacheCount;
    public static int fallbackCapacity;
    public static volatile int bakedEvictSnapshot;
    public static volatile int bakedEvictions;
    public static int cameraTileY;
    public static int cachedSize;

    public static String statsSummary() {
        // The arguments must match the format specifiers one for one. Nanosecond totals are
        // divided by 1e6 to print milliseconds. The constants FALSE, 0.25, 0.001 and 0.01 fill a2c
        // and the three alphaCut slots.
        return String.format(Locale.US, "total=%.1f setup=%.1f baked=%.1f drain=%.1f atlas=%.1f configure=%.1f alpha=%.1f opaque=%.1f transparent=%.1f backstop=%.1f transforms=%d opaqueQ=%d deferredQ=%d drawn=%d cached=%d area=%d areaSources=%d areaCull=%d cachedBind=%d cachedUnbind=%d transient=%d bakedDraw=%d bakedRest=%d bakedMiss=%d fadeDraws=%d fadeMin=%.2f localFade=%d npcFade=%d shadowDropAlpha=%d shadowDropLocal=%d shadowDropNpc=%d transientVerts=%d particles=%d/%d/%d dynamicTexIds=%d meshCache=%d meshMiss=%d areaCache=%d areaPending=%d alphaStates=%d bakedMeshCache=%d bakedRows=%d bakedEvict=%d bakedFull=%d a2c=%s alphaCut=%.3f/%.3f/%.3f blend=src_alpha/one_minus_src_alpha depth=less+write cull=obmedex uploadTotals=%d/%d instanceTotals=%d/%d", (double) frameTotalTime / 1_000_000.0, (double) setupNanos / 1_000_000.0, (double) bakedNanos / 1_000_000.0, (double) drainNanos / 1_000_000.0, (double) atlasNanos / 1_000_000.0, (double) configureNanos / 1_000_000.0, (double) alphaNanos / 1_000_000.0, (double) opaqueNanos / 1_000_000.0, (double) transparentNanos / 1_000_000.0, (double) backstopNanos / 1_000_000.0, transformCount, dirtyFlag, generation, drawnCount, cachedCount, areaCount, areaSourceCount, areaCullCount, cacheVersion2, cachedUnbindCount, transientCount, bakedDrawCount, bakedRestCount, bakedMissCount, fadeDrawCount, lodScale, localFadeCount2, npcFadeCount2, minTileX, shadowDropLocalCount, mirrorCount, transientVertexCount, flagVersion, particleCount2, particleThirdCount, dynamicTexIdCount, meshCacheCount, meshMissCount, areaCacheHits, areaPendingCount, alphaStateCount, bakedMeshCacheCount, bakedEvictSnapshot, bakedEvictions, bakedFullCount, Boolean.FALSE, 0.25f, 0.001f, 0.01f, cacheHitCount, cullTotal, minDistance2, instanceTotalCount);
    }

    public static volatile long frameTotalTime;

    public static boolean enabled = true;
    public static volatile int cacheMode;
    public static long cacheHitCount;
    public static int detailLevel;
    public static volatile int cachedVersion;
    public static volatile int invalidationVersion;
    public static long minDistance2;
    public static int frameCounter2;
    public static int bakeLimit2;
    public static volatile long lastFrameTime2;
    public static volatile long lastBuildStamp;
    public static long instanceTotalCount;
    public static final int[] debugColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};

    /**
     * Moves a toward b by a fixed step of fadeSpeed * 0.05 per call; at fadeSpeed 1, going from 0
     * to 1 takes 20 calls. Within 0.001 of b, a is returned unchanged, and the result is kept in
     * 0..1.
     */
    public static float mixFloat(float a, float b) {
        float delta = b - a;
        if (Math.abs(delta) <= 0.001f) {
            return a;
        }
        float step = fadeSpeed * 0.05f;
        float next = a + (delta > 0f ? step : -step);
        return TerrainRenderer.clampFloat(next, 0f, 1f);
    }

    /**
     * Note the key is built as (z, x). A tile with no state reads as 0.25, the same value reported
     * as the first alphaCut in statsSummary.
     */
    public static synchronized float lookupCachedValue(int x, int z) {
        TextureSlotState state = (TextureSlotState) TerrainRenderer.alphaStates.get(TerrainRenderer.entityKey(z, x));
        return state != null ? state.alpha : 0.25f;
    }

    public static volatile long lastCameraLevel;
    public static final ByteBuffer2 scratchBuffer = new ByteBuffer2(128, false);
    public static long completedStamp;

    public static void recordNearestBakedCandidate(TerrainTile entity, TerrainLevel model, int worldCenterX, int worldCenterZ, long objectLevel) {
        if (model == null) {
            return;
        }
        ActorEntity localPlayer = RenderSettings.localPlayer;
        if (localPlayer == null) {
            return;
        }

        float centerX = worldCenterX != Integer.MIN_VALUE ? worldCenterX : entity.gridX * 0.0078125f;
        float centerY = worldCenterZ != Integer.MIN_VALUE ? worldCenterZ : entity.level * 0.0078125f;
        // The local player position is shifted down by 6 and then to tiles with >> 7.
        int localSizeX = ((localPlayer.worldX - 6) >> 7);
        int localSizeY = ((localPlayer.worldY - 6) >> 7);

        float radius = Math.max(16f, model.radius * 0.25f);
        float height = Math.max(16f, model.height * 0.25f);
        int ambientLevel = (int) ((objectLevel >> 52) & 15L);
        if (ambientLevel <= 2) {
            radius *= 1.25f;
        }

        float distance = (float) ((centerX + (radius * 0.0078125f) - localSizeX) * (centerX + (radius * 0.0078125f) - localSizeX) + (centerY + (radius * 0.0078125f) - localSizeY) * (centerY + (radius * 0.0078125f) - localSizeY));
        ModelCache cache = ObjectManager.decodedCache;
        int modelType = (int) ((objectLevel >> 36) & 31L);
        int categoryTier = modelType >= 0 && modelType < lodTable.length ? lodTable[modelType] : 4;
        int minDistanceSq = categoryTier == 0 || categoryTier == 2 ? 576 : 64;
        // The squared distance is rounded and compared with the squared limit, so no square root
        // is needed for the range test.
        boolean inRange = Math.round(distance) <= minDistanceSq;
        int preload = Math.round(radius * 0.25f);
        boolean large = preload >= 32;
        // Out-of-range entities are still recorded when large, dynamic or force-baked, matching
        // the sorted rule in setupLodParams.
        if (!inRange && !large && !entity.visible && !model.forceBake) {
            return;
        }

        float heroRadius = TerrainRenderer.clampFloat(Math.max(radius, height) * 0.0078125f * 0.5f, 0.5f, 6.0f);
        float screenDistance = (float) Math.sqrt((centerX + 1.27167f * heroRadius - localSizeX) * (centerX + 1.27167f * heroRadius - localSizeX) + (centerY + 1.5825601f * heroRadius - localSizeY) * (centerY + 1.5825601f * heroRadius - localSizeY));
        // hasNormals false means nothing is recorded yet. After that only a nearer screen distance
        // replaces the stored one, so the minimum over all calls is kept.
        if (!entity.hasNormals || screenDistance < entity.minDistance) {
            entity.hasNormals = true;
            entity.minDistance = screenDistance;
            entity.fogDistance = heroRadius;
        }
    }

    public static void logLocalPlayerBake(TerrainTile entity, BakedFrame current, BakedFrame target, float bias) {
        if (!TerrainRenderer.isDeepTraceEnabled()) {
            return;
        }
        if (!entity.locked) {
            return;
        }

        long nowMillis = System.currentTimeMillis();
        // Prints at most once per second, and only for the locked entity when deep tracing is on.
        if (nowMillis - TerrainRenderer.lastLogTime2 < 1000) {
            return;
        }
        TerrainRenderer.lastLogTime2 = nowMillis;
        int currentRow = current == null ? -1 : current.row;
        int targetRow = target == null ? -1 : target.row;
        boolean currentReady = current != null && current.ready;
        boolean targetReady = target != null && target.ready;
        int neighborCount = entity.neighbors == null ? 0 : entity.neighbors.length;
        int restVertices = entity.atlas != null ? entity.atlas.posedVertexCount : 0;
        System.out.println("[BakedLocalPlayer] f1=" + entity.atlasIndex + " s1=" + entity.slotC + " f2=" + entity.slotB + " s2=" + entity.slotD + " flow=" + neighborCount + " prog=" + bias + " row1=" + currentRow + " ready1=" + currentReady + " row2=" + targetRow + " ready2=" + targetReady + " verts=" + restVertices);
    }

    /**
     * Reads the x and y cells back out of a packTileKey key. Each cell is 8 units wide and
     * measured from its centre: cell 10 gives 10 * 8 + 4 = 84. The squares are summed as longs, so
     * large offsets do not overflow int.
     */
    public static long squaredDistanceToCell(long sortKey, int worldSize, int cellLevel) {
        int gridX = (int) ((sortKey >> 16) & 65535L);
        int gridZ = (int) (sortKey & 65535L);
        long dx = (gridX << 3) + 4 - worldSize;
        long dy = (gridZ << 3) + 4 - cellLevel;
        return dx * dx + dy * dy;
    }

    public static void drawGroundQuads(VertexWriter builder, int[][] heightMap, float centerX, float centerY, int sizeX, int sizeY, int color) {
        if (builder == null || heightMap == null) return;
        if (sizeX <= 0 || sizeY <= 0) return;

        // Only the centre cell and its +1 neighbour are bounds-checked in the height map. Negative
        // centres are rejected before use.
        int cellX = (int) centerX >> 7;
        int cellY = (int) centerY >> 7;
        if (centerX < 0 || centerY < 0 || cellX < 0 || cellX + 1 >= heightMap.length) {
            return;
        }
        int[] column = heightMap[cellX];
        if (column == null || cellY < 0 || cellY + 1 >= column.length) {
            return;
        }

        // The quad spans size * 128 units centred on the point. Example: centre 640 and size 2
        // give 512..768.
        float x0 = centerX - sizeX * 64f;
        float x1 = sizeX * 128f + x0;
        float y0 = centerY - sizeY * 64f;
        float y1 = sizeY * 128f + y0;

        float z0 = sampleHeight(heightMap, x0, y0);
        float z1 = sampleHeight(heightMap, x0, y1);
        float z2 = sampleHeight(heightMap, x1, y0);
        float z3 = sampleHeight(heightMap, x1, y1);

        // Each edge is pulled in by half a unit, and the sampled heights are offset by liftZ.
        float inset = 0.5f;
        x0 += inset;
        x1 -= inset;
        y0 += inset;
        y1 -= inset;
        float liftZ = 1f;

        // Two triangles share the x1,y1 to x0,y0 diagonal and keep the same winding order.
        addTerrainVertex(builder, x1, z3 - liftZ, y1, color);
        addTerrainVertex(builder, x0, z1 - liftZ, y1, color);
        addTerrainVertex(builder, x0, z0 - liftZ, y0, color);

        addTerrainVertex(builder, x1, z3 - liftZ, y1, color);
        addTerrainVertex(builder, x0, z0 - liftZ, y0, color);
        addTerrainVertex(builder, x1, z2 - liftZ, y0, color);
    }

    // Packs the plane and the x and y cell (position >> 3) into one sort key.
    public static long packTileKey(TerrainTile entity) {
        int anchorPlane = entity.anchorPlane;
        int plane = anchorPlane == Integer.MIN_VALUE ? entity.plane : anchorPlane;
        int anchorX = entity.anchorX;
        int tileX = anchorX == Integer.MIN_VALUE ? entity.clipLeft : anchorX;
        int anchorY = entity.anchorY;
        // Layout of the key: plane in bits 32-34 (3 bits), x cell in bits 16-31 and y cell in bits
        // 0-15, each cell being the coordinate >> 3 masked to 16 bits. Example: plane 1, x 80, y
        // 24 gives (1 << 32) | (10 << 16) | 3. An anchor of Integer.MIN_VALUE means none set and
        // falls back to plane, clipLeft or clipTop.
        return (plane & 7L) << 32 | (tileX >> 3 & 0xffffL) << 16 | (anchorY == Integer.MIN_VALUE ? entity.clipTop : anchorY) >> 3 & 0xffffL;
    }

    public static void emitRegion(VertexWriter builder, TerrainData data, int worldX, int worldZ, int plane, int angle, int objectId, int objectX, int objectZ, int markerId, int actorIndex, int actorType, int showMarkers) {
        int sizeX = 1;
        int draw;
        int sizeZ;
        // showMarkers bits: 8 object, 1 player, 2 NPC, 4 loc. They are tested in this order and
        // the first match picks draw code 5, 2, 3 or 4.
        if ((showMarkers & 8) != 0 && markerId > 0 && MarkerState.hasObjectMarker(markerId, false)) {
            draw = 5;
            sizeZ = 1;
        } else if ((showMarkers & 1) != 0 && actorType == 1) {
            Player player = RenderSettings.getPlayer(actorIndex);
            if (!MarkerState.hasPlayerMarkerChecked(player, false)) {
                return;
            }
            if (player != null) {
                sizeX = Math.max(1, player.size);
            }
            sizeZ = sizeX;
            draw = 2;
        } else if ((showMarkers & 2) != 0 && actorType == 2) {
            NPC npc = RenderSettings.getNpc(actorIndex);
            if (!MarkerState.hasNpcMarker(npc, false)) {
                return;
            }
            if (npc != null) {
                // An NPC size of zero or less falls back to the definition size, or 1 without a
                // definition. The final size is never below 1.
                int size = npc.size;
                if (size <= 0) {
                    NpcDefinition definition = npc.definition;
                    size = definition == null ? 1 : definition.size;
                }
                sizeX = Math.max(1, size);
            }
            sizeZ = sizeX;
            draw = 3;
        } else {
            if ((showMarkers & 4) == 0 || objectId <= 0 || objectX == Integer.MIN_VALUE || objectZ == Integer.MIN_VALUE
                    || !MarkerState.hasLocOrAreaMarker(objectId, objectX, objectZ, false)) {
                return;
            }
            ItemDefinition def = ItemDefinition.get(objectId);
            if (def != null && def.childrenIDs != null) {
                ItemDefinition child = def.getChild();
                if (child != null) {
                    def = child;
                }
            }
            if (def != null) {
                sizeZ = Math.max(1, def.sizeX);
                sizeX = Math.max(1, def.sizeY);
                int rotation = angle & 2047;
                // Quarter turns swap the footprint; otherwise it is used as defined.
                if (rotation != 512 && rotation != 1536) {
                    int tmp = sizeX;
                    sizeX = sizeZ;
                    sizeZ = tmp;
                }
            } else {
                sizeZ = 1;
            }
            draw = 4;
        }

        int layerIndex = TerrainRenderer.resolveLayer(data, plane, worldX, worldZ);
        long regionKey = TerrainRenderer.hashLightKey(draw, layerIndex, worldX, worldZ, sizeX, sizeZ);
        // A region with the same draw code, layer, position and size is emitted only once while it
        // remains in activeSet.
        if (!TerrainRenderer.activeSet.add(regionKey)) {
            return;
        }
        // The draw code indexes debugColors; an out-of-range code gets the default colour.
        TerrainRenderer.drawGroundQuads(builder, data.layers[layerIndex], worldX, worldZ, sizeX, sizeZ, draw >= 0 && draw < debugColors.length ? debugColors[draw] : 12691573);
    }
}
