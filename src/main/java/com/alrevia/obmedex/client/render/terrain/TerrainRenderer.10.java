package com.alrevia.obmedex.client.render.terrain;

import activity.ActivityResultArgs;
import batch.RenderBatch;
import com.badlogic.gdx.math.Matrix4;
import game.RenderSettings;
import game.TerrainLevel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentHashMap;
import sync.RenderLock;
import texture.TextureBitmaps;
import util.EntryIterator;
import util.IndexCollector;
import util.IntList;
import util.IntObjectMap;
import util.MapEntry;
import util.VertexWriter;
import world.TerrainData;
import app.render.TerrainSectionGroup;

/**
 * Shared static state for building terrain patches and publishing them. emptyBatch holds the
 * currently published SceneSnapshot and starts as an empty one with serial 0. The published*
 * fields are copies of the build counters, taken at the end of a successful refreshTerrain.
 */
public abstract class TerrainRenderer {
  public static RenderBatch currentBatch;
  public static volatile int cachedKeyCount;
  public static int buildRegionLayout;
  public static volatile int lastRowIndex;
  public static volatile int sectionCount;
  public static volatile int sectionBase;
  public static volatile int cullVersion;
  public static volatile int flagCount;
  public static long patchBuildNanos;
  public static volatile int revision;
  public static int buildCount;
  public static volatile int bufferedCount;
  public static long patchVertexTotal;
  public static volatile int playerCount;
  public static long maxPatchNanos;
  public static volatile int drawCounterSnapshot;
  public static int maxPatchVertices;
  public static volatile long publishedRefreshNanos;
  public static int buildStat06;
  public static volatile long publishedManifestNanos;
  public static long buildStat07;
  public static volatile int lastFadeMode;
  public static int buildStat08;
  public static int buildStat09;
  public static int buildStat10;
  public static int buildStat11;
  public static int buildStat12;
  public static int buildStat13;
  public static int buildStat14;
  public static int buildStat15;
  public static int buildStat16;
  public static int buildStat17;
  public static int buildStat18;
  public static int buildStat19;
  public static int buildStat20;
  public static volatile int currentFrame;
  public static int buildStat21;
  public static volatile int frameStat01;
  public static long refreshNanos;
  public static volatile int frameStat02;
  public static volatile long publishedPatchNanos;
  public static volatile int frameStat03;
  public static volatile int frameStat04;
  public static volatile long buildGeneration;
  public static volatile int publishedBuildCount;
  public static int layoutParam1;
  public static volatile int frameStat05;
  public static volatile long completedStamp;
  public static volatile long publishedVertexTotal;
  public static volatile long publishedMaxPatchNanos;
  public static volatile int publishedMaxPatchVertices;
  public static volatile int frameStat06;
  public static volatile int publishedStat06;
  public static int layoutParam2;
  public static volatile int frameStat07;
  public static volatile long publishedStat07;
  public static volatile int frameStat08;
  public static long timeMark1;
  public static volatile int publishedStat08;
  public static volatile int publishedStat09;
  public static volatile int publishedStat10;
  public static volatile int frameStat09;
  public static long timeMark2;
  public static volatile int publishedStat11;
  public static volatile int publishedStat12;
  public static volatile int publishedStat13;
  public static volatile int publishedStat14;
  public static boolean building;
  public static volatile int publishedStat15;
  public static volatile int publishedStat16;
  public static volatile int publishedStat17;
  public static long lastBuildKey;
  public static volatile int publishedStat18;
  public static TerrainData activeContext;
  public static volatile int publishedStat19;
  public static volatile int frameStat10;
  public static volatile int publishedStat20;
  public static int layoutParam3;
  public static volatile int publishedStat21;
  public static int layoutParam4;
  public static volatile int lodCount;
  public static boolean rebuildEnabled;
  public static volatile boolean buildDirty;
  public static boolean dirtyFlag2;
  public static volatile boolean hasPatches;
  public static final int[] levelTable = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
  public static final int[] debugColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
  public static volatile int activeVersion = StaticAreaMesh.generation;
  /**
   * Holds the last frame that rebuildTerrain finished. Integer.MIN_VALUE matches no frame, so the
   * next call always does the work.
   */
  public static volatile int minLayer = Integer.MIN_VALUE;
  public static volatile SceneSnapshot emptyBatch = new SceneSnapshot(0L, null, null, new ArrayList(0), new int[0]);
  public static final ArrayList batchList = new ArrayList(2048);
  public static final HashSet dirtyPieceSet = new HashSet();
  public static final HashMap bufferMap = new HashMap();
  public static final IndexCollector bufferA = new IndexCollector();
  public static final IndexCollector secondaryIndices = new IndexCollector();
  public static final HashSet activeSet2 = new HashSet();
  public static final HashSet pendingSet = new HashSet();
  public static boolean allowSplit = true;
  public static boolean allowIncremental = true;
  public static long activeContextStamp = Long.MIN_VALUE;
  public static int lastMarker = Integer.MIN_VALUE;
  public static float rangeLimit = 512.0F;
  public static final Matrix4 cameraMatrix = new Matrix4();
  public static final Matrix4 cullMatrix = new Matrix4();
  public static final Matrix4 scratchMatrix = new Matrix4();
  public static final IdentityHashMap identityCache = new IdentityHashMap();
  public static final ConcurrentHashMap.KeySetView sharedKeySet = ConcurrentHashMap.newKeySet();
  public static final ConcurrentHashMap.KeySetView secondaryKeySet = ConcurrentHashMap.newKeySet();
  public static final IntList scratchKeys = new IntList(128, false);
  public static final IndexCollector spareIndices = new IndexCollector();
  public static volatile float scaleFactor = 1.0F;
  /**
   * Keyed by int with TextureSlotState values. pruneStaleEntries removes entries by the age of
   * their stamp.
   */
  public static final IntObjectMap alphaStates = new IntObjectMap(4096);
  public static final IntList staleKeys = new IntList(1024, false);

