package com.alrevia.obmedex.client.render.terrain;

import actor.Actor;
import app.animation.baked.BakedAnimationCache;
import app.animation.baked.BakedFrame;
import androidx.fragment.app.H_2;
import cache.MeshPool;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.obmedex.client.model.entity.Player;
import app.client.GameClient;
import app.client.Model;
import geom.Bounds;
import geom.Frustum;
import gfx.GlCaps;
import gfx.IndexTable;
import gfx.IntArrayList;
import gfx.ModelSet;
import gfx.VertexWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import lighting.LightState;
import mesh.MeshBatch;
import settings.GraphicsSettings;
import upload.UploadQueue;
import world.CellBucket;
import world.CellGrid;
import world.GridCell;
import world.TerrainData;

public abstract class TerrainRenderer {
    public static LightState lightState;
    public static volatile int queuedJobs;
    public static int visibleTileCount;
    public static volatile int uploadQueued;
    public static int drawCallCount;
    public static volatile int runningJobs;
    public static int hiddenTileCount;
    public static volatile int uploadDone;
    public static volatile int finishedJobs;
    public static int opaqueDrawCount;
    public static volatile int uploadFailed;
    public static volatile int failedJobs;
    public static int cutoutDrawCount;
    public static volatile int uploadSkipped;
    public static volatile int cancelledJobs;
    public static int translucentDrawCount;
    public static volatile int uploadRetried;
    public static volatile int retriedJobs;
    public static int overlayDrawCount;
    public static volatile int uploadBatches;
    public static long lastRebuildTime;
    public static volatile int bakedMeshes;
    public static int shadowDrawCount;
    public static volatile int uploadPeak;
    public static int batchCount;
    public static volatile int bakedTiles;
    public static int skinnedDrawCount;
    public static volatile int uploadLimit;
    public static long buildStartTime;
    public static volatile int bakedModels;
    public static int instancedDrawCount;
    public static volatile int uploadBudget;
    public static long buildEndTime;
    public static volatile int bakedFrames;
    public static int batchedDrawCount;
    public static int uploadCursor;
    public static int culledCount;
    public static volatile long workerStartTime;
    public static int lodSwitchCount;
    public static int uploadEnd;
    public static int sharedSkeletonTiles;
    public static volatile long workerEndTime;
    public static int fadedTileCount;
    public static long sharedSkeletonJoints;
    public static volatile int workerState;
    public static int fadedPrimaryCount;
    public static FrameBudget previousBudget;
    public static int submittedCount;
    public static TerrainShader defaultShader;
    public static int fadedSecondaryCount;
    public static int staticTileCount;
    public static TerrainShader skinnedShader;
    public static int animatedTileCount;
    public static boolean shadowsEnabled;
    public static long lastCullTime;
    public static long lastSortTime;
    public static int reusedTileCount;
    public static TerrainShader instancedShader;
    public static volatile long queuedBytes;
    public static long lastBatchTime;
    public static int flaggedCount;
    public static volatile long uploadedBytes;
    public static long lastDrawTime;
    public static int flagBit0Count;
    public static volatile long bakedBytes;
    public static volatile int streamState;
    public static int flagBit1Count;
    public static volatile long freedBytes;
    public static volatile int streamTarget;
    public static int flagBit2Count;
    public static volatile long cachedBytes;
    public static volatile int streamProgress;
    public static int flagBit3Count;
    public static volatile long evictedBytes;
    public static int flagBit4Count;
    public static volatile long peakBytes;
    public static int skippedCount;
    public static volatile long vertexBytes;
    public static boolean reflectionsEnabled;
    public static int instancedTileCount;
    public static MeshBatch quadBatch;
    public static volatile long indexBytes;
    public static int instanceBatchCount;
    public static int quadCount;
    public static volatile long textureBytes;
    public static volatile int currentFrame;
    public static int fallbackCount;
    public static volatile int meshesQueued;
    public static long lastUploadTime;
    public static volatile int meshesBuilt;
    public static volatile long workerBusyNanos;
    public static volatile int meshesReused;
    public static volatile int texturesQueued;
    public static volatile long resetCount;
    public static volatile int loadedCells;
    public static int uploadedCount;
    public static volatile int meshesDropped;
    public static volatile long workerIdleNanos;
    public static volatile long bakeNanos;
    public static long cullNanos;
    public static volatile int meshesEvicted;
    public static long sortNanos;
    public static volatile long meshNanos;
    public static long batchNanos;
    public static volatile int meshesFailed;
    public static volatile long lastWorkerUpdate;
    public static volatile int pendingCells;
    public static volatile int verticesBuilt;
    public static TerrainData pendingTerrain;
    public static volatile int droppedCells;
    public static int instanceCount;
    public static volatile int indicesBuilt;
    public static volatile long lightingNanos;
    public static long drawNanos;
    public static volatile int trianglesBuilt;
    public static long uploadNanos;
    public static volatile int loadedModels;
    public static long skinNanos;
    public static volatile int chunksQueued;
    public static volatile int pendingModelCount;
    public static volatile int chunksBuilt;
    public static volatile int failedModels;
    public static volatile int chunksReused;
    public static long shadowNanos;
    public static H_2 host;
    public static volatile int loadedTextures;
    public static volatile int chunksDropped;
    public static long totalNanos;
    public static volatile int pendingTextures;
    public static volatile int chunksEvicted;
    public static volatile int failedTextures;
    public static volatile int chunksFailed;
    public static volatile int loadedAnimations;
    public static volatile int lightsQueued;
    public static boolean collecting;
    public static volatile int pendingAnimations;
    public static volatile int lightsBuilt;
    public static volatile int failedAnimations;
    public static volatile int activeWorkers;
    public static volatile int lightsReused;
    public static long lastFrameTime;
    public static volatile int idleWorkers;
    public static volatile int lightsDropped;
    public static TerrainData activeTerrain;
    public static volatile int workerLimit;
    public static volatile int shadowsQueued;
    public static volatile int queueLimit;
    public static volatile long workerGeneration;
    public static int builtOriginX;
    public static volatile int queuePeak;
    public static volatile int shadowsBuilt;
    public static int builtOriginY;
    public static volatile int queueDepth;
    public static volatile int shadowsReused;
    public static boolean dirty;
    public static volatile boolean rebuildRequested;
    public static volatile int shadowsDropped;
    public static boolean highlightMode;
    public static volatile boolean rebuildRunning;
    public static int pendingUploadCount;
    public static volatile int texturesBound;
    public static final int[] lodByDistance = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
    public static final int[] highlightColors = {13408512, 16772659, 65535, 16754785};
    public static final int[] markerColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
    public static volatile int attachmentLimit = AttachmentGroup.defaultLimit;
    public static volatile int snapshotFrame = Integer.MIN_VALUE;
    /**
     * Starts at generation 0 with empty, non-null list and id array.
     */
    public static volatile SceneSnapshot snapshot = new SceneSnapshot(0L, null, null, new ArrayList<>(0), new int[0]);
    public static final ArrayList tiles = new ArrayList<>(2048);
    public static final HashSet newTileKeys = new HashSet<>();
    public static final HashMap tilesByKey = new HashMap<>();
    public static final ModelSet trackedModels = new ModelSet();
    public static final ModelSet pendingModels = new ModelSet();
    public static final HashSet loadedKeys = new HashSet<>();
    public static final HashSet failedKeys = new HashSet<>();
    public static boolean cullingEnabled = true;
    public static boolean sortingEnabled = true;
    public static long builtTerrainStamp = Long.MIN_VALUE;
    public static int lastCellX = Integer.MIN_VALUE;
    public static int lastCellY = Integer.MIN_VALUE;
    public static int lastCellZ = Integer.MIN_VALUE;
    public static float viewDistance = 512.0F;
    public static final Matrix4 viewMatrix = new Matrix4();
    public static final Matrix4 projectionMatrix = new Matrix4();
    public static final Matrix4 scratchTransform = new Matrix4();
    public static final VertexWriter opaqueVertices = new VertexWriter(5760);
    public static final VertexWriter translucentVertices = new VertexWriter(5760);
    public static final HashSet visibleKeys = new HashSet<>();
    public static final Matrix4 shadowMatrix = new Matrix4();
    public static final ArrayList pendingRemovals = new ArrayList<>();
    public static final IdentityHashMap modelUsage = new IdentityHashMap<>();
    public static int lastLodLevel = Integer.MIN_VALUE;
    public static final float[] instanceData = new float[128];
    public static final ConcurrentHashMap.KeySetView queuedModels = ConcurrentHashMap.newKeySet();
    public static final ConcurrentHashMap.KeySetView loadingModels = ConcurrentHashMap.newKeySet();
    public static final MeshPool meshPool = new MeshPool();
    /**
     * Static fields initialize in textual order, so meshPool must stay declared above this line.
     * Moved below it, the queue would be given null.
     */
    public static final UploadQueue uploadQueue = new UploadQueue(TerrainRenderer.meshPool);
    public static final IntArrayList visibleIndices = new IntArrayList(512);
    public static final IndexTable indexLookup = new IndexTable(128, false);
    public static final Bounds visibleBounds = new Bounds();
    public static final Bounds shadowBounds = new Bounds();
    public static final ArrayList passes = new ArrayList<>(8);
    public static final ModelSet opaqueModels = new ModelSet();
    public static final ModelSet cutoutModels = new ModelSet();
    public static final ModelSet translucentModels = new ModelSet();
    public static final ModelSet overlayModels = new ModelSet();
    public static final ArrayList regularTiles = new ArrayList<>(2048);
    public static final ArrayList focusTiles = new ArrayList<>(256);
    public static float minFade = 1.0F;
    public static volatile float loadProgress = 1.0F;
    public static final FrameBudget budget = new FrameBudget();
    public static final IntArrayList sortedIndices = new IntArrayList(4096);
    public static final IndexTable sortLookup = new IndexTable(1024, false);
    public static volatile boolean loadFailed = false;
    public static volatile String loadError = null;
    public static int lastSortFrame = Integer.MIN_VALUE;
    public static volatile int lastPoseFrame = Integer.MIN_VALUE;
    public static volatile float fadeScale = 1.0F;
    public static int lastShadowFrame = Integer.MIN_VALUE;
    public static final Set retainedModels = Collections.newSetFromMap(new IdentityHashMap<>());
    public static int selectedIndex = -1;
    public static final IntArrayList scratchIndices = new IntArrayList();
    public static int lastVisibleFrame = Integer.MIN_VALUE;
    public static final Matrix4 previousViewProjection = new Matrix4();
    public static final Frustum frustum = new Frustum();

