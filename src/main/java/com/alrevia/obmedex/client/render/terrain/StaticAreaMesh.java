/*
 * Maintains a cache of merged area meshes, one per packed area key, built from static scene
 * entries and drawn in place of those entries. Each frame, selectVisibleSources groups cacheable
 * entries into AreaSnapshots and checks them against the SceneNode in areaMap and the installed
 * mesh in compiledAreas. It returns packed entries in place of the grouped originals and asks
 * scheduleBuild for rebuilds. Builds run on TerrainAtlas.sceneRegistry, are tracked in pendingBuilds,
 * and come back through installResult, which checks the result before installing a new
 * StaticAreaMesh. Replaced or evicted meshes wait in retiredAreas until releaseRetired finds
 * nothing still using them, and maintain drives full clears and distance eviction. The shared maps
 * and queues are read and written only while holding lock.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.LongMap;
import com.alrevia.obmedex.client.model.definition.LocDefinition;
import app.encoding.ClientCallback;
import app.encoding.SessionStore;
import app.journal.GameClient;
import app.journal.ModelData;
import scene.ActivityResultArgs;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import app.runtime2.SeasonHelper;
import app.render2.Camera;
import app.render2.LightBuffer;
import app.render2.SceneObjectManager;
import app.loop.TextureRaster;
import app.mesh.RenderOrderComparator;
import app.base.Utils;
import world.TerrainTile;

/**
 * An instance is one installed area mesh: a fixed copy of the build result's metadata plus the
 * uploaded TerrainMesh, with mutable hide and dirty state that matchesSnapshot and refreshMesh
 * consult.
 */
public final class StaticAreaMesh {
    /**
     * Diagnostic counters. logStats prints the per-interval ones and resetStats zeroes them,
     * logDiagnostic prints and zeroes the hidden-area ones, and reusedGeometryCount only ever
     * grows.
     */
    public static int fallbackCount;
    public static int retainedRepairCount;
    public static long lastDiagMillis;
    public static int emptyZeroCount;
    public static int hiddenCount;
    public static int coldHiddenCount;
    public static int farLod2HiddenCount;
    public static int overflowClearCount;
    public static long reusedGeometryCount;
    public static volatile long mutationStampA;
    public static volatile long mutationStampB;
    public static long lastClearMillis;
    public static volatile long mutationStampC;
    public static volatile long mutationStampD;
    public static WeakReference cachedTerrainRef;
    /**
     * releaseRetired frees a retired mesh only when its lastTouchStamp is at or below this value.
     */
    public static long retireThreshold;
    /**
     * A full cache clear is requested by setting this flag; maintain reads it, resets it and
     * clearReason on its next call, and prints the reason.
     */
    public static volatile boolean clearPending;
    public static volatile String clearReason;
    public static long lastEvictCheckMillis;
    public static long lastEvictLogMillis;
    public static long lastStatsLogMillis;
    public static int asyncQueuedCount;
    public static int asyncInstalledCount;
    public static int asyncEmptyCount;
    public static int asyncFailedCount;
    public static int resnapshotInstalledCount;
    public static int orphanDroppedCount;
    public static int fullQueueCount;
    public static int farDelayedCount;
    public static int farQueuedCount;
    public static int lod2CadenceDelayedCount;
    public static int forcedRebuildCount;
    public static int partialSourceMissCount;
    public static int forceFullEvictionSkipCount;
    public static int overflowClearCount2;
    public static int sourceUpdateCount;
    public static int sourceClearCount;
    public static long buildNanos;
    public static long uploadNanos;
    public static volatile int rebuildVersion;
    public static long lastCoverageLogMillis;
    public static long lastCoverageSignature;
    public static boolean lastCoverageReady;
    /**
     * The three LOD values sourceType can return. Loops over this array build the key of every LOD
     * variant of an area, and packKey places the LOD value from bit 38 upwards.
     */
    public static final int[] planeOffsets = {1, 2, 4};
    /**
     * Cap on entries in pendingBuilds: scheduleBuild stops submitting at this size, and
     * scheduleNearestRebuild already stops one below it.
     */
    public static final int maxInFlightBuilds;
    /**
     * Turns on the per-area diagnostics and the coverage and full stats lines; without it logStats
     * prints only failure and resnapshot lines.
     */
    public static final boolean deepTraceEnabled;
    /**
     * Guards compiledAreas, pendingBuilds, areaMap, retiredAreas, touchedKeys and rebuildQueue;
     * drainPendingKeys and releaseRetired do not take it themselves and rely on their callers
     * holding it.
     */
    public static final Object lock = new Object();
    /**
     * Area key to the currently installed mesh. Lookups go through SceneNode.resolve when a node
     * exists, so the node can substitute a different mesh.
     */
    public static final LongMap compiledAreas = new LongMap();
    /**
     * Area key to the PendingBuild of a submitted build, at most one per key; its diskKey is what
     * gets cancelled on clears and full rebuilds.
     */
    public static final LongMap pendingBuilds = new LongMap();
    /**
     * Area key to the SceneNode that owns the source cells for that area.
     */
    public static final LongMap areaMap = new LongMap();
    /**
     * Meshes taken out of use but possibly still drawn. retire adds each one at most once, and
     * releaseRetired removes it when it frees the mesh.
     */
    public static final ArrayList retiredAreas = new ArrayList<>();
    /**
     * Side-pass entries from the last selectVisibleSources call. The list is replaced as a whole,
     * never edited, so releaseRetired can scan it to keep those meshes alive.
     */
    public static volatile ArrayList lastDeferredList = new ArrayList<>(0);
    /**
     * Keys that installResult installed or reused since the last full rebuild or clear.
     */
    public static final HashSet touchedKeys = new HashSet<>();
    public static String lastRepairReason = "none";
    public static String lastSample = "none";
    /**
     * Area keys waiting for a rebuild. Every add is guarded by a contains check, so a key appears
     * at most once.
     */
    public static final ArrayDeque rebuildQueue = new ArrayDeque<>();
    public static int generation = Integer.MIN_VALUE;

    /**
     * Set by refreshMesh after repairing vertices for changed atlas layers. While it is set,
     * matchesSnapshot fails, so the area rebuilds, and installResult will not reuse this mesh.
     */
    public boolean geometryDirty;
    public boolean visibleSnapshot;
    /**
     * Cell indices hidden in this mesh. The set is replaced rather than edited, so a reader on
     * another thread sees either the whole old set or the whole new one.
     */
    public volatile IntSet hiddenLayers;
    /**
     * Tells refreshMesh to rewrite the vertex buffer for the current hiddenLayers; it is rechecked
     * under lock before the rewrite.
     */
    public volatile boolean layersChanged;
    /**
     * Set whenever a slot is hidden; like geometryDirty, it makes matchesSnapshot fail and blocks
     * geometry reuse.
     */
    public volatile boolean bufferDirty;
    /**
     * Four plane slots returned by getPlane for offsets 0 to 3.
     */
    public int planeIndex0 = -1;
    public int planeIndex1 = -1;
    public int planeIndex2 = -1;
    public int planeIndex3 = -1;
    public final LightBuffer scratchBuffer = new LightBuffer();
    public final ArrayList pendingLayers = new ArrayList<>(16);
    /**
     * Reset to Integer.MIN_VALUE when installResult hands this mesh a new sources array.
     */
    public int cachedKey = Integer.MIN_VALUE;
    /**
     * Negative while the mesh is live. retire raises it to at least TerrainAtlas.atlasGeneration, and
     * both geometry-reuse checks require it to still be negative.
     */
    public long lastTouchStamp = -1L;
    public final long areaKey;
    /**
     * Source signature of the build; matchesSnapshot compares it with AreaSnapshot.signature.
     */
    public final long signature;
    public final TerrainMesh mesh;
    public final int vertexCount;
    public final StaticMeshTextureBinding layerInfo;
    public final int originX;
    public final int originY;
    public final int sizeX;
    public final int sizeY;
    public final int plane;
    public final int levelKey;
    public final int planeKey;
    /**
     * Expected and actually built source counts. A mesh counts as current only when both equal the
     * snapshot count.
     */
    public final int sourceCount;
    public final int builtSourceCount;
    /**
     * Not final, because installResult swaps in the new build's cells when it reuses this mesh's
     * geometry.
     */
    public AreaCell[] sources;
    public final byte[] keyBytes;
    public final boolean useFrameSignature;
    public boolean hasTransparent;
    /**
     * Parallel to layerVersions: the material ids used by the sources, paired with the atlas
     * version each had at build time. refreshMesh sets a version to 0 once that layer has been
     * repaired.
     */
    public final int[] layerIds;
    public final int[] layerVersions;
    /**
     * The atlas version seen last; refreshMesh rescans layerVersions only when
     * TerrainAtlas.wallFirstAtlas.revision moves past it.
     */
    public int lastVersion;
    public final boolean retained;

    static {
        // Works out maxInFlightBuilds from the core count. There are two rules, depending on
        // whether SeasonHelper is ready.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int threads;
        if (SeasonHelper.isReady()) {
            threads = Utils.clamp(availableProcessors, 2, 4, 2);
        } else {
            // With the renderer set and a low-end device, this is max(2, min(4, processors));
            // otherwise it is max(4, min(12, processors + 2)). For example, 8 cores on a normal
            // device give 10 before the final clamp.
            boolean lowEnd = GlStateCache.rendererName != null && GlStateCache.isIntelGpu();
            threads = Math.max(lowEnd ? 2 : 4, Math.min(lowEnd ? 4 : 12, availableProcessors + (lowEnd ? 0 : 2)));
        }
        // The result is passed to Utils.clamp with 1 and 6 as the outer arguments.
        maxInFlightBuilds = Utils.clamp(threads, 1, 6, 2);
        // Deep tracing is on whenever SeasonHelper is not ready, or when the system property
        // obmedex.deepFrameTrace is true.
        deepTraceEnabled = !SeasonHelper.isReady() || Boolean.getBoolean("obmedex.deepFrameTrace");
    }

    /**
     * Copies the build result's metadata and takes ownership of the uploaded mesh, which may be
     * null when nothing was uploaded. It also records the material ids and their atlas versions so
     * refreshMesh can later spot layers that changed.
     */
    public StaticAreaMesh(WidgetSlot source, TerrainMesh mesh) {
        this.areaKey = source.key;
        signature = source.signature;
        this.mesh = mesh;
        vertexCount = source.vertexCount;
        layerInfo = source.layerInfo;
        originX = source.originX;
        originY = source.originY;
        sizeX = source.sizeX;
        sizeY = source.sizeY;
        plane = source.plane;
        levelKey = source.levelKey;
        planeKey = source.planeKey;
        sourceCount = source.sourceCount;
        builtSourceCount = source.builtSourceCount;
        sources = source.sources;
        keyBytes = source.keyBytes;
        useFrameSignature = source.highDetail;

        // Collects the union of material ids over all source models at the build's detail level;
        // duplicates fold together in the set. Any transparent model marks the whole mesh as
        // transparent.
        IntSet ids = new IntSet();
        for (AreaCell entry : source.sources) {
            hasTransparent |= entry.model.hasTransparency();
            int[] componentIds = TerrainMeshBuilder.computeVisibleIndices(entry.model, source.highDetail);
            for (int componentId : componentIds) {
                ids.add(componentId);
            }
        }
        layerIds = toIntArray(ids);

        // Takes each layer's atlas version now, plus the atlas-wide version, as the baseline
        // refreshMesh compares against.
        layerVersions = new int[layerIds.length];
        Generation atlas = TerrainAtlas.wallFirstAtlas;
        for (int i = 0; i < layerIds.length; i++) {
            layerVersions[i] = atlas.versionOf(layerIds[i]);
        }
        lastVersion = atlas.revision;

        retained = source.retained;
    }

    /**
     * True only for values strictly within 0.001 of 1, so 0.9995 passes and 0.998 fails.
     * classifyObject also uses it for the scale factors.
     */
    public static boolean isUnitAlpha(float alpha) {
        return alpha > 0.999F && alpha < 1.001F;
    }

    /**
     * An entry can join an area mesh only when classifyObject, with tile checks on, finds no
     * reason to exclude it.
     */
    public static boolean isCacheable(TerrainRenderState state) {
        return classifyObject(state, true) == 0;
    }