  /**
   * Builds one patch mesh from terrain. Returns null when no vertices were emitted. Timing is
   * recorded before that check, so empty patches still add to patchBuildNanos and can set
   * maxPatchNanos, but they leave buildCount and patchVertexTotal unchanged.
   */
  public static TerrainTile buildPatch(TerrainLevel terrain, int mapStamp, int worldTime, int cacheIndex, int layerIndex,
      long palette, float alpha) {
    long start = System.nanoTime();
    boolean streaming = TextureBitmaps.readyFlag;
    // This is the shared bufferA, so indices build up across patches. refreshTerrain sorts them
    // into the published snapshot and clears them in its finally block.
    IndexCollector patchIndices = bufferA;
    TerrainMeshBuilder.feedIndicesFiltered(terrain, patchIndices, streaming);
    TileSnapshot snapshot = buildRegionData(terrain, streaming);
    // Three vertices per face, with a floor of 64 vertices. For example, 100 faces reserve 300 *
    // 15 = 4500 floats.
    int estimate = terrain != null && terrain.faceCount > 0 ? terrain.faceCount * 3 : 0;
    // 15 floats per vertex
    VertexWriter writer = new VertexWriter(Math.max(64, estimate) * 15);
    boolean built = TerrainMeshBuilder.emitFacesAtOrigin(writer, terrain,
        EventBus.atlas, streaming, patchIndices);
    int vertexCount = writer.size / 15;
    long nanos = System.nanoTime() - start;
    patchBuildNanos += nanos;
    if (nanos > maxPatchNanos) {
      maxPatchNanos = nanos;
      maxPatchVertices = vertexCount;
    }
    if (vertexCount <= 0) {
      return null;
    }
    // Copies only the written length, so the tile's array is exactly vertexCount * 15 floats.
    int size = writer.size;
    float[] data = new float[size];
    System.arraycopy(writer.data, 0, data, 0, size);
    ++buildCount;
    patchVertexTotal += vertexCount;
    TerrainTile tile = new TerrainTile(data, vertexCount, mapStamp, worldTime,
        cacheIndex, layerIndex, palette, alpha);
    tile.texture = terrain;
    tile.lightmap = snapshot.indices;
    tile.brightness = snapshot.layers;
    tile.enabled = snapshot.streaming;
    tile.timestamp = snapshot.generation;
    tile.needsRebuild = isBakeValid(snapshot);
    tile.dirty = built;
    copyBoundsFrom(tile, terrain);
    applyOffsets(tile, terrain);
    return tile;
  }