    public static void resetSnapshot() {
        // The snapshot and visibleIds are replaced together under one lock. The generation moves
        // one past the old snapshot's, so the new empty snapshot can be told apart from it.
        synchronized (TerrainQueue.LOCK) {
            resetCount += 1L;
            long generation = snapshot.generation + 1L;
            snapshot = new SceneSnapshot(generation, null, null, new ArrayList<>(0), new int[0]);
            TerrainQueue.visibleIds = new int[0];
            // Back to the value the field starts with.
            snapshotFrame = Integer.MIN_VALUE;
        }
    }

    public static void submitVisibleTiles(ArrayList list) {
        // An empty list still calls submit, with null for both lists.
        if (list.isEmpty()) {
            TerrainQueue.submit(null, null);
            return;
        }
        // Both lists are shared statics, cleared and refilled on every call, so submit receives
        // the same two list objects each time.
        ArrayList regular = regularTiles;
        regular.clear();
        ArrayList focus = focusTiles;
        focus.clear();
        for (int index = 0; index < list.size(); index++) {
            TerrainTile tile = (TerrainTile) list.get(index);
            if (tile == null) {
                continue;
            }
            // tiles close to the focus point (or pinned) go into the separate focus list
            boolean nearFocus = false;
            // Removed tiles always go to the regular list and pinned ones always to focus. Other
            // tiles are tested only when they have a source, an animation or effects.
            if (!tile.isRemoved()) {
                if (tile.pinned) {
                    nearFocus = true;
                } else if (tile.source != null || tile.isAnimated() || tile.hasEffects()) {
                    // The focus point is the focus camera when it is active this frame, else the
                    // local player, else the terrain view position.
                    FocusCamera camera = TerrainQueue.focusCamera;
                    if (camera.isActive(currentFrame)) {
                        nearFocus = isNearPoint(tile, camera.focusX, camera.focusY, camera.focusZ);
                    } else {
                        Player player = GameClient.localPlayer;
                        nearFocus = player != null
                                ? isNearPoint(tile, player.posX, player.posY, player.posZ)
                                : isNearPoint(tile, TerrainData.viewX, TerrainData.viewY, TerrainData.viewZ);
                    }
                }
            }
            if (nearFocus) {
                focus.add(tile);
            } else {
                regular.add(tile);
            }
        }
        // An empty focus list is passed as null.
        TerrainQueue.submit(regular, !focus.isEmpty() ? focus : null);
    }

