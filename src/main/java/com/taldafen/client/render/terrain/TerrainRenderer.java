/*
 * Turns the WorldController's ground tiles into GPU meshes and draws them. Terrain for the drawn
 * planes and tile window is built on one background thread and tagged with a hash of world,
 * planes, window, roof visibility and water quality. renderFrame takes in a finished build,
 * installs it only if that tag still matches this frame, and queues a new build when the installed
 * state differs. The publish methods write object and entity vertices into volatile arrays, which
 * renderFrame uploads. A separate water-priority terrain around the camera centre is built
 * synchronously for the clipped water pass. The scene, translucent and water passes share one
 * shader, one texture atlas and one projection built from the rasterizer's camera.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.Animable;
import com.taldafen.client.model.animation.Projectile;
import com.taldafen.client.model.animation.StationaryGfx;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.model.object.GroundDecoration;
import com.taldafen.client.model.object.GroundItem;
import com.taldafen.client.model.object.SolidObject;
import com.taldafen.client.model.object.WallObject;
import com.taldafen.client.model.object.WallObjectDecoration;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.light.LightManager;
import com.taldafen.client.render.light.LightSet;
import com.taldafen.client.render.light.LightSource;
import com.taldafen.client.view.Rasterizer;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Builds terrain, object and entity meshes from the current WorldController
 * and draws them with the game_render shader.
 *
 * Terrain meshes are built asynchronously on a single background thread and
 * uploaded on the render thread once the matching build completes.
 */
public final class TerrainRenderer {
    /**
     * Alpha cut-off thresholds for the shader's AlphaCutOff uniform, one per pass: the water pass
     * uses 0.05, shadow-casting models 0.40 (0.50 in cascades past the first), and the deferred
     * translucent pass 0.01.
     */
    static final float ALPHA_CUT_VISIBLE = 0.25f;
    static final float ALPHA_CUT_WATER_BUFFER = 0.05f;
    static final float ALPHA_CUT_SHADOW_MODEL = 0.40f;
    static final float ALPHA_CUT_DEFERRED = 0.01f;

    /**
     * On the Android fast path the terrain window is snapped outward to multiples of 16 tiles.
     * Small camera moves inside a 16-tile cell therefore keep the same window and queue no
     * rebuild. The water-priority window uses the same alignment.
     */
    private static final int ANDROID_TERRAIN_CHUNK_SIZE = 16;
    private static final int ANDROID_TERRAIN_MARGIN_TILES = 0;
    /**
     * Close-roof removal decides roof alpha once per 8×8 tile chunk rather than once per tile.
     * ROOF_CUT_ALPHA is the alpha roofTileAlpha returns for a cut roof tile.
     */
    private static final int ROOF_CHUNK_SIZE = 8;
    private static final float ROOF_CUT_ALPHA = 0.0f;

    /**
     * NEAR is the near-plane distance and FOCAL the focal length in pixels that buildProjection
     * uses. The on-screen offset of a point is FOCAL·x/z pixels from the centre.
     */
    private static final float NEAR = 50f, FOCAL = 1024f;
    /**
     * Added to every atlas id set, so the atlas holds this texture even when no floor or model in
     * view uses it.
     */
    private static final int WATER_RIPPLE_TEXTURE_ID = 826;

    /**
     * Running sum of frame delta times, in seconds. It is advanced once per renderFrame and fed to
     * the material and lighting uniforms as scene time.
     */
    static float sceneTimeSeconds;

    /**
     * shader draws the scene, translucent and water passes; shadowShader writes the shadow cascade
     * depths. Both are created lazily on first use.
     */
    private static GameRenderShader shader;
    private static GameRenderShader shadowShader;
    private static Mesh mesh;
    private static Mesh translucentMesh;
    private static Mesh waterPriorityMesh;
    private static Mesh waterPriorityTranslucentMesh;
    private static Mesh objectMesh;
    private static Mesh entityMesh;
    /**
     * Vertex counts of the data currently uploaded to each mesh. A mesh may hold more stale
     * vertices beyond its count, because draws pass exactly these counts.
     */
    private static int lastVertexCount;
    private static int lastTranslucentVertexCount;
    private static int waterPriorityVertexCount;
    private static int waterPriorityTranslucentVertexCount;
    private static int objectVertexCount;
    private static int entityVertexCount;
    /**
     * Vertex capacity of each mesh. The ensure* methods grow a mesh when a count exceeds its
     * capacity and never shrink it.
     */
    private static int meshCapVerts;
    private static int translucentMeshCapVerts;
    private static int waterPriorityMeshCapVerts;
    private static int waterPriorityTranslucentMeshCapVerts;
    private static int objectMeshCap;
    private static int entityMeshCap;
    /**
     * Inputs of the last water-priority build. ensureWaterPriorityTerrain rebuilds when any of
     * them differs from the current frame's value. The -1 and Long.MIN_VALUE starting values,
     * together with a null waterPriorityWc, force the first rebuild.
     */
    private static WorldController waterPriorityWc;
    private static int waterPriorityPlaneLo = -1;
    private static int waterPriorityPlaneHi = -1;
    private static int waterPriorityStartX = -1;
    private static int waterPriorityEndX = -1;
    private static int waterPriorityStartY = -1;
    private static int waterPriorityEndY = -1;
    private static int waterPriorityQuality = -1;
    private static long waterPriorityRoofKey = Long.MIN_VALUE;
    /**
     * Set after the first shadow-shader compile failure, so the compile log is printed once rather
     * than every frame.
     */
    private static boolean shadowCompileFailedLogged;

    // geometry published by the publish* methods, uploaded in renderFrame
    private static volatile float[] objectVertsPublished;
    private static volatile float[] entityVertsPublished;
    private static volatile int[] objectTexIdsPublished = new int[0];
    private static volatile int[] entityTexIdsPublished = new int[0];
    /**
     * Floor texture ids of the current or pending terrain build. renderFrame replaces it when it
     * queues a build, before that build finishes, so the atlas already holds the new floor
     * textures when the mesh arrives. It is also part of the water-priority atlas set.
     */
    private static int[] builtFloorIds = new int[0];
    /**
     * Result of this frame's floor-blend upload. enableFloorBlend checks it before binding the
     * blend for a terrain draw.
     */
    private static boolean floorBlendReady;

    /**
     * Collects texture ids while models are appended. Each object or entity build replaces it with
     * a fresh set, and the publish method reads it right after its own build.
     */
    private static IntSet currentTexIdSink = new IntSet();
    /**
     * The atlas is rebuilt on the render thread before a terrain build is queued. The background
     * build is handed the atlas whose ids already cover the floors it will emit.
     */
    private static final TerrainAtlas atlas = new TerrainAtlas();
    private static final TerrainFloorBlend floorBlend = new TerrainFloorBlend();
    /** Shared terrain texture atlas. */
    public static TerrainAtlas sharedAtlas() {
        return atlas;
    }
    /**
     * proj holds the combined projection·rotation·translation. ident is passed as the model and
     * view matrices, because proj already contains the whole camera transform.
     */
    private static final Matrix4 proj = new Matrix4(), ident = new Matrix4();
    /**
     * Reusable buffers that ShadowMap.sunPoint fills with the sun position. SCENE_SUN serves
     * lighting and SHADOW_SUN serves shadow uniforms, so no array is allocated per frame.
     */
    private static final float[] SCENE_SUN = new float[3];
    private static final float[] SHADOW_SUN = new float[3];
    /**
     * These hold up to four cascades. configureScenePass writes slot ci for each cascade that
     * ShadowMap reports.
     */
    private static final Matrix4[] SHADOW_VPS = new Matrix4[4];
    private static final int[] SHADOW_UNITS = new int[4];

    /** Scratch matrices reused by buildProjection. */
    private static final Matrix4 pMat = new Matrix4();
    private static final Matrix4 rMat = new Matrix4();
    private static final Matrix4 tMat = new Matrix4();
    /**
     * Reused light list. bindSceneLighting rebuilds it each scene pass from either the sun alone
     * or the sun plus the enabled dynamic lights.
     */
    private static final LightSet sceneLights = new LightSet();
    // rebuild triggers
    private static volatile boolean dirty = true;
    /** Object publisher stabilisation state. */
    private static int objStableFrames, objLastLen = -1, objTotalRebuilds;
    /**
     * World and plane range that the object publisher's counters refer to. A change in any of them
     * restarts the stabilisation count in publishObjectGeometry.
     */
    private static int lastObjectPlane = -1;
    private static int lastObjectPlaneLo = -1;
    private static WorldController lastObjectWc;
    /**
     * UIDs of objects already emitted in the current object rebuild. Cleared at
     * the top of each buildObjectVerts so duplicates within one build are
     * skipped.
     */
    private static final HashSet<Long> seenUids = new HashSet<>();
    /** UIDs of entities already emitted in the current entity rebuild. */
    private static final HashSet<Long> entitySeenUids = new HashSet<>();
    /**
     * Parameters of the terrain mesh currently installed. renderFrame compares them with the
     * current frame's values to decide whether a rebuild is needed. They change only in
     * installTerrainBuild.
     */
    private static int builtPlaneLo = -1, builtPlaneHi = -1;
    private static int builtStartX = -1, builtEndX = -1, builtStartY = -1, builtEndY = -1;
    private static long builtRoofKey = Long.MIN_VALUE;
    private static WorldController builtWc;

    // diagnostics
    private static int tick;
    /**
     * Counters that gate diagnostic printing to the first three ticks and every 50th tick after
     * that, up to 40 printed frames in total.
     */
    private static int diagFrames;
    private static boolean compileFailedLogged;

