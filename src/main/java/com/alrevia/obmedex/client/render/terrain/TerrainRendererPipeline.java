/*
 * Turns the terrain and object tiles gathered during a frame into published draw lists and GL
 * draws, and keeps the caches and counters behind them. resetFrame opens a collection by setting
 * collecting. collectTile then turns each submitted model into a TerrainRenderState in tiles,
 * reusing the same tile for an owned model through tilesByKey. refreshTerrain publishes a new
 * SceneSnapshot under EventBus.lock and clears the collection state in its finally block. Once per
 * GameClient.frameTick, rebuildTerrain and rebuildVisible merge the snapshot tiles with the
 * published area meshes, cull them against the projection, blend their alphas in updateNodes and
 * publish the lists under the same lock, retrying when their inputs changed meanwhile.
 * renderBatch, drawOutline and drawSorted draw those lists, choosing per tile among the
 * baked-animation, area-mesh, cached-mesh and CPU-vertex paths, and logFrameStats copies the
 * static counters into the published totals.
 */
package com.alrevia.obmedex.client.render.terrain;

/* The other version's draw pipeline of TerrainRenderer: the members that no file of the program calls, moved out of
 * TerrainRenderer as they stood (its static fields and methods are used here unqualified). Left out of the build. */

import actor.Actor;
import app.animation.baked.BakedAnimationCache;
import app.animation.baked.BakedFrame;
import androidx.fragment.app.H_2;
import cache.MeshPool;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.obmedex.client.model.entity.Player;
import app.journal.GameClient;
import app.journal.ModelData;
import geom.Bounds;
import geom.Frustum;
import gfx.GlCaps;
import gfx.IndexTable;
import gfx.IntArrayList;
import gfx.ModelSet;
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
import android.opengl.GLES20;
import app.client.MarkerState;
import world.RenderSettings;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import gfx.buffer.WidgetArchive;
import app.entity.Mobile;
import com.badlogic.gdx.utils.IntSet;
import gfx.VertexWriter;
import com.badlogic.gdx.utils.FloatArray;
import app.buffer.OffsetTable;
import app.math.Vector3;
import mesh.VertexAttribute;
import maritime.MaritimeModel;
import maritime.Ship;
import snow.Particle;
import snow.ParticleEmitter;
import app.particle.ParticleRenderer;
import snow.SnowRenderer;
import post.RenderLock;
import app.scene.SceneState;
import util.MathUtil;
import app.base.StringUtil;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import collections.FloatList;
import common.ObjectRef;
import graphics.BakedMesh;
import view.ViewState;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import codec.Decoder;
import app.passkey.StringCodes;
import com.badlogic.gdx.utils.LongMap;
import app.decode.DecoderState;
import anim.cache.Animable;
import app.client.ModelInstance;
import keyframe.QuadSample;
import maritime.Contact;
import app.loop.TextureRaster;
import java.util.Map;
import app.render.TerrainSection;
import app.render.TerrainSectionGroup;
import actor.ActorEntity;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.model.entity.NPC;
import app.client.ModelCache;
import app.render.ObjectManager;
import app.runtime2.SeasonHelper;
import com.badlogic.gdx.math.Matrix3;
import mesh.TileMesh;
import java.io.PrintStream;
import android.opengl.GLES30;
import app.buffer.FloatArrayBuilder;
import com.badlogic.gdx.utils.BufferUtils;
import java.util.Iterator;
import mesh.MeshBuffer;
import app.render2.Camera;
import app.cache.CacheManager;
import collect.IndexList;
import credentials.playservices.tasks.TerrainEventBridge;
import shared.PassState;
import app.bitmap.SpriteDef;
import activity.ActivityResultArgs;
import world.LandImporter;

public abstract class TerrainRendererPipeline {

    /**
     * The decoder updateMaterialFlags reads; only a DecoderState is used. refreshTerrain sets it
     * back to null in its finally block, so it lasts for one collection at most.
     */
    public static Decoder currentBatch;
    /**
     * Slot index that updateMaterialFlags passes to the DecoderState when it reads the light slot
     * and the image.
     */
    public static int bakeCount;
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
    /**
     * Sum of the nanoseconds spent in buildPatch since the last resetFrame; refreshTerrain
     * publishes it as textureBytes.
     */
    public static long lastRebuildTime;
    public static volatile int bakedMeshes;
    public static int shadowDrawCount;
    public static volatile int uploadPeak;
    public static int batchCount;
    public static volatile int bakedTiles;
    public static int skinnedDrawCount;
    public static volatile int uploadLimit;
    /**
     * buildPatch adds each built vertex count here, so it is a vertex total rather than a time;
     * refreshTerrain publishes it as batchNanos.
     */
    public static long buildStartTime;
    public static volatile int bakedModels;
    /**
     * Longest single buildPatch time since the last resetFrame; whenever a build beats it, that
     * build's vertex count is kept in culledCount.
     */
    public static long buildEndTime;
    public static volatile long workerStartTime;
    public static int lodSwitchCount;
    public static volatile long workerEndTime;
    public static volatile int workerState;
    public static FrameBudget previousBudget;
    public static TerrainShader defaultShader;
    public static TerrainShader skinnedShader;
    public static boolean shadowsEnabled;
    public static long lastCullTime;
    public static long lastSortTime;
    public static volatile long queuedBytes;
    public static volatile int streamState;
    public static int flagBit1Count;
    public static volatile int streamTarget;
    public static int flagBit2Count;
    public static volatile int streamProgress;
    public static int flagBit3Count;
    public static int flagBit4Count;
    public static boolean reflectionsEnabled;
    public static int instancedTileCount;
    public static MeshBatch quadBatch;
    public static long lastUploadTime;
    public static volatile long workerBusyNanos;
    public static volatile long resetCount;
    public static volatile int loadedCells;
    public static volatile long workerIdleNanos;
    public static volatile long bakeNanos;
    /**
     * drawLayer draws only while this equals workerBusyNanos, compared under Camera.lock.
     */
    public static long cullNanos;
    public static long sortNanos;
    public static volatile long meshNanos;
    public static long batchNanos;
    public static volatile int meshesFailed;
    public static volatile long lastWorkerUpdate;
    public static volatile int pendingCells;
    public static Camera pendingTerrain;
    public static volatile int droppedCells;
    public static volatile int indicesBuilt;
    public static volatile long lightingNanos;
    /**
     * getShadowBuffer adds one here for each call that misses the per-frame identity cache, and
     * resetFrame zeroes it.
     */
    public static long drawNanos;
    public static volatile int trianglesBuilt;
    public static volatile int loadedModels;
    public static volatile int chunksQueued;
    public static volatile int pendingModelCount;
    public static volatile int failedModels;
    public static volatile int chunksReused;
    /**
     * Nanoseconds drawSorted spends on wrapped tiles; it restarts at zero the first time a wrapped
     * tile is met in a new frame.
     */
    public static long shadowNanos;
    public static H_2 host;
    public static volatile int loadedTextures;
    public static volatile int chunksDropped;
    /**
     * Used by trimBakedMeshCache as the time of its last eviction log, which keeps that log to one
     * line per 5000 ms; resetFrame zeroes it.
     */
    public static long totalNanos;
    public static volatile int pendingTextures;
    public static volatile int chunksEvicted;
    public static volatile int failedTextures;
    public static volatile int chunksFailed;
    public static volatile int loadedAnimations;
    public static volatile int lightsQueued;
    /**
     * Gate for collectTile: true from resetFrame until refreshTerrain's finally block, and
     * refreshTerrain also takes its reset-only branch while it is false.
     */
    public static boolean collecting;
    public static volatile int pendingAnimations;
    public static volatile int lightsBuilt;
    public static volatile int failedAnimations;
    public static volatile int activeWorkers;
    public static volatile int lightsReused;
    public static volatile int idleWorkers;
    public static volatile int lightsDropped;
    public static volatile int workerLimit;
    public static volatile int shadowsQueued;
    public static volatile int queueLimit;
    public static volatile long workerGeneration;
    /**
     * Compared against the region base minus shift in isTerrainCurrent.
     */
    public static int builtOriginX;
    public static volatile int queuePeak;
    public static volatile int shadowsBuilt;
    public static int builtOriginY;
    public static volatile int queueDepth;
    public static volatile int shadowsReused;
    /**
     * Set for highlight mode, which collectTile copies into each tile's highlighted flag;
     * resetFrame and refreshTerrain clear it.
     */
    public static boolean dirty;
    /**
     * Set by resetFrame under EventBus.lock when the active plane still matches the viewport;
     * refreshTerrain builds nothing while it is false.
     */
    public static volatile boolean rebuildRequested;
    public static boolean highlightMode;
    public static volatile boolean rebuildRunning;
    public static int pendingUploadCount;
    public static volatile int texturesBound;
    /**
     * Tier per model type, where the type is bits 36 to 40 of the object level. The 23 entries
     * cover types 0 to 22; setupLodParams and recordNearestBakedCandidate give tier 4 to types 23
     * to 31. Tiers 0 and 2 then get a minimum distance square of 576 and every other tier 64, so
     * type 9 (tier 2) gives 576 and type 5 (tier 1) gives 64.
     */
    public static final int[] lodByDistance = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
    /**
     * The four colours paletteColor returns for slots 0 to 3; any other slot gets the fallback
     * colour.
     */
    public static final int[] highlightColors = {13408512, 16772659, 65535, 16754785};
    public static volatile int attachmentLimit = AttachmentGroup.defaultLimit;
    /**
     * Frame in which rebuildTerrain last finished its work. rebuildTerrain returns at once while
     * this equals GameClient.frameTick, and Integer.MIN_VALUE forces it to run again.
     */
    public static volatile int snapshotFrame = Integer.MIN_VALUE;
    /**
     * The published scene: its tiles, section group and sorted visible indices. It is replaced as
     * a whole, under EventBus.lock or TerrainQueue.LOCK, and starts empty with generation 0.
     */
    public static volatile SceneSnapshot snapshot = new SceneSnapshot(0L, null, null, new ArrayList<>(0), new int[0]);
    /**
     * Keys of owned tiles first seen in this collection; cleared by resetFrame and by
     * refreshTerrain's finally block.
     */
    public static final HashSet newTileKeys = new HashSet<>();
    /**
     * Owned tiles of the current collection by their position key, so a second submit for the same
     * owner and position updates the tile already made instead of adding a new one.
     */
    public static final HashMap tilesByKey = new HashMap<>();
    public static final ModelSet trackedModels = new ModelSet();
    public static final ModelSet pendingModels = new ModelSet();
    public static final HashSet loadedKeys = new HashSet<>();
    /**
     * Handed to the scene's buildSections; while it holds anything, refreshTerrain treats the
     * build as busy.
     */
    public static final HashSet failedKeys = new HashSet<>();
    public static boolean cullingEnabled = true;
    public static boolean sortingEnabled = true;
    /**
     * lastCellX, lastCellY and lastCellZ hold Integer.MIN_VALUE when unset, and applyAnchor and
     * applyHeight act only on the coordinates that are set; resetFrame clears all three.
     */
    public static int lastCellX = Integer.MIN_VALUE;
    public static int lastCellY = Integer.MIN_VALUE;
    public static int lastCellZ = Integer.MIN_VALUE;
    /**
     * Extent applyAnchor passes to each tile together with the last cell coordinates.
     */
    public static float viewDistance = 512.0F;
    public static final Matrix4 viewMatrix = new Matrix4();
    public static final Matrix4 projectionMatrix = new Matrix4();
    /**
     * Shared scratch matrix: the cull matrix of rebuildTerrain, rebuildVisible, drawOutline and
     * renderBatch, and the target drawTile writes a tile's model matrix into.
     */
    public static final Matrix4 scratchTransform = new Matrix4();
    public static final Matrix3 normalTransform = new Matrix3();
    /**
     * The two vertex writers start with room for 5760 floats; renderBatch draws
     * translucentVertices only when it holds at least one vertex.
     */
    public static final VertexWriter opaqueVertices = new VertexWriter(5760);
    public static final VertexWriter translucentVertices = new VertexWriter(5760);
    /**
     * Model matrix each draw path rebuilds for every tile before setTransforms, so its contents
     * last only for the tile being drawn.
     */
    public static final Matrix4 shadowMatrix = new Matrix4();
    public static final ArrayList pendingRemovals = new ArrayList<>();
    public static final IdentityHashMap modelUsage = new IdentityHashMap<>();
    /**
     * Per-instance data drawBakedTile passes to drawInstanced whenever instanceCount is above 1.
     */
    public static final float[] instanceData = new float[128];
    /**
     * Keys of fallback messages already printed; logBakedFallback prints only when add returns
     * true, so each distinct message appears once.
     */
    public static final ConcurrentHashMap.KeySetView queuedModels = ConcurrentHashMap.newKeySet();
    /**
     * Same role as queuedModels for logDescriptorSkip messages.
     */
    public static final ConcurrentHashMap.KeySetView loadingModels = ConcurrentHashMap.newKeySet();
    public static final MeshPool meshPool = new MeshPool();
    public static final UploadQueue uploadQueue = new UploadQueue(TerrainRenderer.meshPool);
    public static final IntArrayList visibleIndices = new IntArrayList(512);
    public static final Bounds visibleBounds = new Bounds();
    public static final Bounds shadowBounds = new Bounds();
    /**
     * Overlay tiles renderBatch keeps after filtering, cleared at the start of each overlay pass.
     */
    public static final ArrayList passes = new ArrayList<>(8);
    public static final ModelSet opaqueModels = new ModelSet();
    public static final ModelSet cutoutModels = new ModelSet();
    public static final ModelSet translucentModels = new ModelSet();
    public static final ModelSet overlayModels = new ModelSet();
    /**
     * regularTiles and focusTiles are cleared and refilled by every submitVisibleTiles call rather
     * than allocated anew.
     */
    public static final ArrayList regularTiles = new ArrayList<>(2048);
    public static final ArrayList focusTiles = new ArrayList<>(256);
    /**
     * Lowest fade recordFade has seen; values of 0.999 and above do not count.
     */
    public static float minFade = 1.0F;
    public static volatile float loadProgress = 1.0F;
    public static final FrameBudget budget = new FrameBudget();
    public static final IntArrayList sortedIndices = new IntArrayList(4096);
    /**
     * Scratch list of keys pruneStaleEntries collects before removing them, so the map is not
     * changed while it is being iterated.
     */
    public static final IndexTable sortLookup = new IndexTable(1024, false);
    public static volatile boolean loadFailed = false;
    public static volatile String loadError = null;
    public static int lastSortFrame = Integer.MIN_VALUE;
    /**
     * Frame in which updatePoses last ran, which keeps it to once per frame; rebuildTerrain and
     * refreshTerrain also store the area cache size here.
     */
    public static volatile int lastPoseFrame = Integer.MIN_VALUE;
    /**
     * Identity set of terrain samples that have already spawned spray in renderBatch; retainAll
     * drops the samples missing from the latest sweep, so each sample spawns once.
     */
    public static final Set retainedModels = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * renderBatch keeps here the frame in which SnowRenderer was last updated, so the update runs
     * once per frame.
     */
    public static int selectedIndex = -1;
    public static final IntArrayList scratchIndices = new IntArrayList();
    /**
     * Frame marker shared by drawSorted, which restarts shadowNanos when it changes, and
     * getBakedMesh, which lets one finished background bake upload per frame.
     */
    public static int lastVisibleFrame = Integer.MIN_VALUE;
    public static final Matrix4 previousViewProjection = new Matrix4();
    public static final Frustum frustum = new Frustum();
  /**
   * Area-mesh generation captured at the last busy build; refreshTerrain and rebuildTerrain
   * publish it through submittedCount.
   */
  public static volatile int activeVersion = StaticAreaMesh.generation;
  /**
   * Index set drawOutline clears and hands to ModelMeshCache.fetchOrBuild; whatever it holds after
   * the loop is sorted and invalidated in the atlas.
   */
  public static final IntSet drawBuffer = new IntSet();
    public static TerrainStats lastStats;
    /**
     * Indices buildPatch feeds for each patch; refreshTerrain sorts them into the snapshot and
     * clears the set in its finally block.
     */
    public static final IntSet bufferA = new IntSet();
    public static final Vector3 playerPosVec = new Vector3();
    /**
     * alphaBlendSet and alphaMultSet are index sets cleared before the cutout pass and the overlay
     * pass of renderBatch and passed to drawSorted.
     */
    public static final IntSet alphaBlendSet = new IntSet();
    public static final IntSet alphaMultSet = new IntSet();
    /**
     * Holder of the per-slot list that assignPoolSlot fills; nothing is assigned while it is null.
     */
    public static ObjectRef poolSlots;
    public static boolean enabled2;

	public static PassState currentPass;
	public static final IndexList frameIndices = new IndexList();
  public static boolean allowIncremental = true;
  /**
   * Scene stamp refreshTerrain requires of the active context before it builds sections.
   */
  public static long activeContextStamp = Long.MIN_VALUE;

    /**
     * Publishes an empty snapshot one generation newer and empties TerrainQueue.visibleIds, all
     * under TerrainQueue.LOCK, so a reader sees either the old pair or the new one.
     */
    public static void resetSnapshot() {
        synchronized (TerrainQueue.LOCK) {
            resetCount += 1L;
            long generation = snapshot.generation + 1L;
            snapshot = new SceneSnapshot(generation, null, null, new ArrayList<>(0), new int[0]);
            TerrainQueue.visibleIds = new int[0];
            // Integer.MIN_VALUE can never equal a frame tick, so the next rebuildTerrain call does
            // its work in full.
            snapshotFrame = Integer.MIN_VALUE;
        }
    }

    /**
     * Splits the tiles into those near the focus point and the rest, then hands both lists to
     * TerrainQueue.submit; an empty input submits two nulls, and an empty focus list is passed as
     * null.
     */
    public static void submitVisibleTiles(ArrayList list) {
        if (list.isEmpty()) {
            TerrainQueue.submit(null, null);
            return;
        }
        ArrayList regular = regularTiles;
        regular.clear();
        ArrayList focus = focusTiles;
        focus.clear();
        for (int index = 0; index < list.size(); index++) {
            TerrainRenderState tile = (TerrainRenderState) list.get(index);
            if (tile == null) {
                continue;
            }
            // tiles close to the focus point (or pinned) go into the separate focus list
            boolean nearFocus = false;
            // Removed tiles are never near the focus, so they always end up in the regular list.
            if (!tile.isRemoved()) {
                if (tile.pinned) {
                    nearFocus = true;
                } else if (tile.source != null || tile.isAnimated() || tile.hasEffects()) {
                    FocusCamera camera = TerrainQueue.focusCamera;
                    // The focus point is the focus camera's point while it is active this frame,
                    // otherwise the local player's position, otherwise the camera position when
                    // there is no player.
                    if (camera.isActive(GameClient.frameTick)) {
                        nearFocus = isNearPoint(tile, camera.focusX, camera.focusY, camera.focusZ);
                    } else {
                        Player player = GameClient.localPlayer;
                        nearFocus = player != null
                                ? isNearPoint(tile, player.posX, player.posY, player.posZ)
                                : isNearPoint(tile, Camera.cameraX, Camera.cameraY, Camera.cameraZ);
                    }
                }
            }
            if (nearFocus) {
                focus.add(tile);
            } else {
                regular.add(tile);
            }
        }
        TerrainQueue.submit(regular, !focus.isEmpty() ? focus : null);
    }

    /**
     * True only when the built terrain still matches the active scene: the same stamp and the same
     * region origin, where the origin is the region base minus the region shift. While the origin
     * is locked, the scene must also carry an origin equal to the built one.
     */
    public static boolean isTerrainCurrent() {
        Camera terrain = GameClient.activeScene;
        return terrain != null && terrain.stamp == builtTerrainStamp
                && GameClient.regionBaseX - GameClient.regionShiftX == builtOriginX
                && GameClient.regionBaseY - GameClient.regionShiftY == builtOriginY
                && (!GameClient.terrainOriginLocked
                        || terrain.hasOrigin && terrain.originX == builtOriginX && terrain.originY == builtOriginY);
    }

    /**
     * Counts a tile that is drawn at less than full opacity and lowers minFade to its fade.
     */
    public static void recordFade(float fade, TerrainRenderState tile) {
        if (fade >= 0.999F) {
            return;
        }
        fadedTileCount++;
        if (tile != null) {
            int kind = tile.kind;
            // Kind 1 and tiles owned by the player count as primary, kind 2 as secondary, and any
            // other kind only in the total. A fade of 0.4 on a kind 2 tile adds one to
            // fadedTileCount and to fadedSecondaryCount and drops minFade to 0.4 when it was
            // higher.
            if (kind != 1 && !tile.ownedByPlayer) {
                if (kind == 2) {
                    fadedSecondaryCount++;
                }
            } else {
                fadedPrimaryCount++;
            }
        }
        if (fade < minFade) {
            minFade = fade;
        }
    }

    /** Counts how many tiles from {@code start} on can be drawn in one instanced call (at most 31). */
    public static int countInstanceRun(ArrayList list, int start, TerrainShader shader, boolean opaque,
            boolean cutout, boolean shadow) {
        // Instancing needs the GL extension, at least one tile after start, and an InstanceCount
        // uniform in the shader; otherwise 0 is returned, and callers draw a run only when the
        // result is above 1.
        if (GlCaps.instancing != null && start + 1 < list.size()
                && shader.program().uniforms.has("InstanceCount")) {
            TerrainRenderState first = (TerrainRenderState) list.get(start);
            // The first tile counts as 1; each following tile adds one while it has the same
            // source, model, orientation, offsets, colours, part and animation state, stopping
            // when the loop condition count < 32 fails or the list ends.
            if (canInstance(first) && matchesPass(first, opaque, cutout, shadow)) {
                int count;
                for (count = 1; count < 32; count++) {
                    int next = start + count;
                    if (next >= list.size()) {
                        break;
                    }
                    TerrainRenderState other = (TerrainRenderState) list.get(next);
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
                    // With light probes on, a tile in another probe layer or another 8-wide probe
                    // block ends the run, since one instanced draw binds one set of probes.
                    if (LightProbes.enabled) {
                        if (LightProbes.layer(first) != LightProbes.layer(other)) {
                            return count;
                        }
                        // tiles must share the same 8-wide probe block
                        int firstX = LightProbes.cellX(first);
                        // Math.floorMod is never negative, so x - floorMod(x, 8) rounds down.
                        // 13 gives 8 and -3 gives -8, so every block is 8 wide.
                        int firstBlockX = firstX - Math.floorMod(firstX, 8);
                        int otherX = LightProbes.cellX(other);
                        if (firstBlockX != otherX - Math.floorMod(otherX, 8)) {
                            return count;
                        }
                        int firstZ = LightProbes.cellZ(first);
                        int firstBlockZ = firstZ - Math.floorMod(firstZ, 8);
                        int otherZ = LightProbes.cellZ(other);
                        if (firstBlockZ != otherZ - Math.floorMod(otherZ, 8)) {
                            return count;
                        }
                    }
                    // A follower that belongs in another pass ends the run just as a differing
                    // model does.
                    if (!matchesPass(other, opaque, cutout, shadow)) {
                        break;
                    }
                }
                return count;
            }
        }
        return 0;
    }

