/*
 * The manager keeps terrain in 16-tile chunks and tracks their builds on the shared scene
 * registry. Once per frame, update copies a consistent view of the client globals (render state,
 * region origin, camera, player position, roof settings) into fields, and every other method
 * checks chunks against that copy. requestChunks walks the visible chunks and hands unbuilt ones
 * to startBuild. startBuild records each one in loadingKeys, chunksByKey, requestedChunks and
 * keyStamps until the build finishes, fails (onBuildFailed, markFailed) or is cancelled. Built
 * states live in chunkStates under packChunkKey keys: collectDraws and drawBatches turn them into
 * masked draw calls, while updateEvictions, onRootsChanged and trimFailedCache prune them. A state
 * or snapshot stays valid only while its generation, its write epoch and the floor atlas layer
 * stamps all still match.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.base.DeviceKeyUtil;
import app.base.Frustum;
import app.base.StringUtil;
import app.encoding.SessionStore;
import app.loop.TextureRaster;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.obmedex.client.model.entity.Player;
import app.journal.GameClient;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.IntArray;
import client.entity.Mob;
import world.TerrainTile;
import app.runtime2.SeasonHelper;
import app.render2.LightBuffer;
import app.render2.Camera;
import app.vertex.LightSource;

import java.io.PrintStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Requests terrain chunk builds, caches chunk render states, draws them and
// hands out the snapshot consumed by the render pass.
public final class TerrainChunkManager {
    public static long globalStamp;
    /**
     * Cap on builds in flight, computed once at class load from the processor count and whether
     * the season is ready. requestChunks stops handing out builds when loadingKeys reaches it. On
     * ready seasons the cap is lowered further to RenderStats.SLOT_COUNT, but never below 1.
     */
    public static final int MAX_LOADERS;
    /**
     * Set on every non-ready season, or when the obmedex.deepFrameTrace system property is true. It
     * only gates the queued and empty-source trace lines written to standard output.
     */
    public static final boolean DEEP_TRACE;
    /**
     * Chunk most recently chosen by requestChunks for a build. startBuild clears it once the chunk
     * is registered, markFailed clears it for the same key, onRootsChanged clears it when its root
     * is gone, and every snapshot disarm clears it too.
     */
    public TerrainChunkRequest pendingChunk;
    /**
     * Built lazily by acquireSnapshot while snapshotDirty is set, then reused until some change
     * marks it dirty again.
     */
    public TerrainSnapshot snapshot;
    /**
     * acquireSnapshot hands out the snapshot only while this is set and snapshotFrame is zero or
     * one frame behind GameClient.frameTick. Any failed check clears it.
     */
    public boolean snapshotArmed;
    public int snapshotFrame;
    /**
     * Thread that last ran update; acquireSnapshot returns null on any other thread. It is
     * volatile so the write made in update is visible to a caller on another thread.
     */
    public volatile Thread renderThread;
    public Camera previousState;
    public long buildNanos;
    public long uploadNanos;
    public long commitNanos;
    public int visibleVertices;
    public boolean resetFlag;
    public long lastEvictMillis;
    /**
     * Scene-local tile origin captured by update, equal to the region base minus the scene offset.
     * Chunk translations, culling and distance checks subtract it from grid coordinates.
     */
    public int originX;
    public int originZ;
    /**
     * Render state as of the last consistent capture in update, paired with its id in
     * currentStateKey. Chunks, snapshots and isStateActive all compare against this pair.
     */
    public volatile Camera currentState;
    /**
     * True only when the last update captured a tuple that read the same twice. isActive requires
     * it, so requests, evictions and snapshots pause while it is false.
     */
    public boolean tupleCurrent;
    public int cameraX;
    public int cameraZ;
    public int cameraY;
    public int cameraPitch;
    public int cameraYaw;
    public int cameraZoom;
    public int activePlane;
    public int playerPlane;
    public int focusTileX;
    public int focusTileZ;
    /**
     * Weak, so the manager does not keep an old roots array alive. onRootsChanged compares the new
     * array with it by identity and skips all pruning when it is the same instance.
     */
    public WeakReference rootsRef;
    public int playerBaseY;
    public int spareCount;
    public int cutTileX;
    public int cutTileY;
    /**
     * Effective cull radius: GameClient.cullRadiusOverride when it is positive, otherwise
     * GameClient.cullRadius. fadeFactor scales it into the roof cut radius, and isViewValid passes
     * zero instead while indoors.
     */
    public int cullRadius;
    public boolean indoorFlag;
    /**
     * Counts the keys in activeKeys. markPending increments it only when a key is newly added;
     * unmarkPending decrements it only when one is removed, and never below zero. clearCaches and
     * clearChunks reset both together.
     */
    public int pendingLoads;
    public boolean roofsOff;
    public boolean closeOnly;
    public volatile boolean invalidated;
    public boolean clipFlagA;
    public int frameCounter;
    public boolean clipFlagB;
    /**
     * Keys whose build was submitted to the scene registry and has not yet finished, failed or
     * been cancelled. Its size is what the loader cap limits, and insertion order is kept.
     */
    public final LinkedHashSet loadingKeys = new LinkedHashSet<>();
    /**
     * chunksByKey and requestedChunks map a key to the chunk last submitted or requested for it.
     * keyStamps maps the key to its registry token, which cancelChunk and onBuildFailed need.
     */
    public final HashMap chunksByKey = new HashMap<>();
    public final HashMap requestedChunks = new HashMap<>();
    public final HashMap keyStamps = new HashMap<>();
    /**
     * Built render states by chunk key. A state only counts for its chunk while overlapsChunk and
     * isBuilt agree: same key, same state id and write epoch, and unchanged atlas layers.
     */
    public final HashMap chunkStates = new HashMap<>();
    /**
     * Keys that updateEvictions drops on its next sweep, whatever their distance. rebaseForState
     * and trimFailedCache fill it; forgetKey and markFailed remove from it.
     */
    public final HashSet evictionCandidates = new HashSet<>(128);
    /**
     * Chunks whose build failed or whose source was empty. isBuilt treats a failed entry with the
     * same state id and write epoch as built, so the chunk is not requested again until one of
     * those changes.
     */
    public final HashSet failedKeys = new HashSet<>(128);
    public final HashMap failedChunks = new HashMap<>(128);
    /**
     * Chunks that collectDraws considers for drawing. updateEvictions sums their vertex counts
     * into visibleVertices and stamps their states as recently seen.
     */
    public final ArrayList drawCalls = new ArrayList<>(128);
    /**
     * Any key held here is protected from eviction by isProtected. onRootsChanged removes an entry
     * together with its draw call.
     */
    public final LongMap indexCache = new LongMap(128);
    public int spareIndex = Integer.MIN_VALUE;
    /**
     * Chunks in view, walked in this order by requestChunks when choosing builds and by drawChunks
     * when drawing. visibleKeys and visibleChunks index the same chunks and must be pruned
     * together.
     */
    public final ArrayList visible = new ArrayList<>(192);
    public final HashSet visibleKeys = new HashSet<>(192);
    public final HashMap visibleChunks = new HashMap<>(192);
    /**
     * Keys marked pending while presentation is active. releaseAndRetire only retires a key it can
     * remove from here.
     */
    public final ConcurrentHashMap.KeySetView activeKeys = ConcurrentHashMap.newKeySet();
    /**
     * Maps a key to the frame counter (GameClient.frameTick) at which it was retired. While presentation is
     * active, requestChunks moves a key to pendingRemovals once two or more frames have passed,
     * and holds off all requests while any key is younger.
     */
    public final ConcurrentHashMap retiredKeys = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView pendingRemovals = ConcurrentHashMap.newKeySet();
    /**
     * Reused on every draw by setChunkTransform, so the matrix handed to the shader is overwritten
     * for the next chunk.
     */
    public final Matrix4 tmpTransform = new Matrix4();
    public final TerrainUtil statRow = new TerrainUtil();
    public int frameId = Integer.MIN_VALUE;
    public int[] cachedIndices = new int[0];
    /**
     * The state key, write epoch and generation cachedIndices were collected for (with previousState
     * as the render state); TerrainSnapshot hands the indices out only while all four still match.
     */
    public long cachedStateKey = Long.MIN_VALUE, cachedWriteEpoch = Long.MIN_VALUE, cachedGeneration = Long.MIN_VALUE;
    /**
     * The fast path: while it is on, a build finishing for a paused focus render the camera is locked
     * to is dropped unapplied (FloorBuildTask). Off unless something turns it on.
     */
    public boolean fastPath;
    public boolean snapshotDirty = true;
    public int[] spareIndices = new int[0];
    public final FrameTiming frameTiming = new FrameTiming();
    /**
     * Bumped only by clearChunks. It seeds hashChunkKey, so tokens issued after a clear differ
     * from earlier ones. Each build receives it, and a snapshot built under an older value is
     * refused.
     */
    public long generation = 1L;
    /**
     * Compared with the writeEpoch of each chunk and state. A mismatch makes a chunk not current,
     * a state not built and a snapshot stale.
     */
    public volatile long writeEpoch = 1L;
    /**
     * Ids of the render state the caches were last reset or rebased for. Long.MIN_VALUE means
     * none, and matchesLastState treats that like a zero stream id.
     */
    public long lastStateId = Long.MIN_VALUE;
    public long lastStreamId = Long.MIN_VALUE;
    public long lastRenderEpoch = Long.MIN_VALUE;
    public long currentStateKey = Long.MIN_VALUE;
    public int playerWorldX = Integer.MIN_VALUE;
    public int playerWorldY = Integer.MIN_VALUE;
    /**
     * Absolute player tile from update, or Integer.MIN_VALUE when there is no player. In that case
     * collectDraws centers on the origin plus the focus tile instead.
     */
    public int playerTileX = Integer.MIN_VALUE;
    public int playerTileY = Integer.MIN_VALUE;
    public float sunLevel = 1.0F;
    /**
     * Roof flag bits from the previous update; the RoofPresentation line is printed only when
     * these bits change.
     */
    public int lastLogFlags = Integer.MIN_VALUE;
    public final Frustum frustum = new Frustum();
    public final SessionStore spareStore = new SessionStore(5);

    static {
        // Example of the non-ready branch: 8 processors on an unconstrained device give max(4,
        // min(12, 10)) = 10, and on a constrained one max(2, min(4, 8)) = 4. The ready branch
        // hands the processor count to StringUtil.clamp instead.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        boolean ready = SeasonHelper.isReady();
        int count;
        if (ready) {
            count = StringUtil.clamp(availableProcessors, 2, 4, 2);
        } else {
            boolean constrained = GlStateCache.INSTANCE != null && GlStateCache.isIntelGpu();
            count = Math.max(constrained ? 2 : 4, Math.min(!constrained ? 12 : 4, availableProcessors + (constrained ? 0 : 2)));
        }
        // Whichever count was chosen is passed through StringUtil.clamp with the arguments 1, 6 and 2
        // before it becomes the loader cap.
        MAX_LOADERS = StringUtil.clamp(count, 1, 6, 2);
        DEEP_TRACE = !SeasonHelper.isReady() || Boolean.getBoolean("obmedex.deepFrameTrace");
    }

    // Draws the sides selected by the mask; the whole buffer at once when every side is selected.
    public static int drawChunkParts(GameRenderShader shader, TerrainRenderState2 state, int mask) {
        int side = 0;
        // A mask equal to the full sideMask takes the single-call path and returns 1, even though
        // several sides are covered.
        if (mask == state.sideMask) {
            state.vertexBuffer.render(shader.getProgram(), 4, 0, state.vertexCount);
            return 1;
        }
        int drawn = 0;
        int offset = 0;
        // Sides lie back to back in the buffer, so each side's offset is the sum of the counts
        // before it. Example: sideCounts {6, 12, 0, 9} with mask 0b1010 draws 12 vertices from
        // offset 6 and 9 from offset 18, returning 2. A selected side with a zero count still
        // counts as drawn, and mask bits past sideCounts.length are ignored.
        while (true) {
            int[] counts = state.sideCounts;
            if (side >= counts.length) {
                return drawn;
            }
            int count = counts[side];
            if ((1 << side & mask) != 0) {
                state.vertexBuffer.render(shader.getProgram(), 4, offset, count);
                drawn++;
            }
            offset += count;
            side++;
        }
    }

    /**
     * Returns 1 for fully shown and 0 for hidden. The checks run in order, so showAll beats
     * roofsOff, which beats the active-plane test. With roofsOff only planes above playerPlane
     * vanish. Otherwise a plane above activePlane is hidden outright when a cut tile is set and
     * closeOnly is false. When closeOnly is true it is hidden only inside a circle around the cut
     * tile, and a negative cut coordinate leaves it shown.
     */
    public static float fadeFactor(int plane, float x, float z, int activePlane, int playerPlane, boolean showAll,
            boolean roofsOff, boolean closeOnly, int cutX, int cutZ, int radius) {
        float factor = 1.0F;
        if (showAll) {
            return 1.0F;
        }
        if (roofsOff) {
            return plane > playerPlane ? 0.0F : factor;
        }
        if (plane <= activePlane) {
            return 1.0F;
        }
        if (cutX >= 0 && cutZ >= 0) {
            if (!closeOnly) {
                return 0.0F;
            }
            // The cut radius in tiles grows slowly with the cull radius. Example: radius 3000
            // gives round(6 + 24) = 30, so a point 20 tiles off on both axes (800 < 900) is
            // hidden.
            int round = Math.round(radius * 0.002F + 24.0F);
            float dx = x - cutX;
            float dz = z - cutZ;
            if (dz * dz + dx * dx < round * round) {
                factor = 0.0F;
            }
        }
        return factor;
    }

    /**
     * True only when state is GameClient.activeScene and, in sector mode, its origin equals the
     * region base minus the scene offset.
     */
    public static boolean isCurrentRenderState(Camera state) {
        boolean current = false;
        if (state != null && GameClient.activeScene == state) {
            // The globals are copied to locals and then compared again, so a change between the
            // two reads makes the result false instead of mixing old and new values.
            int baseX = GameClient.baseX;
            int baseZ = GameClient.baseY;
            int offsetX = GameClient.sceneOffsetX;
            int offsetZ = GameClient.sceneOffsetY;
            if (GameClient.activeScene == state && baseX == GameClient.baseX && baseZ == GameClient.baseY
                    && offsetX == GameClient.sceneOffsetX && offsetZ == GameClient.sceneOffsetY
                    && (!GameClient.sectorMode
                    || state.originValid && state.originX == baseX - offsetX && state.originY == baseZ - offsetZ)) {
                current = true;
            }
        }
        return current;
    }

    // FNV-style mix of the chunk key, state id and write epoch.
    public static long hashChunkKey(TerrainChunkRequest chunk, long seed) {
        long hash;
        // A null chunk contributes zeros at every step, so the hash then depends only on the seed.
        hash = seed ^ (chunk != null ? chunk.key : 0L);
        hash *= 1099511628211L;
        hash ^= chunk != null ? chunk.stateId : 0L;
        hash *= 1099511628211L;
        hash ^= chunk != null ? chunk.writeEpoch : 0L;
        hash *= 1099511628211L;
        return hash;
    }

    /**
     * Requires TextureRaster.colorTable to be set and both the tile and height arrays to have a
     * non-null layer at the chunk's plane. A negative or out-of-range plane yields false.
     */
    public static boolean hasTileData(TerrainChunkRequest chunk) {
        Camera state = chunk.state;
        boolean present = false;
        if (state != null && state.tiles != null && state.heights != null && TextureRaster.colorTable != null) {
            int plane = chunk.plane;
            if (plane >= 0) {
                TerrainTile[][][] tiles = chunk.state.tiles;
                if (plane < tiles.length) {
                    int[][][] heights = chunk.state.heights;
                    if (plane < heights.length && tiles[plane] != null && heights[plane] != null) {
                        present = true;
                    }
                }
            }
        }
        return present;
    }

    /**
     * Squared distance from the rectangle's midpoint to the center, in the units of the inputs.
     * Integer.MIN_VALUE on either center axis returns Float.MAX_VALUE, which exceeds any finite
     * limit. Example: x 0..16 and z 32..48 measured from (8, 8) give 0 + 32² = 1024.
     */
    public static float distanceSquared(int minX, int maxX, int minZ, int maxZ, int centerX, int centerZ) {
        if (centerX != Integer.MIN_VALUE && centerZ != Integer.MIN_VALUE) {
            float dx = (minX + maxX) * 0.5F - centerX;
            float dz = (minZ + maxZ) * 0.5F - centerZ;
            return dz * dz + dx * dx;
        }
        return Float.MAX_VALUE;
    }

    /**
     * The low 32 bits of stamp fill the upper word. Below it, the plane takes bits 24..31, the
     * 16-tile column of x takes bits 12..23 and that of z bits 0..11. floorDiv keeps negative
     * tiles in their own cell, and cells wrap every 4096. Example: stamp 5, plane 1, x 40, z -20
     * give cells 2 and -2, so the key is 0x0000000501002FFE. Any two tiles in one 16x16 cell share
     * a key.
     */
    public static long packChunkKey(long stamp, int plane, int x, int z) {
        return (stamp & 0xffffffffL) << 32
                | ((Math.floorDiv(x, 16) & 0xfffL) << 12 | (plane & 0xffL) << 24 | Math.floorDiv(z, 16) & 0xfffL);
    }

    /**
     * A state overlaps its chunk only when three things hold. The keys must match, and every
     * texture id must still map to the atlas layer recorded at build time. The state's bounds must
     * also strictly intersect the chunk's, with the chunk's minimum and maximum shifted by its
     * origin; rectangles that merely touch do not count.
     */
    public static boolean overlapsChunk(TerrainRenderState2 state, TerrainChunkRequest chunk) {
        boolean overlaps = false;
        if (state != null && chunk != null && state.chunkId == chunk.key) {
            if (!keysMatch(state.primaryIndices, state.secondaryIndices)) {
                return false;
            }
            int minX = chunk.minX;
            int baseX = chunk.originX;
            int maxX = baseX + chunk.maxX;
            int minZ = chunk.minZ;
            int baseZ = chunk.originZ;
            int maxZ = baseZ + chunk.maxZ;
            if (state.maxX > minX + baseX && state.minX < maxX && state.maxZ > minZ + baseZ && state.minZ < maxZ) {
                overlaps = true;
            }
        }
        return overlaps;
    }

    /**
     * Clips a 16-tile cell to the state's width and height in local coordinates. Example: origin
     * 100, width 104: tileX 96 gives local -4, so the chunk spans 0..12; tileX 200 spans 100..104;
     * tileX 210 gives 110..104 and returns null. The key uses the state's streamId as its stamp,
     * and a null state returns null.
     */
    public static TerrainChunkRequest makeChunk(Camera state, int plane, int tileX, int tileZ, int width, int height,
            long buildStamp, int seasonIndex, int variant) {
        if (state == null) {
            return null;
        }
        int localX = tileX - state.originX;
        int localZ = tileZ - state.originY;
        int minX = Math.max(0, localX);
        int minZ = Math.max(0, localZ);
        int maxX = Math.min(width, localX + 16);
        int maxZ = Math.min(height, localZ + 16);
        if (maxX > minX && maxZ > minZ) {
            long key = packChunkKey(state.streamId, plane, tileX, tileZ);
            return new TerrainChunkRequest(key, state, plane, tileX, tileZ, minX, maxX, minZ, maxZ, seasonIndex, variant,
                    buildStamp, state.revision);
        }
        return null;
    }

    // True when every texture id still maps to the atlas layer it was built against.
    public static boolean keysMatch(int[] texIds, int[] layerStamps) {
        // Every id is still passed to touchLayer after a mismatch. Short-circuiting on matches
        // keeps a null or shorter layerStamps from being indexed. Empty or null texIds match only
        // a non-null, empty layerStamps.
        if (texIds != null && texIds.length != 0) {
            Generation atlas = TerrainAtlas.floorAtlases[3];
            boolean matches = layerStamps != null && layerStamps.length == texIds.length;
            for (int index = 0; index < texIds.length; index++) {
                int layer = atlas.touchLayer(texIds[index]);
                matches = matches && layerStamps[index] == layer;
            }
            return matches;
        }
        return layerStamps != null && layerStamps.length == 0;
    }

    /**
     * Compares a chunk with the tuple captured by update. Any change of state, id, write epoch or
     * origin makes it stale.
     */
    public static boolean isChunkCurrent(TerrainChunkManager manager, TerrainChunkRequest chunk) {
        return chunk != null && chunk.state == manager.currentState && chunk.stateId == manager.currentStateKey
                && chunk.writeEpoch == manager.writeEpoch && chunk.originX == manager.originX
                && chunk.originZ == manager.originZ;
    }

    /**
     * A null return from the cache's put is taken to mean the packed key was new, so each cell is
     * added once per stamp and plane.
     */
    public static void addCandidateIfAbsent(ArrayList list, LongMap seen, long stamp, RenderSortKey sortKey,
            int x, int z) {
        if (seen.put(packChunkKey(stamp, sortKey.layer, x, z), Boolean.TRUE) == null) {
            list.add(new TerrainTileKey(x, z, sortKey));
        }
    }

    /**
     * Bounds here are absolute tiles, converted to the state's local space for the chunk. The
     * stamp packs the chunk's offsets within its cell, 4 bits each (min x, max x minus 1, min z,
     * max z minus 1), plus bit 30, so partial chunks in one cell get distinct keys. Example: a
     * full cell, with min equal to the tile and max equal to the tile plus 16, yields the stamp
     * 0x4000F0F0. Offsets must stay within 0..15 or the fields collide, and empty ranges add
     * nothing.
     */
    public static void addChunk(ArrayList list, Camera state, int plane, int tileX, int tileZ, int minX,
            int maxX, int minZ, int maxZ, int seasonIndex, int variant, long buildStamp) {
        if (maxX > minX && maxZ > minZ) {
            long key = packChunkKey(minX - tileX | maxX - tileX - 1 << 4 | minZ - tileZ << 8 | maxZ - tileZ - 1 << 12
                    | 0x40000000L, plane, tileX, tileZ);
            int stateOriginX = state.originX;
            int stateOriginZ = state.originY;
            list.add(new TerrainChunkRequest(key, state, plane, tileX, tileZ, minX - stateOriginX, maxX - stateOriginX,
                    minZ - stateOriginZ, maxZ - stateOriginZ, seasonIndex, variant, buildStamp, state.revision));
        }
    }

    /** True for the render the camera is locked to, GameClient.focusRender. */
    public static boolean isCameraLocked(Camera render) {
        return render != null && render == GameClient.focusRender;
    }

    /**
     * True on ready seasons in sector mode with a sector streamer. Only then are keys marked
     * pending and retired.
     */
    public static boolean isPresentationActive() {
        return SeasonHelper.isReady() && GameClient.sectorMode && GameClient.hasSectorStreamer();
    }

    // Extracts the depth of a perspective view; zero when the matrix is not a plain perspective projection.
    public static float perspectiveTilt(Matrix4 matrix) {
        // val is column-major, so indices 3, 7, 11 and 15 hold the bottom row and 2, 6, 10 and 14
        // the third row. The bottom row's xyz must be a unit vector, and the third row's xyz a
        // multiple of it within 0.001.
        float[] values = matrix.val;
        double wx = values[3];
        double wy = values[7];
        double wz = values[11];
        double lengthSquared = wz * wz + (wy * wy + wx * wx);
        if (Math.abs(lengthSquared - 1.0) > 0.001) {
            return 0.0F;
        }
        double zx = values[2];
        double zy = values[6];
        double zz = values[10];
        double scale = (wz * zz + (wy * zy + wx * zx)) / lengthSquared;
        double abs = Math.abs(zx - wx * scale);
        double error = Math.abs(zy - wy * scale) + abs;
        if (Math.abs(zz - wz * scale) + error > 0.001) {
            return 0.0F;
        }
        // Example: a bottom row of (0, 0, -1, 0) and a third row of (0, 0, -1.002, -0.2002) give
        // scale 1.002 and offset -0.2002, which returns about 20.82. A scale of 1 or less, or a
        // non-negative offset, returns 0.
        double offset = values[14] - values[15] * scale;
        return scale > 1.0 && offset < 0.0 && Double.isFinite(offset) ? (float) (-offset * 104.0) : 0.0F;
    }

    /**
     * Only chunks on a detached state can be removed, and they are removed when no root shares
     * their state id. A null chunk is never removed.
     */
    public static boolean isRootRemoved(TerrainChunkRequest chunk, Camera[] roots) {
        boolean removed = false;
        if (chunk != null && chunk.state.detached) {
            for (Camera root : roots) {
                if (root.stateId == chunk.stateId) {
                    return removed;
                }
            }
            return true;
        }
        return removed;
    }

    /**
     * Walks visible and submits builds for chunks that are neither built nor loading, up to the
     * loader cap. Returns early while suspended, inactive or loading. It also returns early while
     * any retired key is still within a frame of its retirement, and on odd frames of a ready
     * season.
     */
    public final void requestChunks(String reason) {
        if (TerrainAtlas.fullResetPending) {
            return;
        }
        if (isActive() && !GameClient.isRegionLoading()) {
            boolean waiting;
            // Retired keys older than one frame move to pendingRemovals. Example: a key retired at
            // frame 10 still blocks at frame 11 and is released at frame 12. The two-argument
            // remove drops the entry only if no newer frame was stored for it in the meantime.
            if (isPresentationActive() && !retiredKeys.isEmpty()) {
                int frame = GameClient.frameTick;
                waiting = false;
                for (Map.Entry entry : (Set<Map.Entry>) retiredKeys.entrySet()) {
                    Long key = (Long) entry.getKey();
                    Integer value = (Integer) entry.getValue();
                    if (key == null) {
                        continue;
                    }
                    if (value != null && frame <= value.intValue() + 1) {
                        waiting = true;
                        continue;
                    }
                    pendingRemovals.add(key);
                    ConcurrentHashMap retired = retiredKeys;
                    if (value == null) {
                        retired.remove(key);
                        continue;
                    }
                    retired.remove(key, value);
                }
            } else {
                waiting = false;
            }
            if (waiting) {
                return;
            }
            // On ready seasons chunk requests only run on even frames.
            if (SeasonHelper.isReady() && (GameClient.frameTick & 1) != 0) {
                return;
            }
            boolean seasonReady = SeasonHelper.isReady();
            int limit = MAX_LOADERS;
            if (seasonReady) {
                limit = Math.max(1, Math.min(limit, RenderStats.SLOT_COUNT));
            }
            for (TerrainChunkRequest chunk : (ArrayList<TerrainChunkRequest>) visible) {
                // Checked before each chunk, so the walk stops as soon as the builds in flight
                // fill the limit.
                if (this.loadingKeys.size() >= limit) {
                    return;
                }
                if (!isBuilt(chunk) && !this.loadingKeys.contains(chunk.key) && !TerrainAtlas.fullResetPending && isActive()
                        && !GameClient.isRegionLoading()) {
                    TerrainChunkRequest existing = (TerrainChunkRequest) chunksByKey.get(chunk.key);
                    // A chunk already registered under this key is reused when it came from the
                    // same state id and write epoch, or when neither side was stamped. The request
                    // is then recorded and no new build starts. Otherwise the older build is
                    // cancelled and its records dropped before a new one is considered.
                    if (existing != null) {
                        boolean unstamped = existing.writeEpoch == 0L && chunk.writeEpoch == 0L;
                        boolean sameSource = existing.stateId == chunk.stateId && existing.writeEpoch == chunk.writeEpoch;
                        if (unstamped || sameSource) {
                            requestedChunks.put(chunk.key, chunk);
                            snapshotDirty = true;
                            if (!chunk.state.detached && isPresentationActive()) {
                                markPending(chunk.key);
                            }
                            continue;
                        }
                        this.loadingKeys.remove(chunk.key);
                        cancelChunk(chunk.key);
                        chunksByKey.remove(Long.valueOf(chunk.key));
                        requestedChunks.remove(Long.valueOf(chunk.key));
                    }
                    if (!isBuilt(chunk) && !this.loadingKeys.contains(chunk.key)) {
                        // On non-ready seasons, a current chunk whose tiles have no source is
                        // recorded as failed with itself. isBuilt then reports it built, so it is
                        // not requested again until the state or the epoch changes.
                        if (!SeasonHelper.isReady() && chunk.state == currentState && chunk.stateId == currentStateKey
                                && chunk.writeEpoch == writeEpoch && hasTileData(chunk)) {
                            Camera state = chunk.state;
                            int plane = chunk.plane;
                            if (!TerrainRenderer2.hasBlocksInRange(state, plane, plane, chunk.minX, chunk.maxX, chunk.minZ,
                                    chunk.maxZ)) {
                                markFailed(chunk, chunk);
                                if (DEEP_TRACE) {
                                    PrintStream out = System.out;
                                    StringUtil.appendAndPrintln(new StringBuilder("[TerrainChunkAsync] empty source cached plane=")
                                            .append(chunk.plane).append(" chunk=").append(chunk.minX).append("..")
                                            .append(chunk.maxX).append(",").append(chunk.minZ).append(".."),
                                            chunk.maxZ, out);
                                }
                                continue;
                            }
                        }
                        // The chunk is about to be built, so any removal queued for its key is
                        // withdrawn.
                        if (!chunk.state.detached && isPresentationActive()) {
                            pendingRemovals.remove(chunk.key);
                        }
                        // Compared with MAX_LOADERS itself, while the loop head compares with
                        // limit.
                        if (this.loadingKeys.size() >= MAX_LOADERS) {
                            continue;
                        }
                        RenderStats registry = TerrainAtlas.sceneRegistry;
                        // The token keeps the low 56 bits of the hash over key, state id and write
                        // epoch, with a fixed tag in the top byte. Because generation seeds the
                        // hash, the same chunk gets a new token after clearChunks.
                        long hash = hashChunkKey(chunk, generation);
                        long token = hash & 0xffffffffffffffL | 0x4600000000000000L;
                        // pendingChunk is set before reserving, so a snapshot built now sees the
                        // chosen chunk. It is restored only when the reservation failed and the
                        // registry already holds this token.
                        TerrainChunkRequest previous = pendingChunk;
                        pendingChunk = chunk;
                        snapshotDirty = true;
                        Generation atlas = TerrainAtlas.floorAtlases[3];
                        long atlasStamp = atlas.generation.get();
                        // The build starts only when the registry reserves the token against the
                        // floor atlas at its current generation.
                        if ((token & ~0xffffffffffffffL) == 5044031582654955520L
                                && registry.tryReserve(token, atlas, atlasStamp, null, false, false)) {
                            try {
                                startBuild(chunk, reason, token);
                                continue;
                            } catch (RuntimeException | Error e) {
                                TerrainAtlas.sceneRegistry.cancel(token);
                                throw e;
                            }
                        }
                        boolean queued;
                        synchronized (registry.lock) {
                            queued = registry.jobs.containsKey(token);
                        }
                        if (queued) {
                            pendingChunk = previous;
                            snapshotDirty = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Texture ids for the chunk's plane and bounds are collected first, and any missing atlas
     * layers are created. That way the layer stamps recorded next are the ones keysMatch will
     * later check. All four collections are filled before submit, because onBuildFailed only
     * unwinds a key whose keyStamps entry holds this token and whose chunksByKey entry holds this
     * chunk.
     */
    public final void startBuild(TerrainChunkRequest chunk, String reason, long token) {
        Generation[] atlases = TerrainAtlas.floorAtlases;
        Generation atlas = atlases[3];
        Camera state = chunk.state;
        boolean detached = state.detached;
        IntMapCursor cursor = new IntMapCursor(detached);
        int minX = chunk.minX;
        int maxX = chunk.maxX;
        Camera source = chunk.state;
        int plane = chunk.plane;
        int[] texIds = TerrainRenderer2.collectTileIndices(source, plane, plane, minX, maxX, chunk.minZ, chunk.maxZ, cursor);
        if (texIds.length > 0) {
            Generation current = atlases[3];
            if (current != null) {
                current.ensureLayers(texIds);
            }
        }
        // Read after ensureLayers, so layers added for this chunk are already counted in the
        // stamp.
        long atlasStamp = atlas.generation.get();
        int length = texIds.length;
        int index = 0;
        int[] layerStamps;
        if (length == 0) {
            layerStamps = new int[0];
        } else {
            Generation current = atlases[3];
            layerStamps = new int[texIds.length];
            for (; index < texIds.length; index++) {
                layerStamps[index] = current.touchLayer(texIds[index]);
            }
        }
        int texCount = texIds.length;
        long startNanos = System.nanoTime();
        // Captured before submit, so a build still running when clearChunks bumps generation
        // carries the older value.
        long buildGeneration = generation;
        long key = chunk.key;
        loadingKeys.add(key);
        chunksByKey.put(key, chunk);
        requestedChunks.put(key, chunk);
        keyStamps.put(key, token);
        pendingChunk = null;
        snapshotDirty = true;
        if (!state.detached && isPresentationActive()) {
            markPending(key);
        }
        RenderStats registry;
        try {
            registry = TerrainAtlas.sceneRegistry;
            registry.submit(token, new FloorBuildTask(this, chunk.state, chunk.stateId, atlas, startNanos, chunk,
                    cursor, buildGeneration, texIds, layerStamps, texCount, reason, atlasStamp, detached, token));
        } catch (RuntimeException e) {
            onBuildFailed(chunk.key, token, chunk, 5, e);
            throw e;
        }
        if (DEEP_TRACE) {
            PrintStream out = System.out;
            StringBuilder builder = StringUtil.startBuilder("[TerrainChunkAsync] queued reason=", reason, " plane=");
            builder.append(chunk.plane);
            builder.append(" chunk=");
            builder.append(chunk.minX);
            builder.append("..");
            builder.append(chunk.maxX);
            builder.append(",");
            builder.append(chunk.minZ);
            builder.append("..");
            StringUtil.appendIntPair(builder, chunk.maxZ, " texIds=", texCount, " loaders=");
            StringUtil.appendAndPrintln(builder.append(MAX_LOADERS).append(" modelLoader=").append(registry.countRunning())
                    .append("/"), RenderStats.SLOT_COUNT, out);
        }
    }

    /**
     * Searches pending registry entries under the registry lock first, then chunksByKey and
     * requestedChunks. A null state returns false.
     */
    public final boolean hasChunksFor(Camera state) {
        if (state == null) {
            return false;
        }
        RenderStats registry = TerrainAtlas.sceneRegistry;
        synchronized (registry.lock) {
            for (PooledLoadEntry entry : (Collection<PooledLoadEntry>) registry.jobs.values()) {
                if (entry.pendingValue == state) {
                    return true;
                }
            }
        }
        for (TerrainChunkRequest chunk : (Collection<TerrainChunkRequest>) chunksByKey.values()) {
            if (chunk != null && chunk.state == state) {
                return true;
            }
        }
        for (TerrainChunkRequest chunk : (Collection<TerrainChunkRequest>) requestedChunks.values()) {
            if (chunk != null && chunk.state == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decrements pendingLoads only when the key was actually present, so repeated calls for one
     * key decrement once.
     */
    public final boolean unmarkPending(long key) {
        Long boxed = key;
        boolean removed = activeKeys.remove(boxed);
        if (removed) {
            int pending = this.pendingLoads;
            if (pending > 0) {
                pending--;
                this.pendingLoads = pending;
            }
        }
        return removed;
    }

    /**
     * Drops every pending, retired and eviction record for the key. The state in chunkStates is
     * not touched here, so callers release or remove it themselves.
     */
    public final void forgetKey(long key) {
        evictionCandidates.remove(key);
        Long boxed = key;
        pendingRemovals.remove(boxed);
        unmarkPending(key);
        retiredKeys.remove(Long.valueOf(key));
    }

    /**
     * Draws every visible chunk that has a matching state, using both its vertex and float
     * buffers, without side masks or lighting. Only an orthographic matrix, with a bottom row of
     * 0, 0, 0, 1, gets bounds culling; a perspective view draws every overlapping chunk.
     */
    public final void drawChunks(GameRenderShader shader, Matrix4 matrix) {
        float[] values = matrix.val;
        boolean orthographic = values[3] == 0.0F && values[7] == 0.0F && values[11] == 0.0F && values[15] == 1.0F;
        for (TerrainChunkRequest chunk : (ArrayList<TerrainChunkRequest>) visible) {
            TerrainRenderState2 state = (TerrainRenderState2) chunkStates.get(chunk.key);
            if (!overlapsChunk(state, chunk)) {
                continue;
            }
            boolean hasVertices = state.vertexBuffer != null && state.vertexCount > 0;
            boolean hasFloats = state.floatBuffer != null && state.floatCount > 0;
            if (!hasVertices && !hasFloats) {
                continue;
            }
            if (orthographic) {
                BoundingBox bounds = state.bounds;
                if (bounds != null && bounds.isSeparated(values, (state.gridX - originX) * 128.0F,
                        (state.gridZ - originZ) * 128.0F)) {
                    continue;
                }
            }
            setChunkTransform(shader, state, matrix);
            if (hasVertices) {
                state.vertexBuffer.render(shader.getProgram(), 4, 0, state.vertexCount);
            }
            if (hasFloats) {
                state.floatBuffer.render(shader.getProgram(), 4, 0, state.floatCount);
            }
        }
    }

    /**
     * Draws the states and side masks gathered by collectDraws, whose items and masks lists are
     * parallel by index. Each state gets its translation and cliff clip depth. Lit passes bind
     * lights and use the state's blend lighting when it applies, falling back to the defaults.
     * Unlit passes only set FloorBlending to 1 or 0. Returns the number of draw calls made.
     */
    public final int drawBatches(GameRenderShader shader, Matrix4 matrix, boolean lit, SessionStore list) {
        // The frustum is refreshed from this matrix first, because applyClip tests every state
        // against it.
        frustum.update(matrix, 0.0F, 0.0F);
        float tilt = perspectiveTilt(matrix);
        int index = 0;
        int drawn = 0;
        TerrainUtil defaults;
        while (true) {
            int size = ((ArrayList) list.items).size();
            defaults = this.statRow;
            if (index >= size) {
                break;
            }
            TerrainRenderState2 state = (TerrainRenderState2) ((ArrayList) list.items).get(index);
            int mask = ((IntArray) list.masks).get(index);
            setChunkTransform(shader, state, matrix);
            applyClip(shader, state, tilt);
            TerrainUtil lighting = state.floorState;
            if (lit) {
                applyLights(shader, state);
                if (!state.blendReady || !lighting.drawBlended(shader, (state.gridX - originX) * 128.0F,
                        (state.gridZ - originZ) * 128.0F)) {
                    defaults.drawPlain(shader);
                }
            } else {
                shader.setFloat(state.blendReady && Gdx.gl != null && lighting.ready && lighting.primaryTexture != 0
                        && lighting.secondaryTexture != 0 ? 1.0F : 0.0F, "FloorBlending");
            }
            drawn += drawChunkParts(shader, state, mask);
            index++;
        }
        // Defaults and a zero cliff depth are restored after the loop, so later draws do not
        // inherit the last chunk's settings.
        defaults.drawPlain(shader);
        shader.setCliffFallbackDepth(0.0F);
        return drawn;
    }

    /**
     * True when both ids equal those of the last reset or rebase. Also true for a non-streamed
     * state with stream id 0 when no stream id was recorded, or the recorded one was 0.
     */
    public final boolean matchesLastState(Camera state) {
        boolean matches = false;
        if (state == null) {
            return false;
        }
        long lastId = lastStateId;
        long stateId = state.stateId;
        long streamId = state.streamId;
        if (stateId == lastId && streamId == lastStreamId) {
            return true;
        }
        if (!state.streamed && streamId == 0L) {
            long last = lastStreamId;
            if (last == Long.MIN_VALUE || last == 0L) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Full reset for a new state: every build in flight is cancelled and dropped, caches are
     * cleared, and the state's ids are recorded. Built states in chunkStates are kept; their key,
     * id and epoch checks decide later whether they still apply.
     */
    public final void resetForState(Camera state) {
        Iterator iterator = loadingKeys.iterator();
        while (iterator.hasNext()) {
            cancelChunk((Long) iterator.next());
            iterator.remove();
        }
        chunksByKey.clear();
        requestedChunks.clear();
        clearCaches();
        lastStateId = state.stateId;
        lastStreamId = state.streamId;
        lastRenderEpoch = writeEpoch;
        TerrainUtil.generation.incrementAndGet();
        TerrainUtil.cachedColorizer = null;
    }

    // Keeps chunk states well inside the new state's bounds and marks the rest for eviction.
    public final void rebaseForState(Camera state) {
        // Unlike resetForState, builds in flight are not cancelled and states stay cached. A state
        // is kept when its center (grid + 8) lies at least 16 tiles inside every edge. Example:
        // origin 100, width 104: gridX 110 gives local 18 and is kept, while gridX 196 gives 104
        // and becomes a candidate.
        long stateId = state.stateId;
        requestedChunks.clear();
        int stateOriginX = state.originX;
        int width = GridMath.regionWidth(state);
        int height = GridMath.regionDepth(state);
        for (Map.Entry entry : (Set<Map.Entry>) chunkStates.entrySet()) {
            TerrainRenderState2 value = (TerrainRenderState2) entry.getValue();
            int localZ = Integer.MIN_VALUE;
            int localX;
            if (value == null) {
                localX = Integer.MIN_VALUE;
            } else {
                localX = value.gridX + 8 - stateOriginX;
            }
            if (value != null) {
                localZ = value.gridZ + 8 - state.originY;
            }
            HashSet candidates = this.evictionCandidates;
            if (value != null && localX >= 16 && localZ >= 16 && localX < width - 16 && localZ < height - 16) {
                candidates.remove(entry.getKey());
                continue;
            }
            candidates.add((Long) entry.getKey());
        }
        clearCaches();
        lastStateId = stateId;
        lastStreamId = state.streamId;
        lastRenderEpoch = writeEpoch;
        TerrainUtil.generation.incrementAndGet();
        TerrainUtil.cachedColorizer = null;
    }

    /**
     * Fills list with states from drawCalls that overlap their chunk, have a visible side, lie
     * within the draw radius of the player tile (or the focus tile) and pass the view test. The
     * radius in tiles is twice a base set by the draw distance level, so level 4 or more gives 64,
     * level 3 gives 48 and lower levels 32. It is compared squared with the midpoint distance.
     */
    public final void collectDraws(SessionStore list, boolean belowPlayerOnly, Frustum view) {
        list.reset();
        int level = GameClient.drawDistanceLevel;
        float radius = (level >= 4 ? 32.0F : level >= 3 ? 24.0F : 16.0F) * 2.0F;
        float radiusSquared = radius * radius;
        int centerX = this.playerTileX;
        if (centerX == Integer.MIN_VALUE) {
            centerX = originX + focusTileX;
        }
        int centerZ = this.playerTileY;
        if (centerZ == Integer.MIN_VALUE) {
            int baseZ = originZ;
            centerZ = focusTileZ + baseZ;
        }
        for (TerrainChunkRequest chunk : (ArrayList<TerrainChunkRequest>) drawCalls) {
            TerrainRenderState2 state = (TerrainRenderState2) chunkStates.get(chunk.key);
            if (state != null && overlapsChunk(state, chunk)) {
                int sides = state.sideMask;
                // Sides the chunk hides are removed from the state's sides. With belowPlayerOnly,
                // (2 << playerPlane) - 1 keeps bits 0 through playerPlane, for example 0b11 for
                // plane 1.
                int mask = ~chunk.hiddenSides & sides;
                if (belowPlayerOnly) {
                    mask &= (2 << playerPlane) - 1;
                }
                if (mask == 0) {
                    continue;
                }
                float midX = (state.minX + state.maxX) * 0.5F;
                float midZ = (state.minZ + state.maxZ) * 0.5F;
                float dx = midX - centerX;
                float dz = midZ - centerZ;
                if (dz * dz + dx * dx > radiusSquared || view.overlaps(state.bounds, (state.gridX - originX) * 128.0F,
                        0.0F, (state.gridZ - originZ) * 128.0F)) {
                    continue;
                }
                ((ArrayList) list.items).add(state);
                ((IntArray) list.masks).add(mask);
            }
        }
    }

    /**
     * Builds a pure translation of (gridX - originX, 0, gridZ - originZ) times 128, the same 128
     * world units per tile that update divides out with >> 7. It is handed to the shader with
     * GridMath.projection and the view matrix.
     */
    public final void setChunkTransform(GameRenderShader shader, TerrainRenderState2 state, Matrix4 matrix) {
        Matrix4 transform = this.tmpTransform;
        transform.idt();
        float x = (state.gridX - originX) * 128.0F;
        float z = (state.gridZ - originZ) * 128.0F;
        transform.idt();
        float[] values = transform.val;
        values[12] = x;
        values[13] = 0.0F;
        values[14] = z;
        shader.setMatrices(transform, GridMath.projection, matrix);
    }

    /**
     * A chunk is built when its state carries the chunk's state id and write epoch with unchanged
     * atlas layers, or when a failure was recorded for that same id and epoch. A null chunk is not
     * built.
     */
    public final boolean isBuilt(TerrainChunkRequest chunk) {
        boolean built = false;
        if (chunk == null) {
            return false;
        }
        HashMap states = this.chunkStates;
        long key = chunk.key;
        TerrainRenderState2 state = (TerrainRenderState2) states.get(key);
        long epoch = chunk.writeEpoch;
        long stateId = chunk.stateId;
        if (state != null && state.sourceKeyA == stateId && state.sourceKeyB == epoch
                && keysMatch(state.primaryIndices, state.secondaryIndices)) {
            return true;
        }
        TerrainChunkRequest failed = (TerrainChunkRequest) failedChunks.get(key);
        return failed != null && failed.stateId == stateId && failed.writeEpoch == epoch ? true : built;
    }

    /**
     * Keys held in the index cache, currently visible or still loading are protected;
     * trimFailedCache and updateEvictions skip them.
     */
    public final boolean isProtected(long key) {
        return indexCache.containsKey(key) || visibleKeys.contains(key) || loadingKeys.contains(key);
    }

    // Drops every chunk whose detached root state is no longer loaded.
    public final void onRootsChanged(Camera[] roots) {
        // Compared by identity, so the same array means nothing changed. When the previous array
        // was empty, the new one is stored and no pruning happens, whereas a first call with no
        // previous array does prune.
        Reference ref = this.rootsRef;
        Camera[] previous;
        if (ref == null) {
            previous = null;
        } else {
            previous = (Camera[]) ref.get();
        }
        if (previous == roots) {
            return;
        }
        this.rootsRef = new WeakReference<>(roots);
        if (previous != null && previous.length == 0) {
            return;
        }
        // Each collection is pruned through its own iterator so entries can be removed during the
        // walk. Companion indexes (indexCache, visibleKeys, visibleChunks, chunksByKey,
        // requestedChunks) are cleaned in step.
        Iterator drawIterator = drawCalls.iterator();
        while (drawIterator.hasNext()) {
            TerrainChunkRequest chunk = (TerrainChunkRequest) drawIterator.next();
            if (!isRootRemoved(chunk, roots)) {
                continue;
            }
            indexCache.remove(chunk.key);
            drawIterator.remove();
        }
        Iterator visibleIterator = visible.iterator();
        while (visibleIterator.hasNext()) {
            TerrainChunkRequest chunk = (TerrainChunkRequest) visibleIterator.next();
            if (!isRootRemoved(chunk, roots)) {
                continue;
            }
            visibleKeys.remove(chunk.key);
            visibleChunks.remove(Long.valueOf(chunk.key));
            visibleIterator.remove();
        }
        Iterator loadingIterator = loadingKeys.iterator();
        while (loadingIterator.hasNext()) {
            Long key = (Long) loadingIterator.next();
            long keyValue = key;
            HashMap chunks = chunksByKey;
            if (!isRootRemoved((TerrainChunkRequest) chunks.get(key), roots)) {
                continue;
            }
            loadingIterator.remove();
            chunks.remove(key);
            requestedChunks.remove(key);
            // A loading chunk whose root is gone loses its map entries and has its build token
            // cancelled.
            cancelChunk(keyValue);
        }
        Iterator failedIterator = failedChunks.entrySet().iterator();
        while (failedIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) failedIterator.next();
            if (!isRootRemoved((TerrainChunkRequest) entry.getValue(), roots)) {
                continue;
            }
            failedKeys.remove(entry.getKey());
            forgetKey((Long) entry.getKey());
            failedIterator.remove();
        }
        Iterator stateIterator = chunkStates.entrySet().iterator();
        states: while (stateIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) stateIterator.next();
            TerrainRenderState2 value = (TerrainRenderState2) entry.getValue();
            // Only states with bit 30 set in flags are checked. Those whose state id matches no
            // root are released and forgotten.
            if (value != null && (value.flags & 0x40000000L) != 0L) {
                long stateId = value.sourceKeyA;
                for (Camera root : roots) {
                    if (root.stateId == stateId) {
                        continue states;
                    }
                }
                value.release();
                forgetKey((Long) entry.getKey());
                stateIterator.remove();
            }
        }
        if (isRootRemoved(pendingChunk, roots)) {
            pendingChunk = null;
        }
        snapshotDirty = true;
    }

    public final void markPending(long key) {
        Long boxed = key;
        if (activeKeys.add(boxed)) {
            pendingLoads++;
        }
    }

    /**
     * Adds a chunk's texture ids to set only when its state overlaps the chunk; the set merges
     * duplicates across chunks.
     */
    public final void collectIndices(LinkedHashSet set, TerrainChunkRequest chunk) {
        if (chunk == null) {
            return;
        }
        TerrainRenderState2 state = (TerrainRenderState2) chunkStates.get(chunk.key);
        if (state != null && overlapsChunk(state, chunk)) {
            int[] texIds = state.primaryIndices;
            for (int texId : texIds) {
                set.add(texId);
            }
        }
    }

    // Captures the live render tuple once per frame; the tuple only counts as current when
    // it reads the same twice in a row, retried at most three times.
    public final void update(int frame) {
        // Runs once per frame id, so a repeat call for the same frame returns at once.
        if (this.frameId == frame) {
            return;
        }
        renderThread = Thread.currentThread();
        this.frameId = frame;
        frameCounter++;
        // Roots are pruned before the tuple is read, so stale detached chunks are gone before this
        // frame's checks.
        onRootsChanged(GameClient.loadedStates());
        int attempt = 0;
        boolean current;
        while (true) {
            if (attempt >= 3) {
                current = false;
                break;
            }
            Camera state = GameClient.activeScene;
            int baseX = GameClient.baseX;
            int baseZ = GameClient.baseY;
            int offsetX = GameClient.sceneOffsetX;
            int offsetZ = GameClient.sceneOffsetY;
            // Every live value is copied to a local and compared again below. If anything changed
            // in between, the attempt is retried, up to three times, after which tupleCurrent
            // becomes false.
            int liveCameraX = Camera.cameraX;
            int liveCameraZ = Camera.cameraZ;
            int liveCameraY = Camera.cameraY;
            int livePitch = Camera.pitch;
            int liveYaw = Camera.yaw;
            int liveZoom = Camera.cameraZoom;
            int liveActivePlane = Camera.activePlane;
            int livePlayerPlane = GameClient.plane;
            int liveFocusX = Camera.focusTileX;
            int liveFocusZ = Camera.focusTileZ;
            Player player = GameClient.localPlayer;
            int worldX;
            if (player == null) {
                worldX = Integer.MIN_VALUE;
            } else {
                worldX = player.worldX;
            }
            int worldY;
            if (player == null) {
                worldY = Integer.MIN_VALUE;
            } else {
                worldY = player.worldY;
            }
            int baseY;
            if (player == null) {
                baseY = liveCameraY;
            } else {
                baseY = player.baseY;
            }
            int tileX;
            if (player == null) {
                tileX = Integer.MIN_VALUE;
            } else {
                // The player tile is (world - 6) >> 7; for example, worldX 1286 gives 1280 >> 7 =
                // 10. Without a player, the focus tile stands in for the absolute position and the
                // player fields stay at Integer.MIN_VALUE.
                tileX = worldX - 6 >> 7;
            }
            int tileY;
            if (player == null) {
                tileY = Integer.MIN_VALUE;
            } else {
                tileY = worldY - 6 >> 7;
            }
            int liveCutX = GameClient.cutTileX;
            int liveCutY = GameClient.cutTileY;
            int radiusOverride = GameClient.cullRadiusOverride;
            int radius = GameClient.cullRadius;
            float liveSun = GameClient.sunLevel;
            boolean liveIndoor = GameClient.indoor;
            boolean liveRoofsOff = GameClient.roofsOff;
            boolean liveCloseOnly = GameClient.closeRoofsOnly;
            int localX = baseX - offsetX;
            int localZ = baseZ - offsetZ;
            int absoluteX = tileX == Integer.MIN_VALUE ? localX + liveFocusX : localX + tileX;
            int absoluteZ;
            if (tileY == Integer.MIN_VALUE) {
                absoluteZ = localZ + liveFocusZ;
            } else {
                absoluteZ = localZ + tileY;
            }
            boolean clipA;
            // The absolute tile is tested against fixed rectangles. clipB is only considered when
            // clipA is false, and isChunkHidden reads both.
            if (absoluteX >= 2875 && absoluteZ >= 4350 && absoluteX <= 3007 && absoluteZ <= 4470
                    || absoluteX >= 2045 && absoluteZ >= 5630 && absoluteX <= 2115 && absoluteZ <= 5700
                    || absoluteX >= 3524 && absoluteZ >= 9667 && absoluteX <= 3579 && absoluteZ <= 9722
                    || absoluteX >= 3455 && absoluteZ >= 9468 && absoluteX <= 3568 && absoluteZ <= 9539) {
                clipA = true;
            } else {
                clipA = false;
            }
            boolean clipB;
            if (!clipA && (absoluteX >= 2838 && absoluteZ >= 2840 && absoluteX <= 2876 && absoluteZ <= 3551
                    || absoluteX >= 1729 && absoluteZ >= 5274 && absoluteX <= 1792 && absoluteZ <= 5376)) {
                clipB = true;
            } else {
                clipB = false;
            }
            stable: {
                if (state != null && GameClient.activeScene == state && baseX == GameClient.baseX
                        && baseZ == GameClient.baseY && offsetX == GameClient.sceneOffsetX
                        && offsetZ == GameClient.sceneOffsetY && liveCameraX == Camera.cameraX
                        && liveCameraZ == Camera.cameraZ && liveCameraY == Camera.cameraY
                        && livePitch == Camera.pitch
                        && (liveYaw == Camera.yaw && (liveZoom == Camera.cameraZoom
                        && (liveActivePlane == Camera.activePlane
                        && (livePlayerPlane == GameClient.plane && liveFocusX == Camera.focusTileX
                        && liveFocusZ == Camera.focusTileZ && player == GameClient.localPlayer))))) {
                    if (player != null) {
                        if (worldX != player.worldX) {
                            break stable;
                        }
                        if (worldY != player.worldY) {
                            break stable;
                        }
                        if (baseY != player.baseY) {
                            break stable;
                        }
                    }
                    if (liveCutX == GameClient.cutTileX && (liveCutY == GameClient.cutTileY
                            && (radiusOverride == GameClient.cullRadiusOverride && (radius == GameClient.cullRadius
                            && (Float.compare(liveSun, GameClient.sunLevel) == 0
                            && (liveIndoor == GameClient.indoor && (liveRoofsOff == GameClient.roofsOff
                            && liveCloseOnly == GameClient.closeRoofsOnly))))))) {
                        // In sector mode, a state whose origin disagrees with the region base
                        // minus the offset ends the capture at once, without retry, and leaves the
                        // previous cached values in place.
                        if (GameClient.sectorMode
                                && (!state.originValid || state.originX != localX || state.originY != localZ)) {
                            current = false;
                            break;
                        }
                        currentState = state;
                        currentStateKey = state.stateId;
                        originX = localX;
                        originZ = localZ;
                        cameraX = liveCameraX;
                        cameraZ = liveCameraZ;
                        cameraY = liveCameraY;
                        cameraPitch = livePitch;
                        cameraYaw = liveYaw;
                        cameraZoom = liveZoom;
                        activePlane = GridMath.normalizePlane(liveActivePlane);
                        playerPlane = GridMath.normalizePlane(livePlayerPlane);
                        focusTileX = liveFocusX;
                        focusTileZ = liveFocusZ;
                        playerWorldX = worldX;
                        playerWorldY = worldY;
                        playerBaseY = baseY;
                        // Stored as absolute tiles: the local origin plus the player's tile.
                        playerTileX = tileX == Integer.MIN_VALUE ? Integer.MIN_VALUE : localX + tileX;
                        playerTileY = tileY == Integer.MIN_VALUE ? Integer.MIN_VALUE : tileY + localZ;
                        cutTileX = liveCutX;
                        cutTileY = liveCutY;
                        // A positive override replaces the configured cull radius.
                        cullRadius = radiusOverride > 0 ? radiusOverride : radius;
                        sunLevel = liveSun;
                        indoorFlag = liveIndoor;
                        roofsOff = liveRoofsOff;
                        closeOnly = liveCloseOnly;
                        this.clipFlagA = clipA;
                        this.clipFlagB = clipB;
                        current = true;
                        break;
                    }
                }
            }
            attempt++;
        }
        tupleCurrent = current;
        // Example: roofsOff with a current tuple gives flags 1 | 8 = 9.
        int flags = (roofsOff ? 1 : 0) | (closeOnly ? 2 : 0) | (indoorFlag ? 4 : 0) | (current ? 8 : 0);
        if (flags != lastLogFlags) {
            lastLogFlags = flags;
            System.out.println("[RoofPresentation] frame=" + this.frameId + " tupleCurrent=" + tupleCurrent
                    + " activePlane=" + activePlane + " playerPlane=" + playerPlane + " roofsOff=" + roofsOff
                    + " closeOnly=" + closeOnly + " cutTile=(" + cutTileX + "," + cutTileY + ") liveActivePlane="
                    + Camera.activePlane + " liveRoofsOff=" + GameClient.roofsOff + " liveCloseOnly="
                    + GameClient.closeRoofsOnly);
        }
    }

    // Binds per-chunk dynamic lights, recollecting them when the origin or light set changed.
    public final void applyLights(GameRenderShader shader, TerrainRenderState2 state) {
        if (shader == null) {
            return;
        }
        if (GridMath.smoothLighting) {
            // Lights are recollected when the state's recorded origin differs from the current
            // one, when the list was never filled, or when GridMath.lightVersion has moved. The
            // bounds are first converted to origin-relative tiles. Otherwise the cached list is
            // reused and only uploaded.
            int lightX = state.lightOriginX;
            int baseX = originX;
            ArrayList lights = state.entries;
            refresh: {
                if (lightX == baseX && state.lightOriginZ == originZ) {
                    boolean valid = state.lightsValid;
                    int version = state.lightVersion;
                    if (valid && version == GridMath.lightVersion) {
                        break refresh;
                    }
                }
                int minX = state.minX - baseX;
                int maxX = state.maxX - baseX;
                int baseZ = originZ;
                int minZ = state.minZ - baseZ;
                int maxZ = state.maxZ - baseZ;
                GridMath.collectLights(lights, state.gridY, minX, maxX, minZ, maxZ, 8, false);
                state.lightsValid = true;
                state.lightVersion = GridMath.lightVersion;
                state.lightOriginX = originX;
                state.lightOriginZ = originZ;
            }
            LightSource atlas = GridMath.lightAtlas;
            int count = GridMath.lightCount;
            LightBuffer buffer = state.bufferHolder;
            buffer.setLights(atlas, lights, count);
            GridMath.bindLights(shader.getProgram(), buffer);
            return;
        }
        GridMath.bindStaticLights(shader);
    }

    /**
     * Passes the captured camera to GridMath.testView; indoors the cull radius becomes 0 and
     * the sun level 1. Returns false when there is no matrix or no current state.
     */
    public final boolean isViewValid(Matrix4 matrix) {
        boolean valid = false;
        if (matrix != null && currentState != null) {
            float x = cameraX;
            float y = cameraY;
            float z = cameraZ;
            boolean indoor = this.indoorFlag;
            if (GridMath.testView(matrix, x, y, z, cameraPitch, cameraYaw, cameraZoom, indoor ? 0 : cullRadius,
                    indoor ? 1.0F : sunLevel)) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Replaces any built state for the key with a failure record. The state is released and the
     * key kept off the eviction list. It is retired if it was pending and presentation is active.
     * trimFailedCache then runs, since the failure adds to the 512-entry total.
     */
    public final void markFailed(TerrainChunkRequest chunk, TerrainChunkRequest failed) {
        TerrainChunkRequest pending = pendingChunk;
        long key = chunk.key;
        if (pending != null && pending.key == key) {
            pendingChunk = null;
            snapshotDirty = true;
        }
        TerrainRenderState2 state = (TerrainRenderState2) chunkStates.remove(Long.valueOf(key));
        if (state != null) {
            state.release();
        }
        failedKeys.add(key);
        failedChunks.put(key, failed);
        evictionCandidates.remove(key);
        releaseAndRetire(key, true);
        trimFailedCache();
    }

    /**
     * Cancels the registry token for the key, if one was stored, and unmarks the key without
     * retiring it. loadingKeys and chunksByKey are left to the caller.
     */
    public final void cancelChunk(long key) {
        Long token = (Long) keyStamps.remove(Long.valueOf(key));
        snapshotDirty = true;
        if (token != null) {
            TerrainAtlas.sceneRegistry.cancel(token);
        }
        releaseAndRetire(key, false);
    }

    /**
     * Disarms and drops the snapshot, and empties the visible list together with both of its
     * indexes.
     */
    public final void clearChunkState() {
        snapshotArmed = false;
        pendingChunk = null;
        snapshot = null;
        snapshotDirty = true;
        visible.clear();
        visibleKeys.clear();
        visibleChunks.clear();
    }

    /**
     * Clears failure records, pending and retired keys and the snapshot, but keeps chunkStates,
     * builds in flight and drawCalls.
     */
    public final void clearCaches() {
        failedKeys.clear();
        failedChunks.clear();
        clearChunkState();
        retiredKeys.clear();
        pendingRemovals.clear();
        activeKeys.clear();
        pendingLoads = 0;
    }

    /**
     * Full teardown: bumps generation, cancels every build, releases every state and empties every
     * cache. It then forgets the last state and the current tuple, so nothing counts as active
     * until update captures again.
     */
    public final void clearChunks(String reason) {
        invalidated = false;
        generation += 1L;
        clearChunkState();
        TerrainUtil.generation.incrementAndGet();
        TerrainUtil.cachedColorizer = null;
        // Tokens are copied out before keyStamps is cleared, so they can still be cancelled
        // afterwards.
        ArrayList tokens = new ArrayList<>(keyStamps.values());
        loadingKeys.clear();
        chunksByKey.clear();
        requestedChunks.clear();
        keyStamps.clear();
        for (Long token : (ArrayList<Long>) tokens) {
            if (token != null) {
                TerrainAtlas.sceneRegistry.cancel(token);
            }
        }
        FrameTiming timing = frameTiming;
        timing.elapsed = 0L;
        timing.startTime = 0L;
        timing.endTime = 0L;
        for (TerrainRenderState2 state : (Collection<TerrainRenderState2>) chunkStates.values()) {
            state.release();
        }
        chunkStates.clear();
        evictionCandidates.clear();
        failedKeys.clear();
        failedChunks.clear();
        drawCalls.clear();
        indexCache.clear();
        visible.clear();
        visibleKeys.clear();
        visibleChunks.clear();
        visibleVertices = 0;
        resetFlag = false;
        cachedIndices = new int[0];
        spareIndices = new int[0];
        activeKeys.clear();
        pendingLoads = 0;
        retiredKeys.clear();
        pendingRemovals.clear();
        lastStateId = Long.MIN_VALUE;
        lastStreamId = Long.MIN_VALUE;
        lastRenderEpoch = Long.MIN_VALUE;
        currentStateKey = Long.MIN_VALUE;
        currentState = null;
        tupleCurrent = false;
        System.out.println("[TerrainChunkAsync] clear reason=".concat(reason));
    }

    // Floor texture blending depth for cliffs; zero when the chunk has no overlay or is not visible.
    public final void applyClip(GameRenderShader shader, TerrainRenderState2 state, float depth) {
        // A depth is passed on only for a state with an overlay that the frustum sees at that
        // depth. Every other case sets 0, so drawBatches never leaves a previous chunk's depth in
        // place.
        if (state.hasOverlay && depth > 0.0F) {
            BoundingBox bounds = state.bounds;
            float x = (state.gridX - originX) * 128.0F;
            float z = (state.gridZ - originZ) * 128.0F;
            if (!frustum.isVisible(bounds, x, z, depth)) {
                depth = 0.0F;
            }
        } else {
            depth = 0.0F;
        }
        shader.setCliffFallbackDepth(depth);
    }

    // Returns the armed snapshot only on the render thread and only while it still matches the live tuple.
    public final TerrainSnapshot acquireSnapshot() {
        if (renderThread != Thread.currentThread()) {
            return null;
        }
        // Frames since the snapshot was armed. Only 0 or 1 is accepted, so a negative age is
        // refused too.
        int age = GameClient.frameTick - snapshotFrame;
        if (snapshotArmed && !invalidated && isActive() && !GameClient.isRegionLoading() && age >= 0 && age <= 1) {
            if (snapshotDirty) {
                snapshot = new TerrainSnapshot(this);
                snapshotDirty = false;
            }
            TerrainSnapshot current = snapshot;
            // The snapshot must still match the captured state, id, write epoch, generation and
            // origin, and the same floor atlas at the same generation. Otherwise everything is
            // disarmed and null is returned.
            if (current != null && current.renderState == currentState && current.stateKey == currentStateKey
                    && current.writeEpoch == writeEpoch && current.generation == generation
                    && current.originX == originX && current.originZ == originZ) {
                Generation atlas = current.atlas;
                if (atlas == TerrainAtlas.floorAtlases[3] && current.atlasStamp == atlas.generation.get()) {
                    return current;
                }
            }
            snapshotArmed = false;
            pendingChunk = null;
            snapshot = null;
            snapshotDirty = true;
            return null;
        }
        snapshotArmed = false;
        pendingChunk = null;
        snapshot = null;
        snapshotDirty = true;
        return null;
    }

    /**
     * Acts only when keyStamps still holds this token and chunksByKey still holds this chunk, so a
     * late failure of a superseded build cannot unregister the newer one. Reason 1 is handled
     * silently, and other reasons are logged to standard error.
     */
    public final void onBuildFailed(long key, long token, TerrainChunkRequest chunk, int reason, Throwable error) {
        HashMap stamps = keyStamps;
        Long stamp = (Long) stamps.get(key);
        if (stamp != null && stamp.longValue() == token) {
            HashMap chunks = chunksByKey;
            if (chunks.get(key) == chunk) {
                loadingKeys.remove(key);
                chunks.remove(Long.valueOf(key));
                requestedChunks.remove(Long.valueOf(key));
                stamps.remove(Long.valueOf(key));
                snapshotDirty = true;
                releaseAndRetire(key, false);
                if (reason != 1) {
                    System.err.println(new StringBuilder("[TerrainChunkAsync] pooled ")
                            .append(DeviceKeyUtil.describeFailure(reason)).append(" key=").append(key)
                            .append(error == null ? "" : ": " + error).toString());
                }
            }
        }
    }

    // Marks long-unused chunk states for eviction once states and failures exceed 512 entries.
    public final void trimFailedCache() {
        // Example: 500 states and 20 failures total 520, an excess of 8, so up to 8 unprotected
        // states unseen for more than 90 frames are marked. Nothing is released here;
        // updateEvictions does that on its next sweep.
        HashMap states = this.chunkStates;
        int size = states.size();
        int total = failedChunks.size() + size;
        if (total <= 512) {
            return;
        }
        int excess = total - 512;
        for (Map.Entry entry : (Set<Map.Entry>) states.entrySet()) {
            if (excess <= 0) {
                break;
            }
            TerrainRenderState2 value = (TerrainRenderState2) entry.getValue();
            if (!isProtected(value.chunkId) && frameCounter - value.lastVisibleFrame > 90) {
                evictionCandidates.add((Long) entry.getKey());
                excess--;
            }
        }
    }

    /**
     * Nothing happens for a key that was not pending. A retired key records the current frame, so
     * requestChunks waits before queueing its removal.
     */
    public final void releaseAndRetire(long key, boolean retire) {
        if (!unmarkPending(key)) {
            return;
        }
        if (retire && isPresentationActive()) {
            retiredKeys.put(key, GameClient.frameTick);
        }
    }

    public final void updateEvictions() {
        Iterator iterator = drawCalls.iterator();
        // The first pass stamps lastVisibleFrame on every overlapping state in drawCalls and
        // visible, which keeps them out of trimFailedCache. Only drawCalls contribute to
        // visibleVertices.
        int evicted = 0;
        int vertices = 0;
        HashMap states;
        while (true) {
            boolean hasNext = iterator.hasNext();
            states = this.chunkStates;
            if (!hasNext) {
                break;
            }
            TerrainChunkRequest chunk = (TerrainChunkRequest) iterator.next();
            TerrainRenderState2 state = (TerrainRenderState2) states.get(chunk.key);
            if (state != null && overlapsChunk(state, chunk)) {
                state.lastVisibleFrame = frameCounter;
                vertices += state.vertexCount;
            }
        }
        visibleVertices = vertices;
        for (TerrainChunkRequest chunk : (ArrayList<TerrainChunkRequest>) visible) {
            TerrainRenderState2 state = (TerrainRenderState2) states.get(chunk.key);
            if (state != null && overlapsChunk(state, chunk)) {
                state.lastVisibleFrame = frameCounter;
            }
        }
        // The eviction sweep runs at most once every 5000 ms, and only while active, not loading
        // and with the renderer idle. Otherwise the timer is pushed to now, so the sweep waits a
        // full interval after activity resumes.
        if (isActive() && !GameClient.isRegionLoading() && !TerrainRenderer.needsRebuild()) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastEvictMillis >= 5000L) {
                lastEvictMillis = currentTimeMillis;
                Mob player = GameClient.localPlayer;
                int tileX;
                if (player == null) {
                    tileX = Integer.MIN_VALUE;
                } else {
                    tileX = originX + (player.worldX - 6 >> 7);
                }
                int tileZ;
                if (player == null) {
                    tileZ = Integer.MIN_VALUE;
                } else {
                    tileZ = originZ + (player.worldY - 6 >> 7);
                }
                boolean hasPlayer = tileX != Integer.MIN_VALUE && tileZ != Integer.MIN_VALUE;
                // Keep distance in tiles: three quarters of the view distance plus 16, rounded.
                // Example: a view distance of 40 gives 46, so states whose midpoint is more than
                // 46 tiles from the player (2116 squared) are evicted.
                float distance = Math.round(GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.75F + 16.0F);
                float limitSquared = distance * distance;
                Iterator stateIterator = states.entrySet().iterator();
                // At most 64 evictions per sweep, across states and failures together. Null states
                // are always dropped and protected keys never. Candidates go regardless of
                // distance, and without a player only candidates go.
                while (stateIterator.hasNext() && evicted < 64) {
                    Map.Entry entry = (Map.Entry) stateIterator.next();
                    TerrainRenderState2 value = (TerrainRenderState2) entry.getValue();
                    if (value == null) {
                        forgetKey((Long) entry.getKey());
                        stateIterator.remove();
                        continue;
                    }
                    if (isProtected((Long) entry.getKey())) {
                        continue;
                    }
                    if (!this.evictionCandidates.contains(entry.getKey())) {
                        if (!hasPlayer) {
                            continue;
                        }
                        int minZ = value.minZ;
                        int maxZ = value.maxZ;
                        if (!(distanceSquared(value.minX, value.maxX, minZ, maxZ, tileX, tileZ) > limitSquared)) {
                            continue;
                        }
                    }
                    value.release();
                    forgetKey((Long) entry.getKey());
                    stateIterator.remove();
                    evicted++;
                }
                HashMap failed = failedChunks;
                if (evicted < 64) {
                    Iterator failedIterator = failed.entrySet().iterator();
                    while (failedIterator.hasNext() && evicted < 64) {
                        Map.Entry entry = (Map.Entry) failedIterator.next();
                        TerrainChunkRequest value = (TerrainChunkRequest) entry.getValue();
                        if (isProtected((Long) entry.getKey())) {
                            continue;
                        }
                        // A null failure record is always removed. Others are removed only when
                        // beyond the keep distance, measured with the chunk's origin added to its
                        // bounds.
                        if (value != null) {
                            if (!hasPlayer) {
                                continue;
                            }
                            int minX = value.minX;
                            int baseX = value.originX;
                            int maxX = baseX + value.maxX;
                            int minZ = value.minZ;
                            int baseZ = value.originZ;
                            if (!(distanceSquared(minX + baseX, maxX, minZ + baseZ, baseZ + value.maxZ, tileX, tileZ)
                                    > limitSquared)) {
                                continue;
                            }
                        }
                        failedKeys.remove(entry.getKey());
                        forgetKey((Long) entry.getKey());
                        failedIterator.remove();
                        evicted++;
                    }
                }
                // Setting the timer 4900 ms back lets the next sweep run about 100 ms later.
                if (evicted >= 64) {
                    // Budget exhausted: run again shortly instead of waiting the full interval.
                    lastEvictMillis = currentTimeMillis - 4900L;
                }
                if (evicted > 0) {
                    PrintStream out = System.out;
                    StringBuilder builder = StringUtil.builder(evicted, "[TerrainChunkAsync] evict count=",
                            " remaining=");
                    int size = states.size();
                    out.println(builder.append(failed.size() + size).append(" distance=").append(distance).toString());
                }
            }
        } else {
            lastEvictMillis = System.currentTimeMillis();
        }
    }

    /**
     * Indoors nothing is hidden. Otherwise clipA hides every plane but the player's and clipB
     * hides planes above it. Anything whose fadeFactor is at most 0.001 is also hidden, using the
     * cut tile and cull radius captured by update.
     */
    public final boolean isChunkHidden(float x, float z, int plane) {
        return !indoorFlag && (clipFlagA && plane != playerPlane || clipFlagB && plane > playerPlane
                || fadeFactor(plane, x, z, activePlane, playerPlane, false, roofsOff, closeOnly, cutTileX, cutTileY,
                cullRadius) <= 0.001F);
    }

    /**
     * True only for the frame last passed to update, and only if that capture succeeded.
     */
    public final boolean isFrameCurrent(int frame) {
        return frameId == frame && tupleCurrent && currentState != null;
    }

    /**
     * Requires the state to be the captured one with the same id, and the live globals to still
     * match it as in isCurrentRenderState. The captured origin must also equal the live region
     * base minus the offset.
     */
    public final boolean isStateActive(Camera state) {
        boolean active = false;
        if (state != null && state == currentState && state.stateId == currentStateKey) {
            int baseX = GameClient.baseX;
            int baseZ = GameClient.baseY;
            int offsetX = GameClient.sceneOffsetX;
            int offsetZ = GameClient.sceneOffsetY;
            if (GameClient.activeScene == state && baseX == GameClient.baseX && baseZ == GameClient.baseY
                    && offsetX == GameClient.sceneOffsetX && offsetZ == GameClient.sceneOffsetY
                    && (!GameClient.sectorMode
                    || state.originValid && state.originX == baseX - offsetX && state.originY == baseZ - offsetZ)
                    && originX == baseX - offsetX && originZ == baseZ - offsetZ) {
                active = true;
            }
        }
        return active;
    }

    public final boolean isActive() {
        return tupleCurrent && isStateActive(currentState);
    }
}