  /**
   * Runs at most once per frame. RENDER_INTERVAL counts retries and bounds the recursion when the
   * published snapshot changes mid-frame.
   */
  public static void rebuildTerrain(int RENDER_INTERVAL, RenderSettings prefs) {
    if (prefs == null || RenderSettings.activeLevel == null) {
      return;
    }
    int refreshInterval = currentFrame;
    if (minLayer == refreshInterval) {
      return;
    }
    SceneSnapshot cachedBatch;
    TerrainSectionGroup cachedSections;
    ArrayList cachedNodes;
    int[] cachedIndices;
    boolean needsPublishedSnapshot;
    // First lock: the cached snapshot is reused only if it belongs to the active level and still
    // carries that level's section group.
    synchronized (EventBus.lock) {
      cachedBatch = emptyBatch;
      TerrainData level = RenderSettings.activeLevel;
      if (cachedBatch.data == level && cachedBatch.sectionGroup != null
          && cachedBatch.sectionGroup == level.sectionGroup) {
        cachedSections = cachedBatch.sectionGroup;
        cachedNodes = cachedBatch.tiles;
        cachedIndices = cachedBatch.visibleIndices;
        needsPublishedSnapshot = false;
      } else {
        cachedSections = null;
        cachedNodes = null;
        cachedIndices = null;
        needsPublishedSnapshot = true;
      }
    }
    if (needsPublishedSnapshot) {
      // Only a false result marks this frame as handled, so a true result leaves later calls in
      // the same frame free to run.
      if (!rebuildVisibleTerrain(refreshInterval, 0)) {
        minLayer = refreshInterval;
      }
      return;
    }

    ArrayList cachedReady;
    if (cachedNodes == null || cachedNodes.isEmpty()) {
      cachedReady = new ArrayList(0);
    } else {
      ArrayList copies = new ArrayList(cachedNodes.size());
      for (int k = 0; k < cachedNodes.size(); ++k) {
        TerrainTile src = (TerrainTile) cachedNodes.get(k);
        if (src == null) {
          continue;
        }
        // A tile with a parent is folded into the parent. The parent takes src's state and goes
        // into the list in its place.
        TerrainTile tile = src.parent != null ? src.parent : src;
        tile.copyFrom(src);
        copies.add(tile);
      }
      cachedReady = copies;
    }

    ArrayList pendingList = null;
    // Tiles in the cached sections that are not yet settled are drawn together with the ready
    // copies.
    if (cachedSections != null && cachedSections.tileCount != 0) {
      pendingList = new ArrayList();
      for (int k = 0; k < cachedSections.sections.length; ++k) {
        for (TerrainTile tile : cachedSections.getSectionTiles(k)) {
          if (tile != null && !StaticAreaMesh.isSettled(tile)) {
            pendingList.add(tile);
          }
        }
      }
    } else {
      pendingList = new ArrayList(0);
    }
    ArrayList combinedReady = mergeSortedLists(pendingList, cachedReady,
        cachedSections);
    IndexCollector localIndices = new IndexCollector();
    for (int k = 0; k < combinedReady.size(); ++k) {
      TerrainTile tile = (TerrainTile) combinedReady.get(k);
      if (tile == null) {
        continue;
      }
      if (tile.texture != null) {
        TerrainMeshBuilder.feedIndices(tile.texture, localIndices);
      }
      if (tile.cacheSlot >= 0) {
        localIndices.add(tile.cacheSlot);
      }
    }
    // Indices from the cached snapshot and from the ready tiles' textures and cache slots are
    // merged here. The result is published under the second lock.
    int[] sortedIndices = mergeSortedUnique(cachedIndices, toSortedArray(localIndices, true));
    HashSet mergedHashcodes = getCachedTriangles(cachedSections);
    frameStat07 = 0;

    TerrainChunkAsync chunk = EventBus.chunkAsync;
    boolean hasFreshBounds = chunk.hasRegion(refreshInterval);
    // When the chunk's bounds for this frame are missing or incomplete, deferUntilReady sends the
    // frame to the full rebuild path.
    if (RenderSettings.deferUntilReady
        && (!hasFreshBounds || !chunk.isComplete())) {
      if (!rebuildVisibleTerrain(refreshInterval, 0)) {
        minLayer = refreshInterval;
      }
      return;
    }
    // With no fresh region, the extents fall back to the view's width and height.
    int scanLeft = hasFreshBounds ? chunk.regionLeft
        : RenderSettings.viewRight - RenderSettings.viewLeft;
    int scanTop = hasFreshBounds ? chunk.regionTop
        : RenderSettings.viewBottom - RenderSettings.viewTop;
    // Marks the frame as handled before the expensive work. A stale snapshot at publish time
    // resets this again.
    minLayer = refreshInterval;
    IndexCollector droppedIndices = new IndexCollector();
    Matrix4 culledPass = cameraMatrix;
    Matrix4 cullingMatrix = cullMatrix;
    boolean staticMatrix = TerrainTypesLight.updateMatrices(culledPass, cullingMatrix);
    ActivityResultArgs notePair = new ActivityResultArgs(3);
    ArrayList freshNodes = StaticAreaMesh.collectPublishable(
        new ArrayList(0), mergedHashcodes, droppedIndices, notePair, scanLeft,
        scanTop, false);
    ArrayList cullSource = staticMatrix ? cullNodes(freshNodes, cullingMatrix, true)
        : freshNodes;
    ArrayList publishedSource = StaticAreaMesh.lastPublishedList;
    ArrayList drawSource = staticMatrix ? cullNodes(publishedSource, cullingMatrix, false)
        : publishedSource;
    // Indices dropped during collection are still added to the published set, and their atlas
    // regions are invalidated.
    if (droppedIndices.count > 0) {
      int[] duplicateIndices = toSortedArray(droppedIndices, false);
      sortedIndices = mergeSortedUnique(sortedIndices, duplicateIndices);
      invalidateRegions(EventBus.atlas, duplicateIndices);
    }
    ArrayList finalDrawList = mergeSortedLists(cullSource, combinedReady,
        cachedSections);
    updateNodes(finalDrawList);
    boolean multiDepth = RenderSettings.lodCount > 1;
    boolean perspective = SunPosition.activeSunCount() > 0;
    if (multiDepth || perspective) {
      updateNodes(drawSource);
    }
    ArrayList overflowList;
    // With a single LOD level no overflow list is built, so the counters that combineVisible would
    // set are zeroed here.
    if (multiDepth) {
      ArrayList allEntities = mergeSortedLists(freshNodes, combinedReady,
          cachedSections);
      updateNodes(allEntities);
      updateNodes(publishedSource);
      overflowList = combineVisible(allEntities, publishedSource);
    } else {
      overflowList = new ArrayList(0);
      revision = 0;
      bufferedCount = 0;
      playerCount = 0;
      drawCounterSnapshot = 0;
    }
    ArrayList[] slotLists = perspective ? buildLayers(finalDrawList, drawSource)
        : createBucketLists();
    // Without perspective, both section size arrays are replaced by zeroed arrays of length 4.
    if (!perspective) {
      EventBus.sectionSizesA = new int[4];
      EventBus.sectionSizesB = new int[4];
    }

    boolean fullRefresh = false;
    // Second lock: results are published only if the snapshot read in the first lock is still the
    // published one for the active level.
    synchronized (EventBus.lock) {
      TerrainData level = RenderSettings.activeLevel;
      if (cachedBatch != emptyBatch
          || cachedBatch.data != level
          || cachedSections != level.sectionGroup) {
        // Read nodes became stale; a fresh frame must rebuild from current
        // inputs.
        minLayer = Integer.MIN_VALUE;
        fullRefresh = true;
      } else {
        EventBus.visibleIndices = sortedIndices;
        ArrayList frameList = EventBus.drawList;
        frameList.clear();
        if (!finalDrawList.isEmpty()) {
          frameList.addAll(finalDrawList);
        }
        applyDrawList(finalDrawList);
        ArrayList overflow = EventBus.overflowList;
        overflow.clear();
        if (!overflowList.isEmpty()) {
          overflow.addAll(overflowList);
        }
        EventBus.applyLists(slotLists);
        // The version goes up once per publish.
        EventBus.version += 1L;
        completedStamp = buildGeneration;
      }
    }
    if (fullRefresh) {
      // Called with 0, this allows at most two further attempts. After that the frame is dropped,
      // and minLayer stays reset, so the next call will run.
      if (RENDER_INTERVAL < 2) {
        rebuildTerrain(RENDER_INTERVAL + 1, prefs);
      }
      return;
    }
    int[] snapshot = new int[4];
    // Only the first four slot lists are counted. If there are fewer lists, the remaining entries
    // stay 0.
    for (int k = 0; k < 4 && k < slotLists.length; ++k) {
      ArrayList layer = slotLists[k];
      snapshot[k] = layer == null ? 0 : layer.size();
    }
    EventBus.sectionSizes = snapshot;
    flagCount = overflowList.size();
    activeVersion = StaticAreaMesh.generation;
    lastFadeMode = activeVersion;
    lastRowIndex = StaticAreaMesh.getCacheSize();
    lodCount = finalDrawList.size();
  }