    /**
     * True only when decoration caching is on, the entry has a positive object id, its tag type is
     * a far-LOD type, and isPlainTile accepts it. classifyObject then keeps such an entry out of
     * the cache.
     */
    public static boolean hasDynamicAnimation(TerrainRenderState state) {
        boolean result = false;
        if (SceneObjectManager.decorationCaching && state != null && state.customId > 0) {
            // The object type sits in bits 36 to 40 of the tag, giving values 0 to 31.
            int type = (int) (state.endTime >> 36 & 0x1fL);
            if (isFarLodType(type) && isPlainTile(state, type)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hashes every material id the model uses, together with that id's current atlas version. A
     * layer re-upload therefore changes the result, which installResult uses to detect atlas
     * changes during a build.
     */
    public static long materialSignature(ModelData model, boolean highDetail) {
        Generation atlas = TerrainAtlas.wallFirstAtlas;
        int[] ids = TerrainMeshBuilder.computeVisibleIndices(model, highDetail);
        long hash = 1469598103934665603L;
        for (int id : ids) {
            hash = hashMix(hashMix(hash, id), atlas.versionOf(id));
        }
        return hash;
    }

    /**
     * Prints the async build counters at most once per second, then zeroes them through
     * resetStats.
     */
    public static void logStats() {
        long now = System.currentTimeMillis();
        if (now - lastStatsLogMillis < 1000L)
            return;
        // When every counter is zero it returns before stamping the time, so the next non-zero
        // interval is logged immediately.
        if (asyncQueuedCount == 0 && asyncInstalledCount == 0 && asyncEmptyCount == 0 && asyncFailedCount == 0 && fullQueueCount == 0 && resnapshotInstalledCount == 0 && orphanDroppedCount == 0 && farDelayedCount == 0 && farQueuedCount == 0 && lod2CadenceDelayedCount == 0 && forcedRebuildCount == 0 && partialSourceMissCount == 0 && forceFullEvictionSkipCount == 0 && overflowClearCount2 == 0 && sourceUpdateCount == 0 && sourceClearCount == 0 && retainedRepairCount == 0)
            return;
        lastStatsLogMillis = now;
        if (retainedRepairCount > 0)
            System.out.println("[StaticAreaMesh] retainedMaterialRepairs=" + retainedRepairCount + " " + lastRepairReason);
        // Without deep tracing, only failures and resnapshot or orphan events are printed, and the
        // counters are still reset.
        if (!deepTraceEnabled) {
            if (asyncFailedCount > 0 || partialSourceMissCount > 0 || asyncEmptyCount > 0) {
                System.err.println("[StaticAreaMesh] async failures=" + asyncFailedCount + " partialSourceMiss=" + partialSourceMissCount + " empty=" + asyncEmptyCount + " pending=" + pendingCount());
            }
            if (resnapshotInstalledCount > 0 || orphanDroppedCount > 0) {
                System.out.println("[StaticAreaMesh] async resnapshotInstalled=" + resnapshotInstalledCount + " orphanDropped=" + orphanDroppedCount + " pending=" + pendingCount());
            }
            resetStats();
            return;
        }
        System.out.println("[StaticAreaMesh] async queued=" + asyncQueuedCount + " installed=" + asyncInstalledCount + " base=(" + GameClient.baseX + "," + GameClient.baseY + ") pending=(" + GameClient.sceneOffsetX + "," + GameClient.sceneOffsetY + ") effectiveBase=(" + effectiveBaseX() + "," + effectiveBaseY() + ") empty=" + asyncEmptyCount + " failed=" + asyncFailedCount + " resnapshotInstalled=" + resnapshotInstalledCount + " orphanDropped=" + orphanDroppedCount + " full=" + fullQueueCount + " farQueued=" + farQueuedCount + " farDelayed=" + farDelayedCount + " lod2CadenceDelayed=" + lod2CadenceDelayedCount + " forcedRebuild=" + forcedRebuildCount + " partialSourceMiss=" + partialSourceMissCount + " forceFullEvictionSkip=" + forceFullEvictionSkipCount + " overflowClears=" + overflowClearCount2 + " cache=" + cacheCount() + " activeAreas=" + areaCount() + " sourceUpdates=" + sourceUpdateCount + " sourceClears=" + sourceClearCount + " fallbacks=" + fallbackCount + " pending=" + pendingCount() + " buildMs=" + (buildNanos / 1000000L) + " uploadMs=" + (uploadNanos / 1000000L));
        resetStats();
    }

    /**
     * One xor-then-multiply step in the FNV-1a pattern, starting from the offset basis used
     * elsewhere in this class. Overflow wraps, so the result spreads over all 64 bits.
     */
    public static long hashMix(long hash, long value) {
        hash ^= value;
        return hash * 1099511628211L;
    }

    /**
     * Returns 0 when the entry can be cached, otherwise the first reason that applies: 1 no entry
     * or model, 2 already an area mesh, 3 transient, 4 baked, 5 dynamic or animated, 6 unknown
     * tile position, 7 fading, 8 alpha override, 9 non-unit scale, 10 empty model. The coverage
     * log relies on these codes.
     */
    public static int classifyObject(TerrainRenderState state, boolean tiles) {
        if (state != null && state.owner != null) {
            if (state.hasBatch()) {
                return 2;
            }

            if (state.hasData()) {
                return 3;
            }

            if (state.isReady()) {
                return 4;
            }

            // With tiles false, as classifyBucket passes, the animation check is skipped, so only
            // the dynamic flag excludes here.
            if (state.dynamic || tiles && !state.localSpace && hasDynamicAnimation(state)) {
                return 5;
            }

            // Integer.MIN_VALUE marks an unset coordinate; such an entry cannot be keyed to an
            // area.
            if (state.minX == Integer.MIN_VALUE || state.minY == Integer.MIN_VALUE || state.minZ == Integer.MIN_VALUE) {
                return 6;
            }
            // An entry still fading toward a target below full opacity keeps its own draw call.
            if (state.intensity < 0.999F) {
                return 7;
            }
            if (state.threshold >= 0.0F) {
                return 8;
            }
            // Any scale factor outside 0.999 to 1.001 disqualifies the entry, for example scaleY
            // 1.01.
            if (!isUnitAlpha(state.scaleX) || !isUnitAlpha(state.scaleY) || !isUnitAlpha(state.scaleZ)) {
                return 9;
            }

            ModelData model = state.owner;
            if (model.vertexCount <= 0 || model.triangleCount <= 0) {
                return 10;
            }

            return 0;
        }
        return 1;
    }

    /**
     * Replaces cacheable entries with one packed entry per area whose mesh is ready, and returns
     * the uncacheable originals followed by those packed entries. Along the way it publishes
     * side-pass entries in lastDeferredList and schedules rebuilds for dirty or missing areas.
     */
    public static ArrayList selectVisibleSources(ArrayList sources, HashSet deferredKeys, IntSet config, ActivityResultArgs config2, int farChunkBudget, int closeChunkBudget, boolean skipFullRebuild) {
        // With no input and no tracked areas there is nothing to fade or draw, and the deferred
        // list is emptied so releaseRetired stops protecting old meshes.
        if (sources.isEmpty() && areaCount() == 0) {
            lastDeferredList = new ArrayList<>(0);
            return new ArrayList<>(0);
        }

        // Three ways to build buckets: with skipFullRebuild, every tracked area in range; with
        // deferred keys, only those keys; otherwise, group this frame's entries by area key.
        HashMap buckets;
        if (skipFullRebuild) {
            buckets = collectBuckets(true, null);
        } else if (deferredKeys != null && !deferredKeys.isEmpty()) {
            buckets = collectBuckets(true, deferredKeys);
        } else {
            // The insertion order of this map does not matter, because the buckets are sorted
            // later.
            buckets = new LinkedHashMap<>();

            for (int i = 0; i < sources.size(); i++) {
                TerrainRenderState source = (TerrainRenderState) sources.get(i);
                if (!isCacheable(source)) {
                    continue;
                }

                long key = keyOf(source);
                AreaSnapshot snapshot = (AreaSnapshot) buckets.get(Long.valueOf(key));
                if (snapshot == null) {
                    snapshot = new AreaSnapshot(key, source, true);
                    buckets.put(Long.valueOf(key), snapshot);
                }
                snapshot.addEntry(source);
            }

            // Marks each bucket dirty when its node reports a change for that source count.
            synchronized (lock) {
                for (AreaSnapshot snapshot : (Collection<AreaSnapshot>) buckets.values()) {
                    SceneNode node = (SceneNode) areaMap.get(snapshot.key);
                    if (node != null) {
                        snapshot.dirty = node.isDirty(snapshot.count);
                    }
                }
            }
        }

        // In deferred mode, entries whose key had no bucket get a fresh one, so areas not yet
        // tracked still take part.
        if (deferredKeys != null && !deferredKeys.isEmpty() && !sources.isEmpty()) {
            for (int i = 0; i < sources.size(); i++) {
                TerrainRenderState source = (TerrainRenderState) sources.get(i);
                if (!isCacheable(source)) {
                    continue;
                }

                long key = keyOf(source);
                if (buckets.get(Long.valueOf(key)) == null) {
                    AreaSnapshot snapshot = new AreaSnapshot(key, source, true);
                    buckets.put(Long.valueOf(key), snapshot);
                    snapshot.addEntry(source);
                }
            }
        }

        // Buckets are drawn and scheduled in RenderOrderComparator(3) order, so nearer or
        // higher-priority areas get build slots first.
        ArrayList ordered = new ArrayList<>(buckets.values());
        Collections.sort(ordered, new RenderOrderComparator(3));
        ArrayList renderSources = new ArrayList<>(ordered.size());
        // Initial capacity only; the list grows past 128 if needed.
        ArrayList deferredSources = new ArrayList<>(Math.min(ordered.size(), 128));
        int total = 0;

        for (AreaSnapshot snapshot : (ArrayList<AreaSnapshot>) ordered) {
            if (snapshot == null) {
                continue;
            }

            // An area with no usable sources but an existing mesh is faded out: its entry is built
            // once at the current alpha and then cleared. Its cells are never published.
            if (snapshot.count < 1) {
                synchronized (lock) {
                    SceneNode node = (SceneNode) areaMap.get(snapshot.key);
                    StaticAreaMesh existing = node == null ? null : node.resolve((StaticAreaMesh) compiledAreas.get(snapshot.key));
                    if (existing != null && node != null && node.sources.isEmpty()) {
                        node.applyAlpha(node.computeAlpha());
                        float beforeZero = node.currentAlpha();
                        node.buildEntry(existing, beforeZero, node.alphaTarget, farChunkBudget, closeChunkBudget);
                        if (deepTraceEnabled) {
                            logDiagnostic("empty-visible-zero", snapshot, node, existing, "alphaBeforeZero=" + beforeZero + " alphaTarget=" + node.alphaTarget);
                        }
                        node.clearEntry(existing, farChunkBudget, closeChunkBudget);
                    }
                }
                continue;
            }

            // The far test uses the LOD 2 threshold for every area, but only LOD 2 areas act on it
            // below.
            boolean far = snapshot.distance > farLod2Distance();
            ClientCallback result;
            // Every break out of this labelled block leaves result set; a null result means there
            // is no node and nothing is drawn.
            resolve: {
                boolean deferredBuild;
                synchronized (lock) {
                    SceneNode node = (SceneNode) areaMap.get(snapshot.key);
                    if (node == null) {
                        result = null;
                        break resolve;
                    }

                    StaticAreaMesh existing = node.resolve((StaticAreaMesh) compiledAreas.get(snapshot.key));
                    node.applyAlpha(node.computeAlpha());
                    float targetAlpha = node.currentAlpha();
                    float fadeTarget = node.alphaTarget;
                    TerrainRenderState entry = node.buildEntry(existing, targetAlpha, fadeTarget, farChunkBudget, closeChunkBudget);
                    // A stale mesh is still drawn as a fallback until its rebuild installs.
                    boolean stale = existing != null && !existing.matchesSnapshot(snapshot);
                    if (stale) {
                        fallbackCount++;
                    }
                    // cacheDirty is set only while the clock is not frozen and the area has no
                    // mesh, a stale mesh, or a dirty node. It decides whether a build is scheduled
                    // after the lock is released.
                    boolean emptySource = existing == null && snapshot.count > 0;
                    boolean exhausted = emptySource || stale || node.isDirty(snapshot.count);
                    boolean stateDirty = TerrainRenderer.isFrameLocked();
                    boolean emptyRefresh = TerrainRenderer.isFrameLocked();
                    boolean cacheDirty = !stateDirty && exhausted && (node.isReady() || !emptyRefresh || emptySource);
                    boolean snapshotReady = node.isReady();
                    // The side pass needs side-pass frames pending or a side-pass level of at
                    // least 2.
                    boolean sidePassEnabled = GameClient.sidePassFrames > 0 || GameClient.sidePassLevel >= 2;
                    String diagnosticReason = existing == null ? "cold-no-compiled-area" : null;

                    TerrainRenderState visible = entry;
                    TerrainRenderState sidePassEntry;
                    boolean coldStartApplied;
                    TerrainPatch2 zone;
                    // First chance for a side pass: the snapshot is not ready, the area has
                    // sources, and the player's zone, if any, is neither dirty nor hidden.
                    if (sidePassEnabled && !node.isReady() && snapshot.count > 0
                            && ((zone = TerrainLighting.findActiveZone()) == null || !zone.drawn)
                            && ((zone = TerrainLighting.findActiveZone()) == null || !zone.dirty)
                            && node.shouldSidePass(targetAlpha)) {
                        node.applySidePass(existing, entry, snapshotReady);
                        sidePassEntry = entry;
                        coldStartApplied = true;
                    } else {
                        sidePassEntry = null;
                        coldStartApplied = false;
                    }

                    // For a snapshot that is not ready: without side passes, nothing is shown. A
                    // clean area already at full alpha is hidden. Otherwise alpha is forced to 1
                    // so the cold area appears at once.
                    if (!snapshotReady) {
                        if (!sidePassEnabled) {
                            if (deepTraceEnabled) {
                                logDiagnostic("cold-side-pass-disabled", snapshot, node, existing, "cacheDirty=" + cacheDirty + " alpha=" + targetAlpha);
                            }
                            result = new ClientCallback(existing, null, sidePassEntry, 2);
                            break resolve;
                        }
                        if (!cacheDirty || snapshot.count <= 0) {
                            if (targetAlpha >= 1.0F || !sidePassEnabled) {
                                if (deepTraceEnabled) {
                                    logDiagnostic("cold-hidden-no-queue", snapshot, node, existing, "cacheDirty=" + cacheDirty + " alpha=" + targetAlpha);
                                }
                                result = new ClientCallback(existing, null, sidePassEntry, 2);
                                break resolve;
                            }
                            targetAlpha = 1.0F;
                            node.alpha = 1.0F;
                            visible = node.buildEntry(existing, 1.0F, fadeTarget, farChunkBudget, closeChunkBudget);
                        }
                    }

                    boolean effectiveReady;
                    // LOD 2 areas fade by distance. A far area with no mesh is pinned at alpha 0
                    // until its build lands.
                    if (snapshot.lod == 2) {
                        if (far && existing == null) {
                            targetAlpha = 0.0F;
                            node.alpha = 0.0F;
                            fadeTarget = 0.0F;
                            node.alphaTarget = 0.0F;
                            visible = node.buildEntry(existing, 0.0F, 0.0F, farChunkBudget, closeChunkBudget);
                            if (deepTraceEnabled) {
                                logDiagnostic("far-lod2-preparing", snapshot, node, existing, "distance=" + snapshot.distance);
                            }
                            effectiveReady = false;
                        } else {
                            effectiveReady = snapshotReady;
                        }

                        // For a clean LOD 2 area, the fade target is 0 when far and 1 when near.
                        // Once a far area has faded to 0.25 or less, it is no longer drawn.
                        if (!cacheDirty) {
                            fadeTarget = far ? 0.0F : 1.0F;
                            node.alphaTarget = fadeTarget;
                            visible = node.buildEntry(existing, targetAlpha, fadeTarget, farChunkBudget, closeChunkBudget);
                            if (far && targetAlpha <= 0.25F) {
                                diagnosticReason = "far-lod2-alpha-hide";
                                effectiveReady = false;
                            }
                        }
                    } else {
                        // Every other LOD always fades toward full opacity.
                        node.alphaTarget = 1.0F;
                        visible = node.buildEntry(existing, targetAlpha, 1.0F, farChunkBudget, closeChunkBudget);
                        fadeTarget = 1.0F;
                        effectiveReady = snapshotReady;
                    }

                    node.touch();
                    ArrayList cells;
                    // A build is wanted only for a dirty area that actually has cells in its
                    // snapshot.
                    deferredBuild = cacheDirty && (cells = snapshot.sources) != null && !cells.isEmpty();

                    // A packed entry is published only when a mesh exists, the area has sources
                    // and the LOD rules allow it. Otherwise a second side-pass chance is taken for
                    // the visible entry.
                    if (existing != null && snapshot.count > 0 && effectiveReady) {
                        if (!coldStartApplied && sidePassEnabled && node.shouldSidePass(targetAlpha)) {
                            node.applySidePass(existing, visible, snapshotReady);
                            sidePassEntry = visible;
                        }
                    } else {
                        visible = null;
                    }

                    if (snapshot.count > 0 && visible == null && deepTraceEnabled) {
                        if (diagnosticReason == null) {
                            diagnosticReason = "hidden-no-visible-transform";
                        }
                        logDiagnostic(diagnosticReason, snapshot, node, existing, "readySnapshot=" + snapshotReady + " visibleSnapshot=" + effectiveReady + " cacheDirty=" + cacheDirty + " alpha=" + targetAlpha + " alphaTarget=" + fadeTarget + " far=" + far);
                    }

                    result = new ClientCallback(existing, visible, sidePassEntry, 2);
                }

                // Scheduled after leaving lock, so that any work in scheduleBuild runs without
                // holding it.
                if (deferredBuild) {
                    scheduleBuild(snapshot, config, far, config2, true, true, false);
                }
            }

            // A visible entry always comes with a mesh in the result, so the cast below always has
            // a mesh to read.
            if (result != null) {
                TerrainRenderState packed = (TerrainRenderState) result.playerName;
                if (packed != null) {
                    renderSources.add(packed);
                    total += ((StaticAreaMesh) result.client).sourceCount;
                }
                TerrainRenderState sidePass = (TerrainRenderState) result.playerId;
                if (sidePass != null) {
                    deferredSources.add(sidePass);
                }
            }
        }

        lastDeferredList = deferredSources;
        ArrayList original;
        // Uncacheable originals keep their relative order and come before all packed entries. When
        // there was no input, only packed entries for fading areas remain.
        if (!sources.isEmpty()) {
            original = new ArrayList<>(renderSources.size() + sources.size());

            for (int i = 0; i < sources.size(); i++) {
                TerrainRenderState source = (TerrainRenderState) sources.get(i);
                if (!isCacheable(source)) {
                    original.add(source);
                }
            }

            for (int i = 0; i < renderSources.size(); i++) {
                original.add((TerrainRenderState) renderSources.get(i));
            }
        } else {
            original = renderSources;
        }

        int publishedCount = original.size();
        int packedAreas = renderSources.size();
        if (deepTraceEnabled) {
            long now = System.currentTimeMillis();
            int pending = pendingCount();
            int cached = cacheCount();
            // Coverage counts as ready when nothing is pending and at least one area with sources
            // was packed. The signature folds the frame's headline counts together so a change in
            // any of them can be detected.
            boolean ready = pending == 0 && packedAreas > 0 && total > 0;
            long signature = 1469598103934665603L;
            signature = hashMix(signature, sources.size());
            signature = hashMix(signature, publishedCount);
            signature = hashMix(signature, buckets.size());
            signature = hashMix(signature, packedAreas);
            signature = hashMix(signature, total);
            signature = hashMix(signature, pending);
            signature = hashMix(signature, cached);
            long interval = ready ? 10000L : 2000L;
            // A ready, unchanged coverage state is logged at most once every 10 seconds. Any other
            // state is logged at most once every 2 seconds.
            if ((!ready || !lastCoverageReady || signature != lastCoverageSignature) && now - lastCoverageLogMillis >= interval) {
                lastCoverageSignature = signature;
                lastCoverageReady = ready;
                lastCoverageLogMillis = now;
                HashSet coverageSeen = new HashSet<>();
                int eligible = 0;
                int readySources = 0;
                int staleReadySources = 0;
                int dirtyReadySources = 0;
                int pendingSources = 0;
                int waitingSources = 0;
                int waitingQueueableSources = 0;
                int waitingFarLod2Sources = 0;
                int waitingCadenceSources = 0;
                int singletonSources = 0;
                int signatureMissSources = 0;
                int lod1Sources = 0;
                int lod2Sources = 0;
                int lod4Sources = 0;
                int nullSources = 0;
                int areaMeshSources = 0;
                int transientTypeSources = 0;
                int bakedSources = 0;
                int dynamicSources = 0;
                int tileSources = 0;
                int alphaTargetSources = 0;
                int alphaOverrideSources = 0;
                int scaleSources = 0;
                int emptySources = 0;
                float minDistance = Float.MAX_VALUE;
                float maxDistance = 0.0F;
                for (int i = 0; i < sources.size(); i++) {
                    TerrainRenderState source = (TerrainRenderState) sources.get(i);
                    int bucket = classifyObject(source, true);
                    if (bucket == 0) {
                        eligible++;
                        int lodType = sourceType(source);
                        if (lodType == 2) lod2Sources++;
                        else if (lodType == 4) lod4Sources++;
                        else lod1Sources++;
                        long key = keyOf(source);
                        AreaSnapshot snapshot = (AreaSnapshot) buckets.get(Long.valueOf(key));
                        // coverageSeen makes each area count once even though many entries share
                        // it.
                        if (snapshot != null && coverageSeen.add(Long.valueOf(key))) {
                            minDistance = Math.min(minDistance, snapshot.distance);
                            maxDistance = Math.max(maxDistance, snapshot.distance);
                            int count = snapshot.count;
                            // An area with no usable sources adds its count, which is not
                            // positive, to singletonSources and is not classified further.
                            if (count < 1) {
                                singletonSources += count;
                                continue;
                            }
                            synchronized (lock) {
                                long areaKey = snapshot.key;
                                SceneNode node = (SceneNode) areaMap.get(areaKey);
                                StaticAreaMesh existing = node == null ? (StaticAreaMesh) compiledAreas.get(areaKey) : node.resolve((StaticAreaMesh) compiledAreas.get(areaKey));
                                PendingBuild pendingBuild = (PendingBuild) pendingBuilds.get(snapshot.key);
                                // Sources fall into one bucket each: a mesh that is current and
                                // clean, dirty, or stale; a pending build with matching count and
                                // signature; a pending build that differs; or nothing yet.
                                if (existing != null) {
                                    if (existing.matchesSnapshot(snapshot) && !snapshot.dirty) {
                                        readySources += snapshot.count;
                                    } else if (snapshot.dirty) {
                                        dirtyReadySources += snapshot.count;
                                    } else {
                                        staleReadySources += snapshot.count;
                                    }
                                } else if (pendingBuild != null && pendingBuild.count == snapshot.count && pendingBuild.signature == snapshot.signature) {
                                    pendingSources += snapshot.count;
                                } else if (pendingBuild != null) {
                                    signatureMissSources += snapshot.count;
                                } else {
                                    waitingSources += snapshot.count;
                                    // Unqueued areas are split by why they wait: a far LOD 2 area,
                                    // an off-cadence LOD, or simply queueable.
                                    if (snapshot.lod == 2 && snapshot.distance > farLod2Distance()) {
                                        waitingFarLod2Sources += snapshot.count;
                                    } else if (!isLodCadenceFrame(snapshot.lod)) {
                                        waitingCadenceSources += snapshot.count;
                                    } else {
                                        waitingQueueableSources += snapshot.count;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    if (bucket == 1) nullSources++;
                    else if (bucket == 2) areaMeshSources++;
                    else if (bucket == 3) transientTypeSources++;
                    else if (bucket == 4) bakedSources++;
                    else if (bucket == 5) dynamicSources++;
                    else if (bucket == 6) tileSources++;
                    else if (bucket == 7) alphaTargetSources++;
                    else if (bucket == 8) alphaOverrideSources++;
                    else if (bucket == 9) scaleSources++;
                    else if (bucket == 10) emptySources++;
                }

                // If no area was measured, the minimum is printed as 0 instead of Float.MAX_VALUE.
                float minDistance2 = minDistance == Float.MAX_VALUE ? 0.0F : minDistance;
                System.out.println("[StaticAreaMesh] coverage raw=" + sources.size() + " published=" + publishedCount + " base=(" + GameClient.baseX + "," + GameClient.baseY + ") pending=(" + GameClient.sceneOffsetX + "," + GameClient.sceneOffsetY + ") effectiveBase=(" + effectiveBaseX() + "," + effectiveBaseY() + ") eligible=" + eligible + " buckets=" + buckets.size() + " packedAreas=" + packedAreas + " packedSources=" + total + " readySources=" + readySources + " staleReadySources=" + staleReadySources + " dirtyReadySources=" + dirtyReadySources + " pendingSources=" + pendingSources + " waitingSources=" + waitingSources + " waitingBreakdown=queueable:" + waitingQueueableSources + ",farLod2:" + waitingFarLod2Sources + ",cadenceLod2:" + waitingCadenceSources + " singletonSources=" + singletonSources + " signatureMissSources=" + signatureMissSources + " lodSources=1:" + lod1Sources + ",2:" + lod2Sources + ",4:" + lod4Sources + " dist=" + String.format(Locale.US, "%.1f..%.1f", Float.valueOf(minDistance2), Float.valueOf(maxDistance)) + " ineligible(null=" + nullSources + " area=" + areaMeshSources + " transient=" + transientTypeSources + " baked=" + bakedSources + " dynamic=" + dynamicSources + " tile=" + tileSources + " alphaTarget=" + alphaTargetSources + " alphaOverride=" + alphaOverrideSources + " scale=" + scaleSources + " empty=" + emptySources + ")");
            }
        }

        // Deferred-mode frames also try one inline build of the nearest other area.
        if (!skipFullRebuild && deferredKeys != null) {
            scheduleNearestRebuild(deferredKeys, config, config2);
        }

        return original;
    }

    /**
     * Area origin on the x axis: the explicit chunk coordinate when set, otherwise the world tile
     * rounded down to a multiple of 8. For example, world x -3 gives floorDiv(-3, 8) * 8 = -8.
     */
    public static int alignedX(TerrainRenderState state) {
        if (state.centerX != Integer.MIN_VALUE)
            return (state.localSpace ? 0 : effectiveBaseX()) + state.centerX;
        return Math.floorDiv(worldX(state), 8) * 8;
    }

    public static int alignedY(TerrainRenderState state) {
        if (state.centerY != Integer.MIN_VALUE)
            return (state.localSpace ? 0 : effectiveBaseY()) + state.centerY;
        return Math.floorDiv(worldY(state), 8) * 8;
    }

    /**
     * Invalid or non-positive radii become 512, and any radius below 512 is raised to it, so 300
     * gives 512 and 700 stays 700.
     */
    public static float effectiveRadius(TerrainRenderState state) {
        float radius = Float.isFinite(state.radius) && !(state.radius <= 0.0F) ? state.radius : 512.0F;
        return Math.max(512.0F, radius);
    }

    /**
     * Region base adjusted for a base change that has not yet been applied.
     */
    public static int effectiveBaseX() {
        return GameClient.baseX - GameClient.sceneOffsetX;
    }

    public static int effectiveBaseY() {
        return GameClient.baseY - GameClient.sceneOffsetY;
    }

    public static int pendingCount() {
        synchronized (lock) {
            return pendingBuilds.size;
        }
    }

    /**
     * Prefers the tracker's tile when it is valid for this frame. Otherwise it derives the tile
     * from the player's fine position, 128 fine units per tile; for example, worldX 6406 gives
     * (6400 >> 7) = 50 plus the base. Integer.MIN_VALUE means there is no player.
     */
    public static int getPlayerBlockX() {
        TerrainChunkManager tracker = TerrainAtlas.terrainPools;
        if (tracker.isFrameCurrent(GameClient.frameTick))
            return tracker.playerTileX;
        if (GameClient.localPlayer == null)
            return Integer.MIN_VALUE;
        return effectiveBaseX() + (GameClient.localPlayer.worldX - 6 >> 7);
    }

    public static int getPlayerBlockY() {
        TerrainChunkManager tracker = TerrainAtlas.terrainPools;
        if (tracker.isFrameCurrent(GameClient.frameTick))
            return tracker.playerTileY;
        if (GameClient.localPlayer == null)
            return Integer.MIN_VALUE;
        return effectiveBaseY() + (GameClient.localPlayer.worldY - 6 >> 7);
    }

    /**
     * Builds a standalone MeshData from the given entries, freezing model geometry under a
     * memory budget. When previous is given, it instead checks that every entry still matches
     * previous cell for cell, returning null on any difference, shortfall or invalid gate.
     */
    public static MeshData prepareScene(ArrayList entries, Set extraKeys, MeshData previous) {
        MeshSlot gate = new MeshSlot();
        boolean captureMode = MeshSlot.renderFlag(gate);
        LinkedHashMap nodes = new LinkedHashMap<>();
        LinkedHashSet keys = new LinkedHashSet<>();
        if (extraKeys != null) {
            keys.addAll(extraKeys);
        }
        if (entries != null) {
            for (TerrainRenderState entry : (ArrayList<TerrainRenderState>) entries) {
                if (isCacheable(entry)) {
                    keys.add(keyOf(entry));
                }
            }
        }
        // Budget is 512 per entry, 1024 per key and 4096 fixed; for example, 100 entries over 20
        // keys reserve 51200 + 20480 + 4096 = 75776.
        long keyBudget = keys.size() * 1024L + 4096L;
        long budget = (entries == null ? 0 : entries.size()) * 512L + keyBudget;
        Object lease = new Object();
        if (!MemoryBudget.reserve(lease, budget, 0L)) {
            lease = null;
        }
        // Checking against a previous scene requires the reservation; a fresh scene may proceed
        // without it, but then nothing is frozen.
        if (previous != null && lease == null) {
            return null;
        }
        IdentityHashMap frozenByModel = new IdentityHashMap<>();
        IdentityHashMap countedGeometry = new IdentityHashMap<>();
        boolean allFrozen = lease != null;
        // Frozen geometry is capped at the smaller of 8 MiB and 1/128 of the heap, so a 512 MiB
        // heap allows 4 MiB.
        long frozenLimit = Math.min(8388608L, Runtime.getRuntime().maxMemory() / 128L);
        int added;
        long frozenBytes;
        if (entries != null) {
            Iterator iterator = entries.iterator();
            added = 0;
            frozenBytes = 0L;
            while (iterator.hasNext()) {
                TerrainRenderState entry = (TerrainRenderState) iterator.next();
                if (!isCacheable(entry)) {
                    continue;
                }
                long key = keyOf(entry);
                keys.add(key);
                SceneNode node = (SceneNode) nodes.get(key);
                if (node == null) {
                    node = new SceneNode(key, entry);
                    nodes.put(key, node);
                }
                FrozenStaticGeometry geometry = (FrozenStaticGeometry) frozenByModel.get(entry.owner);
                // In the check path, each entry must map to a previous cell with frozen geometry,
                // the same object id and the same position-aware hash. The previous geometry is
                // reused, not refrozen.
                if (previous != null) {
                    SceneNode previousNode = (SceneNode) MeshData.entriesOf(previous).get(key);
                    AreaCell previousCell;
                    if (previousNode == null) {
                        previousCell = null;
                    } else {
                        previousCell = (AreaCell) previousNode.sourceMap.get(tileKey(entry));
                    }
                    if (previousCell == null) {
                        return null;
                    }
                    geometry = previousCell.geometry;
                    if (geometry == null || previousCell.customId != entry.customId) {
                        return null;
                    }
                    long hash = AreaCell.keyFor(entry, worldFineX(entry), worldFineY(entry));
                    if (previousCell.key != hash) {
                        return null;
                    }
                } else if (lease != null && !frozenByModel.containsKey(entry.owner)) {
                    long modelBytes = entry.owner.estimateMemoryBytes();
                    long remaining = frozenLimit - frozenBytes;
                    if (modelBytes <= Math.max(0L, remaining)) {
                        geometry = FrozenStaticGeometry.capture(entry.owner, captureMode);
                    }
                    if (geometry != null && geometry.getByteSize() > remaining) {
                        geometry = null;
                    }
                    frozenByModel.put(entry.owner, geometry);
                }
                // Bytes are counted once per distinct geometry, however many cells share it.
                if (geometry != null && countedGeometry.put(geometry, Boolean.TRUE) == null) {
                    frozenBytes = geometry.getByteSize() + frozenBytes;
                }
                allFrozen = geometry != null & allFrozen;
                AreaCell cell = new AreaCell(entry, geometry, lease);
                LongMap cellMap = node.sourceMap;
                long cellKey = cell.tileKey;
                AreaCell replaced = (AreaCell) cellMap.get(cellKey);
                // A cell for the same tile key replaces the old one at its index, so the order of
                // sources stays stable.
                cell.index = replaced == null ? node.sources.size() : replaced.index;
                node.sourceMap.put(cellKey, cell);
                if (replaced == null) {
                    node.sources.add(cell);
                    added++;
                } else {
                    node.sources.set(cell.index, cell);
                }
                node.radius = Math.max(node.radius, effectiveRadius(entry));
                // Oversized areas are dropped from the prepared scene.
                if (node.sources.size() >= 256) {
                    // The cleared node's cells are subtracted from added, keeping added equal to
                    // the cells actually kept.
                    added -= node.sources.size();
                    node.clear();
                    allFrozen = false;
                }
            }
        } else {
            frozenBytes = 0L;
            added = 0;
        }
        // The check also fails if the cell count or the key set differs from the previous scene.
        if (previous != null && (added != MeshData.countOf(previous) || !keys.equals(MeshData.keysOf(previous)))) {
            return null;
        }
        if (!gate.isCurrent()) {
            return null;
        }
        // Any frozen geometry still preparing makes the scene incomplete.
        for (FrozenStaticGeometry geometry : (Set<FrozenStaticGeometry>) countedGeometry.keySet()) {
            if (!geometry.isValid()) {
                return null;
            }
        }
        for (SceneNode node : (Collection<SceneNode>) nodes.values()) {
            AreaSnapshot snapshot = new AreaSnapshot(node, true);
            snapshot.gate = gate;
            IntSet layers;
            // Material layers are collected only when the obmedex.profileSceneAdmission property is
            // set, and are dropped for a node as soon as one of its cells is not frozen.
            if (Boolean.getBoolean("obmedex.profileSceneAdmission")) {
                layers = new IntSet(0);
            } else {
                layers = null;
            }
            for (AreaCell cell : (ArrayList<AreaCell>) node.sources) {
                snapshot.addSource(cell);
                if (cell.geometry == null) {
                    layers = null;
                }
                if (layers != null) {
                    TerrainMeshBuilder.collectIndices(cell.model, layers, snapshot.highDetail);
                }
            }
            snapshot.layers = layers;
            node.cachedSnapshot = snapshot;
        }
        // A scene that reports itself incomplete, or whose constructor throws
        // IllegalStateException, yields null.
        try {
            MeshData scene = new MeshData(nodes, keys, allFrozen, frozenBytes, added, lease, budget, gate);
            return !scene.isHashed() ? null : scene;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Builds at most one area inline: the nearest tracked area, outside the deferred keys, that
     * has no mesh or is due for a rebuild. It does nothing during eviction, region loading, a
     * frozen clock, a busy worker pool, or while another inline build is pending.
     */
    public static void scheduleNearestRebuild(HashSet deferredKeys, IntSet config, ActivityResultArgs config2) {
        if (TerrainAtlas.evictionPending || GameClient.isRegionLoading() || TerrainRenderer.isFrameLocked())
            return;
        if (TerrainAtlas.sceneRegistry.countRunning() >= RenderStats.SLOT_COUNT - 1)
            return;
        // Search radius from the draw distance; with a view radius of 200 the terms are round(120)
        // + 32 = 152 and 132, so 132 tiles.
        float deferRadius = Math.min(Math.round(GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.5F + 4.0F + 16.0F) + 32.0F, GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.5F + 32.0F);
        int frameId = GameClient.frameTick;
        AreaSnapshot chosen;
        synchronized (lock) {
            if (pendingBuilds.size >= maxInFlightBuilds - 1)
                return;
            // Only one inline build may be pending at a time.
            LongMap.Values pendingIt = new LongMap.Values(pendingBuilds);
            while (pendingIt.hasNext()) {
                if (((PendingBuild) pendingIt.next()).inline)
                    return;
            }
            float bestDistSq = deferRadius * deferRadius;
            LongMap.Values it = new LongMap.Values(areaMap);
            chosen = null;
            SceneNode bestNode = null;
            while (it.hasNext()) {
                SceneNode node = (SceneNode) it.next();
                if (node == null || deferredKeys.contains(Long.valueOf(node.key)) || node.sources.isEmpty())
                    continue;
                if (pendingBuilds.containsKey(node.key))
                    continue;
                if (frameId < node.nextFrame)
                    continue;
                // An area that already has a mesh is considered only when its node has a ready
                // snapshot and its LOD is on a cadence frame.
                if (node.resolve((StaticAreaMesh) compiledAreas.get(node.key)) != null && (!node.hasReadySnapshot() || !isLodCadenceFrame(node.lod)))
                    continue;
                float dist = node.distanceSq();
                // Ties in distance go to the smaller key, so the choice does not depend on map
                // iteration order.
                if (dist < bestDistSq || (dist == bestDistSq && (bestNode == null || node.key < bestNode.key))) {
                    bestNode = node;
                    bestDistSq = dist;
                }
            }
            if (bestNode != null) {
                // Cells with no model, or with no vertices or faces, are left out of the snapshot.
                chosen = new AreaSnapshot(bestNode, true);
                if (!chosen.prefilled) {
                    for (AreaCell cell : (ArrayList<AreaCell>) bestNode.sources) {
                        if (cell != null) {
                            ModelData model = cell.model;
                            if (model != null && model.vertexCount > 0 && model.triangleCount > 0)
                                chosen.addSource(cell);
                        }
                    }
                }
            }
        }
        if (chosen != null) {
            scheduleBuild(chosen, config, chosen.distance > farLod2Distance(), config2, false, false, true);
            // If no build was registered for the area, it is held back for ten frames through
            // nextFrame before the next attempt.
            synchronized (lock) {
                SceneNode node = (SceneNode) areaMap.get(chosen.key);
                if (node != null && !pendingBuilds.containsKey(chosen.key)) {
                    frameId += 10;
                    node.nextFrame = frameId;
                }
            }
        }
    }

    /**
     * Counts every hidden-area event by reason prefix but prints at most one line per second, with
     * the latest sample. It zeroes those counters after printing.
     */
    public static void logDiagnostic(String reason, AreaSnapshot snap, SceneNode node, StaticAreaMesh compiled, String extra) {
        if (!deepTraceEnabled)
            return;
        boolean isEmptyZero = "empty-visible-zero".equals(reason);
        if (isEmptyZero) {
            emptyZeroCount++;
        } else if (reason.startsWith("far-lod2")) {
            farLod2HiddenCount++;
        } else if (reason.startsWith("cold")) {
            coldHiddenCount++;
        } else if ("area-overflow-clear".equals(reason)) {
            overflowClearCount++;
        } else {
            hiddenCount++;
        }
        long now = System.currentTimeMillis();
        if (now - lastDiagMillis < 1000L)
            return;
        // Node fields take precedence over snapshot fields; the sentinels fill in when both are
        // absent.
        long key = node != null ? node.key : (snap != null ? snap.key : 0L);
        int originX = node != null ? node.originX : (snap != null ? snap.originX : Integer.MIN_VALUE);
        int originY = node != null ? node.originY : (snap != null ? snap.originY : Integer.MIN_VALUE);
        int planeKey = node != null ? node.plane : (snap != null ? snap.plane : Integer.MIN_VALUE);
        int parentKey = node != null ? node.parentPlane : (snap != null ? snap.parentPlane : Integer.MIN_VALUE);
        int lodType = node != null ? node.lod : (snap != null ? snap.lod : -1);
        int sourceCount = node != null ? node.sources.size() : (snap != null ? snap.count : -1);
        boolean snapshotReady = node != null && node.isReady();
        boolean cacheDirty = node != null && node.isDirty(sourceCount);
        lastSample = "reason=" + reason + " key=" + key + " origin=(" + originX + "," + originY + ") plane=" + planeKey + " parentPlane=" + parentKey + " lod=" + lodType + " sources=" + sourceCount + " cached=" + (compiled != null) + " cachedSources=" + (compiled != null ? compiled.sourceCount : -1) + " ready=" + snapshotReady + " cacheDirty=" + cacheDirty + (extra != null && !extra.isEmpty() ? " ".concat(extra) : "");
        lastDiagMillis = now;
        String loader = GameClient.activeSceneJob == null ? "null" : "(finished=" + GameClient.activeSceneJob.status.built + ",initPromotion=" + GameClient.activeSceneJob.status.promoted + ",pendingVisual=" + GameClient.activeSceneJob.status.pendingCount + ")";
        SceneObjectManager manager = GameClient.activePlacements;
        System.out.println("[StaticAreaDiag] emptyZero=" + emptyZeroCount + " hidden=" + hiddenCount + " coldHidden=" + coldHiddenCount + " farLod2Hidden=" + farLod2HiddenCount + " overflowClears=" + overflowClearCount + " sample={" + lastSample + "} cache=" + cacheCount() + " activeAreas=" + areaCount() + " pending=" + pendingCount() + " processMap=" + GameClient.processingMap + " loader=" + loader + " objectManager=" + (manager != null ? manager.describe() : "null") + " regionScreen=" + GameClient.regionScreen + " loadingStage=" + GameClient.loadStage + " base=(" + GameClient.baseX + "," + GameClient.baseY + ") effectiveBase=(" + effectiveBaseX() + "," + effectiveBaseY() + ") playerPlane=" + GameClient.plane);
        emptyZeroCount = 0;
        hiddenCount = 0;
        coldHiddenCount = 0;
        farLod2HiddenCount = 0;
        overflowClearCount = 0;
    }

    /**
     * Cancels worker jobs by the disk keys that drainPendingKeys returned.
     */
    public static void releaseKeys(ArrayList keys) {
        for (int i = 0; i < keys.size(); i++) {
            TerrainAtlas.sceneRegistry.cancel((Long) keys.get(i));
        }
    }

    /**
     * Points the node for key at the replacement's source collections, creating the node if
     * needed. A null replacement only clears an existing node.
     */
    public static void replaceArea(long key, SceneNode replacement) {
        LongMap areas = areaMap;
        SceneNode node = (SceneNode) areas.get(key);
        if (replacement == null) {
            if (node != null) {
                node.clear();
            }
            return;
        }
        if (node == null) {
            node = new SceneNode(replacement);
            areas.put(key, node);
        }
        node.sourceMap = replacement.sourceMap;
        node.sources = replacement.sources;
        node.entries = replacement.entries;
        // The collections are now shared with the replacement, so invalidateArea copies them
        // before editing.
        node.shared = true;
        node.radius = replacement.radius;
        node.cachedSnapshot = replacement.cachedSnapshot;
        node.stamp = -1;
        node.invalidate();
        sourceUpdateCount++;
    }

    /**
     * Cancels all pending builds and queues every non-empty area for rebuild, invalidating each.
     * The version is bumped only if there was anything to redo.
     */
    public static void rebuildAll(String reason) {
        if (reason == null || reason.isEmpty())
            reason = "unknown";
        int inFlight;
        ArrayList staleHandles;
        int activeAreas;
        synchronized (lock) {
            inFlight = pendingBuilds.size;
            staleHandles = drainPendingKeys();
            rebuildQueue.clear();
            touchedKeys.clear();

            LongMap.Entries it = new LongMap.Entries(areaMap);
            activeAreas = 0;
            while (it.hasNext()) {
                SceneNode node = (SceneNode) ((LongMap.Entry) it.next()).value;
                if (node == null || node.sources.isEmpty())
                    continue;

                node.invalidate();
                if (!rebuildQueue.contains(Long.valueOf(node.key)))
                    rebuildQueue.add(Long.valueOf(node.key));
                activeAreas++;
            }

            if (activeAreas > 0 || inFlight > 0)
                markChanged();
        }

        // Jobs are cancelled after lock is released.
        releaseKeys(staleHandles);

        if (activeAreas > 0 || inFlight > 0)
            System.out.println("[StaticAreaMesh] rebuild reason=" + reason + " activeAreas=" + activeAreas + " pending=" + inFlight);
    }

    public static void resetStats() {
        asyncQueuedCount = 0;
        asyncInstalledCount = 0;
        asyncEmptyCount = 0;
        asyncFailedCount = 0;
        resnapshotInstalledCount = 0;
        orphanDroppedCount = 0;
        fullQueueCount = 0;
        farQueuedCount = 0;
        farDelayedCount = 0;
        lod2CadenceDelayedCount = 0;
        forcedRebuildCount = 0;
        partialSourceMissCount = 0;
        forceFullEvictionSkipCount = 0;
        overflowClearCount2 = 0;
        sourceUpdateCount = 0;
        sourceClearCount = 0;
        fallbackCount = 0;
        retainedRepairCount = 0;
        buildNanos = 0L;
        uploadNanos = 0L;
    }

    /**
     * Marks a mesh retired once, raising its stamp to at least the current frame counter. Returns
     * true only if it was newly added; null meshes and meshes without a TerrainMesh are ignored.
     */
    public static boolean retire(StaticAreaMesh mesh) {
        if (mesh != null && mesh.mesh != null) {
            mesh.lastTouchStamp = Math.max(mesh.lastTouchStamp, TerrainAtlas.atlasGeneration);
            ArrayList retired = retiredAreas;
            if (retired.contains(mesh)) {
                return false;
            }
            retired.add(mesh);
            return true;
        }
        return false;
    }

    /**
     * World tile x; local-space entries are not offset by the base.
     */
    public static int worldX(TerrainRenderState state) {
        return (state.localSpace ? 0 : effectiveBaseX()) + state.minX;
    }

    /**
     * Removes one object's cells from every LOD and level variant of the area keyed at tileX,
     * tileY, and hides the matching slots in the previous, compiled and retired meshes so they
     * stop drawing before a rebuild.
     */
    public static void invalidateArea(int tileX, int tileY, int plane, int objectId) {
        synchronized (lock) {
            // Four levels times three LODs give twelve candidate keys.
            for (int level = 0; level < 4; level++) {
                for (int lodIdx = 0; lodIdx < 3; lodIdx++) {
                    long key = packKey(tileX, tileY, level, planeOffsets[lodIdx]);
                    SceneNode node = (SceneNode) areaMap.get(key);
                    if (node != null) {
                        // Shared source collections are copied before they are edited.
                        if (node.shared) {
                            node.sourceMap = new LongMap(node.sourceMap);
                            node.sources = new ArrayList<>(node.sources);
                            node.shared = false;
                        }
                        Iterator it = node.sources.iterator();
                        while (it.hasNext()) {
                            AreaCell cell = (AreaCell) it.next();
                            boolean sameRegion = cell != null && cell.worldX == tileX && cell.worldY == tileY && cell.minZ == plane && cell.customId == objectId;
                            if (sameRegion) {
                                node.sourceMap.remove(cell.tileKey);
                                it.remove();
                                node.cachedSnapshot = null;
                                node.invalidate();
                            }
                        }
                        StaticAreaMesh previous = node.previousMesh;
                        if (previous != null)
                            previous.invalidateSlots(tileX, tileY, plane, objectId);
                    }
                    StaticAreaMesh mesh = (StaticAreaMesh) compiledAreas.get(key);
                    if (mesh != null)
                        mesh.invalidateSlots(tileX, tileY, plane, objectId);
                }
            }
            // Retired meshes may still be drawing, so their matching slots are hidden too.
            for (StaticAreaMesh retired : (ArrayList<StaticAreaMesh>) retiredAreas)
                retired.invalidateSlots(tileX, tileY, plane, objectId);
        }
    }

    public static int worldY(TerrainRenderState state) {
        return (state.localSpace ? 0 : effectiveBaseY()) + state.minY;
    }

    /**
     * World position in fine units, 128 per tile; a base x of 3200 gives 409600 before fineX is
     * added.
     */
    public static int worldFineX(TerrainRenderState state) {
        return (state.localSpace ? 0 : effectiveBaseX() << 7) + state.gridWidth;
    }

    /**
     * Accepts an object for caching as a plain tile: no animation, no shadow, no actions. Far-LOD
     * types pass on that alone; types 10 and 11 must also be on plane 0, cover at most nine tiles,
     * lie outside ids 3047 to 3076, and pass the tile check.
     */
    public static boolean isPlainTile(TerrainRenderState state, int lodType) {
        if (state == null || state.customId <= 0)
            return false;
        boolean far = isFarLodType(lodType);
        if (!far && lodType != 10 && lodType != 11)
            return false;
        LocDefinition def = LocDefinition.forId(state.customId);
        if (def == null || def.animationId != -1 || def.castsShadow || def.hasActions)
            return false;
        if (far)
            return true;
        // Footprint is sizeX times sizeY with negatives taken as 0, so a 3 by 3 object, with 9
        // tiles, is the largest allowed.
        int width = Math.max(0, def.sizeX);
        int footprint = Math.max(0, def.sizeY) * width;
        int plane = state.minZ;
        if (plane != 0 || footprint > 9)
            return false;
        int id = state.customId;
        if (id >= 3047 && id <= 3076)
            return false;
        int x = state.minX;
        int y = state.minY;
        // Every index is bounds-checked. A missing camera, tile array or tile leaves the result
        // true.
        if (plane != Integer.MIN_VALUE && x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
            Camera camera = GameClient.activeScene;
            if (camera != null) {
                TerrainTile[][][] terrainTiles = camera.tiles;
                if (terrainTiles != null && plane >= 0 && plane < terrainTiles.length) {
                    TerrainTile[][] levelTiles = terrainTiles[plane];
                    if (levelTiles != null && x >= 0 && x < levelTiles.length) {
                        TerrainTile[] columnTiles = levelTiles[x];
                        if (columnTiles != null && y >= 0 && y < columnTiles.length) {
                            TerrainTile tile = columnTiles[y];
                            // A tile without wall or decorations keeps the object out of the plain set.
                            if (tile != null && tile.wall == null && tile.wallDecoration == null && tile.groundDecoration == null)
                                return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static int worldFineY(TerrainRenderState state) {
        return (state.localSpace ? 0 : effectiveBaseY() << 7) + state.gridDepth;
    }

    /**
     * Coarse bucket: 2 if uncacheable without the tile checks, 3 for an object with a far-LOD
     * type, otherwise 1.
     */
    public static int classifyBucket(TerrainRenderState state) {
        if (classifyObject(state, false) != 0) {
            return 2;
        }
        if (state.customId > 0 && isFarLodType((int) (state.endTime >> 36 & 0x1fL))) {
            return 3;
        }
        return 1;
    }

    public static int areaCount() {
        synchronized (lock) {
            return areaMap.size;
        }
    }

    /**
     * Prepares and submits a build of one area unless it is current, already pending, or
     * throttled. Non-inline callers that are turned away for load reasons get their key queued for
     * later. With inline set, the material upload runs here under the atlas lock.
     */
    public static void scheduleBuild(AreaSnapshot snap, IntSet config, boolean far, ActivityResultArgs config2, boolean requeueOnBusy, boolean keepTouch, boolean inline) {
        // During eviction, region loading or a frozen clock the build is postponed; inline
        // requests are simply dropped.
        if (TerrainAtlas.evictionPending) {
            forceFullEvictionSkipCount++;
            if (!inline) {
                enqueueKey(snap);
            }
            return;
        }
        if (GameClient.isRegionLoading()) {
            if (!inline) {
                enqueueKey(snap);
            }
            return;
        }
        if (TerrainRenderer.isFrameLocked()) {
            if (!inline) {
                enqueueKey(snap);
            }
            return;
        }
        if (snap.count < 1 || snap.sources == null || snap.sources.isEmpty())
            return;

        synchronized (lock) {
            StaticAreaMesh staticAreaMesh = (StaticAreaMesh) compiledAreas.get(snap.key);
            SceneNode node = (SceneNode) areaMap.get(snap.key);
            if (node != null)
                staticAreaMesh = node.resolve(staticAreaMesh);
            // A current, clean mesh needs no build.
            if (staticAreaMesh != null && staticAreaMesh.matchesSnapshot(snap) && !snap.dirty)
                return;
            PendingBuild request = (PendingBuild) pendingBuilds.get(snap.key);
            // A far LOD 2 area with no mesh is not built beyond the defer radius, the same radius
            // that scheduleNearestRebuild uses.
            if (far && snap.lod == 2 && staticAreaMesh == null && snap.distance > Math.min(Math.round(GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.5F + 4.0F + 16.0F) + 32.0F, GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.5F + 32.0F)) {
                farDelayedCount++;
                return;
            }
            // A pending build with the same signature and count already covers this snapshot.
            if (request != null && request.signature == snap.signature && request.count == snap.count)
                return;
            // Only LOD 2 is off cadence (nine frames in ten); an area that already has a mesh
            // waits in rebuildQueue when requeueOnBusy is set.
            if (staticAreaMesh != null && !isLodCadenceFrame(snap.lod)) {
                lod2CadenceDelayedCount++;
                if (requeueOnBusy) {
                    if (!rebuildQueue.contains(Long.valueOf(snap.key)))
                        rebuildQueue.add(Long.valueOf(snap.key));
                }
                return;
            }
            if (pendingBuilds.size >= maxInFlightBuilds) {
                fullQueueCount++;
                if (!inline)
                    enqueueKey(snap);
                return;
            }
        }
        // The gate is checked outside lock; an invalidated prepared scene is not built.
        MeshSlot gate = snap.gate;
        if (gate != null && !gate.isCurrent())
            return;
        IntSet cachedLayers = snap.layers;
        IntSet layers;
        // The cached set is copied because an extra id is added to it below.
        if (cachedLayers != null) {
            layers = new IntSet(cachedLayers);
        } else {
            layers = new IntSet(0);
            for (int i = 0; i < snap.sources.size(); i++) {
                AreaCell areaCell = (AreaCell) snap.sources.get(i);
                // Without a gate, a frozen cell still preparing aborts the build silently.
                if (snap.gate == null) {
                    FrozenStaticGeometry frozen = areaCell.geometry;
                    if (frozen != null && !frozen.isValid())
                        return;
                }
                TerrainMeshBuilder.collectIndices(areaCell.model, layers, snap.highDetail);
            }
        }
        // Material layers are uploaded before the build is submitted. Inline uploads must get the
        // atlas lock for these ids and commit; failing either drops the request.
        if (layers.size > 0) {
            int[] layerIds = toIntArray(layers);
            ChunkUploadTask chunkUploadTask = new ChunkUploadTask(inline, layerIds, config, config2, layers, snap);
            if (inline) {
                Generation atlas = TerrainAtlas.wallFirstAtlas;
                synchronized (atlas) {
                    if (!atlas.canAdmit(layerIds))
                        return;
                    // The atlas inline flag is restored in finally, even if the task throws.
                    boolean wasInline = atlas.prefetchEnabled;
                    atlas.prefetchEnabled = true;
                    try {
                        chunkUploadTask.run();
                    } finally {
                        atlas.prefetchEnabled = wasInline;
                    }
                }
                if (!atlas.areAllResident(layerIds))
                    return;
            } else {
                chunkUploadTask.run();
            }
        }
        // 65535 is always added to the layer list passed to the build.
        layers.add(65535);
        BuildSnapshot buildSnapshot = new BuildSnapshot(snap, toIntArray(layers));
        // The state may have changed since the first lock, so capacity and an existing pending
        // entry are checked again.
        synchronized (lock) {
            if (inline) {
                LongMap.Values iterator = new LongMap.Values(pendingBuilds);
                while (iterator.hasNext()) {
                    if (((PendingBuild) iterator.next()).inline)
                        return;
                }
            }
            if (pendingBuilds.get(snap.key) == null && pendingBuilds.size < maxInFlightBuilds) {
                SceneNode sceneNode = (SceneNode) areaMap.get(snap.key);
                if (sceneNode == null)
                    return;
                RenderStats workers = TerrainAtlas.sceneRegistry;
                // Keeps the low 56 bits of the area key and sets a fixed top byte, giving a worker
                // key distinct from the area key.
                long diskKey = snap.key & 0xffffffffffffffL | 0x5300000000000000L;
                // A refused worker slot is treated like a full queue.
                if (!workers.tryReserve(diskKey, null, 0L, null, inline, false)) {
                    fullQueueCount++;
                    if (!inline)
                        enqueueKey(snap);
                    return;
                }
                long key = snap.key;
                PendingBuild pendingBuild = new PendingBuild(key, snap.signature, snap.count, diskKey, sceneNode);
                pendingBuild.inline = inline;
                StaticAreaMesh oldMesh = sceneNode.resolve((StaticAreaMesh) compiledAreas.get(key));
                // A live mesh that still matches is offered to the build for geometry reuse.
                if (oldMesh != null && oldMesh.matchesSnapshot(snap) && oldMesh.lastTouchStamp < 0L)
                    buildSnapshot.reuse = oldMesh;
                // Registered before submission so that the result handler can find its
                // PendingBuild.
                pendingBuilds.put(snap.key, pendingBuild);
                try {
                    workers.submit(diskKey, new FontSource(buildSnapshot, snap.signature, buildSnapshot, pendingBuild));
                    // Touch and queued marks apply only if the node was not replaced meanwhile;
                    // keepTouch, or an existing mesh, suppresses the touch.
                    if (areaMap.get(snap.key) == sceneNode) {
                        boolean hasMesh = sceneNode.resolve((StaticAreaMesh) compiledAreas.get(snap.key)) != null;
                        if (!keepTouch && !hasMesh)
                            sceneNode.touch();
                        sceneNode.markQueued(snap.count);
                    }
                    if (snap.dirty)
                        forcedRebuildCount++;
                    asyncQueuedCount++;
                    if (far)
                        farQueuedCount++;
                } catch (RejectedExecutionException e) {
                }
                return;
            }
            // Reached when another build for this key was registered, or capacity filled, between
            // the two locks.
            fullQueueCount++;
            if (!inline)
                enqueueKey(snap);
        }
    }

    /**
     * Adds the keys of all three LOD variants for the area at base plus offset.
     */
    public static void addAreaKeys(HashSet keys, int baseX, int baseY, int plane, int offsetX, int offsetY) {
        long areaX = offsetX + baseX;
        long areaY = offsetY + baseY;
        for (int i = 0; i < 3; i++) {
            keys.add(Long.valueOf(packKey(areaX, areaY, plane, planeOffsets[i])));
        }
    }

    /**
     * Ensures a node exists for each cacheable entry's area and feeds the entry to it;
     * sourceUpdateCount counts only updates the node reports as changes.
     */
    public static void markDirty(ArrayList sources) {
        if (sources.isEmpty())
            return;

        synchronized (lock) {
            for (int i = 0; i < sources.size(); i++) {
                TerrainRenderState source = (TerrainRenderState) sources.get(i);
                if (!isCacheable(source))
                    continue;

                long key = keyOf(source);
                SceneNode node = (SceneNode) areaMap.get(key);
                if (node == null) {
                    node = new SceneNode(key, source);
                    areaMap.put(key, node);
                }
                if (node.update(source))
                    sourceUpdateCount++;
            }
        }
    }

    /**
     * Returns Float.MAX_VALUE when the player position is unknown, which puts the area outside any
     * radius.
     */
    public static float distanceSqToPlayer(int x, int y) {
        return distanceSq(x, y, getPlayerBlockX(), getPlayerBlockY());
    }

    /**
     * Like markDirty, but filtered by keys: with allowCacheable true only listed areas are
     * updated, with false only unlisted ones.
     */
    public static void markDirtyKeys(ArrayList sources, HashSet keys, boolean allowCacheable) {
        if (sources.isEmpty() || keys == null || keys.isEmpty()) {
            return;
        }

        synchronized (lock) {
            for (int i = 0; i < sources.size(); i++) {
                TerrainRenderState source = (TerrainRenderState) sources.get(i);
                if (!isCacheable(source)) {
                    continue;
                }

                long key = keyOf(source);
                if (keys.contains(Long.valueOf(key)) != allowCacheable) {
                    continue;
                }

                SceneNode node = (SceneNode) areaMap.get(key);
                if (node == null) {
                    node = new SceneNode(key, source);
                    areaMap.put(key, node);
                }
                if (node.update(source)) {
                    sourceUpdateCount++;
                }
            }
        }
    }

    /**
     * Distance squared from the centre of the 8-tile area; area (40, 48) and player (50, 50) give
     * (-6)² + 2² = 40.
     */
    public static float distanceSq(int x, int y, int playerX, int playerY) {
        if (playerX == Integer.MIN_VALUE || playerY == Integer.MIN_VALUE)
            return Float.MAX_VALUE;
        float dx = x + 4.0F - playerX;
        float dy = y + 4.0F - playerY;
        return dy * dy + dx * dx;
    }

    /**
     * Returns false when the 8 by 8 area at x, y overlaps the half-open box. Otherwise it tests
     * whether the area's nearest edge lies within radius of the centre, using squared integers.
     */
    public static boolean overlapsBox(int x, int y, int minX, int minY, int maxX, int maxY, int centerX, int centerY, int radius) {
        if (x < maxX && x + 8 > minX && y < maxY && y + 8 > minY)
            return false;
        int dx = Math.max(0, Math.max(x - centerX, centerX - x - 7));
        int dy = Math.max(0, Math.max(y - centerY, centerY - y - 7));
        return dy * dy + dx * dx <= radius * radius;
    }

    /**
     * Area key layout: the low 16 bits of x in the low field, the low 16 bits of y shifted by 16,
     * plane at bit 32, LOD from bit 38. Plane 1 at LOD 4 adds (1 << 32) + (4 << 38).
     */
    public static long packKey(long x, long y, long plane, long lod) {
        return (lod << 38) + (x & 0xffffL) + ((y & 0xffffL) << 16) + (plane << 32);
    }

    /**
     * True for a local-space key, one with bit 48 set, that is not already in keys.
     */
    public static boolean allowSplitLod(long packed, HashSet keys) {
        return (0x1000000000000L & packed) != 0L && !keys.contains(packed);
    }

    /**
     * Area key of an entry from its world tile, render plane and source type.
     */
    public static long keyOf(TerrainRenderState state) {
        int x = worldX(state);
        int y = worldY(state);
        long key = packKey(x, y, planeOf(state), sourceType(state));
        // Local-space areas carry a flag bit and their 8-tile parity in the key.
        return state.localSpace ? key | 0x1000000000000L | (x >> 3 & 1L) << 45 | (y >> 3 & 1L) << 46 : key;
    }

    /**
     * The render plane overrides the plane unless it is Integer.MIN_VALUE; a null entry maps to
     * plane 0.
     */
    public static int planeOf(TerrainRenderState state) {
        if (state == null)
            return 0;
        int renderPlane = state.centerZ;
        return renderPlane == Integer.MIN_VALUE ? state.minZ : renderPlane;
    }

    /**
     * LOD 2 qualifies only on every tenth frame, so frame 37 fails and frame 40 passes; all other
     * LODs qualify every frame.
     */
    public static boolean isLodCadenceFrame(int lod) {
        int interval = lod == 2 ? 10 : 1;
        return interval <= 1 || GameClient.frameTick % interval == 0;
    }

    /**
     * Position and type signature. World x and y take 16 bits each, the plane 3 bits at 32, the
     * tag type 6 bits at 36 with 32 added for plain tiles, tag bits 42 to 47 stay in place, tag
     * bits 29 to 30 move to 52, and tag bits 50 and 61 to 63 are copied as they are.
     */
    public static long packedSignature(TerrainRenderState state) {
        if (state == null)
            return 0L;
        long tag = state.endTime;
        long x = worldX(state) & 0xffffL;
        long y = 0xffffL & worldY(state);
        long plane = state.minZ & 7L;
        int type = (int) (tag >> 36 & 0x1fL);
        return x + (y << 16) + (plane << 32) + (((isPlainTile(state, type) ? type + 32L : type) & 0x3fL) << 36)
                + ((tag >> 42 & 0x3fL) << 42) + ((tag >> 29 & 3L) << 52) + (tag & 0xe004000000000000L);
    }

    /**
     * Keeps the upper 32 bits of the signature and replaces the lower half with the tile's offset
     * inside its aligned area, so world x 45 in an area aligned at 40 gives local 5.
     */
    public static long tileKey(TerrainRenderState state) {
        int baseX = alignedX(state);
        int baseY = alignedY(state);
        long localX = worldX(state) - baseX;
        long localY = worldY(state) - baseY;
        return (packedSignature(state) >> 32 << 32) + localX + (localY << 16);
    }

    /**
     * Maps tag bits 29 to 30, found at bits 52 to 55 of the signature, to a LOD: value 2 on a
     * plain tile gives 2, value 3 gives 4, anything else gives 1.
     */
    public static int sourceType(TerrainRenderState state) {
        long signature = packedSignature(state);
        long kind = signature >> 52 & 0xfL;
        if ((signature >> 36 & 0x3fL) >= 32L && kind == 2L)
            return 2;
        return kind == 3L ? 4 : 1;
    }

    /**
     * Bumps the volatile rebuild version; callers do this whenever the set of areas or meshes
     * changes.
     */
    public static void markChanged() {
        rebuildVersion++;
    }

    /**
     * A view radius of 200 gives round(25) + 15 = 40, within the 20 to 60 clamp, then round(10) +
     * 30 = 40. Results range from 35 to 45.
     */
    public static float farLod2Distance() {
        float f = Math.round(GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.125F) + 15.0F;

        f = (f < 20.0F) ? 20.0F : ((f > 60.0F) ? 60.0F : f);

        return Math.round(Math.round(f) * 0.25F) + 30.0F;
    }

    public static int cacheCount() {
        synchronized (lock) {
            return compiledAreas.size;
        }
    }

    /**
     * Straight-line distance to the player with fixed offsets applied to the area corner;
     * Float.MAX_VALUE when the player is unknown.
     */
    public static float distanceToPlayer(int x, int y) {
        int playerX = getPlayerBlockX();
        int playerY = getPlayerBlockY();
        if (playerX != Integer.MIN_VALUE && playerY != Integer.MIN_VALUE) {
            float dx = x + 5.08668F - playerX;
            float dy = y + 6.3302402F - playerY;
            return (float) Math.sqrt(dy * dy + dx * dx);
        }
        return Float.MAX_VALUE;
    }

    /**
     * Collects the worker disk keys of all pending builds and empties pendingBuilds; callers hold
     * lock and cancel the keys afterwards.
     */
    public static ArrayList drainPendingKeys() {
        LongMap pending = pendingBuilds;
        ArrayList keys = new ArrayList<>(pending.size);

        LongMap.Values iterator = new LongMap.Values(pending);
        while (iterator.hasNext()) {
            PendingBuild request = (PendingBuild) iterator.next();
            if (request != null) {
                keys.add(Long.valueOf(request.diskKey));
            }
        }

        pending.clear();

        return keys;
    }

    /**
     * Maps radius to a factor between 8 and 16; invalid radii count as 512. For example, 768 gives
     * 1.5 × 8 = 12, and 2048 is capped at 16.
     */
    public static float clampedScale(float radius) {
        float safeRadius = Float.isFinite(radius) && radius > 0.0F ? radius : 512.0F;
        float zoom = Math.max(1.0F, Math.min(2.0F, safeRadius / 512.0F));
        return zoom * 8.0F;
    }

    /**
     * Snapshots the tracked areas in range. With keys null, every non-local area is taken; with
     * keys given, only those, plus emptied listed areas that still have a mesh to fade.
     */
    public static HashMap collectBuckets(boolean reuseCached, HashSet keys) {
        HashMap buckets = new HashMap<>();
        // A given but empty key set selects nothing.
        if (keys != null && keys.isEmpty()) {
            return buckets;
        }
        // A view radius of 200 gives round(120) + 32 = 152, compared as 23104 squared.
        float radius = Math.round(GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.5F + 4.0F + 16.0F) + 32.0F;
        float radiusSq = radius * radius;
        synchronized (lock) {
            LongMap.Entries it = new LongMap.Entries(areaMap);
            while (it.hasNext()) {
                SceneNode node = (SceneNode) ((LongMap.Entry) it.next()).value;
                if (node == null || (keys == null ? (node.key & 0x1000000000000L) != 0L : !keys.contains(Long.valueOf(node.key)))) {
                    continue;
                }
                // An emptied area with a live mesh is kept so that it can fade out.
                boolean keepEmpty = node.sources.isEmpty() && keys != null && node.resolve((StaticAreaMesh) compiledAreas.get(node.key)) != null;
                if (node.sources.isEmpty() && !keepEmpty) {
                    continue;
                }
                AreaSnapshot snapshot = new AreaSnapshot(node, reuseCached);
                if (snapshot.distanceSq > radiusSq) {
                    continue;
                }
                // A snapshot not filled from the node's cache is filled from cells with a model
                // that has vertices and faces.
                if (!keepEmpty && !snapshot.prefilled) {
                    for (int i = 0; i < node.sources.size(); i++) {
                        AreaCell cell = (AreaCell) node.sources.get(i);
                        if (cell != null) {
                            ModelData model = cell.model;
                            if (model != null && model.vertexCount > 0 && model.triangleCount > 0) {
                                snapshot.addSource(cell);
                            }
                        }
                    }
                }
                int count = snapshot.count;
                if (count <= 0 && !keepEmpty) {
                    continue;
                }
                snapshot.dirty = node.isDirty(count);
                Generation atlas = TerrainAtlas.wallFirstAtlas;
                // The fresh snapshot is cached on the node only if it covers every cell and
                // matches the current detail mode, atlas generation and atlas version.
                if (reuseCached && !snapshot.prefilled && node.cachedSnapshot != null && snapshot.count == node.sources.size() && snapshot.highDetail == TextureRaster.highDetail && snapshot.generation == atlas.generation.get()
                        && snapshot.version == atlas.revision) {
                    node.cachedSnapshot = snapshot;
                }
                buckets.put(snapshot.key, snapshot);
            }
        }
        return buckets;
    }

    /**
     * Queues the area for a later rebuild at most once.
     */
    public static void enqueueKey(AreaSnapshot snap) {
        synchronized (lock) {
            if (!rebuildQueue.contains(Long.valueOf(snap.key)))
                rebuildQueue.add(Long.valueOf(snap.key));
        }
    }

    /**
     * Runs one housekeeping step. A pending clear retires every mesh, cancels all builds and
     * empties both maps. Otherwise it frees retired meshes, and every 500 ms evicts areas and
     * meshes beyond the keep radius.
     */
    public static void maintain() {
        // The request is consumed before the clear, so the clear runs once per request.
        boolean clear = clearPending;
        int retired = 0;
        if (clear) {
            String reason = clearReason;
            clearPending = false;
            clearReason = null;
            int inFlight;
            ArrayList staleHandles;
            synchronized (lock) {
                inFlight = pendingBuilds.size;
                staleHandles = drainPendingKeys();
                touchedKeys.clear();
                // Both installed meshes and nodes' previous meshes are retired, not freed, because
                // they may still be drawing.
                LongMap.Values meshes = new LongMap.Values(compiledAreas);
                while (meshes.hasNext()) {
                    if (retire((StaticAreaMesh) meshes.next())) {
                        retired++;
                    }
                }
                LongMap.Values nodes = new LongMap.Values(areaMap);
                while (nodes.hasNext()) {
                    SceneNode node = (SceneNode) nodes.next();
                    if (node != null && retire(node.previousMesh)) {
                        retired++;
                    }
                }
                compiledAreas.clear();
                areaMap.clear();
                cachedTerrainRef = null;
                markChanged();
                releaseRetired();
            }
            // Jobs are cancelled after lock is released.
            releaseKeys(staleHandles);
            lastEvictCheckMillis = System.currentTimeMillis();
            System.out.println("[StaticAreaMesh] clear reason=" + reason + " retired=" + retired + " pending=" + inFlight);
            return;
        }
        synchronized (lock) {
            releaseRetired();
        }
        // While the clock is frozen, eviction is postponed and its timer restarts.
        if (TerrainRenderer.isFrameLocked()) {
            lastEvictCheckMillis = System.currentTimeMillis();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastEvictCheckMillis >= 500L) {
            lastEvictCheckMillis = now;
            float radius = Math.round(GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.5F + 4.0F + 16.0F) + 32.0F;
            float radiusSq = radius * radius;
            int evictedAreas;
            synchronized (lock) {
                LongMap.Entries areas = new LongMap.Entries(areaMap);
                evictedAreas = 0;
                while (areas.hasNext()) {
                    SceneNode node = (SceneNode) ((LongMap.Entry) areas.next()).value;
                    // Null nodes and nodes beyond the radius are removed; the node's previous mesh
                    // is retired first.
                    if (node != null && !(node.distanceSq() > radiusSq)) {
                        continue;
                    }
                    if (node != null && retire(node.previousMesh)) {
                        retired++;
                    }
                    areas.remove();
                    evictedAreas++;
                    markChanged();
                }
                // Installed meshes are evicted by their own origin, whether or not their node
                // remains.
                LongMap.Entries meshes = new LongMap.Entries(compiledAreas);
                while (meshes.hasNext()) {
                    StaticAreaMesh mesh = (StaticAreaMesh) ((LongMap.Entry) meshes.next()).value;
                    if (mesh == null) {
                        meshes.remove();
                        continue;
                    }
                    if (distanceSqToPlayer(mesh.originX, mesh.originY) > radiusSq) {
                        if (retire(mesh)) {
                            retired++;
                        }
                        meshes.remove();
                        markChanged();
                    }
                }
                releaseRetired();
            }
            // The eviction line is printed at most once every five seconds.
            if ((retired > 0 || evictedAreas > 0) && now - lastEvictLogMillis >= 5000L) {
                lastEvictLogMillis = now;
                System.out.println("[StaticAreaMesh] evict meshes=" + retired + " activeAreas=" + evictedAreas + " remaining=" + cacheCount() + " force=false");
            }
        }
    }

    /**
     * Frees a retired mesh's TerrainMesh only when its stamp is at or below retireThreshold and it
     * is no longer the installed mesh, the node's previous mesh, the fading entry's mesh, or in
     * the last side-pass list. Callers hold lock.
     */
    public static void releaseRetired() {
        Iterator iterator = retiredAreas.iterator();
        next:
        while (iterator.hasNext()) {
            StaticAreaMesh retired = (StaticAreaMesh) iterator.next();
            // Entries with nothing left to free are dropped at once.
            if (retired == null || retired.mesh == null) {
                iterator.remove();
                continue;
            }
            if (retired.lastTouchStamp <= retireThreshold && compiledAreas.get(retired.areaKey) != retired) {
                // Meshes still referenced by their area or by a fading entry are kept.
                SceneNode node = (SceneNode) areaMap.get(retired.areaKey);
                if (node != null) {
                    if (node.previousMesh == retired) {
                        continue;
                    }
                    TerrainRenderState fading = node.fadeEntry;
                    if (fading != null && fading.batch == retired) {
                        continue;
                    }
                }
                ArrayList deferred = lastDeferredList;
                for (int i = 0; i < deferred.size(); i++) {
                    TerrainRenderState entry = (TerrainRenderState) deferred.get(i);
                    if (entry != null && entry.batch == retired) {
                        continue next;
                    }
                }
                // The mesh is freed and the entry removed together, so no mesh is freed twice.
                TerrainAtlas.releaseVertexBuffer(retired.mesh);
                iterator.remove();
            }
        }
    }

    /**
     * Null cells and cells without frozen geometry count as ready.
     */
    public static boolean allReady(AreaCell[] cells) {
        for (AreaCell cell : cells) {
            if (cell != null) {
                FrozenStaticGeometry frozen = cell.geometry;
                if (frozen != null && !frozen.isValid())
                    return false;
            }
        }
        return true;
    }

    /**
     * Serialises a build snapshot to bytes, header first, then one record per cell in array order.
     * Returns null if any cell is null or its model has dynamic geometry, skin groups, priorities
     * or texture mapping.
     */
    public static byte[] serializeGeometry(BuildSnapshot snapshot) {
        AreaCell[] cells = snapshot.sources;
        for (AreaCell cell : cells) {
            if (cell == null)
                return null;
            ModelData model = cell.model;
            if (model == null || model.dynamicGeometry || model.faceGroupIndex != null || model.hasPriorities() || model.hasTextureMapping())
                return null;
        }
        SessionStore stream = new SessionStore(6);
        stream.writeLong(snapshot.key);
        stream.writeInt(snapshot.originX);
        stream.writeInt(snapshot.originY);
        stream.writeInt(snapshot.plane);
        stream.writeInt(snapshot.lod);
        boolean highDetail = snapshot.highDetail;
        stream.writeInt(highDetail ? 1 : 0);
        stream.writeInt(snapshot.lit ? 1 : 0);
        stream.writeInt(snapshot.lightLevel);
        // Floats are written as raw int bits, so the exact values survive.
        stream.writeInt(Float.floatToRawIntBits(snapshot.lightIntensity));
        stream.writeInt(snapshot.shadowed ? 1 : 0);
        stream.writeInt(Float.floatToRawIntBits(snapshot.fogDistance));
        stream.writeInt(snapshot.fogColor);
        stream.writeInt(Float.floatToRawIntBits(snapshot.brightness));
        for (AreaCell cell : cells) {
            stream.writeLong(cell.key);
            stream.writeInt(cell.index);
            stream.writeInt(cell.fineX);
            stream.writeInt(cell.gridHeight);
            stream.writeInt(cell.fineY);
            int flags = cell.stateFlags;
            stream.writeInt(flags);
            // The low 11 bits of flags index the material tables, so flags 0x1805 use material 5.
            int material = flags & 0x7ff;
            stream.writeInt(TextureRaster.materialColors[material]);
            stream.writeInt(TextureRaster.materialTextures[material]);
            FrozenStaticGeometry frozen = cell.geometry;
            // Frozen geometry is written in preference to the live model.
            if (frozen != null) {
                frozen.write(stream, highDetail);
            } else {
                TerrainMeshBuilder.writeTerrain(stream, cell.model, highDetail);
            }
        }
        return stream.toByteArray();
    }

    /**
     * Applies a finished build to its area. It may reuse the old mesh's geometry or upload new
     * vertices and install a fresh mesh. Returns false, after invalidating the node, whenever the
     * result is empty, partial, outdated or unusable.
     */
    public static boolean installResult(PendingBuild request, WidgetSlot result) {
        SceneNode node = (SceneNode) areaMap.get(result.key);
        // A result whose node was removed or replaced since submission is dropped.
        if (node == null || node != request.node) {
            orphanDroppedCount++;
            return false;
        }
        int expected = result.sourceCount;
        int built = result.builtSourceCount;
        // Empty means no sources, nothing built, or vertices with neither vertex data nor a
        // reusable mesh.
        if (expected <= 0 || built <= 0 || !(result.vertexCount <= 0 || result.vertexData != null || result.reusedMesh != null)) {
            node.invalidate();
            asyncEmptyCount++;
            return false;
        }
        // A partial build counts its missing sources; 12 expected and 10 built add 2.
        if (built != expected) {
            node.invalidate();
            partialSourceMissCount = result.sourceCount - result.builtSourceCount + partialSourceMissCount;
            return false;
        }
        // The result must match the current detail mode and atlas generation, its readiness must
        // be current, and all frozen cells must be ready.
        if (result.highDetail == TextureRaster.highDetail && result.atlasGeneration == TerrainAtlas.wallFirstAtlas.generation.get() && result.readiness.isCurrent() && allReady(result.sources)) {
            // Per-cell material signatures are summed, so cell order does not matter. A mismatch
            // means materials changed during the build.
            long signature = 0L;
            for (AreaCell cell : result.sources) {
                signature += materialSignature(cell.model, result.highDetail);
            }
            if (signature == result.materialSignature) {
                AreaSnapshot snapshot = new AreaSnapshot(node, true);
                if (!snapshot.prefilled) {
                    for (int i = 0; i < node.sources.size(); i++) {
                        AreaCell cell = (AreaCell) node.sources.get(i);
                        if (cell != null) {
                            ModelData model = cell.model;
                            if (model != null && model.vertexCount > 0 && model.triangleCount > 0) {
                                snapshot.addSource(cell);
                            }
                        }
                    }
                }
                // The area is resnapshotted now. If its sources moved on, every built cell must
                // still exist under its tile key with the same hash.
                boolean sameSources = snapshot.count == result.sourceCount && snapshot.signature == result.signature;
                if (!sameSources) {
                    for (AreaCell cell : result.sources) {
                        AreaCell current = (AreaCell) node.sourceMap.get(cell.tileKey);
                        if (current == null || current.key != cell.key) {
                            node.invalidate();
                            return false;
                        }
                    }
                }
                StaticAreaMesh reused = result.reusedMesh;
                // Reuse needs the node's usable cells to line up one to one, in order, with the
                // built cells. The old mesh must be live, still resolved for the key, and clean.
                if (reused != null) {
                    if (sameSources) {
                        // The old mesh's geometry is reused when the built sources line up one to one.
                        Iterator iterator = node.sources.iterator();
                        int matched = 0;
                        boolean aligned = true;
                        while (iterator.hasNext()) {
                            AreaCell cell = (AreaCell) iterator.next();
                            if (cell == null) {
                                continue;
                            }
                            ModelData model = cell.model;
                            if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) {
                                continue;
                            }
                            AreaCell[] builtCells = result.sources;
                            if (matched >= builtCells.length) {
                                aligned = false;
                                break;
                            }
                            AreaCell builtCell = builtCells[matched];
                            if (builtCell.model == model && builtCell.tileKey == cell.tileKey && builtCell.key == cell.key) {
                                matched++;
                                continue;
                            }
                            aligned = false;
                            break;
                        }
                        if (aligned && matched == result.sources.length && reused.lastTouchStamp < 0L && node.resolve((StaticAreaMesh) compiledAreas.get(result.key)) == reused && !reused.geometryDirty
                                && !reused.bufferDirty) {
                            reused.sources = result.sources;
                            reused.visibleSnapshot = false;
                            reused.cachedKey = Integer.MIN_VALUE;
                            node.markQueued(result.sourceCount);
                            touchedKeys.add(result.key);
                            long reusedCount = reusedGeometryCount + 1L;
                            reusedGeometryCount = reusedCount;
                            if (reusedCount <= 4L || reusedCount % 64L == 0L) {
                                System.out.println("[StaticAreaMesh] geometryReused total=" + reusedGeometryCount + " sources=" + result.sourceCount + " vertices=" + result.vertexCount);
                            }
                            return true;
                        }
                    }
                    // A reuse result that cannot be applied is discarded and the node invalidated.
                    node.invalidate();
                    return false;
                }
                // A result for sources that have since changed is still installed, but the node is
                // invalidated.
                if (!sameSources) {
                    node.invalidate();
                }
                // A failed upload frees any partly allocated mesh and counts as a failure.
                TerrainMesh uploaded = null;
                try {
                    int vertices = result.vertexCount;
                    if (vertices > 0) {
                        uploaded = TerrainAtlas.allocVertexBuffer(vertices, true);
                        uploaded.uploadVertices(result.vertexData);
                        uploaded.pendingUpload = false;
                    }
                } catch (RuntimeException e) {
                    if (uploaded != null) {
                        TerrainAtlas.releaseVertexBuffer(uploaded);
                    }
                    node.invalidate();
                    asyncFailedCount++;
                    System.err.println("[StaticAreaMesh] upload failed key=" + result.key + ": " + e);
                    return false;
                }
                // Both the installed mesh and the node's previous mesh are retired; the identity
                // check keeps one mesh from being retired twice.
                StaticAreaMesh current = (StaticAreaMesh) compiledAreas.get(result.key);
                StaticAreaMesh previous = node.previousMesh;
                retire(current);
                if (previous != current) {
                    retire(previous);
                }
                StaticAreaMesh installed = new StaticAreaMesh(result, uploaded);
                compiledAreas.put(result.key, installed);
                node.install(installed);
                if (!sameSources) {
                    resnapshotInstalledCount++;
                }
                touchedKeys.add(result.key);
                markChanged();
                asyncInstalledCount++;
                return true;
            }
        }
        // Reached when the detail, atlas or readiness checks fail, or the material signature
        // differs.
        node.invalidate();
        asyncFailedCount++;
        return false;
    }

    /**
     * Copies the set into an array in iteration order and trims it if the iterator yields fewer
     * ids than size.
     */
    public static int[] toIntArray(IntSet collector) {
        int size = collector.size;
        if (size == 0) {
            return new int[0];
        }

        int[] ids = new int[size];
        IntSet.IntSetIterator iterator = new IntSet.IntSetIterator(collector);
        int index = 0;
        while (iterator.hasNext) {
            ids[index] = iterator.next();
            index++;
        }
        if (index == size) {
            return ids;
        }
        int[] trimmed = new int[index];
        System.arraycopy(ids, 0, trimmed, 0, index);
        return trimmed;
    }

    /**
     * Tag types 4 to 8 and 22.
     */
    public static boolean isFarLodType(int kind) {
        return kind == 22 || kind >= 4 && kind <= 8;
    }

    /**
     * Brings the vertex buffer up to date before drawing and returns the mesh, which may be null.
     * It applies hidden slots once after each change and repairs vertices whose atlas layers
     * changed version.
     */
    public final TerrainMesh refreshMesh() {
        // Double-checked: the flag is tested again under lock so only one thread rewrites the
        // buffer.
        if (layersChanged && mesh != null) {
            synchronized (lock) {
                if (layersChanged) {
                    // Vertices of hidden layers are collapsed and made transparent.
                    ByteBuffer buffer = mesh.vertexBytes(true);
                    // Vertices are 48 bytes; the float at byte 44 is tested against hiddenLayers,
                    // then the floats at bytes 0, 4 and 8 and the byte at 15 are zeroed.
                    for (int offset = 0; offset < buffer.limit(); offset += 48) {
                        int componentId = (int) buffer.getFloat(offset + 44);
                        if (hiddenLayers.contains(componentId)) {
                            buffer.putFloat(offset, 0.0F);
                            buffer.putFloat(offset + 4, 0.0F);
                            buffer.putFloat(offset + 8, 0.0F);
                            buffer.put(offset + 15, (byte) 0);
                        }
                    }
                    layersChanged = false;
                }
            }
        }

        if (mesh != null) {
            Generation terrainAtlas = TerrainAtlas.wallFirstAtlas;
            int currentVersion = terrainAtlas.revision;
            if (lastVersion != currentVersion) {
                lastVersion = currentVersion;
                IntSet invalidIds = null;

                for (int i = 0; i < layerIds.length; i++) {
                    int cached = layerVersions[i];
                    // A version already set to 0 is skipped, so each changed layer is handled
                    // once. The ids of changed layers are collected here.
                    if (cached > 0 && terrainAtlas.versionOf(layerIds[i]) != cached) {
                        if (invalidIds == null) {
                            invalidIds = new IntSet();
                        }
                        invalidIds.add(layerIds[i]);
                        layerVersions[i] = 0;
                    }
                }

                if (invalidIds != null) {
                    // Any vertex whose float at byte 36 equals a collected value has that float
                    // zeroed.
                    ByteBuffer buffer = mesh.vertexBytes(true);
                    for (int offset = 36; offset < buffer.limit(); offset += 48) {
                        if (invalidIds.contains((int) buffer.getFloat(offset))) {
                            buffer.putFloat(offset, 0.0F);
                        }
                    }
                    // Marking the geometry dirty makes matchesSnapshot fail, so the area is
                    // rebuilt.
                    geometryDirty = true;
                    retainedRepairCount++;
                    lastRepairReason = "origin=(" + originX + "," + originY + ") plane=" + plane + " layers=" + invalidIds;
                    logStats();
                }
            }
        }

        return mesh;
    }

    /**
     * Offsets outside 0 to 3 return -1.
     */
    public final int getPlane(int offset) {
        switch (offset) {
            case 0:
                return planeIndex0;
            case 1:
                return planeIndex1;
            case 2:
                return planeIndex2;
            case 3:
                return planeIndex3;
        }
        return -1;
    }

    /**
     * Hides every cell of the given object at the given tile and plane. Their indices go into a
     * new hiddenLayers set, which is published only if something was added; refreshMesh then
     * rewrites the buffer.
     */
    public final void invalidateSlots(int tileX, int tileY, int plane, int objectId) {
        AreaCell[] cells = this.sources;
        IntSet newHidden = null;
        for (AreaCell entry : cells) {
            if (entry != null && entry.worldX == tileX && entry.worldY == tileY && entry.minZ == plane && entry.customId == objectId) {
                IntSet hidden = this.hiddenLayers;
                if (hidden == null || !hidden.contains(entry.index)) {
                    if (newHidden == null) {
                        // The current set is copied rather than edited, so concurrent readers
                        // never see a half-updated set.
                        newHidden = this.hiddenLayers == null ? new IntSet() : new IntSet(this.hiddenLayers);
                    }
                    newHidden.add(entry.index);
                }
            }
        }

        if (newHidden != null) {
            this.hiddenLayers = newHidden;
            bufferDirty = true;
            layersChanged = true;
        }
    }

    /**
     * Passes every cell that has a model and is not hidden to the visitor, in array order.
     */
    public final void emitSources(SourceVisitor emitter) {
        AreaCell[] cells = this.sources;
        if (cells == null || cells.length == 0)
            return;

        for (int i = 0; i < this.sources.length; i++) {
            AreaCell entry = this.sources[i];
            if (entry == null || entry.model == null) {
                continue;
            }
            IntSet ids = this.hiddenLayers;
            if (ids != null && ids.contains(entry.index)) {
                continue;
            }
            emitter.visit(entry.index, entry.fineX, entry.fineY, entry.stateFlags, entry.customId, entry.worldX, entry.worldY, entry.minZ, entry.type, entry.rotation, entry.variant);
        }
    }

    /**
     * True when the mesh is not dirty, was fully built, and has the snapshot's source count and
     * signature.
     */
    public final boolean matchesSnapshot(AreaSnapshot snapshot) {
        if (!geometryDirty && !bufferDirty) {
            int sources = this.sourceCount;
            if (sources == snapshot.count && builtSourceCount == sources && signature == snapshot.signature) {
                return true;
            }
        }
        return false;
    }
}
