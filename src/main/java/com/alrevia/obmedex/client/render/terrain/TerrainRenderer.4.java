package com.alrevia.obmedex.client.render.terrain;

import androidx.fragment.app.H_2;
import app.animation.baked.BakedAnimationCache;
import collections.FloatList;
import collections.IndexCollector;
import collections.LongMapEntry;
import collections.LongMapIterator;
import collections.LongObjectMap;
import com.badlogic.gdx.math.Matrix4;
import common.ObjectRef;
import graphics.BakedMesh;
import view.ViewState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TerrainRenderer {
    public static ObjectRef poolSlots;
    public static int particleSpawns;
    public static volatile int meshCacheSnapshot;
    public static int poolSlotIndex;
    public static int particleCount;
    public static volatile int meshMissSnapshot;
    public static int bakedDraws;
    public static volatile int areaCacheSnapshot;
    public static int bakedRestDraws;
    public static volatile int areaPendingSnapshot;
    public static int transientDraws;
    public static volatile int alphaStatesSnapshot;
    public static int cachedDraws;
    public static volatile int bakedMeshCacheSnapshot;
    public static int areaDraws;
    public static volatile int bakedRowsSnapshot;
    public static int areaSources;
    public static volatile int bakedEvictSnapshot;
    public static long frameStartTime;
    public static int bakedMisses;
    public static volatile int bakedFullSnapshot;
    public static long frameEndTime;
    public static volatile int pendingUploads;
    public static int cachedBindDraws;
    public static int lastLayer;
    public static volatile long uploadNanos;
    public static int cachedUnbindDraws;
    public static int visibleTileCount;
    public static volatile long drawNanos;
    public static int fadeDraws;
    public static long lastDrawTime;
    public static volatile int pendingBakes;
    public static int localFadeDraws;
    public static int viewportWidth;
    public static TerrainShader terrainShader;
    public static int npcFadeDraws;
    public static int viewportHeight;
    public static TerrainShader overlayShader;
    public static int passIndex;
    public static long transientVerts;
    public static long lastSlowDrawTime;
    public static volatile long frameTotalTime;
    public static volatile long setupNanos;
    public static int sortedCount;
    public static volatile long bakedNanos;
    public static volatile int shadowDropAlpha;
    public static volatile long drainNanos;
    public static volatile int shadowDropLocal;
    public static volatile long atlasNanos;
    public static volatile int shadowDropNpc;
    public static volatile long configureNanos;
    public static volatile long alphaNanos;
    public static volatile long opaqueNanos;
    public static volatile long transparentNanos;
    public static volatile long backstopNanos;
    public static volatile int frameCounter;
    public static volatile int transformCount;
    public static volatile int uniqueTextureCount;
    public static volatile int texIdCount;
    public static volatile long readyVersion;
    public static volatile int queuedJobs;
    public static int bakeQueueSize;
    public static volatile int drawnCount;
    public static volatile long currentVersion;
    public static volatile int cachedDrawsSnapshot;
    public static long extraNanos;
    public static volatile int areaDrawsSnapshot;
    public static volatile long extraNanosSnapshot;
    public static volatile int areaSourcesSnapshot;
    public static volatile int areaCullCount;
    public static volatile int cachedBindSnapshot;
    public static long lastAreaTrimTime;
    public static long lastLogTime;
    public static volatile int cachedUnbindSnapshot;
    public static volatile int transientDrawsSnapshot;
    public static volatile int bakedDrawsSnapshot;
    public static long bakedTrimTime;
    public static H_2 hostFragment;
    public static volatile int bakedRestSnapshot;
    public static long lastEvictLogTime;
    public static volatile int bakedMissSnapshot;
    public static volatile int fadeDrawsSnapshot;
    public static volatile int localFadeSnapshot;
    public static boolean paused;
    public static volatile int npcFadeSnapshot;
    public static volatile int shadowDropAlphaSnapshot;
    public static long lastUpdateTime;
    public static volatile int shadowDropLocalSnapshot;
    public static volatile int shadowDropNpcSnapshot;
    public static volatile long transientVertsSnapshot;
    public static volatile int activeLayer;
    public static volatile int particleEmittersSnapshot;
    public static int frameIndex;
    public static volatile int requestedLayer;
    public static volatile int particleSpawnsSnapshot;
    public static volatile int particlesSnapshot;
    public static int particleEmitters;
    public static volatile int dynamicTexIdsSnapshot;
    /**
     * This table has 23 entries, and the value never decreases as the index rises. Only index 22
     * gives 3, and any index past 22 throws.
     */
    public static final int[] lodTable = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
    public static final int[] markerColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
    public static volatile int areaGeneration = StaticAreaMesh.initialGeneration;
    public static volatile int lastAreaFrame = Integer.MIN_VALUE;
    public static final HashSet pendingKeys = new HashSet<>();
    public static final HashMap meshesByKey = new HashMap<>();
    public static final IndexCollector primaryIndices = new IndexCollector();
    public static final IndexCollector secondaryIndices = new IndexCollector();
    public static final HashSet loadedAreas = new HashSet<>();
    public static final HashSet requestedAreas = new HashSet<>();
    public static boolean drawTerrain = true;
    public static boolean drawEntities = true;
    public static final Matrix4 identityMatrix = new Matrix4();
    public static final IdentityHashMap tileMeshes = new IdentityHashMap<>();
    public static final ConcurrentHashMap.KeySetView dirtyTiles = ConcurrentHashMap.newKeySet();
    public static final IndexCollector visibleIndices = new IndexCollector();
    public static float fadeMin = 1.0F;
    public static volatile float fadeMinSnapshot = 1.0F;
    public static final LongObjectMap alphaStates = new LongObjectMap(4096);
    /**
     * Integer.MIN_VALUE means no extra time has been recorded for any frame.
     */
    public static int extraNanosFrame = Integer.MIN_VALUE;
    public static final LongObjectMap bakedMeshCache = new LongObjectMap();

    // position, RGB colour, then constant attribute values
    public static void appendVertex(FloatList buffer, float x, float y, float z, int rgb) {
        // Each vertex is 15 floats, so readers must step by 15. Colour bytes are scaled to 0..1,
        // so 0xFF8000 gives 1.0, 0.502, 0.0.
        buffer.add(x);
        buffer.add(y);
        buffer.add(z);
        buffer.add((rgb >> 16 & 0xff) / 255.0F);
        buffer.add((rgb >> 8 & 0xff) / 255.0F);
        buffer.add((rgb & 0xff) / 255.0F);
        buffer.add(0.25490198F);
        buffer.add(0.0F);
        buffer.add(1.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
    }

    public static int drawLayer(TerrainShader shader, Matrix4 matrix, int layer) {
        if (shader != null && matrix != null) {
            ArrayList[] lists;
            synchronized (TerrainData.lock) {
                // Data built for a different version is not drawn at all. The list array is read
                // under the lock but drawn outside it.
                if (currentVersion != readyVersion) {
                    return 0;
                }
                lists = TerrainData.layerLists;
            }
            if (layer >= 0 && layer < lists.length) {
                ArrayList list = lists[layer];
                if (list != null && !list.isEmpty()) {
                    // The layer is drawn with the identity matrix as the model transform and the
                    // given matrix as the second argument.
                    return drawSorted(lists[layer], shader, identityMatrix, matrix, null, false, false, false, 0.0F, 0.0F, false, false);
                }
            }
            return 0;
        }
        return 0;
    }

    // entity type in the top four bits, entity id in the low 32 bits
    public static long entityKey(int type, int id) {
        // The id is masked to 32 unsigned bits so a negative id cannot sign-extend into the type
        // bits, and only four type bits are kept. Type 3 with id -1 gives 0x30000000FFFFFFFF, and
        // bits 32 to 59 are always zero.
        return id & 0xffffffffL | (long) (type & 0xf) << 60;
    }

    /**
     * Synchronized so the fade and the alphaStates map are updated by one thread at a time. Stale
     * entries are pruned before this frame's tiles refresh theirs.
     */
    public static synchronized void updateNodes(ArrayList allNodes) {
        int frame = frameCounter;
        pruneStaleEntries(frame);
        for (int n = 0; n < allNodes.size(); n++) {
            TerrainTile tile = (TerrainTile) allNodes.get(n);
            if (tile != null) {
                int lastSeen = tile.lastSeenFrame;
                int quality = 1;
                boolean first = lastSeen == Integer.MIN_VALUE;
                float fixedAlpha = tile.fixedAlpha;
                // A non-negative fixedAlpha overrides fading. A negative value means the tile
                // fades toward targetAlpha.
                if (fixedAlpha >= 0.0F) {
                    tile.alpha = fixedAlpha;
                    tile.alphaFrame = frame;
                } else if (tile.alphaFrame != frame) {
                    tile.alphaFrame = frame;
                    tile.alpha = mixFloat(tile.alpha, tile.targetAlpha);
                }
                // Quality is read from the previous lastSeenFrame, so this must run before that
                // field is updated below. The values are 3 for wrapped, 0 for locked, and 2 after
                // at least one skipped frame, otherwise 1. A tile seen for the first time never
                // gets 2, and tiles without an atlas keep their old quality.
                if (tile.hasAtlas()) {
                    if (tile.wrapped) {
                        quality = 3;
                    } else if (tile.locked) {
                        quality = 0;
                    } else if (!first && frame - tile.lastSeenFrame > 1) {
                        quality = 2;
                    }
                    tile.quality = quality;
                }
                tile.lastSeenFrame = frame;
                int type = tile.entityType;
                // Type 0 means no entity. Other types record their alpha under entityKey, and the
                // state is created on first sight.
                if (type != 0) {
                    long k = entityKey(type, tile.entityId);
                    LongObjectMap states = alphaStates;
                    AlphaState state = (AlphaState) states.get(k);
                    if (state == null) {
                        state = new AlphaState();
                        states.put(k, state);
                    }
                    state.alpha = tile.alpha;
                    state.frame = frame;
                }
            }
        }
    }

    /**
     * Runs at most once every 5 seconds. The entry under keptKey is never evicted or disposed.
     */
    public static void trimBakedMeshCache(long now, long keptKey) {
        LongObjectMap cache = bakedMeshCache;
        // Returns without touching bakedTrimTime, so an empty cache is checked again on the next
        // call.
        if (cache.size == 0 || now - bakedTrimTime < 5000L) {
            return;
        }
        // Set before any work so the 5-second gate holds, even though nextTrimTime replaces the
        // value below.
        bakedTrimTime = now;
        Runtime runtime = Runtime.getRuntime();
        long usedMem = runtime.totalMemory() - runtime.freeMemory();
        CacheBudget cacheBudget = TerrainUtil.computeBudget(cache.size, 1024, runtime.maxMemory(), usedMem);
        LongMapIterator it = cache.entries();
        int removedCount = 0;
        int evictionBudget;
        while (true) {
            boolean hasNext = it.hasNext();
            evictionBudget = cacheBudget.evictionBudget;
            if (!hasNext || removedCount >= evictionBudget) {
                break;
            }
            LongMapEntry entry = (LongMapEntry) it.next();
            if (entry.key == keptKey) {
                continue;
            }
            BakedMeshEntry baked = (BakedMeshEntry) entry.value;
            // Null entries are dropped without counting against the eviction budget.
            if (baked == null) {
                it.remove();
                continue;
            }
            // This first pass removes entries idle longer than the budget's limit, up to
            // evictionBudget of them, in iteration order rather than by age.
            if (now - baked.lastUsed > cacheBudget.maxIdleMs) {
                BakedMesh mesh = baked.mesh;
                if (mesh != null) {
                    TerrainData.disposeMesh(mesh);
                }
                it.remove();
                removedCount++;
            }
        }
        // Forced evictions share what is left of the budget. Each one rescans the whole cache, so
        // cost grows with extra times cache size.
        int cap = Math.max(0, evictionBudget - removedCount);
        int extra = TerrainUtil.extraEvictions(cache.size, 1024, cap, cacheBudget);
        int forced;
        for (forced = 0; forced < extra; forced++) {
            // evict the least recently used entry that has been idle for over a second
            LongMapIterator scan = cache.entries();
            BakedMeshEntry oldest = null;
            long oldestKey = 0L;
            while (scan.hasNext()) {
                LongMapEntry entry = (LongMapEntry) scan.next();
                BakedMeshEntry baked = (BakedMeshEntry) entry.value;
                long key = entry.key;
                if (key != keptKey && baked != null) {
                    long lastUsed = baked.lastUsed;
                    // Entries used within the last second are never forced out, so this loop may
                    // stop before reaching extra.
                    if (now - lastUsed > 1000L && (oldest == null || lastUsed < oldest.lastUsed)) {
                        oldest = baked;
                        oldestKey = key;
                    }
                }
            }
            if (oldest == null) {
                break;
            }
            cache.remove(oldestKey);
            BakedMesh mesh = oldest.mesh;
            if (mesh != null) {
                TerrainData.disposeMesh(mesh);
            }
        }
        int evicted = removedCount + forced;
        int remaining = cache.size;
        boolean memoryPressure = cacheBudget.memoryPressure;
        // The next trim time depends on how much was evicted and on whether the cache is still
        // above 1024 entries or memory is tight.
        bakedTrimTime = TerrainUtil.nextTrimTime(evicted, evictionBudget, now, remaining > 1024 || memoryPressure);
        if (evicted > 0 && now - lastEvictLogTime >= 5000L) {
            lastEvictLogTime = now;
            System.out.println(
                    new StringBuilder("[BakedMeshCache] evict meshes=").append(evicted)
                            .append(" remaining=").append(cache.size)
                            .append(" freeMb=").append(cacheBudget.freeBytes >> 20)
                            .append(" usedMb=").append(usedMem >> 20)
                            .append(" maxMb=").append(runtime.maxMemory() >> 20)
                            .append(" overTarget=").append(cacheBudget.overTarget)
                            .append(" memoryPressure=").append(memoryPressure)
                            .toString()
            );
        }
    }

    public static void assignPoolSlot(TerrainTile p) {
        if (!p.visible) return;
        ObjectRef slots = poolSlots;
        if (slots == null) return;

        // A negative poolSlotIndex is clamped to slot 0, and the slot list is padded with nulls up
        // to that index.
        int s1 = Math.max(0, poolSlotIndex);
        if ((ArrayList) slots.value == null) {
            slots.value = new ArrayList<>(s1 + 1);
        }
        while (((ArrayList) slots.value).size() <= s1) {
            ((ArrayList) slots.value).add(null);
        }

        TerrainTile p_2 = (TerrainTile) ((ArrayList) slots.value).get(s1);
        // The first visible tile to reach an empty slot claims it and becomes its own parent.
        // Later tiles in the same slot take that tile as parent.
        if (p_2 == null) {
            ((ArrayList) slots.value).set(s1, p);
            p_2 = p;
        }

        p.parent = p_2;
    }

    /**
     * Returns the input list itself when nothing is culled, so callers must not assume a fresh
     * copy. A null input yields a new empty list. Null tiles and tiles without a buffer are always
     * kept.
     */
    public static ArrayList cullNodes(ArrayList allNodes, Matrix4 projection, boolean partial) {
        ArrayList result = allNodes;
        if (allNodes != null && !allNodes.isEmpty() && projection != null) {
            ArrayList out = null;
            int culled = 0;
            tiles:
            for (int tileIndex = 0; tileIndex < allNodes.size(); tileIndex++) {
                TerrainTile tile = (TerrainTile) allNodes.get(tileIndex);
                if (tile != null && tile.hasBuffer()) {
                    float x = tile.worldX;
                    // Bounds extend 512 units past each side of the 1024-unit tile, so a tile at
                    // worldX 0 spans -512 to 1536 on this axis.
                    float min_x = x - 512.0F;
                    float max_x = x + 1024.0F + 512.0F;
                    float z = tile.worldZ;
                    float min_z = z - 512.0F;
                    float max_z = z + 1024.0F + 512.0F;
                    // Multiplying by 0.00390625 divides by 256, which gives the midpoint in
                    // 128-unit steps. For the bounds above that is 1024 / 256 = 4.
                    float center_x = (min_x + max_x) * 0.00390625F;
                    float center_z = (min_z + max_z) * 0.00390625F;
                    TerrainChunkAsync terrain_chunk_async = TerrainData.chunkAsync;
                    // While the async chunk state is current for this frame, its anchor stands in
                    // for the camera position in the near-distance test.
                    boolean anchored = terrain_chunk_async.isCurrent(frameCounter);
                    float cam_x = (anchored ? terrain_chunk_async.anchorX : ViewState.cameraX) / 128.0F;
                    int cam_z = anchored ? terrain_chunk_async.anchorZ : ViewState.cameraZ;
                    float dx = center_x - cam_x;
                    float dz = center_z - cam_z / 128.0F;
                    // tiles within 12 units of the camera are never culled
                    if (!(dz * dz + dx * dx <= 144.0F)) {
                        float[] m = projection.val;
                        int corner = 0;
                        boolean anyInFront = false;
                        boolean allOutLeft = true;
                        boolean allOutRight = true;
                        boolean allOutDown = true;
                        boolean allOutUp = true;
                        while (true) {
                            // After all eight corners, a tile is kept only if at least one corner
                            // has positive w and no single clip plane has every corner beyond it.
                            if (corner >= 8) {
                                if (anyInFront && !allOutLeft && !allOutRight && !allOutDown && !allOutUp) {
                                    break;
                                }
                                // The output list is created only at the first culled tile, and
                                // every earlier tile is copied in so order is preserved.
                                if (out == null) {
                                    out = new ArrayList<>(allNodes.size());
                                    for (int i = 0; i < tileIndex; i++) {
                                        out.add(allNodes.get(i));
                                    }
                                }
                                culled++;
                                continue tiles;
                            }
                            // The corner bits choose min or max for x and z, and a fixed height of
                            // -4096 or 4096 for y, giving the eight corners of the box.
                            float cx = (corner & 1) == 0 ? min_x : max_x;
                            float cz = (corner & 2) == 0 ? min_z : max_z;
                            float cy = (corner & 4) == 0 ? -4096.0F : 4096.0F;
                            // Matrix4 values are column-major, so these are the x, y and w rows of
                            // the projection applied to the corner.
                            float clip_x = m[0] * cx + m[4] * cy + m[8] * cz + m[12];
                            float clip_y = m[1] * cx + m[5] * cy + m[9] * cz + m[13];
                            float clip_w = m[3] * cx + m[7] * cy + m[11] * cz + m[15];
                            anyInFront |= clip_w > 0.0F;
                            // An 8% margin beyond the clip edge keeps tiles just outside the view
                            // from being dropped at the border.
                            float limit = clip_w * 1.08F;
                            float negLimit = -limit;
                            if (clip_x >= negLimit) {
                                allOutLeft = false;
                            }
                            if (clip_x <= limit) {
                                allOutRight = false;
                            }
                            if (clip_y >= negLimit) {
                                allOutDown = false;
                            }
                            if (clip_y <= limit) {
                                allOutUp = false;
                            }
                            // Stops early once the tile is known to be visible, because the
                            // remaining corners cannot make it culled.
                            if (anyInFront && !allOutLeft && !allOutRight && !allOutDown && !allOutUp) {
                                break;
                            }
                            corner++;
                        }
                    }
                }
                if (out != null) {
                    out.add(tile);
                }
            }
            // Only partial passes count toward areaCullCount.
            if (partial) {
                areaCullCount += culled;
            }
            return out != null ? out : result;
        }
        return allNodes == null ? new ArrayList<>(0) : result;
    }

    public static void setBatchColor(TerrainShader shader, int rgb, float alpha) {
        shader.setColor((float)(rgb >> 16 & 255) / 255.0F, (float)(rgb >> 8 & 255) / 255.0F, (float)(rgb & 255) / 255.0F, alpha);
    }

    public static void logFrameStats(DrawStats stats) {
        if (stats.logEnabled) {
            System.out.println("[ObmedexWorldRenderer] DRAW transforms=" + stats.transforms.size() + " drawn=" + stats.drawn + " (cached=" + cachedDraws + " cachedBind=" + cachedBindDraws + " cachedUnbind=" + cachedUnbindDraws + " area=" + areaDraws + " areaSources=" + areaSources + " areaCull=" + areaCullCount + " transient=" + transientDraws + " baked=" + bakedDraws + " bakedRest=" + bakedRestDraws + " bakedMiss=" + bakedMisses + " fadeDraws=" + fadeDraws + " fadeMin=" + String.format(Locale.US, "%.2f", fadeDraws == 0 ? 1.0F : fadeMin) + " localFade=" + localFadeDraws + " npcFade=" + npcFadeDraws + " shadowDropAlpha=" + shadowDropAlpha + " shadowDropLocal=" + shadowDropLocal + " shadowDropNpc=" + shadowDropNpc + " transientVerts=" + transientVerts + " particleEmitters=" + particleEmitters + " particleSpawns=" + particleSpawns + " particles=" + particleCount + " meshCache=" + MeshCache.getEntryCount() + " areaCache=" + StaticAreaMesh.getCacheSize() + " areaPending=" + StaticAreaMesh.getPendingCount() + " alphaStates=" + alphaStates.size + " bakedRows=" + BakedAnimationCache.countAtlasKeys() + " bakedEvict=" + BakedAnimationCache.evictions.get() + " bakedFull=" + BakedAnimationCache.rejections.get() + ")");
        }

        long setupNs = stats.setupNanos;
        long bakedNs = stats.bakedNanos;
        long drainNs = stats.drainNanos;
        long atlasNs = stats.atlasNanos;
        long configureNs = stats.configureNanos;
        long alphaNs = stats.alphaNanos;
        long opaqueNs = stats.opaqueNanos;
        long transparentNs = stats.transparentNanos;
        long backstopNs = stats.backstopNanos;
        long totalNs = setupNs + bakedNs + drainNs + atlasNs + configureNs + alphaNs + opaqueNs + transparentNs + backstopNs;
        int transformTotal = stats.transforms.size();
        int uniqueTextures = stats.uniqueTextures;
        ArrayList textureIds = stats.textureIds;
        int texIds = textureIds == null ? 0 : textureIds.size();
        int drawn = stats.drawn;
        int dynamicTexIds = stats.dynamicTexIds;
        frameTotalTime = totalNs;
        // Extra time counts only if it was recorded during the current frame, otherwise the
        // snapshot is 0.
        extraNanosSnapshot = extraNanosFrame == frameCounter ? extraNanos : 0L;
        setupNanos = setupNs;
        bakedNanos = bakedNs;
        drainNanos = drainNs;
        atlasNanos = atlasNs;
        configureNanos = configureNs;
        alphaNanos = alphaNs;
        opaqueNanos = opaqueNs;
        transparentNanos = transparentNs;
        backstopNanos = backstopNs;
        transformCount = transformTotal;
        uniqueTextureCount = uniqueTextures;
        texIdCount = texIds;
        drawnCount = drawn;
        // Render counters are copied into volatile fields so reads from other threads see the
        // latest published values.
        cachedDrawsSnapshot = cachedDraws;
        areaDrawsSnapshot = areaDraws;
        areaSourcesSnapshot = areaSources;
        cachedBindSnapshot = cachedBindDraws;
        cachedUnbindSnapshot = cachedUnbindDraws;
        transientDrawsSnapshot = transientDraws;
        bakedDrawsSnapshot = bakedDraws;
        bakedRestSnapshot = bakedRestDraws;
        bakedMissSnapshot = bakedMisses;
        fadeDrawsSnapshot = fadeDraws;
        localFadeSnapshot = localFadeDraws;
        npcFadeSnapshot = npcFadeDraws;
        // With no fade draws, fadeMin is reported as 1.0 whatever its stored value.
        fadeMinSnapshot = fadeDraws == 0 ? 1.0F : fadeMin;
        shadowDropAlphaSnapshot = shadowDropAlpha;
        shadowDropLocalSnapshot = shadowDropLocal;
        shadowDropNpcSnapshot = shadowDropNpc;
        transientVertsSnapshot = transientVerts;
        particleEmittersSnapshot = particleEmitters;
        particleSpawnsSnapshot = particleSpawns;
        particlesSnapshot = particleCount;
        dynamicTexIdsSnapshot = dynamicTexIds;
        meshCacheSnapshot = MeshCache.getEntryCount();
        meshMissSnapshot = MeshCache.getMissCount();
        areaCacheSnapshot = StaticAreaMesh.getCacheSize();
        areaPendingSnapshot = StaticAreaMesh.getPendingCount();
        LongObjectMap states = alphaStates;
        alphaStatesSnapshot = states.size;
        LongObjectMap bakedCache = bakedMeshCache;
        bakedMeshCacheSnapshot = bakedCache.size;
        bakedRowsSnapshot = BakedAnimationCache.countAtlasKeys();
        AtomicInteger evictions = BakedAnimationCache.evictions;
        bakedEvictSnapshot = evictions.get();
        AtomicInteger rejections = BakedAnimationCache.rejections;
        bakedFullSnapshot = rejections.get();
        // The slow-frame log fires only with deep tracing and a total of at least 40 ms. Frames of
        // 100 ms or more always log, and those between 40 and 100 ms log at most once every 750
        // ms.
        if (isDeepTraceEnabled() && totalNs >= 40000000L) {
            long now = System.currentTimeMillis();
            if (totalNs >= 100000000L || now - lastSlowDrawTime >= 750L) {
                lastSlowDrawTime = now;
                System.out.println(String.format(Locale.US, "[ObmedexDrawSlow] total=%.1fms | setup=%.1f baked=%.1f drain=%.1f atlas=%.1f configure=%.1f alpha=%.1f opaque=%.1f transparent=%.1f backstop=%.1f | transforms=%d drawn=%d cached=%d area=%d areaSources=%d areaCull=%d cachedBind=%d cachedUnbind=%d transient=%d bakedDraw=%d bakedRest=%d bakedMiss=%d fadeDraws=%d fadeMin=%.2f localFade=%d npcFade=%d shadowDropAlpha=%d shadowDropLocal=%d shadowDropNpc=%d transientVerts=%d particleEmitters=%d particleSpawns=%d particles=%d dynamicTexIds=%d meshCache=%d meshMiss=%d areaCache=%d areaPending=%d alphaStates=%d bakedMeshCache=%d bakedRows=%d bakedEvict=%d bakedFull=%d", (double)totalNs / 1000000.0D, (double)stats.setupNanos / 1000000.0D, (double)stats.bakedNanos / 1000000.0D, (double)stats.drainNanos / 1000000.0D, (double)stats.atlasNanos / 1000000.0D, (double)stats.configureNanos / 1000000.0D, (double)stats.alphaNanos / 1000000.0D, (double)stats.opaqueNanos / 1000000.0D, (double)stats.transparentNanos / 1000000.0D, (double)stats.backstopNanos / 1000000.0D, stats.transforms.size(), stats.drawn, cachedDraws, areaDraws, areaSources, areaCullCount, cachedBindDraws, cachedUnbindDraws, transientDraws, bakedDraws, bakedRestDraws, bakedMisses, fadeDraws, fadeDraws == 0 ? 1.0F : fadeMin, localFadeDraws, npcFadeDraws, shadowDropAlpha, shadowDropLocal, shadowDropNpc, transientVerts, particleEmitters, particleSpawns, particleCount, stats.dynamicTexIds, MeshCache.getEntryCount(), MeshCache.getMissCount(), StaticAreaMesh.getCacheSize(), StaticAreaMesh.getPendingCount(), states.size, bakedCache.size, BakedAnimationCache.countAtlasKeys(), evictions.get(), rejections.get()));
            }
        }

        // References are cleared so the stats object does not keep this frame's lists alive.
        // stats.transforms must be non-null on entry, since its size is read above.
        stats.transforms = null;
        stats.textureIds = null;
        stats.drawContext = null;
    }

    public static String formatWindowOffsets() {
        int[] offs = TerrainData.windowOffsets;
        // A non-empty array must hold at least four values. Null or empty formats as zeros.
        return offs != null && offs.length != 0 ? offs[0] + "," + offs[1] + "," + offs[2] + "," + offs[3] : "0,0,0,0";
    }

    public static boolean isVisible(TerrainTile p) {
        // Null tiles and tiles without a buffer are treated as visible.
        if (p == null || !p.hasBuffer()) {
            return true;
        }
        // Integer.MIN_VALUE marks an unset layer. The order of precedence is layer, then
        // fallbackLayer, then baseLayer, and a tile with none set counts as visible.
        int layer = p.layer != Integer.MIN_VALUE ? p.layer : (p.fallbackLayer != Integer.MIN_VALUE ? p.fallbackLayer : p.baseLayer);
        return layer == Integer.MIN_VALUE || layer == defaultLayer();
    }

    public static String formatOffsets(int[] offs) {
        return offs != null && offs.length != 0 ? offs[0] + "," + offs[1] + "," + offs[2] + "," + offs[3] : "0,0,0,0";
    }

    public static void partitionNodes(ArrayList in, LongObjectMap buckets, ArrayList overflow) {
        if (!in.isEmpty()) {
            for (int i3 = 0; i3 < in.size(); ++i3) {
                TerrainTile node = (TerrainTile) in.get(i3);
                if (node != null) {
                    // Nodes without a full position go to overflow in input order, and the rest
                    // are grouped by packRenderKey. Nulls are skipped, and neither output is
                    // cleared first.
                    if (!hasFullPosition(node)) {
                        overflow.add(node);
                    } else {
                        long classKey = packRenderKey(node);
                        ArrayList bucketList = (ArrayList) buckets.get(classKey);
                        if (bucketList == null) {
                            bucketList = new ArrayList<>();
                            buckets.put(classKey, bucketList);
                        }

                        bucketList.add(node);
                    }
                }
            }
        }
    }
}