    public static boolean isTerrainCurrent() {
        // Returns false when there is no terrain. The built origin must equal base minus shift on
        // both axes. When the origin is locked, the terrain must also carry an origin equal to it.
        TerrainData terrain = GameClient.terrain;
        return terrain != null && terrain.stamp == builtTerrainStamp
                && GameClient.regionBaseX - GameClient.regionShiftX == builtOriginX
                && GameClient.regionBaseY - GameClient.regionShiftY == builtOriginY
                && (!GameClient.terrainOriginLocked
                        || terrain.hasOrigin && terrain.originX == builtOriginX && terrain.originY == builtOriginY);
    }

    public static void recordFade(float fade, TerrainTile tile) {
        // Fades of 0.999 and above count as fully visible, which absorbs float rounding near 1.
        if (fade >= 0.999F) {
            return;
        }
        fadedTileCount++;
        if (tile != null) {
            int kind = tile.kind;
            // Kind 1 or player-owned tiles count as primary and kind 2 as secondary. Other kinds
            // only add to fadedTileCount.
            if (kind != 1 && !tile.ownedByPlayer) {
                if (kind == 2) {
                    fadedSecondaryCount++;
                }
            } else {
                fadedPrimaryCount++;
            }
        }
        // minFade starts at 1 and only goes down here.
        if (fade < minFade) {
            minFade = fade;
        }
    }

