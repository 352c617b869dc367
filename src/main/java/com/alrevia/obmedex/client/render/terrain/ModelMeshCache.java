/*
 * Caches one GPU mesh per terrain level, keyed by level id in the static entries map, with
 * SENTINEL standing in for levels that hold no mesh. fetchOrBuild serves a hit, checks it against
 * the current texture ids and atlas slots, and on a miss or stale hit calls requestBuild. That
 * call submits a ModelMeshTask to the batch renderer and records its CacheStamp in meshesByKey
 * until the build is done. evictStale is the periodic upkeep. It either runs a full clear flagged
 * by markClear or requestClear, cancelling in-flight batches and releasing every mesh, or evicts
 * entries by age and memory budget. The static counters are summed by the build path and printed
 * and reset by logStats.
 */
package com.alrevia.obmedex.client.render.terrain;

import collections.IndexCollector;
import com.badlogic.gdx.utils.LongMap;
import app.passkey.GlConstants;
import device.DeviceInfo;
import game.RenderSettings;
import game.TerrainLevel;
import gpu.GpuBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import app.scene.SceneBuilderJob;
import textures.TextureBitmaps;

public final class ModelMeshCache {
    /**
     * Shared marker stored in entries for a level with no mesh; fetchOrBuild turns it into null
     * and never rebuilds it, and eviction counts it as "empty".
     */
    public static final ModelMeshCache SENTINEL = new ModelMeshCache(null, 0, null, null, 0, 0, TextureBitmaps.readyFlag);
    /**
     * Level id to ModelMeshCache or SENTINEL; every removal here is paired with a removal from
     * pendingKeys.
     */
    public static final LongMap entries = new LongMap();
    public static final boolean deepTrace;
    /**
     * Upper bound on builds in flight at once, checked against meshesByKey before each submit.
     */
    public static final int maxEntries;
    /**
     * Volatile so a clear flagged by markClear on one thread is seen by the next evictStale call,
     * which consumes the flag and the reason.
     */
    public static volatile boolean clearRequested;
    public static volatile String clearReason;
    /**
     * Serves both as the 5-second throttle for eviction and as the next allowed run time set by
     * nextEvictTime.
     */
    public static long lastEvictTime;
    public static long lastLogTime;
    public static long lastStatsTime;
    /**
     * Counters are summed between logStats calls and zeroed by it.
     */
    public static int queuedCount;
    public static int installedCount;
    public static int emptyCount;
    public static int failedCount;
    public static int fullCount;
    public static int sceneLoadSkipCount;
    public static long buildNanos;
    public static long uploadNanos;
    /**
     * Identity map, so two distinct TerrainLevel objects with the same id each track their own
     * in-flight build stamp.
     */
    public static final IdentityHashMap<TerrainLevel, CacheStamp> meshesByKey;
    public static final LongMap pendingKeys;
    public final GpuBuffer mesh;
    public final int lod;
    public final boolean blended;
    public final int[] sourceIds;
    public final int[] mappedIds;
    public final int width;
    public final int height;
    /**
     * Refreshed on each fetchOrBuild hit; eviction compares it against the current time for age
     * and least-recently-used choice.
     */
    public long lastUsed;

    /**
     * Id arrays are copied, and null or empty arrays are both stored as null, which matches what
     * mapIds returns for empty input.
     */
    public ModelMeshCache(GpuBuffer mesh, int lod, int[] sourceIds, int[] mappedIds, int width, int height, boolean blended) {
        this.mesh = mesh;
        this.lod = lod;
        this.blended = blended;
        this.sourceIds = sourceIds != null && sourceIds.length != 0 ? Arrays.copyOf(sourceIds, sourceIds.length) : null;
        this.mappedIds = mappedIds != null && mappedIds.length != 0 ? Arrays.copyOf(mappedIds, mappedIds.length) : null;
        this.width = width;
        this.height = height;
        this.lastUsed = System.currentTimeMillis();
    }

    /**
     * Counts pendingKeys entries plus builds still tracked in meshesByKey.
     */
    public static int getPendingCount() {
        return pendingKeys.size + meshesByKey.size();
    }

