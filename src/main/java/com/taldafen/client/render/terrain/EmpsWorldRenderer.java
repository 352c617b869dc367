/*
 * Gathers the world models reported by the scene pass into WorldTransform records, publishes them
 * as volatile snapshots, and draws those snapshots with a GL shader. A collection cycle runs in a
 * fixed order. First beginFrameCollection. Then any number of recordVisibleModel,
 * markTraversedTile and markStaticAreaVisible calls, optionally bracketed by the area-parent and
 * dynamic-frame markers. Last, publishCollectedTransforms, which merges the frame's transforms
 * with a per-chunk cache of static ones, packs them through StaticAreaMesh, and derives a
 * water-reflection subset and four shadow-cascade lists. publishTransforms instead walks every
 * ground tile directly and publishes in one step. render, renderForWaterPass and renderShadowDepth
 * read only the published fields and route each transform to a baked-animation, transient,
 * static-area or cached mesh, while resolveAlpha advances per-key fade state under the class lock.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.LongArray;
import com.badlogic.gdx.utils.LongMap;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.Animable;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.model.object.GroundDecoration;
import com.taldafen.client.model.object.GroundItem;
import com.taldafen.client.model.object.SolidObject;
import com.taldafen.client.model.object.WallObject;
import com.taldafen.client.model.object.WallObjectDecoration;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.terrain.anim.BakedAnimationCache;
import com.taldafen.client.render.terrain.anim.BakedFrame;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;

/**
 * Collects the visible world models of each frame into {@link WorldTransform}s and draws them
 * through cached, static-area, transient or baked-animation meshes, together with the
 * shadow-cascade and water-reflection subsets of the published set.
 */
public final class EmpsWorldRenderer {

    /**
     * Created lazily by render or renderForWaterPass on first use and reused afterwards; each draw
     * call still checks ensureCompiled before binding it.
     */
    private static GameRenderShader shader;
    /**
     * Diagnostic budget for render: a DRAW line is printed on the first three ticks and on every
     * hundredth tick after that, with at most 20 lines over the whole run.
     */
    private static int diagFrames = 0;
    private static int tick;
    /**
     * Wall-clock time of the last slow-draw log line, read and written only by shouldLogSlowDraw
     * to throttle it.
     */
    private static long lastSlowDrawProfileMs = 0L;
    /**
     * Indexed by ObjectManager.getObjectType(uid): types 0-3 map to class 0, 4-8 to class 1, 9-21
     * to class 2 and 22 to class 3; empsRenderTypeClass returns 4 for any type outside the table.
     * Classes 0 and 2 get the 24-tile proximity reach in the water and shadow stamping, every
     * other class gets 8 tiles.
     */
    private static final int[] EMPS_RENDER_TYPE_CLASS = {
        0, 0, 0, 0,
        1, 1, 1, 1, 1,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        3
    };
    private static final int WATER_PRIORITY_NO_TILE = Integer.MIN_VALUE;
    /**
     * A transform whose resolved alpha is at or below 0.75 is kept out of the water-priority list,
     * and also out of the shadow lists when gatesShadowByAlpha agrees.
     */
    private static final float EMPS_ALPHA_SHADOW_GATE = 0.75f;

    /**
     * Enabled unless the system property is the string "false" in any letter case; an absent
     * property makes equalsIgnoreCase see null and return false, so baked animation stays on.
     */
    private static boolean bakedAnimationEnabled = !"false".equalsIgnoreCase(System.getProperty("obmedex.bakedAnim"));
    /**
     * Set once render has called BakedAnimationCache.init, so init runs on the first rendered
     * frame with baked animation enabled and never again.
     */
    private static boolean bakedAnimationInit;

    private EmpsWorldRenderer() {}