    /** Counts how many tiles from {@code start} on can be drawn in one instanced call (at most 31). */
    public static int countInstanceRun(ArrayList list, int start, TerrainShader shader, boolean opaque,
            boolean cutout, boolean shadow) {
        // Returns 0 unless instancing is available, at least two tiles remain from start, and the
        // shader has an InstanceCount uniform. It also returns 0 when the first tile can't be
        // instanced or belongs to another pass. Past that check the result is at least 1.
        if (GlCaps.instancing != null && start + 1 < list.size()
                && shader.program().uniforms.has("InstanceCount")) {
            TerrainTile first = (TerrainTile) list.get(start);
            if (canInstance(first) && matchesPass(first, opaque, cutout, shadow)) {
                int count;
                // The first tile counts as 1 and the loop exits when count reaches 32. So a run
                // where every tile matches returns 32.
                for (count = 1; count < 32; count++) {
                    int next = start + count;
                    if (next >= list.size()) {
                        break;
                    }
                    TerrainTile other = (TerrainTile) list.get(next);
                    if (!canInstance(other) || first.source != other.source || first.model != other.model
                            || first.orientation != other.orientation || first.offsetX != other.offsetX
                            || first.offsetY != other.offsetY || first.offsetZ != other.offsetZ
                            || first.colorPrimary != other.colorPrimary
                            || first.colorSecondary != other.colorSecondary || first.part != other.part
                            || first.animation != other.animation || first.blendAnimation != other.blendAnimation
                            || first.animationTime != other.animationTime
                            || first.blendAnimationTime != other.blendAnimationTime
                            || first.blendWeight != other.blendWeight
                            || first.animationSpeed != other.animationSpeed) {
                        break;
                    }
                    // A different probe layer ends the run.
                    if (LightProbes.enabled) {
                        if (LightProbes.layer(first) != LightProbes.layer(other)) {
                            return count;
                        }
                        // tiles must share the same 8-wide probe block
                        int firstX = LightProbes.cellX(first);
                        // Java's % keeps the sign of the dividend, so x - x % 8 rounds toward
                        // zero. 13 gives 8, but -3 gives 0, so block 0 spans -7 to 7 (15 cells)
                        // while every other block is 8 wide.
                        int firstBlockX = firstX - firstX % 8;
                        int otherX = LightProbes.cellX(other);
                        if (firstBlockX != otherX - otherX % 8) {
                            return count;
                        }
                        int firstZ = LightProbes.cellZ(first);
                        int firstBlockZ = firstZ - firstZ % 8;
                        int otherZ = LightProbes.cellZ(other);
                        if (firstBlockZ != otherZ - otherZ % 8) {
                            return count;
                        }
                    }
                    if (!matchesPass(other, opaque, cutout, shadow)) {
                        break;
                    }
                }
                return count;
            }
        }
        return 0;
    }