  public static int defaultLayer() {
    TerrainChunkAsync chunk = EventBus.chunkAsync;
    return chunk.hasRegion(currentFrame) ? chunk.sizeLimit : RenderSettings.defaultLimit;
  }

  /**
   * Sets revision to the combined size of both lists even when it returns an empty list. The
   * result is empty when both inputs are empty or fewer than two LOD levels are set. Initial
   * capacity is capped at 128.
   */
  public static ArrayList combineVisible(ArrayList list, ArrayList pendingTiles) {
    int totalEntities = list.size();
    int pendingEntities = pendingTiles == null ? 0 : pendingTiles.size();
    revision = totalEntities + pendingEntities;
    bufferedCount = 0;
    playerCount = 0;
    drawCounterSnapshot = 0;
    boolean emptyA = list.isEmpty();
    boolean emptyB = pendingTiles == null || pendingTiles.isEmpty();
    if ((emptyA && emptyB) || RenderSettings.lodCount < 2) {
      return new ArrayList(0);
    }
    int slotCount = list.size();
    int tileCount = pendingTiles == null ? 0 : pendingTiles.size();
    ArrayList result = new ArrayList(Math.min(slotCount + tileCount, 128));
    collectNearbyEntities(list, result);
    collectNearbyEntities(pendingTiles, result);
    return result;
  }