    public static int getEntryCount() {
        return entries.size;
    }

    /**
     * Reads and clears the flag and reason before doing work, so a clear requested during the
     * sweep is kept for the next call.
     */
    public static void evictStale() {
        if (clearRequested) {
            String reason = clearReason;
            clearRequested = false;
            clearReason = null;
            int pendingAsync = meshesByKey.size();
            // Values are copied before the map is emptied, and cancellation happens afterwards
            // using each stamp's batch key.
            ArrayList<CacheStamp> batchesToCancel = new ArrayList<>(meshesByKey.values());
            meshesByKey.clear();
            for (CacheStamp stamp : batchesToCancel) {
                if (stamp != null) {
                    EventBus.batchRenderer.cancel(stamp.key);
                }
            }
            int meshCount = 0;
            int missCount = 0;
            // SENTINEL entries are only counted; real entries have their GPU buffer released
            // before the whole map is cleared.
            LongMap.Values freed = entries.values();
            while (freed.hasNext()) {
                ModelMeshCache cached = (ModelMeshCache) freed.next();
                if (cached == SENTINEL) {
                    ++missCount;
                    continue;
                }
                if (cached == null || cached.mesh == null) continue;
                EventBus.releaseMesh(cached.mesh);
                ++meshCount;
            }
            int pendingMisses = pendingKeys.size;
            entries.clear();
            pendingKeys.clear();
            lastEvictTime = System.currentTimeMillis();
            Runtime rt = Runtime.getRuntime();
            long usedMem = rt.totalMemory() - rt.freeMemory();
            long freeMem = Math.max(0L, rt.maxMemory() - usedMem);
            System.out.println("[CachedModelMesh] clear reason=" + reason + " meshes=" + meshCount + " empty=" + missCount + " miss=" + pendingMisses + " pending=" + pendingAsync + " freeMb=" + (freeMem >> 20) + " usedMb=" + (usedMem >> 20) + " maxMb=" + (rt.maxMemory() >> 20));
            return;
        }
        // Stats are logged on each call, even when eviction is then throttled.
        ModelMeshCache.logStats();
        if (entries.size == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most one eviction pass runs per 5 seconds, measured from lastEvictTime, which
        // nextEvictTime may later push ahead.
        if (now - lastEvictTime < 5000L) {
            return;
        }
        lastEvictTime = now;
        Runtime rt = Runtime.getRuntime();
        long usedMem = rt.totalMemory() - rt.freeMemory();
        // The budget decides whether the cache is over target or under memory pressure, the
        // maximum entry age, and how many real meshes this pass may evict.
        CacheBudget budget = TerrainUtil.evictionBudget(entries.size, 512, rt.maxMemory(), usedMem);
        boolean force = budget.overTarget;
        boolean memoryPressure = budget.memoryPressure;
        long maxAge = budget.maxAgeMs;
        int limit = budget.evictLimit;
        int removed = 0;
        int emptyRemoved = 0;
        LongMap.Entries it = entries.entries();
        // First pass: null values are dropped, SENTINELs only under force or memory pressure, and
        // real entries only once older than maxAge; only real meshes count toward limit.
        while (it.hasNext() && removed < limit) {
            LongMap.Entry entry = (LongMap.Entry) it.next();
            long key = entry.key;
            ModelMeshCache cached = (ModelMeshCache) entry.value;
            if (cached == null) {
                it.remove();
                pendingKeys.remove(key);
                continue;
            }
            if (cached == SENTINEL) {
                if (!force && !memoryPressure) continue;
                it.remove();
                pendingKeys.remove(key);
                ++emptyRemoved;
                continue;
            }
            // Example: with maxAge 30000 and lastUsed 40000 ms ago, age 40000 exceeds maxAge and
            // the mesh is released and removed.
            long age = now - cached.lastUsed;
            if (age <= maxAge) continue;
            if (cached.mesh != null) {
                EventBus.releaseMesh(cached.mesh);
            }
            it.remove();
            pendingKeys.remove(key);
            ++removed;
        }
        int leftToRemove = Math.max(0, limit - removed);
        // Any unused share of the limit may go to least-recently-used removals;
        // TerrainUtil.extraEvictions decides how many.
        int leastUsed = TerrainUtil.extraEvictions(entries.size, 512, leftToRemove, budget);
        // Each removal rescans all entries, so this loop costs one full scan per extra eviction.
        for (int i = 0; i < leastUsed; ++i) {
            ModelMeshCache oldestEntry = null;
            long oldestKey = 0L;
            LongMap.Entries scan = entries.entries();
            while (scan.hasNext()) {
                LongMap.Entry entry = (LongMap.Entry) scan.next();
                ModelMeshCache value = (ModelMeshCache) entry.value;
                // Candidates must be real meshes unused for over 1 second; the strict comparison
                // keeps the first of equally old entries.
                if (value == null || value == SENTINEL || now - value.lastUsed <= 1000L || oldestEntry != null && value.lastUsed >= oldestEntry.lastUsed) continue;
                oldestEntry = value;
                oldestKey = entry.key;
            }
            // Stops early when no entry qualifies.
            if (oldestEntry == null) break;
            entries.remove(oldestKey);
            pendingKeys.remove(oldestKey);
            if (oldestEntry.mesh != null) {
                EventBus.releaseMesh(oldestEntry.mesh);
            }
            ++removed;
        }
        // The next run time is scheduled sooner or later from how many were removed against the
        // limit, and from whether the cache still exceeds 512 entries or memory is tight.
        boolean force2 = entries.size > 512 || memoryPressure;
        lastEvictTime = TerrainUtil.nextEvictTime(removed, limit, now, force2);
        // Logs only when something was removed and the previous eviction log is at least 5 seconds
        // old.
        if ((removed <= 0 && emptyRemoved <= 0) || now - lastLogTime < 5000L) {
            return;
        }
        lastLogTime = now;
        System.out.println("[CachedModelMesh] evict meshes=" + removed + " empty=" + emptyRemoved + " remaining=" + entries.size + " force=false freeMb=" + (budget.freeBytes >> 20) + " usedMb=" + (usedMem >> 20) + " maxMb=" + (rt.maxMemory() >> 20) + " overTarget=" + force + " memoryPressure=" + memoryPressure);
    }

    public static void logStats() {
        boolean notable = emptyCount != 0 || failedCount != 0;
        // Without deep tracing and with no empty or failed builds, counters are zeroed silently on
        // every call, so nothing accumulates.
        if (!deepTrace && !notable) {
            queuedCount = 0;
            installedCount = 0;
            emptyCount = 0;
            failedCount = 0;
            fullCount = 0;
            sceneLoadSkipCount = 0;
            buildNanos = 0L;
            uploadNanos = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        // Printing is throttled to once per second; counters keep summing until a line is printed.
        if (now - lastStatsTime < 1000L) {
            return;
        }
        if (queuedCount == 0 && installedCount == 0 && emptyCount == 0 && failedCount == 0 && fullCount == 0 && sceneLoadSkipCount == 0) {
            return;
        }
        lastStatsTime = now;
        // Nanosecond totals are shown as milliseconds with one decimal, formatted with Locale.US
        // so the decimal point does not vary.
        System.out.println("[CachedModelMesh] async queued=" + queuedCount + " installed=" + installedCount + " empty=" + emptyCount + " failed=" + failedCount + " full=" + fullCount + " androidCadenceSkip=0 sceneLoadSkip=" + sceneLoadSkipCount + " pending=" + meshesByKey.size() + " buildMs=" + String.format(Locale.US, "%.1f", Double.valueOf((double)buildNanos / 1000000.0)) + " uploadMs=" + String.format(Locale.US, "%.1f", Double.valueOf((double)uploadNanos / 1000000.0)));
        queuedCount = 0;
        installedCount = 0;
        emptyCount = 0;
        failedCount = 0;
        fullCount = 0;
        sceneLoadSkipCount = 0;
        buildNanos = 0L;
        uploadNanos = 0L;
    }

    /**
     * Ordinary lookup; scene-readiness checks for reoptimization are not applied.
     */
    public static ModelMeshCache fetch(TerrainLevel level, IndexCollector tracker) {
        return ModelMeshCache.fetchOrBuild(level, tracker, false);
    }

    /**
     * Returns a usable cached mesh or null; a miss never blocks, it only queues a build whose
     * result a later call sees.
     */
    public static ModelMeshCache fetchOrBuild(TerrainLevel level, IndexCollector tracker, boolean forReoptimize) {
        if (level == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        long key = level.id;
        ModelMeshCache cached = (ModelMeshCache) entries.get(key);
        // A cached mesh whose size no longer matches the level is released and treated as a miss.
        if (cached != null && cached != SENTINEL && (cached.width != level.width || cached.height != level.height)) {
            entries.remove(key);
            pendingKeys.remove(key);
            if (cached.mesh != null) {
                EventBus.releaseMesh(cached.mesh);
            }
            cached = null;
        }
        if (cached != null) {
            if (cached != SENTINEL) {
                // Textures are prepared and ids recomputed on every hit so the staleness test
                // below uses the current blend flag and id list.
                boolean blended = TextureBitmaps.readyFlag;
                TerrainMeshBuilder.prepare(level, tracker, blended);
                int[] ids = TerrainMeshBuilder.textureIds(level, blended);
                // A stale texture mapping queues a rebuild; the old mesh is still served if its ids resolve the same.
                if (cached.blended != blended || (ids != null && ids.length != 0 ? cached.sourceIds == null || !Arrays.equals(cached.sourceIds, ids) || !Arrays.equals(cached.mappedIds, ModelMeshCache.mapIds(EventBus.atlas, ids)) : cached.sourceIds != null && cached.sourceIds.length > 0)) {
                    // A rebuild is queued only if none is already in flight for this level object.
                    boolean missing = !meshesByKey.containsKey(level);
                    if (missing) {
                        ModelMeshCache.requestBuild(level, tracker, forReoptimize);
                    }
                    // The blend flag and ids are read again; any change in blend, id list, or
                    // mapped-id length makes the old mesh unusable, so null is returned.
                    blended = TextureBitmaps.readyFlag;
                    ids = TerrainMeshBuilder.textureIds(level, blended);
                    if (cached.blended != blended || !Arrays.equals(cached.sourceIds, ids) || cached.mappedIds == null || cached.mappedIds.length != ids.length) {
                        return null;
                    }
                    TerrainAtlas iconAtlas = EventBus.atlas;
                    // Mapped ids of 0 are accepted as is. Example: cached [5, 0] still passes when
                    // the atlas now gives slot 5 for the first id and 9 for the second.
                    for (int i = 0; i < ids.length; ++i) {
                        int expectedId = cached.mappedIds[i];
                        if (expectedId == 0 || expectedId == iconAtlas.slotOf(ids[i])) continue;
                        return null;
                    }
                }
                // Only real hits refresh lastUsed; SENTINEL hits do not.
                cached.lastUsed = now;
            }
            return cached != SENTINEL ? cached : null;
        }
        // Levels with no area are never built.
        if (level.width <= 0 || level.height <= 0) {
            return null;
        }
        // An in-flight build for this level object means the caller just waits.
        if (meshesByKey.containsKey(level)) {
            return null;
        }
        ModelMeshCache.requestBuild(level, tracker, forReoptimize);
        return null;
    }

    /**
     * The tracker is required because it receives every texture id the build needs.
     */
    public static void requestBuild(TerrainLevel level, IndexCollector inputIds, boolean forReoptimize) {
        if (inputIds == null) {
            return;
        }
        // Skipped builds are counted, not queued; the next fetch retries.
        if (EventBus.sceneLoading) {
            ++sceneLoadSkipCount;
            return;
        }
        // Reoptimization builds also wait until the active scene is ready and not cancelled.
        if (forReoptimize) {
            SceneBuilderJob scene = RenderSettings.activeScene;
            if (scene != null && (scene.cancelled || !scene.lastState.ready)) {
                ++sceneLoadSkipCount;
                return;
            }
        }
        // Counts as full when maxEntries builds are already in flight.
        if (meshesByKey.size() >= maxEntries) {
            ++fullCount;
            return;
        }
        boolean blended = TextureBitmaps.readyFlag;
        TerrainAtlas atlas = EventBus.atlas;
        // The atlas version is read before the ids are mapped, so the stamp is never newer than
        // the mapping given to the task.
        long atlasStamp = atlas.version.get();
        int[] ids = TerrainMeshBuilder.textureIds(level, blended);
        for (int id : ids) {
            inputIds.add(id);
        }
        if (ids.length > 0) {
            EventBus.preloadTextures(ids);
        }
        // Slots are taken from the same atlas instance whose version was just stamped.
        int[] mappedIds = ModelMeshCache.mapIds(atlas, ids);
        long levelId = level.id;
        // Model batch keys keep the low 55 bits of the level id under a 0x4D tag byte.
        long batchKey = ((levelId >>> 56 & 0xffL) == 76L ? 0x80000000000000L : 0L) | 0x4d00000000000000L | levelId & 0x7fffffffffffffL;
        // A refused start counts as full, and nothing is recorded in meshesByKey.
        if (!EventBus.batchRenderer.tryStart(batchKey, null, 0L, null, false, false)) {
            ++fullCount;
            return;
        }
        // The stamp is registered before submit; if submit is rejected it is removed only while it
        // is still the stored stamp, so a newer registration is kept.
        CacheStamp batchStamp = new CacheStamp(batchKey, atlasStamp, blended);
        meshesByKey.put(level, batchStamp);
        try {
            EventBus.batchRenderer.submit(batchKey, new ModelMeshTask(level, level.id, atlas, level, ids, mappedIds, blended, batchStamp));
            ++queuedCount;
        }
        catch (RejectedExecutionException e) {
            if (meshesByKey.get(level) == batchStamp) {
                meshesByKey.remove(level);
            }
        }
    }

    /**
     * Flags the cache clear and either rebuilds every static area mesh now or, while a scene is
     * loading, leaves a pending flag and reason on StaticAreaMesh.
     */
    public static void requestClear(String reason) {
        ModelMeshCache.markClear(reason);
        if (EventBus.sceneLoading) {
            String label = clearReason;
            if (label == null || label.isEmpty()) {
                label = "unknown";
            }
            StaticAreaMesh.pendingClearReason = label;
            StaticAreaMesh.pendingClear = true;
        } else {
            StaticAreaMesh.rebuildAll(clearReason);
        }
    }

    /**
     * An empty reason is stored as "unknown"; the clear itself happens on the next evictStale.
     */
    public static void markClear(String reason) {
        clearReason = !reason.isEmpty() ? reason : "unknown";
        clearRequested = true;
    }

    public final GpuBuffer getMesh() {
        return this.mesh;
    }

    public final int getLod() {
        return this.lod;
    }

    static {
        // Deep tracing is on for every non-mobile device, and on mobile only with the
        // obmedex.deepFrameTrace system property.
        deepTrace = !DeviceInfo.isMobile() || Boolean.getBoolean("obmedex.deepFrameTrace");
        int workerCount = Math.max(1, Runtime.getRuntime().availableProcessors());
        // The builder target comes from the processor count, at least 1, with mobile and desktop
        // branches, and is then limited through GlConstants.clamp with bounds 1 and 6.
        int builderTarget = DeviceInfo.isMobile() ? GlConstants.clamp(workerCount, 2, 4, 2) : "unknown".toLowerCase().contains("intel") ? Math.max(2, Math.min(4, workerCount)) : Math.max(4, Math.min(12, workerCount + 2));
        maxEntries = GlConstants.clamp(builderTarget, 1, 6, 2);
        meshesByKey = new IdentityHashMap<>();
        pendingKeys = new LongMap();
    }

    /**
     * Returns null for null or empty ids or a null atlas; otherwise each id's current atlas slot,
     * in the same order.
     */
    public static int[] mapIds(TerrainAtlas atlas, int[] sourceIds) {
        if (sourceIds == null || sourceIds.length == 0 || atlas == null) {
            return null;
        }
        int[] mapped = new int[sourceIds.length];
        for (int i = 0; i < sourceIds.length; ++i) {
            mapped[i] = atlas.slotOf(sourceIds[i]);
        }
        return mapped;
    }
}