    public static void collectTile(Model model, int x, int y, int z, int orientation, long ownerKey,
            boolean animated, float alpha, int primaryColor, int secondaryColor, int accentColor, int flags,
            int stateFlags) {
        // Ignored unless collecting is set and the model is non-null.
        if (collecting && model != null) {
            submittedCount++;
            // flaggedCount counts any nonzero flags, including bits above the five counted
            // separately.
            if (flags != 0) {
                flaggedCount++;
                if ((flags & 1) != 0) {
                    flagBit0Count++;
                }
                if ((flags & 2) != 0) {
                    flagBit1Count++;
                }
                if ((flags & 4) != 0) {
                    flagBit2Count++;
                }
                if ((flags & 8) != 0) {
                    flagBit3Count++;
                }
                if ((flags & 0x10) != 0) {
                    flagBit4Count++;
                }
            }
            Actor player;
            boolean ownedByPlayer;
            // The low 14 bits of the owner key are masked off before the compare, so keys that
            // differ only there match the same player. ownerMode 1 makes the tile player-owned
            // whatever the key.
            if ((!model.playerOwned || (player = GameClient.localPlayer) == null || ownerKey == 0L
                    || (~0x3fffL & ownerKey) != player.ownerKey) && model.ownerMode != 1) {
                ownedByPlayer = false;
            } else {
                ownedByPlayer = true;
            }
            long key = tileKey(ownerKey, x, y, z);
            // Only nonzero owner keys are looked up and stored, so with ownerKey 0 every call
            // creates a new tile.
            if (ownerKey != 0L) {
                TerrainTile existing = (TerrainTile) tilesByKey.get(key);
                // Reuse keeps the tint, material and ownership set when the tile was created. Only
                // the calls below are refreshed, and peakAlpha only ever rises.
                if (existing != null) {
                    if (alpha > existing.peakAlpha) {
                        existing.peakAlpha = alpha;
                    }
                    applyFade(existing, model, alpha);
                    applyModelState(existing, model);
                    if (highlightMode) {
                        existing.highlighted = true;
                    }
                    applyFlags(existing, stateFlags);
                    updateBounds(existing);
                    updateSortKey(existing);
                    applyOwnerColors(existing, model, primaryColor, secondaryColor, ownerKey);
                    applyOwnerEffects(existing, model, primaryColor, secondaryColor, ownerKey);
                    applyAnimation(existing, model);
                    updateLightProbe(existing);
                    updateShadow(existing);
                    updateVisibility(existing);
                    reusedTileCount++;
                    return;
                }
                // The key is recorded before the build. It stays in newTileKeys even when the
                // build throws or createAnimatedTile returns null, while tilesByKey only receives
                // tiles that reached the tiles list.
                newTileKeys.add(key);
            }
            // The counters above are already incremented when a build fails, so submittedCount can
            // exceed the number of tiles added.
            try {
                long depthKey = computeDepthKey(x, y, z, orientation, ownerKey, model);
                if (!animated) {
                    TerrainTile tile = new TerrainTile(model, x, y, z, orientation, depthKey, alpha);
                    tile.ownerKey = ownerKey;
                    applyFlags(tile, stateFlags);
                    updateBounds(tile);
                    applyTint(tile, primaryColor, secondaryColor, accentColor);
                    updateSortKey(tile);
                    applyFade(tile, model, alpha);
                    applyModelState(tile, model);
                    tile.highlighted = highlightMode;
                    tile.ownedByPlayer = ownedByPlayer;
                    applyMaterial(tile, model);
                    ModelRegistry.collect(model, trackedModels);
                    applyOwnerColors(tile, model, primaryColor, secondaryColor, ownerKey);
                    applyOwnerEffects(tile, model, primaryColor, secondaryColor, ownerKey);
                    applyAnimation(tile, model);
                    updateLightProbe(tile);
                    updateShadow(tile);
                    updateVisibility(tile);
                    tiles.add(tile);
                    staticTileCount++;
                    if (ownerKey != 0L) {
                        tilesByKey.put(key, tile);
                    }
                    return;
                }
                // animated models that can borrow the skeleton of their base model
                boolean sharesSkeleton;
                // A model marked as using its base skeleton shares it without further checks.
                // Otherwise sharing needs a base animation index of 0 or more, a base with joints
                // and frames, and a frame the bake cache accepts.
                if (model.usesBaseSkeleton && model.baseModel != null) {
                    sharesSkeleton = true;
                } else {
                    Model base = model.baseModel;
                    if (base != null) {
                        int baseAnimation = model.baseAnimation;
                        if (baseAnimation >= 0 && base.jointCount > 0 && base.frameCount > 0) {
                            sharesSkeleton = BakedAnimationCache.canBake(base, baseAnimation, model.baseFrame,
                                    model.baseTime);
                        } else {
                            sharesSkeleton = false;
                        }
                    } else {
                        sharesSkeleton = false;
                    }
                }
                if (sharesSkeleton) {
                    // The tile is built on the base model, and it is reflective if either model
                    // is.
                    TerrainTile tile = new TerrainTile(model.baseModel, x, y, z, orientation, depthKey, alpha);
                    tile.reflective = isReflective(model.baseModel) || isReflective(model);
                    applyModelState(tile, model);
                    applyMaterial(tile, model);
                    applySkeleton(tile, model);
                    tile.ownerKey = ownerKey;
                    applyFlags(tile, stateFlags);
                    updateBounds(tile);
                    applyTint(tile, primaryColor, secondaryColor, accentColor);
                    updateSortKey(tile);
                    applyFade(tile, model, alpha);
                    applyModelState(tile, model);
                    tile.highlighted = highlightMode;
                    tile.ownedByPlayer = ownedByPlayer;
                    applyOwnerColors(tile, model, primaryColor, secondaryColor, ownerKey);
                    applyOwnerEffects(tile, model, primaryColor, secondaryColor, ownerKey);
                    applyAnimation(tile, model);
                    updateLightProbe(tile);
                    updateShadow(tile);
                    updateVisibility(tile);
                    tiles.add(tile);
                    animatedTileCount++;
                    sharedSkeletonTiles++;
                    // Clamped so that a negative joint count can't lower the running total.
                    sharedSkeletonJoints += (long) Math.max(0, model.baseModel.jointCount);
                    if (ownerKey != 0L) {
                        tilesByKey.put(key, tile);
                    }
                    return;
                }
                TerrainTile tile = createAnimatedTile(model, x, y, z, orientation, depthKey, alpha);
                if (tile == null) {
                    return;
                }
                tile.ownerKey = ownerKey;
                applyFlags(tile, stateFlags);
                updateBounds(tile);
                applyTint(tile, primaryColor, secondaryColor, accentColor);
                updateSortKey(tile);
                applyFade(tile, model, alpha);
                applyModelState(tile, model);
                applySkeleton(tile, model);
                tile.highlighted = highlightMode;
                tile.ownedByPlayer = ownedByPlayer;
                applyOwnerColors(tile, model, primaryColor, secondaryColor, ownerKey);
                applyOwnerEffects(tile, model, primaryColor, secondaryColor, ownerKey);
                applyAnimation(tile, model);
                updateLightProbe(tile);
                updateShadow(tile);
                updateVisibility(tile);
                tiles.add(tile);
                animatedTileCount++;
                if (ownerKey != 0L) {
                    tilesByKey.put(key, tile);
                }
            } catch (Throwable ignored) {
                // a tile that fails to build is skipped
            }
        }
    }