  // Large maps are dropped whole; small ones are only swept every 64th frame.
  public static void pruneStaleEntries(int level) {
    int capacity = alphaStates.size;
    if (capacity == 0) {
      return;
    }
    // Maps of 8192 to 32768 entries are swept on every call.
    if (capacity > 32768) {
      alphaStates.clear();
      staleKeys.count = 0;
      return;
    }
    if (capacity < 8192 && (level & 63) != 0) {
      return;
    }
    // Keys are gathered first and removed after iteration, so the map is not changed while it is
    // being iterated.
    staleKeys.count = 0;
    EntryIterator mapIterator = alphaStates.iterator();
    while (mapIterator.hasNext()) {
      MapEntry entry = (MapEntry) mapIterator.next();
      TextureSlotState state = (TextureSlotState) entry.value;
      if (state == null) {
        staleKeys.add(entry.key);
        continue;
      }
      int age = level - state.stamp;
      // A negative age means the stamp is ahead of level. Example: level 10000 with stamp 500
      // gives an age of 9500, which is over 9216, so the entry is removed.
      if (age < 0 || age > 9216) {
        staleKeys.add(entry.key);
      }
    }
    for (int i = 0; i < staleKeys.count; ++i) {
      alphaStates.remove(staleKeys.get(i));
    }
  }