    // --- the stable published transform set (drawn every render frame) ---
    private static volatile ArrayList<WorldTransform> published = new ArrayList<>();
    /**
     * Subset of published that passed isWaterPriorityTransform at publish time; renderForWaterPass
     * reads it instead of the full list.
     */
    private static volatile ArrayList<WorldTransform> publishedWaterPriority = new ArrayList<>();
    /**
     * One list per cascade index 0-3; a transform appears in every cascade whose bit is set in its
     * shadowCascadeMask, which stampEmpsShadowLayers limits to at most three cascades.
     */
    private static volatile ArrayList<WorldTransform>[] publishedShadowLayers = newShadowLayers();
    /**
     * Sizes of publishedShadowLayers kept as a separate array so shadowLayerCount and the count
     * strings can be read without touching the lists.
     */
    private static volatile int[] publishedShadowLayerCounts = new int[4];
    /**
     * Per-cascade split of the shadow lists into static area meshes here and all other transforms
     * in the next field, both filled by buildShadowLayers.
     */
    private static volatile int[] publishedShadowAreaLayerCounts = new int[4];
    private static volatile int[] publishedShadowOtherLayerCounts = new int[4];
    /**
     * Sorted, distinct texture ids that render packs into the shared atlas before drawing; an
     * empty array means render skips the pre-draw atlas check.
     */
    private static volatile int[] publishedTexIds = new int[0];
    /**
     * Unpacked static transforms of the visible chunks from the last static refresh, ordered by
     * ascending chunk key; non-refresh publishes reuse them to requeue areas and to repack when
     * the area cache revision changes.
     */
    private static volatile ArrayList<WorldTransform> cachedStaticRawTransforms = new ArrayList<>();
    /**
     * Chunk key to static transforms, carried across frames so a chunk that is neither rebuilt nor
     * source-refreshed keeps the transforms it was first filled with.
     */
    private static volatile HashMap<Long, ArrayList<WorldTransform>> cachedStaticRawChunks = new HashMap<>();
    /**
     * Output of StaticAreaMesh.packForPublish for the visible areas; it forms the head of every
     * published list, with dynamic transforms appended after it.
     */
    private static volatile ArrayList<WorldTransform> cachedStaticTransforms = new ArrayList<>();
    private static volatile HashSet<Long> cachedStaticVisibleChunkKeys = new HashSet<>();
    private static volatile HashSet<Long> cachedStaticVisibleAreaKeys = new HashSet<>();
    /**
     * Texture ids gathered on the last static refresh; later non-refresh publishes merge this
     * frame's ids into them so atlas entries for cached static models are not dropped.
     */
    private static volatile int[] cachedStaticTexIds = new int[0];
    /**
     * StaticAreaMesh revision seen at the last pack; a non-refresh publish repacks the cached raw
     * transforms as soon as the live revision differs.
     */
    private static volatile int cachedStaticAreaRevision = StaticAreaMesh.cacheRevision();
    /**
     * The lastCollect fields are copies of the per-frame counters, written once per publish and
     * volatile so the getters can read them from another thread while the next frame is
     * collecting.
     */
    private static volatile long lastCollectTransientBuildNanos = 0L;
    private static volatile int lastCollectTransientCount = 0;
    private static volatile long lastCollectTransientVerts = 0L;
    private static volatile long lastCollectTransientMaxNanos = 0L;
    private static volatile int lastCollectTransientMaxVerts = 0;
    private static volatile int lastCollectBakedOnlyCount = 0;
    private static volatile long lastCollectBakedOnlyVerts = 0L;
    private static volatile int lastCollectLocalPlayerFallbackCount = 0;
    private static volatile int lastCollectRecordCalls = 0;
    private static volatile int lastCollectStaticCount = 0;
    private static volatile int lastCollectAnimatedCount = 0;
    private static volatile int lastCollectDuplicateCount = 0;
    private static volatile int lastCollectLegacyRejectCount = 0;
    private static volatile int lastCollectLegacyRejectNearCount = 0;
    private static volatile int lastCollectLegacyRejectRightCount = 0;
    private static volatile int lastCollectLegacyRejectLeftCount = 0;
    private static volatile int lastCollectLegacyRejectTopCount = 0;
    private static volatile int lastCollectLegacyRejectBottomCount = 0;
    private static volatile int lastCollectSupplementWallCandidates = 0;
    private static volatile int lastCollectSupplementWallAdded = 0;
    private static volatile int lastCollectSupplementWallDuplicate = 0;
    private static volatile int lastCollectSupplementWallSkippedRendered = 0;
    private static volatile int lastCollectSupplementWallFailed = 0;
    private static volatile int lastCollectTransformCount = 0;
    private static volatile boolean lastCollectStaticRefresh = false;
    private static volatile boolean lastCollectStaticSourceRefresh = false;
    private static volatile int lastCollectStaticVisibleAreaCount = 0;
    private static volatile int lastCollectStaticCacheCount = 0;
    private static volatile int lastCollectStaticVisibleChunkCount = 0;
    private static volatile int lastCollectStaticRawChunkCount = 0;
    private static volatile int lastCollectDynamicFrameCount = 0;
    private static volatile int lastWaterPriorityCount = 0;
    private static volatile int lastWaterPrioritySourceCount = 0;
    private static volatile int lastWaterPriorityCandidateCount = 0;
    private static volatile long lastCollectPublishSupplementNanos = 0L;
    private static volatile long lastCollectPublishCopyNanos = 0L;
    /**
     * Always returns exactly four empty lists with room for 128 each, independent of how many
     * cascades ShadowMap reports.
     */
    private static ArrayList<WorldTransform>[] newShadowLayers() {
        ArrayList<WorldTransform>[] layers = new ArrayList[4];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new ArrayList<>(128);
        }
        return layers;
    }

    /**
     * Null-safe sizes of the layer lists; the result always has four entries and a missing layer
     * counts as 0.
     */
    private static int[] shadowLayerCounts(ArrayList<WorldTransform>[] layers) {
        int[] counts = new int[4];
        if (layers == null) return counts;
        for (int i = 0; i < counts.length && i < layers.length; i++) {
            ArrayList<WorldTransform> layer = layers[i];
            counts[i] = layer == null ? 0 : layer.size();
        }
        return counts;
    }

    // Reused matrix scratch (render thread only).
    private static final Matrix4 view = new Matrix4();
    private static final Matrix4 proj = new Matrix4();
    /**
     * Model-matrix scratch filled by buildModelMatrix immediately before each setMvp call; every
     * draw helper shares it, so draws must not interleave across threads.
     */
    private static final Matrix4 model = new Matrix4();
    /**
     * Identity passed as the view matrix by the shadow and water passes, so the combined light or
     * camera matrix they receive acts as the whole projection.
     */
    private static final Matrix4 ident = new Matrix4();
    // --- per-frame collection buffers (filled during collection, then published) ---
    private static final ArrayList<WorldTransform> collecting = new ArrayList<>(2048);
    private static final HashSet<Long> collectingSeenUids = new HashSet<>();
    /**
     * Dedup key to the first transform recorded under it this frame; a later record with the same
     * key merges into that transform instead of adding a new one.
     */
    private static final HashMap<Long, WorldTransform> collectingByUid = new HashMap<>();
    /**
     * Texture ids referenced by the models recorded this frame, including those found while
     * building transient vertices and queueing static areas.
     */
    private static final IntSet collectingTexIds = new IntSet();
    /**
     * tileKey values of tiles the draw pass reached; supplementSceneWalls skips walls on these
     * tiles.
     */
    private static final IntSet collectingTraversedTileKeys = new IntSet();
    /**
     * Static chunks seen by markStaticAreaVisible this frame; at a refresh publish they decide
     * which cached chunks are flattened into the static list.
     */
    private static final HashSet<Long> collectingStaticVisibleChunkKeys = new HashSet<>();
    /**
     * Chunks opened with beginStaticAreaParent this frame; publish discards their cached
     * transforms, and when non-empty the wall supplement only scans tiles inside them.
     */
    private static final HashSet<Long> collectingStaticRebuiltChunkKeys = new HashSet<>();
    /**
     * Area keys from StaticAreaMesh.addAreaKeysForLocalTile, handed to the area queue and pack
     * steps at a refresh publish.
     */
    private static final HashSet<Long> collectingStaticVisibleAreaKeys = new HashSet<>();
    /**
     * True only between beginFrameCollection and publishCollectedTransforms; record and mark calls
     * return early while it is false.
     */
    private static boolean collectingFrame = false;
    /**
     * Defaults for the refresh flags; beginFrameCollection overwrites both, and publish ORs them
     * with its own arguments.
     */
    private static boolean collectingStaticRefresh = true;
    private static boolean collectingStaticSourceRefresh = true;
    /**
     * While true, new and merged transforms are flagged dynamicFrame, which keeps them out of the
     * static chunk cache at publish.
     */
    private static boolean collectingDynamicFrameObject = false;
    /**
     * Tile of the currently open area parent; Integer.MIN_VALUE in any of the three means none is
     * open and stampAreaParent does nothing.
     */
    private static int collectingAreaParentTileX = Integer.MIN_VALUE;
    private static int collectingAreaParentTileY = Integer.MIN_VALUE;
    private static int collectingAreaParentPlane = Integer.MIN_VALUE;
    /**
     * Working counters for the frame in progress; beginFrameCollection zeroes them and publish
     * copies them into the lastCollect fields.
     */
    private static int collectTransientCount = 0;
    private static long collectTransientVerts = 0;
    private static long collectTransientBuildNanos = 0L;
    private static long collectTransientMaxNanos = 0L;
    private static int collectTransientMaxVerts = 0;
    private static int collectBakedOnlyCount = 0;
    private static long collectBakedOnlyVerts = 0L;
    private static int collectLocalPlayerFallbackCount = 0;
    private static int collectRecordCalls = 0;
    private static int collectStaticCount = 0;
    private static int collectAnimatedCount = 0;
    private static int collectDuplicateCount = 0;
    private static int collectLegacyRejectCount = 0;
    private static int collectLegacyRejectNearCount = 0;
    private static int collectLegacyRejectRightCount = 0;
    private static int collectLegacyRejectLeftCount = 0;
    private static int collectLegacyRejectTopCount = 0;
    private static int collectLegacyRejectBottomCount = 0;
    private static int collectSupplementWallCandidates = 0;
    private static int collectSupplementWallAdded = 0;
    private static int collectSupplementWallDuplicate = 0;
    private static int collectSupplementWallSkippedRendered = 0;
    private static int collectSupplementWallFailed = 0;
    private static long collectPublishSupplementNanos = 0L;
    private static long collectPublishCopyNanos = 0L;

    /**
     * Takes effect on the next record call through shouldUseBakedOnlyTransform and on the very
     * next draw through drawTransforms, so already published baked-only transforms fall to their
     * rest-pose fallback when disabled.
     */
    public static void setBakedAnimationEnabled(boolean enabled) {
        bakedAnimationEnabled = enabled;
    }

    public static boolean isBakedAnimationEnabled() {
        return bakedAnimationEnabled;
    }

    /**
     * Limits a plane to 0..3, for example -1 becomes 0 and 5 becomes 3.
     */
    private static int clampPlane(int plane) {
        return plane < 0 ? 0 : (plane > 3 ? 3 : plane);
    }

    /**
     * Starts collecting this frame's visible models (see {@link #recordVisibleModel}).
     */
    public static void beginFrameCollection() {
        beginFrameCollection(true);
    }

    /**
     * One flag drives both the static scene refresh and the source refresh.
     */
    public static void beginFrameCollection(boolean staticRefresh) {
        beginFrameCollection(staticRefresh, staticRefresh);
    }

    public static void beginFrameCollection(boolean staticRefresh, boolean staticSourceRefresh) {
        // Returning here leaves collectingFrame false, so every later record and mark call of this
        // frame is ignored.
        if (!GraphicsDisplay.glEmpsNative) return;
        // The buffers are static and reused between frames, so every set and counter is cleared
        // before collection starts.
        collecting.clear();
        collectingSeenUids.clear();
        collectingByUid.clear();
        collectingTexIds.clear();
        collectingTraversedTileKeys.clear();
        collectingStaticVisibleChunkKeys.clear();
        collectingStaticRebuiltChunkKeys.clear();
        collectingStaticVisibleAreaKeys.clear();
        collectTransientCount = 0;
        collectTransientVerts = 0;
        collectTransientBuildNanos = 0L;
        collectTransientMaxNanos = 0L;
        collectTransientMaxVerts = 0;
        collectBakedOnlyCount = 0;
        collectBakedOnlyVerts = 0L;
        collectLocalPlayerFallbackCount = 0;
        collectRecordCalls = 0;
        collectStaticCount = 0;
        collectAnimatedCount = 0;
        collectDuplicateCount = 0;
        collectLegacyRejectCount = 0;
        collectLegacyRejectNearCount = 0;
        collectLegacyRejectRightCount = 0;
        collectLegacyRejectLeftCount = 0;
        collectLegacyRejectTopCount = 0;
        collectLegacyRejectBottomCount = 0;
        collectSupplementWallCandidates = 0;
        collectSupplementWallAdded = 0;
        collectSupplementWallDuplicate = 0;
        collectSupplementWallSkippedRendered = 0;
        collectSupplementWallFailed = 0;
        collectPublishSupplementNanos = 0L;
        collectPublishCopyNanos = 0L;
        collectingStaticRefresh = staticRefresh;
        collectingStaticSourceRefresh = staticSourceRefresh;
        collectingDynamicFrameObject = false;
        collectingAreaParentTileX = Integer.MIN_VALUE;
        collectingAreaParentTileY = Integer.MIN_VALUE;
        collectingAreaParentPlane = Integer.MIN_VALUE;
        // Opened last, after the reset, so no record call sees a half-cleared state.
        collectingFrame = true;
    }

    /**
     * Opens an area parent: transforms recorded until endStaticAreaParent are stamped with this
     * tile and so grouped under its chunk. The chunk is also marked rebuilt, for example tile (17,
     * 9) on plane 0 marks chunk (2, 1), which makes publish drop that chunk's cached transforms
     * and refill it from this frame.
     */
    public static void beginStaticAreaParent(int areaPlane, int areaTileX, int areaTileY) {
        if (!GraphicsDisplay.glEmpsNative || !collectingFrame) return;
        collectingAreaParentPlane = areaPlane;
        collectingAreaParentTileX = areaTileX;
        collectingAreaParentTileY = areaTileY;
        collectingStaticRebuiltChunkKeys.add(staticChunkKey(areaPlane, areaTileX, areaTileY));
    }

    public static void endStaticAreaParent() {
        // Resets all three to the sentinel so later transforms keep their own tile for chunk
        // grouping.
        collectingAreaParentPlane = Integer.MIN_VALUE;
        collectingAreaParentTileX = Integer.MIN_VALUE;
        collectingAreaParentTileY = Integer.MIN_VALUE;
    }

    /**
     * Everything recorded until endDynamicFrameObject is treated as per-frame content rather than
     * static scene.
     */
    public static void beginDynamicFrameObject() {
        collectingDynamicFrameObject = true;
    }

    public static void endDynamicFrameObject() {
        collectingDynamicFrameObject = false;
    }

    /**
     * Marks a local tile as visited by the draw pass, so the wall supplement pass can skip walls
     * the draw pass already reached.
     */
    public static void markTraversedTile(int plane, int tileX, int tileY) {
        // Negative values filter the Integer.MIN_VALUE tile and plane that the shorter
        // recordVisibleModel overloads pass when no tile is known.
        if (!GraphicsDisplay.glEmpsNative || !collectingFrame) return;
        if (plane < 0 || tileX < 0 || tileY < 0) return;
        // tileKey keeps only 7 bits of each coordinate, so tiles 128 apart share a key.
        collectingTraversedTileKeys.add(tileKey(plane, tileX, tileY));
    }

    /**
     * Marks the static chunk containing the tile as visible and adds the static area keys that
     * cover that tile.
     */
    public static void markStaticAreaVisible(int plane, int tileX, int tileY) {
        // Visible chunk and area keys are only consumed by a refresh publish, so they are not
        // gathered on frames that did not request one.
        if (!GraphicsDisplay.glEmpsNative || !collectingFrame || !collectingStaticRefresh) return;
        if (plane < 0 || tileX < 0 || tileY < 0) return;
        long chunkKey = staticChunkKey(plane, tileX, tileY);
        collectingStaticVisibleChunkKeys.add(chunkKey);
        StaticAreaMesh.addAreaKeysForLocalTile(collectingStaticVisibleAreaKeys, tileX, tileY, plane);
    }

    /**
     * True when at least one non-null transform without the dynamicFrame flag was collected;
     * publish skips the wall supplement on frames that recorded no static content.
     */
    private static boolean hasCollectedStaticTransform() {
        for (int i = 0; i < collecting.size(); i++) {
            WorldTransform t = collecting.get(i);
            if (t == null || t.dynamicFrame) continue;
            return true;
        }
        return false;
    }

    /**
     * Appends each non-null source transform to the target list of its chunk, creating the list on
     * first use; existing entries are kept, so calling twice with the same source duplicates them.
     */
    private static void mergeStaticRawChunks(HashMap<Long, ArrayList<WorldTransform>> target,
            ArrayList<WorldTransform> source) {
        if (target == null || source == null || source.isEmpty()) return;
        for (int i = 0; i < source.size(); i++) {
            WorldTransform t = source.get(i);
            if (t == null) continue;
            long key = staticChunkKey(t);
            ArrayList<WorldTransform> list = target.get(key);
            if (list == null) {
                list = new ArrayList<>();
                target.put(key, list);
            }
            list.add(t);
        }
    }

    /**
     * Concatenates the lists of the visible chunks. Sorting the keys first makes the order
     * independent of HashSet iteration, so the same visible set always flattens to the same order.
     * Chunks without a list contribute nothing, and empty or null input yields a new empty list.
     */
    private static ArrayList<WorldTransform> flattenStaticRawChunks(
            HashMap<Long, ArrayList<WorldTransform>> rawChunks,
            HashSet<Long> visibleKeys) {
        if (rawChunks == null || rawChunks.isEmpty() || visibleKeys == null || visibleKeys.isEmpty()) {
            return new ArrayList<>(0);
        }
        ArrayList<Long> sorted = new ArrayList<>(visibleKeys);
        Collections.sort(sorted);
        ArrayList<WorldTransform> out = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            ArrayList<WorldTransform> list = rawChunks.get(sorted.get(i));
            if (list != null && !list.isEmpty()) out.addAll(list);
        }
        return out;
    }

    private static long staticChunkKey(WorldTransform t) {
        if (t == null) return 0L;
        // An open area parent at record time takes precedence over the transform's own tile, so a
        // model recorded under a parent stays in the parent's chunk even when it stands in a
        // neighbouring chunk.
        int plane = t.areaParentPlane != Integer.MIN_VALUE ? t.areaParentPlane : t.tilePlane;
        int tileX = t.areaParentTileX != Integer.MIN_VALUE ? t.areaParentTileX : t.tileX;
        int tileY = t.areaParentTileY != Integer.MIN_VALUE ? t.areaParentTileY : t.tileY;
        return staticChunkKey(plane, tileX, tileY);
    }

    /**
     * Packs plane (3 bits) at bit 32 and the 8x8-tile chunk coordinates (16 bits each) at bits 16
     * and 0. For plane 1, tile (20, 45): cx = 2, cy = 5, key = 4294967296 + 131072 + 5 =
     * 4295098373.
     */
    private static long staticChunkKey(int plane, int tileX, int tileY) {
        long p = plane & 0x7L;
        long cx = (tileX >> 3) & 0xFFFFL;
        long cy = (tileY >> 3) & 0xFFFFL;
        return (p << 32) | (cx << 16) | cy;
    }

    /**
     * Publishes the transforms collected since {@link #beginFrameCollection}, merged with the
     * cached static set, as the list drawn by {@link #render}.
     */
    public static void publishCollectedTransforms() {
        publishCollectedTransforms(true);
    }

    public static void publishCollectedTransforms(boolean staticRefresh) {
        publishCollectedTransforms(staticRefresh, staticRefresh);
    }

    public static void publishCollectedTransforms(boolean staticRefresh, boolean staticSourceRefresh) {
        // Nothing is published while the native path is off, so the previous snapshot keeps being
        // drawn.
        if (!GraphicsDisplay.glEmpsNative) return;
        // Publishing without a matching beginFrameCollection empties every published list and
        // zeroes the counters, while the static caches stay as they are and are only reported.
        if (!collectingFrame) {
            published = new ArrayList<>();
            publishedWaterPriority = new ArrayList<>();
            publishedShadowLayers = newShadowLayers();
            publishedShadowLayerCounts = new int[4];
            publishedShadowAreaLayerCounts = new int[4];
            publishedShadowOtherLayerCounts = new int[4];
            publishedTexIds = new int[0];
            lastCollectTransientCount = 0;
            lastCollectTransientVerts = 0L;
            lastCollectTransientBuildNanos = 0L;
            lastCollectTransientMaxNanos = 0L;
            lastCollectTransientMaxVerts = 0;
            lastCollectBakedOnlyCount = 0;
            lastCollectBakedOnlyVerts = 0L;
            lastCollectLocalPlayerFallbackCount = 0;
            lastCollectRecordCalls = 0;
            lastCollectStaticCount = 0;
            lastCollectAnimatedCount = 0;
            lastCollectDuplicateCount = 0;
            lastCollectLegacyRejectCount = 0;
            lastCollectLegacyRejectNearCount = 0;
            lastCollectLegacyRejectRightCount = 0;
            lastCollectLegacyRejectLeftCount = 0;
            lastCollectLegacyRejectTopCount = 0;
            lastCollectLegacyRejectBottomCount = 0;
            lastCollectSupplementWallCandidates = 0;
            lastCollectSupplementWallAdded = 0;
            lastCollectSupplementWallDuplicate = 0;
            lastCollectSupplementWallSkippedRendered = 0;
            lastCollectSupplementWallFailed = 0;
            lastCollectTraversedTileCount = 0;
            lastCollectTransformCount = 0;
            lastCollectStaticRefresh = false;
            lastCollectStaticSourceRefresh = false;
            lastCollectStaticVisibleAreaCount = cachedStaticVisibleAreaKeys.size();
            lastCollectStaticCacheCount = cachedStaticTransforms.size();
            lastCollectStaticVisibleChunkCount = cachedStaticVisibleChunkKeys.size();
            lastCollectStaticRawChunkCount = cachedStaticRawChunks.size();
            lastCollectDynamicFrameCount = 0;
            lastWaterPriorityCount = 0;
            lastWaterPrioritySourceCount = 0;
            lastWaterPriorityCandidateCount = 0;
            lastCollectPublishSupplementNanos = 0L;
            lastCollectPublishCopyNanos = 0L;
            lastCollectPublishQueueNanos = 0L;
            lastCollectPublishPackNanos = 0L;
            lastCollectPublishAlphaNanos = 0L;
            lastCollectPublishWaterNanos = 0L;
            lastCollectPublishShadowNanos = 0L;
            lastCollectStaticPackRefresh = false;
            lastCollectStaticAreaRevision = cachedStaticAreaRevision;
            return;
        }
        // Either the caller or beginFrameCollection can request a refresh. For example begin(true,
        // false) with publish(false, false) refreshes the scene but keeps the cached raw chunks,
        // apart from the rebuilt ones.
        boolean refreshStaticScene = staticRefresh || collectingStaticRefresh;
        boolean refreshStaticSources = refreshStaticScene && (staticSourceRefresh || collectingStaticSourceRefresh);
        try {
            // Add scene walls on tiles the draw pass did not traverse.
            long supplementStart = System.nanoTime();
            // Walls added here carry no dynamicFrame flag and therefore join the static cache,
            // which is why this only runs on refresh frames that already hold static content.
            if (refreshStaticScene && hasCollectedStaticTransform()) supplementSceneWalls();
            collectPublishSupplementNanos = System.nanoTime() - supplementStart;

            long copyStart = System.nanoTime();
            final ArrayList<WorldTransform> dynamicTransforms = new ArrayList<>(collecting.size());
            final ArrayList<WorldTransform> frameStaticTransforms = new ArrayList<>(collecting.size());
            int dynamicFrameCount = 0;
            long publishQueueNanos = 0L;
            long publishPackNanos = 0L;
            boolean publishedStaticPackRefresh = false;
            // Splits the collected transforms by the dynamicFrame flag; the static half only feeds
            // the chunk cache on refresh frames.
            for (int i = 0; i < collecting.size(); i++) {
                WorldTransform t = collecting.get(i);
                if (t == null) continue;
                if (t.dynamicFrame) {
                    dynamicFrameCount++;
                    dynamicTransforms.add(t);
                } else {
                    frameStaticTransforms.add(t);
                }
            }
            final ArrayList<WorldTransform> combined;
            final int[] finalTexIds;
            if (refreshStaticScene) {
                // A source refresh starts from an empty map; otherwise the cached map is copied,
                // so the published cache map object is replaced rather than changed in place.
                HashMap<Long, ArrayList<WorldTransform>> rawChunks = refreshStaticSources
                        ? new HashMap<>()
                        : new HashMap<>(cachedStaticRawChunks);
                // Rebuilt chunks lose their cached transforms so the refill below takes this
                // frame's transforms for them.
                for (Long key : collectingStaticRebuiltChunkKeys) rawChunks.remove(key);
                // Chunks still cached keep their transforms; only other chunks take this frame's.
                HashSet<Long> keptChunkKeys = new HashSet<>(rawChunks.keySet());
                // For example, if chunk A is still cached and this frame recorded models in chunks
                // A and B, only B's models are merged and A keeps its earlier transforms.
                ArrayList<WorldTransform> refill = new ArrayList<>(frameStaticTransforms.size());
                for (int i = 0; i < frameStaticTransforms.size(); i++) {
                    WorldTransform t = frameStaticTransforms.get(i);
                    if (!keptChunkKeys.contains(staticChunkKey(t))) refill.add(t);
                }
                mergeStaticRawChunks(rawChunks, refill);
                // Copied because the collecting set is cleared in the finally block below.
                HashSet<Long> rawVisibleKeys = new HashSet<>(collectingStaticVisibleChunkKeys);
                ArrayList<WorldTransform> rawStatic = flattenStaticRawChunks(rawChunks, rawVisibleKeys);
                cachedStaticRawChunks = rawChunks;
                cachedStaticRawTransforms = rawStatic;
                cachedStaticVisibleChunkKeys = rawVisibleKeys;
                cachedStaticVisibleAreaKeys = new HashSet<>(collectingStaticVisibleAreaKeys);
                long queueStart = System.nanoTime();
                // Queueing runs before texIdsToArray because it adds the static areas' texture ids
                // to collectingTexIds; swapping the two steps would leave those ids out of the
                // atlas pack.
                StaticAreaMesh.queueVisibleAreas(rawStatic, collectingTexIds, cachedStaticVisibleAreaKeys);
                publishQueueNanos += System.nanoTime() - queueStart;
                finalTexIds = texIdsToArray(collectingTexIds);
                long packStart = System.nanoTime();
                ArrayList<WorldTransform> packedStatic =
                        StaticAreaMesh.packForPublish(rawStatic, cachedStaticVisibleAreaKeys);
                publishPackNanos += System.nanoTime() - packStart;
                cachedStaticTransforms = packedStatic;
                cachedStaticAreaRevision = StaticAreaMesh.cacheRevision();
                publishedStaticPackRefresh = true;
                cachedStaticTexIds = finalTexIds;
                // Static packed transforms come first and dynamic ones after, and the draw passes
                // follow this list order.
                combined = new ArrayList<>(packedStatic.size() + dynamicTransforms.size());
                combined.addAll(packedStatic);
                combined.addAll(dynamicTransforms);
            } else {
                // Without a refresh the cached packed statics are reused and the whole collecting
                // list, static-flagged entries included, is appended as per-frame content;
                // dynamicFrameCount then reports that full size.
                ArrayList<WorldTransform> packedStatic = cachedStaticTransforms;
                HashSet<Long> visibleStaticAreas = cachedStaticVisibleAreaKeys;
                long queueStart = System.nanoTime();
                StaticAreaMesh.queueVisibleAreas(cachedStaticRawTransforms, collectingTexIds, visibleStaticAreas);
                publishQueueNanos += System.nanoTime() - queueStart;
                finalTexIds = texIdsToArray(collectingTexIds);
                int currentStaticAreaRevision = StaticAreaMesh.cacheRevision();
                // Another part of the program changed the static area cache since the last pack,
                // so the cached raw transforms are repacked against the same visible areas.
                if (currentStaticAreaRevision != cachedStaticAreaRevision) {
                    long packStart = System.nanoTime();
                    packedStatic =
                            StaticAreaMesh.packForPublish(cachedStaticRawTransforms, visibleStaticAreas);
                    publishPackNanos += System.nanoTime() - packStart;
                    cachedStaticTransforms = packedStatic;
                    cachedStaticAreaRevision = currentStaticAreaRevision;
                    publishedStaticPackRefresh = true;
                }
                dynamicFrameCount = collecting.size();
                combined = new ArrayList<>(packedStatic.size() + collecting.size());
                combined.addAll(packedStatic);
                combined.addAll(collecting);
            }
            // On refresh frames finalTexIds already holds the static ids; otherwise they are
            // merged with the ids cached at the last refresh.
            publishedTexIds = refreshStaticScene
                    ? finalTexIds
                    : mergeTexIds(cachedStaticTexIds, finalTexIds);
            long alphaStart = System.nanoTime();
            // Alpha has to be resolved before the water and shadow lists are built, because both
            // filter on alphaCurrent.
            resolveAlpha(combined); // per-model fade -> per-transform draw alpha
            long alphaNanos = System.nanoTime() - alphaStart;
            // Volatile write; the render thread picks up the new list on its next read of
            // published.
            published = combined;
            long waterStart = System.nanoTime();
            publishedWaterPriority = buildWaterPriorityList(combined);
            long waterNanos = System.nanoTime() - waterStart;
            long shadowStart = System.nanoTime();
            publishedShadowLayers = buildShadowLayers(combined);
            long shadowNanos = System.nanoTime() - shadowStart;
            publishedShadowLayerCounts = shadowLayerCounts(publishedShadowLayers);
            lastWaterPriorityCount = publishedWaterPriority.size();
            collectPublishCopyNanos = System.nanoTime() - copyStart;
            lastCollectTransientBuildNanos = collectTransientBuildNanos;
            lastCollectTransientCount = collectTransientCount;
            lastCollectTransientVerts = collectTransientVerts;
            lastCollectTransientMaxNanos = collectTransientMaxNanos;
            lastCollectTransientMaxVerts = collectTransientMaxVerts;
            lastCollectBakedOnlyCount = collectBakedOnlyCount;
            lastCollectBakedOnlyVerts = collectBakedOnlyVerts;
            lastCollectLocalPlayerFallbackCount = collectLocalPlayerFallbackCount;
            lastCollectRecordCalls = collectRecordCalls;
            lastCollectStaticCount = collectStaticCount;
            lastCollectAnimatedCount = collectAnimatedCount;
            lastCollectDuplicateCount = collectDuplicateCount;
            lastCollectLegacyRejectCount = collectLegacyRejectCount;
            lastCollectLegacyRejectNearCount = collectLegacyRejectNearCount;
            lastCollectLegacyRejectRightCount = collectLegacyRejectRightCount;
            lastCollectLegacyRejectLeftCount = collectLegacyRejectLeftCount;
            lastCollectLegacyRejectTopCount = collectLegacyRejectTopCount;
            lastCollectLegacyRejectBottomCount = collectLegacyRejectBottomCount;
            lastCollectSupplementWallCandidates = collectSupplementWallCandidates;
            lastCollectSupplementWallAdded = collectSupplementWallAdded;
            lastCollectSupplementWallDuplicate = collectSupplementWallDuplicate;
            lastCollectSupplementWallSkippedRendered = collectSupplementWallSkippedRendered;
            lastCollectSupplementWallFailed = collectSupplementWallFailed;
            lastCollectTraversedTileCount = collectingTraversedTileKeys.size;
            lastCollectTransformCount = combined.size();
            lastCollectStaticRefresh = refreshStaticScene;
            lastCollectStaticSourceRefresh = refreshStaticSources;
            lastCollectStaticVisibleAreaCount = cachedStaticVisibleAreaKeys.size();
            lastCollectStaticCacheCount = cachedStaticTransforms.size();
            lastCollectStaticVisibleChunkCount = cachedStaticVisibleChunkKeys.size();
            lastCollectStaticRawChunkCount = cachedStaticRawChunks.size();
            lastCollectDynamicFrameCount = dynamicFrameCount;
            lastCollectPublishSupplementNanos = collectPublishSupplementNanos;
            lastCollectPublishCopyNanos = collectPublishCopyNanos;
            lastCollectPublishQueueNanos = publishQueueNanos;
            lastCollectPublishPackNanos = publishPackNanos;
            lastCollectPublishAlphaNanos = alphaNanos;
            lastCollectPublishWaterNanos = waterNanos;
            lastCollectPublishShadowNanos = shadowNanos;
            lastCollectStaticPackRefresh = publishedStaticPackRefresh;
            lastCollectStaticAreaRevision = cachedStaticAreaRevision;
        } finally {
            collecting.clear();
            collectingSeenUids.clear();
            collectingByUid.clear();
            collectingTexIds.clear();
            collectingTraversedTileKeys.clear();
            collectingStaticVisibleChunkKeys.clear();
            collectingStaticRebuiltChunkKeys.clear();
            collectingStaticVisibleAreaKeys.clear();
            collectingDynamicFrameObject = false;
            collectingFrame = false;
        }
    }

    /**
     * Records one visible model for this frame. A repeated record with the same uid at the same
     * position is merged into the first one.
     *
     * @param worldX      world x of the model origin
     * @param worldHeight world height of the model origin
     * @param worldZ      world z of the model origin
     * @param heading     yaw in the game's 2048-step units
     * @param uid         scene uid; also used as the alpha fade key when non-zero
     * @param dynamic     animated model: drawn through a baked or transient mesh instead of the
     *                    cached one
     */
    public static void recordVisibleModel(Model posed, int worldX, int worldHeight, int worldZ,
                                          int heading, long uid, boolean dynamic) {
        // Fully opaque target with no tile, plane, reject mask or object id.
        recordVisibleModel(posed, worldX, worldHeight, worldZ, heading, uid, dynamic, 1.0f);
    }

    public static void recordVisibleModel(Model posed, int worldX, int worldHeight, int worldZ,
                                          int heading, long uid, boolean dynamic, float alphaTarget) {
        // Integer.MIN_VALUE tile coordinates mean the transform is not stamped with a tile and no
        // traversed tile is marked.
        recordVisibleModel(posed, worldX, worldHeight, worldZ, heading, uid, dynamic, alphaTarget,
                Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public static void recordVisibleModel(Model posed, int worldX, int worldHeight, int worldZ,
                                          int heading, long uid, boolean dynamic, float alphaTarget,
                                          int tileX, int tileY) {
        // Plane defaults to Integer.MIN_VALUE, so even with a tile given no tile is stamped or
        // marked traversed.
        recordVisibleModel(posed, worldX, worldHeight, worldZ, heading, uid, dynamic, alphaTarget,
                tileX, tileY, Integer.MIN_VALUE, 0);
    }

    public static void recordVisibleModel(Model posed, int worldX, int worldHeight, int worldZ,
                                          int heading, long uid, boolean dynamic, float alphaTarget,
                                          int tileX, int tileY, int legacyRejectMask) {
        recordVisibleModel(posed, worldX, worldHeight, worldZ, heading, uid, dynamic, alphaTarget,
                tileX, tileY, Integer.MIN_VALUE, legacyRejectMask);
    }

    public static void recordVisibleModel(Model posed, int worldX, int worldHeight, int worldZ,
                                          int heading, long uid, boolean dynamic, float alphaTarget,
                                          int tileX, int tileY, int modelTilePlane,
                                          int legacyRejectMask) {
        recordVisibleModel(posed, worldX, worldHeight, worldZ, heading, uid, dynamic, alphaTarget,
                tileX, tileY, modelTilePlane, legacyRejectMask, -1);
    }

    public static void recordVisibleModel(Model posed, int worldX, int worldHeight, int worldZ,
                                          int heading, long uid, boolean dynamic, float alphaTarget,
                                          int tileX, int tileY, int modelTilePlane,
                                          int legacyRejectMask, int objectId) {
        // Calls outside a collection window, or without a model, are dropped without counting.
        if (!GraphicsDisplay.glEmpsNative || !collectingFrame || posed == null) return;
        collectRecordCalls++;
        // Marking happens before deduplication, so a merged duplicate still marks its tile as
        // traversed.
        markTraversedTile(modelTilePlane, tileX, tileY);
        recordLegacyRejectMask(legacyRejectMask);
        // The key mixes uid with position, so one uid recorded at two different positions yields
        // two transforms.
        long dedupKey = dedupKey(uid, worldX, worldHeight, worldZ);
        // A uid of 0 is never deduplicated; every such record adds a new transform.
        if (uid != 0L) {
            WorldTransform existing = collectingByUid.get(dedupKey);
            if (existing != null) {
                // A merge keeps the higher alpha target, for example 0.4 then 1.0 gives 1.0; the
                // model's own override may still replace it on the next line.
                if (alphaTarget > existing.alphaTarget) existing.alphaTarget = alphaTarget;
                applyModelAlphaOverride(existing, posed, alphaTarget);
                // The dynamic flag only ever turns on during a merge, so one dynamic record of a
                // uid keeps the merged transform out of the static cache.
                if (collectingDynamicFrameObject) existing.dynamicFrame = true;
                stampObjectId(existing, objectId);
                stampAreaParent(existing);
                stampEmpsWaterPriority(existing, posed, tileX, tileY, uid);
                stampEmpsShadowLayers(existing, posed, tileX, tileY, uid);
                collectDuplicateCount++;
                return;
            }
            collectingSeenUids.add(dedupKey);
        }
        try {
            // Alpha fade state is keyed by uid when present, else by a hash of model identity,
            // position and heading.
            long alphaKey = transformKey(posed, uid, worldX, worldHeight, worldZ, heading);
            boolean localPlayer = isLocalPlayerTransform(posed, uid)
                    || posed.empsTransformAlphaOwnerType == EMPS_ALPHA_OWNER_TYPE_PLAYER;
            // Static models keep a reference to the posed model and are drawn later through
            // CachedModelMesh, so their texture ids are collected now for the atlas pack.
            if (!dynamic) {
                WorldTransform t = new WorldTransform(posed, worldX, worldHeight, worldZ, heading,
                        alphaKey, alphaTarget);
                t.sceneUid = uid;
                stampObjectId(t, objectId);
                stampTransformTile(t, tileX, tileY, modelTilePlane);
                stampAreaParent(t);
                applyModelAlphaOverride(t, posed, alphaTarget);
                t.dynamicFrame = collectingDynamicFrameObject;
                t.localPlayer = localPlayer;
                applyModelScale(t, posed);
                ModelMeshBuilder.collectTextureIds(posed, collectingTexIds);
                stampEmpsWaterPriority(t, posed, tileX, tileY, uid);
                stampEmpsShadowLayers(t, posed, tileX, tileY, uid);
                collecting.add(t);
                collectStaticCount++;
                if (uid != 0L) collectingByUid.put(dedupKey, t);
                return;
            }

            // Animated models take the baked-only path when the baked cache can queue their rest
            // model and frame; otherwise their posed vertices are copied into a transient mesh.
            boolean useBakedOnlyTransform = shouldUseBakedOnlyTransform(posed);
            if (!useBakedOnlyTransform) {
                WorldTransform t = buildTransientTransform(
                        posed, worldX, worldHeight, worldZ, heading, alphaKey, alphaTarget);
                // A posed model that produced no vertices is dropped without being counted as
                // animated.
                if (t == null) return;
                t.sceneUid = uid;
                stampObjectId(t, objectId);
                stampTransformTile(t, tileX, tileY, modelTilePlane);
                stampAreaParent(t);
                applyModelAlphaOverride(t, posed, alphaTarget);
                applyBakedDescriptor(t, posed); // keep bindings even when rendered through the transient mesh
                t.dynamicFrame = collectingDynamicFrameObject;
                t.localPlayer = localPlayer;
                stampEmpsWaterPriority(t, posed, tileX, tileY, uid);
                stampEmpsShadowLayers(t, posed, tileX, tileY, uid);
                collecting.add(t);
                collectAnimatedCount++;
                if (uid != 0L) collectingByUid.put(dedupKey, t);
                return;
            }
            // Baked-only transforms hold the rest model and frame descriptor instead of a vertex
            // copy, so no per-frame vertex build cost is paid.
            WorldTransform t = buildBakedOnlyTransform(
                    posed, worldX, worldHeight, worldZ, heading, alphaKey, alphaTarget);
            t.sceneUid = uid;
            stampObjectId(t, objectId);
            stampTransformTile(t, tileX, tileY, modelTilePlane);
            stampAreaParent(t);
            applyModelAlphaOverride(t, posed, alphaTarget);
            t.dynamicFrame = collectingDynamicFrameObject;
            t.localPlayer = localPlayer;
            stampEmpsWaterPriority(t, posed, tileX, tileY, uid);
            stampEmpsShadowLayers(t, posed, tileX, tileY, uid);
            collecting.add(t);
            collectAnimatedCount++;
            collectBakedOnlyCount++;
            // Math.max keeps a negative vertex count from lowering the total.
            collectBakedOnlyVerts += Math.max(0, posed.bakeRestModel.vertexCount);
            if (uid != 0L) collectingByUid.put(dedupKey, t);
        } catch (Throwable t) {
            // One bad model must not drop the rest of the frame.
        }
    }

    /**
     * These getters return values from the last publish, not from the frame being collected.
     */
    public static long lastCollectTransientBuildNanos() { return lastCollectTransientBuildNanos; }

    public static int lastCollectTransientCount() { return lastCollectTransientCount; }

    public static long lastCollectTransientVerts() { return lastCollectTransientVerts; }

    public static long lastCollectTransientMaxNanos() { return lastCollectTransientMaxNanos; }

    public static int lastCollectTransientMaxVerts() { return lastCollectTransientMaxVerts; }

    public static int lastCollectBakedOnlyCount() { return lastCollectBakedOnlyCount; }

    public static long lastCollectBakedOnlyVerts() { return lastCollectBakedOnlyVerts; }

    public static int lastCollectLocalPlayerFallbackCount() { return lastCollectLocalPlayerFallbackCount; }

    public static int lastCollectRecordCalls() { return lastCollectRecordCalls; }

    public static int lastCollectStaticCount() { return lastCollectStaticCount; }

    public static int lastCollectAnimatedCount() { return lastCollectAnimatedCount; }

    public static int lastCollectDuplicateCount() { return lastCollectDuplicateCount; }

    public static int lastCollectLegacyRejectCount() { return lastCollectLegacyRejectCount; }

    public static int lastCollectLegacyRejectNearCount() { return lastCollectLegacyRejectNearCount; }

    public static int lastCollectLegacyRejectRightCount() { return lastCollectLegacyRejectRightCount; }

    public static int lastCollectLegacyRejectLeftCount() { return lastCollectLegacyRejectLeftCount; }

    public static int lastCollectLegacyRejectTopCount() { return lastCollectLegacyRejectTopCount; }

    public static int lastCollectLegacyRejectBottomCount() { return lastCollectLegacyRejectBottomCount; }

    public static int lastCollectSupplementWallCandidates() { return lastCollectSupplementWallCandidates; }

    public static int lastCollectSupplementWallAdded() { return lastCollectSupplementWallAdded; }

    public static int lastCollectSupplementWallDuplicate() { return lastCollectSupplementWallDuplicate; }

    public static int lastCollectSupplementWallSkippedRendered() { return lastCollectSupplementWallSkippedRendered; }

    public static int lastCollectSupplementWallFailed() { return lastCollectSupplementWallFailed; }

    public static int lastCollectTraversedTileCount() { return lastCollectTraversedTileCount; }

    public static int lastCollectTransformCount() { return lastCollectTransformCount; }

    public static boolean lastCollectStaticRefresh() { return lastCollectStaticRefresh; }

    public static boolean lastCollectStaticSourceRefresh() { return lastCollectStaticSourceRefresh; }

    public static int lastCollectStaticVisibleAreaCount() { return lastCollectStaticVisibleAreaCount; }

    public static int lastCollectStaticCacheCount() { return lastCollectStaticCacheCount; }

    public static int lastCollectStaticVisibleChunkCount() { return lastCollectStaticVisibleChunkCount; }

    public static int lastCollectStaticRawChunkCount() { return lastCollectStaticRawChunkCount; }

    public static int lastCollectDynamicFrameCount() { return lastCollectDynamicFrameCount; }

    /**
     * Each reject record is counted once, plus once per set bit among 1, 2, 4, 8 and 16; for
     * example mask 0x9 counts one reject, one near and one top. Mask 0 is not counted.
     */
    private static void recordLegacyRejectMask(int legacyRejectMask) {
        if (legacyRejectMask == 0) return;
        collectLegacyRejectCount++;
        if ((legacyRejectMask & 1) != 0) collectLegacyRejectNearCount++;
        if ((legacyRejectMask & 2) != 0) collectLegacyRejectRightCount++;
        if ((legacyRejectMask & 4) != 0) collectLegacyRejectLeftCount++;
        if ((legacyRejectMask & 8) != 0) collectLegacyRejectTopCount++;
        if ((legacyRejectMask & 0x10) != 0) collectLegacyRejectBottomCount++;
    }

    /**
     * Sizes recorded by the last publish: the water-priority list, its source list, and the
     * transforms flagged as candidates before the distance and alpha filter.
     */
    public static int waterPriorityCount() { return lastWaterPriorityCount; }

    public static int waterPrioritySourceCount() { return lastWaterPrioritySourceCount; }

    public static int waterPriorityCandidateCount() { return lastWaterPriorityCandidateCount; }

    public static long lastCollectPublishSupplementNanos() { return lastCollectPublishSupplementNanos; }

    public static long lastCollectPublishCopyNanos() { return lastCollectPublishCopyNanos; }

    public static long lastCollectPublishQueueNanos() { return lastCollectPublishQueueNanos; }

    public static long lastCollectPublishPackNanos() { return lastCollectPublishPackNanos; }

    public static long lastCollectPublishAlphaNanos() { return lastCollectPublishAlphaNanos; }

    public static long lastCollectPublishWaterNanos() { return lastCollectPublishWaterNanos; }

    public static long lastCollectPublishShadowNanos() { return lastCollectPublishShadowNanos; }

    public static boolean lastCollectStaticPackRefresh() { return lastCollectStaticPackRefresh; }

    public static int lastCollectStaticAreaRevision() { return lastCollectStaticAreaRevision; }

    /**
     * Three vertices per triangle, used only as the initial buffer capacity; null or empty models
     * estimate 0.
     */
    private static int estimateTransientVerts(Model posed) {
        if (posed == null || posed.triangleCount <= 0) return 0;
        return posed.triangleCount * 3;
    }

    /**
     * Builds the posed model at the origin with no extra offset or rotation, so the model matrix
     * later places it; each vertex takes 15 floats. For 100 triangles the buffer starts at 300 *
     * 15 = 4500 floats, and with no triangles it starts at 64 * 15.
     */
    private static WorldTransform buildTransientTransform(Model posed, int worldX, int worldHeight, int worldZ,
            int heading, long alphaKey, float alphaTarget) {
        long buildStart = System.nanoTime();
        FloatArray out = new FloatArray(Math.max(64, estimateTransientVerts(posed)) * 15);
        ModelMeshBuilder.appendModel(out, posed, 0, 0, 0, 0, 0, 0,
                TerrainRenderer.sharedAtlas(), true, collectingTexIds);
        int vc = out.size / 15;
        // Build time is accumulated even when the model yields no vertices, so the timing reflects
        // wasted builds too.
        long elapsed = System.nanoTime() - buildStart;
        collectTransientBuildNanos += elapsed;
        // The slowest build of the frame is kept together with its vertex count for the profile
        // getters.
        if (elapsed > collectTransientMaxNanos) {
            collectTransientMaxNanos = elapsed;
            collectTransientMaxVerts = vc;
        }
        if (vc <= 0) return null;

        // Copied into an exact-size array because the FloatArray backing store may be larger than
        // its used size.
        float[] verts = new float[out.size];
        System.arraycopy(out.items, 0, verts, 0, out.size);
        collectTransientCount++;
        collectTransientVerts += vc;

        WorldTransform transform = new WorldTransform(verts, vc, worldX, worldHeight, worldZ, heading,
                alphaKey, alphaTarget);
        applyModelScale(transform, posed);
        return transform;
    }

    private static boolean shouldUseBakedOnlyTransform(Model posed) {
        // Baked-only needs the feature on, an initialized cache, a rest model with vertices and
        // triangles, a first frame of 0 or more, and the cache's consent for this rest model and
        // frame.
        if (!bakedAnimationEnabled || !BakedAnimationCache.isInitialized()) return false;
        if (posed == null || posed.bakeRestModel == null || posed.bakeFrame1 < 0) return false;
        if (posed.bakeRestModel.vertexCount <= 0 || posed.bakeRestModel.triangleCount <= 0) return false;
        return BakedAnimationCache.canQueue(posed.bakeRestModel, posed.bakeFrame1);
    }

    private static boolean isLocalPlayerTransform(Model posed, long uid) {
        // Clearing the low 14 bits of the uid before comparing lets one player uid match uids that
        // differ only in those bits, for example 0x12345 compares as 0x10000.
        return posed != null && posed.isEntity && Client.myPlayer != null && uid != 0L
                && (uid & ~0x3fffL) == Client.myPlayer.uid;
    }

    private static void applyModelAlphaOverride(WorldTransform t, Model posed, float alphaTarget) {
        // A negative current alpha on the model means it carries no override.
        if (t == null || posed == null || posed.empsTransformAlphaCurrent < 0f) return;
        // The model's own alpha override only applies when the caller's target is fully opaque.
        if (alphaTarget < 0.999f) return;
        t.alphaCurrentOverride = clampFloat(posed.empsTransformAlphaCurrent, 0f, 1f);
        t.alphaTarget = clampFloat(posed.empsTransformAlphaTarget, 0f, 1f);
        t.alphaOwnerKey = posed.empsTransformAlphaOwnerKey;
        // Owner key and type travel with the transform so draw and shadow counters can attribute
        // fades to players or NPCs.
        t.alphaOwnerType = posed.empsTransformAlphaOwnerType;
        maybeLogEntityAlpha(t);
    }

    /**
     * Logs at most once per second, and only for faded transforms that have an owner type.
     */
    private static void maybeLogEntityAlpha(WorldTransform t) {
        if (t == null || t.alphaOwnerType == EMPS_ALPHA_OWNER_TYPE_NONE) return;
        if (t.alphaCurrentOverride >= 0.999f) return;
        long now = System.currentTimeMillis();
        if (now - lastEntityAlphaLogMs < 1000L) return;
        lastEntityAlphaLogMs = now;
        System.out.println("[EmpsEntityAlpha] type=" + alphaOwnerName(t.alphaOwnerType)
                + " key=" + t.alphaOwnerKey
                + " alpha=" + String.format(Locale.US, "%.2f", t.alphaCurrentOverride)
                + " target=" + String.format(Locale.US, "%.2f", t.alphaTarget)
                + " world=(" + t.worldX + "," + t.worldZ + ")"
                + " shadowMask=" + t.shadowCascadeMask);
    }

    /**
     * Maps owner type constants to log labels; unknown types print as none.
     */
    private static String alphaOwnerName(int ownerType) {
        switch (ownerType) {
            case EMPS_ALPHA_OWNER_TYPE_PLAYER:
                return "player";
            case EMPS_ALPHA_OWNER_TYPE_NPC:
                return "npc";
            case EMPS_ALPHA_OWNER_TYPE_ANIMABLE:
                return "animable";
            default:
                return "none";
        }
    }

    /**
     * The rest model stands in for the posed one; drawBaked applies the animation frames on the
     * GPU from the descriptor set here.
     */
    private static WorldTransform buildBakedOnlyTransform(Model posed, int worldX, int worldHeight, int worldZ,
            int heading, long alphaKey, float alphaTarget) {
        WorldTransform transform = new WorldTransform(posed.bakeRestModel, worldX, worldHeight, worldZ,
                heading, alphaKey, alphaTarget);
        applyModelScale(transform, posed);
        applyBakedDescriptor(transform, posed);
        return transform;
    }

    /**
     * Copies the posed model's per-axis scale, which buildModelMatrix later folds into the model
     * matrix.
     */
    private static void applyModelScale(WorldTransform transform, Model posed) {
        if (transform == null || posed == null) return;
        transform.setScale(posed.scaleX, posed.scaleY, posed.scaleZ);
    }

    private static void stampObjectId(WorldTransform transform, int objectId) {
        // Non-positive ids are ignored, so the transform keeps whatever id it already had.
        if (transform == null || objectId <= 0) return;
        transform.objectId = objectId;
    }

    /**
     * Records scene walls on tiles inside the current draw bounds that the draw pass did not
     * reach. Planes run from max(0, start) up to end - 1 limited to the array, for example start 0
     * and end 4 with four planes scans 0..3. X and Y bounds are clamped to each array, and their
     * end values are exclusive.
     */
    private static void supplementSceneWalls() {
        WorldController wc = Client.worldController;
        if (!GraphicsDisplay.glEmpsNative || !collectingFrame || wc == null || wc.groundArray == null) return;
        int minPlane = Math.max(0, wc.getDrawingStartHeight());
        int maxPlane = Math.min(wc.groundArray.length - 1, Math.max(minPlane, wc.getDrawingEndHeight() - 1));
        for (int plane = minPlane; plane <= maxPlane; plane++) {
            Ground[][] planeGrounds;
            try {
                planeGrounds = wc.groundArray[plane];
                if (planeGrounds == null) continue;
            } catch (ArrayIndexOutOfBoundsException e) {
                continue;
            }
            int minX = clamp(wc.getDrawStartX(), 0, planeGrounds.length);
            int maxX = clamp(wc.getDrawEndX(), minX, planeGrounds.length);
            for (int sx = minX; sx < maxX; sx++) {
                Ground[] rowGrounds = planeGrounds[sx];
                if (rowGrounds == null) continue;
                int minY = clamp(wc.getDrawStartY(), 0, rowGrounds.length);
                int maxY = clamp(wc.getDrawEndY(), minY, rowGrounds.length);
                for (int sy = minY; sy < maxY; sy++) {
                    Ground g = rowGrounds[sy];
                    if (g == null) continue;
                    // When any chunk was rebuilt this frame, only tiles in rebuilt chunks are
                    // scanned; with none rebuilt every tile in bounds is scanned.
                    if (!collectingStaticRebuiltChunkKeys.isEmpty()
                            && !collectingStaticRebuiltChunkKeys.contains(staticChunkKey(plane, sx, sy))) {
                        continue;
                    }
                    // Walls on a traversed tile were already recorded by the draw pass, so they
                    // are only counted as skipped.
                    boolean wallTileRendered = wasGroundTraversed(g, plane, sx, sy);
                    if (wallTileRendered) {
                        collectSupplementWallSkippedRendered += countWallCandidates(g);
                    } else {
                        supplementWall(g, sx, sy);
                    }
                    // The sub-ground is checked on its own, because it may not have been traversed
                    // when its parent was.
                    if (g.subGround != null) {
                        if (wasGroundTraversed(g.subGround, plane, sx, sy)) {
                            collectSupplementWallSkippedRendered += countWallCandidates(g.subGround);
                        } else {
                            supplementWall(g.subGround, sx, sy);
                        }
                    }
                }
            }
        }
    }

    /**
     * Integer clamp to [min, max]; used with min taken from the clamped start, so ranges never run
     * backwards.
     */
    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    private static boolean wasTileTraversed(int arrayPlane, int sx, int sy) {
        return collectingTraversedTileKeys.contains(tileKey(arrayPlane, sx, sy));
    }

    /**
     * Any Integer.MIN_VALUE argument leaves the transform without a tile, which later makes the
     * stamp helpers and chunk keys fall back to world position or area parent.
     */
    private static void stampTransformTile(WorldTransform transform, int tileX, int tileY, int modelTilePlane) {
        if (transform == null) return;
        if (tileX == Integer.MIN_VALUE || tileY == Integer.MIN_VALUE || modelTilePlane == Integer.MIN_VALUE) return;
        transform.setTile(tileX, tileY, modelTilePlane);
    }

    /**
     * Does nothing unless an area parent is open, so transforms recorded outside a parent keep
     * their own tile for chunk grouping.
     */
    private static void stampAreaParent(WorldTransform transform) {
        if (transform == null) return;
        if (collectingAreaParentTileX == Integer.MIN_VALUE
                || collectingAreaParentTileY == Integer.MIN_VALUE
                || collectingAreaParentPlane == Integer.MIN_VALUE) return;
        transform.setAreaParentTile(collectingAreaParentTileX, collectingAreaParentTileY, collectingAreaParentPlane);
    }

    /**
     * A tile counts as traversed under the array plane or under any of the ground's other three
     * plane values; each distinct value is checked once.
     */
    private static boolean wasGroundTraversed(Ground g, int arrayPlane, int sx, int sy) {
        if (wasTileTraversed(arrayPlane, sx, sy)) return true;
        if (g == null) return false;
        int anim = g.anInt1307;
        if (anim != arrayPlane && wasTileTraversed(anim, sx, sy)) return true;
        int render = g.groundHeight;
        if (render != arrayPlane && render != anim && wasTileTraversed(render, sx, sy)) return true;
        int solid = g.clipHeight;
        return solid != arrayPlane && solid != anim && solid != render
                && wasTileTraversed(solid, sx, sy);
    }

    /**
     * Plane in 3 bits at bit 14, x and y in 7 bits each; plane 1, tile (10, 20) gives 16384 + 1280
     * + 20 = 17684. Coordinates of 128 or more wrap.
     */
    private static int tileKey(int arrayPlane, int sx, int sy) {
        return ((arrayPlane & 7) << 14) | ((sx & 127) << 7) | (sy & 127);
    }

    /**
     * A decoration needs a model, and in low-memory mode removable decorations are skipped.
     */
    private static boolean shouldPublishGroundDecoration(GroundDecoration decor) {
        return decor != null
                && decor.decor != null
                && (!ObjectManager.lowMem || !decor.removable);
    }

    /**
     * Counts the present wall models, 0 to 2, for the skipped-wall counter.
     */
    private static int countWallCandidates(Ground g) {
        if (g == null || g.wallObj == null) return 0;
        int candidates = 0;
        if (g.wallObj.wallModel1 != null) candidates++;
        if (g.wallObj.wallModel2 != null) candidates++;
        return candidates;
    }

    /**
     * Uses the ground's clipHeight as the plane and heading 0. As in publishTransforms, posZ
     * supplies the height and posY the world z.
     */
    private static void supplementWall(Ground g, int sx, int sy) {
        if (g == null || g.wallObj == null) return;
        WallObject wall = g.wallObj;
        int plane = g.clipHeight;
        recordSceneAnimable(wall.wallModel1, wall.posX1, wall.posZ1, wall.posY1, 0, wall.uid1, wall.wallObjID, sx, sy, plane);
        recordSceneAnimable(wall.wallModel2, wall.posX2, wall.posZ2, wall.posY2, 0, wall.uid2, wall.wallObjID, sx, sy, plane);
    }

    /**
     * Follows the recordVisibleModel flow with fixed full opacity, but a duplicate key is counted
     * and skipped rather than merged, and no area parent or dynamic flag is stamped.
     */
    private static void recordSceneAnimable(Animable animable, int worldX, int worldHeight, int worldZ,
            int heading, long uid, int objectId, int sx, int sy, int plane) {
        if (animable == null) return;
        collectSupplementWallCandidates++;
        long dedupKey = dedupKey(uid, worldX, worldHeight, worldZ);
        if (uid != 0L) {
            WorldTransform existing = collectingByUid.get(dedupKey);
            if (existing != null) {
                collectSupplementWallDuplicate++;
                return;
            }
            collectingSeenUids.add(dedupKey);
        }
        try {
            WorldTransform t;
            Model source;
            if (animable instanceof Model) {
                Model model = (Model) animable;
                source = model;
                t = new WorldTransform(model, worldX, worldHeight, worldZ, heading,
                        transformKey(model, uid, worldX, worldHeight, worldZ, heading), 1f);
                t.sceneUid = uid;
                stampObjectId(t, objectId);
                stampTransformTile(t, sx, sy, plane);
                applyModelAlphaOverride(t, model, 1f);
                applyModelScale(t, model);
                ModelMeshBuilder.collectTextureIds(model, collectingTexIds);
            } else {
                // Non-Model animables are posed here and copied into a transient vertex array; the
                // posed height is written back to the animable.
                Model posed = animable.getRotatedModel(Model.DEFAULT_POOL, sx, sy, uid);
                if (posed == null) {
                    collectSupplementWallFailed++;
                    return;
                }
                source = posed;
                animable.modelHeight = posed.modelHeight;
                FloatArray out = new FloatArray(Math.max(64, posed.triangleCount * 3) * 15);
                ModelMeshBuilder.appendModel(out, posed, 0, 0, 0, 0, 0, 0,
                        TerrainRenderer.sharedAtlas(), true, collectingTexIds);
                int vc = out.size / 15;
                if (vc <= 0) {
                    collectSupplementWallFailed++;
                    return;
                }
                float[] verts = new float[out.size];
                System.arraycopy(out.items, 0, verts, 0, out.size);
                t = new WorldTransform(verts, vc, worldX, worldHeight, worldZ, heading,
                        transformKey(posed, uid, worldX, worldHeight, worldZ, heading), 1f);
                t.sceneUid = uid;
                stampObjectId(t, objectId);
                stampTransformTile(t, sx, sy, plane);
                applyModelAlphaOverride(t, posed, 1f);
                applyModelScale(t, posed);
                applyBakedDescriptor(t, posed);
            }
            stampEmpsWaterPriority(t, source, sx, sy, uid);
            stampEmpsShadowLayers(t, source, sx, sy, uid);
            collecting.add(t);
            collectSupplementWallAdded++;
            if (uid != 0L) collectingByUid.put(dedupKey, t);
        } catch (Throwable t) {
            // A throw while building one wall only counts a failure; the other walls still get
            // recorded.
            collectSupplementWallFailed++;
        }
    }

    /**
     * Walks every tile of the drawn planes, in ascending plane order, and publishes the resulting
     * transform list.
     *
     * @param wc    the already-updated world
     * @param plane the current floor plane
     */
    public static void publishTransforms(WorldController wc, int plane) {
        // Independent of the collection cycle: it walks whole ground arrays and publishes
        // directly, without touching the static chunk cache.
        if (!GraphicsDisplay.glEmpsNative || wc == null || wc.groundArray == null) return;
        // Plane range is clamped to 0..3; for example plane 2 with drawing start 0 walks 0..2, and
        // a start above the plane collapses to the plane alone.
        final int top = clampPlane(plane), bottom = Math.min(top, clampPlane(wc.getDrawingStartHeight()));
        try {
            final ArrayList<WorldTransform> out = new ArrayList<>(4096);
            // Deduplicates by raw uid, so unlike the collection path a uid at a second position is
            // dropped.
            final HashSet<Long> seenUids = new HashSet<>();
            // Texture ids referenced by the walked models; packed into the atlas at render time.
            final IntSet texIds = new IntSet();

            for (int p = bottom; p <= top && p < wc.groundArray.length; p++) {
                final Ground[][] planeGrounds;
                try {
                    planeGrounds = wc.groundArray[p];
                    if (planeGrounds == null) continue;
                } catch (ArrayIndexOutOfBoundsException e) { continue; }
                // Every tile of the plane is visited, not just the draw bounds.
                for (int sx = 0, ex = planeGrounds.length; sx < ex; sx++) {
                    final Ground[] rowGrounds = planeGrounds[sx];
                    if (rowGrounds == null) continue;
                    for (int sy = 0, ey = rowGrounds.length; sy < ey; sy++) {
                        final Ground g = rowGrounds[sy];
                        if (g == null) continue;
                        final int baseX = g.groundX, baseY = g.groundY;

                        if (g.solidObjects != null) {
                            final int n = Math.min(g.solidObjectCount, g.solidObjects.length);
                            for (int s = 0; s < n; s++) {
                                final SolidObject solid = g.solidObjects[s];
                                if (solid == null) continue;
                                int solidX = solid.displayX;
                                int solidHeight = solid.displayCurveZ;
                                int solidZ = solid.displayY;
                                // With an offset camera, entities are shifted by baseDX/baseDY
                                // tiles (128 units each) and their height is corrected by the
                                // height-map difference between the target tile and their own,
                                // provided both tiles lie within 0..104.
                                if (wc.offsetCamera && solid.isEntity && (Client.baseDX != 0 || Client.baseDY != 0)) {
                                    int dx = Client.baseDX * 128;
                                    int dz = Client.baseDY * 128;
                                    solidX += dx;
                                    solidZ += dz;
                                    int targetX = solid.coordX + (dx / 128);
                                    int targetY = solid.coordY + (dz / 128);
                                    if (wc.pixelHeightGroundArray != null
                                            && solid.height >= 0 && solid.height < wc.pixelHeightGroundArray.length
                                            && targetX >= 0 && targetY >= 0
                                            && targetX <= 104 && targetY <= 104
                                            && solid.coordX >= 0 && solid.coordY >= 0
                                            && solid.coordX <= 104 && solid.coordY <= 104) {
                                        solidHeight += wc.pixelHeightGroundArray[solid.height][targetX][targetY]
                                                - wc.pixelHeightGroundArray[solid.height][solid.coordX][solid.coordY];
                                    }
                                }
                                // An entity at height exactly -336 inside the fixed world
                                // rectangle checked below is set to -326; the numbers are used as
                                // given.
                                if (solid.isEntity && solidHeight == -336) {
                                    int worldX = Client.baseX + baseX;
                                    int worldY = Client.baseY + baseY;
                                    if (worldX >= 3142 && worldY >= 3469
                                            && worldX <= 3187 && worldY <= 3514) {
                                        solidHeight = -326;
                                    }
                                }
                                addTransform(out, seenUids, solid.animable,
                                        solidX, solidHeight, solidZ, solid.xRotation, solid.uid, solid.interactiveObjUID,
                                        baseX, baseY, texIds);
                            }
                        }

                        if (g.wallObj != null) {
                            final WallObject wall = g.wallObj;
                            addTransform(out, seenUids, wall.wallModel1, wall.posX1, wall.posZ1, wall.posY1,
                                    wall.xRotation1, wall.uid1, wall.wallObjID, baseX, baseY, texIds);
                            addTransform(out, seenUids, wall.wallModel2, wall.posX2, wall.posZ2, wall.posY2,
                                    wall.xRotation2, wall.uid2, wall.wallObjID, baseX, baseY, texIds);
                        }
                        if (g.wallDecorObj != null) {
                            final WallObjectDecoration d = g.wallDecorObj;
                            addTransform(out, seenUids, d.animable, d.posX, d.posZ, d.posY,
                                    d.xRotation, d.uid, d.wallDecorUID, baseX, baseY, texIds);
                        }
                        if (shouldPublishGroundDecoration(g.groundDecor)) {
                            final GroundDecoration d = g.groundDecor;
                            addTransform(out, seenUids, d.decor, d.posX, d.posZ, d.posY,
                                    d.xRotationPlus + d.xRotation, d.uid, d.groundDecorUID, baseX, baseY, texIds);
                        }
                        if (g.groundItem != null) {
                            final GroundItem item = g.groundItem;
                            // The three stacked item models sit 7, 5 and 3 units off the base
                            // height minus extraZ. Adding 1 << 62 and 1 << 61 to the uid keeps the
                            // three from colliding in seenUids and alpha keys.
                            addTransform(out, seenUids, item.animable2, item.posX, item.posZ - 7 - item.extraZ, item.posY,
                                    item.xRotation, item.uid + 4611686018427387904L, item.newuid, baseX, baseY, texIds);
                            addTransform(out, seenUids, item.animable3, item.posX, item.posZ - 5 - item.extraZ, item.posY,
                                    item.xRotation, item.uid + 2305843009213693952L, item.newuid, baseX, baseY, texIds);
                            addTransform(out, seenUids, item.animable1, item.posX, item.posZ - 3 - item.extraZ, item.posY,
                                    item.xRotation, item.uid, item.newuid, baseX, baseY, texIds);
                        }
                    }
                }
            }
            // Texture ids come straight from this walk; the static-refresh merge of
            // publishCollectedTransforms does not apply here.
            publishedTexIds = texIdsToArray(texIds);
            // Alpha is resolved before the water and shadow lists are derived, for the same reason
            // as in the collection publish.
            resolveAlpha(out);
            published = out; // volatile write — the render thread picks up the new list next frame
            publishedWaterPriority = buildWaterPriorityList(out);
            publishedShadowLayers = buildShadowLayers(out);
            publishedShadowLayerCounts = shadowLayerCounts(publishedShadowLayers);
            lastWaterPriorityCount = publishedWaterPriority.size();
        } catch (Throwable t) {
            // keep the previously-published frame rather than publishing a partial list
        }
    }

    /**
     * Models are referenced for cached-mesh drawing, and other animables are posed once into
     * transient vertices. A second transform with a non-zero uid already in seenUids is skipped.
     */
    private static void addTransform(ArrayList<WorldTransform> out, HashSet<Long> seenUids, Animable a,
            int worldX, int worldHeight, int worldZ, int heading, long uid, int objectId, int sx, int sy,
            IntSet texIds) {
        if (a == null) return;
        if (uid != 0L && !seenUids.add(uid)) return;
        try {
            if (a instanceof Model) {
                Model model = (Model) a;
                WorldTransform t = new WorldTransform(model, worldX, worldHeight, worldZ, heading,
                        transformKey(model, uid, worldX, worldHeight, worldZ, heading), 1f);
                t.sceneUid = uid;
                stampObjectId(t, objectId);
                applyModelAlphaOverride(t, model, 1f);
                applyModelScale(t, model);
                ModelMeshBuilder.collectTextureIds(model, texIds);
                stampEmpsWaterPriority(t, model, sx, sy, uid);
                stampEmpsShadowLayers(t, model, sx, sy, uid);
                out.add(t);
            } else {
                // other animables are posed once and stored as a transient vertex copy
                Model posed = a.getRotatedModel(Model.DEFAULT_POOL, sx, sy, uid);
                if (posed == null) return;
                a.modelHeight = posed.modelHeight;
                FloatArray v = new FloatArray(Math.max(64, posed.triangleCount * 3) * 15);
                ModelMeshBuilder.appendModel(v, posed, 0, 0, 0, 0, 0, 0,
                        TerrainRenderer.sharedAtlas(), true, texIds);
                int vc = v.size / 15;
                if (vc <= 0) return;
                float[] verts = new float[v.size];
                System.arraycopy(v.items, 0, verts, 0, v.size);
                WorldTransform t = new WorldTransform(verts, vc, worldX, worldHeight, worldZ, heading,
                        transformKey(posed, uid, worldX, worldHeight, worldZ, heading), 1f);
                t.sceneUid = uid;
                stampObjectId(t, objectId);
                applyModelAlphaOverride(t, posed, 1f);
                applyModelScale(t, posed);
                applyBakedDescriptor(t, posed);
                stampEmpsWaterPriority(t, posed, sx, sy, uid);
                stampEmpsShadowLayers(t, posed, sx, sy, uid);
                out.add(t);
            }
        } catch (Throwable t) {
            // one bad model must not drop the rest of the world
        }
    }

    /**
     * Sorted so mergeTexIds can merge linearly and the atlas sees a stable id order; null or empty
     * input gives an empty array.
     */
    private static int[] texIdsToArray(IntSet texIds) {
        if (texIds == null || texIds.size == 0) return new int[0];
        int[] ids = texIds.iterator().toArray().toArray();
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Merges two ascending arrays and drops repeats, for example [1,3,5] and [3,4] give [1,3,4,5].
     * Both inputs must be sorted. When one side is empty the other array object itself is
     * returned, not a copy.
     */
    private static int[] mergeTexIds(int[] staticIds, int[] dynamicIds) {
        if (staticIds == null || staticIds.length == 0) return dynamicIds == null ? new int[0] : dynamicIds;
        if (dynamicIds == null || dynamicIds.length == 0) return staticIds;
        int[] merged = new int[staticIds.length + dynamicIds.length];
        int si = 0, di = 0, out = 0, last = Integer.MIN_VALUE;
        while (si < staticIds.length || di < dynamicIds.length) {
            int next;
            if (di >= dynamicIds.length || (si < staticIds.length && staticIds[si] <= dynamicIds[di])) {
                next = staticIds[si++];
            } else {
                next = dynamicIds[di++];
            }
            // out == 0 accepts the first value even if it equals the Integer.MIN_VALUE starting
            // marker.
            if (out == 0 || next != last) {
                merged[out++] = next;
                last = next;
            }
        }
        return Arrays.copyOf(merged, out);
    }

    /**
     * Reflection quality below 2 publishes no water-priority models; the source and candidate
     * counts are recorded either way.
     */
    private static ArrayList<WorldTransform> buildWaterPriorityList(ArrayList<WorldTransform> source) {
        lastWaterPrioritySourceCount = source == null ? 0 : source.size();
        lastWaterPriorityCandidateCount = 0;
        if (source == null || source.isEmpty() || Client.waterReflectionQuality < 2) return new ArrayList<>(0);
        ArrayList<WorldTransform> out = new ArrayList<>(Math.min(source.size(), 128));
        for (int i = 0; i < source.size(); i++) {
            WorldTransform t = source.get(i);
            if (t != null && t.waterPriorityCandidate) lastWaterPriorityCandidateCount++;
            if (isWaterPriorityTransform(t)) out.add(t);
        }
        return out;
    }

    /**
     * With shadows off, or nothing to sort, four empty lists are returned and the drop and split
     * counters are reset. Otherwise each transform first passes the alpha gate and then lands in
     * every active cascade whose mask bit is set, counted as area or other.
     */
    private static ArrayList<WorldTransform>[] buildShadowLayers(ArrayList<WorldTransform> source) {
        ArrayList<WorldTransform>[] out = newShadowLayers();
        if (source == null || source.isEmpty() || !(Client.useShadows || Client.shadowSetting > 0)) {
            lastShadowAlphaDrops = 0;
            lastShadowAlphaDropLocalPlayer = 0;
            lastShadowAlphaDropNpc = 0;
            publishedShadowAreaLayerCounts = new int[4];
            publishedShadowOtherLayerCounts = new int[4];
            return out;
        }
        // Bits for cascades beyond ShadowMap.cascadeCount are ignored, and never more than four
        // lists are filled.
        int activeCascades = Math.min(ShadowMap.cascadeCount(), out.length);
        int[] areaCounts = new int[4];
        int[] otherCounts = new int[4];
        int shadowAlphaDrops = 0;
        int shadowAlphaDropLocalPlayer = 0;
        int shadowAlphaDropNpc = 0;
        for (int i = 0; i < source.size(); i++) {
            WorldTransform t = source.get(i);
            if (t == null) continue;
            // The alpha gate runs before the mask test, so faded transforms are counted as drops
            // even when no cascade would have taken them.
            if (t.alphaCurrent <= EMPS_ALPHA_SHADOW_GATE && gatesShadowByAlpha(t)) {
                shadowAlphaDrops++;
                if (t.alphaOwnerType == EMPS_ALPHA_OWNER_TYPE_PLAYER || t.localPlayer) {
                    shadowAlphaDropLocalPlayer++;
                } else if (t.alphaOwnerType == EMPS_ALPHA_OWNER_TYPE_NPC) {
                    shadowAlphaDropNpc++;
                }
                continue;
            }
            if (t.shadowCascadeMask == 0) continue;
            for (int cascade = 0; cascade < activeCascades; cascade++) {
                if ((t.shadowCascadeMask & (1 << cascade)) != 0) {
                    out[cascade].add(t);
                    if (t.isStaticAreaMesh()) {
                        areaCounts[cascade]++;
                    } else {
                        otherCounts[cascade]++;
                    }
                }
            }
        }
        lastShadowAlphaDrops = shadowAlphaDrops;
        lastShadowAlphaDropLocalPlayer = shadowAlphaDropLocalPlayer;
        lastShadowAlphaDropNpc = shadowAlphaDropNpc;
        publishedShadowAreaLayerCounts = areaCounts;
        publishedShadowOtherLayerCounts = otherCounts;
        return out;
    }

    private static boolean gatesShadowByAlpha(WorldTransform t) {
        // Faded static area meshes only lose their shadow when they lie on the current plane
        // (or have no plane); every other faded transform always does.
        return t == null || !t.isStaticAreaMesh() || t.tilePlane == Integer.MIN_VALUE
                || t.tilePlane == Client.plane;
    }

    /**
     * Out-of-range cascades report 0.
     */
    public static int shadowLayerCount(int cascade) {
        int[] counts = publishedShadowLayerCounts;
        return cascade >= 0 && cascade < counts.length ? counts[cascade] : 0;
    }

    public static String shadowLayerCountsString() {
        int[] counts = publishedShadowLayerCounts;
        if (counts == null || counts.length == 0) return "0,0,0,0";
        return counts[0] + "," + counts[1] + "," + counts[2] + "," + counts[3];
    }

    public static String shadowAreaLayerCountsString() {
        return shadowLayerCountsString(publishedShadowAreaLayerCounts);
    }

    public static String shadowOtherLayerCountsString() {
        return shadowLayerCountsString(publishedShadowOtherLayerCounts);
    }

    private static String shadowLayerCountsString(int[] counts) {
        if (counts == null || counts.length == 0) return "0,0,0,0";
        return counts[0] + "," + counts[1] + "," + counts[2] + "," + counts[3];
    }

    /**
     * Draws the transforms assigned to the given shadow cascade with the shadow shader and returns
     * how many were drawn.
     */
    public static int renderShadowDepth(GameRenderShader shadowShader, Matrix4 lightVp, int cascade) {
        // Shadow depth ignores fade: the five-argument drawTransforms passes no alpha, so every
        // transform draws at fade 1 in the non-transparent split.
        if (!GraphicsDisplay.glEmpsNative || shadowShader == null || lightVp == null) return 0;
        ArrayList<WorldTransform>[] shadowLayers = publishedShadowLayers;
        if (cascade < 0 || cascade >= shadowLayers.length
                || shadowLayers[cascade] == null || shadowLayers[cascade].isEmpty()) return 0;
        return drawTransforms(shadowLayers[cascade], shadowShader, ident, lightVp, null);
    }

    /** Draws the water-priority transforms for the water pass; caller owns FBO/viewport/depth. */
    public static void renderForWaterPass(Matrix4 vp, float clipA, float clipB, float clipC, float clipD,
                                          int renderType) {
        // The caller sets up the framebuffer and viewport; this method only changes blend, depth
        // and cull state and resets what it changed.
        if (!GraphicsDisplay.glEmpsNative || vp == null) return;
        final ArrayList<WorldTransform> list = publishedWaterPriority;
        if (list.isEmpty()) return;
        if (shader == null) shader = new GameRenderShader();
        if (!shader.ensureCompiled()) return;

        shader.bind();
        // The scene pass is configured without shadow sampling for water.
        TerrainRenderer.configureScenePass(shader, TerrainRenderer.sharedAtlas(), false);
        shader.setInt("RenderType", renderType);
        // A lower cutoff than the main opaque pass, which uses 0.25.
        shader.setFloat("AlphaCutOff", 0.05f);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        TerrainRenderer.enableEmpsBackFaceCull();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDepthMask(true);
        IntSet dynamicTexIds = new IntSet();
        // Calling resolveAlpha again in the same draw cycle does not step fades twice, because
        // each state advances at most once per cycle.
        resolveAlpha(list);
        // Opaque and faded models are drawn in one unsplit pass with the clip plane applied.
        drawTransformsUnsplit(list, shader, ident, vp, dynamicTexIds, true, clipA, clipB, clipC, clipD);
        // RenderType, clip plane and AlphaMult are reset so later passes on this shader start from
        // defaults.
        shader.setInt("RenderType", 0);
        shader.setClipPlane(0f, 0f, 0f, 0f);
        shader.setFloat("AlphaMult", 1f);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * Fade state per alpha key: current starts at 0.25 so new keyed transforms fade in, cycle is
     * the last draw cycle that stepped it, and lastSeenCycle drives pruning.
     */
    private static final class AlphaState {
        float current = 0.25f;
        int cycle = Integer.MIN_VALUE;
        int lastSeenCycle = Integer.MIN_VALUE;
    }

    private static final float EMPS_ALPHA_INITIAL = 0.25f;
    private static final float EMPS_ALPHA_STEP = 0.05f;
    private static final float EMPS_CAMERA_LIGHT_O_X = 0.27167f;
    private static final float EMPS_CAMERA_LIGHT_O_Z = 0.58256f;
    /**
     * Above this many states pruneAlphaStates clears the whole map rather than scanning it.
     */
    private static final int ALPHA_MAX_STATES = 32768;
    /**
     * A state not seen for more than 256 draw cycles is removed at the next pruning scan.
     */
    private static final int ALPHA_STALE_CYCLES = 256;
    private static final int EMPS_ALPHA_OWNER_TYPE_NONE = 0;
    private static final int EMPS_ALPHA_OWNER_TYPE_PLAYER = 1;
    private static final int EMPS_ALPHA_OWNER_TYPE_NPC = 2;
    private static final int EMPS_ALPHA_OWNER_TYPE_ANIMABLE = 3;
    private static volatile int lastShadowAlphaDrops = 0;
    private static volatile int lastShadowAlphaDropLocalPlayer = 0;
    private static volatile int lastShadowAlphaDropNpc = 0;
    /**
     * Shared between publishing and drawing; only touched inside the synchronized resolveAlpha,
     * which also runs the pruning, and inside alphaCurrentForKey.
     */
    private static final LongMap<AlphaState> alphaByKey = new LongMap<>(4096);
    /**
     * Scratch list of keys to remove, since entries cannot be removed while iterating the map.
     */
    private static final LongArray staleAlphaKeys = new LongArray(false, 1024);
    /**
     * alphaFrameScale caches the time scale per draw cycle in these three fields so several
     * resolves in one cycle use the same step.
     */
    private static long alphaFrameLastNanos = 0L;
    private static int alphaFrameCycle = Integer.MIN_VALUE;
    private static float alphaFrameScale = 1f;
    private static long lastLocalBakedLogMs = 0L;
    private static long lastEntityAlphaLogMs = 0L;
    private static volatile long lastCollectPublishQueueNanos = 0L;
    private static volatile long lastCollectPublishPackNanos = 0L;
    private static volatile long lastCollectPublishAlphaNanos = 0L;
    private static volatile long lastCollectPublishWaterNanos = 0L;
    private static volatile long lastCollectPublishShadowNanos = 0L;
    private static volatile boolean lastCollectStaticPackRefresh = false;
    private static volatile int lastCollectStaticAreaRevision = 0;
    private static volatile int lastCollectTraversedTileCount = 0;

    /**
     * Models without a rest model or with a negative first frame leave the transform without a
     * baked descriptor.
     */
    private static void applyBakedDescriptor(WorldTransform transform, Model posed) {
        if (posed == null || posed.bakeRestModel == null || posed.bakeFrame1 < 0) return;
        transform.setBakedAnimation(
                posed.bakeRestModel,
                posed.bakeModelId,
                posed.bakeFrame1,
                posed.bakeFrame2,
                posed.bakeProgress,
                posed.bakePrewarmFrames,
                posed.bakeFlowControl,
                posed.bakeFrame1Secondary,
                posed.bakeFrame2Secondary);
    }

    private static double ms(long nanos) {
        return nanos / 1_000_000.0;
    }

    /**
     * Draws under 40 ms are not logged; draws under 100 ms log at most once per 750 ms; draws of
     * 100 ms or more always log. A 60 ms draw 500 ms after the last log is skipped.
     */
    private static boolean shouldLogSlowDraw(long totalNanos) {
        if (totalNanos < 40_000_000L) return false;
        long now = System.currentTimeMillis();
        if (totalNanos < 100_000_000L && now - lastSlowDrawProfileMs < 750L) return false;
        lastSlowDrawProfileMs = now;
        return true;
    }

    public static void render(Client client) {
        long drawStart = System.nanoTime();
        long setupNanos = 0L;
        long bakedInitNanos = 0L;
        long atlasNanos = 0L;
        long configureNanos = 0L;
        long alphaNanos = 0L;
        long opaqueNanos = 0L;
        long transparentNanos = 0L;
        long backstopNanos = 0L;
        // Timers are declared before the early returns, so frames that return early do nothing
        // else.
        if (client == null || !GraphicsDisplay.glEmpsNative) return;
        if (Client.worldController == null) return;
        // Read once, so a publish that happens during this frame cannot swap the list between the
        // passes.
        final ArrayList<WorldTransform> list = published;
        if (list.isEmpty()) return;

        long stageStart = System.nanoTime();
        if (shader == null) shader = new GameRenderShader();
        if (!shader.ensureCompiled()) return;
        if (!TerrainRenderer.buildViewProjection(view, proj)) return;
        setupNanos += System.nanoTime() - stageStart;
        final boolean diag = diagFrames < 20 && (++tick <= 3 || (tick % 100) == 0);
        if (diag) diagFrames++;
        shader.bind();
        stageStart = System.nanoTime();
        // The baked cache is initialized on the first enabled frame, and pending uploads are
        // processed every enabled frame before any baked draw.
        if (bakedAnimationEnabled) {
            if (!bakedAnimationInit) {
                BakedAnimationCache.init();
                bakedAnimationInit = true;
            }
            BakedAnimationCache.processUploads();
        }
        bakedInitNanos += System.nanoTime() - stageStart;
        final TerrainAtlas atlas = TerrainRenderer.sharedAtlas();
        // Pending clear requests on both mesh caches are processed here, before any mesh is bound
        // for this frame.
        CachedModelMesh.drainRequestedClear();
        StaticAreaMesh.drainRequestedClear();

        // pack + rebind the atlas for this frame's texture set (built by the collection pass)
        final int[] texIds = publishedTexIds;
        stageStart = System.nanoTime();
        // The atlas is rebuilt only when the published ids differ from what it holds, according to
        // needsRebuild.
        if (texIds.length > 0 && atlas.needsRebuild(texIds)) atlas.build(texIds);
        atlasNanos += System.nanoTime() - stageStart;

        stageStart = System.nanoTime();
        TerrainRenderer.configureScenePass(shader, atlas, TerrainRenderer.shadowsReadyForScenePass());
        // The opaque pass uses a 0.25 cutoff and the transparent pass below lowers it to 0.01.
        shader.setFloat("AlphaCutOff", 0.25f);
        configureNanos += System.nanoTime() - stageStart;
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        TerrainRenderer.enableEmpsBackFaceCull();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDepthMask(true);
        final IntSet dynamicTexIds = new IntSet(); // texture ids referenced while drawing

        // Opaque pass, then transparent pass.
        stageStart = System.nanoTime();
        resolveAlpha(list);
        alphaNanos += System.nanoTime() - stageStart;
        // Draw counters are reset per frame so the diagnostic and slow-draw lines report this
        // frame only.
        dcCachedUnbind = 0; dcCachedBind = 0; dcBakedMiss = 0; dcAreaSources = 0; dcArea = 0; dcCached = 0; dcTransient = 0; dcBakedRest = 0; dcBaked = 0;
        dcFadeDraws = 0; dcFadeLocalPlayerDraws = 0; dcFadeNpcDraws = 0; dcFadeMin = 1f; dcTransientVerts = 0L;
        stageStart = System.nanoTime();
        // Opaque pass: with the split on, only transforms whose fade is at least 0.999 are drawn.
        int count = drawTransforms(list, shader, view, proj, dynamicTexIds, false, true);
        opaqueNanos += System.nanoTime() - stageStart;

        shader.setFloat("AlphaCutOff", 0.01f);
        Gdx.gl.glDepthMask(true);
        stageStart = System.nanoTime();
        // Transparent pass: the same list again, now drawing only the faded transforms, after the
        // opaque ones have written depth.
        count += drawTransforms(list, shader, view, proj, dynamicTexIds, true, true);
        transparentNanos += System.nanoTime() - stageStart;
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        shader.setFloat("AlphaMult", 1f);

        // Rebuild the atlas if the drawn models referenced ids the publish-time pack did not include.
        stageStart = System.nanoTime();
        // Backstop: ids met while drawing but missing from the published pack trigger a rebuild,
        // which only benefits the next frame since this one is already drawn.
        if (dynamicTexIds.size > 0) {
            int[] drawn = dynamicTexIds.iterator().toArray().toArray();
            if (atlas.needsRebuild(drawn)) atlas.build(drawn);
        }
        backstopNanos += System.nanoTime() - stageStart;
        if (diag) System.out.println("[EmpsWorldRenderer] DRAW transforms=" + list.size() + " drawn=" + count
                + " (cached=" + dcCached + " cachedBind=" + dcCachedBind + " cachedUnbind=" + dcCachedUnbind
                + " area=" + dcArea + " areaSources=" + dcAreaSources + " transient=" + dcTransient + " baked=" + dcBaked + " bakedRest=" + dcBakedRest
                + " bakedMiss=" + dcBakedMiss
                + " fadeDraws=" + dcFadeDraws + " fadeMin=" + String.format(Locale.US, "%.2f", dcFadeMinForLog())
                + " localFade=" + dcFadeLocalPlayerDraws + " npcFade=" + dcFadeNpcDraws
                + " shadowDropAlpha=" + lastShadowAlphaDrops
                + " shadowDropLocal=" + lastShadowAlphaDropLocalPlayer
                + " shadowDropNpc=" + lastShadowAlphaDropNpc
                + " transientVerts=" + dcTransientVerts
                + " meshCache=" + CachedModelMesh.cachedEntryCount() + " areaCache=" + StaticAreaMesh.cachedEntryCount()
                + " areaPending=" + StaticAreaMesh.pendingCount()
                + " alphaStates=" + alphaStateCount()
                + " bakedRows=" + BakedAnimationCache.usedRowCount()
                + " bakedEvict=" + BakedAnimationCache.rowEvictionCount()
                + " bakedFull=" + BakedAnimationCache.fullMissCount() + ")");
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        long totalNanos = System.nanoTime() - drawStart;
        if (shouldLogSlowDraw(totalNanos)) {
            System.out.println(String.format(
                    Locale.US,
                    "[EmpsDrawSlow] total=%.1fms | setup=%.1f baked=%.1f atlas=%.1f configure=%.1f alpha=%.1f opaque=%.1f transparent=%.1f backstop=%.1f | transforms=%d drawn=%d cached=%d area=%d areaSources=%d cachedBind=%d cachedUnbind=%d transient=%d bakedDraw=%d bakedRest=%d bakedMiss=%d fadeDraws=%d fadeMin=%.2f localFade=%d npcFade=%d shadowDropAlpha=%d shadowDropLocal=%d shadowDropNpc=%d transientVerts=%d dynamicTexIds=%d meshCache=%d meshMiss=%d areaCache=%d areaPending=%d alphaStates=%d bakedMeshCache=%d bakedRows=%d bakedEvict=%d bakedFull=%d",
                    ms(totalNanos), ms(setupNanos), ms(bakedInitNanos), ms(atlasNanos),
                    ms(configureNanos), ms(alphaNanos), ms(opaqueNanos), ms(transparentNanos),
                    ms(backstopNanos),
                    list.size(), count, dcCached, dcArea, dcAreaSources, dcCachedBind, dcCachedUnbind,
                    dcTransient, dcBaked, dcBakedRest,
                    dcBakedMiss, dcFadeDraws, dcFadeMinForLog(), dcFadeLocalPlayerDraws,
                    dcFadeNpcDraws, lastShadowAlphaDrops, lastShadowAlphaDropLocalPlayer,
                    lastShadowAlphaDropNpc, dcTransientVerts,
                    texIds.length, CachedModelMesh.cachedEntryCount(), CachedModelMesh.pendingMissCount(),
                    StaticAreaMesh.cachedEntryCount(), StaticAreaMesh.pendingCount(),
                    alphaStateCount(), bakedMeshCache.size(), BakedAnimationCache.usedRowCount(),
                    BakedAnimationCache.rowEvictionCount(), BakedAnimationCache.fullMissCount()));
        }
    }

    // per-frame draw counters (render thread) — cached vs area vs transient vs baked
    private static int dcCached, dcCachedBind, dcCachedUnbind, dcBakedMiss, dcTransient, dcBaked, dcBakedRest, dcFadeDraws, dcFadeLocalPlayerDraws, dcFadeNpcDraws, dcArea, dcAreaSources;
    /**
     * Lowest fade drawn this frame; reported as 1 when nothing faded was drawn.
     */
    private static float dcFadeMin = 1f;
    private static long dcTransientVerts;

    /**
     * Shadow-depth form: no alpha, no clip plane, split on with transparentOnly false.
     */
    private static int drawTransforms(ArrayList<WorldTransform> list, GameRenderShader s,
                                      Matrix4 viewM, Matrix4 projM, IntSet dynamicTexIds) {
        return drawTransforms(list, s, viewM, projM, dynamicTexIds, false, false);
    }

    private static int drawTransforms(ArrayList<WorldTransform> list, GameRenderShader s,
                                      Matrix4 viewM, Matrix4 projM, IntSet dynamicTexIds,
                                      boolean transparentOnly, boolean applyAlpha) {
        return drawTransforms(list, s, viewM, projM, dynamicTexIds, transparentOnly, applyAlpha,
                false, 0f, 0f, 0f, 0f);
    }

    private static int drawTransforms(ArrayList<WorldTransform> list, GameRenderShader s,
                                      Matrix4 viewM, Matrix4 projM, IntSet dynamicTexIds,
                                      boolean transparentOnly, boolean applyAlpha, boolean useClipPlane,
                                      float clipA, float clipB, float clipC, float clipD) {
        return drawTransforms(list, s, viewM, projM, dynamicTexIds, transparentOnly, applyAlpha, true,
                useClipPlane, clipA, clipB, clipC, clipD, false);
    }

    /**
     * Water form: alpha applied but no opaque/transparent split, so each transform is drawn once
     * whatever its fade.
     */
    private static int drawTransformsUnsplit(ArrayList<WorldTransform> list, GameRenderShader s,
                                             Matrix4 viewM, Matrix4 projM, IntSet dynamicTexIds,
                                             boolean useClipPlane,
                                             float clipA, float clipB, float clipC, float clipD) {
        return drawTransforms(list, s, viewM, projM, dynamicTexIds, false, true,
                false, useClipPlane, clipA, clipB, clipC, clipD, false);
    }

    /**
     * Routes each transform to one of four paths in order: baked animation when enabled and
     * described, the shared transient mesh, a static area mesh, or the shared cached model mesh.
     * With the split on, a transform is drawn only in the pass matching its faded state. A cached
     * mesh stays bound across consecutive cached draws and the baked uniform stays enabled across
     * baked draws, each switched off only when another path needs it.
     */
    private static int drawTransforms(ArrayList<WorldTransform> list, GameRenderShader s,
                                      Matrix4 viewM, Matrix4 projM, IntSet dynamicTexIds,
                                      boolean transparentOnly, boolean applyAlpha, boolean splitByTransparency,
                                      boolean useClipPlane, float clipA, float clipB, float clipC, float clipD,
                                      boolean waterPriorityOnly) {
        int count = 0; Mesh bound = null; boolean bakeAnimUniformEnabled = false;
        for (int i = 0; i < list.size(); i++) {
            WorldTransform t = list.get(i);
            if (waterPriorityOnly && !isWaterPriorityTransform(t)) continue;
            // Without applyAlpha every transform draws at full opacity and falls into the opaque
            // side of the split.
            final float fade = applyAlpha ? t.alphaCurrent : 1f;
            final boolean fadedThisModel = fade < 0.999f;
            boolean useBakedAnimationUniform = bakedAnimationEnabled && t.wantsBakedAnimation();
            if (useBakedAnimationUniform) {
                boolean bakedPass = !splitByTransparency || transparentOnly == fadedThisModel;
                // Out of its pass, a non-transient baked transform is skipped here; a transient
                // one continues to the transient path, which applies the same split test.
                if (!bakedPass && !t.isTransientMesh()) continue;
                if (!bakedPass) {
                    if (bakeAnimUniformEnabled) { s.disableBakedAnimation(); bakeAnimUniformEnabled = false; }
                } else {
                    // The baked path renders its own rest mesh, so any bound cached mesh is
                    // unbound first.
                    if (bound != null) { bound.unbind(s.raw()); bound = null; dcCachedUnbind++; }
                    if (drawBaked(t, s, viewM, projM, fade, useClipPlane, clipA, clipB, clipC, clipD)) {
                        bakeAnimUniformEnabled = true;
                        count++; dcBaked++; recordDrawAlpha(t, fade);
                        continue;
                    }
                    // Baked drawing failed, for example because the frame is not baked yet, so the
                    // uniform is switched off before falling back.
                    s.disableBakedAnimation();
                    bakeAnimUniformEnabled = false;
                    if (!t.isTransientMesh()) {
                        dcBakedMiss++;
                        // Non-transient transforms fall back to their static rest pose and count
                        // as a baked miss; transient ones fall through to their vertex copy below.
                        if (drawBakedRest(t, s, viewM, projM, fade, useClipPlane, clipA, clipB, clipC, clipD)) {
                            count++; dcBakedRest++; recordDrawAlpha(t, fade);
                        }
                        continue;
                    }
                }
            }
            // One shared mesh is reused: the transform's vertices are uploaded on each draw, and
            // its capacity only grows.
            if (t.isTransientMesh()) {
                if (splitByTransparency && transparentOnly != fadedThisModel) continue;
                if (bound != null) { bound.unbind(s.raw()); bound = null; dcCachedUnbind++; }
                if (bakeAnimUniformEnabled) { s.disableBakedAnimation(); bakeAnimUniformEnabled = false; }
                s.setFloat("AlphaMult", fade);
                buildModelMatrix(model, t);
                s.setMvp(model, viewM, projM);
                if (useClipPlane) s.setClipPlane(clipA, clipB, clipC, clipD);
                applyNormal(s, t.heading);
                ensureTransientMesh(t.localVertexCount);
                transientMesh.setVertices(t.localVertices, 0, t.localVertexCount * 15);
                transientMesh.render(s.raw(), GL20.GL_TRIANGLES, 0, t.localVertexCount);
                count++; dcTransient++; dcTransientVerts += t.localVertexCount; recordDrawAlpha(t, fade);
                continue;
            }

            if (t.isStaticAreaMesh()) {
                final boolean modelFaded = fade < 0.999f;
                if (splitByTransparency && transparentOnly != modelFaded) continue;
                final StaticAreaMesh area = t.staticAreaMesh;
                final Mesh mesh = area == null ? null : area.mesh();
                if (mesh == null || area.vertexCount() <= 0) continue;
                if (bakeAnimUniformEnabled) { s.disableBakedAnimation(); bakeAnimUniformEnabled = false; }
                mesh.bind(s.raw()); bound = mesh; dcCachedBind++;
                s.setFloat("AlphaMult", fade);
                buildModelMatrix(model, t);
                s.setMvp(model, viewM, projM);
                if (useClipPlane) s.setClipPlane(clipA, clipB, clipC, clipD);
                // area meshes carry no yaw of their own, so the normal matrix stays identity
                applyNormal(s, 0);
                mesh.render(s.raw(), GL20.GL_TRIANGLES, 0, area.vertexCount(), false);
                // The draw time is handed to the area mesh through touch.
                area.touch(System.currentTimeMillis());
                count++; dcCached++; dcArea++; dcAreaSources += area.sourceCount(); recordDrawAlpha(t, fade);
                continue;
            }

            // plain model: shared cached mesh placed by the model matrix
            final CachedModelMesh cached = CachedModelMesh.of(t.model, dynamicTexIds, true);
            if (cached == null) continue;
            final boolean modelFaded = fade < 0.999f;
            if (splitByTransparency && transparentOnly != modelFaded) continue;
            final Mesh mesh = cached.mesh();
            if (mesh == null) continue;
            if (bakeAnimUniformEnabled) { s.disableBakedAnimation(); bakeAnimUniformEnabled = false; }
            mesh.bind(s.raw()); bound = mesh; dcCachedBind++;
            s.setFloat("AlphaMult", fade);
            buildModelMatrix(model, t);
            s.setMvp(model, viewM, projM);
            if (useClipPlane) s.setClipPlane(clipA, clipB, clipC, clipD);
            applyNormal(s, t.heading);
            mesh.render(s.raw(), GL20.GL_TRIANGLES, 0, cached.vertexCount(), false);
            count++; dcCached++; recordDrawAlpha(t, fade);
        }
        // Leaves no mesh bound and the baked uniform off for whatever draws next with this shader.
        if (bound != null) { bound.unbind(s.raw()); dcCachedUnbind++; }
        if (bakeAnimUniformEnabled) s.disableBakedAnimation();
        return count;
    }

    /**
     * Counts faded draws per owner kind and tracks the lowest fade; draws at 0.999 or above are
     * ignored.
     */
    private static void recordDrawAlpha(WorldTransform t, float fade) {
        if (fade >= 0.999f) return;
        dcFadeDraws++;
        if (t != null) {
            if (t.alphaOwnerType == EMPS_ALPHA_OWNER_TYPE_PLAYER || t.localPlayer) {
                dcFadeLocalPlayerDraws++;
            } else if (t.alphaOwnerType == EMPS_ALPHA_OWNER_TYPE_NPC) {
                dcFadeNpcDraws++;
            }
        }
        if (fade < dcFadeMin) dcFadeMin = fade;
    }

    private static float dcFadeMinForLog() {
        return dcFadeDraws == 0 ? 1f : dcFadeMin;
    }

    /**
     * Needs the candidate flag, alpha above 0.75, and a light-offset distance within 32 tiles at
     * quality 4 or higher, 24 at quality 3, and 16 below that.
     */
    private static boolean isWaterPriorityTransform(WorldTransform t) {
        if (t == null || !t.waterPriorityCandidate) return false;
        if (t.alphaCurrent <= EMPS_ALPHA_SHADOW_GATE) return false;
        int q = Client.waterReflectionQuality;
        float maxDistance = q >= 4 ? 32f : (q >= 3 ? 24f : 16f);
        return t.waterPriorityDistanceTiles <= maxDistance;
    }

    /**
     * Flags models near the player, large, or with partly transparent faces, and stores the
     * light-offset distance. For radius 200 and height 400: sizeXZ = 50, or 62.5 with the
     * render-type boost, and sizeY = 100. The reflection radius is max(62.5, 100) / 128 * 0.5 ≈
     * 0.39, clamped to 0.5. The offsets are then 1.27167 * 0.5 ≈ 0.64 and 1.58256 * 0.5 ≈ 0.79
     * tiles.
     */
    private static void stampEmpsWaterPriority(WorldTransform t, Model source, int sx, int sy, long uid) {
        if (t == null || source == null || Client.myPlayer == null) return;
        float tileX = sx == Integer.MIN_VALUE ? t.worldX / 128f : (float) sx;
        float tileY = sy == Integer.MIN_VALUE ? t.worldZ / 128f : (float) sy;
        // Player tile comes from (position - 6) >> 7, for example x = 1286 gives 1280 >> 7 = 10.
        float playerX = (Client.myPlayer.x - 6) >> 7;
        float playerY = (Client.myPlayer.y - 6) >> 7;

        float sizeXZ = Math.max(16f, source.modelRadius * 0.25f);
        float sizeY = Math.max(16f, source.modelHeight * 0.25f);
        if (empsShadowRenderType(uid) <= 2) sizeXZ *= 1.25f;
        float refX = tileX + (sizeXZ / 128f);
        float refY = tileY + (sizeXZ / 128f);
        float dRefX = refX - playerX;
        float dRefY = refY - playerY;
        float refDist = dRefX * dRefX + dRefY * dRefY;
        int typeClass = empsRenderTypeClass(uid);
        // Close means a squared reference distance within 576 (24 tiles) for classes 0 and 2, or
        // within 64 (8 tiles) for the others.
        int classDist = (typeClass == 0 || typeClass == 2) ? 24 * 24 : 8 * 8;
        int refDistInt = Math.round(refDist);
        boolean closeObject = refDistInt <= classDist;
        // Large means round(sizeXZ * 0.25) >= 32, that is sizeXZ >= 126, a model radius of 504, or
        // about 404 with the 1.25 boost.
        boolean largeObject = Math.round(sizeXZ * 0.25f) >= 32;
        boolean partialFaceAlpha = hasPartialFaceAlpha(source);
        if (!closeObject && !largeObject && !partialFaceAlpha) return;

        float reflectionRadius = clampFloat(Math.max(sizeXZ, sizeY) * (1.0f / 128f) * 0.5f, 0.5f, 6.0f);
        float lightOffsetX = (1f + EMPS_CAMERA_LIGHT_O_X) * reflectionRadius;
        float lightOffsetY = (1f + EMPS_CAMERA_LIGHT_O_Z) * reflectionRadius;
        float cx = tileX + lightOffsetX;
        float cy = tileY + lightOffsetY;
        float dx = cx - playerX;
        float dy = cy - playerY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // On a merged record the nearest distance wins, so stamping the same transform again never
        // moves it farther away.
        if (!t.waterPriorityCandidate || distance < t.waterPriorityDistanceTiles) {
            t.waterPriorityCandidate = true;
            t.waterPriorityDistanceTiles = distance;
            t.waterPriorityRadiusTiles = reflectionRadius;
        }
    }

    /**
     * Clears the mask first, so transforms that fail any test below cast no shadow. Qualifying
     * transforms get a bit for each cascade whose range contains their light-offset distance,
     * widened by 0.5 + 2 * radius. With base 16 tiles, scales 1 and 2 and radius 0.5, distance 15
     * falls in [-1.5, 17.5] and [14.5, 33.5], giving mask 0b11.
     */
    private static void stampEmpsShadowLayers(WorldTransform t, Model source, int sx, int sy, long uid) {
        if (t == null) return;
        t.shadowCascadeMask = 0;
        t.shadowDistanceTiles = Float.MAX_VALUE;
        t.shadowRadiusTiles = 0f;
        if (source == null || Client.myPlayer == null || !(Client.useShadows || Client.shadowSetting > 0)) return;

        float tileX = sx == Integer.MIN_VALUE ? t.worldX / 128f : (float) sx;
        float tileY = sy == Integer.MIN_VALUE ? t.worldZ / 128f : (float) sy;
        float playerX = (Client.myPlayer.x - 6) >> 7;
        float playerY = (Client.myPlayer.y - 6) >> 7;

        float sizeXZ = Math.max(16f, source.modelRadius * 0.25f);
        float sizeY = Math.max(16f, source.modelHeight * 0.25f);
        if (empsShadowRenderType(uid) <= 2) sizeXZ *= 1.25f;
        float refX = tileX + (sizeXZ / 128f);
        float refY = tileY + (sizeXZ / 128f);
        float dRefX = refX - playerX;
        float dRefY = refY - playerY;
        float refDist = dRefX * dRefX + dRefY * dRefY;
        int typeClass = empsRenderTypeClass(uid);
        int classDist = (typeClass == 0 || typeClass == 2) ? 24 * 24 : 8 * 8;
        boolean closeObject = Math.round(refDist) <= classDist;
        boolean largeObject = Math.round(sizeXZ * 0.25f) >= 32;
        // Here semi-transparent means dynamic-frame content or an entity model; face alpha values
        // are not inspected.
        boolean alphaFace = isEmpsSemiTransparentForShadow(t, source);
        if (!closeObject && !largeObject && !alphaFace) return;

        float reflectionRadius = clampFloat(Math.max(sizeXZ, sizeY) * (1.0f / 128f) * 0.5f, 0.5f, 6.0f);
        float lightOffsetX = (1f + EMPS_CAMERA_LIGHT_O_X) * reflectionRadius;
        float lightOffsetY = (1f + EMPS_CAMERA_LIGHT_O_Z) * reflectionRadius;
        float cx = tileX + lightOffsetX;
        float cy = tileY + lightOffsetY;
        float dx = cx - playerX;
        float dy = cy - playerY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        float padding = 0.5f + reflectionRadius * 2f;
        int baseTiles = ShadowMap.shadowBaseTiles();
        int mask = 0;
        int maxCascades = Math.min(ShadowMap.cascadeCount(), 4);
        int connected = 0;
        for (int ci = 0; ci < maxCascades; ci++) {
            float near = ci == 0 ? 0f : baseTiles * ShadowMap.shadowDistanceScale(ci - 1);
            float far = baseTiles * ShadowMap.shadowDistanceScale(ci);
            if (distance >= near - padding && distance <= far + padding) {
                mask |= 1 << ci;
                // At most three cascades are assigned even if the distance band overlaps more.
                if (++connected >= 3) break;
            }
        }
        t.shadowCascadeMask = mask;
        t.shadowDistanceTiles = distance;
        t.shadowRadiusTiles = reflectionRadius;
    }

    /**
     * Out-of-range types map to class 4, which uses the 8-tile reach.
     */
    private static int empsRenderTypeClass(long uid) {
        int type = ObjectManager.getObjectType(uid);
        return type >= 0 && type < EMPS_RENDER_TYPE_CLASS.length ? EMPS_RENDER_TYPE_CLASS[type] : 4;
    }

    /**
     * Bits 52-55 of the uid give a value 0..15; 2 or less enlarges the footprint by 1.25.
     */
    private static int empsShadowRenderType(long uid) {
        return (int) ((uid >> 52) & 0xFL);
    }

    /**
     * Any face alpha strictly between 0 and 254 counts as partly transparent; a model without
     * alpha values has none.
     */
    private static boolean hasPartialFaceAlpha(Model source) {
        int[] faceAlpha = source.triangleAlphaValues;
        if (faceAlpha == null) return false;
        for (int i = 0; i < faceAlpha.length; i++) {
            int alpha = faceAlpha[i];
            if (alpha > 0 && alpha < 254) return true;
        }
        return false;
    }

    private static boolean isEmpsSemiTransparentForShadow(WorldTransform t, Model source) {
        return (t != null && t.dynamicFrame) || (source != null && source.isEntity);
    }

    private static float clampFloat(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Prewarms the cache, then needs the first frame baked and ready, else returns false so the
     * caller falls back. A second frame is blended only when it is set, progress is positive, it
     * differs from the first, it is ready, and it shares the first frame's texture. Otherwise both
     * rows are the first frame's row with progress 0.
     */
    private static boolean drawBaked(WorldTransform t, GameRenderShader s, Matrix4 viewM, Matrix4 projM,
                                     float fade, boolean useClipPlane, float clipA, float clipB, float clipC, float clipD) {
        try {
            Model restModel = t.bakedAnimModel;
            if (restModel == null || restModel.vertexCount <= 0) return false;
            BakedAnimationCache.prewarm(restModel, t.bakedModelId, t.bakedPrewarmFrames);
            BakedFrame f1 = BakedAnimationCache.getOrBake(restModel, t.bakedModelId, t.bakedFrame1, t.bakedFrame1Secondary, t.bakedFlowControl);
            if (f1 == null || !f1.ready) {
                logLocalBakedFrame(t, f1, null, 0f);
                return false;
            }
            int row1 = f1.row;
            int row2 = row1;
            float progress = 0f;
            BakedFrame f2 = null;
            if (t.bakedFrame2 >= 0 && t.bakedProgress > 0f
                    && (t.bakedFrame2 != t.bakedFrame1 || t.bakedFrame2Secondary != t.bakedFrame1Secondary)) {
                f2 = BakedAnimationCache.getOrBake(restModel, t.bakedModelId, t.bakedFrame2, t.bakedFrame2Secondary, t.bakedFlowControl);
                if (f2 != null && f2.ready && f2.texture == f1.texture) {
                    row2 = f2.row;
                    progress = t.bakedProgress;
                }
            }
            logLocalBakedFrame(t, f1, f2, progress);

            // rest-pose mesh shared by every frame of this model
            final Mesh mesh = bakedMeshOf(restModel);
            if (mesh == null) return false;
            s.setFloat("AlphaMult", fade);
            buildModelMatrix(model, t);
            s.setMvp(model, viewM, projM);
            if (useClipPlane) s.setClipPlane(clipA, clipB, clipC, clipD);
            applyNormal(s, t.heading);
            BakedAnimationCache.bindFor(f1.texture);
            s.setBakedAnimation(14, 15, f1.row, row2, progress);
            final int vc = mesh.getNumVertices();
            mesh.render(s.raw(), GL20.GL_TRIANGLES, 0, vc);
            // Any throw during baked drawing reports failure so the caller's fallback draws the
            // model.
            return true;
        } catch (Throwable bakedError) {
            return false;
        }
    }

    /**
     * Logs the local player's baked frame state at most once per second; unready or missing frames
     * print row -1.
     */
    private static void logLocalBakedFrame(WorldTransform t, BakedFrame f1, BakedFrame f2, float progress) {
        if (t == null || !t.localPlayer) return;
        long now = System.currentTimeMillis();
        if (now - lastLocalBakedLogMs < 1000L) return;
        lastLocalBakedLogMs = now;
        int row1 = f1 == null ? -1 : f1.row;
        int row2 = f2 == null ? -1 : f2.row;
        boolean ready1 = f1 != null && f1.ready;
        boolean ready2 = f2 != null && f2.ready;
        int flow = t.bakedFlowControl == null ? 0 : t.bakedFlowControl.length;
        int verts = t.bakedAnimModel == null ? 0 : t.bakedAnimModel.vertexCount;
        System.out.println("[BakedLocalPlayer] f1=" + t.bakedFrame1
                + " s1=" + t.bakedFrame1Secondary
                + " f2=" + t.bakedFrame2
                + " s2=" + t.bakedFrame2Secondary
                + " flow=" + flow
                + " prog=" + progress
                + " row1=" + row1 + " ready1=" + ready1
                + " row2=" + row2 + " ready2=" + ready2
                + " verts=" + verts);
    }

    /**
     * Draws the rest mesh with the animation uniform off, used when the baked frame was not ready.
     */
    private static boolean drawBakedRest(WorldTransform t, GameRenderShader s, Matrix4 viewM, Matrix4 projM,
                                         float fade, boolean useClipPlane, float clipA, float clipB, float clipC, float clipD) {
        try {
            Model restModel = t.bakedAnimModel;
            if (restModel == null || restModel.vertexCount <= 0) return false;
            final Mesh mesh = bakedMeshOf(restModel);
            if (mesh == null) return false;
            s.disableBakedAnimation();
            s.setFloat("AlphaMult", fade);
            buildModelMatrix(model, t);
            s.setMvp(model, viewM, projM);
            if (useClipPlane) s.setClipPlane(clipA, clipB, clipC, clipD);
            applyNormal(s, t.heading);
            mesh.render(s.raw(), GL20.GL_TRIANGLES, 0, mesh.getNumVertices());
            return true;
        } catch (Throwable restError) {
            return false;
        }
    }

    /**
     * Keyed by object identity, so equal-looking Model instances get separate meshes; entries stay
     * until clearBakedMeshes. A model that yields no vertices is not cached and is built again on
     * the next request.
     */
    private static final IdentityHashMap<Model, Mesh> bakedMeshCache = new IdentityHashMap<>();
    private static Mesh bakedMeshOf(Model m) {
        Mesh mesh = bakedMeshCache.get(m);
        if (mesh != null) return mesh;
        FloatArray v = new FloatArray(Math.max(64, m.triangleCount * 3) * 15);
        ModelMeshBuilder.appendModelBaked(v, m);
        int vc = v.size / 15;
        if (vc <= 0) return null;
        float[] verts = new float[v.size];
        System.arraycopy(v.items, 0, verts, 0, v.size);
        mesh = TerrainRenderer.newWorldMesh(vc);
        mesh.setVertices(verts, 0, verts.length);
        bakedMeshCache.put(m, mesh);
        return mesh;
    }

    /** Disposes the baked rest-pose meshes (GL must be current). */
    static void clearBakedMeshes() {
        // Each mesh is disposed before the map is emptied, so GL buffers are released rather than
        // just forgotten.
        for (Mesh m : bakedMeshCache.values()) { if (m != null) m.dispose(); }
        bakedMeshCache.clear();
    }

    /**
     * Resolves per-transform draw alpha. Keyed transforms step toward their target once per draw
     * cycle by 0.05, scaled by the wall-clock time since the previous cycle (1.0 at 20 ms).
     */
    private static synchronized void resolveAlpha(ArrayList<WorldTransform> list) {
        // The game's draw cycle is the step clock: states advance once per cycle, and pruning ages
        // are measured in cycles.
        int cycle = Client.drawCycle;
        pruneAlphaStates(cycle);
        float step = alphaFrameScale(cycle) * EMPS_ALPHA_STEP;
        for (int i = 0; i < list.size(); i++) {
            WorldTransform t = list.get(i);
            // A model-supplied alpha overrides fading entirely and never touches the key state.
            if (t.alphaCurrentOverride >= 0f) {
                t.alphaCurrent = t.alphaCurrentOverride;
                continue;
            }
            // Unkeyed transforms jump straight to their target.
            if (t.alphaKey == 0L) { t.alphaCurrent = t.alphaTarget; continue; }
            AlphaState state = alphaByKey.get(t.alphaKey);
            if (state == null) {
                state = new AlphaState();
                alphaByKey.put(t.alphaKey, state);
            }
            state.lastSeenCycle = cycle;
            // Stepping at most once per cycle keeps repeated resolves from speeding up the fade.
            // From 0.25 toward 1.0 at 20 ms frames it takes (1.0 - 0.25) / 0.05 = 15 cycles.
            if (state.cycle != cycle) {
                state.cycle = cycle;
                float delta = t.alphaTarget - state.current;
                // Differences of 0.001 or less are treated as reached and left unchanged.
                if (Math.abs(delta) > 0.001f) {
                    state.current = clampFloat(state.current + (delta > 0f ? step : -step), 0f, 1f);
                }
            }
            t.alphaCurrent = state.current;
        }
    }

    /**
     * Unkeyed lookups report full opacity, and keys with no state yet report the 0.25 starting
     * value a new state would get.
     */
    static float alphaCurrentForKey(long alphaKey) {
        synchronized (EmpsWorldRenderer.class) {
            if (alphaKey == 0L) return 1f;
            AlphaState state = alphaByKey.get(alphaKey);
            return state == null ? EMPS_ALPHA_INITIAL : state.current;
        }
    }

    /**
     * Over 32768 states the map is cleared outright. Below 8192 states the stale scan only runs
     * when the cycle is a multiple of 64, and at 8192 or more it runs every call. A negative age,
     * as after the cycle counter wraps or resets, also counts as stale.
     */
    private static void pruneAlphaStates(int cycle) {
        if (alphaByKey.size == 0) return;
        if (alphaByKey.size > ALPHA_MAX_STATES) {
            alphaByKey.clear();
            staleAlphaKeys.clear();
            return;
        }
        if (alphaByKey.size < 8192 && (cycle & 63) != 0) return;

        staleAlphaKeys.clear();
        for (LongMap.Entry<AlphaState> entry : (Iterable<LongMap.Entry<AlphaState>>) alphaByKey.entries()) {
            AlphaState state = entry.value;
            if (state == null) {
                staleAlphaKeys.add(entry.key);
                continue;
            }
            int age = cycle - state.lastSeenCycle;
            if (age < 0 || age > ALPHA_STALE_CYCLES) staleAlphaKeys.add(entry.key);
        }
        for (int i = 0; i < staleAlphaKeys.size; i++) alphaByKey.remove(staleAlphaKeys.get(i));
    }

    /**
     * Measured on the first call of a cycle and reused for the rest of it. The elapsed time is
     * clamped to 0.2-100 ms and multiplied by 50, so 20 ms gives 1.0, 40 ms gives 2.0 (a step of
     * 0.1), and 100 ms gives 5.0. The very first call returns 1.
     */
    private static float alphaFrameScale(int cycle) {
        if (alphaFrameCycle == cycle) return alphaFrameScale;
        long now = System.nanoTime();
        float scale = 1f;
        if (alphaFrameLastNanos != 0L) {
            float dt = (now - alphaFrameLastNanos) / 1_000_000_000f;
            dt = dt < 0.0002f ? 0.0002f : (dt > 0.1f ? 0.1f : dt);
            scale = clampFloat(dt * 50f, 0.01f, 5.0f);
        }
        alphaFrameLastNanos = now;
        alphaFrameCycle = cycle;
        alphaFrameScale = scale;
        return scale;
    }

    private static int alphaStateCount() {
        return alphaByKey.size;
    }

    /**
     * Uses the uid when set. Otherwise it mixes the model's identity hash with position and
     * heading in FNV-1a 64-bit style, so a newly created Model instance gets a new key and fades
     * in again. A zero hash maps to 1 because 0 means unkeyed in resolveAlpha.
     */
    private static long transformKey(Model posed, long uid, int worldX, int worldHeight, int worldZ, int heading) {
        if (uid != 0L) return uid;
        long h = 0xcbf29ce484222325L;
        h = (h ^ System.identityHashCode(posed)) * 0x100000001b3L;
        h = (h ^ worldX) * 0x100000001b3L;
        h = (h ^ worldHeight) * 0x100000001b3L;
        h = (h ^ worldZ) * 0x100000001b3L;
        h = (h ^ heading) * 0x100000001b3L;
        return h == 0L ? 1L : h;
    }

    /**
     * Same FNV-1a style mix over uid and position; callers only consult it for non-zero uids.
     */
    private static long dedupKey(long uid, int worldX, int worldHeight, int worldZ) {
        long h = 0xcbf29ce484222325L;
        h = (h ^ uid) * 0x100000001b3L;
        h = (h ^ worldX) * 0x100000001b3L;
        h = (h ^ worldHeight) * 0x100000001b3L;
        h = (h ^ worldZ) * 0x100000001b3L;
        return h;
    }

    /**
     * Single transient mesh shared by every transient draw, replaced only when a larger vertex
     * count is needed.
     */
    private static Mesh transientMesh;
    private static int transientMeshCap = 0;

    /**
     * Grows by recreating, for example 5000 vertices against a capacity of 4096 disposes the old
     * mesh and creates a 5000-vertex one; it never shrinks below 4096.
     */
    private static void ensureTransientMesh(int vertexCount) {
        if (transientMesh != null && transientMeshCap >= vertexCount) return;
        if (transientMesh != null) transientMesh.dispose();
        transientMeshCap = Math.max(vertexCount, 64 * 64);
        transientMesh = TerrainRenderer.newWorldMesh(transientMeshCap);
    }

    private static final Matrix3 NORMAL_MAT = new Matrix3();
    private static void applyNormal(GameRenderShader s, int heading) {
        // Headings wrap at 2048 steps; yaw 0 uses exact 0 and 1 instead of table entries, and the
        // tables are read as fixed point over 65536.
        int yaw = heading & 2047;
        float sin = yaw != 0 ? (Rasterizer.SINE[yaw] / 65536f) : 0f;
        float cos = yaw != 0 ? (Rasterizer.COSINE[yaw] / 65536f) : 1f;
        // a pure yaw rotation is its own normal matrix (only x/z rotate)
        NORMAL_MAT.idt();
        // In column-major order these set m00 = cos, m02 = sin, m20 = -sin and m22 = cos, the same
        // rotation as buildModelMatrix without scale.
        NORMAL_MAT.val[0] = cos; NORMAL_MAT.val[6] = sin;
        NORMAL_MAT.val[2] = -sin; NORMAL_MAT.val[8] = cos;
        s.setNormalMatrix(NORMAL_MAT);
    }

    /**
     * Yaw-rotate + per-model scale + translate, straight into the GL column-major float[16] — no
     * intermediate mat4.
     */
    private static void buildModelMatrix(Matrix4 out, WorldTransform t) {
        // Same yaw handling as applyNormal, so the normals rotate with the geometry.
        int yaw = t.heading & 2047;
        float sin = yaw != 0 ? (Rasterizer.SINE[yaw] / 65536f) : 0f;
        float cos = yaw != 0 ? (Rasterizer.COSINE[yaw] / 65536f) : 1f;
        float sx = t.scaleX, sy = t.scaleY, sz = t.scaleZ;
        float[] m = out.val;
        // Columns 0 and 2 carry the yaw rotation scaled on x and z, column 1 the y scale, and
        // column 3 the world translation; heading 0 at scale 1 reduces to a pure translation.
        m[0] = cos * sx; m[4] = 0;  m[8]  = sin * sz; m[12] = t.worldX;
        m[1] = 0;        m[5] = sy; m[9]  = 0;        m[13] = t.worldHeight;
        m[2] = -sin * sx; m[6] = 0; m[10] = cos * sz; m[14] = t.worldZ;
        m[3] = 0;        m[7] = 0;  m[11] = 0;        m[15] = 1;
    }
}