    /**
     * One daemon worker, so terrain builds run one at a time in submission order and never keep
     * the JVM alive on exit.
     */
    private static final ExecutorService TERRAIN_BUILD_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable, "obmedex-terrain-build");
                t.setDaemon(true);
                return t;
            });
    /**
     * The future for the in-flight or finished terrain build and the key it was queued with. Both
     * are cleared together whenever the future is cancelled or drained.
     */
    private static Future<TerrainBuildResult> terrainBuildFuture;
    private static long terrainBuildFutureKey = Long.MIN_VALUE;
    /**
     * Bumped on every queue and every cancel. A running build compares its captured value with
     * this counter and stops early once they differ, even if interruption is missed.
     */
    private static final AtomicLong TERRAIN_BUILD_GENERATION = new AtomicLong();
    /**
     * Timestamp of the last throttled slow-frame log line. It limits logs of slow frames without a
     * rebuild to one per 750 ms.
     */
    private static long lastSlowTerrainProfileMs;

    /**
     * The windowed terrain path applies only to the Android app outside the login screen.
     * Otherwise the whole map is built in one window.
     */
    private static boolean androidTerrainFastPath() {
        return GraphicsDisplay.isAndroidApp() && !Client.isLoginScreen;
    }

    /**
     * A ground decoration is published only if it has a model. In low-memory mode, removable
     * decorations are also dropped.
     */
    private static boolean shouldPublishGroundDecoration(GroundDecoration decoration) {
        return decoration != null && decoration.decor != null
                && !(ObjectManager.lowMem && decoration.removable);
    }

    /**
     * With a null world or off the fast path, the window spans 0 to Integer.MAX_VALUE on both
     * axes. This constant window never differs from the built one, so the window alone never
     * triggers a rebuild.
     */
    private static TerrainWindow terrainWindow(WorldController wc, boolean androidFastPath) {
        if (androidFastPath && wc != null) {
            int margin = ANDROID_TERRAIN_MARGIN_TILES;
            // Starts are clamped to 0 and rounded down, and ends are rounded up. With a draw range
            // of 37..70 on X, the window becomes 32..80.
            int startX = alignDown(Math.max(0, wc.getDrawStartX() - margin), ANDROID_TERRAIN_CHUNK_SIZE);
            int startY = alignDown(Math.max(0, wc.getDrawStartY() - margin), ANDROID_TERRAIN_CHUNK_SIZE);
            int endX = alignUp(wc.getDrawEndX() + margin, ANDROID_TERRAIN_CHUNK_SIZE);
            int endY = alignUp(wc.getDrawEndY() + margin, ANDROID_TERRAIN_CHUNK_SIZE);
            return new TerrainWindow(startX, endX, startY, endY);
        }
        return new TerrainWindow(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    /**
     * Rounds down to a multiple of alignment. For example, alignDown(37, 16) = 37 − 5 = 32.
     * Callers pass non-negative values, so % does not go negative.
     */
    private static int alignDown(int value, int alignment) {
        return value - (value % alignment);
    }

    /**
     * Rounds up to a multiple of alignment. alignUp(37, 16) = (52 / 16)·16 = 48, and a value
     * already aligned is unchanged: alignUp(48, 16) = 48.
     */
    private static int alignUp(int value, int alignment) {
        return ((value + alignment - 1) / alignment) * alignment;
    }

    /**
     * Limits a plane index to 0..3. A value of −1, as from a drawing end height of 0, becomes
     * plane 0.
     */
    private static int clampPlane(int plane) {
        if (plane < 0) return 0;
        if (plane > 3) return 3;
        return plane;
    }

    /**
     * Multiply-by-31 hash over the planes and every roof-visibility flag that roofTileAlpha reads.
     * Any change to these settings gives a new key and so queues a terrain rebuild.
     */
    private static long roofGeometryKey(int activePlane, int playerPlane) {
        long h = 17L;
        h = h * 31L + activePlane;
        h = h * 31L + playerPlane;
        h = h * 31L + (Client.roofsOff ? 1 : 0);
        h = h * 31L + (Client.removeCloseRoofsOnly ? 1 : 0);
        h = h * 31L + (Client.forceOneHeightOnly ? 1 : 0);
        h = h * 31L + (Client.forceLowerHeightOnly ? 1 : 0);
        h = h * 31L + (Client.isLoginScreen ? 1 : 0);
        return h;
    }

    /**
     * The live render zoom is used when positive, and the target zoom otherwise.
     */
    private static int cameraRoofZoom() {
        return Client.cameraRenderZoom > 0 ? Client.cameraRenderZoom : Client.cameraZoom;
    }

    public static float roofCutAlphaTarget() {
        return ROOF_CUT_ALPHA;
    }

    /**
     * Because zoom is left out, a zoom change alters the close-roof radius in roofTileAlpha only
     * once a build is queued for another reason. The roof cut tile is in the key only while
     * close-roof removal is on.
     */
    private static long terrainVisibilityKey(int activePlane, int playerPlane, int cameraZoom) {
        // Camera zoom intentionally does not invalidate terrain geometry.
        long h = roofGeometryKey(activePlane, playerPlane);
        // The cut tile moves with the player and camera. It is hashed only in close-roof mode, so
        // outside that mode tile movement does not rebuild the terrain.
        if (Client.removeCloseRoofsOnly) {
            h = h * 31L + Client.roofCutTileX;
            h = h * 31L + Client.roofCutTileY;
        }
        return h;
    }

    /**
     * The settings are read once, on the calling render thread, into final locals that the
     * returned lambda captures. The background build then sees one consistent snapshot rather than
     * reading Client fields that may change during the build.
     */
    private static TerrainMeshBuilder.TileAlpha roofTileAlpha(int activePlane, int playerPlane, int cameraZoom) {
        final int cutX = Client.roofCutTileX;
        final int cutY = Client.roofCutTileY;
        final boolean loginScreen = Client.isLoginScreen;
        final boolean roofsOff = Client.roofsOff && !loginScreen;
        final boolean closeOnly = Client.removeCloseRoofsOnly;
        final boolean forceOneHeight = Client.forceOneHeightOnly && !loginScreen;
        final boolean forceLowerHeight = Client.forceLowerHeightOnly && !loginScreen;

        // The close-roof radius grows slowly with zoom. Zoom 600 gives round(24 + 1.2) = 25 tiles,
        // so radiusSq = 625.
        final int radiusTiles = Math.round(24f + cameraZoom * 0.002f);
        final int radiusSq = radiusTiles * radiusTiles;
        return (ground, tileX, tileY) -> {
            int plane = ground.clipHeight;
            // The checks run in a fixed order, and the first match decides the alpha. The two
            // force-height modes hide tiles relative to the player plane. roofsOff hides tiles
            // above the active plane. Tiles at or below the active plane stay opaque.
            if (forceOneHeight && plane != playerPlane) return 0.0f;
            if (forceLowerHeight && plane > playerPlane) return 0.0f;
            boolean aboveActivePlane = plane > activePlane;
            if (roofsOff && aboveActivePlane) return 0.0f;
            // A negative cut tile means there is no cut position. In that case, and on the login
            // screen, roofs above the active plane stay fully visible.
            if (loginScreen || !aboveActivePlane || cutX < 0 || cutY < 0) return 1.0f;
            // Without close-only mode, every roof above the active plane gets the cut alpha,
            // whatever its distance.
            if (!closeOnly) return roofCutAlphaTarget();

            // Chunk centers keep each alpha decision stable across an eight-tile chunk.
            int chunkCenterX = (tileX / ROOF_CHUNK_SIZE) * ROOF_CHUNK_SIZE + ROOF_CHUNK_SIZE / 2;
            int chunkCenterY = (tileY / ROOF_CHUNK_SIZE) * ROOF_CHUNK_SIZE + ROOF_CHUNK_SIZE / 2;
            // Tile (19, 3) maps to chunk centre (20, 4). With the cut tile at (10, 4), dx = 10 and
            // dy = 0, so 100 < 625 and the roof is cut.
            int dx = chunkCenterX - cutX;
            int dy = chunkCenterY - cutY;
            return (dx * dx + dy * dy) >= radiusSq ? 1.0f : roofCutAlphaTarget();
        };
    }

    /**
     * Merges the id arrays, skipping null ones, and returns the distinct ids in ascending order.
     * For example, {3, 7}, null and {7, 826} give {3, 7, 826}, so needsRebuild always sees the
     * same order for the same set.
     */
    private static int[] unionIds(int[]... arrays) {
        IntSet set = new IntSet();
        for (int[] a : arrays) {
            if (a == null) continue;
            for (int id : a) set.add(id);
        }
        int[] out = set.iterator().toArray().toArray();
        Arrays.sort(out);
        return out;
    }

    /**
     * An empty set returns a new zero-length array. Otherwise the ids come back sorted like
     * unionIds.
     */
    private static int[] texIdsToArray(IntSet set) {
        if (set.size == 0) return new int[0];
        int[] out = set.iterator().toArray().toArray();
        Arrays.sort(out);
        return out;
    }

    private TerrainRenderer() {
    }

    /**
     * Forces a terrain rebuild on the next renderFrame and makes any running build discard its
     * work through the generation bump. Resetting the object publisher counters lets objects
     * republish after publishing had stopped as stable.
     */
    public static void markDirty() {
        dirty = true;
        cancelTerrainBuild("dirty", Long.MIN_VALUE);
        // Reset the object publisher and the water-priority terrain so both
        // rebuild on their next use.
        lastObjectWc = null;
        lastObjectPlane = -1;
        lastObjectPlaneLo = -1;
        objStableFrames = 0;
        objLastLen = -1;
        objTotalRebuilds = 0;
        waterPriorityWc = null;
        waterPriorityVertexCount = 0;
        waterPriorityTranslucentVertexCount = 0;
    }

    /**
     * Converts nanoseconds to fractional milliseconds for the log lines; 2,500,000 ns gives 2.5.
     */
    private static double ms(long nanos) {
        return nanos / 1_000_000.0;
    }

    /**
     * Polled by the builder. The build counts as cancelled once future.cancel(true) interrupts the
     * worker or once another queue or cancel has moved the generation past this build's own value.
     */
    private static boolean terrainBuildCancelled(long generation) {
        return Thread.currentThread().isInterrupted()
                || TERRAIN_BUILD_GENERATION.get() != generation;
    }

    private static void cancelTerrainBuild(String reason, long newKey) {
        // The generation is bumped before the future is touched, so a build that has already
        // passed its interrupt check still sees that it is out of date.
        TERRAIN_BUILD_GENERATION.incrementAndGet();
        Future<TerrainBuildResult> future = terrainBuildFuture;
        long oldKey = terrainBuildFutureKey;
        // The fields are cleared even when the future has already finished. A finished but
        // undrained result is then dropped, never installed.
        terrainBuildFuture = null;
        terrainBuildFutureKey = Long.MIN_VALUE;
        // A cancel message is logged only when a build was still running.
        if (future != null && !future.isDone()) {
            boolean requested = future.cancel(true);
            System.out.println("[TerrainBuildAsync] cancel reason=" + reason
                    + " oldKey=" + oldKey
                    + " newKey=" + newKey
                    + " requested=" + requested);
        }
    }

    /**
     * A frame counts as slow at 40 ms or more. Rebuild frames are always logged. Slow frames
     * without a rebuild are logged at most once per 750 ms. renderFrame also passes rebuild = true
     * for frames of 100 ms or more, so those bypass the throttle.
     */
    private static boolean shouldLogSlowTerrain(long totalNanos, boolean rebuild) {
        boolean slow = totalNanos >= 40_000_000L;
        if (!slow && !rebuild) return false;
        long now = System.currentTimeMillis();
        if (!rebuild && now - lastSlowTerrainProfileMs < 750L) return false;
        lastSlowTerrainProfileMs = now;
        return true;
    }

    /**
     * Builds a comma list of which compared inputs differ from the installed build. For example, a
     * dirty flag plus a plane change gives "dirty,planes". With no differences it returns "none".
     */
    private static String terrainRebuildReason(boolean dirtyNow, int planeLo, int planeHi,
                                               TerrainWindow window, long roofKey, WorldController wc) {
        StringBuilder reason = new StringBuilder(64);
        if (dirtyNow) reason.append("dirty,");
        if (planeHi != builtPlaneHi || planeLo != builtPlaneLo) reason.append("planes,");
        if (window.startX != builtStartX || window.endX != builtEndX
                || window.startY != builtStartY || window.endY != builtEndY) reason.append("window,");
        if (roofKey != builtRoofKey) reason.append("roof,");
        if (wc != builtWc) reason.append("world,");
        if (mesh == null) reason.append("mesh,");
        if (reason.length() == 0) return "none";
        // Drops the trailing comma left by the last append.
        reason.setLength(reason.length() - 1);
        return reason.toString();
    }

    /**
     * Xor-then-multiply hash over every input that shapes a terrain build. It is the tag that ties
     * a queued build to the frame state it was meant for.
     */
    private static long terrainBuildKey(WorldController wc, int planeLo, int planeHi,
                                        TerrainWindow window, long roofKey) {
        long h = -0x340d631b7bdddcdbL;
        // The world is hashed by identity, so a new WorldController instance gives a new key even
        // when its contents match.
        h = (h ^ System.identityHashCode(wc)) * 0x100000001b3L;
        h = (h ^ planeLo) * 0x100000001b3L;
        h = (h ^ planeHi) * 0x100000001b3L;
        h = (h ^ window.startX) * 0x100000001b3L;
        h = (h ^ window.endX) * 0x100000001b3L;
        h = (h ^ window.startY) * 0x100000001b3L;
        h = (h ^ window.endY) * 0x100000001b3L;
        h = (h ^ roofKey) * 0x100000001b3L;
        // Water reflection quality is part of the key but not of the rebuild comparison. A change
        // in quality makes a pending result stale, but on its own does not queue a build.
        h = (h ^ Client.waterReflectionQuality) * 0x100000001b3L;
        return h;
    }

    /**
     * True only while a build with exactly this key is still running. A finished future, or one
     * with another key, does not count.
     */
    private static boolean terrainBuildPending(long key) {
        Future<TerrainBuildResult> future = terrainBuildFuture;
        return future != null && !future.isDone() && terrainBuildFutureKey == key;
    }

    private static void queueTerrainBuild(long key, WorldController wc, int planeLo, int planeHi,
                                          TerrainWindow window, long roofKey,
                                          int activePlane, int playerPlane, int cameraZoom,
                                          int[] floorIds, int atlasIdCount, String reason) {
        // A running build with the same key is left alone, so repeated frames with unchanged state
        // queue nothing. A build with a different key is cancelled first.
        Future<TerrainBuildResult> existing = terrainBuildFuture;
        if (existing != null && !existing.isDone()) {
            if (terrainBuildFutureKey == key) return;
            cancelTerrainBuild("superseded", key);
        }
        // The roof alpha lambda is created here on the render thread, so its Client snapshot
        // matches the frame that computed the key.
        final TerrainMeshBuilder.TileAlpha roofAlpha =
                roofTileAlpha(activePlane, playerPlane, cameraZoom);
        final long queuedAtNanos = System.nanoTime();
        // This build's own generation. A later queue or cancel moves the counter on, and cancelled
        // then returns true inside the task.
        final long generation = TERRAIN_BUILD_GENERATION.incrementAndGet();
        terrainBuildFutureKey = key;
        // Everything the task reads comes from effectively final parameters and locals captured at
        // queue time, apart from the shared atlas.
        terrainBuildFuture = TERRAIN_BUILD_EXECUTOR.submit(() -> {
            // Passed into buildPlanes so the builder can stop partway through a long build.
            final BooleanSupplier cancelled = () -> terrainBuildCancelled(generation);
            long phaseStartedNanos = System.nanoTime();
            float[] opaqueVerts = TerrainMeshBuilder.buildPlanes(wc, planeLo, planeHi, atlas, roofAlpha, false,
                    window.startX, window.endX, window.startY, window.endY, cancelled);
            long buildOpaqueNanos = System.nanoTime() - phaseStartedNanos;
            // When cancelled after the opaque phase, the translucent phase is skipped and a result
            // flagged cancelled is returned. Its null translucent array becomes empty in the
            // constructor.
            if (cancelled.getAsBoolean()) {
                return new TerrainBuildResult(key, wc, planeLo, planeHi,
                        window.startX, window.endX, window.startY, window.endY, roofKey,
                        floorIds, atlasIdCount, reason, queuedAtNanos, buildOpaqueNanos, 0L,
                        opaqueVerts, null, true);
            }
            phaseStartedNanos = System.nanoTime();
            float[] translucentVerts = TerrainMeshBuilder.buildPlanes(wc, planeLo, planeHi, atlas, roofAlpha, true,
                    window.startX, window.endX, window.startY, window.endY, cancelled);
            long buildTranslucentNanos = System.nanoTime() - phaseStartedNanos;
            // The cancel state is checked again after the translucent phase. A cancel that arrived
            // during that phase still marks the result, and drain then ignores it.
            boolean wasCancelled = cancelled.getAsBoolean();
            return new TerrainBuildResult(key, wc, planeLo, planeHi,
                    window.startX, window.endX, window.startY, window.endY, roofKey,
                    floorIds, atlasIdCount, reason, queuedAtNanos, buildOpaqueNanos, buildTranslucentNanos,
                    opaqueVerts, translucentVerts, wasCancelled);
        });
        System.out.println("[TerrainBuildAsync] queued reason=" + reason
                + " planes=" + planeLo + ".." + planeHi
                + " window=" + window.startX + ".." + window.endX + "," + window.startY + ".." + window.endY
                + " texIds=" + atlasIdCount
                + " generation=" + generation);
    }

    /**
     * Takes in a finished build, if any, and returns the upload time in nanoseconds. It returns 0
     * when nothing is ready or the result is rejected. While a build is still running it returns
     * at once and the old mesh keeps drawing.
     */
    private static long drainCompletedTerrainBuild(long wantedKey) {
        Future<TerrainBuildResult> future = terrainBuildFuture;
        if (future == null || !future.isDone()) return 0L;
        // The future is taken off the fields before get, so each result is examined at most once.
        terrainBuildFuture = null;
        terrainBuildFutureKey = Long.MIN_VALUE;
        TerrainBuildResult result;
        try {
            result = future.get();
        } catch (CancellationException ex) {
            // Cancelled futures, interruption and exceptions thrown inside the build all leave the
            // installed mesh as it is. Because the built fields stay unchanged, the same frame's
            // rebuild check queues a new build.
            return 0L;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared by throwing.
            Thread.currentThread().interrupt();
            return 0L;
        } catch (ExecutionException ex) {
            System.err.println("[TerrainBuildAsync] failed: " + ex.getCause());
            return 0L;
        }
        // A cancelled result may hold only opaque vertices, so installing it would pair new
        // terrain with missing roofs. It is discarded.
        if (result.cancelled) {
            System.out.println(String.format(Locale.US,
                    "[TerrainBuildAsync] cancelled result ignored reason=%s buildOpaque=%.1fms buildTrans=%.1fms wait=%.1fms planes=%d..%d window=%d..%d,%d..%d texIds=%d",
                    result.reason,
                    ms(result.buildOpaqueNanos),
                    ms(result.buildTranslucentNanos),
                    ms(System.nanoTime() - result.queuedAtNanos),
                    result.planeLo, result.planeHi,
                    result.startX, result.endX, result.startY, result.endY,
                    result.atlasIdCount));
            return 0L;
        }
        // The state moved on while the build ran. The built fields stay old, so renderFrame sees a
        // rebuild is needed and queues one for the current key.
        if (result.key != wantedKey) {
            System.out.println("[TerrainBuildAsync] stale result ignored reason=" + result.reason
                    + " planes=" + result.planeLo + ".." + result.planeHi
                    + " window=" + result.startX + ".." + result.endX + "," + result.startY + ".." + result.endY);
            return 0L;
        }

        // The mesh upload happens here on the render thread, because GL calls cannot run on the
        // builder thread.
        long uploadStarted = System.nanoTime();
        installTerrainBuild(result);
        long uploadNanos = System.nanoTime() - uploadStarted;
        // Each vertex is 15 floats (3 position, 4 colour, 3 normal, 3 texture, 2 info), so 45,000
        // floats are 3,000 vertices.
        int vertexCount = result.opaqueVerts.length / 15;
        int roofVertexCount = result.translucentVerts.length / 15;
        System.out.println(String.format(Locale.US,
                "[TerrainBuildAsync] applied reason=%s buildOpaque=%.1fms buildTrans=%.1fms wait=%.1fms upload=%.1fms verts=%d roofVerts=%d planes=%d..%d window=%d..%d,%d..%d texIds=%d",
                result.reason,
                ms(result.buildOpaqueNanos),
                ms(result.buildTranslucentNanos),
                ms(System.nanoTime() - result.queuedAtNanos),
                ms(uploadNanos),
                vertexCount,
                roofVertexCount,
                result.planeLo, result.planeHi,
                result.startX, result.endX, result.startY, result.endY,
                result.atlasIdCount));
        return uploadNanos;
    }

    /**
     * Uploads both vertex arrays and records the build's inputs as the installed state. It must
     * run on the GL thread.
     */
    private static void installTerrainBuild(TerrainBuildResult result) {
        int vCount = result.opaqueVerts.length / 15;
        int tCount = result.translucentVerts.length / 15;
        // An empty array leaves the mesh untouched, but the count below becomes 0, so the old
        // contents are no longer drawn.
        if (vCount > 0) {
            ensureMesh(vCount);
            mesh.setVertices(result.opaqueVerts, 0, result.opaqueVerts.length);
        }
        lastVertexCount = vCount;
        if (tCount > 0) {
            ensureTranslucentMesh(tCount);
            translucentMesh.setVertices(result.translucentVerts, 0, result.translucentVerts.length);
        }
        lastTranslucentVertexCount = tCount;
        // Copying these fields is what stops later frames from rebuilding. Any mismatch left here
        // would queue a new build every frame.
        builtFloorIds = result.floorIds;
        builtPlaneLo = result.planeLo;
        builtPlaneHi = result.planeHi;
        builtStartX = result.startX;
        builtEndX = result.endX;
        builtStartY = result.startY;
        builtEndY = result.endY;
        builtRoofKey = result.roofKey;
        builtWc = result.wc;
        // Only a current, uncancelled result reaches this point. markDirty clears the future, so a
        // build from before the last markDirty never clears the flag.
        dirty = false;
    }

    /**
     * Per-frame order: compile the shader, compute the wanted terrain state and key, take in a
     * finished build, queue a new build if the state differs, refresh the atlas and floor blend,
     * upload published object and entity vertices, render shadow cascades, then draw the opaque
     * scene. Translucent terrain is drawn later by renderTranslucentPass.
     */
    public static void renderFrame(Client c) {
        if (c == null || !GraphicsDisplay.glTerrain) return;
        long frameStarted = System.nanoTime();
        long profileShader = 0L;
        long profileCollectTex = 0L;
        long profileAtlas = 0L;
        long profileFloorBlend = 0L;
        long profileBuildOpaque = 0L;
        long profileBuildTranslucent = 0L;
        long profileMeshUpload = 0L;
        long profileDynamicUpload = 0L;
        long profileProjection = 0L;
        long profileShadow = 0L;
        long profileDraw = 0L;
        int profileShadowDraws = 0;
        String profileRebuildReason = "none";
        // Time advances before the world check, so material animation keeps running even on frames
        // that return early.
        sceneTimeSeconds += Gdx.graphics.getDeltaTime();
        WorldController wc = Client.worldController;
        if (wc == null) return;

        // Prints diagnostics on ticks 1–3 and every 50th tick after that, for 40 printed frames in
        // total.
        boolean diag = diagFrames < 40 && (++tick <= 3 || tick % 50 == 0);
        if (diag) diagFrames++;

        long shaderStarted = System.nanoTime();
        if (shader == null) shader = new GameRenderShader();
        // A failed compile skips the whole frame, and the log is printed only once.
        if (!shader.ensureCompiled()) {
            if (!compileFailedLogged) {
                compileFailedLogged = true;
                System.err.println("[TerrainRenderer] game_render compile failed: " + shader.getCompileLog());
            }
            return;
        }
        profileShader += System.nanoTime() - shaderStarted;

        boolean androidFastPath = androidTerrainFastPath();
        int activePlane = clampPlane(WorldController.getHeightLevel());
        int playerPlane = clampPlane(Client.plane);
        int planeLo = clampPlane(wc.getDrawingStartHeight());
        // The drawing end height is exclusive. Heights 0..4 give planes 0..3, and an end of 0
        // gives clampPlane(−1) = 0, so planeHi never falls below planeLo.
        int planeHi = Math.max(planeLo, clampPlane(wc.getDrawingEndHeight() - 1));
        TerrainWindow window = terrainWindow(wc, androidFastPath);
        int cameraZoom = cameraRoofZoom();
        long roofKey = terrainVisibilityKey(activePlane, playerPlane, cameraZoom);
        long wantedTerrainKey = terrainBuildKey(wc, planeLo, planeHi, window, roofKey);

        // The drain runs before the rebuild check. A build that finished since last frame updates
        // the built fields first and so suppresses a needless rebuild.
        profileMeshUpload += drainCompletedTerrainBuild(wantedTerrainKey);

        boolean dirtyBeforeRebuild = dirty;
        // A non-zero count without its mesh forces a rebuild, so the counts and meshes cannot
        // drift apart.
        boolean meshMissing = (mesh == null && lastVertexCount > 0)
                || (translucentMesh == null && lastTranslucentVertexCount > 0);
        boolean rebuild = dirty
                || planeHi != builtPlaneHi || planeLo != builtPlaneLo
                || window.startX != builtStartX || window.endX != builtEndX
                || window.startY != builtStartY || window.endY != builtEndY
                || roofKey != builtRoofKey || wc != builtWc
                || meshMissing;
        // A build already running for this exact key is left to finish rather than queued again.
        // Texture ids are not recollected for it.
        boolean terrainBuildInFlight = terrainBuildPending(wantedTerrainKey);
        boolean profileRebuild = rebuild;
        if (rebuild) {
            profileRebuildReason = terrainRebuildReason(dirtyBeforeRebuild, planeLo, planeHi, window, roofKey, wc);
            if (terrainBuildInFlight) profileRebuildReason += ",pending";
        }

        int[] floorIds = builtFloorIds;
        // Floor ids are collected on the render thread only when a new build will be queued. On
        // other frames the installed or pending ids are reused.
        if (rebuild && !terrainBuildInFlight) {
            long phaseStarted = System.nanoTime();
            floorIds = TerrainMeshBuilder.collectTextureIds(wc, planeLo, planeHi,
                    window.startX, window.endX, window.startY, window.endY);
            builtFloorIds = floorIds;
            profileCollectTex += System.nanoTime() - phaseStarted;
        }

        // The atlas covers floors, published object and entity textures, and the ripple texture.
        // Because unionIds sorts them, the same set compares equal across frames.
        int[] atlasIds = unionIds(floorIds, objectTexIdsPublished, entityTexIdsPublished,
                new int[]{WATER_RIPPLE_TEXTURE_ID});
        int profileAtlasIds = atlasIds.length;
        long phaseStarted = System.nanoTime();
        if (atlas.needsRebuild(atlasIds)) atlas.build(atlasIds);
        profileAtlas += System.nanoTime() - phaseStarted;
        phaseStarted = System.nanoTime();
        // The floor blend uses the player plane limited to the drawn range. For example, planes
        // 0..1 with the player on plane 3 use plane 1.
        floorBlendReady = uploadFloorBlend(wc,
                Math.max(planeLo, Math.min(playerPlane, planeHi)), window, atlas);
        profileFloorBlend += System.nanoTime() - phaseStarted;

        if (rebuild && !terrainBuildInFlight) {
            if (diag) {
                System.out.println("[TerrainRenderer] build queued: planes=" + planeLo + ".." + planeHi
                        + " window=" + window.startX + ".." + window.endX + "," + window.startY + ".." + window.endY
                        + " androidFast=" + androidFastPath
                        + " previousVerts=" + lastVertexCount
                        + " previousRoofVerts=" + lastTranslucentVertexCount
                        + " texIds=" + atlasIds.length
                        + " atlasBuilt=" + atlas.isBuilt()
                        + " groundArray=" + (wc.groundArray != null)
                        + " pixelHeight=" + (wc.pixelHeightGroundArray != null)
                        + " hsl2rgb=" + (Rasterizer.hsl2rgb != null));
                System.out.println("[RoofCut] cutPlane=" + activePlane
                        + " playerPlane=" + playerPlane
                        + " roofCutTile=(" + Client.roofCutTileX + "," + Client.roofCutTileY + ")"
                        + " camTile=(" + Client.roofCutCameraTileX + "," + Client.roofCutCameraTileY + ")"
                        + " playerTile=(" + Client.roofCutPlayerTileX + "," + Client.roofCutPlayerTileY + ")"
                        + " roofsOff=" + Client.roofsOff
                        + " closeOnly=" + Client.removeCloseRoofsOnly
                        + " yCurve=" + Client.yCameraCurve
                        + " zoom=" + cameraZoom
                        + " zoomTarget=" + Client.cameraZoom);
            }
            // Queued after the atlas rebuild above, so the atlas handed to the builder already
            // holds every floor id collected for this build.
            queueTerrainBuild(wantedTerrainKey, wc, planeLo, planeHi, window, roofKey,
                    activePlane, playerPlane, cameraZoom, floorIds, atlasIds.length, profileRebuildReason);
        }

        // Nothing has been drawn until the first build is installed. Objects and entities are also
        // skipped on these frames.
        if ((mesh == null || lastVertexCount == 0)
                && (translucentMesh == null || lastTranslucentVertexCount == 0)) return;

        phaseStarted = System.nanoTime();
        // False when the rasterizer's sine tables or screen size are not ready yet. The frame is
        // then skipped.
        if (!buildProjection(proj)) {
            if (diag) System.out.println("[TerrainRenderer] skip: buildProjection false (centerX=" + Rasterizer.centerX
                    + " centerY=" + Rasterizer.centerY + " SINE=" + (Rasterizer.SINE != null) + ")");
            return;
        }
        profileProjection += System.nanoTime() - phaseStarted;

        if (diag) System.out.println("[TerrainRenderer] DRAW terrain=" + lastVertexCount
                + " roofTrans=" + lastTranslucentVertexCount
                + " objects=" + objectVertexCount + " entities=" + entityVertexCount
                + " planes=" + builtPlaneLo + ".." + builtPlaneHi
                + " window=" + builtStartX + ".." + builtEndX + "," + builtStartY + ".." + builtEndY
                + " androidFast=" + androidFastPath
                + " cam=(" + WorldController.camX + "," + WorldController.camCurveZ + "," + WorldController.camY + ")"
                + " yaw=" + (WorldController.camCurveX & 0x7FF) + " pitch=" + (WorldController.camCurveY & 0x7FF)
                + " W=" + (Rasterizer.centerX * 2) + " H=" + (Rasterizer.centerY * 2));

        phaseStarted = System.nanoTime();
        // Each volatile array is read once into a local, so the length and the upload refer to the
        // same array even if a publish swaps it meanwhile.
        float[] ov = objectVertsPublished;
        objectVertexCount = ov == null ? 0 : ov.length / 15;
        if (objectVertexCount > 0) {
            ensureObjectMesh(objectVertexCount);
            objectMesh.setVertices(ov, 0, ov.length);
        }
        float[] ev = entityVertsPublished;
        entityVertexCount = ev == null ? 0 : ev.length / 15;
        if (entityVertexCount > 0) {
            ensureEntityMesh(entityVertexCount);
            entityMesh.setVertices(ev, 0, ev.length);
        }
        profileDynamicUpload += System.nanoTime() - phaseStarted;
        if (diag) System.out.println("[TerrainRenderer] uploaded objects=" + objectVertexCount
                + " entities=" + entityVertexCount);

        phaseStarted = System.nanoTime();
        boolean shadowsReady = false;
        // Shadows are attempted when either shadow setting is on. They are used only if the depth
        // shader compiles and ShadowMap.begin succeeds.
        if (Client.useShadows || Client.shadowSetting > 0) {
            if (shadowShader == null) shadowShader = GameRenderShader.shadowDepthShader();
            if (shadowShader.ensureCompiled()) {
                shadowsReady = ShadowMap.begin();
            } else if (!shadowCompileFailedLogged) {
                shadowCompileFailedLogged = true;
                System.err.println("[TerrainRenderer] shadow compile failed: " + shadowShader.getCompileLog());
            }
        }
        if (shadowsReady) {
            shadowShader.bind();
            shadowShader.setFlatTerrainUniforms();
            int cascades = ShadowMap.cascadeCount();
            // Cascades that ShadowMap reports as not needing a refresh keep last frame's depth,
            // and their draws are skipped.
            for (int ci = 0; ci < cascades; ci++) {
                if (!ShadowMap.shouldRefreshCascade(ci)) continue;
                if (!ShadowMap.beginCascade(ci)) continue;
                // Rebound after beginCascade, and the MVP is set to that cascade's light
                // view-projection.
                shadowShader.bind();
                shadowShader.setMvp(ident, ident, ShadowMap.lightViewProjection(ci));
                bindSceneAtlas(shadowShader, atlas);
                // Terrain casts shadows with no alpha cut. Objects and entities use 0.40 in
                // cascade 0 and 0.50 in the farther cascades, so partly transparent texels stop
                // casting there.
                shadowShader.setFloat("AlphaCutOff", 0.0f);
                if (lastVertexCount > 0) mesh.render(shadowShader.raw(), GL20.GL_TRIANGLES, 0, lastVertexCount);
                shadowShader.setFloat("AlphaCutOff", (ci >= 1 ? 0.1f : 0.0f) + ALPHA_CUT_SHADOW_MODEL);
                if (objectMesh != null && objectVertexCount > 0) {
                    objectMesh.render(shadowShader.raw(), GL20.GL_TRIANGLES, 0, objectVertexCount);
                }
                if (entityMesh != null && entityVertexCount > 0) entityMesh.render(shadowShader.raw(), GL20.GL_TRIANGLES, 0, entityVertexCount);
                // Adds the draw count reported by EmpsWorldRenderer for this cascade to the
                // profile.
                profileShadowDraws += EmpsWorldRenderer.renderShadowDepth(
                        shadowShader, ShadowMap.lightViewProjection(ci), ci);
                ShadowMap.endCascade(ci);
            }
            ShadowMap.end();
            // Restore the scene FBO after the nested shadow passes.
            SceneScaleFbo.reactivateAfterNestedFbo();
        }
        profileShadow += System.nanoTime() - phaseStarted;

        phaseStarted = System.nanoTime();
        // The shadow pass rebound framebuffers and shaders, so the scene shader and its uniforms
        // are fully set up again here.
        shader.bind();
        shader.setMvp(ident, ident, proj);
        configureScenePass(shader, atlas, shadowsReady);
        // LEQUAL lets geometry at an equal depth still pass, and back faces are culled.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        enableEmpsBackFaceCull();
        // The opaque pass draws with blending off. Translucent terrain is drawn later with
        // blending in renderTranslucentPass.
        Gdx.gl.glDisable(GL20.GL_BLEND);

        if (mesh != null && lastVertexCount > 0) {
            // Floor blend is only bound for the terrain mesh.
            boolean floorBlendBound = enableFloorBlend(shader);
            mesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, lastVertexCount);
            if (floorBlendBound) disableFloorBlend(shader);
        }
        // Objects and entities reuse the scene state but are drawn without the floor blend.
        if (objectMesh != null && objectVertexCount > 0) {
            objectMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, objectVertexCount);
        }
        if (entityMesh != null && entityVertexCount > 0) {
            entityMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, entityVertexCount);
        }
        // Depth testing is switched off again, so later 2D drawing is not depth-tested.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        profileDraw += System.nanoTime() - phaseStarted;

        long frameNanos = System.nanoTime() - frameStarted;
        // Frames of 100 ms or more are passed as rebuilds so they bypass the 750 ms log throttle.
        if (shouldLogSlowTerrain(frameNanos, frameNanos >= 100_000_000L || profileRebuild)) {
            System.out.println(String.format(Locale.US,
                    "[TerrainSlow] total=%.1fms rebuild=%s reason=%s | shader=%.1f collectTex=%.1f atlas=%.1f floorBlend=%.1f buildOpaque=%.1f buildTrans=%.1f meshUpload=%.1f dynUpload=%.1f projection=%.1f shadow=%.1f shadowDraws=%d shadowLayers=%s shadowAreaLayers=%s shadowOtherLayers=%s draw=%.1f | verts=%d roofVerts=%d objects=%d entities=%d texIds=%d floorBlend=%s planes=%d..%d window=%d..%d,%d..%d androidFast=%s",
                    ms(frameNanos),
                    profileRebuild,
                    profileRebuildReason,
                    ms(profileShader),
                    ms(profileCollectTex),
                    ms(profileAtlas),
                    ms(profileFloorBlend),
                    ms(profileBuildOpaque),
                    ms(profileBuildTranslucent),
                    ms(profileMeshUpload),
                    ms(profileDynamicUpload),
                    ms(profileProjection),
                    ms(profileShadow),
                    profileShadowDraws,
                    EmpsWorldRenderer.shadowLayerCountsString(),
                    EmpsWorldRenderer.shadowAreaLayerCountsString(),
                    EmpsWorldRenderer.shadowOtherLayerCountsString(),
                    ms(profileDraw),
                    lastVertexCount,
                    lastTranslucentVertexCount,
                    objectVertexCount,
                    entityVertexCount,
                    profileAtlasIds,
                    floorBlendReady,
                    builtPlaneLo,
                    builtPlaneHi,
                    builtStartX,
                    builtEndX,
                    builtStartY,
                    builtEndY,
                    androidFastPath));
        }
    }

    /** Draws the translucent terrain mesh with alpha blending and no depth writes. */
    public static void renderTranslucentPass(Client c) {
        // Returns without drawing until renderFrame has created the shader and installed a
        // translucent mesh.
        if (c == null || !GraphicsDisplay.glTerrain
                || translucentMesh == null || lastTranslucentVertexCount <= 0
                || shader == null) return;
        if (!shader.ensureCompiled()) return;
        if (!buildProjection(proj)) return;

        shader.bind();
        shader.setMvp(ident, ident, proj);
        // Reads the shadow state from ShadowMap instead of the local from renderFrame. The cascade
        // depths rendered earlier this frame are bound again.
        configureScenePass(shader, atlas, shadowsReadyForScenePass());
        // The 0.01 cut discards only near-empty texels, so faded roof edges still blend.
        shader.setFloat("AlphaCutOff", ALPHA_CUT_DEFERRED);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        enableEmpsBackFaceCull();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off, so overlapping translucent faces do not hide each other. The mask
        // is restored right after the draw, because later opaque passes need it.
        Gdx.gl.glDepthMask(false);
        boolean floorBlendBound = enableFloorBlend(shader);
        translucentMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, lastTranslucentVertexCount);
        if (floorBlendBound) disableFloorBlend(shader);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * True when a shadow setting is on and ShadowMap reports usable depth textures. Nothing is
     * rendered here.
     */
    static boolean shadowsReadyForScenePass() {
        return (Client.useShadows || Client.shadowSetting > 0) && ShadowMap.isReady();
    }

    /**
     * Enables back-face culling. Each world pass calls this before drawing.
     */
    public static void enableEmpsBackFaceCull() {
        Gdx.gl.glEnable(GL20.GL_CULL_FACE);
        Gdx.gl.glCullFace(GL20.GL_BACK);
    }


    /** Binds the world atlas to the given texture unit if it has been built. */
    public static void bindWorldAtlas(int unit) {
        // Before the atlas is built, nothing is bound.
        if (atlas.isBuilt()) atlas.bind(unit);
    }

    /** Atlas layer for a texture id. */
    public static int worldAtlasLayerFor(int textureId) {
        return atlas.layerFor(textureId);
    }

    /** Whether the atlas layer for a texture id has been decoded. */
    public static boolean worldAtlasLayerDecoded(int textureId) {
        return atlas.isLayerDecoded(textureId);
    }

    /**
     * Water-pass terrain draw with a clip plane.
     *
     * Draws the water-priority terrain meshes around the camera centre. No
     * framebuffer is bound here; the caller decides where the output goes.
     */
    public static void renderForWaterPass(Matrix4 vp, float cpa, float cpb, float cpc, float cpd) {
        // Uses RenderType 0.
        renderForWaterPass(vp, cpa, cpb, cpc, cpd, 0);
    }

    /** Water pass with an explicit RenderType shader value. */
    public static void renderForWaterPass(Matrix4 vp, float cpa, float cpb, float cpc, float cpd, int waterRenderType) {
        // Needs a compiled shader, so it does nothing before renderFrame has created one. The
        // terrain is built synchronously here when its inputs changed.
        if (shader == null || !shader.ensureCompiled() || vp == null) return;
        if (!ensureWaterPriorityTerrain()) return;
        shader.bind();
        shader.setMvp(ident, ident, vp);
        // Shadows are always off in the water pass.
        configureScenePass(shader, atlas, false);
        shader.setClipPlane(cpa, cpb, cpc, cpd);
        // The given RenderType and the clip plane are reset before returning, so the shared shader
        // leaves this pass unclipped and at type 0.
        shader.setInt("RenderType", waterRenderType);
        shader.setFloat("AlphaCutOff", ALPHA_CUT_WATER_BUFFER);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        enableEmpsBackFaceCull();
        Gdx.gl.glDisable(GL20.GL_BLEND);
        if (waterPriorityMesh != null && waterPriorityVertexCount > 0) {
            boolean floorBlendBound = enableFloorBlend(shader);
            waterPriorityMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, waterPriorityVertexCount);
            if (floorBlendBound) disableFloorBlend(shader);
        }
        // The translucent part is blended without depth writes, as in renderTranslucentPass, and
        // drawn after the opaque part.
        if (waterPriorityTranslucentMesh != null && waterPriorityTranslucentVertexCount > 0) {
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            Gdx.gl.glDepthMask(false);
            boolean floorBlendBound = enableFloorBlend(shader);
            waterPriorityTranslucentMesh.render(shader.raw(), GL20.GL_TRIANGLES, 0, waterPriorityTranslucentVertexCount);
            if (floorBlendBound) disableFloorBlend(shader);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
        shader.setInt("RenderType", 0);
        shader.setClipPlane(0f, 0f, 0f, 0f);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * Builds the water-pass terrain synchronously on the calling thread, in a square window around
     * the camera centre. It returns false when the world is not loaded or both meshes are empty.
     */
    private static boolean ensureWaterPriorityTerrain() {
        WorldController wc = Client.worldController;
        if (wc == null || wc.groundArray == null || wc.pixelHeightGroundArray == null) return false;

        // Quality is clamped to 1..4, then mapped to a radius: 16 tiles for 1–2, 24 for 3, 32 for
        // 4.
        int quality = Math.max(1, Math.min(4, Client.waterReflectionQuality));
        int radiusTiles = waterPriorityRadiusTiles(quality);
        int centerX = WorldController.getCenterX();
        int centerY = WorldController.getCenterY();
        // Centre 100 at quality 3 (radius 24) gives start alignDown(76, 16) = 64 and end
        // alignUp(125, 16) = 128. The +1 makes the end cover the tile at centre+radius.
        int startX = alignDown(Math.max(0, centerX - radiusTiles), ANDROID_TERRAIN_CHUNK_SIZE);
        int startY = alignDown(Math.max(0, centerY - radiusTiles), ANDROID_TERRAIN_CHUNK_SIZE);
        int endX = alignUp(centerX + radiusTiles + 1, ANDROID_TERRAIN_CHUNK_SIZE);
        int endY = alignUp(centerY + radiusTiles + 1, ANDROID_TERRAIN_CHUNK_SIZE);
        int activePlane = clampPlane(WorldController.getHeightLevel());
        int playerPlane = clampPlane(Client.plane);
        int planeLo = clampPlane(wc.getDrawingStartHeight());
        int planeHi = Math.max(planeLo, clampPlane(wc.getDrawingEndHeight() - 1));
        int cameraZoom = cameraRoofZoom();
        long roofKey = terrainVisibilityKey(activePlane, playerPlane, cameraZoom);
        // markDirty clears waterPriorityWc, so any terrain invalidation also rebuilds this mesh on
        // the next water pass.
        boolean rebuild = wc != waterPriorityWc
                || planeLo != waterPriorityPlaneLo || planeHi != waterPriorityPlaneHi
                || startX != waterPriorityStartX || endX != waterPriorityEndX
                || startY != waterPriorityStartY || endY != waterPriorityEndY
                || quality != waterPriorityQuality
                || roofKey != waterPriorityRoofKey
                || waterPriorityMesh == null;
        if (rebuild) {
            int[] waterFloorIds = TerrainMeshBuilder.collectTextureIds(wc, planeLo, planeHi,
                    startX, endX, startY, endY);
            // The main terrain's floor ids are included, so building the water atlas never evicts
            // textures the main mesh uses.
            int[] atlasIds = unionIds(builtFloorIds, waterFloorIds, objectTexIdsPublished,
                    entityTexIdsPublished, new int[]{WATER_RIPPLE_TEXTURE_ID});
            if (atlas.needsRebuild(atlasIds)) atlas.build(atlasIds);
            TerrainMeshBuilder.TileAlpha roofAlpha = roofTileAlpha(activePlane, playerPlane, cameraZoom);
            // The build runs on the calling thread and has no cancel callback.
            float[] opaque = TerrainMeshBuilder.buildPlanes(wc, planeLo, planeHi, atlas, roofAlpha, false,
                    startX, endX, startY, endY);
            float[] translucent = TerrainMeshBuilder.buildPlanes(wc, planeLo, planeHi, atlas, roofAlpha, true,
                    startX, endX, startY, endY);
            // 15 floats per vertex, as in the main terrain.
            waterPriorityVertexCount = opaque.length / 15;
            waterPriorityTranslucentVertexCount = translucent.length / 15;
            if (waterPriorityVertexCount > 0) {
                ensureWaterPriorityMesh(waterPriorityVertexCount);
                waterPriorityMesh.setVertices(opaque, 0, opaque.length);
            }
            if (waterPriorityTranslucentVertexCount > 0) {
                ensureWaterPriorityTranslucentMesh(waterPriorityTranslucentVertexCount);
                waterPriorityTranslucentMesh.setVertices(translucent, 0, translucent.length);
            }
            // The inputs are recorded after upload, so the next call with the same inputs skips
            // the build.
            waterPriorityWc = wc;
            waterPriorityPlaneLo = planeLo;
            waterPriorityPlaneHi = planeHi;
            waterPriorityStartX = startX;
            waterPriorityEndX = endX;
            waterPriorityStartY = startY;
            waterPriorityEndY = endY;
            waterPriorityQuality = quality;
            waterPriorityRoofKey = roofKey;
            System.out.println("[WaterPriorityTerrain] rebuild q=" + quality
                    + " radiusTiles=" + radiusTiles
                    + " window=" + startX + ".." + endX + "," + startY + ".." + endY
                    + " planes=" + planeLo + ".." + planeHi
                    + " verts=" + waterPriorityVertexCount
                    + " roofVerts=" + waterPriorityTranslucentVertexCount
                    + " texIds=" + atlasIds.length);
        }
        // A mesh keeps its old contents when its new count is 0, but draws use the counts, so it
        // is not drawn.
        return waterPriorityVertexCount > 0 || waterPriorityTranslucentVertexCount > 0;
    }

    /**
     * Quality is 1..4 here; 4 gives 32 tiles, 3 gives 24, and 1–2 give 16.
     */
    private static int waterPriorityRadiusTiles(int quality) {
        if (quality >= 4) return 32;
        if (quality >= 3) return 24;
        return 16;
    }

    /**
     * Lets other renderer classes read the installed opaque terrain vertex count.
     */
    static int sceneProbeTerrainVertexCount() {
        return lastVertexCount;
    }

    /**
     * Sets the uniforms shared by the scene, translucent and water passes: flat-terrain values,
     * player position, fog, atlas, lighting, materials and, when ready, shadow cascades.
     */
    static void configureScenePass(GameRenderShader s, TerrainAtlas atlas, boolean shadowsReady) {
        s.setFlatTerrainUniforms();
        // Tile coordinates are scaled by 128 into the units the vertices use. Height is passed as
        // 0.
        s.setPlayer(WorldController.getCenterX() * 128f, 0f,
                WorldController.getCenterY() * 128f);
        // The fog colour is the sky colour split into 0..1 channels. Fog ends at 64 units per
        // view-distance tile, with a floor of 16 tiles. View distance 50 gives an end of 3200 and
        // a start of 1920.
        if (Client.useFog) {
            int sky = Client.getSkyColor();
            float fr = ((sky >> 16) & 0xff) / 255f;
            float fg = ((sky >> 8) & 0xff) / 255f;
            float fb = (sky & 0xff) / 255f;
            float fogEnd = 128f * (Math.max(WorldController.viewDistance, 16) * 0.5f);
            s.setFog(fogEnd * 0.6f, fogEnd, fr, fg, fb);
        }
        bindSceneAtlas(s, atlas);
        bindSceneLighting(s);
        TextureMaterials.bindMaterial(Gdx.gl30);
        s.setMaterialUniforms(sceneTimeSeconds);
        // Both the caller's flag and ShadowMap.isReady must hold before cascade textures are
        // bound.
        if (shadowsReady && ShadowMap.isReady()) {
            int cc = ShadowMap.cascadeCount();
            for (int ci = 0; ci < cc; ci++) {
                int unit = ShadowMap.samplerUnit(ci);
                ShadowMap.bindCascadeDepthTexture(ci, unit);
                // The per-cascade matrix and sampler unit are stored in the shared arrays that
                // setShadowUniforms reads.
                SHADOW_VPS[ci] = ShadowMap.lightViewProjection(ci);
                SHADOW_UNITS[ci] = unit;
            }
            ShadowMap.sunPoint(SHADOW_SUN);
            s.setShadowUniforms(SHADOW_VPS, SHADOW_UNITS,
                    ShadowMap.splitDistances(), cc,
                    SHADOW_SUN[0], SHADOW_SUN[1], SHADOW_SUN[2],
                    1f / ShadowMap.resolution(), 0.6f);
            // Rebind the atlas after the shadow depth textures were bound.
            bindSceneAtlas(s, atlas);
        }
    }

    /**
     * Returns false when the world or plane is unavailable. The blend then stays unbound for this
     * frame's draws.
     */
    private static boolean uploadFloorBlend(WorldController wc, int plane, TerrainWindow window,
                                            TerrainAtlas atlas) {
        // The bounds are checked first. The catch below covers a groundArray that has shrunk by
        // the time it is indexed.
        if (wc == null || wc.groundArray == null || plane < 0 || plane >= wc.groundArray.length) return false;
        final Ground[][] planeTiles;
        try {
            planeTiles = wc.groundArray[plane];
        } catch (ArrayIndexOutOfBoundsException ex) {
            return false;
        }
        return floorBlend.update(planeTiles, atlas,
                window.startX, window.endX, window.startY, window.endY);
    }

    /**
     * The blend is bound only when this frame's upload succeeded and bind accepts it. The result
     * tells the caller whether to undo it after the draw.
     */
    private static boolean enableFloorBlend(GameRenderShader s) {
        return floorBlendReady && floorBlend.bind(s);
    }

    private static void disableFloorBlend(GameRenderShader s) {
        floorBlend.disable(s);
    }

    /**
     * The atlas goes on texture unit 0. Before it is built, a white array texture takes its place,
     * so textured draws show vertex colour only.
     */
    private static void bindSceneAtlas(GameRenderShader s, TerrainAtlas atlas) {
        if (atlas.isBuilt()) {
            atlas.bind(0);
            s.setInt("TexSampler", 0);
        } else {
            s.bindWhiteArrayTexture(0);
        }
    }

    private static void bindSceneLighting(GameRenderShader s) {
        // With scene lighting off, the light uniforms are still set with full light strength, and
        // an empty list is bound.
        if (!GraphicsDisplay.glSceneLighting) {
            // Scene lighting disabled: bind an empty light list.
            s.setSceneLighting(1f, sceneTimeSeconds,
                    WorldController.camX, WorldController.camCurveZ, WorldController.camY);
            LightSet.bindEmpty(s.raw());
            return;
        }
        LightManager lm = LightManager.instance();
        lm.setQualityIndex(Client.lightQuality);
        float cx = WorldController.getCenterX() * 128f;
        float cz = WorldController.getCenterY() * 128f;
        float lightR = 1.0f;
        // The sun light is placed at the same point the shadow map uses and tinted with the sky
        // colour, so lighting and shadows agree.
        ShadowMap.sunPoint(SCENE_SUN);
        LightSource sun = lm.sun();
        sun.setPosition(SCENE_SUN[0], SCENE_SUN[1], SCENE_SUN[2]);
        sun.setColour(Client.getSkyColor(), false);
        lm.updateScene(cx, WorldController.camCurveZ, cz, 0.1f);
        // In dynamic mode the list holds the sun plus a snapshot of the enabled lights, up to the
        // manager's capacity. Otherwise it holds the sun alone.
        if (lm.dynamicEnabled()) {
            sceneLights.rebuildFromManager(sun, lm.snapshotEnabled(), lm.capacity());
        } else {
            sceneLights.rebuildFromSun(sun);
        }
        s.setSceneLighting(lightR, sceneTimeSeconds,
                WorldController.camX, WorldController.camCurveZ, WorldController.camY);
        sceneLights.bind(s.raw());
    }

    /**
     * Grows and never shrinks. A request for 9,000 vertices with capacity 8,192 disposes the old
     * mesh and allocates 9,000. Smaller requests reuse the buffer.
     */
    private static void ensureMesh(int vCount) {
        if (mesh == null || meshCapVerts < vCount) {
            if (mesh != null) mesh.dispose();
            // The 8,192 minimum avoids reallocating for small scenes as the count fluctuates.
            meshCapVerts = Math.max(vCount, 8192);
            mesh = newWorldMesh(meshCapVerts);
        }
    }

    /**
     * Same grow-only rule as ensureMesh, with a 4,096-vertex minimum.
     */
    private static void ensureTranslucentMesh(int vCount) {
        if (translucentMesh == null || translucentMeshCapVerts < vCount) {
            if (translucentMesh != null) translucentMesh.dispose();
            translucentMeshCapVerts = Math.max(vCount, 4096);
            translucentMesh = newWorldMesh(translucentMeshCapVerts);
        }
    }
    /**
     * Same grow-only rule, with a 4,096-vertex minimum.
     */
    private static void ensureWaterPriorityMesh(int vCount) {
        if (waterPriorityMesh == null || waterPriorityMeshCapVerts < vCount) {
            if (waterPriorityMesh != null) waterPriorityMesh.dispose();
            waterPriorityMeshCapVerts = Math.max(vCount, 4096);
            waterPriorityMesh = newWorldMesh(waterPriorityMeshCapVerts);
        }
    }

    /**
     * Same grow-only rule, with a 2,048-vertex minimum.
     */
    private static void ensureWaterPriorityTranslucentMesh(int vCount) {
        if (waterPriorityTranslucentMesh == null || waterPriorityTranslucentMeshCapVerts < vCount) {
            if (waterPriorityTranslucentMesh != null) waterPriorityTranslucentMesh.dispose();
            waterPriorityTranslucentMeshCapVerts = Math.max(vCount, 2048);
            waterPriorityTranslucentMesh = newWorldMesh(waterPriorityTranslucentMeshCapVerts);
        }
    }

    /**
     * Same grow-only rule, with an 8,192-vertex minimum.
     */
    private static void ensureObjectMesh(int vCount) {
        if (objectMesh == null || objectMeshCap < vCount) {
            if (objectMesh != null) objectMesh.dispose();
            objectMeshCap = Math.max(vCount, 8192);
            objectMesh = newWorldMesh(objectMeshCap);
        }
    }

    /**
     * Same grow-only rule, with a 4,096-vertex minimum.
     */
    private static void ensureEntityMesh(int vCount) {
        if (entityMesh == null || entityMeshCap < vCount) {
            if (entityMesh != null) entityMesh.dispose();
            entityMeshCap = Math.max(vCount, 4096);
            entityMesh = newWorldMesh(entityMeshCap);
        }
    }

    // ----- solid object + entity collection -----------------------------
    // Walks the WorldController's ground tiles for the given planes and
    // accumulates model geometry into vertex buffers for renderFrame.

    public static void publishObjectGeometry(WorldController wc, int plane) {
        // Rebuilds the non-entity object vertices for planes lo..hi and publishes them. Rebuilding
        // stops once the output has stayed the same size for long enough, until the world or
        // planes change or markDirty resets the counters.
        if (!GraphicsDisplay.glTerrain || wc == null || wc.groundArray == null) return;
        // With native EMPS rendering, publish no object geometry here.
        if (GraphicsDisplay.glEmpsNative) {
            // In native mode empty arrays are published, so renderFrame uploads and draws no
            // objects.
            objectVertsPublished = new float[0];
            objectTexIdsPublished = new int[0];
            return;
        }
        int hi = clampPlane(plane);
        // lo is the drawing start height clamped so it never exceeds the requested plane.
        // Requested plane 1 with start height 2 gives planes 1..1.
        int lo = Math.min(hi, clampPlane(wc.getDrawingStartHeight()));
        // A new world or plane range restarts the counters, so the new scene publishes again.
        if (wc != lastObjectWc || hi != lastObjectPlane || lo != lastObjectPlaneLo) {
            lastObjectWc = wc;
            lastObjectPlane = hi;
            lastObjectPlaneLo = lo;
            objStableFrames = 0;
            objLastLen = -1;
            objTotalRebuilds = 0;
        }
        // Hard limit of 3,000 rebuilds per scene, even while the map loader is active.
        if (objTotalRebuilds > 3000) return;
        // Keep rebuilding while the map is still loading; otherwise stop once
        // the output size has been stable for a while.
        boolean gracePeriod = Client.mapLoader != null;
        // Outside loading, publishing stops after 64 consecutive rebuilds with an unchanged vertex
        // count, or after 1,500 rebuilds.
        if (!gracePeriod && (objStableFrames >= 64 || objTotalRebuilds > 1500)) return;
        // Counted before building, so rebuilds that throw also use up the limits.
        objTotalRebuilds++;
        try {
            float[] v = buildObjectVerts(wc, lo, hi);
            // Read right after buildObjectVerts has filled the sink with this build's texture ids.
            objectTexIdsPublished = texIdsToArray(currentTexIdSink);
            // Only the length is compared, so stability means the same vertex count, not identical
            // vertices.
            if (v.length == objLastLen) objStableFrames++;
            else objStableFrames = 0;
            objLastLen = v.length;
            // The vertex array is published last. On an exception the previous arrays stay
            // published.
            objectVertsPublished = v;
        } catch (Throwable t) {
            // Ignore — object geometry is best-effort.
        }
    }

    /**
     * Rebuilds and publishes entity vertices on every call, with no stabilisation, because
     * entities move each frame.
     */
    public static void publishEntityGeometry(WorldController wc, int plane) {
        if (!GraphicsDisplay.glTerrain || wc == null || wc.groundArray == null) return;
        if (GraphicsDisplay.glEmpsNative) {
            entityVertsPublished = new float[0];
            entityTexIdsPublished = new int[0];
            return;
        }
        // Uses the same plane range rule as publishObjectGeometry.
        int hi = clampPlane(plane);
        int lo = Math.min(hi, clampPlane(wc.getDrawingStartHeight()));
        // An exception keeps the previous entity arrays in place.
        try {
            entityVertsPublished = buildEntityVerts(wc, lo, hi);
            entityTexIdsPublished = texIdsToArray(currentTexIdSink);
        } catch (Throwable t) {
            // best-effort
        }
    }

    /** Collects entities, graphics effects, projectiles and ground items. */
    private static float[] buildEntityVerts(WorldController wc, int planeLo, int planeHi) {
        // The dedup set and texture sink are reset per build, so dedup applies within one build
        // and the sink holds only this build's ids.
        entitySeenUids.clear();
        currentTexIdSink = new IntSet();
        // The initial capacity is 30,720 floats, room for 2,048 vertices at 15 floats each before
        // the array grows.
        FloatArray out = new FloatArray(30720);
        // Planes beyond the world's array are skipped, and null planes, rows and tiles are passed
        // over.
        for (int p = planeLo; p <= planeHi && p < wc.groundArray.length; p++) {
            Ground[][] plane;
            try {
                plane = wc.groundArray[p];
                if (plane == null) continue;
            } catch (ArrayIndexOutOfBoundsException ex) {
                continue;
            }
            for (Ground[] row : plane) {
                if (row == null) continue;
                for (Ground col : row) {
                    if (col == null) continue;
                    // Entities live in solidObjects with isEntity=true.
                    if (col.solidObjects != null) {
                        // Limits the loop to both the recorded count and the array length, so a
                        // count larger than the array cannot overrun it.
                        int count = Math.min(col.solidObjectCount, col.solidObjects.length);
                        for (int i = 0; i < count; i++) {
                            SolidObject so = col.solidObjects[i];
                            if (so == null) continue;
                            // StationaryGfx and Projectile are drawn with the
                            // entities and kept out of the object mesh.
                            final boolean effect = (so.animable instanceof StationaryGfx)
                                    || (so.animable instanceof Projectile);
                            // Only entities and effects are taken here. Plain objects go to
                            // buildObjectVerts.
                            if (!so.isEntity && !effect) continue;
                            // Same uid-dedup as buildObjectVerts; uid 0 = unknown → no dedup.
                            if (so.uid != 0 && !entitySeenUids.add(so.uid)) continue;
                            // Effects are included here even when not flagged as entities, so they
                            // refresh with the entity mesh on every publish.
                            addEntityModel(out, so.animable,
                                    so.displayX, so.displayCurveZ, so.displayY,
                                    so.xRotation, so.yRotation, so.zRotation);
                        }
                    }
                    // Ground items are not deduplicated. All three item models share one position,
                    // height and rotation.
                    GroundItem gi = col.groundItem;
                    if (gi != null) {
                        // The item height is lowered by 7 and by the item's extra height before
                        // its models are placed.
                        int ih = gi.posZ - 7 - gi.extraZ;
                        addEntityModel(out, gi.animable1, gi.posX, ih, gi.posY,
                                gi.xRotation, gi.yRotation, gi.zRotation);
                        addEntityModel(out, gi.animable2, gi.posX, ih, gi.posY,
                                gi.xRotation, gi.yRotation, gi.zRotation);
                        addEntityModel(out, gi.animable3, gi.posX, ih, gi.posY,
                                gi.xRotation, gi.yRotation, gi.zRotation);
                    }
                }
            }
        }
        // Copies exactly size floats, because the FloatArray's backing array is usually larger
        // than its contents.
        float[] arr = new float[out.size];
        System.arraycopy(out.items, 0, arr, 0, out.size);
        return arr;
    }

    /**
     * Appends one entity model at the given world position and rotation. Non-Model animables are
     * resolved to their rotated model first, and a null result is skipped.
     */
    private static void addEntityModel(FloatArray out, Animable a, int wx, int wh, int wz,
                                       int xr, int yr, int zr) {
        if (a == null) return;
        Model model;
        if (a instanceof Model) {
            model = (Model) a;
        } else {
            model = a.getRotatedModel(Model.DEFAULT_POOL);
        }
        if (model == null) return;
        // The texture ids of the model are added to currentTexIdSink, which feeds the atlas id
        // set.
        ModelMeshBuilder.appendModel(out, model, wx, wh, wz, xr, yr, zr,
                atlas, true, currentTexIdSink);
    }

    /**
     * Creates a non-indexed VBO mesh of the given vertex capacity. Its 3+4+3+3+2 = 15 floats per
     * vertex match the divisor used for every vertex count.
     */
    static Mesh newWorldMesh(int capVerts) {
        // Vertex layout: position, colour, normal, texture, info.
        return new Mesh(Mesh.VertexDataType.VertexBufferObject, false, capVerts, 0,
                new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_pos"),
                new VertexAttribute(VertexAttributes.Usage.Generic, 4, "a_color"),
                new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_normal"),
                new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_tex"),
                new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_info")
        );
    }

    /** Collects non-entity solid objects, wall objects, wall decorations and
     *  ground decorations in the current scene. */
    private static float[] buildObjectVerts(WorldController wc, int planeLo, int planeHi) {
        // The same per-build reset as buildEntityVerts. Dedup spans all object kinds, so a uid
        // that appears on both a wall and a decoration is emitted once.
        seenUids.clear();
        currentTexIdSink = new IntSet();
        // The initial capacity is 122,880 floats, room for 8,192 vertices at 15 floats each.
        FloatArray out = new FloatArray(122880);
        for (int p = planeLo; p <= planeHi && p < wc.groundArray.length; p++) {
            Ground[][] plane;
            try {
                plane = wc.groundArray[p];
                if (plane == null) continue;
            } catch (ArrayIndexOutOfBoundsException ex) {
                continue;
            }
            for (Ground[] row : plane) {
                if (row == null) continue;
                for (Ground col : row) {
                    if (col == null) continue;
                    // Entities, graphics effects and projectiles are built by
                    // buildEntityVerts(); skip them here.
                    if (col.solidObjects != null) {
                        int count = Math.min(col.solidObjectCount, col.solidObjects.length);
                        for (int i = 0; i < count; i++) {
                            SolidObject so = col.solidObjects[i];
                            if (so == null) continue;
                            // Entities, stationary graphics and projectiles are skipped here, so
                            // each lands in exactly one of the two meshes.
                            if (so.isEntity) continue;
                            if (so.animable instanceof StationaryGfx) continue;
                            if (so.animable instanceof Projectile) continue;
                            addObject(out, so.animable, so.displayX, so.displayCurveZ, so.displayY,
                                    so.xRotation, so.yRotation, so.zRotation, so.uid);
                        }
                    }
                    if (col.wallObj != null) {
                        WallObject w = col.wallObj;
                        // A wall tile carries up to two models, each with its own position,
                        // rotation and uid. addObject skips a null one.
                        addObject(out, w.wallModel1, w.posX1, w.posZ1, w.posY1,
                                w.xRotation1, w.yRotation1, w.zRotation1, w.uid1);
                        addObject(out, w.wallModel2, w.posX2, w.posZ2, w.posY2,
                                w.xRotation2, w.yRotation2, w.zRotation2, w.uid2);
                    }
                    if (col.wallDecorObj != null) {
                        WallObjectDecoration d = col.wallDecorObj;
                        addObject(out, d.animable, d.posX, d.posZ, d.posY,
                                d.xRotation, d.yRotation, d.zRotation, d.uid);
                    }
                    // The decoration's extra X rotation is added to its base X rotation before the
                    // model is placed.
                    if (shouldPublishGroundDecoration(col.groundDecor)) {
                        GroundDecoration d = col.groundDecor;
                        addObject(out, d.decor, d.posX, d.posZ, d.posY,
                                d.xRotation + d.xRotationPlus, d.yRotation, d.zRotation, d.uid);
                    }
                }
            }
        }
        float[] arr = new float[out.size];
        System.arraycopy(out.items, 0, arr, 0, out.size);
        return arr;
    }

    private static void addObject(FloatArray out, Animable a, int wx, int wh, int wz,
                                  int xr, int yr, int zr, long uid) {
        // Null animables are skipped. In native mode plain models are skipped too, though
        // non-Model animables are still resolved.
        if (a == null) return;
        if (GraphicsDisplay.glEmpsNative && a instanceof Model) return;
        // uid 0 means unknown and is never deduplicated; a real uid that was
        // already emitted in this build is skipped.
        if (uid != 0 && !seenUids.add(uid)) return;
        // The uid is marked seen before the model is resolved. A uid whose model resolves to null
        // still blocks later duplicates in this build.
        Model model;
        if (a instanceof Model) {
            model = (Model) a;
        } else {
            model = a.getRotatedModel(Model.DEFAULT_POOL);
        }
        // The model comes from the animable itself or from its rotated-model lookup. A null model
        // adds nothing.
        if (model == null) return;
        ModelMeshBuilder.appendModel(out, model, wx, wh, wz, xr, yr, zr,
                atlas, true, currentTexIdSink);
    }

    // ----- camera --------------------------------------------------------

    /**
     * Builds projection * rotation * translate(-camera) for the current
     * WorldController camera.
     */
    private static boolean buildProjection(Matrix4 out) {
        // Uses the rasterizer camera: position (camX, camCurveZ, camY) with yaw camCurveX and
        // pitch camCurveY.
        return buildProjection(out, WorldController.camX, WorldController.camCurveZ,
                WorldController.camY, WorldController.camCurveX, WorldController.camCurveY);
    }

    /**
     * Lets other renderer classes build the same projection for a camera other than the current
     * one.
     */
    static boolean buildProjectionForCamera(Matrix4 out, float camX, float camHeight, float camY,
                                            int camCurveX, int camCurveY) {
        return buildProjection(out, camX, camHeight, camY, camCurveX, camCurveY);
    }

    // Reuses the pMat/rMat/tMat scratch matrices; no per-call allocation.
    private static boolean buildProjection(Matrix4 out, float camX, float camHeight,
                                           float camY, int camCurveX, int camCurveY) {
        // Returns false until the sine tables exist and the screen has a positive size. Callers
        // then skip their draw.
        if (Rasterizer.SINE == null || Rasterizer.COSINE == null) return false;
        // The full width and height are twice the rasterizer centre. A centre of (512, 384) gives
        // 1024×768.
        int W = Rasterizer.centerX * 2;
        int H = Rasterizer.centerY * 2;
        if (W <= 0 || H <= 0) return false;

        // View rotation from yaw (camCurveX) and pitch (camCurveY) using the
        // rasterizer's fixed-point sine/cosine tables.
        int yaw = camCurveX & 2047;
        // Angles wrap into the 2,048-entry tables. For example, 2,100 & 2047 gives 52.
        int pit = camCurveY & 2047;
        // The tables hold values scaled by 65,536, so 65,536 becomes 1.0.
        float sy = Rasterizer.SINE[yaw] / 65536.0f;
        float cy = Rasterizer.COSINE[yaw] / 65536.0f;
        float sp = Rasterizer.SINE[pit] / 65536.0f;
        float cp = Rasterizer.COSINE[pit] / 65536.0f;
        // The rotation is written in column-major order, yaw about the vertical axis combined with
        // pitch. The bottom row stays (0, 0, 0, 1), so no translation is added.
        float[] rv = rMat.val;
        rv[0] = cy; rv[4] = 0;  rv[8]  = sy;  rv[12] = 0;
        rv[1] = sp * sy; rv[5] = cp; rv[9]  = -sp * cy; rv[13] = 0;
        rv[2] = -cp * sy; rv[6] = sp; rv[10] = cp * cy; rv[14] = 0;
        rv[3] = 0;  rv[7] = 0;  rv[11] = 0;      rv[15] = 1;

        // Perspective projection with focal length FOCAL; y is negated so the
        // image is not flipped.
        float sx = 2.0f * FOCAL / W;
        // With FOCAL 1024 and W 1024, sx = 2, so a point at x = z lands at the right screen edge.
        // The Y scale is negated so screen Y grows downward.
        float sy_clip = -2.0f * FOCAL / H;
        // Projection far plane: viewDistance*128 + 5000 clamped to [8000, 18000].
        float fovDist = (float) WorldController.viewDistance * 128f + 5000f;
        // View distance 25 gives 3200 + 5000 = 8200. Smaller values clamp up to 8000, and very
        // large ones clamp down to 18000.
        if (fovDist < 8000f)  fovDist = 8000f;
        if (fovDist > 18000f) fovDist = 18000f;

        // Standard depth mapping from [NEAR, fovDist] to NDC [-1, 1].
        float aCoef = (fovDist + NEAR) / (fovDist - NEAR);
        // With NEAR 50 and far 8000, a ≈ 1.0126 and b ≈ −100.63. Depth 50 maps to (50.63 − 100.63)
        // / 50 = −1, and depth 8000 maps to +1.
        float bCoef = -2.0f * NEAR * fovDist / (fovDist - NEAR);

        float[] pv = pMat.val;
        // pv[11] = 1 copies view depth into w, which gives the perspective divide. pv[15] = 0
        // drops the constant w term.
        pv[0] = sx;  pv[4] = 0;             pv[8]  = 0;            pv[12] = 0;
        pv[1] = 0;   pv[5] = sy_clip;       pv[9]  = 0;            pv[13] = 0;
        pv[2] = 0;   pv[6] = 0;             pv[10] = aCoef;        pv[14] = bCoef;
        pv[3] = 0;   pv[7] = 0;             pv[11] = 1;            pv[15] = 0;

        // Translate by negated camera offset (view = -camPos).
        tMat.idt();
        // The camera position goes into the translation column, so vertices are shifted to
        // camera-relative coordinates before rotation.
        tMat.val[Matrix4.M03] = -camX;
        tMat.val[Matrix4.M13] = -camHeight;
        tMat.val[Matrix4.M23] = -camY;

        // out = proj * R * T  (no allocation; in-place)
        out.set(pMat).mul(rMat).mul(tMat);
        // The matrix is applied right to left: translate, rotate, then project.
        return true;
    }

    /**
     * Builds view + projection matrices. View is identity — the
     * {@link #buildProjection} result already contains the camera translation
     * and rotation.
     */
    public static boolean buildViewProjection(Matrix4 viewOut, Matrix4 projOut) {
        // The full camera transform goes into projOut and view becomes the identity. Callers that
        // multiply view by projection get the same result as proj alone.
        if (!buildProjection(projOut)) return false;
        viewOut.idt();
        return true;
    }

    /**
     * Tile bounds of a terrain build, compared field by field with the installed bounds and hashed
     * into the build key. On the fast path they are 16-aligned; otherwise they are
     * 0..Integer.MAX_VALUE.
     */
    static final class TerrainWindow {
        final int startX;
        final int endX;
        final int startY;
        final int endY;

        /**
         * Stores the four bounds as given, with no ordering or range checks.
         */
        TerrainWindow(int startX, int endX, int startY, int endY) {
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
        }
    }

    /**
     * Immutable record of one background build, passed from the worker to
     * drainCompletedTerrainBuild. It carries the inputs that installTerrainBuild copies into the
     * built state, the build key it is checked against, timing for the log, and the vertex arrays.
     */
    static final class TerrainBuildResult {
        final long key;
        final WorldController wc;
        final int planeLo;
        final int planeHi;
        final int startX;
        final int endX;
        final int startY;
        final int endY;
        final long roofKey;
        final int[] floorIds;
        final int atlasIdCount;
        final String reason;
        final long queuedAtNanos;
        final long buildOpaqueNanos;
        final long buildTranslucentNanos;
        final float[] opaqueVerts;
        final float[] translucentVerts;
        final boolean cancelled;

        /**
         * The inputs are captured at queue time on the render thread. The timing values come from
         * the worker.
         */
        TerrainBuildResult(long key, WorldController wc, int planeLo, int planeHi,
                           int startX, int endX, int startY, int endY,
                           long roofKey, int[] floorIds, int atlasIdCount, String reason,
                           long queuedAtNanos, long buildOpaqueNanos, long buildTranslucentNanos,
                           float[] opaqueVerts, float[] translucentVerts, boolean cancelled) {
            this.key = key;
            this.wc = wc;
            this.planeLo = planeLo;
            this.planeHi = planeHi;
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
            this.roofKey = roofKey;
            // Null arrays become empty ones, so drain and install can read lengths and assign
            // floor ids without null checks. A build cancelled before its translucent phase ends
            // up with an empty translucent array.
            this.floorIds = floorIds == null ? new int[0] : floorIds;
            this.atlasIdCount = atlasIdCount;
            this.reason = reason;
            this.queuedAtNanos = queuedAtNanos;
            this.buildOpaqueNanos = buildOpaqueNanos;
            this.buildTranslucentNanos = buildTranslucentNanos;
            this.opaqueVerts = opaqueVerts == null ? new float[0] : opaqueVerts;
            this.translucentVerts = translucentVerts == null ? new float[0] : translucentVerts;
            this.cancelled = cancelled;
        }
    }

}