  public static TileSnapshot buildRegionData(TerrainLevel terrain, boolean streaming) {
    TerrainAtlas atlas = EventBus.atlas;
    // Both counters are read before the layers, so any atlas change made during the loop shows up
    // as a mismatch below.
    long generationSnapshot = atlas.generation.get();
    int revisionSnapshot = atlas.revision;
    int[] refs = TerrainMeshBuilder.getVisibleIndices(terrain, streaming);
    // The snapshot keeps its own copy of the indices.
    int[] captured = Arrays.copyOf(refs, refs.length);
    int[] labels = new int[captured.length];
    for (int i = 0; i < captured.length; i++) {
      labels[i] = atlas.getReadyLayer(captured[i]);
    }
    // The last flag tells whether the atlas stayed unchanged while the layers were read.
    return new TileSnapshot(
        captured,
        labels,
        revisionSnapshot,
        generationSnapshot,
        streaming,
        revisionSnapshot == atlas.revision && generationSnapshot == atlas.generation.get());
  }

  /**
   * When no build is in progress, this only clears the published state and stats. The section
   * counts come from the currently published group, or 0 when there is none.
   */
  public static void refreshTerrain(boolean wantedBuildType, boolean wasVertical, boolean
                                     TERRAIN_WIDTH_TILES) {
    if (!building) {
      EventBus.clearAll();
      minLayer = Integer.MIN_VALUE;
      TerrainSectionGroup pub = emptyBatch.sectionGroup;
      publishedPatchNanos = 0L;
      publishedBuildCount = 0;
      publishedVertexTotal = 0L;
      publishedMaxPatchNanos = 0L;
      publishedMaxPatchVertices = 0;
      publishedStat06 = 0;
      publishedStat07 = 0L;
      publishedStat08 = 0;
      publishedStat09 = 0;
      publishedStat10 = 0;
      publishedStat11 = 0;
      publishedStat12 = 0;
      publishedStat13 = 0;
      publishedStat14 = 0;
      publishedStat15 = 0;
      publishedStat16 = 0;
      publishedStat17 = 0;
      publishedStat18 = 0;
      publishedStat19 = 0;
      publishedStat20 = 0;
      publishedStat21 = 0;
      lodCount = 0;
      buildDirty = false;
      hasPatches = false;
      cachedKeyCount = getCachedTriangles(pub).size();
      lastRowIndex = StaticAreaMesh.getCacheSize();
      sectionCount = pub == null ? 0 : pub.sections.length;
      sectionBase = pub == null ? 0 : pub.nonEmptyCount;
      cullVersion = 0;
      flagCount = 0;
      revision = 0;
      bufferedCount = 0;
      playerCount = 0;
      drawCounterSnapshot = 0;
      publishedRefreshNanos = 0L;
      publishedManifestNanos = 0L;
      lastFadeMode = activeVersion;
      return;
    }

    // Once a build is under way, its state is cleared on every way out.
    try {
      // An outdated build key abandons the build. The finally block still clears the shared
      // buffers.
      if (lastBuildKey != buildGeneration) {
        return;
      }
      if (!rebuildEnabled || !isReadyToRender()) {
        return;
      }
      if (!TERRAIN_WIDTH_TILES) {
        return;
      }

      SceneSnapshot snap = emptyBatch;
      // Incremental mode is only possible when split is set.
      boolean split = wantedBuildType || allowSplit;
      boolean incr = split && (wasVertical || allowIncremental);
      long t0 = System.nanoTime();

      ArrayList idle = new ArrayList(batchList.size());
      ArrayList visibleTiles = new ArrayList(batchList.size());
      int visibleCount = 0;
      for (int i = 0; i < batchList.size(); ++i) {
        TerrainTile v = (TerrainTile) batchList.get(i);
        if (v == null) {
          continue;
        }
        if (v.visible) {
          ++visibleCount;
          visibleTiles.add(v);
        } else {
          idle.add(v);
        }
      }
      TerrainData ctx = activeContext;
      // The context is marked dirty only while it is still the active, ready, undisposed level and
      // nothing is suppressed or busy.
      if (ctx != null && ctx.ready && !ctx.disposed && RenderSettings.activeLevel == ctx
          && !EventBus.suppressed && !RenderSettings.isBusy()) {
        ctx.setDirty(true);
      }
      boolean busy = !pendingSet.isEmpty()
          || (ctx != null && ctx.surface != null) || !idle.isEmpty() || (split && incr);
      int[] sortedIndices = toSortedArray(bufferA, true);
      TerrainSectionGroup built;
      long manifestNs;
      // The earlier checks ran without the lock. They are repeated here, and a change of
      // emptyBatch since snap was read means another publish happened in between.
      synchronized (EventBus.lock) {
        if (lastBuildKey != buildGeneration || emptyBatch != snap || ctx == null
            || RenderSettings.activeLevel != ctx || ctx.stamp != activeContextStamp
            || !rebuildEnabled || !isReadyToRender()) {
          return;
        }
        long t1 = System.nanoTime();
        built = ctx.buildSections(activeSet2, pendingSet, idle);
        manifestNs = System.nanoTime() - t1;
        if (busy) {
          activeVersion = StaticAreaMesh.generation;
        }
        // Each publish raises the serial by one. The snapshot gets its own list, so clearing
        // batchList afterwards does not affect it.
        emptyBatch = new SceneSnapshot(snap.serial + 1L, ctx, built,
            new ArrayList(visibleTiles), sortedIndices);
        EventBus.visibleIndices = sortedIndices;
        // Lets the next rebuildTerrain run even within the same frame, so it picks up the new
        // snapshot.
        minLayer = Integer.MIN_VALUE;
      }
      int frame = currentFrame;
      RenderLock.INSTANCE.getBudget();
      drawItemList(visibleTiles, frame);
      refreshNanos = System.nanoTime() - t0;

      publishedPatchNanos = patchBuildNanos;
      publishedBuildCount = buildCount;
      publishedVertexTotal = patchVertexTotal;
      publishedMaxPatchNanos = maxPatchNanos;
      publishedMaxPatchVertices = maxPatchVertices;
      publishedStat06 = buildStat06;
      publishedStat07 = buildStat07;
      publishedStat08 = buildStat08;
      publishedStat09 = buildStat09;
      publishedStat10 = buildStat10;
      publishedStat11 = buildStat11;
      publishedStat12 = buildStat12;
      publishedStat13 = buildStat13;
      publishedStat14 = buildStat14;
      publishedStat15 = buildStat15;
      publishedStat16 = buildStat16;
      publishedStat17 = buildStat17;
      publishedStat18 = buildStat18;
      publishedStat19 = buildStat19;
      publishedStat20 = buildStat20;
      publishedStat21 = buildStat21;
      int drawn = visibleTiles.size();
      int unsettled = 0;
      if (built.tileCount != 0) {
        for (int k = 0; k < built.sections.length; ++k) {
          for (TerrainTile tile : built.getSectionTiles(k)) {
            if (tile != null && !StaticAreaMesh.isSettled(tile)) {
              unsettled++;
            }
          }
        }
      }
      // Counts visible tiles plus the unsettled tiles in the new sections.
      lodCount = drawn + unsettled;
      buildDirty = split;
      hasPatches = incr;
      cachedKeyCount = getCachedTriangles(built).size();
      lastRowIndex = StaticAreaMesh.getCacheSize();
      sectionCount = built.sections.length;
      sectionBase = built.nonEmptyCount;
      cullVersion = visibleCount;
      publishedRefreshNanos = refreshNanos;
      publishedManifestNanos = manifestNs;
      lastFadeMode = activeVersion;
    } finally {
      // Every exit path empties the shared build buffers, so the next build starts from nothing.
      // building becomes false only after that.
      batchList.clear();
      dirtyPieceSet.clear();
      bufferMap.clear();
      bufferA.clear();
      activeSet2.clear();
      pendingSet.clear();
      activeContext = null;
      dirtyFlag2 = false;
      currentBatch = null;
      buildRegionLayout = 0;
      building = false;
    }
  }

  /**
   * NaN fails both comparisons and is returned unchanged.
   */
  public static float clampFloat(float v, float lo, float hi) {
    if (v < lo) {
      return lo;
    }
    if (v > hi) {
      return hi;
    }
    return v;
  }

}
