/*
 * Batches static scene objects that share an 8-by-8-tile area, plane and level of detail into one
 * prebuilt GPU mesh per area, so they can be drawn as a single transform. Each frame,
 * queueVisibleAreas records pack-eligible transforms as sources in ACTIVE_AREAS. It then submits
 * background vertex builds for areas whose cached mesh is missing, has a different source count or
 * is forced dirty, nearest first, with at most one pending job per build worker.
 * drainRequestedClear performs a requested full clear, or else uploads finished builds into CACHE
 * as libGDX meshes and evicts areas beyond the retain distance. packForPublish then swaps eligible
 * transforms for the cached area meshes. The maps and the retired list are shared with that flow
 * under LOCK, and replaced meshes wait out a grace period in RETIRED before disposal.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.LongMap;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.definition.ObjectDef;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public final class StaticAreaMesh {
    /**
     * Minimum source count for a bucket to be queued or published; at 1, any bucket holding at
     * least one source qualifies.
     */
    private static final int EMPS_MIN_AREA_DRAWS = 1;
    /**
     * Source cap per AreaState; the put that brings an area to this size empties it and forces a
     * rebuild.
     */
    private static final int EMPS_MAX_AREA_DRAWS = 256;
    /**
     * View distance assumed by empsCameraFov whenever Client.mySetViewDistance is zero or
     * negative.
     */
    private static final int EMPS_DEFAULT_CAMERA_FOV = 30;
    /**
     * A far lod-2 area whose current fade alpha is at or below this value is not published at all.
     */
    private static final float EMPS_LOD2_HIDE_ALPHA = 0.25f;
    /**
     * An area on the player's plane whose fade alpha is at or below this value gets no shadow
     * cascades.
     */
    private static final float EMPS_ALPHA_SHADOW_GATE = 0.75f;
    private static final int EMPS_SHADOW_MAP_WIDTH = 8;
    private static final float EMPS_CAMERA_LIGHT_O_X = 0.27167f;
    private static final float EMPS_CAMERA_LIGHT_O_Z = 0.58256f;
    /**
     * Side length of a square area in tiles; area keys and origins floor absolute tiles to
     * multiples of this.
     */
    private static final int EMPS_AREA_TILE_SIZE = 8;
    /**
     * The three LOD values; each one is also the bit tested in prepareChunkRefreshArea's lodMask,
     * and each gives a different area key for the same tile.
     */
    private static final int[] EMPS_AREA_LODS = { 1, 2, 4 };
    /**
     * Scene uid bits that empsDynamicHash copies unchanged into its result.
     */
    private static final long EMPS_DYNAMIC_HASH_FLAGS = 0xE004000000000000L;
    /**
     * Lod-2 builds are submitted only on draw cycles divisible by this, for example cycles 0, 10
     * and 20.
     */
    private static final int EMPS_LOD2_REBUILD_CADENCE = 10;
    /**
     * A retired mesh is disposed only after this many milliseconds have passed since it was
     * retired.
     */
    private static final long RETIRED_MESH_GRACE_MS = 10_000L;
    /**
     * Also the cap on PENDING size, so no more jobs are in flight than there are threads to run
     * them.
     */
    private static final int AREA_BUILD_WORKERS = empsAreaLoaderCount();
    /**
     * Each drainCompletedBuilds call uploads at most this many finished builds; failed or empty
     * results do not count toward it.
     */
    private static final int MAX_INSTALLS_PER_FRAME = AREA_BUILD_WORKERS;
    /**
     * Minimum gap between two eviction passes that are not forced.
     */
    private static final long EMPS_EVICTION_INTERVAL_MS = 500L;
    private static final AtomicInteger WORKER_ID = new AtomicInteger();
    /**
     * Fixed pool of daemon threads, so pending builds never keep the process alive; WORKER_ID
     * numbers the thread names from 1.
     */
    private static final ExecutorService AREA_BUILD_EXECUTOR = Executors.newFixedThreadPool(AREA_BUILD_WORKERS, (Runnable r) -> {
        Thread t = new Thread(r, "obmedex-area-vbo-build-" + WORKER_ID.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    /**
     * Guards CACHE, PENDING, ACTIVE_AREAS and RETIRED; every access to them in this class holds
     * it, and build workers touch none of them.
     */
    private static final Object LOCK = new Object();
    /**
     * Maps an area key to the mesh installed for that area.
     */
    private static final LongMap<StaticAreaMesh> CACHE = new LongMap<>();
    /**
     * Maps an area key to its in-flight build; tryQueueBucket returns while a job exists, so there
     * is at most one job per key.
     */
    private static final LongMap<BuildJob> PENDING = new LongMap<>();
    /**
     * Maps an area key to the source membership collected from frame transforms; entries live
     * until eviction or a full clear.
     */
    private static final LongMap<AreaState> ACTIVE_AREAS = new LongMap<>();
    /**
     * Meshes that were replaced or evicted and are waiting for the grace period before disposal.
     */
    private static final ArrayList<StaticAreaMesh> RETIRED = new ArrayList<>();
    /**
     * Volatile so that a request made on another thread is seen by the next drainRequestedClear.
     */
    private static volatile boolean clearRequested;
    /**
     * Every increment happens under LOCK and follows a change to cached meshes or area membership,
     * so callers can compare values to detect a change.
     */
    private static volatile int cacheRevision;
    private static volatile String clearReason;
    /**
     * The fields named *SinceLog accumulate between async log lines and are reset to zero by
     * maybeLogAsync.
     */
    private static long lastAsyncLogMs;
    private static long lastEvictionMs;
    private static long lastEvictionLogMs;
    private static int asyncQueuedSinceLog;
    private static int asyncInstalledSinceLog;
    private static int asyncEmptySinceLog;
    private static int asyncFailedSinceLog;
    private static int asyncQueueFullSinceLog;
    private static int asyncFarQueuedSinceLog;
    private static int asyncFarDelayedSinceLog;
    private static int asyncLod2CadenceDelayedSinceLog;
    private static int asyncForcedRebuildSinceLog;
    private static int activeAreaOverflowClearsSinceLog;
    private static int activeAreaSourceUpdatesSinceLog;
    private static int activeAreaClearsSinceLog;
    private static long asyncBuildNanosSinceLog;
    private static long asyncUploadNanosSinceLog;
    /**
     * State of the last coverage line; maybeLogCoverage uses it to suppress repeats while the
     * result is settled and unchanged.
     */
    private static long lastCoverageKey;
    private static boolean lastCoverageSettled;
    private static long lastCoverageLogMs;

    private final long key;
    private final long signature;
    private final com.badlogic.gdx.graphics.Mesh mesh;
    private final int vertexCount;
    private final int originTileX;
    private final int originTileY;
    private final int originX;
    private final int originZ;
    private final int plane;
    private final int lodLevel;
    private final int sourceCount;
    private final boolean waterPriorityCandidate;
    private final float waterPriorityRadiusTiles;
    private final int shadowCascadeMask;
    private final float shadowRadiusTiles;
    /**
     * For a live mesh this is the last use time; retireArea overwrites it with the retirement
     * time, which starts the disposal grace period.
     */
    private long lastUsedTime;

    /**
     * Copies the area metadata from a finished build and takes ownership of its uploaded mesh;
     * drainCompletedBuilds is the only place that creates instances.
     */
    private StaticAreaMesh(BuildResult build, com.badlogic.gdx.graphics.Mesh mesh) {
        key = build.key;
        signature = build.signature;
        this.mesh = mesh;
        vertexCount = build.vertexCount;
        originTileX = build.originTileX;
        originTileY = build.originTileY;
        originX = build.originX;
        originZ = build.originZ;
        plane = build.plane;
        lodLevel = build.lodLevel;
        sourceCount = build.sourceCount;
        waterPriorityCandidate = build.waterPriorityCandidate;
        waterPriorityRadiusTiles = build.waterPriorityRadiusTiles;
        shadowCascadeMask = build.shadowCascadeMask;
        shadowRadiusTiles = build.shadowRadiusTiles;
        touch(System.currentTimeMillis());
    }

    public com.badlogic.gdx.graphics.Mesh mesh() {
        return mesh;
    }

    public int vertexCount() {
        return vertexCount;
    }

    /**
     * One less than the renderable worker count, kept within 2..6. For example, 8 cores without
     * Intel graphics give clamp(10 - 1) = 6, and an Android device with 8 cores gives clamp(4 - 1)
     * = 3.
     */
    private static int empsAreaLoaderCount() {
        return clampInt(empsRenderableWorkerCount() - 1, 2, 6);
    }

    /**
     * Android uses cores minus 2, kept within 2..4. Intel graphics uses the core count, kept
     * within 2..4. Any other graphics uses cores plus 2, kept within 4..12; for example, 16 cores
     * give 12.
     */
    private static int empsRenderableWorkerCount() {
        final int cores = Runtime.getRuntime().availableProcessors();
        if (GraphicsDisplay.isAndroidApp()) {
            return clampInt(cores - 2, 2, 4);
        }

        final boolean intel = GraphicsDisplay.getInstance() != null && GraphicsDisplay.getInstance().isIntel();
        return clampInt((intel ? 0 : 2) + cores, intel ? 2 : 4, intel ? 4 : 12);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public int sourceCount() {
        return sourceCount;
    }

    /**
     * Only drainRetiredMeshes reads the stored time, to decide when a retired mesh may be
     * disposed.
     */
    public void touch(long now) {
        lastUsedTime = now;
    }

    /**
     * Builds the per-frame draw transform for this area, or returns null to hide it. The absolute
     * origin is turned back into a tile relative to the corrected region base, because the
     * renderer works in local coordinates.
     */
    WorldTransform toTransform() {
        final int pendingOriginTileX = originTileX - pendingCorrectedBaseX();
        final int pendingOriginTileY = originTileY - pendingCorrectedBaseY();
        float distanceTiles = areaDistanceTiles(originTileX, originTileY);
        // Only lod-2 areas beyond the near distance fade out; lod 1 and lod 4 always target full
        // alpha.
        boolean farLod2 = lodLevel == 2 && distanceTiles > empsNearAreaDistanceTiles();
        float alphaCurrent = EmpsWorldRenderer.alphaCurrentForKey(key);
        // Once a far lod-2 area has faded to 0.25 or below, it is dropped rather than drawn nearly
        // invisible.
        if (farLod2 && alphaCurrent <= EMPS_LOD2_HIDE_ALPHA) {
            return null;
        }

        float alphaTarget = farLod2 ? 0f : 1f;
        // Tiles are 128 world units, so the shift converts the tile to world position. For
        // example, origin tile 3200 with a corrected base of 3136 gives local tile 64 and world
        // coordinate 8192, and the height is 0.
        WorldTransform wt = new WorldTransform(this, pendingOriginTileX << 7, 0,
                pendingOriginTileY << 7, key, alphaTarget);
        wt.setTile(pendingOriginTileX, pendingOriginTileY, plane);
        if (waterPriorityCandidate) {
            wt.waterPriorityCandidate = true;
            wt.waterPriorityDistanceTiles = distanceTiles;
            wt.waterPriorityRadiusTiles = waterPriorityRadiusTiles;
        }
        // The mask is recomputed each frame from the current distance and fade alpha, not copied
        // from the build.
        wt.shadowCascadeMask = empsStaticAreaShadowMask(originTileX, originTileY, plane, lodLevel, alphaCurrent);
        wt.shadowDistanceTiles = empsStaticAreaShadowDistanceTiles(originTileX, originTileY);
        wt.shadowRadiusTiles = empsStaticAreaShadowRadiusTiles();
        return wt;
    }

    /**
     * Chooses up to three shadow cascades whose distance band, widened by the area radius,
     * contains the area. For example, with a base of 32 tiles and scales 1 and 2, cascade 0 covers
     * 0..32 and cascade 1 covers 32..64; an area 36 tiles away with radius 8.5 overlaps both and
     * gets mask 0b11.
     */
    private static int empsStaticAreaShadowMask(
            int originTileX, int originTileY, int plane, int lodLevel, float alphaCurrent) {
        // No shadows without a player, or when useShadows is off and shadowSetting is zero or
        // below.
        if (Client.myPlayer == null || (!Client.useShadows && Client.shadowSetting <= 0)) {
            return 0;
        }
        // An area on the player's plane that is still fading in casts nothing until its alpha
        // passes 0.75.
        if (plane == Client.plane && alphaCurrent <= EMPS_ALPHA_SHADOW_GATE) {
            return 0;
        }
        float distance = empsStaticAreaShadowDistanceTiles(originTileX, originTileY);
        float radius = empsStaticAreaShadowRadiusTiles() + 0.5f;
        int shadowTiles = ShadowMap.shadowBaseTiles();
        int cascadeCount = Math.min(ShadowMap.cascadeCount(), 4);
        // Lod-2 areas may use cascades below maxConnector only: cascades 0 and 1 at setting 3 or
        // higher, cascade 0 at setting 2, and none below that. Other LODs may use all four.
        int maxConnector = lodLevel == 2
                ? (Client.shadowSetting >= 3 ? 2 : Client.shadowSetting >= 2 ? 1 : 0)
                : 4;
        int mask = 0;
        int added = 0;
        // At most four cascades are examined, because the mask keeps one bit per cascade index.
        for (int ci = 0; ci < cascadeCount; ci++) {
            float start = ci == 0 ? 0f : shadowTiles * ShadowMap.shadowDistanceScale(ci - 1);
            float end = shadowTiles * ShadowMap.shadowDistanceScale(ci);
            if (distance < start - radius || distance > end + radius) {
                continue;
            }
            if (lodLevel == 2 && ci >= maxConnector) {
                continue;
            }
            mask |= 1 << ci;
            // Stops after three bits are set, even if further cascades would overlap.
            if (++added >= 3) {
                break;
            }
        }
        return mask;
    }

    /**
     * Distance from the player's tile to a point at a fixed offset from the area origin. It
     * returns Float.MAX_VALUE with no player, which places the area outside every cascade band.
     */
    private static float empsStaticAreaShadowDistanceTiles(int originTileX, int originTileY) {
        if (Client.myPlayer == null) {
            return Float.MAX_VALUE;
        }
        final int playerTileX = playerTileX();
        final int playerTileY = playerTileY();
        float shadowX = originTileX + 5.08668f;
        float shadowZ = originTileY + 6.3302402f;
        float dx = shadowX - playerTileX;
        float dz = shadowZ - playerTileY;
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    private static float empsStaticAreaShadowRadiusTiles() {
        return EMPS_AREA_TILE_SIZE;
    }

    /**
     * A null key set means that no visibility filter applies.
     */
    public static ArrayList<WorldTransform> packForPublish(ArrayList<WorldTransform> raw) {
        return packForPublish(raw, null);
    }

    /**
     * Builds the published transform list. Transforms that are not pack-eligible pass through
     * unchanged, and active areas that have a cached mesh are added as one transform each.
     * Eligible transforms are never copied across, so their objects appear in the result only
     * through a ready area mesh.
     */
    public static ArrayList<WorldTransform> packForPublish(
            ArrayList<WorldTransform> raw, Set<Long> visibleAreaKeys) {
        if (raw == null) {
            raw = new ArrayList<>(0);
        }
        // With nothing to pass through and no areas, the result is an empty list without touching
        // the cache.
        if (raw.isEmpty() && activeAreaCount() == 0) {
            return new ArrayList<>(0);
        }

        // Sources are not retained because publishing needs only the bucket counts and keys.
        HashMap<Long, Bucket> buckets = collectActiveBuckets(false, visibleAreaKeys);
        ArrayList<WorldTransform> out = new ArrayList<>(raw.size() + buckets.size());
        int areaCount = 0;
        int coveredSources = 0;
        for (int i = 0; i < raw.size(); i++) {
            WorldTransform wt = raw.get(i);
            if (!isPackEligible(wt)) {
                out.add(wt);
            }
        }

        for (Bucket bucket : buckets.values()) {
            if (bucket == null || bucket.count < EMPS_MIN_AREA_DRAWS) {
                continue;
            }
            // readyArea also refreshes the mesh's lastUsedTime.
            StaticAreaMesh area = readyArea(bucket.key);
            if (area == null) {
                continue;
            }
            // A null transform means a far lod-2 area has faded out, so it adds nothing to the
            // counts.
            WorldTransform areaWt = area.toTransform();
            if (areaWt == null) {
                continue;
            }
            out.add(areaWt);
            areaCount++;
            coveredSources += area.sourceCount();
        }
        // Counts are reported after packing; logging is rate-limited inside maybeLogCoverage.
        maybeLogCoverage(raw, buckets, out.size(), areaCount, coveredSources);
        return out;
    }

    public static void queueVisibleAreas(ArrayList<WorldTransform> raw, IntSet texIdSink) {
        queueVisibleAreas(raw, texIdSink, null);
    }

    // Near areas are queued first; far areas only while build workers are free.
    public static void queueVisibleAreas(
            ArrayList<WorldTransform> raw, IntSet texIdSink, Set<Long> visibleAreaKeys) {
        // Without a texture sink nothing happens at all, so raw transforms are not recorded as
        // sources either.
        if (texIdSink == null) {
            return;
        }
        // An empty frame still queues builds for the areas that are already active.
        if (raw != null && !raw.isEmpty()) {
            updateOwnedAreas(raw);
        } else if (activeAreaCount() == 0) {
            return;
        }

        // Sources are retained here because they become the build input.
        HashMap<Long, Bucket> buckets = collectActiveBuckets(true, visibleAreaKeys);
        if (buckets.isEmpty()) {
            return;
        }

        ArrayList<Bucket> ordered = new ArrayList<>(buckets.values());
        // Closest areas come first; equal distances fall back to key order, so the order is the
        // same from frame to frame.
        ordered.sort((a, b) -> {
            int cmp = Float.compare(a.distanceTilesSq, b.distanceTilesSq);
            if (cmp != 0) {
                return cmp;
            }
            return Long.compare(a.key, b.key);
        });

        // The first pass queues only areas within the near distance, and the second pass queues
        // only the areas beyond it.
        float nearDistanceTiles = empsNearAreaDistanceTiles();
        for (Bucket bucket : ordered) {
            if (bucket.distanceTiles > nearDistanceTiles) {
                continue;
            }
            tryQueueBucket(bucket, texIdSink, false);
            // When the worker count is reached, the far pass is skipped, and every far bucket that
            // is neither cached nor pending is counted as delayed.
            if (pendingCount() >= AREA_BUILD_WORKERS) {
                asyncFarDelayedSinceLog += countQueueableFarBuckets(ordered, nearDistanceTiles);
                return;
            }
        }
        // Far buckets are queued only while near ones left free slots. tryQueueBucket also defers
        // far lod-2 areas that have neither a mesh nor a job.
        for (Bucket bucket : ordered) {
            if (bucket.distanceTiles <= nearDistanceTiles) {
                continue;
            }
            tryQueueBucket(bucket, texIdSink, true);
            if (pendingCount() >= AREA_BUILD_WORKERS) {
                return;
            }
        }
    }

    /**
     * Adds one key per LOD for the area that contains the local tile, because the same tile maps
     * to a different key at each LOD.
     */
    static void addAreaKeysForLocalTile(Set<Long> out, int localTileX, int localTileY, int tilePlane) {
        if (out == null) {
            return;
        }
        final long absoluteTileX = pendingCorrectedBaseX() + localTileX;
        final long absoluteTileY = pendingCorrectedBaseY() + localTileY;
        for (int lod : EMPS_AREA_LODS) {
            out.add(areaKey(absoluteTileX, absoluteTileY, tilePlane, lod));
        }
    }

    /**
     * Marks the area containing a chunk's origin tile dirty for each LOD bit set in lodMask (1, 2
     * or 4). Its sources are dropped so that the next frames can refill it. Negative inputs or an
     * empty mask do nothing.
     */
    public static void prepareChunkRefreshArea(
            int tilePlane, int chunkOriginX, int chunkOriginY, int lodMask) {
        if (!GraphicsDisplay.glEmpsNative || lodMask == 0
                || chunkOriginX < 0 || chunkOriginY < 0 || tilePlane < 0) {
            return;
        }
        long areaTileX = pendingCorrectedBaseX() + chunkOriginX;
        long areaTileY = pendingCorrectedBaseY() + chunkOriginY;
        // clearAreaSourcesLocked needs LOCK held; one lock covers every LOD cleared by this call.
        synchronized (LOCK) {
            for (int lod : EMPS_AREA_LODS) {
                if ((lodMask & lod) != 0) {
                    clearAreaSourcesLocked(areaKey(areaTileX, areaTileY, tilePlane, lod));
                }
            }
        }
    }

    /**
     * Requires LOCK. An area that is not active is ignored, because it holds nothing to rebuild.
     */
    private static void clearAreaSourcesLocked(long key) {
        AreaState area = ACTIVE_AREAS.get(key);
        if (area == null) {
            return;
        }
        // The rebuild flag is set even when the sources are already empty, so a refilled area is
        // rebuilt even if its new count matches the cached mesh.
        area.forceRebuild = true;
        // The revision changes only when sources were actually removed.
        if (!area.sources.isEmpty()) {
            area.sources.clear();
            activeAreaClearsSinceLog++;
            bumpCacheRevision();
        }
    }

    /**
     * Submits one background build for a bucket once it passes, in order, these gates: no
     * up-to-date mesh, no far lod-2 without prior work, no existing job, the lod-2 cadence, and a
     * free worker. Each rejection reason increments its own log counter.
     */
    private static void tryQueueBucket(
            Bucket bucket, IntSet texIdSink, boolean far) {
        if (bucket.count < EMPS_MIN_AREA_DRAWS || bucket.sources == null || bucket.sources.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            StaticAreaMesh cached = CACHE.get(bucket.key);
            // A cached mesh counts as current when its source count matches, and the signature is
            // not compared; a forced rebuild overrides this match.
            if (cached != null && cached.sourceCount == bucket.count && !bucket.forceRebuild) {
                return;
            }
            BuildJob pending = PENDING.get(bucket.key);
            // A far lod-2 area with no mesh and no job is never started from the far pass; it
            // waits until it comes within the near distance.
            if (far && bucket.lodLevel == 2 && cached == null && pending == null) {
                asyncFarDelayedSinceLog++;
                return;
            }
            if (pending != null) {
                return;
            }
            // For example, at draw cycle 23 a lod-2 bucket is skipped, and it can next be queued
            // at cycle 30.
            if (bucket.lodLevel == 2 && (Client.drawCycle % EMPS_LOD2_REBUILD_CADENCE) != 0) {
                asyncLod2CadenceDelayedSinceLog++;
                return;
            }
            // PENDING keeps finished jobs until drainCompletedBuilds removes them, so completed
            // but uninstalled builds still take up a slot.
            if (PENDING.size >= AREA_BUILD_WORKERS) {
                asyncQueueFullSinceLog++;
                return;
            }
            try {
                // Texture ids are collected on the calling thread before submission, so the sink
                // already lists them when this returns.
                for (int i = 0; i < bucket.sources.size(); i++) {
                    ModelMeshBuilder.collectTextureIds(bucket.sources.get(i).model, texIdSink);
                }
                // The source list is copied into an array, so the worker owns its own list of
                // Source references.
                BuildInput input = BuildInput.from(bucket);
                Future<BuildResult> future = AREA_BUILD_EXECUTOR.submit(() -> buildMeshData(input));
                // The job remembers the source count, which the coverage log uses to tell a
                // pending build from one for a different source set.
                PENDING.put(bucket.key, new BuildJob(bucket.signature, bucket.count, future));
                // The dirty flag on the live area is cleared only once a job is actually queued,
                // so a rejected submission keeps it set.
                if (bucket.forceRebuild) {
                    AreaState area = ACTIVE_AREAS.get(bucket.key);
                    if (area != null) {
                        area.forceRebuild = false;
                    }
                    asyncForcedRebuildSinceLog++;
                }
                asyncQueuedSinceLog++;
                if (far) {
                    asyncFarQueuedSinceLog++;
                }
            } catch (RejectedExecutionException ex) {
                // The executor refused the task; nothing was added to PENDING, so a later frame
                // may try again.
                asyncFailedSinceLog++;
            }
        }
    }

    /**
     * Counts far buckets with sources that have neither a mesh nor a job. It takes LOCK once per
     * bucket through isReadyOrPending.
     */
    private static int countQueueableFarBuckets(ArrayList<Bucket> buckets, float nearDistanceTiles) {
        int count = 0;
        for (int i = 0; i < buckets.size(); i++) {
            Bucket bucket = buckets.get(i);
            if (bucket.count < EMPS_MIN_AREA_DRAWS || bucket.sources == null || bucket.sources.isEmpty()
                    || bucket.distanceTiles <= nearDistanceTiles) {
                continue;
            }
            if (!isReadyOrPending(bucket)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isReadyOrPending(Bucket bucket) {
        synchronized (LOCK) {
            return CACHE.get(bucket.key) != null || PENDING.get(bucket.key) != null;
        }
    }

    // Distance (in tiles) within which area buckets get build priority.
    private static float empsNearAreaDistanceTiles() {
        // For example, the default view distance 30 gives round(3.75) = 4, plus 15 = 19, clamped
        // up to 20; 20 * 0.25 = 5, so the result is 35 tiles. The clamp keeps the result within
        // 35..45.
        int membershipAdjusted = Math.round(clamp(Math.round(empsCameraFov() * 0.125f) + 15.0f, 20f, 60f));
        return Math.round(membershipAdjusted * 0.25f) + 30.0f;
    }

    /**
     * Areas farther than this are skipped when collecting and are removed when evicting. For
     * example, view distance 30 gives 15 + 4 = 19, round(16 + 19) = 35, plus 32 = 67 tiles; unlike
     * the near distance, this value is not clamped.
     */
    private static float empsAreaRetainDistanceTiles() {
        int fov = empsCameraFov();
        float cameraFovMetric = fov * 0.5f + 4.0f;
        return Math.round(16.0f + cameraFovMetric) + EMPS_AREA_TILE_SIZE * 4.0f;
    }

    private static int empsCameraFov() {
        return Client.mySetViewDistance > 0 ? Client.mySetViewDistance : EMPS_DEFAULT_CAMERA_FOV;
    }

    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    /**
     * Prints a diagnostic line that counts why raw transforms were or were not packed. A settled,
     * unchanged state is printed only once, and other states at most every 2 seconds.
     */
    private static void maybeLogCoverage(
            ArrayList<WorldTransform> raw,
            HashMap<Long, Bucket> buckets,
            int packedWorldTransforms,
            int packedAreaCount,
            int packedSourceCount) {
        long now = System.currentTimeMillis();
        int pending = pendingCount();
        int cached = cachedEntryCount();
        // Settled means that no builds are pending and at least one area with sources was
        // published.
        boolean settled = pending == 0 && packedAreaCount > 0 && packedSourceCount > 0;
        // Folds the headline counts into a hash with mix, so that an identical settled frame can
        // be recognised without comparing each field.
        long key = 1469598103934665603L;
        key = mix(key, raw.size());
        key = mix(key, packedWorldTransforms);
        key = mix(key, buckets.size());
        key = mix(key, packedAreaCount);
        key = mix(key, packedSourceCount);
        key = mix(key, pending);
        key = mix(key, cached);
        if (settled && lastCoverageSettled && key == lastCoverageKey) {
            return;
        }
        // Settled states wait at least 10 seconds between lines, and unsettled ones 2 seconds.
        long interval = settled ? 10_000L : 2_000L;
        if (now - lastCoverageLogMs < interval) {
            return;
        }
        lastCoverageKey = key;
        lastCoverageSettled = settled;
        lastCoverageLogMs = now;

        int eligible = 0;
        int noModel = 0;
        int alreadyAreaMesh = 0;
        int transientMesh = 0;
        int forceBaked = 0;
        int dynamic = 0;
        int missingTile = 0;
        int animatedAlpha = 0;
        int fadedAlpha = 0;
        int scaledTransform = 0;
        int emptyModel = 0;
        int readySources = 0;
        int pendingSources = 0;
        int uncachedSources = 0;
        int singletonSources = 0;
        int dirtySignatureSources = 0;
        int staleReadySources = 0;
        int dirtyReadySources = 0;
        int lod1Sources = 0;
        int lod2Sources = 0;
        int lod4Sources = 0;
        float nearestDistance = Float.MAX_VALUE;
        float farthestDistance = 0f;
        // Many raw transforms share one bucket; seen makes sure each bucket's count is added only
        // once, on its first eligible transform.
        HashSet<Long> seen = new HashSet<>();
        for (int i = 0; i < raw.size(); i++) {
            WorldTransform wt = raw.get(i);
            // The failure code is the first check that fails in packEligibilityFailure, and 0
            // means eligible.
            int reason = packEligibilityFailure(wt);
            switch (reason) {
                case 0 -> {
                    eligible++;
                    switch (empsLodLevel(wt)) {
                        case 4 -> lod4Sources++;
                        case 2 -> lod2Sources++;
                        default -> lod1Sources++;
                    }
                    long bucketKey = areaKey(wt);
                    Bucket bucket = buckets.get(bucketKey);
                    // Buckets come from the active areas, so an eligible transform whose area is
                    // not active, or is beyond the retain distance, has no bucket and is counted
                    // only as eligible.
                    if (bucket != null && seen.add(bucketKey)) {
                        nearestDistance = Math.min(nearestDistance, bucket.distanceTiles);
                        farthestDistance = Math.max(farthestDistance, bucket.distanceTiles);
                        if (bucket.count < EMPS_MIN_AREA_DRAWS) {
                            singletonSources += bucket.count;
                        } else {
                            // Sources are classified as follows: ready when the cached mesh
                            // matches the count and is not forced; dirty or stale when a mesh
                            // exists but is forced or has a different count; pending when a job
                            // with the same count exists; waiting when there is neither; and a
                            // signature miss when a job exists for another count.
                            synchronized (LOCK) {
                                StaticAreaMesh cachedMesh = CACHE.get(bucket.key);
                                BuildJob job = PENDING.get(bucket.key);
                                if (cachedMesh != null) {
                                    if (cachedMesh.sourceCount == bucket.count && !bucket.forceRebuild) {
                                        readySources += bucket.count;
                                    } else {
                                        if (bucket.forceRebuild) {
                                            dirtyReadySources += bucket.count;
                                        } else {
                                            staleReadySources += bucket.count;
                                        }
                                    }
                                } else if (job != null && job.sourceCount == bucket.count) {
                                    pendingSources += bucket.count;
                                } else if (job == null) {
                                    uncachedSources += bucket.count;
                                } else {
                                    dirtySignatureSources += bucket.count;
                                }
                            }
                        }
                    }
                }
                case 1 -> noModel++;
                case 2 -> alreadyAreaMesh++;
                case 3 -> transientMesh++;
                case 4 -> forceBaked++;
                case 5 -> dynamic++;
                case 6 -> missingTile++;
                case 7 -> animatedAlpha++;
                case 8 -> fadedAlpha++;
                case 9 -> scaledTransform++;
                case 10 -> emptyModel++;
                default -> { }
            }
        }
        // No bucket was seen, so the range is printed as 0.0 instead of the sentinel.
        if (nearestDistance == Float.MAX_VALUE) {
            nearestDistance = 0f;
        }
        System.out.println("[StaticAreaMesh] coverage raw=" + raw.size()
                + " published=" + packedWorldTransforms
                + " base=(" + Client.baseX + "," + Client.baseY + ")"
                + " pending=(" + Client.baseOffsetX + "," + Client.baseOffsetY + ")"
                + " effectiveBase=(" + pendingCorrectedBaseX() + "," + pendingCorrectedBaseY() + ")"
                + " eligible=" + eligible
                + " buckets=" + buckets.size()
                + " packedAreas=" + packedAreaCount
                + " packedSources=" + packedSourceCount
                + " readySources=" + readySources
                + " staleReadySources=" + staleReadySources
                + " dirtyReadySources=" + dirtyReadySources
                + " pendingSources=" + pendingSources
                + " waitingSources=" + uncachedSources
                + " singletonSources=" + singletonSources
                + " signatureMissSources=" + dirtySignatureSources
                + " lodSources=1:" + lod1Sources + ",2:" + lod2Sources + ",4:" + lod4Sources
                + " dist=" + String.format(Locale.US, "%.1f..%.1f", nearestDistance, farthestDistance)
                + " ineligible(null=" + noModel
                + " area=" + alreadyAreaMesh
                + " transient=" + transientMesh
                + " baked=" + forceBaked
                + " dynamic=" + dynamic
                + " tile=" + missingTile
                + " alphaTarget=" + animatedAlpha
                + " alphaOverride=" + fadedAlpha
                + " scale=" + scaledTransform
                + " empty=" + emptyModel
                + ")");
    }

    /**
     * Returns 0 when a transform can be merged into an area mesh, or otherwise the code of the
     * first failing check, from 1 to 10. Because checks run in order, a transform failing several
     * of them reports only the earliest.
     */
    private static int packEligibilityFailure(WorldTransform wt) {
        if (wt == null || wt.model == null) {
            return 1;
        }
        if (wt.isStaticAreaMesh()) {
            return 2;
        }
        if (wt.isTransientMesh()) {
            return 3;
        }
        if (wt.wantsBakedAnimation()) {
            return 4;
        }
        if (wt.dynamicFrame) {
            return 5;
        }
        // Integer.MIN_VALUE marks a transform without a tile position, which cannot be assigned to
        // an area.
        if (wt.tileX == Integer.MIN_VALUE || wt.tileY == Integer.MIN_VALUE || wt.tilePlane == Integer.MIN_VALUE) {
            return 6;
        }
        // A transform that is fading toward a lower alpha cannot share a mesh drawn at full alpha.
        if (wt.alphaTarget < 0.999f) {
            return 7;
        }
        // An override of zero or more means one is set; the negative value means none.
        if (wt.alphaCurrentOverride >= 0.0f) {
            return 8;
        }
        // Area meshes are built without scaling, so each axis must be within 0.001 of 1.
        if (!isIdentityScale(wt.scaleX) || !isIdentityScale(wt.scaleY) || !isIdentityScale(wt.scaleZ)) {
            return 9;
        }
        if (wt.model.vertexCount <= 0 || wt.model.triangleCount <= 0) {
            return 10;
        }
        return 0;
    }

    public static void requestClear() {
        requestClear("manual");
    }

    /**
     * Only records the request; the work happens on the next drainRequestedClear. A null or empty
     * reason is logged as "unknown".
     */
    public static void requestClear(String reason) {
        clearReason = reason == null || reason.isEmpty() ? "unknown" : reason;
        clearRequested = true;
    }

    /**
     * A pending clear takes priority: on that call it replaces installing finished builds and
     * evicting, which resume on the next call.
     */
    static void drainRequestedClear() {
        if (clearRequested) {
            String reason = clearReason;
            clearRequested = false;
            clearReason = null;
            clearCacheNow(reason);
            return;
        }
        drainCompletedBuilds();
        evictStaleMeshes(false);
    }

    public static int cachedEntryCount() {
        synchronized (LOCK) {
            return CACHE.size;
        }
    }

    public static int pendingCount() {
        synchronized (LOCK) {
            return PENDING.size;
        }
    }

    /**
     * Callers can compare this against an earlier value to tell whether cached meshes or area
     * membership have changed since then.
     */
    public static int cacheRevision() {
        return cacheRevision;
    }

    /**
     * Called only with LOCK held, so increments do not race each other.
     */
    private static void bumpCacheRevision() {
        cacheRevision++;
    }

    /**
     * Groups the pack-eligible transforms by area key. Each bucket's origin, plane and LOD come
     * from the first transform seen for that key.
     */
    private static HashMap<Long, Bucket> collectBuckets(
            ArrayList<WorldTransform> transforms, boolean retainSources) {
        HashMap<Long, Bucket> out = new HashMap<>();
        for (int i = 0; i < transforms.size(); i++) {
            WorldTransform wt = transforms.get(i);
            if (!isPackEligible(wt)) {
                continue;
            }
            long key = areaKey(wt);
            Bucket bucket = out.get(key);
            if (bucket == null) {
                bucket = new Bucket(key, wt.tileX, wt.tileY, wt.tilePlane, empsLodLevel(wt), retainSources);
                out.put(key, bucket);
            }
            bucket.add(wt);
        }
        return out;
    }

    // Records every pack-eligible transform as a source of its active area.
    private static void updateOwnedAreas(ArrayList<WorldTransform> transforms) {
        // Requires LOCK, because ACTIVE_AREAS is shared with the build and eviction paths.
        if (transforms == null || transforms.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            for (int i = 0; i < transforms.size(); i++) {
                WorldTransform wt = transforms.get(i);
                if (!isPackEligible(wt)) {
                    continue;
                }
                long key = areaKey(wt);
                AreaState area = ACTIVE_AREAS.get(key);
                // The first eligible transform for a key fixes the area's origin, plane and LOD.
                if (area == null) {
                    area = new AreaState(key, wt);
                    ACTIVE_AREAS.put(key, area);
                }
                // put returns false for a source key that is already present, so only new members
                // are counted.
                if (area.put(wt)) {
                    activeAreaSourceUpdatesSinceLog++;
                }
            }
        }
    }

    private static HashMap<Long, Bucket> collectActiveBuckets(boolean retainSources) {
        return collectActiveBuckets(retainSources, null);
    }

    /**
     * Builds one bucket per active area within the retain distance, from the sources stored in
     * that area. A null key set means no filter, while an empty set means no area is visible.
     */
    private static HashMap<Long, Bucket> collectActiveBuckets(
            boolean retainSources, Set<Long> visibleAreaKeys) {
        HashMap<Long, Bucket> out = new HashMap<>();
        if (visibleAreaKeys != null && visibleAreaKeys.isEmpty()) {
            return out;
        }
        // The distance is computed once outside the lock and compared squared, so no square root
        // is needed per area.
        float drawDistanceTiles = empsAreaRetainDistanceTiles();
        float drawDistanceSq = drawDistanceTiles * drawDistanceTiles;
        synchronized (LOCK) {
            for (LongMap.Entry<AreaState> entry : ACTIVE_AREAS.entries()) {
                AreaState area = entry.value;
                if (area == null || area.sources.isEmpty()
                        || (visibleAreaKeys != null && !visibleAreaKeys.contains(area.key))) {
                    continue;
                }
                Bucket bucket = new Bucket(area, retainSources);
                // Areas beyond the retain distance are skipped here but stay in ACTIVE_AREAS until
                // the next eviction pass.
                if (bucket.distanceTilesSq > drawDistanceSq) {
                    continue;
                }
                for (LongMap.Entry<Source> sourceEntry : area.sources.entries()) {
                    Source source = sourceEntry.value;
                    // Sources whose models have no vertices or triangles are left out of the
                    // bucket, and therefore out of its count and signature.
                    if (source != null && source.model != null && source.model.vertexCount > 0
                            && source.model.triangleCount > 0) {
                        bucket.add(source);
                    }
                }
                // An area whose sources were all filtered out produces no bucket.
                if (bucket.count > 0) {
                    out.put(bucket.key, bucket);
                }
            }
        }
        return out;
    }

    private static boolean isPackEligible(WorldTransform wt) {
        return packEligibilityFailure(wt) == 0;
    }

    /**
     * The open range (0.999, 1.001) counts as unscaled, so 1.0005 passes and 1.001 does not.
     */
    private static boolean isIdentityScale(float v) {
        return v > 0.999f && v < 1.001f;
    }

    /**
     * Keys the area from the transform's absolute tile, its plane and the LOD derived from its
     * object type.
     */
    private static long areaKey(WorldTransform wt) {
        return areaKey(absoluteTileX(wt), absoluteTileY(wt), wt.tilePlane, empsLodLevel(wt));
    }

    /**
     * Identifies a source within its area. Bits 32 and up of the dynamic hash are kept, and the
     * absolute tile position is replaced by the offset from the parent origin: tile (3205, 3220)
     * in an area at (3200, 3216) gives 5 + (4 << 16). Two objects that match in all of these
     * collapse into one source.
     */
    private static long areaSourceKey(WorldTransform wt) {
        int originTileX = parentOriginTileX(wt);
        int originTileY = parentOriginTileY(wt);
        long x = absoluteTileX(wt) - originTileX;
        long y = absoluteTileY(wt) - originTileY;
        return (empsDynamicHash(wt) >> 32 << 32) + x + (y << 16);
    }

    /**
     * objectType reads the six bits placed at bit 36 by empsObjectType, and entityType reads the
     * two uid bits placed at bit 52. LOD 2 needs an object type of 32 or more, which
     * empsObjectType produces by adding 32, and entityType 2. entityType 3 gives LOD 4, and
     * everything else LOD 1.
     */
    private static int empsLodLevel(WorldTransform wt) {
        long dynamicHash = empsDynamicHash(wt);
        long objectType = (dynamicHash >> 36) & 0x3fL;
        long entityType = (dynamicHash >> 52) & 0x0fL;
        if (objectType >= 32L && entityType == 2L) {
            return 2;
        }
        if (entityType == 3L) {
            return 4;
        }
        return 1;
    }

    /**
     * Packs the transform's absolute tile, plane, object type and selected scene uid bits into one
     * long. The fields use separate bit ranges (0-15, 16-31, 32-34, 36-41, 42-47, 52-53, plus the
     * flag bits), so the additions never carry into each other.
     */
    private static long empsDynamicHash(WorldTransform wt) {
        if (wt == null) {
            return 0L;
        }
        long uid = wt.sceneUid;
        long px = absoluteTileX(wt) & 0xFFFFL;
        long py = absoluteTileY(wt) & 0xFFFFL;
        long pz = wt.tilePlane & 0x07L;
        long t = empsObjectType(wt, uid);
        long r = (uid >> 42) & 0x3FL;
        long k = (uid >> 29) & 0x03L;
        return px
                + (py << 16)
                + (pz << 32)
                + (t << 36)
                + (r << 42)
                + (k << 52)
                + (uid & EMPS_DYNAMIC_HASH_FLAGS);
    }

    /**
     * Adding 32 sets the top bit of the 6-bit field, which empsLodLevel uses to pick LOD 2. For
     * example, type 22 becomes 54 and type 10 becomes 42.
     */
    private static long empsObjectType(WorldTransform wt, long uid) {
        int objectType = ObjectManager.getObjectType(uid);
        if (shouldUseEmpsLod2ObjectType(wt, objectType)) {
            return (objectType + 32L) & 0x3fL;
        }
        return objectType & 0x3fL;
    }

    /**
     * Only static objects qualify: the object needs a positive id and a definition with no
     * animation, no terrain adjustment and no actions.
     */
    private static boolean shouldUseEmpsLod2ObjectType(WorldTransform wt, int objectType) {
        if (wt == null || wt.objectId <= 0) {
            return false;
        }
        ObjectDef def = ObjectDef.forID(wt.objectId);
        if (def == null || def.animationId != -1 || def.adjustToTerrain || def.hasActions) {
            return false;
        }
        // Types 22 and 4 through 8 qualify with no further checks.
        if (objectType == 22 || (objectType >= 4 && objectType <= 8)) {
            return true;
        }
        // Types 10 and 11 qualify only on plane 0, with a footprint of at most 9 tiles (for
        // example 3x3), and with an id outside the excluded range. Negative sizes count as 0.
        if (objectType == 10 || objectType == 11) {
            int footprint = Math.max(0, def.sizeX) * Math.max(0, def.sizeY);
            return wt.tilePlane == 0
                    && footprint <= 9
                    && !empsObjectDefDynamicMixingExcluded(wt.objectId);
        }
        return false;
    }

    private static boolean empsObjectDefDynamicMixingExcluded(int objectId) {
        return objectId >= 3047 && objectId <= 3076;
    }

    /**
     * Floors to a multiple of 8 toward negative infinity: 3205 gives 3200, and -3 gives -8.
     */
    private static int areaOriginTile(int absoluteTile) {
        return Math.floorDiv(absoluteTile, EMPS_AREA_TILE_SIZE) * EMPS_AREA_TILE_SIZE;
    }

    /**
     * A parent tile, when set, is a local tile converted to absolute; without one, the transform's
     * own tile is floored to its area origin.
     */
    private static int parentOriginTileX(WorldTransform wt) {
        if (wt != null && wt.areaParentTileX != Integer.MIN_VALUE) {
            return pendingCorrectedBaseX() + wt.areaParentTileX;
        }
        return areaOriginTile(absoluteTileX(wt));
    }

    private static int parentOriginTileY(WorldTransform wt) {
        if (wt != null && wt.areaParentTileY != Integer.MIN_VALUE) {
            return pendingCorrectedBaseY() + wt.areaParentTileY;
        }
        return areaOriginTile(absoluteTileY(wt));
    }

    /**
     * Packs the area column at bit 0, the area row at bit 16, the plane at bit 32 and the LOD at
     * bit 38. For example, tile (3205, 3220) on plane 1 at LOD 2 gives 400 + (402 << 16) + (1 <<
     * 32) + (2 << 38).
     */
    private static long areaKey(long absoluteTileX, long absoluteTileY, long plane, long lod) {
        long ax = Math.floorDiv(absoluteTileX, EMPS_AREA_TILE_SIZE);
        long ay = Math.floorDiv(absoluteTileY, EMPS_AREA_TILE_SIZE);
        return (lod << 38)
                + (ax << 0)
                + (ay << 16)
                + (plane << 32);
    }

    /**
     * Returns the installed mesh and marks it as used now, or null when no build has been
     * installed for the key.
     */
    private static StaticAreaMesh readyArea(long key) {
        synchronized (LOCK) {
            StaticAreaMesh area = CACHE.get(key);
            if (area == null) {
                return null;
            }
            area.touch(System.currentTimeMillis());
            return area;
        }
    }

    /**
     * Runs on a build worker. It appends every source model into one vertex array, positioned
     * relative to the area origin. Any Throwable empties the array, so a failed build comes back
     * as an empty result instead of an exception.
     */
    private static BuildResult buildMeshData(BuildInput input) {
        long start = System.nanoTime();
        // Capacity estimate of three vertices per triangle at 15 floats each, with a floor of 64
        // vertices. For example, 100 triangles reserve 300 * 15 = 4500 floats.
        com.badlogic.gdx.utils.FloatArray vertices = new com.badlogic.gdx.utils.FloatArray(
                Math.max(64, input.sourceTriangleCount * 3) * 15);
        int emittedSourceNodes = 0;
        try {
            for (int i = 0; i < input.sources.length; i++) {
                Source source = input.sources[i];
                if (source == null || source.model == null) {
                    continue;
                }
                int before = vertices.size;
                // Offsets are in world units relative to the area origin, so the mesh can be
                // placed at the origin by toTransform; the height is absolute.
                ModelMeshBuilder.appendModel(vertices, source.model,
                        source.worldX - input.originX,
                        source.worldHeight,
                        source.worldZ - input.originZ,
                        source.heading, 0, 0,
                        TerrainRenderer.sharedAtlas(),
                        Rasterizer.modelsTextured,
                        null);
                // A source counts as emitted only if appendModel added floats for it.
                if (vertices.size > before) {
                    emittedSourceNodes++;
                }
            }
        } catch (Throwable t) {
            // Partial output is dropped, so the cache never holds a mesh that is missing some of
            // its sources.
            vertices.clear();
        }

        // Each vertex takes 15 floats, so for example 4500 floats make 300 vertices.
        int vertexCount = vertices.size / 15;
        // The copy is sized exactly to the data; an empty build carries a null array.
        float[] copied = vertexCount > 0 ? new float[vertices.size] : null;
        if (copied != null) {
            System.arraycopy(vertices.items, 0, copied, 0, vertices.size);
        }
        return new BuildResult(input, copied, vertexCount, emittedSourceNodes, System.nanoTime() - start);
    }

    /**
     * Installs finished builds, up to MAX_INSTALLS_PER_FRAME per call. It creates and fills a
     * libGDX mesh for each one, retires the mesh it replaces, then disposes retired meshes whose
     * grace period has passed. Unfinished jobs are left in PENDING for a later call.
     */
    private static void drainCompletedBuilds() {
        long uploadStart = System.nanoTime();
        int uploadsThisFrame = 0;
        synchronized (LOCK) {
            Iterator<LongMap.Entry<BuildJob>> it = PENDING.entries().iterator();
            // Iteration stops once the install limit is reached, even if later jobs are finished.
            while (it.hasNext() && uploadsThisFrame < MAX_INSTALLS_PER_FRAME) {
                LongMap.Entry<BuildJob> entry = it.next();
                BuildJob job = entry.value;
                if (job == null || job.future == null || !job.future.isDone()) {
                    continue;
                }
                // The job leaves PENDING before its result is read, so a failed or empty build
                // frees the slot and the area can be queued again.
                it.remove();
                BuildResult result;
                try {
                    result = job.future.get();
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored; the job is counted as failed and is not
                    // retried here.
                    Thread.currentThread().interrupt();
                    asyncFailedSinceLog++;
                    continue;
                } catch (java.util.concurrent.ExecutionException ex) {
                    asyncFailedSinceLog++;
                    continue;
                }

                asyncBuildNanosSinceLog += result.buildNanos;
                // An empty result installs nothing, so any mesh already cached for the area stays
                // in place.
                if (result.vertexCount <= 0 || result.vertices == null || result.emittedSources <= 0) {
                    asyncEmptySinceLog++;
                    continue;
                }
                // Mesh creation and upload happen on the calling thread, not on the build workers.
                com.badlogic.gdx.graphics.Mesh mesh = TerrainRenderer.newWorldMesh(result.vertexCount);
                mesh.setVertices(result.vertices, 0, result.vertices.length);
                mesh.setAutoBind(false);
                // The old mesh goes into RETIRED rather than being disposed, so it stays valid
                // through the grace period.
                StaticAreaMesh old = CACHE.get(result.key);
                retireArea(old, System.currentTimeMillis());
                CACHE.put(result.key, new StaticAreaMesh(result, mesh));
                bumpCacheRevision();
                asyncInstalledSinceLog++;
                uploadsThisFrame++;
            }
            // Checked on every call, so retired meshes are disposed even in frames with no new
            // installs.
            drainRetiredMeshes(System.currentTimeMillis(), false);
        }
        // Upload time is recorded only for calls that installed something, and it includes the
        // whole locked section.
        if (uploadsThisFrame > 0) {
            asyncUploadNanosSinceLog += System.nanoTime() - uploadStart;
        }
        maybeLogAsync();
    }

    /**
     * Drops every pending job, cached mesh and active area in one locked step. The cached meshes
     * are retired instead of being disposed at once.
     */
    private static void clearCacheNow(String reason) {
        int dropped = 0;
        int pending = 0;
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            pending = PENDING.size;
            for (BuildJob job : PENDING.values()) {
                if (job != null && job.future != null) {
                    // cancel(false) does not interrupt a build that is already running; its result
                    // is ignored because its entry is removed from PENDING.
                    job.future.cancel(false);
                }
            }
            PENDING.clear();
            for (StaticAreaMesh mesh : CACHE.values()) {
                if (mesh != null) {
                    retireArea(mesh, now);
                    dropped++;
                }
            }
            CACHE.clear();
            // Active areas are cleared too, so membership is rebuilt from the next frames'
            // transforms.
            ACTIVE_AREAS.clear();
            bumpCacheRevision();
            drainRetiredMeshes(now, false);
        }
        // Resetting the eviction time puts off the next eviction pass for 500 ms after a clear.
        lastEvictionMs = System.currentTimeMillis();
        System.out.println("[StaticAreaMesh] clear reason=" + reason
                + " retired=" + dropped
                + " pending=" + pending);
    }

    /**
     * Removes active areas and cached meshes whose origin lies beyond the retain distance, at most
     * once per 500 ms unless forced. With no player, every distance is Float.MAX_VALUE, so
     * everything is removed.
     */
    private static void evictStaleMeshes(boolean forceClearAll) {
        long now = System.currentTimeMillis();
        if (!forceClearAll && now - lastEvictionMs < EMPS_EVICTION_INTERVAL_MS) {
            return;
        }
        lastEvictionMs = now;
        int removed = 0;
        int removedAreas = 0;
        float retainDistanceTiles = empsAreaRetainDistanceTiles();
        float retainDistanceSq = retainDistanceTiles * retainDistanceTiles;
        synchronized (LOCK) {
            Iterator<LongMap.Entry<AreaState>> areaIt = ACTIVE_AREAS.entries().iterator();
            while (areaIt.hasNext()) {
                LongMap.Entry<AreaState> entry = areaIt.next();
                AreaState area = entry.value;
                // The revision is bumped once per removed entry, not once per pass.
                if (area == null || forceClearAll || area.distanceTilesSq() > retainDistanceSq) {
                    areaIt.remove();
                    removedAreas++;
                    bumpCacheRevision();
                }
            }

            Iterator<LongMap.Entry<StaticAreaMesh>> it = CACHE.entries().iterator();
            while (it.hasNext()) {
                LongMap.Entry<StaticAreaMesh> entry = it.next();
                StaticAreaMesh area = entry.value;
                if (area == null) {
                    it.remove();
                    continue;
                }
                // Evicted meshes are retired under the same grace rule as replaced ones.
                if (forceClearAll
                        || areaDistanceTilesSq(area.originTileX, area.originTileY) > retainDistanceSq) {
                    retireArea(area, now);
                    it.remove();
                    removed++;
                    bumpCacheRevision();
                }
            }
            drainRetiredMeshes(now, false);
        }
        // The eviction log is limited to one line per 5 seconds and is printed only when something
        // was removed.
        if ((removed > 0 || removedAreas > 0) && now - lastEvictionLogMs >= 5_000L) {
            lastEvictionLogMs = now;
            System.out.println("[StaticAreaMesh] evict meshes=" + removed
                    + " activeAreas=" + removedAreas
                    + " remaining=" + cachedEntryCount()
                    + " force=" + forceClearAll);
        }
    }

    /**
     * Stamps the retirement time so the 10-second grace period is measured from now, not from the
     * last draw.
     */
    private static void retireArea(StaticAreaMesh area, long now) {
        if (area == null || area.mesh == null) {
            return;
        }
        area.touch(now);
        RETIRED.add(area);
    }

    /**
     * All callers hold LOCK, which also guards RETIRED. For example, a mesh retired at 1000 ms is
     * disposed by the first drain at or after 11000 ms.
     */
    private static void drainRetiredMeshes(long now, boolean forceAll) {
        Iterator<StaticAreaMesh> it = RETIRED.iterator();
        while (it.hasNext()) {
            StaticAreaMesh area = it.next();
            if (area == null || area.mesh == null) {
                it.remove();
                continue;
            }
            if (forceAll || now - area.lastUsedTime >= RETIRED_MESH_GRACE_MS) {
                area.mesh.dispose();
                it.remove();
            }
        }
    }

    /**
     * Prints at most one line per second and skips idle periods, meaning every counter checked is
     * zero. The per-log counters are reset after each line.
     */
    private static void maybeLogAsync() {
        long now = System.currentTimeMillis();
        if (now - lastAsyncLogMs < 1_000L) {
            return;
        }
        if (asyncQueuedSinceLog == 0 && asyncInstalledSinceLog == 0 && asyncEmptySinceLog == 0
                && asyncFailedSinceLog == 0 && asyncQueueFullSinceLog == 0 && asyncFarDelayedSinceLog == 0
                && asyncFarQueuedSinceLog == 0 && asyncLod2CadenceDelayedSinceLog == 0
                && asyncForcedRebuildSinceLog == 0 && activeAreaOverflowClearsSinceLog == 0
                && activeAreaSourceUpdatesSinceLog == 0 && activeAreaClearsSinceLog == 0) {
            return;
        }
        lastAsyncLogMs = now;
        System.out.println("[StaticAreaMesh] async queued=" + asyncQueuedSinceLog
                + " installed=" + asyncInstalledSinceLog
                + " base=(" + Client.baseX + "," + Client.baseY + ")"
                + " pending=(" + Client.baseOffsetX + "," + Client.baseOffsetY + ")"
                + " effectiveBase=(" + pendingCorrectedBaseX() + "," + pendingCorrectedBaseY() + ")"
                + " empty=" + asyncEmptySinceLog
                + " failed=" + asyncFailedSinceLog
                + " full=" + asyncQueueFullSinceLog
                + " farQueued=" + asyncFarQueuedSinceLog
                + " farDelayed=" + asyncFarDelayedSinceLog
                + " lod2CadenceDelayed=" + asyncLod2CadenceDelayedSinceLog
                + " forcedRebuild=" + asyncForcedRebuildSinceLog
                + " overflowClears=" + activeAreaOverflowClearsSinceLog
                + " cache=" + cachedEntryCount()
                + " activeAreas=" + activeAreaCount()
                + " sourceUpdates=" + activeAreaSourceUpdatesSinceLog
                + " sourceClears=" + activeAreaClearsSinceLog
                + " pending=" + pendingCount()
                + " buildMs=" + (asyncBuildNanosSinceLog / 1_000_000L)
                + " uploadMs=" + (asyncUploadNanosSinceLog / 1_000_000L));
        asyncQueuedSinceLog = 0;
        asyncInstalledSinceLog = 0;
        asyncEmptySinceLog = 0;
        asyncFailedSinceLog = 0;
        asyncQueueFullSinceLog = 0;
        asyncFarQueuedSinceLog = 0;
        asyncFarDelayedSinceLog = 0;
        asyncLod2CadenceDelayedSinceLog = 0;
        asyncForcedRebuildSinceLog = 0;
        activeAreaOverflowClearsSinceLog = 0;
        activeAreaSourceUpdatesSinceLog = 0;
        activeAreaClearsSinceLog = 0;
        asyncBuildNanosSinceLog = 0L;
        asyncUploadNanosSinceLog = 0L;
    }

    private static int activeAreaCount() {
        synchronized (LOCK) {
            return ACTIVE_AREAS.size;
        }
    }

    /**
     * One fold step of an FNV-1a style hash: xor in the value, then multiply by the 64-bit FNV
     * prime, with overflow wrapping.
     */
    private static long mix(long seed, long value) {
        return (seed ^ value) * 0x100000001b3L;
    }

    /**
     * Integer.MIN_VALUE means there is no player, which the distance helpers check for.
     */
    private static int playerTileX() {
        if (Client.myPlayer == null) {
            return Integer.MIN_VALUE;
        }
        // The player's world x is turned into a tile by an arithmetic shift of 7, which divides by
        // 128 and rounds down. For example, x = 200 gives (194 >> 7) = 1.
        return pendingCorrectedBaseX() + ((Client.myPlayer.x - 6) >> 7);
    }

    private static int playerTileY() {
        if (Client.myPlayer == null) {
            return Integer.MIN_VALUE;
        }
        return pendingCorrectedBaseY() + ((Client.myPlayer.y - 6) >> 7);
    }

    /* Region base corrected by the pending base offset. */
    private static int pendingCorrectedBaseX() {
        // For example, base 3200 with a pending offset of 64 gives 3136.
        return Client.baseX - Client.baseOffsetX;
    }

    private static int pendingCorrectedBaseY() {
        return Client.baseY - Client.baseOffsetY;
    }

    private static int absoluteTileX(WorldTransform wt) {
        return pendingCorrectedBaseX() + wt.tileX;
    }

    private static int absoluteTileY(WorldTransform wt) {
        return pendingCorrectedBaseY() + wt.tileY;
    }

    /**
     * The base is in tiles, so shifting by 7 converts it to world units before the local offset is
     * added.
     */
    private static int absoluteWorldX(WorldTransform wt) {
        return (pendingCorrectedBaseX() << 7) + wt.worldX;
    }

    private static int absoluteWorldZ(WorldTransform wt) {
        return (pendingCorrectedBaseY() << 7) + wt.worldZ;
    }

    /**
     * The sentinel passes straight through, so callers never take the square root of
     * Float.MAX_VALUE.
     */
    private static float areaDistanceTiles(int originTileX, int originTileY) {
        float distanceSq = areaDistanceTilesSq(originTileX, originTileY);
        return distanceSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float) Math.sqrt(distanceSq);
    }

    /**
     * Measures from the area centre, 4 tiles in from its origin on each axis. For example, origin
     * 3200 with the player at 3210 gives dx = 3204 - 3210 = -6.
     */
    private static float areaDistanceTilesSq(int originTileX, int originTileY) {
        int px = playerTileX();
        int py = playerTileY();
        if (px == Integer.MIN_VALUE || py == Integer.MIN_VALUE) {
            return Float.MAX_VALUE;
        }
        float centerX = originTileX + EMPS_AREA_TILE_SIZE / 2.0f;
        float centerY = originTileY + EMPS_AREA_TILE_SIZE / 2.0f;
        float dx = centerX - px;
        float dy = centerY - py;
        return dx * dx + dy * dy;
    }

    /**
     * An immutable hand-off from a build worker back to drainCompletedBuilds, carrying the area
     * metadata from the input plus the finished vertices.
     */
    private static final class BuildResult {
        final long key;
        final long signature;
        final int originTileX;
        final int originTileY;
        final int originX;
        final int originZ;
        final int plane;
        final int lodLevel;
        /**
         * The number of sources submitted, not the number emitted; tryQueueBucket compares it with
         * the live bucket count.
         */
        final int sourceCount;
        final boolean waterPriorityCandidate;
        final float waterPriorityRadiusTiles;
        final int shadowCascadeMask;
        final float shadowRadiusTiles;
        final float[] vertices;
        final int vertexCount;
        final int emittedSources;
        final long buildNanos;

        BuildResult(BuildInput input, float[] vertices, int vertexCount, int emittedSources, long buildNanos) {
            key = input.key;
            signature = input.signature;
            originTileX = input.originTileX;
            originTileY = input.originTileY;
            originX = input.originX;
            originZ = input.originZ;
            plane = input.plane;
            lodLevel = input.lodLevel;
            sourceCount = input.sources.length;
            waterPriorityCandidate = input.waterPriorityCandidate;
            waterPriorityRadiusTiles = input.waterPriorityRadiusTiles;
            shadowCascadeMask = input.shadowCascadeMask;
            shadowRadiusTiles = input.shadowRadiusTiles;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            this.emittedSources = emittedSources;
            this.buildNanos = buildNanos;
        }
    }

    /**
     * One entry in PENDING; sourceCount lets the coverage log tell whether the in-flight build
     * matches the current bucket.
     */
    private static final class BuildJob {
        final long signature;
        final int sourceCount;
        final Future<BuildResult> future;

        BuildJob(long signature, int sourceCount, Future<BuildResult> future) {
            this.signature = signature;
            this.sourceCount = sourceCount;
            this.future = future;
        }
    }

    /**
     * Lasting membership for one area key. Sources are keyed by areaSourceKey, so the same object
     * seen again in later frames is not added twice.
     */
    private static final class AreaState {
        final long key;
        final int originTileX;
        final int originTileY;
        final int originX;
        final int originZ;
        final int plane;
        final int lodLevel;
        final LongMap<Source> sources = new LongMap<>();
        boolean forceRebuild;

        /**
         * Origin, plane and LOD are fixed by the first transform and never change afterwards.
         */
        AreaState(long key, WorldTransform seed) {
            this.key = key;
            originTileX = parentOriginTileX(seed);
            originTileY = parentOriginTileY(seed);
            originX = originTileX << 7;
            originZ = originTileY << 7;
            plane = seed.tilePlane;
            lodLevel = empsLodLevel(seed);
        }

        float distanceTilesSq() {
            return areaDistanceTilesSq(originTileX, originTileY);
        }

        /**
         * A transform whose source key is already present does not replace the stored entry, so
         * the first snapshot of that source is kept.
         */
        boolean put(WorldTransform wt) {
            Source source = new Source(wt);
            if (sources.containsKey(source.sourceKey)) {
                return false;
            }
            sources.put(source.sourceKey, source);
            // For example, the put that adds the 256th distinct source empties the map and still
            // returns true.
            if (sources.size >= EMPS_MAX_AREA_DRAWS) {
                // Member cap reached: drop all sources and rebuild from the next set.
                sources.clear();
                forceRebuild = true;
                activeAreaOverflowClearsSinceLog++;
            }
            return true;
        }
    }

    /**
     * An immutable snapshot of one transform in absolute world coordinates, so it stays correct
     * after the region base moves.
     */
    private static final class Source {
        final long sourceKey;
        final Model model;
        final int worldX;
        final int worldHeight;
        final int worldZ;
        final int heading;
        final int triangleCount;
        final boolean waterPriorityCandidate;
        final float waterPriorityRadiusTiles;
        final int shadowCascadeMask;
        final float shadowRadiusTiles;
        final long signature;

        Source(WorldTransform wt) {
            sourceKey = areaSourceKey(wt);
            model = wt.model;
            worldX = absoluteWorldX(wt);
            worldHeight = wt.worldHeight;
            worldZ = absoluteWorldZ(wt);
            heading = wt.heading;
            triangleCount = wt.model == null ? 0 : wt.model.triangleCount;
            waterPriorityCandidate = wt.waterPriorityCandidate;
            waterPriorityRadiusTiles = wt.waterPriorityRadiusTiles;
            shadowCascadeMask = wt.shadowCascadeMask;
            shadowRadiusTiles = wt.shadowRadiusTiles;
            // The signature combines the identifying and placement fields, so that Bucket can
            // detect a change in the source set.
            signature = sourceSignature(wt, worldX, worldZ);
        }

        /**
         * Hashes the dynamic hash, the source key, the plane, the absolute position, the heading,
         * and the model id and size; a null model contributes fixed placeholder values.
         */
        private static long sourceSignature(WorldTransform wt, int absoluteWorldX, int absoluteWorldZ) {
            long out = 1469598103934665603L;
            out = mix(out, empsDynamicHash(wt));
            out = mix(out, areaSourceKey(wt));
            out = mix(out, wt.tilePlane);
            out = mix(out, absoluteWorldX);
            out = mix(out, wt.worldHeight);
            out = mix(out, absoluteWorldZ);
            out = mix(out, wt.heading);
            out = mix(out, wt.model == null ? -1L : wt.model.getModelId());
            out = mix(out, wt.model == null ? 0L : wt.model.vertexCount);
            out = mix(out, wt.model == null ? 0L : wt.model.triangleCount);
            return out;
        }
    }

    /**
     * Everything a build worker needs, copied from a bucket so that the job does not read the
     * bucket after submission.
     */
    private static final class BuildInput {
        final long key;
        final long signature;
        final int originTileX;
        final int originTileY;
        final int originX;
        final int originZ;
        final int plane;
        final int lodLevel;
        final Source[] sources;
        final int sourceTriangleCount;
        final boolean waterPriorityCandidate;
        final float waterPriorityRadiusTiles;
        final int shadowCascadeMask;
        final float shadowRadiusTiles;

        private BuildInput(Bucket bucket) {
            key = bucket.key;
            signature = bucket.signature;
            originTileX = bucket.originTileX;
            originTileY = bucket.originTileY;
            originX = bucket.originX;
            originZ = bucket.originZ;
            plane = bucket.plane;
            lodLevel = bucket.lodLevel;
            sourceTriangleCount = bucket.sourceTriangleCount;
            waterPriorityCandidate = bucket.waterPriorityCandidate;
            waterPriorityRadiusTiles = bucket.waterPriorityRadiusTiles;
            shadowCascadeMask = bucket.shadowCascadeMask;
            shadowRadiusTiles = bucket.shadowRadiusTiles;
            // Copies the references only; the Source objects and their models are shared with the
            // bucket.
            sources = new Source[bucket.sources.size()];
            for (int i = 0; i < bucket.sources.size(); i++) {
                sources[i] = bucket.sources.get(i);
            }
        }

        static BuildInput from(Bucket bucket) {
            return new BuildInput(bucket);
        }
    }

    /**
     * A per-frame grouping of sources for one area key, with counts, a set signature and merged
     * water and shadow properties. Sources are kept only when retainSources is true.
     */
    private static final class Bucket {
        final long key;
        /**
         * Starts at the FNV offset basis and is recomputed after each add.
         */
        long signature = 1469598103934665603L;
        final int originTileX;
        final int originTileY;
        final int originX;
        final int originZ;
        final int plane;
        final int lodLevel;
        int count;
        /**
         * The sum and the rotated xor are both independent of order, so the same set of sources
         * added in any order gives the same signature.
         */
        long signatureSum;
        long signatureXor;
        int sourceTriangleCount;
        boolean waterPriorityCandidate;
        float waterPriorityRadiusTiles;
        int shadowCascadeMask;
        float shadowRadiusTiles;
        final ArrayList<Source> sources;
        float distanceTilesSq;
        float distanceTiles;
        boolean forceRebuild;

        /**
         * The origin is the area containing this transform's absolute tile, and it is used when
         * grouping raw transforms.
         */
        Bucket(long key, int tileX, int tileY, int plane, int lodLevel, boolean retainSources) {
            this.key = key;
            originTileX = areaOriginTile(pendingCorrectedBaseX() + tileX);
            originTileY = areaOriginTile(pendingCorrectedBaseY() + tileY);
            originX = originTileX << 7;
            originZ = originTileY << 7;
            this.plane = plane;
            this.lodLevel = lodLevel;
            sources = retainSources ? new ArrayList<>(16) : null;
            distanceTilesSq = areaDistanceTilesSq(originTileX, originTileY);
            distanceTiles = distanceTilesSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float) Math.sqrt(distanceTilesSq);
            signature = mix(signature, key);
        }

        /**
         * Takes the area's stored origin, which may come from a parent tile, and its dirty flag.
         */
        Bucket(AreaState area, boolean retainSources) {
            key = area.key;
            originTileX = area.originTileX;
            originTileY = area.originTileY;
            originX = area.originX;
            originZ = area.originZ;
            plane = area.plane;
            lodLevel = area.lodLevel;
            // Presized to the area's current source count, with a minimum of 1.
            sources = retainSources ? new ArrayList<>(Math.max(1, area.sources.size)) : null;
            distanceTilesSq = areaDistanceTilesSq(originTileX, originTileY);
            distanceTiles = distanceTilesSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float) Math.sqrt(distanceTilesSq);
            forceRebuild = area.forceRebuild;
            signature = mix(signature, key);
        }

        /**
         * Requires a non-null model, which pack-eligible transforms always have.
         */
        void add(WorldTransform wt) {
            count++;
            // Negative triangle counts add nothing to the build size estimate.
            sourceTriangleCount += Math.max(0, wt.model.triangleCount);
            long sourceSig = sourceSignature(wt);
            signatureSum += sourceSig;
            // Each signature is rotated by its own low 6 bits before the xor, which keeps equal
            // values from simply cancelling in pairs.
            signatureXor ^= Long.rotateLeft(sourceSig, (int) (sourceSig & 63L));
            signature = finalSignature();
            if (wt.waterPriorityCandidate) {
                waterPriorityCandidate = true;
                if (wt.waterPriorityRadiusTiles > waterPriorityRadiusTiles) {
                    waterPriorityRadiusTiles = wt.waterPriorityRadiusTiles;
                }
            }
            // The merged shadow mask is a union, and the water radius and shadow radius keep the
            // largest value seen.
            shadowCascadeMask |= wt.shadowCascadeMask;
            if (wt.shadowRadiusTiles > shadowRadiusTiles) {
                shadowRadiusTiles = wt.shadowRadiusTiles;
            }
            if (sources != null) {
                sources.add(new Source(wt));
            }
        }

        /**
         * Same accumulation as the transform overload, but it reuses the signature that Source
         * already computed.
         */
        void add(Source source) {
            count++;
            sourceTriangleCount += Math.max(0, source.triangleCount);
            signatureSum += source.signature;
            signatureXor ^= Long.rotateLeft(source.signature, (int) (source.signature & 63L));
            signature = finalSignature();
            if (source.waterPriorityCandidate) {
                waterPriorityCandidate = true;
                if (source.waterPriorityRadiusTiles > waterPriorityRadiusTiles) {
                    waterPriorityRadiusTiles = source.waterPriorityRadiusTiles;
                }
            }
            shadowCascadeMask |= source.shadowCascadeMask;
            if (source.shadowRadiusTiles > shadowRadiusTiles) {
                shadowRadiusTiles = source.shadowRadiusTiles;
            }
            if (sources != null) {
                sources.add(source);
            }
        }

        /**
         * Hashes the position relative to this bucket's origin instead of the absolute position
         * used by Source.sourceSignature, so the two signatures differ for the same transform.
         */
        private long sourceSignature(WorldTransform wt) {
            long out = 1469598103934665603L;
            out = mix(out, empsDynamicHash(wt));
            out = mix(out, absoluteTileX(wt) - originTileX);
            out = mix(out, absoluteTileY(wt) - originTileY);
            out = mix(out, wt.tilePlane);
            out = mix(out, absoluteWorldX(wt) - originX);
            out = mix(out, wt.worldHeight);
            out = mix(out, absoluteWorldZ(wt) - originZ);
            out = mix(out, wt.heading);
            out = mix(out, wt.model.getModelId());
            out = mix(out, wt.model.vertexCount);
            out = mix(out, wt.model.triangleCount);
            return out;
        }

        /**
         * Folds the key, the count, the triangle total and both set hashes, so adding or removing
         * a source changes the result.
         */
        private long finalSignature() {
            long out = 1469598103934665603L;
            out = mix(out, key);
            out = mix(out, count);
            out = mix(out, sourceTriangleCount);
            out = mix(out, signatureSum);
            out = mix(out, signatureXor);
            return out;
        }
    }
}