    /** FNV-style hash of the owner key and the tile position. */
    public static long tileKey(long ownerKey, int x, int y, int z) {
        // Each int is sign-extended to long before the xor, so a negative coordinate also flips
        // the upper 32 bits. The multiplications wrap on overflow, which the hash relies on.
        return ((((ownerKey ^ 0xcbf29ce484222325L) * 1099511628211L ^ x) * 1099511628211L ^ y) * 1099511628211L ^ z)
                * 1099511628211L;
    }

    /**
     * Does nothing when animation quality is below 1, and runs at most once per frame value. At
     * quality 1 it skips grid instances and attachments but still finishes the pose update.
     */
    public static void updatePoses() {
        GraphicsSettings settings = GraphicsSettings.current;
        if (settings.animationQuality() < 1) {
            return;
        }
        int frame = currentFrame;
        if (lastPoseFrame == frame) {
            return;
        }
        // Set before the work, so a frame whose update throws is not retried.
        lastPoseFrame = frame;
        if (settings.animationQuality() > 1) {
            CellGrid grid = snapshot.grid;
            if (grid != null) {
                int index = 0;
                while (true) {
                    GridCell[] cells = grid.cells;
                    if (index >= cells.length) {
                        break;
                    }
                    GridCell cell = cells[index];
                    int cellX = cell.x;
                    int cellY = cell.y;
                    CellBucket bucket = grid.lookup.get(cellX, cellY);
                    // Cells without a bucket iterate the shared empty list.
                    for (TerrainTile tile : bucket == null ? GridCell.EMPTY : bucket.layers[cell.layer]) {
                        tile.source.refreshInstance(tile.tileX, tile.tileY, tile.tileZ, tile.orientation,
                                tile.ownerKey, tileLightLevel(tile), frame, tile.paletteIndex);
                    }
                    index++;
                }
            }
            ArrayList list = TerrainQueue.activeTiles;
            if (list != null && !list.isEmpty()) {
                for (int index = 0; index < list.size(); index++) {
                    TerrainTile tile = (TerrainTile) list.get(index);
                    if (tile != null) {
                        AttachmentGroup group = tile.group;
                        if (group != null) {
                            AttachmentPoser poser = new AttachmentPoser(frame);
                            Attachment[] ready;
                            int readyCount;
                            // copy the ready attachments under the lock, pose them outside it
                            synchronized (AttachmentGroup.LOCK) {
                                AttachmentSet set = (AttachmentSet) AttachmentGroup.registry.get(group.id);
                                if (set == null || set.entries.isEmpty()) {
                                    // continue leaves the synchronized block, releasing the lock,
                                    // and moves on to the next tile.
                                    continue;
                                }
                                ready = null;
                                readyCount = 0;
                                for (int entry = 0; entry < set.entries.size(); entry++) {
                                    Attachment attachment = (Attachment) set.entries.get(entry);
                                    if (attachment != null) {
                                        Model attachedModel = attachment.model;
                                        if (attachedModel != null && attachedModel.isReady()) {
                                            if (ready == null) {
                                                // Allocated only once a ready attachment turns up,
                                                // and sized to all entries, so readyCount can never
                                                // exceed its length.
                                                ready = new Attachment[Math.max(1, set.entries.size())];
                                            }
                                            ready[readyCount++] = attachment;
                                        }
                                    }
                                }
                            }
                            for (int entry = 0; entry < readyCount; entry++) {
                                Attachment attachment = ready[entry];
                                poser.apply(attachment.bone, attachment.model, attachment.offsetX,
                                        attachment.offsetY, attachment.offsetZ, attachment.pitch, attachment.yaw,
                                        attachment.roll, attachment.scale);
                            }
                        }
                    }
                }
            }
        }
        finishPoseUpdate(TerrainQueue.activeTiles, frame);
    }