    /**
     * Turns one submitted model into a TerrainRenderState while a collection is open; a null model
     * or a call outside resetFrame and refreshTerrain does nothing.
     */
    public static void collectTile(ModelData model, int x, int y, int z, int orientation, long ownerKey,
            boolean animated, float alpha, int primaryColor, int secondaryColor, int accentColor, int flags,
            int stateFlags) {
        if (collecting && model != null) {
            submittedCount++;
            // Flag counters record how often each of the five low bits appears across submits; a
            // flags value of 0 adds to none of them.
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
            // Owned by the player either when the model is player owned, a local player exists,
            // the owner key is non-zero and equals the player's owner key once its low 14 bits are
            // cleared, or when ownerMode is 1. Owner key 0x4005 becomes 0x4000 after ~0x3fff is
            // applied, so it matches a player key of 0x4000.
            if ((!model.playerOwned || (player = GameClient.localPlayer) == null || ownerKey == 0L
                    || (~0x3fffL & ownerKey) != player.ownerKey) && model.ownerMode != 1) {
                ownedByPlayer = false;
            } else {
                ownedByPlayer = true;
            }
            long key = tileKey(ownerKey, x, y, z);
            // Tiles with owner key 0 are never looked up or stored by key, so every such submit
            // makes a new tile.
            if (ownerKey != 0L) {
                TerrainRenderState existing = (TerrainRenderState) tilesByKey.get(key);
                // A repeated owned submit refreshes the existing tile in place and keeps the
                // highest alpha seen; this path sets neither tint, material nor ownedByPlayer
                // again.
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
                // Reached only for the first submit of a key in this collection; the key stays
                // here even when building the tile fails below.
                newTileKeys.add(key);
            }
            // Any failure while building drops this one tile and leaves the other tiles and the
            // counters already raised as they are.
            try {
                long depthKey = computeDepthKey(x, y, z, orientation, ownerKey, model);
                // Non-animated models become one tile and also register their parts in
                // trackedModels.
                if (!animated) {
                    TerrainRenderState tile = new TerrainRenderState(model, x, y, z, orientation, depthKey, alpha);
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
                // An animated model shares its base model's skeleton when it says so and has a
                // base model, or when the base has a valid animation index, joints and frames and
                // BakedAnimationCache reports it can bake that frame.
                if (model.usesBaseSkeleton && model.baseModel != null) {
                    sharesSkeleton = true;
                } else {
                    ModelData base = model.baseModel;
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
                    // The tile is built from the base model's geometry while state, material and
                    // skeleton come from the animated model; it is reflective when either model
                    // is.
                    TerrainRenderState tile = new TerrainRenderState(model.baseModel, x, y, z, orientation, depthKey, alpha);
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
                    // Adds the base model's joint count, with a negative count treated as 0, to
                    // the joints saved by sharing.
                    sharedSkeletonJoints += (long) Math.max(0, model.baseModel.jointCount);
                    if (ownerKey != 0L) {
                        tilesByKey.put(key, tile);
                    }
                    return;
                }
                // Other animated models go through createAnimatedTile; a null result adds nothing
                // and leaves no entry in tilesByKey.
                TerrainRenderState tile = createAnimatedTile(model, x, y, z, orientation, depthKey, alpha);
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

    /**
     * Advances animation poses for this frame when animation quality is at least 1, running at
     * most once per frame tick.
     */
    public static void updatePoses() {
        GraphicsSettings settings = GraphicsSettings.current;
        if (settings.animationQuality() < 1) {
            return;
        }
        int frame = GameClient.frameTick;
        if (lastPoseFrame == frame) {
            return;
        }
        lastPoseFrame = frame;
        // Above quality 1 every grid tile's source instance and every ready attachment are
        // reposed; at quality 1 only finishPoseUpdate runs.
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
                    // A grid cell without a bucket iterates GridCell.EMPTY and contributes
                    // nothing; each tile found has its source instance refreshed with the current
                    // frame and its light level.
                    for (TerrainRenderState tile : bucket == null ? GridCell.EMPTY : bucket.layers[cell.layer]) {
                        tile.source.refreshInstance(tile.tileX, tile.tileY, tile.tileZ, tile.orientation,
                                tile.ownerKey, tileLightLevel(tile), frame, tile.paletteIndex);
                    }
                    index++;
                }
            }
            ArrayList list = TerrainQueue.activeTiles;
            if (list != null && !list.isEmpty()) {
                for (int index = 0; index < list.size(); index++) {
                    TerrainRenderState tile = (TerrainRenderState) list.get(index);
                    if (tile != null) {
                        AttachmentGroup group = tile.group;
                        if (group != null) {
                            // A fresh poser per grouped tile carries the frame number into each
                            // attachment's pose.
                            AttachmentPoser poser = new AttachmentPoser(frame);
                            Attachment[] ready;
                            int readyCount;
                            // copy the ready attachments under the lock, pose them outside it
                            synchronized (AttachmentGroup.LOCK) {
                                AttachmentSet set = (AttachmentSet) AttachmentGroup.registry.get(group.id);
                                if (set == null || set.entries.isEmpty()) {
                                    // Leaving through continue also leaves the synchronized block,
                                    // so the lock is released before the next tile.
                                    continue;
                                }
                                ready = null;
                                readyCount = 0;
                                for (int entry = 0; entry < set.entries.size(); entry++) {
                                    Attachment attachment = (Attachment) set.entries.get(entry);
                                    if (attachment != null) {
                                        ModelData attachedModel = attachment.model;
                                        if (attachedModel != null && attachedModel.isReady()) {
                                            if (ready == null) {
                                                // Sized to the number of entries and at least 1, so
                                                // it can hold every ready attachment; the array
                                                // stays null until the first ready one is found.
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

    /**
     * Draws a tile from a baked animation frame and returns true only when the frame was valid and
     * a mesh batch was found; models without joints, failures and missing batches give false.
     */
    public static boolean drawBakedTile(TerrainRenderState tile, TerrainShader shader, Matrix4 view, Matrix4 projection,
            float alpha, boolean shaded, float shadeLight, float shadeDark) {
        try {
            ModelData model = tile.model;
            if (model != null && model.jointCount > 0) {
                BakedFrame frame = BakedAnimationCache.getOrBake(model, tile.part, tile.animation,
                        tile.animationTime, tile.animationSpeed, tile.loopMode);
                if (frame != null && frame.valid) {
                    int blendOffset = frame.offset;
                    int blendAnimation = tile.blendAnimation;
                    float blendWeight;
                    BakedFrame blendFrame;
                    // A second frame is blended only for a valid animation with positive weight
                    // that differs from the first in animation or time, since blending identical
                    // frames changes nothing.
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
                    // Frames are recorded before the batch lookup, so they are recorded even when
                    // no batch exists and nothing is drawn.
                    recordFrames(tile, frame, blendFrame, blendWeight);
                    MeshBatch batch = findBatch(tile.part, model, tile.pinned);
                    if (batch == null) {
                        return false;
                    }
                    shader.setUniform(alpha, "AlphaMult");
                    Matrix4 transform = shadowMatrix;
                    buildTransform(transform, tile);
                    shader.setMatrices(transform, view, projection);
                    if (shaded) {
                        shader.setShade(shadeLight, shadeDark);
                    }
                    applyLighting(shader, tile);
                    // Pinned tiles keep their pose; all others get the baked frame applied at
                    // their position with the current frame and palette.
                    if (!tile.pinned) {
                        model.applyPose(frame, tile.tileX, tile.tileY, tile.tileZ, tile.orientation, tile.ownerKey,
                                tileLightLevel(tile), GameClient.frameTick, tile.paletteIndex);
                    }
                    LightProbes.bind(shader, tile);
                    BakedAnimationCache.bindAtlas(frame.atlas);
                    // With no blend, blendOffset still equals frame.offset and the weight is 0, so
                    // the shader reads one frame twice.
                    shader.setBlend(blendWeight, frame.offset, blendOffset);
                    // instanceCount above 1 draws the whole run from instanceData; otherwise one
                    // indexed draw of mode 4 covers every index of the batch.
                    int count = instanceCount;
                    if (count > 1) {
                        shader.drawInstanced(batch, instanceData, count);
                    } else {
                        // 4 = triangles
                        batch.draw(shader.program(), 4, batch.indices.size());
                    }
                    // The frames, blend weight and model of this draw are kept on the tile; the
                    // blend frame is kept only when it was actually blended.
                    tile.lastFrame = frame;
                    tile.lastBlendFrame = blendWeight > 0.0F ? blendFrame : null;
                    tile.lastBlendWeight = blendWeight;
                    tile.lastModel = model;
                    return true;
                }
                // A missing or invalid frame is still recorded, with no blend, before the method
                // returns false.
                recordFrames(tile, frame, null, 0.0F);
            }
        } catch (Throwable ignored) {
            // a failed draw counts as not drawn
        }
        return false;
    }


  /**
   * Draws the outline pass over EventBus.pendingVisible and returns true only if at least one tile
   * was drawn. Returns false without touching GL when there are no pending ripples, and also when
   * the shader fails to compile or GridMath.prepare fails.
   */
  public static boolean drawOutline() {
    // Does nothing, and touches no GL state, unless hasPendingRipples reports a smoothing tile or
    // a ripple hit.
    if (!hasPendingRipples()) {
      return false;
    }

    // The shader is made on first use and compiled lazily; a failed compile is printed and ends
    // the pass.
    if (instancedShader == null) {
      instancedShader = TerrainShader.create();
    }

    if (!instancedShader.ensureCompiled()) {
      String failure = instancedShader.getError();
      System.err.println("[ObmedexWorldRenderer] outline shader failed: " + failure);
      return false;
    }

    // view and cull are the shared projection and scratch matrices; GridMath.prepare receives
    // both, and a false result ends the pass before any GL call.
    Matrix4 view = projectionMatrix;
    Matrix4 cull = scratchTransform;
    if (!GridMath.prepare(view, cull)) {
      return false;
    }

    instancedShader.invalidate();
    TerrainShader shader = instancedShader;
    TerrainAtlas atlasRef = EventBus.atlas;
    shader.resetDefaults();
    GridMath.bindAtlas(shader, atlasRef);
    // Cut-off 0.125 discards fragments with low alpha; -1 model indices mean no clip models unless
    // a tile sets them.
    instancedShader.setFloatUniform(0.125F, "AlphaCutOff");
    instancedShader.setOutlineModelIndex(-1, -1, -1, -1);

    // Depth test with depth writes on and blending off for the whole pass.
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthFunc(GLES20.GL_LESS);
    GLES20.glDepthMask(true);
    GLES20.glDisable(GLES20.GL_BLEND);
    GridMath.end();

    ArrayList tiles;
    // Only the list reference is taken under EventBus.lock; the loop walks it after the lock is
    // released.
    synchronized (EventBus.lock) {
      tiles = EventBus.pendingVisible;
    }

    int rendered = 0;
    // Marker presence is read once under the MarkerState class lock and used for every tile in
    // this pass.
    boolean markersActive = false;
    HashSet markerSet = MarkerState.activeMarkers;
    synchronized (MarkerState.class) {
      markersActive = !MarkerState.globalMarkers.isEmpty();
    }

    // At most one IndexedMeshRenderer stays bound across iterations. Any draw through a different path
    // unbinds it first, and whatever is still bound is unbound after the loop.
    IndexedMeshRenderer lastBuffer = null;
    TerrainShader shaderRef = instancedShader;
    IntSet poolRef = drawBuffer;
    // True while the shader is in baked-animation mode; every other draw path calls
    // disableBakedAnimation first and clears it.
    boolean boundReset = false;
    poolRef.clear();

    for (int i = 0; i < tiles.size(); i++) {
      TerrainRenderState tile = (TerrainRenderState) tiles.get(i);

      if (tile != null) {

        // Each tile starts with no maritime rig, so a rig set by drawTile for one tile is not
        // carried into the next.
        shaderRef.clearMaritimeRigCount();
        // Area-mesh tiles are drawn only when markers are active and a CountVisitor finds at least
        // one visible source; their cached model indices are reset to -1 first.
        if (tile.hasBuffer()) {
          float fadeAlpha = GridMath.getOpacity(tile);
          if (fadeAlpha <= 0.001F) {
            continue;
          }

          StaticAreaMesh staticMesh = tile.buffer;
          int markerCount = 0;
          if (staticMesh != null && RenderSettings.markersEnabled) {
            staticMesh.cachedA = -1;
            staticMesh.cachedB = -1;
            staticMesh.cachedC = -1;
            staticMesh.cachedD = -1;
            if (markersActive) {
              int[] dummyCounter = new int[1];
              staticMesh.forEachVisible(new visit.CountVisitor(dummyCounter, staticMesh));
              markerCount = dummyCounter[0];
            }
          }

          // Covers markers disabled, no active markers, no mesh and a count of 0: in each case the
          // tile is skipped.
          if (markerCount <= 0) {
            continue;
          }

          if (lastBuffer != null) {
            lastBuffer.unbind(shaderRef.getProgram());
            lastBuffer = null;
          }

          if (boundReset) {
            shaderRef.disableBakedAnimation();
            boundReset = false;
          }

          // Clip slots 0 to 3 pass the mesh's model indices to the shader, and the cached indices
          // are reset afterwards so the next reader does not reuse them.
          IndexedMeshRenderer gpu = staticMesh == null ? null : staticMesh.getBuffer();
          if (gpu != null && staticMesh.drawCount > 0) {
            int clipSlot1 = 0;
            int clipSlot2 = 1;
            int clipSlot3 = 2;
            int clipSlot4 = 3;
            int clipValue1 = staticMesh.getModelIndex(clipSlot1);
            int clipValue2 = staticMesh.getModelIndex(clipSlot2);
            int clipValue3 = staticMesh.getModelIndex(clipSlot3);
            int clipValue4 = staticMesh.getModelIndex(clipSlot4);
            shaderRef.setOutlineModelIndex(clipValue1, clipValue2, clipValue3, clipValue4);
            staticMesh.cachedA = -1;
            staticMesh.cachedB = -1;
            staticMesh.cachedC = -1;
            staticMesh.cachedD = -1;
            // Mode 4 meshes take palette slot 3 and all others slot 2, each tinted at a gamma of
            // 0.5.
            int colorIndex = staticMesh.mode == 4 ? 3 : 2;
            int tintColor = paletteColor(colorIndex);
            float tintGamma = 0.5F;
            setBatchColor(shaderRef, tintColor, tintGamma);
            gpu.bind(shaderRef.getProgram());
            // The tile draws at the lower of its blend rate and its grid opacity.
            float markerAlpha = Math.min(tile.blendRate, fadeAlpha);
            shaderRef.setFloatUniform(markerAlpha, "AlphaMult");
            Matrix4 tileWorld = shadowMatrix;
            buildMatrix(tileWorld, tile);
            shaderRef.setTransforms(tileWorld, view, cull);
            drawTile(shaderRef, tile);
            gpu.draw(shaderRef.getProgram(), 4, staticMesh.drawCount, false);
            lastBuffer = gpu;
            rendered++;
          }
        } else if (tile.smooth) {
          // Smooth tiles with an effective alpha of 0.001 or less are skipped, as on the buffer
          // path.
          float outlineAlpha = Math.min(tile.blendRate, GridMath.getOpacity(tile));
          if (outlineAlpha <= 0.001F) {
            continue;
          }

          shaderRef.setOutlineModelIndex(0, -1, -1, -1);
          int paletteColor = tile.color;
          float paletteGamma = tile.gamma;
          setBatchColor(shaderRef, paletteColor, paletteGamma);
          // Atlas tiles try the baked path first and then the alpha-part path; only when both fail
          // do they fall through to the CPU, area and cache paths below.
          boolean useAtlas = tile.hasAtlas() || tile.wrapped && tile.atlas != null;
          if (useAtlas) {
            if (lastBuffer != null) {
              lastBuffer.unbind(shaderRef.getProgram());
              lastBuffer = null;
            }
            // drawBakedTile leaves the shader in baked mode, so boundReset is set and the next
            // non-baked draw disables it.
            if (drawBakedTile(tile, shaderRef, view, cull, outlineAlpha, false, 0.0F, 0.0F)) {
              rendered++;
              boundReset = true;
              continue;
            }
            shaderRef.disableBakedAnimation();
            if (drawAlphaPart(tile, shaderRef, view, cull, outlineAlpha, false, 0.0F, 0.0F)) {
              rendered++;
              boundReset = false;
              continue;
            }
            boundReset = false;
          }
          // Tiles holding CPU vertices are drawn only when isRenderable confirms the vertex data
          // still matches the textures; otherwise the tile is skipped.
          if (tile.hasData()) {
            if (!isRenderable(tile)) {
              continue;
            }
            if (lastBuffer != null) {
              lastBuffer.unbind(shaderRef.getProgram());
              lastBuffer = null;
            }
            // A tile that reached here after atlas draws failed logs the fallback once per
            // distinct reason and tile state.
            if (useAtlas) {
              logBakedFallback(tile, "main-pass-drawBaked-failed");
            }
            if (boundReset) {
              shaderRef.disableBakedAnimation();
              boundReset = false;
            }
            shaderRef.setFloatUniform(outlineAlpha, "AlphaMult");
            Matrix4 fallbackMatrix = shadowMatrix;
            buildMatrix(fallbackMatrix, tile);
            shaderRef.setTransforms(fallbackMatrix, view, cull);
            drawTile(shaderRef, tile);
            // getShadowBuffer uploads the tile's vertex array into a pooled GPU buffer, which is
            // then drawn by the tile's index count.
            IndexedMeshRenderer fallbackBuffer = getShadowBuffer(tile);
            fallbackBuffer.drawIndexed(shaderRef.getProgram(), 4, tile.index);
            rendered++;
            continue;
          }
          // Area tiles without CPU data draw their static mesh only when it has a GPU buffer and a
          // positive draw count.
          if (tile.hasBuffer()) {
            StaticAreaMesh areaMesh = tile.buffer;
            IndexedMeshRenderer areaGpu = areaMesh == null ? null : areaMesh.getBuffer();
            if (areaGpu != null && areaMesh.drawCount > 0) {
              if (boundReset) {
                shaderRef.disableBakedAnimation();
                boundReset = false;
              }
              areaGpu.bind(shaderRef.getProgram());
              shaderRef.setFloatUniform(outlineAlpha, "AlphaMult");
              Matrix4 bufferMatrix = shadowMatrix;
              buildMatrix(bufferMatrix, tile);
              shaderRef.setTransforms(bufferMatrix, view, cull);
              drawTile(shaderRef, tile);
              areaGpu.draw(shaderRef.getProgram(), 4, areaMesh.drawCount, false);
              lastBuffer = areaGpu;
              rendered++;
            }
            continue;
          }
          // Remaining tiles draw their texture model through the mesh cache, which records the
          // atlas indices it needs in drawBuffer.
          ModelLoaderPool poolRefLocal = EventBus.loaderPool;
          ModelData textureRef = tile.texture;
          ModelMeshCache cacheInstance = null;
          poolRefLocal.getClass();
          boolean markerFlag = true;
          cacheInstance = ModelMeshCache.fetchOrBuild(textureRef, poolRef, markerFlag);
          if (cacheInstance != null) {
            IndexedMeshRenderer cacheBuffer = cacheInstance.getMesh();
            if (cacheBuffer != null) {
              if (boundReset) {
                shaderRef.disableBakedAnimation();
                boundReset = false;
              }
              cacheBuffer.bind(shaderRef.getProgram());
              shaderRef.setFloatUniform(outlineAlpha, "AlphaMult");
              Matrix4 cacheMatrix = shadowMatrix;
              buildMatrix(cacheMatrix, tile);
              shaderRef.setTransforms(cacheMatrix, view, cull);
              drawTile(shaderRef, tile);
              cacheBuffer.draw(shaderRef.getProgram(), 4, cacheInstance.getLod(), false);
              lastBuffer = cacheBuffer;
              rendered++;
            }
          }
        }
      }
    }

    // Unbinds the last kept buffer and leaves baked mode so the next pass starts from a plain
    // shader.
    if (lastBuffer != null) {
      lastBuffer.unbind(shaderRef.getProgram());
    }
    if (boundReset) {
      shaderRef.disableBakedAnimation();
    }

    // Indices fetchOrBuild gathered are sorted and invalidated in the atlas once, after all tiles
    // are drawn.
    if (poolRef.size > 0) {
      TerrainAtlas atlas = EventBus.atlas;
      int[] indices = toSortedArray(poolRef, false);
      invalidateRegions(atlas, indices);
    }

    // AlphaMult is set back to 1 and depth testing switched off; the result reports whether any
    // tile was drawn.
    instancedShader.setFloatUniform(1.0F, "AlphaMult");
    instancedShader.disableBakedAnimation();
    GLES20.glDepthMask(true);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    return rendered > 0;
  }

  /**
   * Draws the tiles in list order and returns the number drawn, counting each tile of an instanced
   * run. passKey applies blend rate and opacity and drops tiles at 0.001 or less, passFlag sets
   * the clipping plane from clipA and clipB, useList skips tiles whose ripple layer is above the
   * default layer, and lightingBatches is handed to renderPieces and renderPieceShadow.
   */
  public static int drawSorted(
      ArrayList tiles,
      TerrainShader shaderRef,
      Matrix4 view,
      Matrix4 cull,
      IntSet poolRef,
      boolean drawingPlain,
      boolean passKey,
      boolean passFlag,
      float clipA,
      float clipB,
      boolean useList,
      boolean lightingBatches) {
    int drawn = 0;
    IndexedMeshRenderer lastBuffer = null;
    // True while the shader is in baked-animation mode after a drawBakedTile success; the next
    // non-baked draw disables it.
    boolean shaderMode = false;

    for (int i = 0; i < tiles.size(); i++) {
      TerrainRenderState tile = (TerrainRenderState) tiles.get(i);
      long start = 0L;
      // Wrapped tiles are timed into lastCullTotal, which restarts once for each new GameClient.frameTick.
      // When passKey is false, wrapped tiles are skipped entirely.
      if (tile.wrapped) {
        // Wrapped tiles are drawn only when passKey is set.
        if (lastVisibleFrame != GameClient.frameTick) {
          shadowNanos = 0L;
          lastVisibleFrame = GameClient.frameTick;
        }

        if (!passKey) {
          continue;
        }
        start = System.nanoTime();
      }

      IndexedMeshRenderer gpu;
      // Time spent on wrapped tiles is accumulated however the iteration ends.
      try {

        // countInstanceRun takes passKey, drawingPlain and useList as its opaque, cutout and
        // shadow arguments.
        int batchSize = countInstanceRun(tiles, i, shaderRef, passKey, drawingPlain, useList);
        if (batchSize > 1) {
          if (lastBuffer != null) {
            lastBuffer.unbind(shaderRef.getProgram());
            staticTileCount++;
            lastBuffer = null;
          }
          if (drawBatch(tiles, i, batchSize, shaderRef, view, cull, poolRef, passFlag,
              clipA, clipB)) {
            drawn += batchSize;
            // Skips past the run: with i at 3 and a run of 4, i becomes 6 and the loop step moves
            // to 7.
            i += batchSize - 1;
            shaderMode = false;
            continue;
          }
          // A failed batched draw falls through and draws tile i alone.
          shaderMode = false;
        }

        if (useList) {
          int rippleLayer = getRippleLayer(tile);
          if (rippleLayer != Integer.MIN_VALUE && rippleLayer > defaultLayer()) {
            continue;
          }
        }

        // Ripple uniforms are set for every tile, even one skipped below for low alpha.
        drawWaterRipples(shaderRef, tile);
        // Per-tile transform, pivot, rotation and lightmap are cleared before each draw so no
        // earlier value is reused.
        tile.transform = null;
        tile.pivot = null;
        tile.rotation = 0;
        tile.lightmap = null;
        float alphaWanted = passKey ? tile.blendRate : 1.0F;
        float alphaMax = passKey ? GridMath.getOpacity(tile) : 1.0F;
        float finalAlpha = Math.min(alphaWanted, alphaMax);
        // Without passKey the alpha stays 1 and no tile is skipped for fading.
        if (!passKey || !(finalAlpha <= 0.001F)) {
          boolean isTextured = tile.hasAtlas() || tile.wrapped && tile.atlas != null;
          if (isTextured) {
            if (lastBuffer != null) {
              lastBuffer.unbind(shaderRef.getProgram());
              staticTileCount++;
              lastBuffer = null;
            }
            // Baked draws go first; a success also queues shadow pieces.
            if (drawBakedTile(tile, shaderRef, view, cull, finalAlpha, passFlag, clipA, clipB)) {
              drawn++;
              bakedFrames++;
              noteDrawn(finalAlpha, tile);
              renderPieceShadow(tile, lightingBatches);
              shaderMode = true;
              continue;
            }
            // A failed baked draw leaves baked mode before the alpha-part attempt.
            shaderRef.disableBakedAnimation();
            submittedCount++;
            if (drawAlphaPart(tile, shaderRef, view, cull, finalAlpha, passFlag, clipA, clipB)) {
              drawn++;
              batchedDrawCount++;
              noteDrawn(finalAlpha, tile);
              renderPieceShadow(tile, lightingBatches);
              shaderMode = false;
              continue;
            }
            shaderMode = false;
          }
          // Tiles without CPU vertices use either their area mesh or the model mesh cache; an area
          // tile with an empty mesh is skipped.
          if (!tile.hasData()) {
            if (tile.hasBuffer()) {
              StaticAreaMesh staticMesh = tile.buffer;
              gpu = staticMesh == null ? null : staticMesh.getBuffer();
              if (gpu != null && staticMesh.drawCount > 0) {
                if (shaderMode) {
                  shaderRef.disableBakedAnimation();
                  shaderMode = false;
                }
                gpu.bind(shaderRef.getProgram());
                fadedSecondaryCount++;
                shaderRef.setFloatUniform(finalAlpha, "AlphaMult");
                Matrix4 areaMatrix = shadowMatrix;
                buildMatrix(areaMatrix, tile);
                shaderRef.setTransforms(areaMatrix, view, cull);
                // The clipping plane is set only for clipped passes, after the transforms.
                if (passFlag) {
                  shaderRef.setClippingPlane(clipA, clipB);
                }
                applyRotation(shaderRef, 0);
                GridMath.applyShadow(shaderRef, tile);
                gpu.draw(shaderRef.getProgram(), 4, staticMesh.drawCount, false);
                lastBuffer = gpu;
                drawn++;
                culledCount++;
                uploadEnd++;
                // Area draws add their source count to fadedTileCount and draw their pieces rather
                // than the piece shadow.
                fadedTileCount += staticMesh.sourceCount;
                noteDrawn(finalAlpha, tile);
                renderPieces(tile, lightingBatches);
                continue;
              }
              continue;
            }

            // Non-area tiles without vertices go through the mesh cache; a cache miss or missing
            // mesh skips the tile.
            ModelLoaderPool poolRefLocal = EventBus.loaderPool;
            ModelData textureRef = tile.texture;
            poolRefLocal.getClass();
            boolean markerFlag = true;
            ModelMeshCache cacheEntry =
                ModelMeshCache.fetchOrBuild(textureRef, poolRef, markerFlag);
            if (cacheEntry == null) {
              continue;
            }

            gpu = cacheEntry.getMesh();
            if (gpu == null) {
              continue;
            }

            if (shaderMode) {
              shaderRef.disableBakedAnimation();
              shaderMode = false;
            }
            gpu.bind(shaderRef.getProgram());
            fadedSecondaryCount++;
            shaderRef.setFloatUniform(finalAlpha, "AlphaMult");
            Matrix4 techMatrix = shadowMatrix;
            buildMatrix(techMatrix, tile);
            shaderRef.setTransforms(techMatrix, view, cull);
            if (passFlag) {
              shaderRef.setClippingPlane(clipA, clipB);
            }
            drawTile(shaderRef, tile);
            GridMath.applyShadow(shaderRef, tile);
            gpu.draw(shaderRef.getProgram(), 4, cacheEntry.getLod(), false);
            lastBuffer = gpu;
            drawn++;
            culledCount++;
            noteDrawn(finalAlpha, tile);
            renderPieceShadow(tile, lightingBatches);
            continue;
          }
          // CPU-vertex fallback, used only when isRenderable accepts the tile's vertex data.
          if (!isRenderable(tile)) {
            continue;
          }
          if (isTextured) {
            logBakedFallback(tile, "split-pass-drawBaked-failed");
          }
          if (lastBuffer != null) {
            lastBuffer.unbind(shaderRef.getProgram());
            staticTileCount++;
            lastBuffer = null;
          }
          if (shaderMode) {
            shaderRef.disableBakedAnimation();
            shaderMode = false;
          }
          shaderRef.setFloatUniform(finalAlpha, "AlphaMult");
          Matrix4 fallbackMatrix = shadowMatrix;
          buildMatrix(fallbackMatrix, tile);
          shaderRef.setTransforms(fallbackMatrix, view, cull);
          if (passFlag) {
            shaderRef.setClippingPlane(clipA, clipB);
          }
          drawTile(shaderRef, tile);
          GridMath.applyShadow(shaderRef, tile);
          IndexedMeshRenderer fallbackBuffer = getShadowBuffer(tile);
          fallbackBuffer.drawIndexed(shaderRef.getProgram(), 4, tile.index);
          drawn++;
          sharedSkeletonTiles += 1;
          lastBatchTime += tile.index;
          noteDrawn(finalAlpha, tile);
          renderPieceShadow(tile, lightingBatches);
        }
      } finally {
        // Runs on every way out of the iteration, so wrapped-tile time is added even after
        // continue.
        if (start != 0L) {
          shadowNanos = app.passkey.StringCodes.elapsedSince(start, shadowNanos);
        }
      }
    }

    // Unbinds the last kept buffer and leaves baked mode once the list is done.
    if (lastBuffer != null) {
      lastBuffer.unbind(shaderRef.getProgram());
      staticTileCount++;
    }
    if (shaderMode) {
      shaderRef.disableBakedAnimation();
    }

    return drawn;
  }

    /**
     * Drains the staged frame batch and issues GL draws for terrain, particles and overlay tiles.
     *
     * @param settings active render settings; may be null
     */
    public static void renderBatch(RenderSettings settings) {
        // Each stats object is drawn once: it is taken and cleared at the start, and a null means
        // there is nothing to draw.
        TerrainStats stats = lastStats;
        lastStats = null;
        if (stats == null) {
            return;
        }
        // The cutout list and the translucent vertices are drawn only for stats of the current
        // frame with a ready shader.
        boolean backgroundAlive = settings != null && stats.frame == GameClient.frameTick
                && instancedShader != null && instancedShader.isReady();
        // The cutout list is drawn only for alpha-tested stats that have at least one cutout tile.
        boolean drawTranslucentList = backgroundAlive && stats.alphaTested
                && stats.cutoutTiles != null && !stats.cutoutTiles.isEmpty();
        boolean drawEmitters = backgroundAlive && translucentVertices.count > 0;
        if (drawTranslucentList || drawEmitters) {
            // Setup time covers the shader bind and GridMath.apply only; the draw time of each
            // list is added separately.
            long setupStart = System.nanoTime();
            instancedShader.bind();
            TerrainShader shader = instancedShader;
            TerrainAtlas surfaceCache = stats.atlas;
            boolean lightingEnabled = GridMath.isEnabled();
            Matrix4 terrainProjection = scratchTransform;
            GridMath.apply(shader, surfaceCache, lightingEnabled, terrainProjection);
            stats.setupTime = StringUtil.accumulate(setupStart, stats.setupTime);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LESS);
            GridMath.prepare();
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDepthMask(true);
            if (drawTranslucentList) {
                // The cutout list draws with a negative AlphaCutOff, with passKey and drawingPlain
                // set and no clipping.
                instancedShader.setUniform(-0.8375F, "AlphaCutOff");
                long drawStart = System.nanoTime();
                IntSet opaqueSet = TerrainRenderer.alphaBlendSet;
                opaqueSet.clear();
                stats.drawCalls += drawSorted(stats.cutoutTiles, instancedShader, projectionMatrix, terrainProjection,
                        opaqueSet, true, true, false, 0.0F, 0.0F, false, false);
                stats.drawTime = StringUtil.accumulate(drawStart, stats.drawTime);
            }
            if (drawEmitters) {
                long drawStart = System.nanoTime();
                // Translucent vertices use the same negative cut-off under alpha-tested stats and
                // 0.01 otherwise.
                stats.drawCalls += drawBufferPart(translucentVertices, instancedShader, projectionMatrix, terrainProjection,
                        false, stats.alphaTested ? -0.8375F : 0.01F);
                stats.drawTime = StringUtil.accumulate(drawStart, stats.drawTime);
            }
            // AlphaMult and AlphaCutOff go back to 1 and 0.01, and depth writes, blending and
            // depth testing back to their resting state.
            instancedShader.setUniform(1.0F, "AlphaMult");
            instancedShader.setUniform(0.01F, "AlphaCutOff");
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
        long emitterCpuStart = System.nanoTime();
        // Particle work runs only when the stats ask for it; otherwise the pool is emptied further
        // down.
        if (stats.particlesEnabled) {
            if (RenderSettings.particlesEnabled && SceneState.isActive()) {
                Camera gameState = RenderSettings.terrain;
                if (gameState != null) {
                    int frame = GameClient.frameTick;
                    // SnowRenderer advances once per frame tick however often renderBatch runs.
                    if (selectedIndex != frame) {
                        selectedIndex = frame;
                        SnowRenderer.update(gameState, Camera.cameraX, Camera.cameraZ, fadeScale);
                    }
                }
            }
            // Particles read the terrain from the async chunk reference while it is active this
            // frame, otherwise from RenderSettings.
            TerrainChunkAsyncRef activeAsync = BufferFactory.asyncRef;
            Camera particleData;
            if (activeAsync.isActive(GameClient.frameTick)) {
                particleData = activeAsync.data;
            } else {
                particleData = RenderSettings.terrain;
            }
            // A different terrain source invalidates the spawned particles.
            if (TerrainRenderer.activeTerrain != particleData) {
                TerrainRenderer.activeTerrain = particleData;
                retainedModels.clear();
                TerrainRenderer.particlePool.setLimit(0);
            }
            int particleCap;
            // Particle cap by effect quality: 2 gives 32, 3 gives 64, higher gives 128, and 1 or
            // below, or particles disabled, gives 0.
            if (RenderSettings.particlesEnabled) {
                int mode = RenderSettings.effectQuality;
                HashSet trackedKeys = WaveRenderer.trackedKeys;
                if (mode > 1) {
                    if (mode == 2) {
                        particleCap = 32;
                    } else if (mode == 3) {
                        particleCap = 64;
                    } else {
                        particleCap = 128;
                    }
                } else {
                    particleCap = 0;
                }
            } else {
                particleCap = 0;
            }
            if (particleData != null && particleCap != 0) {
                WaveRenderer waterRenderer = particleData.waves;
                int renderResidency = GameClient.frameTick;
                // The wave sweep runs with the current time in milliseconds and the frame tick;
                // its samples drive the spray spawns below.
                TimedBatch sweep = waterRenderer.sweep(System.nanoTime() / 1000000L, renderResidency);
                retainedModels.retainAll(Arrays.asList(sweep.samples));
                WidgetArchive pool = TerrainRenderer.particlePool;
                pool.setLimit(particleCap);
                // Counts spray particles already alive so new spawns stop at the cap.
                int liveSpray = 0;
                for (int ai = 0; ai < pool.size; ai++) {
                    if (((Particle[]) pool.items)[ai].type == ParticleEmitter.SPRAY) {
                        liveSpray++;
                    }
                }
                TerrainChunkAsyncRef reads = BufferFactory.asyncRef;
                int gridMinX;
                // The grid origin used to turn tile coordinates into local fine units comes from
                // the async chunk reference while active, otherwise from RenderSettings.
                if (reads.isActive(GameClient.frameTick)) {
                    gridMinX = reads.originX;
                } else {
                    gridMinX = RenderSettings.originX;
                }
                int gridMinZ;
                if (reads.isActive(GameClient.frameTick)) {
                    gridMinZ = reads.originZ;
                } else {
                    gridMinZ = RenderSettings.originZ;
                }
                // Spray behind moving ships, throttled to once every 80 ms.
                MaritimeModel maritimeModel = RenderSettings.fleet;
                if (maritimeModel != null && maritimeModel.isActive()
                        && System.nanoTime() - TerrainRenderer.skinNanos > 80000000L) {
                    TerrainRenderer.skinNanos = System.nanoTime();
                    for (Ship boat : maritimeModel.getShips()) {
                        // Only ships moving at a speed of at least 0.35 and in state 0 throw
                        // spray.
                        if (!(boat.speed < 0.35F) && boat.state == 0) {
                            float heading = maritimeModel.heading(boat);
                            float beam = MaritimeModel.beamFor(boat.kind);
                            // The spray point lies behind the ship along its heading: 3.2 beams
                            // back for kind 0 and 2.5 beams for other kinds.
                            float wakeStart = (boat.kind == 0 ? 3.2F : 2.5F) * beam;
                            float shipX = maritimeModel.posX(boat);
                            double headingRad = heading;
                            float sternX = (float) Math.sin(headingRad) * wakeStart + shipX;
                            float shipZ = maritimeModel.posZ(boat);
                            float sternZ = (float) Math.cos(headingRad) * wakeStart + shipZ;
                            Mobile cameraEntity = RenderSettings.player;
                            if (cameraEntity != null) {
                                // Local fine position is (tile - origin) x 128; points more than
                                // 2048 fine units from the player on either axis spawn nothing.
                                float localX = (sternX - gridMinX) * 128.0F;
                                if (!(Math.abs(localX - cameraEntity.x) > 2048.0F)) {
                                    float localZ = (sternZ - gridMinZ) * 128.0F;
                                    if (!(Math.abs(localZ - RenderSettings.player.z) > 2048.0F)) {
                                        // Spray spawns only where the wave height at the point is
                                        // finite.
                                        float groundY = particleData.waves.heightAt(localX, localZ, 0, gridMinX, gridMinZ);
                                        if (Float.isFinite(groundY)) {
                                            // One spawn on each side (-1, then +1), stopping at
                                            // the cap or when fewer than 256 pool slots remain
                                            // free.
                                            for (int side = -1; side <= 1 && liveSpray < particleCap; side += 2) {
                                                WidgetArchive sprayPool = TerrainRenderer.particlePool;
                                                if (sprayPool.size >= sprayPool.capacity - 256) {
                                                    break;
                                                }
                                                Vector3 spawnPos = TerrainRenderer.particlePos;
                                                float sideSign = side;
                                                // Each side's spawn is offset across the heading by
                                                // beam x 32 fine units and placed 6 units below the
                                                // wave surface.
                                                float spawnX = (float) Math.cos(headingRad) * sideSign * beam * 32.0F + localX;
                                                spawnPos.set(spawnX,
                                                        groundY - maritimeModel.waves().height(maritimeModel.time(), sternX, sternZ) * 128.0F - 6.0F,
                                                        localZ - sideSign * (float) Math.sin(headingRad) * beam * 32.0F);
                                                if (sprayPool.spawn(ParticleEmitter.SPRAY, spawnPos, 0.5F, 0) >= 0) {
                                                    liveSpray++;
                                                    collisionCount++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A sample spawns spray once: it must be active, in the default layer, at most 250
                // ms old and new to retainedModels.
                for (TerrainSample identity : sweep.samples) {
                    if (identity.active && identity.layer == defaultLayer() && sweep.time - identity.timestamp <= 250L
                            && retainedModels.add(identity)) {
                        Vector3 spawnPos = TerrainRenderer.particlePos;
                        spawnPos.set(identity.x - gridMinX * 128.0F, identity.y - 2.0F, identity.z - gridMinZ * 128.0F);
                        Mobile cameraEntity = RenderSettings.player;
                        if (cameraEntity != null && !(Math.abs(spawnPos.x - cameraEntity.x) > 1536.0F)
                                && !(Math.abs(spawnPos.z - RenderSettings.player.z) > 1536.0F)) {
                            // One to six particles per sample, one per 24 units of strength: a
                            // strength of 60 gives 2, and 200 is capped at 6.
                            int denseEnd = Math.min(6, Math.max(1, (int) (identity.strength / 24.0F)));
                            int di = 0;
                            for (; di < denseEnd && liveSpray < particleCap; liveSpray++, di++) {
                                WidgetArchive snowPool = TerrainRenderer.particlePool;
                                if (snowPool.size >= snowPool.capacity - 256
                                        || snowPool.spawn(ParticleEmitter.SPRAY, TerrainRenderer.particlePos, 0.45F, 0) < 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without terrain or with a cap of 0 the pool limit goes to 0 and the retained
                // samples are forgotten.
                TerrainRenderer.particlePool.setLimit(0);
                retainedModels.clear();
            }
            if (TerrainRenderer.particlePool.size <= 0) {
                sharedSkeletonTiles = 0;
            } else {
                ParticleRenderer renderer = particleRenderer;
                drawn: {
                    // break failed prints the compile log; break drawn skips it.
                    failed: {
                        // The renderer is set up once; after a failed setup its shader stays null
                        // and later frames only print the log.
                        if (renderer.initialized) {
                            if (renderer.shader == null) {
                                break failed;
                            }
                        } else {
                            // Lazy one-time shader and mesh setup.
                            renderer.initialized = true;
                            if (!ParticleEmitter.loaded) {
                                ParticleEmitter.loadAll();
                            }
                            String vertexSource = ParticleRenderer.preprocessShader(
                                    ParticleRenderer.readResource("/assets/shaders/particle_render.vert"), false);
                            String fragmentSource = ParticleRenderer.preprocessShader(
                                    ParticleRenderer.readResource("/assets/shaders/particle_render.frag"), true);
                            // Missing shader sources leave a log message and no shader.
                            if (vertexSource == null || fragmentSource == null) {
                                renderer.log = "particle shader source missing on classpath";
                                break failed;
                            }
                            // Pedantic mode is off only while the program is built, and the
                            // finally block restores the previous value.
                            boolean wasPedantic = ShaderProgram.pedantic;
                            ShaderProgram.pedantic = false;
                            ShaderProgram program;
                            try {
                                program = renderer.shader = new ShaderProgram(vertexSource, fragmentSource);
                            } finally {
                                ShaderProgram.pedantic = wasPedantic;
                            }
                            renderer.log = program.getLog();
                            ShaderProgram compiledShader = renderer.shader;
                            // A program that failed to compile is disposed and the shader left
                            // null.
                            if (!compiledShader.isCompiled()) {
                                compiledShader.dispose();
                                renderer.shader = null;
                                break failed;
                            }
                            int capacity = renderer.pool.capacity;
                            renderer.mesh = BufferFactory.createMesh(false, capacity, 0,
                                    new VertexAttribute("a_pos", 32, 3), new VertexAttribute("a_color", 32, 4),
                                    new VertexAttribute("a_tex", 32, 4));
                            // Eleven floats per particle, matching the three attributes of 3, 4
                            // and 4 components.
                            renderer.vertices = new float[capacity * 11];
                            ByteBuffer buffer = ByteBuffer.allocateDirect(8);
                            buffer.order(ByteOrder.nativeOrder());
                            FloatBuffer pointSizeRange = buffer.asFloatBuffer();
                            GLES20.glGetFloatv(GLES20.GL_ALIASED_POINT_SIZE_RANGE, pointSizeRange);
                            // The largest point size is the upper end of
                            // GL_ALIASED_POINT_SIZE_RANGE, clamped to 1 through 96.
                            renderer.maxPointSize = Math.min(96.0F, Math.max(1.0F, pointSizeRange.get(1)));
                        }
                        TerrainChunkAsyncRef chunks = BufferFactory.asyncRef;
                        boolean chunksActive = chunks.isActive(GameClient.frameTick);
                        // Camera tile position scaled by 128 gives the Player uniform in fine
                        // units.
                        int cameraX = chunksActive ? chunks.cameraX : Camera.cameraX;
                        int cameraZ = chunksActive ? chunks.cameraZ : Camera.cameraZ;
                        Vector3 playerPos = TerrainRenderer.playerPosVec;
                        playerPos.set(cameraX * 128.0F, 0.0F, cameraZ * 128.0F);
                        Matrix4 viewMatrix = shadowMatrix;
                        Matrix4 dstMatrix = scratchTransform;
                        // The step applied to particle age and motion is fadeScale, taken as
                        // seconds.
                        double dtSeconds = fadeScale;
                        float lightPhase = GridMath.time;
                        if (renderer.shader != null && renderer.mesh != null) {
                            // Age the particles and compact the live ones to the front of the pool.
                            int index = 0;
                            int alive = 0;
                            WidgetArchive livePool;
                            while (true) {
                                livePool = renderer.pool;
                                if (index >= livePool.size) {
                                    break;
                                }
                                Particle[] items = (Particle[]) livePool.items;
                                Particle particle = items[index];
                                ParticleEmitter type = particle.type;
                                // A particle lives while its type is set and its age after this
                                // step is below the type's lifetime; dead particles are not copied
                                // forward.
                                if (type != null && !((particle.age += dtSeconds) >= type.lifetime)) {
                                    if (type == ParticleEmitter.SPRAY) {
                                        Vector3 velocity = particle.velocity;
                                        // Spray velocity gains 0.18 x dt upward each step before
                                        // the position moves.
                                        velocity.y = (float) dtSeconds * 0.18F + velocity.y;
                                    }
                                    particle.position.mulAdd(particle.velocity, (float) dtSeconds);
                                    double age = particle.age;
                                    ParticleEmitter current = particle.type;
                                    double progress = age / current.lifetime;
                                    float endSize = current.endSize;
                                    float startSize = current.startSize;
                                    double sizeRange = endSize - startSize;
                                    // Size moves linearly from start size to end size with
                                    // progress.
                                    if (sizeRange != 0.0) {
                                        particle.size = sizeRange * progress + startSize;
                                    }
                                    float alphaRange = current.endAlpha - current.startAlpha;
                                    // With an alpha range above 0.01, alpha moves linearly and is
                                    // scaled by alphaScale. Otherwise it fades over the last 20%
                                    // of life: at progress 0.9 it is (1 - 0.9) x start x 5, half
                                    // the start alpha.
                                    if (Math.abs(alphaRange) > 0.01F) {
                                        particle.alpha = (progress * alphaRange + particle.type.startAlpha) * particle.alphaScale;
                                    } else if (progress > 0.800000011920929) {
                                        particle.alpha = (1.0 - progress) * particle.type.startAlpha * 5.0;
                                    } else {
                                        particle.alpha = particle.type.startAlpha;
                                    }
                                    // Particles with a rotation orbit on a circle of radius 2r +
                                    // 1; the sine part is added to z.
                                    if (particle.type.rotation != null) {
                                        double phase = particle.phase;
                                        double radius = particle.radius * 2.0 + 1.0;
                                        double angle = (float) (phase * Math.PI * 2.0);
                                        float offsetX = (float) (Math.cos(angle) * radius);
                                        float offsetY = (float) (Math.sin(angle) * radius);
                                        Vector3 offset = new Vector3(offsetX, offsetY, 0.0F);
                                        particle.position.add(offset.x, offset.z, offset.y);
                                    }
                                    // Live particles are swapped down to slot alive, so slots 0 to
                                    // alive - 1 hold every survivor in order.
                                    if (alive != index) {
                                        Particle displaced = items[alive];
                                        items[alive] = particle;
                                        items[index] = displaced;
                                    }
                                    alive++;
                                }
                                index++;
                            }
                            livePool.size = alive;
                            if (alive > 0) {
                                // Distinct texture ids of the survivors are gathered and prepared
                                // in the atlas before the vertices are written.
                                IntSet textureIds = renderer.textureIds;
                                textureIds.clear();
                                for (int ti = 0; ti < alive; ti++) {
                                    Particle particle = ((Particle[]) livePool.items)[ti];
                                    if (particle != null) {
                                        int textureId = particle.textureId;
                                        if (textureId >= 0) {
                                            textureIds.add(textureId);
                                        }
                                    }
                                }
                                int idCount = textureIds.size;
                                if (idCount > 0) {
                                    // The id array is reallocated only when the number of ids
                                    // changes.
                                    if (renderer.textureIdArray.length != idCount) {
                                        renderer.textureIdArray = new int[idCount];
                                    }
                                    IntSet.IntSetIterator iterator = textureIds.iterator();
                                    int slot = 0;
                                    while (iterator.hasNext) {
                                        renderer.textureIdArray[slot] = iterator.next();
                                        slot++;
                                    }
                                    int[] ids = renderer.textureIdArray;
                                    TerrainAtlas atlas = BufferFactory.atlas;
                                    if (atlas != null && ids != null) {
                                        atlas.prepare(ids);
                                    }
                                }
                                // 11 floats per particle: position, color, alpha, size, frame, atlas layer, emissive.
                                int written = 0;
                                int offset = 0;
                                for (int pi = 0; pi < alive; pi++) {
                                    Particle particle = ((Particle[]) livePool.items)[pi];
                                    ParticleEmitter type = particle.type;
                                    if (type != null) {
                                        double age = particle.age;
                                        float lifetime = type.lifetime;
                                        double progress = age / lifetime;
                                        float baseAlpha = (float) (particle.alpha * particle.alphaScale);
                                        // Fade-in over the first 0.5 seconds (age x 2) and
                                        // fade-out over the last 2 seconds ((lifetime - age) x
                                        // 0.5); an age of 0.25 gives a fade-in of 0.5.
                                        float fadeIn = (float) (age * 2.0);
                                        if (fadeIn < 0.0F) {
                                            fadeIn = 0.0F;
                                        } else if (fadeIn > 1.0F) {
                                            fadeIn = 1.0F;
                                        }
                                        float fadedAlpha = baseAlpha * fadeIn;
                                        if (fadedAlpha < 0.0F) {
                                            fadedAlpha = 0.0F;
                                        } else if (fadedAlpha > 1.0F) {
                                            fadedAlpha = 1.0F;
                                        }
                                        float fadeOut = (float) ((lifetime - age) * 0.5);
                                        if (fadeOut < 0.0F) {
                                            fadeOut = 0.0F;
                                        } else if (fadeOut > 1.0F) {
                                            fadeOut = 1.0F;
                                        }
                                        float finalAlpha = fadeOut * fadedAlpha;
                                        // Particles with alpha below 0.0001 write no vertex, so
                                        // written can be less than alive.
                                        if (!(finalAlpha < 0.0001F)) {
                                            float size = (float) particle.size;
                                            // Size is clamped to 0.001 through 1000 before it is
                                            // written.
                                            if (size < 0.001F) {
                                                size = 0.001F;
                                            } else if (size > 1000.0F) {
                                                size = 1000.0F;
                                            }
                                            if (!(size <= 0.0F)) {
                                                float[] vertices = renderer.vertices;
                                                Vector3 position = particle.position;
                                                vertices[offset] = position.x;
                                                vertices[offset + 1] = position.y;
                                                vertices[offset + 2] = position.z;
                                                int startColor = type.startColor;
                                                int endColor = type.endColor;
                                                float red;
                                                float blue;
                                                float green;
                                                // A negative start colour draws white; otherwise the
                                                // start colour is blended toward a non-negative end
                                                // colour by progress.
                                                if (startColor < 0) {
                                                    red = 1.0F;
                                                    blue = 1.0F;
                                                    green = 1.0F;
                                                } else {
                                                    red = (startColor >> 16 & 0xff) / 255.0F;
                                                    green = (startColor >> 8 & 0xff) / 255.0F;
                                                    blue = (startColor & 0xff) / 255.0F;
                                                    if (endColor >= 0) {
                                                        float t = (float) progress;
                                                        red = MathUtil.blend((endColor >> 16 & 0xff) / 255.0F, red, t, red);
                                                        green = MathUtil.blend((endColor >> 8 & 0xff) / 255.0F, green, t, green);
                                                        blue = MathUtil.blend((endColor & 0xff) / 255.0F, blue, t, blue);
                                                    }
                                                }
                                                vertices[offset + 3] = red;
                                                vertices[offset + 4] = green;
                                                vertices[offset + 5] = blue;
                                                vertices[offset + 6] = finalAlpha;
                                                vertices[offset + 7] = size;
                                                vertices[offset + 8] = type.frame;
                                                vertices[offset + 9] = BufferFactory.atlas.layerOf(particle.textureId);
                                                vertices[offset + 10] = type.emissive;
                                                offset += 11;
                                                written++;
                                            }
                                        }
                                    }
                                }
                                // Only written x 11 floats are uploaded and drawn.
                                if (written > 0) {
                                    renderer.mesh.setVertices(renderer.vertices, written * 11);
                                    TerrainAtlas atlas = BufferFactory.atlas;
                                    // The particle atlas is bound when ready, otherwise a fallback
                                    // texture.
                                    if (atlas.isReady()) {
                                        atlas.bind();
                                    } else {
                                        TextureBinder.bind(OffsetTable.fallback);
                                    }
                                    renderer.shader.bind();
                                    renderer.shader.setMatrix("Model", renderer.model);
                                    renderer.shader.setMatrix("View", viewMatrix);
                                    renderer.shader.setMatrix("Projection", dstMatrix);
                                    renderer.shader.setFloat(renderer.sizeMult, "SizeMult");
                                    IntBuffer viewport = renderer.viewport;
                                    ((Buffer) viewport).clear();
                                    GlQueries.getViewport(viewport);
                                    // Point sprite scale: half the viewport width times the length of the projected X axis.
                                    Matrix4 projView = renderer.projView;
                                    float[] values = projView.val;
                                    int length = values.length;
                                    // The projection values are copied into projView and combined
                                    // with the view values; the length of the resulting X axis
                                    // scales the point size.
                                    System.arraycopy(dstMatrix.val, 0, values, 0, length);
                                    Matrix4.b(values, viewMatrix.val);
                                    // Half the viewport width converts that axis length into
                                    // pixels for WorldSizeProjection.
                                    float halfWidth = viewport.get(2) * 0.5F;
                                    float axisX = values[0];
                                    float axisY = values[4];
                                    float axisZ = values[8];
                                    float worldSize = halfWidth * (float) Math.sqrt(axisZ * axisZ + (axisY * axisY + axisX * axisX));
                                    renderer.shader.setFloat(worldSize, "WorldSizeProjection");
                                    renderer.shader.setFloat(renderer.maxPointSize, "MaxPointSize");
                                    renderer.shader.setFloat(renderer.brightness, "Brightness");
                                    renderer.shader.setFloat(renderer.alphaCutOff, "AlphaCutOff");
                                    if (renderer.shader.uniforms.has("Time")) {
                                        renderer.shader.setFloat(lightPhase, "Time");
                                    }
                                    // A zero clipping plane, background sampling, render limit and
                                    // fog leave those effects off for particles.
                                    renderer.shader.setVec4("ClippingPlane", 0.0F, 0.0F, 0.0F, 0.0F);
                                    renderer.shader.setVec3("Player", playerPos.x, playerPos.y, playerPos.z);
                                    renderer.shader.setInt("TexSampler", 0);
                                    // The background texture is bound only when the shader
                                    // declares its sampler, which then reads unit 19.
                                    if (renderer.shader.uniforms.has("BackgroundSampler")) {
                                        RenderLock.background.bind();
                                        renderer.shader.setInt("BackgroundSampler", 19);
                                    }
                                    if (renderer.shader.uniforms.has("BackgroundSampling[0]")) {
                                        renderer.shader.setFloat(0.0F, "BackgroundSampling[0]");
                                    }
                                    if (renderer.shader.uniforms.has("RenderLimit")) {
                                        renderer.shader.setFloat(0.0F, "RenderLimit");
                                    }
                                    if (renderer.shader.uniforms.has("FogData[0]")) {
                                        renderer.shader.setFloat(0.0F, "FogData[0]");
                                    }
                                    GLES20.glEnable(GLES20.GL_BLEND);
                                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                                    // Particles test depth but do not write it, so overlapping
                                    // points do not hide one another.
                                    GLES20.glDepthMask(false);
                                    renderer.mesh.render(renderer.shader, 0, written);
                                    GLES20.glDepthMask(true);
                                    GLES20.glDisable(GLES20.GL_BLEND);
                                }
                            }
                        }
                        break drawn;
                    }
                    String string = renderer.log;
                    if (string != null && !string.isEmpty()) {
                        System.out.println("[ParticleRenderer] compile failed: " + renderer.log);
                    }
                }
                // The live particle count is published as sharedSkeletonTiles.
                sharedSkeletonTiles = TerrainRenderer.particlePool.size;
            }
        } else {
            // With particles off the pool is emptied at once.
            TerrainRenderer.particlePool.size = 0;
            sharedSkeletonTiles = 0;
        }
        stats.particleTime = StringUtil.accumulate(emitterCpuStart, stats.particleTime);
        long overlayStart = System.nanoTime();
        // Draw calls of the earlier passes are saved so the overlay draws can be added to them.
        int combinedBaseDraws = stats.drawCalls;
        ArrayList filteredTransparent = stats.overlayTiles;
        int fadeDraws;
        if (filteredTransparent != null) {
            TerrainRenderer.passes.clear();
            // The overlay filter mode is the high 32 bits of overlayMode; only modes 1 and 2 draw
            // overlays.
            int filterMode = (int) (RenderSettings.overlayMode >> 32);
            int kept;
            if (filterMode != 1 && filterMode != 2) {
                kept = 0;
            } else {
                for (int si = 0; si < filteredTransparent.size(); si++) {
                    TerrainRenderState snapshot = (TerrainRenderState) filteredTransparent.get(si);
                    // An overlay tile is kept only when RenderSettings reports its key and group
                    // as visible.
                    if (snapshot != null && RenderSettings.isVisible(snapshot.key, snapshot.group)) {
                        TerrainRenderer.passes.add(snapshot);
                    }
                }
                kept = TerrainRenderer.passes.size();
            }
            if (kept != 0) {
                instancedShader.bind();
                TerrainShader shader = instancedShader;
                TerrainAtlas surfaceCache = stats.atlas;
                boolean lightingEnabled = GridMath.isEnabled();
                Matrix4 overlayProjection = scratchTransform;
                GridMath.apply(shader, surfaceCache, lightingEnabled, overlayProjection);
                instancedShader.setUniform(0.25F, "AlphaCutOff");
                // Overlays draw without depth testing or depth writes, with alpha blending and an
                // AlphaCutOff of 0.25.
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDepthMask(false);
                GridMath.prepare();
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                IntSet planeSet = TerrainRenderer.alphaMultSet;
                planeSet.clear();
                // Overlays go through drawSorted with passKey set and drawingPlain off.
                fadeDraws = drawSorted(TerrainRenderer.passes, instancedShader, projectionMatrix, overlayProjection,
                        planeSet, false, true, false, 0.0F, 0.0F, false, false);
                instancedShader.setUniform(1.0F, "AlphaMult");
                instancedShader.unbind();
                GLES20.glDepthMask(true);
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            } else {
                fadeDraws = 0;
            }
        } else {
            fadeDraws = 0;
        }
        stats.drawCalls = combinedBaseDraws + fadeDraws;
        stats.drawTime = StringUtil.accumulate(overlayStart, stats.drawTime);
        logFrameStats(stats);
    }

    /**
     * Draws one layer list with an identity view and the given matrix. It draws nothing and
     * returns 0 for a missing shader or matrix, for a layer outside the array, for an empty list,
     * or while cullNanos differs from workerBusyNanos.
     */
    public static int drawLayer(TerrainShader shader, Matrix4 matrix, int layer) {
        if (shader != null && matrix != null) {
            ArrayList[] lists;
            synchronized (Camera.lock) {
                if (cullNanos != workerBusyNanos) {
                    return 0;
                }
                lists = Camera.layerLists;
            }
            if (layer >= 0 && layer < lists.length) {
                ArrayList list = lists[layer];
                if (list != null && !list.isEmpty()) {
                    // passKey is false here, so wrapped tiles are skipped and alpha stays 1.
                    return drawSorted(lists[layer], shader, new Matrix4(), matrix, null, false, false, false, 0.0F, 0.0F, false, false);
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Advances every tile's alpha by one step per frame, sets the quality of atlas tiles and keeps
     * a per-entity alpha state keyed by entity type and id.
     */
    public static synchronized void updateNodes(ArrayList allNodes) {
        int frame = GameClient.frameTick;
        // Stale alpha states are pruned first, so states of entities seen this frame are written
        // afterwards.
        pruneStaleEntries(frame);
        for (int n = 0; n < allNodes.size(); n++) {
            TerrainRenderState tile = (TerrainRenderState) allNodes.get(n);
            if (tile != null) {
                int lastSeen = tile.lastSeenFrame;
                int quality = 1;
                boolean first = lastSeen == Integer.MIN_VALUE;
                float fixedAlpha = tile.fixedAlpha;
                // A non-negative fixed alpha overrides blending; otherwise the alpha moves toward
                // its target once per frame, so a second call in the same frame leaves it alone.
                if (fixedAlpha >= 0.0F) {
                    tile.alpha = fixedAlpha;
                    tile.alphaFrame = frame;
                } else if (tile.alphaFrame != frame) {
                    tile.alphaFrame = frame;
                    tile.alpha = mixFloat(tile.alpha, tile.targetAlpha);
                }
                // Atlas tiles get quality 3 when wrapped, 0 when locked, 2 when seen before but
                // not in the previous frame (last seen at frame 100, now 103), and 1 otherwise.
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
                // Entity type 0 keeps no alpha state.
                int type = tile.entityType;
                if (type != 0) {
                    long k = entityKey(type, tile.entityId);
                    LongMap states = alphaStates;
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

    private static long bakedTrimTime;

    /**
     * Frees baked meshes that have sat idle, keeping keptKey. Runs at most once per 5000 ms of the
     * now argument, and never on an empty cache.
     */
    public static void trimBakedMeshCache(long now, long keptKey) {
        LongMap cache = bakedMeshCache2;
        if (cache.size == 0 || now - bakedTrimTime < 5000L) {
            return;
        }
        bakedTrimTime = now;
        Runtime runtime = Runtime.getRuntime();
        long usedMem = runtime.totalMemory() - runtime.freeMemory();
        // The budget gives an eviction limit and an idle time from the cache size, a target of
        // 1024 entries and the current heap use.
        CacheBudget cacheBudget = TerrainRenderer2.computeCacheBudget(cache.size, 1024, runtime.maxMemory(), usedMem);
        LongMap.Entries it = cache.entries();
        int removedCount = 0;
        int evictionBudget;
        while (true) {
            boolean hasNext = it.hasNext();
            evictionBudget = cacheBudget.evictionLimit;
            if (!hasNext || removedCount >= evictionBudget) {
                break;
            }
            LongMap.Entry entry = (LongMap.Entry) it.next();
            // The kept key is skipped here and in the forced pass below, so the mesh in use cannot
            // be freed.
            if (entry.key == keptKey) {
                continue;
            }
            PresenceMeshEntry baked = (PresenceMeshEntry) entry.value;
            // Null entries are removed without counting toward the limit.
            if (baked == null) {
                it.remove();
                continue;
            }
            // Entries idle longer than the budget's idle time free their vertex buffer and count
            // toward the limit.
            if (now - baked.lastUsed > cacheBudget.maxIdleMillis) {
                IndexedMeshRenderer mesh = baked.renderer;
                if (mesh != null) {
                    TerrainAtlas.releaseVertexBuffer(mesh);
                }
                it.remove();
                removedCount++;
            }
        }
        int cap = Math.max(0, evictionBudget - removedCount);
        // More entries are then evicted by age up to the tile budget, limited to what the eviction
        // limit leaves over.
        int extra = TerrainRenderer2.computeTileBudget(cache.size, 1024, cap, cacheBudget);
        int forced;
        for (forced = 0; forced < extra; forced++) {
            // evict the least recently used entry that has been idle for over a second
            LongMap.Entries scan = cache.entries();
            PresenceMeshEntry oldest = null;
            long oldestKey = 0L;
            while (scan.hasNext()) {
                LongMap.Entry entry = (LongMap.Entry) scan.next();
                PresenceMeshEntry baked = (PresenceMeshEntry) entry.value;
                long key = entry.key;
                if (key != keptKey && baked != null) {
                    long lastUsed = baked.lastUsed;
                    // Each forced step scans the whole cache for the least recently used entry
                    // idle for more than 1000 ms; when none is left, the step stops.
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
            IndexedMeshRenderer mesh = oldest.renderer;
            if (mesh != null) {
                TerrainAtlas.releaseVertexBuffer(mesh);
            }
        }
        int evicted = removedCount + forced;
        int remaining = cache.size;
        boolean memoryPressure = cacheBudget.memoryPressure;
        // The next trim time comes from adjustedTime, which receives the evicted count, the limit
        // and whether the cache is over 1024 entries or memory is tight.
        bakedTrimTime = TerrainRenderer2.adjustedTime(evicted, evictionBudget, now, remaining > 1024 || memoryPressure);
        // Eviction is logged only when something was freed, at most once per 5000 ms tracked
        // through totalNanos.
        if (evicted > 0 && now - totalNanos >= 5000L) {
            totalNanos = now;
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

    /**
     * Links a visible state to the first state placed in its slot; the slot index is failedJobs,
     * clamped to at least 0.
     */
    public static void assignPoolSlot(TerrainRenderState p) {
        if (!p.visible) return;
        ObjectRef slots = poolSlots;
        if (slots == null) return;

        int slot = Math.max(0, failedJobs);
        if ((ArrayList) slots.value == null) {
            slots.value = new ArrayList<>(slot + 1);
        }
        // The slot list is padded with nulls up to the slot index so the lookup below cannot run
        // past its end.
        while (((ArrayList) slots.value).size() <= slot) {
            ((ArrayList) slots.value).add(null);
        }

        TerrainRenderState parent = (TerrainRenderState) ((ArrayList) slots.value).get(slot);
        // The first state in an empty slot becomes its own parent, and later states in that slot
        // point to it.
        if (parent == null) {
            ((ArrayList) slots.value).set(slot, p);
            parent = p;
        }

        p.parent = parent;
    }

    /**
     * Returns the tiles that survive a frustum test against projection, in order. Only tiles with
     * an area buffer are tested; the others are always kept. A null list gives a new empty list,
     * and a missing projection or empty list is returned as it is.
     */
    public static ArrayList cullNodes(ArrayList allNodes, Matrix4 projection, boolean partial) {
        ArrayList result = allNodes;
        if (allNodes != null && !allNodes.isEmpty() && projection != null) {
            ArrayList out = null;
            int culled = 0;
            tiles:
            for (int tileIndex = 0; tileIndex < allNodes.size(); tileIndex++) {
                TerrainRenderState tile = (TerrainRenderState) allNodes.get(tileIndex);
                if (tile != null && tile.hasBuffer()) {
                    // The tested box runs from 512 fine units before the tile to 1536 after it on
                    // x and z; its centre in tiles is (min + max) / 256, so a tile at x = 0 spans
                    // -512 to 1536 and its centre is at 4.
                    float x = tile.worldX;
                    float min_x = x - 512.0F;
                    float max_x = x + 1024.0F + 512.0F;
                    float z = tile.worldZ;
                    float min_z = z - 512.0F;
                    float max_z = z + 1024.0F + 512.0F;
                    float center_x = (min_x + max_x) * 0.00390625F;
                    float center_z = (min_z + max_z) * 0.00390625F;
                    // The camera position comes from the async chunk anchor while it is current,
                    // otherwise from ViewState, and is divided by 128 to give tiles.
                    TerrainChunkAsync terrain_chunk_async = Camera.chunkAsync;
                    boolean anchored = terrain_chunk_async.isCurrent(GameClient.frameTick);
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
                            // After all eight corners, a tile is culled when no corner is in front
                            // of the camera or all corners lie past the same side.
                            if (corner >= 8) {
                                if (anyInFront && !allOutLeft && !allOutRight && !allOutDown && !allOutUp) {
                                    break;
                                }
                                // The output list is made only at the first cull and filled with
                                // every earlier tile; with nothing culled the input list itself is
                                // returned.
                                if (out == null) {
                                    out = new ArrayList<>(allNodes.size());
                                    for (int i = 0; i < tileIndex; i++) {
                                        out.add(allNodes.get(i));
                                    }
                                }
                                culled++;
                                continue tiles;
                            }
                            float cx = (corner & 1) == 0 ? min_x : max_x;
                            float cz = (corner & 2) == 0 ? min_z : max_z;
                            // Corners span -4096 to 4096 in height, so tall objects on the tile
                            // stay inside the box.
                            float cy = (corner & 4) == 0 ? -4096.0F : 4096.0F;
                            // Clip-space x, y and w come from the column-major projection values.
                            float clip_x = m[0] * cx + m[4] * cy + m[8] * cz + m[12];
                            float clip_y = m[1] * cx + m[5] * cy + m[9] * cz + m[13];
                            float clip_w = m[3] * cx + m[7] * cy + m[11] * cz + m[15];
                            anyInFront |= clip_w > 0.0F;
                            // An 8% margin on w keeps tiles just outside the screen edge.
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
                            // The test stops early once some corner is in front and no side has
                            // every corner outside.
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
            // With partial set, the culled count is added to instanceCount.
            if (partial) {
                instanceCount += culled;
            }
            return out != null ? out : result;
        }
        return allNodes == null ? new ArrayList<>(0) : result;
    }

    /**
     * Splits a packed 0xRRGGBB into components from 0 to 1: 0xFF8000 gives 1, about 0.502 and 0,
     * with alpha passed unchanged.
     */
    public static void setBatchColor(TerrainShader shader, int rgb, float alpha) {
        shader.setColor((float)(rgb >> 16 & 255) / 255.0F, (float)(rgb >> 8 & 255) / 255.0F, (float)(rgb & 255) / 255.0F, alpha);
    }

    /**
     * Prints the draw summary when enabled, copies this frame's counters into the published fields
     * and prints a slow-frame line under deep trace.
     */
    public static void logFrameStats(DrawStats stats) {
        if (stats.logEnabled) {
            System.out.println("[ObmedexWorldRenderer] DRAW transforms=" + stats.transforms.size() + " drawn=" + stats.drawn + " (cached=" + retriedJobs + " cachedBind=" + instancedDrawCount + " cachedUnbind=" + culledCount + " area=" + uploadEnd + " areaSources=" + fadedTileCount + " areaCull=" + instanceCount + " transient=" + translucentDrawCount + " baked=" + bakedFrames + " bakedRest=" + batchedDrawCount + " bakedMiss=" + submittedCount + " fadeDraws=" + lodSwitchCount + " fadeMin=" + String.format(Locale.US, "%.2f", lodSwitchCount == 0 ? 1.0F : loadProgress) + " localFade=" + fadedPrimaryCount + " npcFade=" + staticTileCount + " shadowDropAlpha=" + instancedTileCount + " shadowDropLocal=" + instanceBatchCount + " shadowDropNpc=" + quadCount + " transientVerts=" + lastSortTime + " particleEmitters=" + shadowsDropped + " particleSpawns=" + opaqueDrawCount + " particles=" + sharedSkeletonTiles + " meshCache=" + MeshCache.getEntryCount() + " areaCache=" + StaticAreaMesh.getCacheSize() + " areaPending=" + StaticAreaMesh.getPendingCount() + " alphaStates=" + alphaStates.size + " bakedRows=" + BakedAnimationCache.countAtlasKeys() + " bakedEvict=" + BakedAnimationCache.evictions.get() + " bakedFull=" + BakedAnimationCache.rejections.get() + ")");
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
        // Total time is the sum of the nine phase times of this draw.
        long totalNs = setupNs + bakedNs + drainNs + atlasNs + configureNs + alphaNs + opaqueNs + transparentNs + backstopNs;
        int transformTotal = stats.transforms.size();
        int uniqueTextures = stats.uniqueTextures;
        ArrayList textureIds = stats.textureIds;
        int texIds = textureIds == null ? 0 : textureIds.size();
        int drawn = stats.drawn;
        int dynamicTexIds = stats.dynamicTexIds;
        lastBatchTime = totalNs;
        // The wrapped-tile time is published only when drawSorted ran in this frame.
        lastWorkerUpdate = lastVisibleFrame == GameClient.frameTick ? batchNanos : 0L;
        uploadedBytes = setupNs;
        bakedBytes = bakedNs;
        freedBytes = drainNs;
        cachedBytes = atlasNs;
        evictedBytes = configureNs;
        peakBytes = alphaNs;
        vertexBytes = opaqueNs;
        indexBytes = transparentNs;
        textureBytes = backstopNs;
        fallbackCount = transformTotal;
        meshesQueued = uniqueTextures;
        meshesBuilt = texIds;
        loadedCells = drawn;
        meshesEvicted = retriedJobs;
        meshesFailed = uploadEnd;
        droppedCells = fadedTileCount;
        indicesBuilt = instancedDrawCount;
        chunksBuilt = culledCount;
        failedModels = translucentDrawCount;
        chunksReused = bakedFrames;
        failedTextures = batchedDrawCount;
        chunksFailed = submittedCount;
        loadedAnimations = lodSwitchCount;
        lightsQueued = fadedPrimaryCount;
        lightsDropped = staticTileCount;
        // fadeScale becomes 1 when no fade draws were counted and loadProgress otherwise;
        // renderBatch uses it as the particle time step.
        fadeScale = lodSwitchCount == 0 ? 1.0F : loadProgress;
        workerLimit = instancedTileCount;
        shadowsQueued = instanceBatchCount;
        queueLimit = quadCount;
        workerGeneration = lastSortTime;
        shadowsBuilt = shadowsDropped;
        builtOriginY = opaqueDrawCount;
        shadowsReused = sharedSkeletonTiles;
        pendingUploadCount = dynamicTexIds;
        uploadFailed = MeshCache.getEntryCount();
        cutoutDrawCount = MeshCache.getMissCount();
        uploadSkipped = StaticAreaMesh.getCacheSize();
        cancelledJobs = StaticAreaMesh.getPendingCount();
        LongMap states = alphaStates;
        uploadRetried = states.size;
        LongMap bakedCache = bakedMeshCache2;
        overlayDrawCount = bakedCache.size;
        uploadBatches = BakedAnimationCache.countAtlasKeys();
        AtomicInteger evictions = BakedAnimationCache.evictions;
        uploadLimit = evictions.get();
        AtomicInteger rejections = BakedAnimationCache.rejections;
        skinnedDrawCount = rejections.get();
        // Slow frames of 40 ms or more are printed under deep trace: always from 100 ms up, and
        // otherwise at most once per 750 ms tracked through queuedBytes.
        if (isDeepTraceEnabled() && totalNs >= 40000000L) {
            long now = System.currentTimeMillis();
            if (totalNs >= 100000000L || now - queuedBytes >= 750L) {
                queuedBytes = now;
                System.out.println(String.format(Locale.US, "[ObmedexDrawSlow] total=%.1fms | setup=%.1f baked=%.1f drain=%.1f atlas=%.1f configure=%.1f alpha=%.1f opaque=%.1f transparent=%.1f backstop=%.1f | transforms=%d drawn=%d cached=%d area=%d areaSources=%d areaCull=%d cachedBind=%d cachedUnbind=%d transient=%d bakedDraw=%d bakedRest=%d bakedMiss=%d fadeDraws=%d fadeMin=%.2f localFade=%d npcFade=%d shadowDropAlpha=%d shadowDropLocal=%d shadowDropNpc=%d transientVerts=%d particleEmitters=%d particleSpawns=%d particles=%d dynamicTexIds=%d meshCache=%d meshMiss=%d areaCache=%d areaPending=%d alphaStates=%d bakedMeshCache=%d bakedRows=%d bakedEvict=%d bakedFull=%d", (double)totalNs / 1000000.0D, (double)stats.setupNanos / 1000000.0D, (double)stats.bakedNanos / 1000000.0D, (double)stats.drainNanos / 1000000.0D, (double)stats.atlasNanos / 1000000.0D, (double)stats.configureNanos / 1000000.0D, (double)stats.alphaNanos / 1000000.0D, (double)stats.opaqueNanos / 1000000.0D, (double)stats.transparentNanos / 1000000.0D, (double)stats.backstopNanos / 1000000.0D, stats.transforms.size(), stats.drawn, retriedJobs, uploadEnd, fadedTileCount, instanceCount, instancedDrawCount, culledCount, translucentDrawCount, bakedFrames, batchedDrawCount, submittedCount, lodSwitchCount, lodSwitchCount == 0 ? 1.0F : loadProgress, fadedPrimaryCount, staticTileCount, instancedTileCount, instanceBatchCount, quadCount, lastSortTime, shadowsDropped, opaqueDrawCount, sharedSkeletonTiles, stats.dynamicTexIds, MeshCache.getEntryCount(), MeshCache.getMissCount(), StaticAreaMesh.getCacheSize(), StaticAreaMesh.getPendingCount(), states.size, bakedCache.size, BakedAnimationCache.countAtlasKeys(), evictions.get(), rejections.get()));
            }
        }

        // The transforms, texture ids and draw context are dropped so the stats no longer hold
        // them.
        stats.transforms = null;
        stats.textureIds = null;
        stats.drawContext = null;
    }

    /**
     * Formats the first four window offsets; a non-empty array needs at least four entries, and a
     * missing or empty one gives "0,0,0,0".
     */
    public static String formatWindowOffsets() {
        int[] offs = Camera.windowOffsets;
        return offs != null && offs.length != 0 ? offs[0] + "," + offs[1] + "," + offs[2] + "," + offs[3] : "0,0,0,0";
    }

    /**
     * Tiles without an area buffer, and null tiles, count as visible; area tiles need a matching
     * layer.
     */
    public static boolean isVisible(TerrainRenderState p) {
        if (p == null || !p.hasBuffer()) {
            return true;
        }
        // The layer is the tile's own, else its fallback, else its base layer; an unknown layer
        // counts as visible.
        int layer = p.layer != Integer.MIN_VALUE ? p.layer : (p.fallbackLayer != Integer.MIN_VALUE ? p.fallbackLayer : p.baseLayer);
        return layer == Integer.MIN_VALUE || layer == defaultLayer();
    }

    public static String formatOffsets(int[] offs) {
        return offs != null && offs.length != 0 ? offs[0] + "," + offs[1] + "," + offs[2] + "," + offs[3] : "0,0,0,0";
    }

    /**
     * Groups tiles with a full position by packRenderKey into buckets, keeping each bucket in
     * input order; the others go to overflow in input order.
     */
    public static void partitionNodes(ArrayList in, LongMap buckets, ArrayList overflow) {
        if (!in.isEmpty()) {
            for (int i = 0; i < in.size(); ++i) {
                TerrainRenderState node = (TerrainRenderState) in.get(i);
                if (node != null) {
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

   /**
    * Queues the static and animated mesh pieces of an area tile for the light pass; nothing
    * happens unless forLight is set and the tile has a buffer.
    */
   public static void renderPieces(TerrainRenderState piece, boolean forLight) {
      if (forLight && piece.buffer != null) {
         float alpha = clampFloat(piece.blendRate, 0.0F, 1.0F);
         PieceBuffer source = piece.buffer;
         int drawIndex = 0;
         // Static meshes are batched only while the batch draw limit is positive; each goes out
         // with the tile's layer, or the default layer when it has none.
         if (RenderSettings.batchDrawLimit > 0) {
            int pieceLayer = piece.clipBottom;
            if (pieceLayer == Integer.MIN_VALUE) {
               pieceLayer = defaultLayer();
            }

            TerrainBatch bucket = new TerrainBatch(piece, pieceLayer);
            if (source.hasBuffers) {
               for (TerrainMeshDescriptor group : source.meshes) {
                  // Meshes whose layer is in the excluded set, and meshes without geometry, are
                  // left out.
                  IntSet excluded = source.excludedKeys;
                  if ((excluded == null || !excluded.contains(group.layer)) && group.material.hasGeometry()) {
                     bucket.draw(group.hash, group.material, group.originX, group.originY, group.originZ, group.sizeX, group.layer);
                  }
               }
            }
         }

         // Animated overlays are drawn only when overlays are enabled.
         if (!RenderSettings.overlayEnabled) {
            return;
         }

         TerrainOverlayDrawer overlayRenderer = new TerrainOverlayDrawer(alpha, piece);
         TerrainMeshDescriptor[] groups;
         int groupCount;
         // copy the animated descriptors while holding the lock, draw them after releasing it
         synchronized (PieceBuffer.bucketLock) {
            MeshBucket meshBucket = (MeshBucket) PieceBuffer.bucketsById.get(source.id);
            // A source without a bucket or descriptors ends the call while still holding the lock,
            // which is released on return.
            if (meshBucket == null || meshBucket.descriptors.isEmpty()) {
               return;
            }

            groups = null;
            groupCount = 0;
            for (int index = 0; index < meshBucket.descriptors.size(); index++) {
               TerrainMeshDescriptor group = (TerrainMeshDescriptor) meshBucket.descriptors.get(index);
               if (group != null) {
                  ModelData material = group.material;
                  // Only animated descriptors are copied out; the copy is sized to the descriptor
                  // count and is at least 1.
                  if (material != null && material.isAnimated()) {
                     if (groups == null) {
                        groups = new TerrainMeshDescriptor[Math.max(1, meshBucket.descriptors.size())];
                     }

                     groups[groupCount] = group;
                     groupCount++;
                  }
               }
            }
         }

         // The copied descriptors are drawn after the lock is released, with the clamped blend
         // rate as alpha.
         for (; drawIndex < groupCount; drawIndex++) {
            TerrainMeshDescriptor group = groups[drawIndex];
            long key = group.hash;
            ModelData face = group.material;
            overlayRenderer.draw(group.originX, group.originY, group.originZ, group.sizeX, key, face);
         }
      }
   }

   /**
    * Like partitionNodes, but also appends each new key to order the first time it is seen. seen
    * is shared across calls, so keys from a later list come after those from an earlier one.
    */
   public static void sortPieces(ArrayList pieces, LongMap groups, ArrayList others, IndexTable order, LongMap seen) {
      if (pieces.isEmpty()) {
         return;
      }

      for (int index = 0; index < pieces.size(); ++index) {
         TerrainRenderState piece = (TerrainRenderState) pieces.get(index);
         if (piece != null) {
            if (!hasFullPosition(piece)) {
               others.add(piece);
            } else {
               long key = packRenderKey(piece);
               ArrayList group = (ArrayList) groups.get(key);
               if (group == null) {
                  group = new ArrayList<>();
                  groups.put(key, group);
               }

               group.add(piece);
               if (!seen.containsKey(key)) {
                  seen.put(key, Boolean.TRUE);
                  order.add(key);
               }
            }
         }
      }
   }

   /**
    * For the light pass, spawns the ripple of a non-wrapped piece whose atlas or texture has
    * geometry, and the particle emitters of its animated effect texture.
    */
   public static void renderPieceShadow(TerrainRenderState piece, boolean forLight) {
      if (forLight && !piece.wrapped) {
         ModelData atlas = piece.atlas;
         ModelData shader = atlas == null ? piece.texture : atlas;
         if (shader != null && shader.hasGeometry()) {
            // A piece without a clip layer uses the default layer.
            int pieceLayer = piece.clipBottom;
            if (pieceLayer == Integer.MIN_VALUE) {
               pieceLayer = defaultLayer();
            }

            int worldX = piece.gridX;
            int worldY = piece.gridY;
            int worldZ = piece.level;
            int rotation = piece.lod;
            float scaleX = piece.scaleX;
            float scaleY = piece.scaleY;
            float scaleZ = piece.scaleZ;
            long materialKey = computeBatchKey(piece);
            long seed = piece.seed;
            // The ripple seed is the piece's seed, or its batch key when the seed is 0.
            spawnRipple(shader, worldX, worldY, worldZ, rotation, scaleX, scaleY, scaleZ, materialKey, pieceLayer, seed == 0L ? computeBatchKey(piece) : seed, 0);
         }

         // The effect texture is the lightmap, else the texture; emitters need it animated and
         // overlays enabled.
         ModelData effectTexture = piece.lightmap;
         if (effectTexture == null) {
            effectTexture = piece.texture;
         }

         if (RenderSettings.overlayEnabled && effectTexture != null && effectTexture.isAnimated()) {
            spawnParticleEmitters(effectTexture, piece.gridX, piece.gridY, piece.level, piece.lod, piece.scaleX, piece.scaleY, piece.scaleZ, clampFloat(piece.blendRate, 0.0F, 1.0F), computeBatchKey(piece), piece);
         }
      }
   }

   /**
    * Each coordinate falls back to its clip value when the origin value is unset; the position is
    * full only when all three resolve to a set value.
    */
   public static boolean hasFullPosition(TerrainRenderState piece) {
      int z = piece.originZ == Integer.MIN_VALUE ? piece.clipRight : piece.originZ;
      int x = piece.originX == Integer.MIN_VALUE ? piece.clipLeft : piece.originX;
      int y = piece.originY == Integer.MIN_VALUE ? piece.clipTop : piece.originY;
      return z != Integer.MIN_VALUE && x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
   }

   /**
    * The piece's extent is set only when all three last cell coordinates are set.
    */
   public static void applyAnchor(TerrainRenderState piece) {
      int x = lastCellX;
      if (x != Integer.MIN_VALUE) {
         int y = lastCellY;
         if (y != Integer.MIN_VALUE) {
            int z = lastCellZ;
            if (z != Integer.MIN_VALUE) {
               piece.setExtent(viewDistance, x, y, z);
            }
         }
      }
   }

   /**
    * With uv, a piece must have a blend rate of exactly 1 and a tile light of 1. With occlusion,
    * its ripple layer must be unset or not above the default layer.
    */
   public static boolean isVisibleFor(TerrainRenderState piece, boolean uv, boolean frustum, boolean occlusion) {
      return (!uv || piece.blendRate == 1.0F && AtlasManager.tileLight(piece) == 1.0F) && (!occlusion || getRippleLayer(piece) == Integer.MIN_VALUE || getRippleLayer(piece) <= defaultLayer());
   }

   /**
    * Loads the heading index, rudder and speed of the ship a piece belongs to, which
    * applyTransform then uses; the three values start at 0 and stay there without a live snapshot
    * or a ship.
    */
   public static void refreshBounds(TerrainRenderState piece) {
      piece.offsetV = 0.0F;
      piece.offsetU = 0.0F;
      piece.tileIndex = 0;
      MaritimeModel registry = RenderSettings.maritimeModel;
      if (registry != null && registry.snapshotLive()) {
         long scope = piece.stamp;
         Ship entity;
         // a top byte of 0x6A marks a direct ship id
         if ((~0xffffffffffffffL & scope) == 7638104968020361216L) {
            entity = registry.findShipById((int) scope);
         } else if (scope >>> 29 == 0L) {
            int pilotId = (int) (scope >>> 14);
            Contact bot = registry.contactById(pilotId == 2047 ? registry.snapshotId() : pilotId);
            // Only a moving contact leads to its ship.
            if (MaritimeModel.isMoving(bot)) {
               entity = registry.findShipById(bot.shipId);
            } else {
               entity = null;
            }
         } else {
            entity = null;
         }

         if (entity == null) {
            return;
         }

         piece.tileIndex = registry.headingIndex(entity);
         piece.offsetV = registry.shipRudder(entity);
         piece.offsetU = registry.shipSpeed(entity);
      }
   }

   /**
    * True only for an unwrapped piece with no area buffer, no CPU vertices, no dirty flag, no ship
    * offsets and no overlay layer on its texture, whose mesh data has no geometry and is neither
    * transparent nor animated.
    */
   public static boolean isStatic(TerrainRenderState piece) {
      boolean result = false;
      if (piece != null && !piece.wrapped && !piece.hasBuffer() && !piece.hasData() && !piece.dirty && piece.offsetU == 0.0F && piece.offsetV == 0.0F) {
         ModelData shader = piece.texture;
         if (shader == null || shader.overlayLayer == null) {
            ModelData meshData;
            if (piece.hasAtlas()) {
               meshData = piece.atlas;
            } else {
               meshData = piece.texture;
            }

            if (meshData != null && !meshData.hasGeometry() && !meshData.isTransparent() && !meshData.isAnimated()) {
               result = true;
            }
         }
      }

      return result;
   }

   /**
    * Only positive group ids replace the index.
    */
   public static void setGroupId(TerrainRenderState piece, int groupId) {
      if (groupId > 0) {
         piece.index = groupId;
      }
   }

   /**
    * Sets the light level and the animated flag from the current decoder. animated is cleared
    * first, so a non-DecoderState batch leaves it false.
    */
   public static void updateMaterialFlags(TerrainRenderState piece) {
      piece.animated = false;
      Decoder batch = currentBatch;
      if (!(batch instanceof DecoderState)) {
         return;
      }

      DecoderState source = (DecoderState) batch;
      // A light slot of 0 or below leaves the existing light level in place.
      int light = source.getSlotIndex(bakeCount);
      if (light > 0) {
         piece.lightLevel = light;
      }

      Animable picture = source.getImage(bakeCount);
      // A piece is animated only when its image is a model instance marked for rebuild.
      piece.animated = picture instanceof ModelInstance && ((ModelInstance) picture).needsRebuild;
   }

   /**
    * Combines the far list and then the near list, each grouped by render key, into one draw
    * order; pieces without a full position follow their own list's groups.
    */
   public static ArrayList mergeSortedLists(ArrayList near, ArrayList far, TerrainSectionGroup group) {
      // With sections, groups follow section order; each section's key picks its bucket, and keys
      // without a section are not added here.
      if (group != null) {
         TerrainSection[] sections = group.sections;
         if (sections.length > 0) {
            LongMap routeA = new LongMap();
            LongMap routeB = new LongMap();
            ArrayList unroutedA = new ArrayList<>();
            ArrayList unroutedB = new ArrayList<>();
            partitionNodes(near, routeA, unroutedA);
            partitionNodes(far, routeB, unroutedB);
            ArrayList result = new ArrayList<>(far.size() + near.size());
            for (int index = 0; index < sections.length; index++) {
               ArrayList value = (ArrayList) routeB.get(sections[index].packedKey());
               if (value != null && !value.isEmpty()) {
                  result.addAll(value);
               }
            }

            result.addAll(unroutedB);
            for (int index = 0; index < sections.length; index++) {
               ArrayList value = (ArrayList) routeA.get(sections[index].packedKey());
               if (value != null && !value.isEmpty()) {
                  result.addAll(value);
               }
            }

            result.addAll(unroutedA);
            return result;
         }
      }

      // Without sections, keys are ordered by distance from the player's cell, with near-list keys
      // first among equal distances.
      LongMap routeA = new LongMap();
      LongMap routeB = new LongMap();
      ArrayList unroutedA = new ArrayList<>();
      ArrayList unroutedB = new ArrayList<>();
      IndexTable order = new IndexTable(16, true);
      LongMap seen = new LongMap();
      sortPieces(near, routeA, unroutedA, order, seen);
      sortPieces(far, routeB, unroutedB, order, seen);
      if (order.size > 1) {
         Mobile player = RenderSettings.localPlayer;
         int worldX;
         if (player != null) {
            worldX = player.worldX;
         } else {
            worldX = Camera.defaultWorldX;
         }

         // The player cell is (world - 6) >> 7 on each axis, with the camera default when there is
         // no player.
         worldX -= 6;
         int cellX = worldX >> 7;
         Mobile viewer = RenderSettings.localPlayer;
         int worldY;
         if (viewer != null) {
            worldY = viewer.worldY;
         } else {
            worldY = Camera.defaultWorldY;
         }

         worldY -= 6;
         int cellY = worldY >> 7;
         // insertion sort of the keys by distance to the player's cell
         for (int index = 1; index < order.size; index++) {
            long key = order.values[index];
            long distance = squaredDistanceToCell(key, cellX, cellY);
            int slot;
            // Insertion sort, which keeps equal distances in first-seen order.
            for (slot = index - 1; slot >= 0 && Long.compare(squaredDistanceToCell(order.values[slot], cellX, cellY), distance) > 0; slot--) {
               order.values[slot + 1] = order.values[slot];
            }

            order.values[slot + 1] = key;
         }
      }

      // Far groups come first, then far pieces without a position, then near groups and near
      // pieces without a position.
      ArrayList result = new ArrayList<>(far.size() + near.size());
      for (int index = 0; index < order.size; index++) {
         ArrayList value = (ArrayList) routeB.get(order.values[index]);
         if (value != null && !value.isEmpty()) {
            result.addAll(value);
         }
      }

      result.addAll(unroutedB);
      for (int index = 0; index < order.size; index++) {
         ArrayList value = (ArrayList) routeA.get(order.values[index]);
         if (value != null && !value.isEmpty()) {
            result.addAll(value);
         }
      }

      result.addAll(unroutedA);
      return result;
   }

   /**
    * Sets a clip rectangle only when left, right and top are all set; a set last cell z is used as
    * the rectangle's depth, otherwise a square clip is used.
    */
   public static void applyHeight(TerrainRenderState piece, int left, int right, int top) {
      if (left != Integer.MIN_VALUE && right != Integer.MIN_VALUE && top != Integer.MIN_VALUE) {
         int z = lastCellZ;
         if (z != Integer.MIN_VALUE) {
            piece.setClipRect(left, right, z, top);
         } else {
            piece.setClipSquare(left, right, top);
         }
      }
   }

   public static int getGridDepth() {
      return queuePeak;
   }

   /**
    * A null source leaves the piece unchanged; copyOffsetFrom below follows the same rule.
    */
   public static void copyBoundsFrom(TerrainRenderState piece, ModelData source) {
      if (source == null) {
         return;
      }

      piece.flags = source.tileFlags;
      piece.wrapped = source.wrapFlag;
   }

   public static int getGridWidth() {
      return batchCount;
   }

   public static void copyOffsetFrom(TerrainRenderState piece, ModelData source) {
      if (source == null) {
         return;
      }

      piece.depth = source.depth;
      piece.pitch = source.pitch;
   }

   public static int getGridHeight() {
      return builtOriginX;
   }

    /**
     * Prints one line per distinct reason and tile state when an atlas tile with CPU data falls
     * back from the baked path.
     */
    public static void logBakedFallback(TerrainRenderState entity, String reason) {
        if (!entity.hasAtlas() || !entity.hasData()) {
            return;
        }
        ModelData model = entity.atlas;
        int restVertices = model == null ? 0 : model.posedVertexCount;
        int restTriangles = model == null ? 0 : model.posedTriangleCount;
        // The key holds every field printed, so a change to any of them prints a new line.
        String key = reason + ":" + entity.slotA + ":" + entity.atlasIndex + ":" + entity.slotB + ":" + entity.index + ":" + entity.visible + ":" + entity.locked + ":" + entity.vertexCount + ":" + restVertices + ":" + restTriangles;
        if (!queuedModels.add(key)) {
            return;
        }
        System.out.println("[WorldBakedCPUFallback] reason=" + reason + " modelId=" + entity.slotA + " frame1=" + entity.atlasIndex + " frame2=" + entity.slotB + " progress=" + entity.bias + " objectId=" + entity.index + " dynamicFrame=" + entity.visible + " localPlayer=" + entity.locked + " transientVertices=" + entity.vertexCount + " restVertices=" + restVertices + " restTriangles=" + restTriangles + " bakedCacheInitialized=" + BakedAnimationCache.initialized);
    }

    /**
     * Prints one line per distinct reason, model and tile state when a descriptor is skipped; a
     * null model prints nothing.
     */
    public static void logDescriptorSkip(TerrainRenderState entity, ModelData model, String reason) {
        if (model == null) {
            return;
        }
        String key = reason + ":" + model.modelId + ":" + model.posedVertexCount + ":" + model.posedTriangleCount + ":" + entity.index + ":" + entity.visible + ":" + entity.locked;
        if (!loadingModels.add(key)) {
            return;
        }
        System.out.println("[WorldBakedDescriptorSkip] reason=" + reason + " modelId=" + model.modelId + " objectId=" + entity.index + " dynamicFrame=" + entity.visible + " localPlayer=" + entity.locked + " posedVertices=" + model.posedVertexCount + " posedTriangles=" + model.posedTriangleCount + " frame1=" + model.frame1 + " frame2=" + model.frame2 + " restModel=" + (model.restModel != null) + " bakedEnabled=true");
    }

    /**
     * Fills the LOD and culling fields of an entity from its model. Every field is reset first, so
     * a null or disabled model leaves it not cullable with zero values.
     */
    public static void setupLodParams(TerrainRenderState entity, ModelData model, int worldCenterX, int worldCenterZ, long objectLevel) {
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
        // The centre is the given world centre, or the grid position divided by 128 when unset.
        float centerX = worldCenterX != Integer.MIN_VALUE ? worldCenterX : entity.gridX * 0.0078125f;
        float centerY = worldCenterZ != Integer.MIN_VALUE ? worldCenterZ : entity.level * 0.0078125f;
        // Radius and height are a quarter of the model's, at least 16. An ambient level (bits 52
        // to 55) of 2 or below enlarges the radius by 1.25, so a model radius of 200 gives 50 and
        // then 62.5.
        float radius = Math.max(16f, model.radius * 0.25f);
        float height = Math.max(16f, model.height * 0.25f);
        int ambientLevel = (int) ((objectLevel >> 52) & 15L);
        if (ambientLevel <= 2) {
            radius *= 1.25f;
        }
        ModelCache cache = ObjectManager.decodedCache;
        int modelType = (int) ((objectLevel >> 36) & 31L);
        // ModelData types 0-22 map through lodTable; types 23-31 fall through to tier 4.
        int categoryTier = modelType >= 0 && modelType < lodByDistance.length ? lodByDistance[modelType] : 4;
        // Tiers 0 and 2 store a minimum distance square of 576 and all others 64.
        int minDistanceSq = categoryTier == 0 || categoryTier == 2 ? 576 : 64;
        // A screen radius of at least 32 makes the entity fadeable; that needs a radius of 126 or
        // more, as round(126 x 0.25) is 32.
        int screenRadius = Math.round(radius * 0.25f);
        boolean fadeable = screenRadius >= 32;
        entity.cullable = true;
        // sorted is set for fadeable, visible or force-baked models.
        entity.sorted = fadeable || entity.visible || model.forceBake;
        entity.tint = centerX;
        entity.glow = centerY;
        entity.depthBias = radius * 0.0078125f;
        entity.quality = minDistanceSq;
        // Brightness is the larger of radius and height over 256, clamped to 0.5 through 6: radius
        // 62.5 and height 16 give 0.244, which is raised to 0.5.
        entity.brightness = TerrainRenderer.clampFloat(Math.max(radius, height) * 0.0078125f * 0.5f, 0.5f, 6.0f);
    }

    /**
     * Chooses whether an entity is drawn smooth, with which colour and gamma. The default is not
     * smooth, the fallback colour and gamma 1, and the first rule that applies wins.
     */
    public static void computeRenderStyle(TerrainRenderState entity) {
        // The view origin used for the grid position comes from two counters when enabled2 is set,
        // otherwise from the view centre minus the view offset.
        int playerX = TerrainRenderer.enabled2 ? instancedTileCount : RenderSettings.viewCenterX - RenderSettings.viewOffsetX;
        int playerZ = TerrainRenderer.enabled2 ? pendingCells : RenderSettings.viewCenterY - RenderSettings.viewOffsetY;
        int gridX = entity.clipLeft == Integer.MIN_VALUE ? Integer.MIN_VALUE : playerX + entity.clipLeft;
        int gridZ = entity.clipTop == Integer.MIN_VALUE ? Integer.MIN_VALUE : playerZ + entity.clipTop;
        entity.smooth = false;
        entity.color = 12691573;
        entity.gamma = 1f;
        // Wrapped entities keep the default style.
        if (entity.wrapped) {
            return;
        }
        // Lit entities with a light level get a fixed colour at gamma 1.
        if (entity.lit && entity.lightLevel > 0) {
            entity.smooth = true;
            entity.color = 16738047;
            return;
        }
        // Entities culled at their type and id take palette 0 for pitch 1 and palette 1 otherwise,
        // at gamma 0.5.
        if (RenderSettings.isCulledAt(entity.pitch, entity.depth)) {
            entity.smooth = true;
            entity.color = TerrainRenderer.paletteColor(entity.pitch == 1 ? 0 : 1);
            entity.gamma = 0.5f;
            return;
        }
        int pitch = entity.pitch;
        // For pitch 1 and 2, a highlight on this entity sets the gamma to half the highlight fade,
        // clamped to 0 through 1; a gamma of 0.001 or less falls through.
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
            if (!(hofOpacity <= 0.001f)) {
                entity.smooth = true;
                entity.color = TerrainRenderer.paletteColor(entity.pitch == 1 ? 0 : 1);
                entity.gamma = hofOpacity;
                return;
            }
        }
        // Marker colouring runs only while shadows are enabled.
        boolean shadowEnabled = RenderSettings.shadowsEnabled;
        if (!shadowEnabled) {
            return;
        }
        boolean casting;
        // The marker checked follows the entity: object by light level, player for pitch 1, NPC
        // for pitch 2, and otherwise the loc or area marker at its grid position.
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
            // The palette slot mirrors that order: 3 for objects, 0 for players, 1 for NPCs, 2 for
            // locs; the last case gives slot -1, so paletteColor returns the fallback colour.
            entity.color = TerrainRenderer.paletteColor(entity.lightLevel > 0 ? 3 : (entity.pitch == 1 ? 0 : (entity.pitch == 2 ? 1 : (entity.index > 0 ? 2 : -1))));
        }
    }

    /**
     * Keeps on the entity the nearest distance at which it stays a baked candidate for the local
     * player, along with its radius; nothing is recorded without a model or a player.
     */
    public static void recordNearestBakedCandidate(TerrainRenderState entity, ModelData model, int worldCenterX, int worldCenterZ, long objectLevel) {
        if (model == null) {
            return;
        }
        ActorEntity localPlayer = RenderSettings.localPlayer;
        if (localPlayer == null) {
            return;
        }

        float centerX = worldCenterX != Integer.MIN_VALUE ? worldCenterX : entity.gridX * 0.0078125f;
        float centerY = worldCenterZ != Integer.MIN_VALUE ? worldCenterZ : entity.level * 0.0078125f;
        // The player cell is (world - 6) >> 7 on each axis, matching mergeSortedLists.
        int localSizeX = ((localPlayer.worldX - 6) >> 7);
        int localSizeY = ((localPlayer.worldY - 6) >> 7);

        float radius = Math.max(16f, model.radius * 0.25f);
        float height = Math.max(16f, model.height * 0.25f);
        int ambientLevel = (int) ((objectLevel >> 52) & 15L);
        if (ambientLevel <= 2) {
            radius *= 1.25f;
        }

        // Distance square from the player cell to the model centre moved by radius / 128 on both
        // axes.
        float distance = (float) ((centerX + (radius * 0.0078125f) - localSizeX) * (centerX + (radius * 0.0078125f) - localSizeX) + (centerY + (radius * 0.0078125f) - localSizeY) * (centerY + (radius * 0.0078125f) - localSizeY));
        ModelCache cache = ObjectManager.decodedCache;
        int modelType = (int) ((objectLevel >> 36) & 31L);
        int categoryTier = modelType >= 0 && modelType < lodByDistance.length ? lodByDistance[modelType] : 4;
        int minDistanceSq = categoryTier == 0 || categoryTier == 2 ? 576 : 64;
        // Uses the same tier and radius rules as setupLodParams. An entity out of range, not
        // large, not visible and not force-baked is not recorded.
        boolean inRange = Math.round(distance) <= minDistanceSq;
        int preload = Math.round(radius * 0.25f);
        boolean large = preload >= 32;
        if (!inRange && !large && !entity.visible && !model.forceBake) {
            return;
        }

        float heroRadius = TerrainRenderer.clampFloat(Math.max(radius, height) * 0.0078125f * 0.5f, 0.5f, 6.0f);
        float screenDistance = (float) Math.sqrt((centerX + 1.27167f * heroRadius - localSizeX) * (centerX + 1.27167f * heroRadius - localSizeX) + (centerY + 1.5825601f * heroRadius - localSizeY) * (centerY + 1.5825601f * heroRadius - localSizeY));
        // The first candidate is always recorded; later ones replace it only when nearer.
        if (!entity.hasNormals || screenDistance < entity.minDistance) {
            entity.hasNormals = true;
            entity.minDistance = screenDistance;
            entity.fogDistance = heroRadius;
        }
    }

    /**
     * Under deep trace, prints the baked frames of the locked tile at most once per second,
     * tracked through workerStartTime.
     */
    public static void logLocalPlayerBake(TerrainRenderState entity, BakedFrame current, BakedFrame target, float bias) {
        if (!TerrainRenderer.isDeepTraceEnabled()) {
            return;
        }
        if (!entity.locked) {
            return;
        }

        long nowMillis = System.currentTimeMillis();
        if (nowMillis - TerrainRenderer.workerStartTime < 1000) {
            return;
        }
        TerrainRenderer.workerStartTime = nowMillis;
        int currentRow = current == null ? -1 : current.row;
        int targetRow = target == null ? -1 : target.row;
        boolean currentReady = current != null && current.ready;
        boolean targetReady = target != null && target.ready;
        int neighborCount = entity.neighbors == null ? 0 : entity.neighbors.length;
        int restVertices = entity.atlas != null ? entity.atlas.posedVertexCount : 0;
        System.out.println("[BakedLocalPlayer] f1=" + entity.atlasIndex + " s1=" + entity.slotC + " f2=" + entity.slotB + " s2=" + entity.slotD + " flow=" + neighborCount + " prog=" + bias + " row1=" + currentRow + " ready1=" + currentReady + " row2=" + targetRow + " ready2=" + targetReady + " verts=" + restVertices);
    }

    /**
     * Distance square from the centre of the 8-tile block in a sort key to a tile position. The
     * block is in bits 16 to 31 for x and 0 to 15 for z; block (2, 3) has its centre at (20, 28),
     * which is 8 from tile (18, 30).
     */
    public static long squaredDistanceToCell(long sortKey, int worldSize, int cellLevel) {
        int gridX = (int) ((sortKey >> 16) & 65535L);
        int gridZ = (int) (sortKey & 65535L);
        long dx = (gridX << 3) + 4 - worldSize;
        long dy = (gridZ << 3) + 4 - cellLevel;
        return dx * dx + dy * dy;
    }

    // Packs the plane and the x and y cell (position >> 3) into one sort key.
    public static long packTileKey(TerrainRenderState entity) {
        int anchorPlane = entity.anchorPlane;
        int plane = anchorPlane == Integer.MIN_VALUE ? entity.plane : anchorPlane;
        int anchorX = entity.anchorX;
        int tileX = anchorX == Integer.MIN_VALUE ? entity.clipLeft : anchorX;
        int anchorY = entity.anchorY;
        // The plane keeps 3 bits at bit 32 and each cell 16 bits, so plane 1 at tile (24, 40)
        // packs to (1 << 32) | (3 << 16) | 5.
        return (plane & 7L) << 32 | (tileX >> 3 & 0xffffL) << 16 | (anchorY == Integer.MIN_VALUE ? entity.clipTop : anchorY) >> 3 & 0xffffL;
    }

    /**
     * Rotates the matrix's axes by a ship's heading, rudder and speed angles so a piece on a ship
     * follows it; without offsets the matrix is left as it is.
     */
    public static void applyTransform(Matrix4 matrix, TerrainRenderState tile) {
        if (tile.offsetU != 0.0F || tile.offsetV != 0.0F) {
            int index = tile.tileIndex;
            // The heading index gives sine and cosine from the fixed-point tables divided by
            // 65536.
            double ru = TextureRaster.cosTable[index] / 65536.0;
            double rv = TextureRaster.sinTable[index] / 65536.0;
            double su = Math.cos(tile.offsetV);
            double sv = Math.sin(tile.offsetV);
            double cv = Math.cos(tile.offsetU);
            double cu = Math.sin(tile.offsetU);
            // Dividing by the squared length of the heading vector keeps the rotation unit when
            // the table values are not exactly unit.
            double det = 1.0 / (rv * rv + ru * ru);
            double svcu = sv * cu;
            double pTerm = su * ru - svcu * rv;
            double rvcv = rv * cv;
            double m00 = (rvcv * rv + ru * pTerm) * det;
            double sucu = su * cu;
            double m10 = (-sv * ru - sucu * rv) * det;
            double negRv = -rv;
            double rucv = ru * cv;
            double m20 = (rucv * rv + pTerm * negRv) * det;
            double m01 = rv * cu + ru * sv * cv;
            double m11 = su * cv;
            double m21 = cu * ru + negRv * sv * cv;
            double qTerm = -su * rv - svcu * ru;
            double m02 = (rvcv * ru + ru * qTerm) * det;
            double m12 = (sv * rv - sucu * ru) * det;
            double m22 = (rucv * ru + negRv * qTerm) * det;
            // Only the three axis columns change; the translation in values 12 to 14 stays.
            float[] values = matrix.val;

            // Rotate the first three columns of the matrix
            for (int col = 0; col < 12; col += 4) {
                float x = values[col];
                int yIndex = col + 1;
                float y = values[yIndex];
                int zIndex = col + 2;
                float z = values[zIndex];
                double dx = x;
                double dy = y;
                double dz = z;
                values[col] = (float) (m02 * dz + (m01 * dy + m00 * dx));
                values[yIndex] = (float) (m12 * dz + (m11 * dy + m10 * dx));
                values[zIndex] = (float) (dz * m22 + (m21 * dy + dx * m20));
            }

        }
    }

    // FNV-1a style hash of the mode (and level identity when mode is 0) and four coordinates
    public static long hashKey(int a, int b, int c, int d, long mode, ModelData level) {
        // Mode 0 also mixes in the level object's identity hash, so equal coordinates on different
        // levels give different keys.
        long h = (0xcbf29ce484222325L ^ mode) * 1099511628211L;
        if (mode == 0L) {
            h = (System.identityHashCode(level) ^ h) * 1099511628211L;
        }

        h = (h ^ a) * 1099511628211L;
        h = (h ^ b) * 1099511628211L;
        h = (h ^ c) * 1099511628211L;
        h = (h ^ d) * 1099511628211L;
        // A hash of 0 is returned as 1, so the result is never 0.
        return h == 0L ? 1L : h;
    }

    /**
     * Adds coloured triangles for one marked tile to the writer. Negative tile coordinates and
     * tiles already emitted this frame add nothing.
     */
    public static void emitStrips(VertexWriter out, Camera terrain, int layer, int tileX, int tileY, int colorClass) {
        if (tileX >= 0 && tileY >= 0) {
            // The tile centre in fine units is tile x 128 + 64.
            int x = (tileX << 7) + 64;
            int z = (tileY << 7) + 64;
            int actualLayer = resolveLayer(terrain, layer, x, z);
            long key = hashLightKey(colorClass, actualLayer, x, z, 1, 1);
            // visibleKeys.add returns false for a key already present, which keeps each tile,
            // layer and colour class to one emission.
            if (visibleKeys.add(key)) {
                // Colour classes outside the marker colours use the fallback colour.
                int rgb = colorClass >= 0 && colorClass < markerColors.length ? markerColors[colorClass] : 12691573;
                Actor tile = getTileAt(terrain, layer, tileX, tileY);
                // A tile with a spot mesh copies its triangles; otherwise ground quads are drawn
                // from the layer heights.
                TileMesh mesh = tile != null ? tile.spotAnimation : null;
                if (mesh != null) {
                    int[] localX = mesh.xs;
                    int[] localY = mesh.ys;
                    int[] localZ = mesh.zs;
                    int[] triA = mesh.triA;
                    int[] triB = mesh.triB;
                    int[] tiC = mesh.triC;
                    int startVertex = out.count;
                    // Triangles beyond the shortest of the three index arrays are not read, and
                    // triangles with an out-of-range vertex are skipped.
                    int tris = Math.min(triA.length, Math.min(triB.length, tiC.length));
                    for (int i = 0; i < tris; i++) {
                        int a = triA[i];
                        int b = triB[i];
                        int c = tiC[i];
                        if (!isValidIndex(mesh, a) || !isValidIndex(mesh, b) || !isValidIndex(mesh, c)) continue;
                        float nx = adjustCoordinate(localX[a], tileX);
                        float nz = adjustCoordinate(localZ[a], tileY);
                        // Vertices are lowered by one fine unit, and x and z are pulled half a
                        // unit inside the tile by adjustCoordinate.
                        float ny = (float) localY[a] - 1.0F;
                        float mx = adjustCoordinate(localX[b], tileX);
                        float mz = adjustCoordinate(localZ[b], tileY);
                        float my = (float) localY[b] - 1.0F;
                        float kx = adjustCoordinate(localX[c], tileX);
                        float kz = adjustCoordinate(localZ[c], tileY);
                        float ky = (float) localY[c] - 1.0F;
                        appendVertex(out, nx, ny, nz, rgb);
                        appendVertex(out, mx, my, mz, rgb);
                        appendVertex(out, kx, ky, kz, rgb);
                    }

                } else {
                    int[][] shape = terrain.layers[actualLayer];
                    drawGroundQuads(out, shape, x, z, 1, 1, rgb);
                }
            }
        }
    }

    /**
     * Pulls a fine coordinate half a unit into a tile. For tile 3, 384 is in the tile and becomes
     * 384.5, 512 is on the next tile's edge and becomes 511.5, and 300 is left unchanged.
     */
    public static float adjustCoordinate(int v, int cell) {
        int cellV = v >> 7;
        return cellV == cell ? (float) v + 0.5F : (cellV == cell + 1 ? (float) v - 0.5F : (float) v);
    }

    // Counts entities that skip shadow layers and adds the rest to the shadow layers they fall into by distance.
    public static void collectVisibleEntities(ArrayList entries, ArrayList[] toDraw, int maxLayers, int[] drawCounts, int[] bufferCounts, RefCounter uniqueCounter, Set[] dedupeByLayer, int camGridX, int camGridY) {
        // Entities at blend rate 0.75 or below that are visible are only counted: kind 1 or locked
        // ones as last values, kind 2 as pending values.
        if (entries != null && !entries.isEmpty()) {
            for (int i = 0; i < entries.size(); i++) {
                TerrainRenderState t = (TerrainRenderState) entries.get(i);
                if (t != null) {
                    if (t.blendRate <= 0.75F && isVisible(t)) {
                        uniqueCounter.refCount++;
                        int kind = t.colStride;
                        if (kind != 1 && !t.locked) {
                            if (kind == 2) {
                                uniqueCounter.pendingValue++;
                            }
                        } else {
                            uniqueCounter.lastValue++;
                        }
                    } else {
                        int mask;
                        // Area tiles reuse the mask already stored in their frame field.
                        if (t.hasBuffer()) {
                            mask = t.frame;
                        } else if (t.cullable && camGridX != Integer.MIN_VALUE && camGridY != Integer.MIN_VALUE) {
                            float tint = t.tint;
                            float bias = t.depthBias;
                            float ty = t.glow + bias;
                            float camX = camGridX;
                            float cx = tint + bias - camX;
                            float camY = camGridY;
                            float cy = ty - camY;
                            // A cullable entity gets a ring mask when it is sorted or within its
                            // stored distance square of the camera cell; otherwise its mask is 0.
                            if (t.sorted || Math.round(cy * cy + cx * cx) <= t.ownerId) {
                                float brightness = t.brightness;
                                float ttx = 1.27167F * brightness + t.tint;
                                float tty = 1.5825601F * brightness + t.glow;
                                float dx = ttx - camX;
                                float dy = tty - camY;
                                float dist = (float) Math.sqrt(dy * dy + dx * dx);
                                // Each ring's band is widened by 2 x brightness + 0.5; at most
                                // four rings are tested and at most three bits set.
                                float elongBias = brightness * 2.0F + 0.5F;
                                int maxRadius = SunPosition.baseDistance();
                                int laid = Math.min(Math.max(0, maxLayers), 4);
                                mask = 0;
                                int hits = 0;

                                for (int li = 0; li < laid; li++) {
                                    float inner = li == 0 ? 0.0F : maxRadius * SunPosition.splitRatio(li - 1);
                                    float radius = maxRadius;
                                    float outer = SunPosition.splitRatio(li) * radius;
                                    if (dist >= inner - elongBias && dist <= outer + elongBias) {
                                        mask |= 1 << li;
                                        if (++hits >= 3) break;
                                    }
                                }
                                // The mask is stored in the entity's frame field for later passes.
                                t.frame = mask;
                            } else {
                                t.frame = 0;
                                mask = 0;
                            }
                        } else {
                            t.frame = 0;
                            mask = 0;
                        }

                        // The entity joins every shadow layer in its mask, once per layer when a
                        // dedupe set is given; area tiles count as draws and others as buffers.
                        if (mask != 0) {
                            for (int c = 0; c < maxLayers; ++c) {
                                if ((mask & 1 << c) != 0) {
                                    Set seen = dedupeByLayer[c];
                                    if (seen == null || seen.add(t)) {
                                        toDraw[c].add(t);
                                        if (t.hasBuffer()) {
                                            drawCounts[c]++;
                                        } else {
                                            bufferCounts[c]++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a GPU buffer holding the entry's CPU vertices, reusing within a frame a buffer
     * already filled from the same vertex array.
     */
    public static IndexedMeshRenderer getShadowBuffer(TerrainRenderState entry) {
        int generation = GameClient.frameTick;
        // The identity cache lasts one frame and is emptied when GameClient.frameTick changes.
        // bufferPoolGeneration starts at Integer.MIN_VALUE, so the first call always clears it.
        if (lastSlotKey != generation) {
            slotsByKey.clear();
            lastSlotKey = generation;
        }

        int requiredVerts = entry.vertexCount;
        float[] vertices = entry.vertices;
        ChunkSlot cached = (ChunkSlot) slotsByKey.get(vertices);
        // A hit needs the same array and the same vertex count; skinNanos counts hits.
        if (cached != null && cached.tileY == requiredVerts) {
            skinNanos++;
            return cached.state;
        } else {
            ChunkSlot slot = null;

            // Otherwise the smallest slot not yet used this frame that is large enough is taken.
            for (ChunkSlot poolSlot : (ArrayList<ChunkSlot>) chunkSlots) {
                if (poolSlot.lastUsed != generation && poolSlot.tileX >= requiredVerts && (slot == null || poolSlot.tileX < slot.tileX)) {
                    slot = poolSlot;
                }
            }

            // A new slot holds at least 256 vertices: a request for 100 makes a 256-vertex slot.
            // At most 128 slots are made, with 131072 vertices between them.
            int neededCapacity = Math.max(256, requiredVerts);
            if (slot == null && chunkSlots.size() < 128 && neededCapacity <= 131072 - usedSlotCount) {
                slot = new ChunkSlot();
                slot.tileX = neededCapacity;
                slot.state = TerrainAtlas.createVertexMesh(neededCapacity, true);
                usedSlotCount += neededCapacity;
                chunkSlots.add(slot);
            }

            drawNanos++;
            // With no slot available, one shared buffer is used and grown to at least 4096
            // vertices, replacing the old one when too small.
            if (slot == null) {
                if (sharedBuffer == null || sharedBufferSize < requiredVerts) {
                    if (sharedBuffer != null) {
                        TerrainAtlas.releaseVertexBuffer(sharedBuffer);
                    }

                    sharedBufferSize = Math.max(requiredVerts, 4096);
                    sharedBuffer = TerrainAtlas.createVertexMesh(sharedBufferSize, true);
                }

                // Fifteen floats per vertex are uploaded.
                sharedBuffer.setVertices(vertices, 0, requiredVerts * 15);
                return sharedBuffer;
            } else {
                // The slot is marked used this frame and keyed by the vertex array for later hits.
                slot.lastUsed = generation;
                slot.tileY = requiredVerts;
                slot.state.setVertices(vertices, 0, requiredVerts * 15);
                slotsByKey.put(vertices, slot);
                return slot.state;
            }
        }
    }

    /**
     * Adds entities close enough for the near pass to out, once each, and counts them by kind.
     */
    public static void collectNearbyEntities(ArrayList entries, ArrayList out) {
        if (entries != null && !entries.isEmpty()) {
            for (int i = 0; i < entries.size(); ++i) {
                TerrainRenderState t = (TerrainRenderState) entries.get(i);
                // meshesReused counts every entity with normals, whether or not it is added.
                if (t != null && t.hasNormals) {
                    meshesReused++;
                }

                boolean include = false;
                // Only entities with normals that are not counted as skipped (blend rate above
                // 0.75, or not visible) qualify.
                if (t != null && t.hasNormals && (!(t.blendRate <= 0.75F) || !isVisible(t))) {
                    int quality = RenderSettings.qualityLevel;
                    // The distance limit is 16 below quality 3, 24 at quality 3 and 32 from
                    // quality 4.
                    int limit = quality >= 4 ? 32 : (quality >= 3 ? 24 : 16);
                    if (t.minDistance <= limit) {
                        include = true;
                    }
                }

                if (include) {
                    if (t != null) {
                        boolean dup = false;

                        // A linear scan keeps an entity from being added twice.
                        for (int k = 0; k < out.size(); ++k) {
                            if (out.get(k) == t) {
                                dup = true;
                                break;
                            }
                        }

                        if (dup) {
                            continue;
                        }
                    }

                    out.add(t);
                    // Kind 1 or locked entities count as textures queued and kind 2 as uploads.
                    int kind = t.colStride;
                    if (kind != 1 && !t.locked) {
                        if (kind == 2) {
                            uploadedCount++;
                        }
                    } else {
                        texturesQueued++;
                    }
                }
            }

        }

    }

    /**
     * CPU vertices are drawable only while needsRebuild is set, their capture matches the current
     * texture detail and revision counter when indices exist, and sameTiles accepts the indices
     * with the vertex colours.
     */
    public static boolean isRenderable(TerrainRenderState entry) {
        if (!entry.needsRebuild) {
            return false;
        } else {
            if (entry.indices != null) {
                if (entry.enabled != TextureRaster.highDetail || entry.timestamp != EventBus.revisions.counter.get()) {
                    return false;
                }
            }

            if (!sameTiles(entry.indices, entry.vertexColors)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Sets the entity's model state from a spot's rest model. Under baking it first makes sure
     * every frame of the spot's sequence is baked or queued.
     */
    public static void addToRender(TerrainRenderState entry, ModelData spot) {
        if (spot == null) {
            return;
        }

        // Rest-only visual: always select the rest model
        ModelData vm = spot.restModel;
        // Without a rest model, or without a frame on a visible spot, a descriptor skip is logged
        // and nothing is set.
        if (vm == null) {
            logDescriptorSkip(entry, spot, "missing-rest-model");
            return;
        }
        if (spot.frame < 0 && !spot.hidden) {
            logDescriptorSkip(entry, spot, "missing-frame");
            return;
        }

        ModelData model = vm;
        // Hidden spots skip the baking check.
        if (!spot.hidden) {
            int baked = spot.animFrame;
            int[] seq = spot.sequence;
            if (BakedAnimationCache.initialized && seq != null && seq.length != 0) {
                // Check if whole-sequence baked marker exists
                int h = 1;
                // The sequence hash starts at 1 and multiplies by 31 per frame: {5, 7} gives 36,
                // then 1123.
                for (int i = 0; i < seq.length; i++) h = h * 31 + seq[i];
                String seqKey = StringUtil.builderOf(baked, "seq_", "_").append(model.revision).append("_").append(model.stamp).append("_").append(seq.length).append("_").append(h).toString();
                // A sequence whose key was recorded is skipped; the key records that every frame
                // was present.
                if (!BakedAnimationCache.bakedKeys.contains(seqKey)) {
                    boolean all = true;
                    for (int i = 0; i < seq.length; i++) {
                        int arch = seq[i];
                        if (arch < 0) continue;
                        boolean cachedPresent = false;
                        if (BakedAnimationCache.initialized) {
                            BakedFrame cachedFrame = null;
                            if (arch >= 0) {
                                cachedFrame = (BakedFrame) BakedAnimationCache.entries.get(BakedAnimationCache.buildKey(model, baked, arch, -1));
                            }
                            // A frame counts as present only when enabled, ready and baked for the
                            // model's current revision and stamp.
                            cachedPresent = cachedFrame != null && cachedFrame.enabled && cachedFrame.ready && cachedFrame.verts == model.revision && cachedFrame.frameIndex == model.stamp;
                        }
                        // A missing frame is queued for baking and keeps the sequence key from
                        // being recorded on this call.
                        if (!cachedPresent) {
                            BakedAnimationCache.getOrBake(model, baked, arch, -1, null, 2);
                            all = false;
                        }
                    }
                    if (all) BakedAnimationCache.bakedKeys.add(seqKey);
                }
            }
        }

        entry.setModelState(spot.restModel, spot.animFrame, spot.frame, spot.variant, spot.scale, spot.sequence, spot.pose, spot.lightFlags, spot.tintIndex);
        // Group and layer keep their low 11 bits, the angle range of the tables.
        entry.group = spot.groupWord & 0x7FF;
        entry.layer = spot.layerWord & 0x7FF;
    }

    public static boolean isValidIndex(TileMesh mesh, int idx) {
        return idx >= 0 && idx < mesh.xs.length && idx < mesh.ys.length && idx < mesh.zs.length;
    }

    /**
     * Sets the normal matrix of an entity from its tilt and yaw angles; with both at 0 the default
     * normal is used.
     */
    public static void queueEntity(TerrainShader shader, TerrainRenderState entry) {
        int yaw = entry.group & 2047;
        int pitch = entry.layer & 2047;
        if (yaw == 0 && pitch == 0) {
            applyDefaultNormal(shader, entry);
            return;
        }
        // The yaw index adds the entity's lod to the layer angle, wrapped to 11 bits; index 0
        // gives sine 0 and cosine 1 without a table lookup.
        int yawIndex = entry.lod + pitch & 2047;
        float sY = yawIndex != 0 ? (float) TextureRaster.sinTable[yawIndex] / 65536.0F : 0.0F;
        float cY = yawIndex != 0 ? (float) TextureRaster.cosTable[yawIndex] / 65536.0F : 1.0F;
        float sP = (float) TextureRaster.sinTable[yaw] / 65536.0F;
        float cP = (float) TextureRaster.cosTable[yaw] / 65536.0F;
        Matrix3 normalMatrix = normalTransform;
        normalMatrix.reset();
        float[] m = normalMatrix.values;
        m[0] = cY;
        m[3] = sY * sP;
        m[6] = sY * cP;
        m[1] = 0.0F;
        m[4] = cP;
        m[7] = -sP;
        m[2] = -sY;
        m[5] = sP * cY;
        m[8] = cY * cP;
        // With ship offsets, the normal matrix is instead taken from the rotated model matrix,
        // orthonormalised and transposed.
        if (entry.offsetU != 0.0F || entry.offsetV != 0.0F) {
            Matrix4 modelMatrix = previousViewProjection;
            buildRotatedMatrix(modelMatrix, entry);
            normalMatrix.setFromMatrix(modelMatrix);
            normalMatrix.orthonormalize();
            normalMatrix.transpose();
        }
        shader.setNormalMatrix(normalMatrix);
    }

    public static boolean isDeepTraceEnabled() {
        // Always true when SeasonHelper.isReady() is false. Otherwise the system property decides.
        return !SeasonHelper.isReady() ? true : Boolean.getBoolean("obmedex.deepFrameTrace");
    }

    /**
     * Copies a spot's fade into the entity. A spot with negative alpha changes nothing, and a
     * delta below 0.999 leaves a visible spot's values as they are.
     */
    public static void addWithOffset(TerrainRenderState entry, ModelData spot, float delta) {
        if (spot != null) {
            float time = spot.alpha;
            if (!(time < 0.0F)) {
                // Hidden spots draw at a fixed 0.4 with no colour key or type.
                if (spot.hidden) {
                    entry.fadeAlpha = 0.4F;
                    entry.blendRate = 0.4F;
                    entry.threshold = 0.4F;
                    entry.colStride = 0;
                    entry.rowStride = 0;
                } else if (!(delta < 0.999F)) {
                    entry.rowStride = spot.colorKey;
                    entry.colStride = spot.colorType;
                    // A spot at full alpha with a full target is opaque; otherwise the fade is the
                    // target clamped to 0 through 1.
                    if (clampFloat(time, 0.0F, 1.0F) >= 0.999F && spot.targetAlpha >= 0.999F) {
                        entry.fadeAlpha = 1.0F;
                        entry.threshold = 1.0F;
                    } else {
                        entry.fadeAlpha = clampFloat(spot.targetAlpha, 0.0F, 1.0F);
                        if (isDeepTraceEnabled()) {
                            int kind = entry.colStride;
                            if (kind != 0) {
                                float value = getAreaWeight(entry.rowStride, kind);
                                // Under deep trace, a partly faded area weight is printed at most
                                // once per second, tracked through lastWorkerUpdate.
                                if (!(value >= 0.999F)) {
                                    long now = System.currentTimeMillis();
                                    if (now - lastWorkerUpdate >= 1000L) {
                                        lastWorkerUpdate = now;
                                        PrintStream out = System.out;
                                        StringBuilder line = new StringBuilder("[ObmedexEntityAlpha] type=");
                                        int type = entry.colStride;
                                        StringBuilder withKey = line.append(type == 1 ? "player" : (type == 2 ? "npc" : (type == 3 ? "animable" : "none"))).append(" key=").append(entry.rowStride).append(" alpha=");
                                        Locale locale = Locale.US;
                                        StringUtil.appendAndPrint(withKey.append(String.format(locale, "%.2f", Float.valueOf(value))).append(" target=").append(String.format(locale, "%.2f", Float.valueOf(entry.fadeAlpha))).append(" world=(").append(entry.gridX).append(",").append(entry.level).append(") shadowMask="), entry.frame, out);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the area keys of every loaded section, building the set once per group; a null group
     * gives a new empty set each time.
     */
    public static HashSet getCachedTriangles(TerrainSectionGroup chunk) {
        if (chunk == null) {
            return new HashSet<>(0);
        } else {
            HashSet result = chunk.loadedKeys;
            if (result == null) {
                // The second null check under the group's lock keeps two threads from building the
                // set twice.
                synchronized (chunk) {
                    result = chunk.loadedKeys;
                    if (result == null) {
                        result = new HashSet<>();

                        for (TerrainSection section : chunk.sections) {
                            int mask = section.loadedVersion;

                            // Each of the four low bits of a section's loaded mask adds that
                            // section's keys for that index.
                            for (int r = 0; r < 4; ++r) {
                                if ((mask & 1 << r) != 0) {
                                    StaticAreaMesh.addAreaKeys(result, section.worldX(), section.worldY(), r, chunk.regionX, chunk.regionY);
                                }
                            }
                        }

                        chunk.loadedKeys = result;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Applies a spot's scale and moves the entity by its deltas.
     */
    public static void applyOffsets(TerrainRenderState entry, ModelData spot) {
        if (spot != null) {
            entry.setScale(spot.scaleX, spot.scaleY, spot.scaleZ);
            int offsetX = spot.deltaX;
            if (offsetX != 0 || spot.deltaZ != 0 || spot.deltaY != 0) {
                entry.gridX += offsetX;
                entry.gridY += spot.deltaY;
                entry.level += spot.deltaZ;
                // The deltas are zeroed after use, so a second call does not move the entity
                // again.
                spot.deltaY = 0;
                spot.deltaZ = 0;
                spot.deltaX = 0;
            }
        }
    }

	/**
	 * Per-frame update. On a pending region reload all baked meshes and entity alpha states are
	 * dropped; then terrain and animation state advance and the atlas textures are requested again.
	 */
	public static void onRegionReload(GameClient client) {
		if (client == null || GameClient.activePlane == null)
			return;
		// Pending uploads are flushed and area caches trimmed on every call, before the reload
		// check.
		UploadQueue.flush();
		StaticAreaMesh.trimCaches();
		// The failure flag and reason are consumed here, so one failure flushes the caches once.
		if (loadFailed) {
			loadFailed = false;
			String reason = loadError;
			loadError = null;
			Player.clearModelCache();
			LongMap bakedCache = bakedMeshCache2;
			LongMap.Values iterator = bakedCache.values();
			// Vertex buffers are released before the map is cleared so no GPU buffer is left
			// without an owner.
			while (iterator.hasNext()) {
				PresenceMeshEntry task = (PresenceMeshEntry) iterator.next();
				if (task == null)
					continue;
				if (task.renderer != null)
					TerrainAtlas.releaseVertexBuffer(task.renderer);
			}
			bakedCache.clear();
			LongMap states;
			// Alpha states are cleared under the class lock used by the code that feeds them back.
			synchronized (TerrainRenderer.class) {
				states = alphaStates;
				states.clear();
			}
			System.out.println("[ObmedexWorldRenderer] flushed baked draw meshes + entity alpha feedback on region reload reason="
					+ reason + " bakedMeshCache=0 alphaStates=" + states.size);
		}
		EventBus.endFrame();
		rebuildTerrain(0, client);
		int frame = GameClient.frameTick;
		// The baked animation cache is set up once, and its pending bakes flushed once per frame.
		if (lastShadowFrame != frame) {
			lastShadowFrame = frame;
			if (!reflectionsEnabled) {
				BakedAnimationCache.initialize();
				reflectionsEnabled = true;
			}
			BakedAnimationCache.flushPending();
		}
		int[] pruneRefs;
		// Atlas regions are invalidated only while the published frame id matches the bake serial.
		synchronized (EventBus.lock) {
			if (lastWorkerUpdate != bakeSerial)
				return;
			pruneRefs = EventBus.sentTextures;
		}
		if (pruneRefs != null && pruneRefs.length > 0)
			invalidateRegions(EventBus.atlas, pruneRefs);
	}

	/**
	 * Returns the cached baked mesh for a model, dropping it when its textures changed.
	 * <p>
	 * <b>Async (allowAsync=true):</b> a miss schedules a background bake and returns null.
	 * <b>Synchronous (allowAsync=false):</b> a miss builds the mesh on the calling thread.
	 */
	public static IndexedMeshRenderer getBakedMesh(int requestedModelId, ModelData model, boolean allowAsync) {
		long now = System.currentTimeMillis();
		// FNV-1 hash of model id, model id field and vertex budget
		long cacheKey = (((0xcbf29ce484222325L ^ requestedModelId) * 1099511628211L ^ model.modelId) * 1099511628211L
				^ model.vertexCount) * 1099511628211L;
		int pendingCount = 0;
		// The index set and visible indices describe the textures the mesh needs at the current
		// detail.
		IntSet indices = new IntSet();
		boolean texturesReady = TextureRaster.highDetail;
		TerrainMeshBuilder.collectIndices(model, indices, texturesReady);
		int[] tileIndices = TerrainMeshBuilder.computeVisibleIndices(model, texturesReady);
		LongMap bakedCache = bakedMeshCache2;
		PresenceMeshEntry task = (PresenceMeshEntry) bakedCache.get(cacheKey);
		// A cached mesh is dropped when its model, detail flag, atlas generation or indices no
		// longer match, releasing its buffer.
		if (task != null && (!task.matches(requestedModelId, model)
				|| task.flagged != texturesReady
				|| task.keyHash != TerrainAtlas.wallFirstAtlas.generation.get()
				|| !Arrays.equals(task.signatureA, tileIndices)
				|| !sameTiles(task.signatureA, task.signatureB))) {
			if (task.renderer != null)
				TerrainAtlas.releaseVertexBuffer(task.renderer);
			bakedCache.remove(cacheKey);
			task = null;
		}
		// A hit updates its use time. An entry still waiting on a background bake returns its
		// buffer under async, which stays null until uploaded, and is dropped under sync so the
		// mesh is rebuilt here.
		if (task != null) {
			task.lastUsed = now;
			if (task.dirty && task.renderer == null) {
				if (allowAsync) {
					// at most one finished background bake is uploaded per frame
					if (task.vertices != null && lastVisibleFrame != GameClient.frameTick) {
						lastVisibleFrame = GameClient.frameTick;
						// The finished vertices are uploaded as vertexCount / 15 vertices and then
						// released.
						IndexedMeshRenderer buffer = task.renderer = TerrainAtlas.createVertexMesh(task.vertices.length / 15, false);
						float[] vertices = task.vertices;
						int length = vertices.length;
						buffer.setVertices(vertices, 0, length);
						task.vertices = null;
					}
					return task.renderer;
				}
				bakedCache.remove(cacheKey);
				task = null;
			}
		}
		// A ready hit triggers a trim, which keeps this key, and returns its buffer.
		if (task != null) {
			trimBakedMeshCache(now, cacheKey);
			return task.renderer;
		}
		// Atlas layers are made ready at once for a synchronous build, or when the atlas is not
		// ready.
		if (!allowAsync || !TerrainAtlas.wallFirstAtlas.isReady())
			TerrainAtlas.wallFirstAtlas.ensureLayers(tileIndices);
		Generation atlas = TerrainAtlas.wallFirstAtlas;
		// texVersion records the atlas state the mesh is built against.
		CacheKey texVersion = buildRegionData(model, texturesReady);
		if (allowAsync) {
			long pendingBytes = 0L;
			// Waiting bakes idle for more than 3000 ms are dropped. The rest add 180 bytes per
			// vertex, times 4 while not uploaded and 2 after.
			LongMap.Entries scan = bakedCache.entries();
			while (scan.hasNext()) {
				PresenceMeshEntry t = (PresenceMeshEntry) ((LongMap.Entry) scan.next()).value;
				if (!t.dirty)
					continue;
				if (now - t.lastUsed > 3000L) {
					if (t.renderer != null)
						TerrainAtlas.releaseVertexBuffer(t.renderer);
					scan.remove();
					continue;
				}
				pendingBytes += t.vertexCount * 180L * (t.renderer == null ? 4 : 2);
				if (t.renderer == null)
					pendingCount++;
			}
			// The memory cap is 4 MiB once SeasonHelper is ready and 8 MiB before.
			long memCap = (SeasonHelper.isReady() ? 4L : 8L) * 1048576L;
			// limit background bakes by count and estimated memory
			if (pendingCount < 2 && model.vertexCount * 720L + pendingBytes <= memCap && texVersion.complete) {
				// A bake starts only with fewer than 2 waiting, a complete atlas capture, and when
				// 720 bytes per vertex plus the waiting bytes fit the cap; 5000 vertices need
				// 3600000 bytes, under 4 MiB.
				PresenceMeshEntry pending = new PresenceMeshEntry(null, now, requestedModelId, model, texVersion);
				pending.dirty = true;
				long serial = bakeSerial;
				// The job id puts the entry's identity hash in the low 32 bits under a fixed high
				// tag.
				long pendingId = System.identityHashCode(pending) & 0xffffffffL | 0x5000000000000000L;
				RenderStats uploadPool = TerrainAtlas.sceneRegistry;
				// The entry is cached and the job submitted only when the pool accepts the
				// reservation.
				if (uploadPool.tryReserve(pendingId, null, 0L, null, false, true)) {
					bakedMeshCache2.put(cacheKey, pending);
					uploadPool.submit(pendingId, new MeshBuildTask(model, serial, model, texVersion, cacheKey, pending, serial));
				}
			}
			// An async miss always returns null; callers draw another way until the bake lands.
			return null;
		}
		// The synchronous build writes 15 floats per vertex, with room for at least 64 vertices.
		FloatArray writer = new FloatArray(Math.max(64, model.vertexCount * 3) * 15);
		TerrainMeshBuilder.renderTerrainSimple(writer, model, atlas, texturesReady, indices);
		// A capture taken while the atlas changed, or a build with no vertices, gives null and
		// caches nothing.
		if (!isCacheValid(texVersion))
			return null;
		int floatCount = writer.size;
		int builtQuadCount = floatCount / 15;
		if (builtQuadCount <= 0)
			return null;
		float[] baked = new float[floatCount];
		System.arraycopy(writer.items, 0, baked, 0, floatCount);
		IndexedMeshRenderer created = TerrainAtlas.createVertexMesh(builtQuadCount, false);
		created.setVertices(baked, 0, floatCount);
		// The new mesh is cached and a trim run that keeps it.
		bakedCache.put(cacheKey, new PresenceMeshEntry(created, now, requestedModelId, model, texVersion));
		trimBakedMeshCache(now, cacheKey);
		return created;
	}

	/**
	 * True when a listed tile still needs work: it is smoothing, or its mesh reports a hit while
	 * water is enabled and markers are present.
	 */
	public static boolean hasPendingRipples() {
		// Nothing is pending while loading, or while the published list belongs to another bake
		// serial.
		if (GameClient.isLoading())
			return false;
		ArrayList<TerrainRenderState> pending;
		synchronized (EventBus.lock) {
			if (lastWorkerUpdate != bakeSerial)
				return false;
			pending = EventBus.pendingList;
		}
		HashSet markerSlots = MarkerState.slots;
		boolean waterRippleQueued;
		synchronized (MarkerState.class) {
			waterRippleQueued = !MarkerState.globalMarkers.isEmpty();
		}
		// The first smoothing tile, or the first area mesh reporting a hit with water on and
		// markers present, returns true.
		for (int i = 0; i < pending.size(); i++) {
			TerrainRenderState r = pending.get(i);
			if (r == null)
				continue;
			if (r.smooth)
				return true;
			if (!r.hasBuffer())
				continue;
			boolean rippleHits = false;
			StaticAreaMesh buffer = r.buffer;
			if (buffer != null && GameClient.waterEnabled && waterRippleQueued) {
				boolean[] space = new boolean[1];
				buffer.forEachVisible(new TerrainEventBridge(4, space));
				rippleHits = space[0];
			}
			if (rippleHits) {
				return true;
			}
		}
		return false;
	}

	/** Color of a palette slot; slots outside the palette get a fallback color. */
	public static int paletteColor(int paletteId) {
		return paletteId >= 0 && paletteId < 4 ? highlightColors[paletteId] : 12691573;
	}

	/**
	 * Opens a new collection. It clears the per-frame tile maps and counters, keeps the culling
	 * and rebuild flags from its arguments and captures the active plane.
	 */
	public static void resetFrame(boolean allowLocking, boolean view3d) {
		tiles.clear();
		newTileKeys.clear();
		tilesByKey.clear();
		frameIndices.clear();
		loadedKeys.clear();
		failedKeys.clear();
		sharedSkeletonJoints = 0L;
		fadedTileCount = 0;
		drawNanos = 0L;
		lastRebuildTime = 0L;
		uploadLimit = 0;
		flaggedCount = 0;
		totalNanos = 0L;
		trianglesBuilt = 0;
		flagBit0Count = 0;
		frameIndex = 0;
		flagBit1Count = 0;
		loadedModels = 0;
		streamTarget = 0;
		streamState = 0;
		texturesQueued = 0;
		translucentDrawCount = 0;
		flagBit3Count = 0;
		flagBit4Count = 0;
		meshesReused = 0;
		skippedCount = 0;
		meshesEvicted = 0;
		meshNanos = 0L;
		cullingEnabled = allowLocking;
		rebuildRunning = view3d;
		Camera parent = GameClient.activePlane;
		activeTerrain = parent;
		int viewW = GameClient.viewMaxX - GameClient.viewMinX;
		int viewH = GameClient.viewMaxY - GameClient.viewMinY;
		boolean viewDirty = GameClient.viewportDirty;
		// A rebuild is wanted when the plane is set and the viewport is unchanged, or the plane is
		// ready at the current view size.
		boolean viewMatches = parent != null && GameClient.activePlane == parent && (!viewDirty
				|| (parent.ready && parent.width == viewW && parent.height == viewH));
		// The frame id, plane stamp and view size are published together under EventBus.lock.
		synchronized (EventBus.lock) {
			renderedFrameId = bakeSerial;
			builtTerrainStamp = parent != null ? parent.stamp : Long.MIN_VALUE;
			builtOriginY = viewW;
			shadowsReused = viewH;
			rebuildRequested = viewMatches;
		}
		highlightMode = false;
		currentPass = null;
		sharedSkeletonTiles = 0;
		lastCellX = Integer.MIN_VALUE;
		lastCellY = Integer.MIN_VALUE;
		lastCellZ = Integer.MIN_VALUE;
		// collecting is set last, so collectTile accepts tiles only after the reset is complete.
		collecting = true;
	}

	/**
	 * Sets the shader's water ripples for one tile, or clears them when the shader lacks the
	 * WaterRippleCount setting, there is no plane or ripple count, or the tile is locked.
	 */
	public static void drawWaterRipples(TerrainShader tileShader, TerrainRenderState scene) {
		if (!tileShader.getProgram().settings.isEnabled("WaterRippleCount")) {
			return;
		}
		TerrainChunkAsync ripples = EventBus.chunkAsync;
		// The plane comes from the async chunk level while it has one for this frame, otherwise
		// the active plane.
		Camera deferredPlane = ripples.hasLevel(GameClient.frameTick) ? ripples.level : GameClient.activePlane;
		if (deferredPlane == null ? true : (GameClient.rippleCount <= 0 ? true : scene.locked)) {
			tileShader.clearWaterRipples();
			return;
		}

		// Area tiles need their buffer flag and other tiles a loaded model; otherwise the ripples
		// are cleared.
		ModelData model = scene.texture != null ? scene.texture : scene.parent;
		boolean ready = scene.hasBuffer() ? scene.buffer.flagged
				: model != null && model.isLoaded();
		if (!ready) {
			tileShader.clearWaterRipples();
			return;
		}

		int cameraX = ripples.hasLevel(GameClient.frameTick) ? ripples.camX : GameClient.viewMaxX;
		int cameraZ = ripples.hasLevel(GameClient.frameTick) ? ripples.camZ : GameClient.viewMaxY;

		// A tile without a layer uses the default layer, and its seed is its fixed key or its
		// batch key.
		int tileLayer = layerOf(scene);
		if (tileLayer == Integer.MIN_VALUE) {
			tileLayer = defaultLayer();
		}
		long rippleSeed = scene.fixedKey != 0L ? scene.fixedKey : computeBatchKey(scene);

		// Ripples are drawn within 2048 fine units of the tile on each axis.
		deferredPlane.water.drawRipples(
				tileShader.getProgram(),
				tileLayer,
				scene.x - 2048.0F,
				scene.z - 2048.0F,
				scene.x + 2048.0F,
				scene.z + 2048.0F,
				cameraX,
				cameraZ,
				rippleSeed);
		tileShader.markWaterRipples();
	}

	/**
	 * Writes the tile's yaw rotation, scale and translation into the matrix, then applies
	 * {@link #applyTransform}.
	 */
	public static void buildMatrix(Matrix4 m, TerrainRenderState t) {
		// Rotation 0 skips the tables and gives sine 0 and cosine 1, so the matrix is a pure scale
		// and translation before the ship transform.
		int ay = t.rotation & 2047;
		float sy = ay != 0 ? TextureRaster.sinTable[ay] * (1.0F / 65536.0F) : 0.0F;
		float cy = ay != 0 ? TextureRaster.cosTable[ay] * (1.0F / 65536.0F) : 1.0F;
		float sx = t.scaleX, sw = t.scaleY, sh = t.scaleZ;
		float[] v = m.val;
		v[0] = sx * cy;  v[1] = 0.0F;       v[2] = -sy * sx; v[3] = 0.0F;
		v[4] = 0.0F;     v[5] = sw;         v[6] = 0.0F;     v[7] = 0.0F;
		v[8] = sy * sh;  v[9] = 0.0F;       v[10] = cy * sh; v[11] = 0.0F;
		// The translation is the tile's position, with the last value fixed at 1.
		v[12] = t.x;     v[13] = t.y;       v[14] = t.z;     v[15] = 1.0F;
		applyTransform(m, t);
	}

	/**
	 * Like {@link #buildMatrix}, but adds a tilt about the X axis and an extra yaw; falls back to
	 * {@link #buildMatrix} when both are zero.
	 */
	public static void buildRotatedMatrix(Matrix4 m, TerrainRenderState t) {
		int gx = t.group & 2047;
		int gz = t.layer & 2047;
		if (gx == 0 && gz == 0) {
			buildMatrix(m, t);
			return;
		}
		// The tilt adds to the tile's rotation, wrapped to 11 bits.
		int yEff = (t.rotation + gz) & 2047;
		float sy = yEff != 0 ? TextureRaster.sinTable[yEff] * (1.0F / 65536.0F) : 0.0F;
		float cy = yEff != 0 ? TextureRaster.cosTable[yEff] * (1.0F / 65536.0F) : 1.0F;
		float sx = TextureRaster.sinTable[gx] * (1.0F / 65536.0F);
		float cx = TextureRaster.cosTable[gx] * (1.0F / 65536.0F);
		float sxs = t.scaleX, sw = t.scaleY, sh = t.scaleZ;
		float[] v = m.val;
		v[0] = sxs * cy;          v[1] = 0.0F;              v[2] = -sy * sxs;        v[3] = 0.0F;
		// Rows two and three carry the tilt around the X axis, scaled by height and depth.
		v[4] = sy * sx * sw;      v[5] = cx * sw;           v[6] = sx * cy * sw;     v[7] = 0.0F;
		v[8] = sy * cx * sh;      v[9] = -sx * sh;          v[10] = cy * cx * sh;    v[11] = 0.0F;
		v[12] = t.x;              v[13] = t.y;              v[14] = t.z;             v[15] = 1.0F;
		applyTransform(m, t);
	}

	/** Splits the batches over at most four worker groups and publishes the per-group totals. */
	public static ArrayList[] distributeBatches(ArrayList batches, ArrayList extraBatches) {
		ArrayList[] lists = newBatchLists();
		boolean empty = batches.isEmpty();
		boolean noExtra = extraBatches == null || extraBatches.isEmpty();
		// No batches, or no batch workers, publish zero totals and fresh zero arrays.
		if (empty && noExtra || GameClient.batchWorkers <= 0) {
			flagBit2Count = 0;
			streamProgress = 0;
			queueDepth = 0;
			EventBus.itemsPerWorker = new int[4];
			EventBus.verticesPerWorker = new int[4];
			return lists;
		}
		// At most four workers are used, and each gets an identity set so a batch is not given to
		// one worker twice.
		int workers = Math.min(WorkerPool.threadCount(), 4);
		int[] items = new int[4];
		int[] vertices = new int[4];
		PartitionTotals totals = new PartitionTotals(0);
		Set[] sets = new Set[workers];
		for (int i = 0; i < workers; i++) {
			sets[i] = Collections.newSetFromMap(new IdentityHashMap<>());
		}
		// Extra batches are split after the main ones, into the same lists and totals.
		partition(batches, lists, workers, items, vertices, totals, sets, RenderConfig.partitionWidth, RenderConfig.partitionHeight);
		partition(extraBatches, lists, workers, items, vertices, totals, sets, RenderConfig.partitionWidth, RenderConfig.partitionHeight);
		flagBit2Count = totals.items;
		streamProgress = totals.vertices;
		queueDepth = totals.batches;
		EventBus.itemsPerWorker = items;
		EventBus.verticesPerWorker = vertices;
		return lists;
	}

  /**
   * Builds a CPU-vertex tile for a model at the origin and times it; no vertices gives null.
   */
  public static TerrainRenderState buildPatch(ModelData terrain, int mapStamp, int worldTime, int cacheIndex, int layerIndex,
      long palette, float alpha) {
    long start = System.nanoTime();
    boolean streaming = TextureRaster.highDetail;
    IntSet patchIndices = bufferA;
    // The indices feed bufferA, which refreshTerrain later publishes.
    TerrainMeshBuilder.feedIndicesFiltered(terrain, patchIndices, streaming);
    CacheKey snapshot = buildRegionData(terrain, streaming);
    // The writer is sized for three vertices per face at 15 floats each, with at least 64
    // vertices.
    int estimate = terrain != null && terrain.faceCount > 0 ? terrain.faceCount * 3 : 0;
    // 15 floats per vertex
    VertexWriter writer = new VertexWriter(Math.max(64, estimate) * 15);
    boolean built = TerrainMeshBuilder.emitFacesAtOrigin(writer, terrain,
        EventBus.atlas, streaming, patchIndices);
    int vertexCount = writer.size / 15;
    long nanos = System.nanoTime() - start;
    lastRebuildTime += nanos;
    // The slowest build's vertex count is kept for the stats.
    if (nanos > buildEndTime) {
      buildEndTime = nanos;
      culledCount = vertexCount;
    }
    if (vertexCount <= 0) {
      return null;
    }
    int size = writer.size;
    // The vertices are copied out of the writer into an array of exactly their size.
    float[] data = new float[size];
    System.arraycopy(writer.data, 0, data, 0, size);
    ++fadedTileCount;
    buildStartTime += vertexCount;
    TerrainRenderState tile = new TerrainRenderState(data, vertexCount, mapStamp, worldTime,
        cacheIndex, layerIndex, palette, alpha);
    tile.texture = terrain;
    tile.lightmap = snapshot.indices;
    tile.brightness = snapshot.layers;
    tile.enabled = snapshot.streaming;
    tile.timestamp = snapshot.generation;
    // needsRebuild records whether the atlas capture was valid, and dirty whether the writer built
    // faces.
    tile.needsRebuild = isBakeValid(snapshot);
    tile.dirty = built;
    copyBoundsFrom(tile, terrain);
    applyOffsets(tile, terrain);
    return tile;
  }

  /**
   * Rebuilds the draw lists from the published snapshot once per frame. When the snapshot belongs
   * to another level or group, rebuildVisible does the work instead.
   */
  public static void rebuildTerrain(int RENDER_INTERVAL, RenderSettings prefs) {
    if (prefs == null || RenderSettings.activeLevel == null) {
      return;
    }
    int refreshInterval = GameClient.frameTick;
    // Returns at once when this frame is already done.
    if (snapshotFrame == refreshInterval) {
      return;
    }
    SceneSnapshot cachedBatch;
    TerrainSectionGroup cachedSections;
    ArrayList cachedNodes;
    int[] cachedIndices;
    boolean needsPublishedSnapshot;
    // The snapshot is read under the lock and reused only when it belongs to the active level and
    // its section group.
    synchronized (EventBus.lock) {
      cachedBatch = snapshot;
      Camera level = RenderSettings.activeLevel;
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
      // A failed rebuildVisible marks the frame as done so it is not retried until the next frame.
      if (!rebuildVisible(refreshInterval, 0)) {
        snapshotFrame = refreshInterval;
      }
      return;
    }

    ArrayList cachedReady;
    if (cachedNodes == null || cachedNodes.isEmpty()) {
      cachedReady = new ArrayList(0);
    } else {
      ArrayList copies = new ArrayList(cachedNodes.size());
      for (int k = 0; k < cachedNodes.size(); ++k) {
        TerrainRenderState src = (TerrainRenderState) cachedNodes.get(k);
        if (src == null) {
          continue;
        }
        // Each cached tile writes into its slot parent when it has one, so that parent is the
        // object in the list.
        TerrainRenderState tile = src.parent != null ? src.parent : src;
        tile.copyFrom(src);
        copies.add(tile);
      }
      cachedReady = copies;
    }

    ArrayList pendingList = null;
    // Section tiles not yet settled are drawn alongside the cached ones.
    if (cachedSections != null && cachedSections.tileCount != 0) {
      pendingList = new ArrayList();
      for (int k = 0; k < cachedSections.sections.length; ++k) {
        for (TerrainRenderState tile : cachedSections.getSectionTiles(k)) {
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
    // Indices used by the combined tiles are merged with the snapshot's into one sorted list
    // without duplicates.
    IntSet localIndices = new IntSet();
    for (int k = 0; k < combinedReady.size(); ++k) {
      TerrainRenderState tile = (TerrainRenderState) combinedReady.get(k);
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
    int[] sortedIndices = mergeSortedUnique(cachedIndices, toSortedArray(localIndices, true));
    HashSet mergedHashcodes = getCachedTriangles(cachedSections);
    trianglesBuilt = 0;

    TerrainChunkAsync chunk = EventBus.chunkAsync;
    boolean hasFreshBounds = chunk.hasRegion(refreshInterval);
    // With deferral on, a missing or incomplete region hands the frame to rebuildVisible.
    if (RenderSettings.deferUntilReady
        && (!hasFreshBounds || !chunk.isComplete())) {
      if (!rebuildVisible(refreshInterval, 0)) {
        snapshotFrame = refreshInterval;
      }
      return;
    }
    // The scan size comes from the async region while fresh, otherwise from the view bounds.
    int scanLeft = hasFreshBounds ? chunk.regionLeft
        : RenderSettings.viewRight - RenderSettings.viewLeft;
    int scanTop = hasFreshBounds ? chunk.regionTop
        : RenderSettings.viewBottom - RenderSettings.viewTop;
    // The frame is marked done before publishing; a stale publish puts it back below.
    snapshotFrame = refreshInterval;
    IntSet droppedIndices = new IntSet();
    Matrix4 culledPass = projectionMatrix;
    Matrix4 cullingMatrix = scratchTransform;
    // Culling runs only when updateMatrices reports usable matrices; otherwise lists pass through.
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
    // Dropped indices join the sorted list and are invalidated in the atlas.
    if (droppedIndices.size > 0) {
      int[] duplicateIndices = toSortedArray(droppedIndices, false);
      sortedIndices = mergeSortedUnique(sortedIndices, duplicateIndices);
      invalidateRegions(EventBus.atlas, duplicateIndices);
    }
    ArrayList finalDrawList = mergeSortedLists(cullSource, combinedReady,
        cachedSections);
    // Draw lists advance their alphas before being published.
    updateNodes(finalDrawList);
    boolean multiDepth = RenderSettings.lodCount > 1;
    boolean perspective = SunPosition.activeSunCount() > 0;
    if (multiDepth || perspective) {
      updateNodes(drawSource);
    }
    ArrayList overflowList;
    // With more than one LOD, near entities from all lists are merged for the near pass.
    if (multiDepth) {
      ArrayList allEntities = mergeSortedLists(freshNodes, combinedReady,
          cachedSections);
      updateNodes(allEntities);
      updateNodes(publishedSource);
      overflowList = combineVisible(allEntities, publishedSource);
    } else {
      overflowList = new ArrayList(0);
      skinnedDrawCount = 0;
      meshesReused = 0;
      texturesQueued = 0;
      uploadedCount = 0;
    }
    // Shadow layers are built only when a sun is active; otherwise empty buckets and zero sizes
    // are published.
    ArrayList[] slotLists = perspective ? buildLayers(finalDrawList, drawSource)
        : createBucketLists();
    if (!perspective) {
      EventBus.sectionSizesA = new int[4];
      EventBus.sectionSizesB = new int[4];
    }

    boolean fullRefresh = false;
    synchronized (EventBus.lock) {
      Camera level = RenderSettings.activeLevel;
      // If the snapshot, level or section group changed while working, nothing is published and
      // the frame is reopened.
      if (cachedBatch != snapshot
          || cachedBatch.data != level
          || cachedSections != level.sectionGroup) {
        // Read nodes became stale; a fresh frame must rebuild from current
        // inputs.
        snapshotFrame = Integer.MIN_VALUE;
        fullRefresh = true;
      } else {
        // The visible indices, draw list, overflow list and layers are published together, and the
        // version is raised.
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
        EventBus.version += 1L;
        resetCount = bakeSerial;
      }
    }
    if (fullRefresh) {
      // The first argument is 0 from onRegionReload and grows by one per retry, so a stale build
      // is tried at most three times.
      if (RENDER_INTERVAL < 2) {
        rebuildTerrain(RENDER_INTERVAL + 1, prefs);
      }
      return;
    }
    // Layer sizes are published for up to four layers.
    int[] snapshot = new int[4];
    for (int k = 0; k < 4 && k < slotLists.length; ++k) {
      ArrayList layer = slotLists[k];
      snapshot[k] = layer == null ? 0 : layer.size();
    }
    EventBus.sectionSizes = snapshot;
    uploadLimit = overflowList.size();
    activeVersion = StaticAreaMesh.generation;
    submittedCount = activeVersion;
    lastPoseFrame = StaticAreaMesh.getCacheSize();
    shadowsReused = finalDrawList.size();
  }

  /**
   * Layer limit from the async chunk region while it is current this frame, otherwise the default
   * limit.
   */
  public static int defaultLayer() {
    TerrainChunkAsync chunk = EventBus.chunkAsync;
    return chunk.hasRegion(GameClient.frameTick) ? chunk.sizeLimit : RenderSettings.defaultLimit;
  }

  /**
   * Resets the near-pass counters and returns the entities close enough for it. With fewer than
   * two LODs, or both lists empty, it returns an empty list.
   */
  public static ArrayList combineVisible(ArrayList list, ArrayList pendingTiles) {
    int totalEntities = list.size();
    int pendingEntities = pendingTiles == null ? 0 : pendingTiles.size();
    skinnedDrawCount = totalEntities + pendingEntities;
    meshesReused = 0;
    texturesQueued = 0;
    uploadedCount = 0;
    boolean emptyA = list.isEmpty();
    boolean emptyB = pendingTiles == null || pendingTiles.isEmpty();
    if ((emptyA && emptyB) || RenderSettings.lodCount < 2) {
      return new ArrayList(0);
    }
    int slotCount = list.size();
    int tileCount = pendingTiles == null ? 0 : pendingTiles.size();
    // The result starts with room for at most 128 entries.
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
    // More than 32768 states are cleared at once.
    if (capacity > 32768) {
      alphaStates.clear();
      sortLookup.count = 0;
      return;
    }
    // Under 8192 states, pruning runs only on frames where the low 6 bits are 0: frame 128 prunes,
    // frame 130 does not.
    if (capacity < 8192 && (level & 63) != 0) {
      return;
    }
    sortLookup.count = 0;
    LongMap.Entries mapIterator = alphaStates.iterator();
    while (mapIterator.hasNext()) {
      LongMap.Entry entry = (LongMap.Entry) mapIterator.next();
      AlphaState state = (AlphaState) entry.value;
      if (state == null) {
        sortLookup.add(entry.key);
        continue;
      }
      int age = level - state.frame;
      // States that are null, from a later frame or older than 9216 frames are removed.
      if (age < 0 || age > 9216) {
        sortLookup.add(entry.key);
      }
    }
    for (int i = 0; i < sortLookup.count; ++i) {
      alphaStates.remove(sortLookup.get(i));
    }
  }

  public static CacheKey buildRegionData(ModelData terrain, boolean streaming) {
    Generation atlas = TerrainAtlas.wallFirstAtlas;
    // Generation and revision are read before the layers and compared again after.
    long generationSnapshot = atlas.generation.get();
    int revisionSnapshot = atlas.revision;
    int[] refs = TerrainMeshBuilder.computeVisibleIndices(terrain, streaming);
    // The visible indices are copied, and each is paired with its atlas layer.
    int[] captured = Arrays.copyOf(refs, refs.length);
    int[] labels = new int[captured.length];
    for (int i = 0; i < captured.length; i++) {
      labels[i] = atlas.layerIndexOf(captured[i]);
    }
    // The last flag tells whether the atlas stayed unchanged while the layers were read.
    return new CacheKey(
        captured,
        labels,
        revisionSnapshot,
        generationSnapshot,
        streaming,
        revisionSnapshot == atlas.revision && generationSnapshot == atlas.generation.get());
  }

  /**
   * Ends a collection by building sections and publishing a new snapshot. When no collection is
   * open it clears the bus and resets the published counters instead.
   */
  public static void refreshTerrain(boolean wantedBuildType, boolean wasVertical, boolean
                                     TERRAIN_WIDTH_TILES) {
    if (!collecting) {
      EventBus.clearAll();
      snapshotFrame = Integer.MIN_VALUE;
      // Without a collection, the counters are zeroed and the cached sections' counts published.
      TerrainSectionGroup pub = snapshot.sectionGroup;
      textureBytes = 0L;
      loadedCells = 0;
      batchNanos = 0L;
      lastWorkerUpdate = 0L;
      verticesBuilt = 0;
      instanceCount = 0;
      uploadNanos = 0L;
      failedModels = 0;
      chunksReused = 0;
      loadedTextures = 0;
      lightsBuilt = 0;
      failedAnimations = 0;
      activeWorkers = 0;
      lightsReused = 0;
      idleWorkers = 0;
      lightsDropped = 0;
      workerLimit = 0;
      shadowsQueued = 0;
      queueLimit = 0;
      queuePeak = 0;
      builtOriginY = 0;
      shadowsReused = 0;
      sortingEnabled = false;
      rebuildRunning = false;
      translucentDrawCount = getCachedTriangles(pub).size();
      lastPoseFrame = StaticAreaMesh.getCacheSize();
      retriedJobs = pub == null ? 0 : pub.sections.length;
      overlayDrawCount = pub == null ? 0 : pub.nonEmptyCount;
      uploadBatches = 0;
      uploadLimit = 0;
      skinnedDrawCount = 0;
      meshesReused = 0;
      texturesQueued = 0;
      uploadedCount = 0;
      workerStartTime = 0L;
      workerEndTime = 0L;
      submittedCount = activeVersion;
      return;
    }

    // Once a build is under way, its state is cleared on every way out.
    try {
      // A build for another bake serial, an unwanted rebuild, an unready renderer or a false third
      // flag returns early; the finally block still clears the collection.
      if (builtTerrainStamp != bakeSerial) {
        return;
      }
      if (!rebuildRequested || !isReadyToRender()) {
        return;
      }
      if (!TERRAIN_WIDTH_TILES) {
        return;
      }

      SceneSnapshot snap = snapshot;
      // Split builds come from the first flag or culling, and incremental builds need split plus
      // the second flag or allowIncremental.
      boolean split = wantedBuildType || cullingEnabled;
      boolean incr = split && (wasVertical || allowIncremental);
      long t0 = System.nanoTime();

      // Tiles are split into visible and idle; idle tiles go to the section builder.
      ArrayList idle = new ArrayList(tiles.size());
      ArrayList visibleTiles = new ArrayList(tiles.size());
      int visibleCount = 0;
      for (int i = 0; i < tiles.size(); ++i) {
        TerrainRenderState v = (TerrainRenderState) tiles.get(i);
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
      // A ready, live context that is the active level is marked dirty unless suppressed or
      // needing rebuild.
      Camera ctx = activeTerrain;
      if (ctx != null && ctx.ready && !ctx.disposed && RenderSettings.activeLevel == ctx
          && !EventBus.suppressed && !needsRebuild()) {
        ctx.setDirty(true);
      }
      // Failed keys, a context surface, idle tiles or an incremental split make the build busy,
      // which updates activeVersion.
      boolean busy = !failedKeys.isEmpty()
          || (ctx != null && ctx.surface != null) || !idle.isEmpty() || (split && incr);
      int[] sortedIndices = toSortedArray(bufferA, true);
      TerrainSectionGroup built;
      long manifestNs;
      synchronized (EventBus.lock) {
        // Every guard is checked again under the lock, including the context stamp, before
        // sections are built.
        if (builtTerrainStamp != bakeSerial || snapshot != snap || ctx == null
            || RenderSettings.activeLevel != ctx || ctx.stamp != activeContextStamp
            || !rebuildRequested || !isReadyToRender()) {
          return;
        }
        long t1 = System.nanoTime();
        built = ctx.buildSections(visibleKeys, failedKeys, idle);
        manifestNs = System.nanoTime() - t1;
        if (busy) {
          activeVersion = StaticAreaMesh.generation;
        }
        // The new snapshot has a serial one higher and copies the visible tiles.
        snapshot = new SceneSnapshot(snap.serial + 1L, ctx, built,
            new ArrayList(visibleTiles), sortedIndices);
        EventBus.visibleIndices = sortedIndices;
        snapshotFrame = Integer.MIN_VALUE;
      }
      int frame = GameClient.frameTick;
      RenderLock.INSTANCE.getBudget();
      // Visible tiles are drawn after the lock is released.
      drawItemList(visibleTiles, frame);
      indexBytes = System.nanoTime() - t0;

      textureBytes = lastRebuildTime;
      loadedCells = fadedTileCount;
      batchNanos = buildStartTime;
      lastWorkerUpdate = buildEndTime;
      verticesBuilt = culledCount;
      instanceCount = sharedSkeletonTiles;
      uploadNanos = sharedSkeletonJoints;
      failedModels = fadedSecondaryCount;
      chunksReused = staticTileCount;
      loadedTextures = animatedTileCount;
      lightsBuilt = reusedTileCount;
      failedAnimations = flaggedCount;
      activeWorkers = flagBit0Count;
      lightsReused = streamState;
      idleWorkers = flagBit1Count;
      lightsDropped = streamTarget;
      workerLimit = flagBit2Count;
      shadowsQueued = streamProgress;
      queueLimit = flagBit3Count;
      queuePeak = flagBit4Count;
      builtOriginY = skippedCount;
      int drawn = visibleTiles.size();
      int unsettled = 0;
      // Unsettled section tiles join the drawn count in the stats.
      if (built.tileCount != 0) {
        for (int k = 0; k < built.sections.length; ++k) {
          for (TerrainRenderState tile : built.getSectionTiles(k)) {
            if (tile != null && !StaticAreaMesh.isSettled(tile)) {
              unsettled++;
            }
          }
        }
      }
      shadowsReused = drawn + unsettled;
      sortingEnabled = split;
      rebuildRunning = incr;
      translucentDrawCount = getCachedTriangles(built).size();
      lastPoseFrame = StaticAreaMesh.getCacheSize();
      retriedJobs = built.sections.length;
      overlayDrawCount = built.nonEmptyCount;
      uploadBatches = visibleCount;
      workerStartTime = indexBytes;
      workerEndTime = manifestNs;
      submittedCount = activeVersion;
    } finally {
      tiles.clear();
      newTileKeys.clear();
      tilesByKey.clear();
      bufferA.clear();
      visibleKeys.clear();
      failedKeys.clear();
      activeTerrain = null;
      highlightMode = false;
      currentBatch = null;
      uploadRetried = 0;
      collecting = false;
    }
  }

    // ============================================================
    // Rebuild visible static CPU meshes
    // ============================================================

    /**
     * Collects, culls and merges the visible terrain nodes and publishes them under the shared lock.
     * When the generation or the importer changed meanwhile, the build is retried up to two more times.
     */
    public static boolean rebuildVisible(int frame, int attempt) {
        // The generation is read under the lock so the publish below can tell whether anything
        // changed.
        LandImporter terrainData = RenderSettings.landImporter;
        Object lock = EventBus.lock;
        long generation;
        synchronized (lock) {
            generation = totalNanos;
        }
        // Without an importer or area meshes nothing is built and false is returned.
        if (terrainData == null || StaticAreaMesh.meshCount() == 0) {
            return false;
        }

        // The chunk span of the view sets the area collected.
        int w = RenderSettings.maxChunkX - RenderSettings.minChunkX;
        int h = RenderSettings.maxChunkY - RenderSettings.minChunkY;
        IntSet indexQueue = new IntSet();
        ActivityResultArgs o = new ActivityResultArgs(3);
        ArrayList collected = StaticAreaMesh.collectPublishable(new ArrayList<>(0), null, indexQueue, o, w, h, true);

        // Culling runs only when GridMath.updateMatrices gives usable matrices.
        boolean hasVerticalNonce = GridMath.updateMatrices(projectionMatrix, scratchTransform);
        ArrayList passNodes;
        if (hasVerticalNonce) {
            passNodes = cullNodes(collected, scratchTransform, true);
        } else {
            passNodes = collected;
        }
        ArrayList retained = StaticAreaMesh.retainedNodes;
        ArrayList previousPassNodes;
        if (hasVerticalNonce) {
            previousPassNodes = cullNodes(retained, scratchTransform, false);
        } else {
            previousPassNodes = retained;
        }

        updateNodes(passNodes);
        // Merged passes need a detail level above 1, and shadow work at least one cascade.
        boolean mergePasses = RenderSettings.detailLevel > 1;
        boolean hasShadowWork = ShadowSettings.cascadeCount() > 0;
        if (mergePasses || hasShadowWork) {
            updateNodes(previousPassNodes);
        }

        ArrayList previousVisible;
        if (mergePasses) {
            updateNodes(collected);
            updateNodes(retained);
            previousVisible = combineVisible(collected, retained);
        } else {
            previousVisible = new ArrayList<>(0);
            uploadLimit = 0;
            chunksReused = 0;
            streamState = 0;
            translucentDrawCount = 0;
        }

        ArrayList[] generationLayers;
        if (hasShadowWork) {
            generationLayers = splitLayers(passNodes, previousPassNodes);
        } else {
            generationLayers = emptyLayers();
            EventBus.layerOffsets = new int[4];
            EventBus.layerExtents = new int[4];
        }

        // Dirty indices are invalidated in the region cache before publishing.
        int[] triadList = collectDirtyIndices(indexQueue, true);
        if (triadList.length > 0) {
            invalidateRegions(EventBus.regionCache, triadList);
        }

        boolean stale;
        synchronized (lock) {
            // Publish only if nothing changed while the lists were being built.
            if (generation == totalNanos && terrainData == RenderSettings.landImporter) {
                EventBus.dirtyRegions = triadList;
                ArrayList published = EventBus.visibleNodes;
                published.clear();
                if (!passNodes.isEmpty()) {
                    published.addAll(passNodes);
                }
                recordVisible(passNodes);
                ArrayList publishedMerged = EventBus.mergedNodes;
                publishedMerged.clear();
                if (!previousVisible.isEmpty()) {
                    publishedMerged.addAll(previousVisible);
                }
                EventBus.setLayers(generationLayers);
                EventBus.publishedVersion += 1L;
                renderedFrameId = generation;
                snapshotFrame = frame;
                stale = false;
            } else {
                snapshotFrame = Integer.MIN_VALUE;
                stale = true;
            }
        }
        // A stale build retries while attempt is below 2, so at most three tries, and returns the
        // result of the retry.
        if (stale) {
            return attempt < 2 && rebuildVisible(frame, attempt + 1);
        }

        // Layer sizes are published for up to four layers after a successful publish.
        int[] layerCounts = new int[4];
        for (int i = 0; i < 4 && i < generationLayers.length; i++) {
            ArrayList layer = generationLayers[i];
            layerCounts[i] = layer == null ? 0 : layer.size();
        }
        EventBus.layerCounts = layerCounts;
        meshesEvicted = previousVisible.size();
        lightsReused = passNodes.size();
        return true;
    }

    /**
     * Area tiles use their cached key, then their clip bottom; every tile then falls back to
     * origin z and clip right.
     */
    public static int getRippleLayer(TerrainRenderState tile) {
        if (tile == null) return Integer.MIN_VALUE;
        if (tile.hasBuffer() && tile.cachedKey != Integer.MIN_VALUE) return tile.cachedKey;
        if (tile.hasBuffer() && tile.clipBottom != Integer.MIN_VALUE) return tile.clipBottom;
        if (tile.originZ != Integer.MIN_VALUE) return tile.originZ;
        return tile.clipRight;
    }

    /**
     * Sets a yaw-only normal matrix about the Y axis and clears the maritime rig count; angle 0
     * gives the identity.
     */
    public static void applyRotation(TerrainShader shader, int angle) {
        shader.clearMaritimeRigCount();
        int a = angle & 2047;
        float sin = a != 0 ? TextureRaster.sinTable[a] / 65536.0f : 0.0f;
        float cos = a != 0 ? TextureRaster.cosTable[a] / 65536.0f : 1.0f;
        Matrix3 rot = normalTransform;
        rot.idt();
        rot.val[0] = cos;
        rot.val[6] = sin;
        rot.val[2] = -sin;
        rot.val[8] = cos;
        shader.setNormalMatrix(rot);
    }

    /**
     * Merges two ascending arrays into one without duplicates: {1, 3, 3} and {2, 3} give {1, 2,
     * 3}.
     */
    public static int[] mergeSortedUnique(int[] a, int[] b) {
        // A null or empty side returns the other array itself, or a new empty array when both are
        // empty.
        if (a == null || a.length == 0) return b == null ? new int[0] : b;
        if (b == null || b.length == 0) return a;
        int[] merged = new int[a.length + b.length];
        int i = 0;
        int j = 0;
        int k = 0;
        int last = Integer.MIN_VALUE;

        while (i < a.length || j < b.length) {
            int v;
            // Ties take from the first array.
            if (j >= b.length || (i < a.length && a[i] <= b[j])) {
                v = a[i++];
            } else {
                v = b[j++];
            }

            // A value equal to the last one written is dropped, whichever array it came from.
            if (k == 0 || v != last) {
                merged[k++] = v;
                last = v;
            }
        }

        return java.util.Arrays.copyOf(merged, k);
    }

    /**
     * True when the tile lies within 3072 fine units of the point, counting x, level and y.
     */
    public static boolean isWithinRange(TerrainRenderState tile, int x, int level, int y) {
        if (tile == null) return false;
        float dx = tile.gridX - x;
        float dLevel = tile.level - level;
        float dy = tile.gridY - y;
        float maxDistanceSq = 3072.0f * 3072.0f;
        return dx * dx + dLevel * dLevel + dy * dy <= maxDistanceSq;
    }

    public static void drawTile(TerrainShader shader, TerrainRenderState tile) {
        // The normal matrix starts as the yaw of the tile's lod.
        applyRotation(shader, tile.lod);
        float deltaX = tile.offsetU;
        float deltaY = tile.offsetV;

        // Ship offsets replace it with the inverse transpose of the model matrix, built into
        // scratchTransform.
        if (deltaX != 0.0f || deltaY != 0.0f) {
            buildMatrix(scratchTransform, tile);
            normalTransform.set(scratchTransform);
            normalTransform.inv();
            normalTransform.transpose();
            shader.setNormalMatrix(normalTransform);
        }

        // Tiles tagged with a ship stamp get that ship's rig while the maritime snapshot is live.
        MaritimeModel maritime = RenderSettings.maritimeModel;
        if (maritime != null && maritime.snapshotLive()) {
            long stamp = tile.stamp;
            // The top byte tags the stamp as a ship reference; the low bits carry the ship id.
            if ((stamp & ~0xffffffffffffffL) == 7638104968020361216L) {
                shader.setMaritimeRig(tile.texture, maritime, maritime.findShipById((int) stamp));
            }
        }
    }

    /**
     * Four empty layer lists with room for 128 entries each.
     */
    public static ArrayList[] createBucketLists() {
        ArrayList[] lists = new ArrayList[4];

        for (int i = 0; i < 4; i++) {
            lists[i] = new ArrayList(128);
        }

        return lists;
    }
}