    public static boolean drawBakedTile(TerrainTile tile, TerrainShader shader, Matrix4 view, Matrix4 projection,
            float alpha, boolean shaded, float shadeLight, float shadeDark) {
        try {
            Model model = tile.model;
            // Returns false for a model without joints, for a missing or invalid baked frame, when
            // no batch is found, and when anything throws.
            if (model != null && model.jointCount > 0) {
                BakedFrame frame = BakedAnimationCache.getOrBake(model, tile.part, tile.animation,
                        tile.animationTime, tile.animationSpeed, tile.loopMode);
                if (frame != null && frame.valid) {
                    // Defaults to the main frame's offset, so setBlend receives the same offset
                    // twice whenever no blend frame is usable.
                    int blendOffset = frame.offset;
                    int blendAnimation = tile.blendAnimation;
                    float blendWeight;
                    BakedFrame blendFrame;
                    // A blend of the same clip at the same time would add nothing, so it is
                    // skipped.
                    if (blendAnimation >= 0 && tile.blendWeight > 0.0F
                            && (blendAnimation != tile.animation || tile.blendAnimationTime != tile.animationTime)) {
                        blendFrame = BakedAnimationCache.getOrBake(model, tile.part, blendAnimation,
                                tile.blendAnimationTime, tile.animationSpeed, tile.loopMode);
                        // only blend frames baked into the same atlas
                        if (blendFrame != null && blendFrame.valid && blendFrame.atlas == frame.atlas) {
                            blendOffset = blendFrame.offset;
                            blendWeight = tile.blendWeight;
                        } else {
                            blendWeight = 0.0F;
                        }
                    } else {
                        blendWeight = 0.0F;
                        blendFrame = null;
                    }
                    // Frames are recorded before the batch lookup, so they are counted even when
                    // no batch is found and nothing is drawn.
                    recordFrames(tile, frame, blendFrame, blendWeight);
                    MeshBatch batch = findBatch(tile.part, model, tile.pinned);
                    if (batch == null) {
                        return false;
                    }
                    shader.setUniform(alpha, "AlphaMult");
                    Matrix4 transform = scratchTransform;
                    buildTransform(transform, tile);
                    shader.setMatrices(transform, view, projection);
                    if (shaded) {
                        shader.setShade(shadeLight, shadeDark);
                    }
                    applyLighting(shader, tile);
                    // Pinned tiles skip the per-tile pose update.
                    if (!tile.pinned) {
                        model.applyPose(frame, tile.tileX, tile.tileY, tile.tileZ, tile.orientation, tile.ownerKey,
                                tileLightLevel(tile), currentFrame, tile.paletteIndex);
                    }
                    LightProbes.bind(shader, tile);
                    // Only one atlas is bound per draw, which is why a blend frame from another
                    // atlas is dropped above.
                    BakedAnimationCache.bindAtlas(frame.atlas);
                    shader.setBlend(blendWeight, frame.offset, blendOffset);
                    // The count comes from the shared static, not from this tile. The caller must
                    // set instanceCount and instanceData for this run before calling, and a value
                    // of 0 or 1 draws one mesh.
                    int count = instanceCount;
                    if (count > 1) {
                        shader.drawInstanced(batch, instanceData, count);
                    } else {
                        // 4 = triangles
                        batch.draw(shader.program(), 4, batch.indices.size());
                    }
                    // These fields change only after a successful draw. Every failure path returns
                    // false and leaves them as they were.
                    tile.lastFrame = frame;
                    tile.lastBlendFrame = blendWeight > 0.0F ? blendFrame : null;
                    tile.lastBlendWeight = blendWeight;
                    tile.lastModel = model;
                    return true;
                }
                recordFrames(tile, frame, null, 0.0F);
            }
        } catch (Throwable ignored) {
            // a failed draw counts as not drawn
        }
        return false;
    }
}
