/*
 * Keeps the renderer's process-wide GL resource bookkeeping, texture caches, terrain atlases and
 * interface draw queues. GL buffers, textures and framebuffers are created and deleted here, and
 * per-kind counters move with each call. Sprite textures are held in identity maps, and an
 * access-ordered LRU caps their number. Draw commands are queued under commandLock, and each takes
 * a span of a shared cursor. At publish that span becomes an alpha range, and the pending lists
 * are swapped into the active lists that drawQueued submits. Reset requests only set volatile
 * flags and reasons, and processPendingResets later applies them at one point.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.LongMap;

import app.mesh.BakeParams;
import app.mesh.BakedAnimationCache;
import app.journal.GameClient;
import app.welbelio.WelbeLio;
import app.render.FrameBufferBuilder;
import app.render.AtlasSlot;
import app.lighting.LightGrid;
import app.vertex.LightSource;
import app.render2.Camera;
import app.sprite.WidgetSprite;
import app.loop.SoftwareCanvas;
import app.loop.TextureRaster;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so all state below is shared by every caller in the process.
 */
public abstract class TerrainAtlas {
    /**
     * Read once at class load from a JVM system property. When true, processPendingResets prints
     * audit output for at most four "model-textures" resets.
     */
    public static final boolean FEATURE_AUDIT = Boolean.getBoolean("obmedex.modelTextureResetAudit");
    /**
     * Live GL object counts indexed by kind. createTexture and deleteTexture use the caller's kind
     * and ignore any value outside 0..6. Framebuffers always use index 3, so textures created with
     * kind 3 share that count.
     */
    public static final int[] framebufferCounts = new int[7];

    /**
     * Four floor atlases, each built with 64. A full reset resets all four, but the model-texture
     * audit only inspects index 3.
     */
    public static final Generation[] floorAtlases = new Generation[]{
            new Generation("floorArrayTextures[32]", 64),
            new Generation("floorArrayTextures[48]", 64),
            new Generation("floorArrayTextures[64]", 64),
            new Generation("floorArrayTextures[128]", 64)};
    /**
     * The two wall atlases are reset by both full and model resets in processPendingResets.
     * discardAtlasIds feeds only the first one.
     */
    public static final Generation wallFirstAtlas = new Generation("wallArrayFirstAtlas", 448);
    public static final Generation wallSecondAtlas = new Generation("wallArraySecondAtlas", 448);
    /**
     * Parallel four-entry arrays. releaseAtlasSlot releases and nulls a slot and zeroes its flag
     * together.
     */
    public static final AtlasSlot[] atlasSlots = new AtlasSlot[4];
    public static final int[] slotFlags = new int[4];

    public static final TerrainChunkManager terrainPools = new TerrainChunkManager();
    public static final RenderStats sceneRegistry = new RenderStats();

    /**
     * textureLock guards modelTextureList and the cached terrain state swapped in swapScene.
     * commandLock guards the command lists, commandCursor and frameFlag. resetLock guards the
     * white texture and disposeAllCaches.
     */
    public static final Object textureLock = new Object();
    public static final Object commandLock = new Object();
    public static final Object resetLock = new Object();
    public static volatile long atlasGeneration;
    public static int drawCallCount;
    public static int renderbufferCount;
    /**
     * Guards sizedPools for createSizedPools and disposeSizedPools.
     */
    public static final Object poolLock = new Object();

    /**
     * Raised by the create and alloc methods and lowered, never below zero, by the matching delete
     * and release methods.
     */
    public static int bufferCount;
    public static int batchCount;
    public static int meshCount;

    /**
     * enqueueCommand fills the pending list. flushDraws replaces the active reference
     * with it. Because the field is volatile, drawQueued can read the latest published list
     * without taking commandLock.
     */
    public static ArrayList pendingCommands = new ArrayList<>(256);
    public static volatile ArrayList activeCommands = new ArrayList<>(256);
    public static ArrayList pendingModelCommands = new ArrayList<>(8);
    public static volatile ArrayList activeModelCommands = new ArrayList<>(8);
    /**
     * Next free ordering slot for the frame. A regular command advances it by 1, a
     * LoginProfileStep by 4096 and a model command by 4096. flushDraws resets it to 0.
     */
    public static int commandCursor;
    /**
     * Copied into each command's clip-ownership at enqueue time. exchangeFrameFlag sets it and
     * flushDraws clears it.
     */
    public static boolean frameFlag;
    public static SlotAttachment whiteTexture;
    public static SlotAttachment spareTexture;
    public static int blankTextureId;
    public static final IdentityHashMap uidTextures = new IdentityHashMap();
    /**
     * Access order (third argument true) puts the least recently tracked sprite first in
     * iteration, and trackSpriteTexture evicts that sprite.
     */
    public static final LinkedHashMap spriteLru = new LinkedHashMap(64, 0.75F, true);
    /**
     * Records which sprites logInvalidSprite has already reported, so each one is printed only
     * once.
     */
    public static final IdentityHashMap invalidSprites = new IdentityHashMap();
    public static final IdentityHashMap evictionMeshes = new IdentityHashMap();
    public static final IdentityHashMap variantTextures = new IdentityHashMap();
    public static final IdentityHashMap layeredTextures = new IdentityHashMap();
    public static final HashMap namedTextures = new HashMap();
    public static final ArrayList sizedPools = new ArrayList(5);
    public static int pendingCount;
    public static SlotAttachment pendingTexture;
    public static final ArrayList staticQueue = new ArrayList(2048);
    public static final ArrayList staticModelQueue = new ArrayList(128);
    public static final ArrayList vertexScratch = new ArrayList(512);
    /**
     * Set together with fullResetReason by requestTerrainReset. processPendingResets consumes and
     * clears both.
     */
    public static volatile boolean fullResetPending;
    public static volatile String fullResetReason;
    public static boolean countDrawCalls;
    public static final ArrayList tempScratch = new ArrayList(8);
    public static volatile int[] emptyIds = new int[0];
    public static volatile boolean modelResetPending;
    public static volatile String modelResetReason;
    public static int modelResetCount;
    /**
     * Set by requestFullReset. Cleared only by forceFullEvictionIfIdle, once no other reset flag
     * is still raised.
     */
    public static volatile boolean evictionPending;
    public static volatile String evictionReason;
    public static boolean pendingTextureBound;
    /**
     * When true, the delete methods skip the GL call but still lower their counters.
     */
    public static boolean skipGlDelete;
    public static final ArrayList modelTextureList = new ArrayList();
    /**
     * Read once at class load. It only changes the stride of non-transient meshes from
     * allocVertexBuffer.
     */
    public static final boolean COMPACT_FLOOR_VERTICES = Boolean.getBoolean("obmedex.experimentalCompactFloorVertices");
    /**
     * Input layout for packInterleavedVertices: 3 position floats, 4 colour floats and 8 more
     * floats. Packed, that is 12 + 4 + 32 = 48 bytes, which is PACKED_FLOOR_VERTEX_STRIDE.
     */
    static final int TERRAIN_FLOATS_PER_VERTEX = 15;
    static final int PACKED_FLOOR_VERTEX_STRIDE = 48;
    public static final int floorVertexStride = COMPACT_FLOOR_VERTICES ? 32 : 48;
    /**
     * Shared zero-length result for empty input. Callers must not expect a fresh array.
     */
    public static final byte[] EMPTY_PACKED_VERTICES = new byte[0];

    public static boolean isEvictionPending() {
        return evictionPending;
    }

    /**
     * Returns an empty array when count is not positive or there is no GL context. Otherwise all
     * names come from one glGenBuffers call. Only non-zero ids are added to bufferCount, so a zero
     * id can appear in the result without being counted.
     */
    public static int[] createBufferIds(int count) {
        if (count <= 0 || Gdx.gl == null) {
            return new int[0];
        }
        IntBuffer ids = BufferUtils.newIntBuffer(count);
        GLES20.glGenBuffers(count, ids);
        // Rewinds before the bulk read so get copies all count ids from the start.
        ids.position(0);
        int[] out = new int[count];
        ids.get(out);

        for (int id : out) {
            if (id != 0) {
                bufferCount++;
            }
        }

        return out;
    }

    /**
     * Uses a one-int scratch array. Returns 0 without a GL context, and only a non-zero id raises
     * framebufferCounts[3].
     */
    public static int createFramebuffer() {
        if (Gdx.gl20 == null) {
            return 0;
        }
        int[] values = new int[1];
        GLES20.glGenFramebuffers(1, values, 0);
        int id = values[0];

        if (id != 0) {
            framebufferCounts[3]++;
        }

        return id;
    }

    /**
     * Same scratch-array pattern as createFramebuffer. Pass the same kind to
     * deleteTexture so the count for that kind goes back down.
     */
    public static int createTexture(int kind) {
        if (Gdx.gl == null) {
            return 0;
        }
        int[] values = new int[1];
        GLES20.glGenTextures(1, values, 0);
        int id = values[0];

        if (id != 0) {
            if (kind >= 0 && kind < framebufferCounts.length) {
                framebufferCounts[kind]++;
            }
        }

        return id;
    }

    /**
     * Hit-tests a screen point against a sprite's own pixels. The point is made sprite-local by
     * subtracting the sprite position and its offset, so spriteX 100, offsetX 2 and screenX 110
     * give x = 8. Returns false for a null sprite or pixel array, a point outside the sprite, or a
     * pixel array whose length is not width*height.
     */
    public static boolean isOpaqueAt(WidgetSprite sprite, int spriteX, int spriteY, int screenX, int screenY) {
        if (sprite == null) {
            return false;
        }
        int[] pixels = sprite.pixels;
        int width = sprite.width;
        int height = sprite.height;
        int x = screenX - spriteX - sprite.offsetX;
        int y = screenY - spriteY - sprite.offsetY;

        if (pixels == null || x < 0 || x >= width || y < 0 || y >= height) {
            return false;
        }

        // The multiply is done in long so large dimensions cannot overflow and falsely match. A
        // mismatched array would make the row-major index below wrong.
        if ((long) width * (long) height != (long) pixels.length) {
            return false;
        }

        // Opaque means toRgba8 gives non-zero, so the white and magenta key colours count as
        // transparent here too.
        int rgba = toRgba8(pixels[y * width + x], sprite.hasAlpha);
        return rgba != 0;
    }

    /**
     * Lazily builds a 1x1 white texture under resetLock. The pixmap is released right away because
     * createTextureFromPixmap has uploaded it by then. Without a GL context the result is
     * null, and the field stays null so the next call tries again.
     */
    public static Texture whiteTexture() {
        synchronized (resetLock) {
            if (whiteTexture == null) {
                Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                pixmap.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                pixmap.fill();
                SlotAttachment texture = createTextureFromPixmap(pixmap, 0, false);
                whiteTexture = texture;
                if (texture != null) {
                    texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                }
                pixmap.dispose();
            }
            return whiteTexture;
        }
    }

    public static void logInvalidSprite(WidgetSprite sprite, int sourceWidth, int sourceHeight,
                                        long pixelCount, long byteCount, RuntimeException error) {
        // put returns the earlier value, so only the first report for a given sprite prints. Later
        // calls return here.
        if (invalidSprites.put(sprite, Boolean.TRUE) != null) {
            return;
        }
        // Reads sprite.pixels.length, so callers must pass a sprite whose pixel array is set.
        System.err.println("[TextureAssetManager] skip invalid interface sprite texture uid="
                + sprite.hashKey
                + " deferredName=" + sprite.spriteName
                + " source=" + sourceWidth + "x" + sourceHeight
                + " dest=" + sprite.width + "x" + sprite.height
                + " original=" + sprite.rawWidth + "x" + sprite.rawHeight
                + " pixels=" + sprite.pixels.length
                + " pixelCount=" + pixelCount
                + " byteCount=" + byteCount);
        if (error != null) {
            error.printStackTrace();
        }
    }

    /**
     * Converts 15-float vertices into 48-byte native-order records for GL upload. For example,
     * length 30 gives 2 vertices and a 96-byte array.
     */
    public static byte[] packInterleavedVertices(int length, float[] buffer) {
        if (length == 0) {
            return EMPTY_PACKED_VERTICES;
        }
        int vertexCount = length / TERRAIN_FLOATS_PER_VERTEX;
        // multiplyExact throws ArithmeticException instead of allocating a wrapped, too-small
        // array.
        byte[] data = new byte[Math.multiplyExact(vertexCount, PACKED_FLOOR_VERTEX_STRIDE)];
        ByteBuffer out = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        for (int source = 0; source < length; source += TERRAIN_FLOATS_PER_VERTEX) {
            // position as floats, color as unsigned bytes, remaining attributes as floats
            for (int i = 0; i < 3; i++) {
                out.putFloat(buffer[source + i]);
            }
            for (int i = 3; i < 7; i++) {
                // Scales colour 0..1 to 0..255 with rounding: 0.5 gives round(127.5) = 128. The
                // value 255 is stored as signed byte -1, which GL reads as unsigned 255. Inputs
                // outside 0..1 are not clamped.
                out.put((byte) Math.round(buffer[source + i] * 255.0F));
            }
            for (int i = 7; i < TERRAIN_FLOATS_PER_VERTEX; i++) {
                out.putFloat(buffer[source + i]);
            }
        }
        return data;
    }

    /**
     * Freezes the frame's queued commands under commandLock and hands them to drawQueued.
     */
    public static void flushDraws() {
        boolean trace = WelbeLio.isEnabled();
        long startedAt = trace ? WelbeLio.currentCorrelation() : 0L;
        int visibleCommands = 0;
        int tracedCommands = 0;
        synchronized (commandLock) {
            for (int i = 0; i < pendingCommands.size(); i++) {
                DrawCommand command = (DrawCommand) pendingCommands.get(i);
                // Regular command ranges are computed here, not at enqueue, because commandCursor
                // is final only after the last command of the frame is queued. A command at
                // layerOrder 5 with ownerId 1 uses 5.75 for alphaMin and 5.25 for alphaMax, which
                // stays inside its own slot.
                command.anchorX = DrawCommand.computeAlpha(
                        command.layerOrder + command.ownerId - 0.25F,
                        commandCursor,
                        command.clipOwned);
                command.anchorY = DrawCommand.computeAlpha(
                        command.layerOrder + 0.25F,
                        commandCursor,
                        command.clipOwned);
            }

            // Model commands reserve 4096 slots from baseOffset. With baseOffset 20, the two ends
            // are 4115.75 and 20.25.
            for (int i = 0; i < pendingModelCommands.size(); i++) {
                AppDirs modelCommand = (AppDirs) pendingModelCommands.get(i);
                modelCommand.depthNear = DrawCommand.computeAlpha(
                        modelCommand.baseOffset + 4096 - 0.25F,
                        commandCursor,
                        modelCommand.ownsClip);
                modelCommand.depthFar = DrawCommand.computeAlpha(
                        modelCommand.baseOffset + 0.25F,
                        commandCursor,
                        modelCommand.ownsClip);
            }

            // The filled list becomes active and a new pending list is allocated, never the old
            // active one. A drain still holding the previous list therefore sees no changes. The
            // capacity follows the last frame's size, with at least 64 (8 for models).
            activeCommands = pendingCommands;
            pendingCommands = new ArrayList(Math.max(64, activeCommands.size()));
            synchronized (commandLock) {
                activeModelCommands = pendingModelCommands;
                pendingModelCommands = new ArrayList(Math.max(8, activeModelCommands.size()));
            }
            // Starts the next frame's ordering at slot 0 and its clip-ownership flag at false.
            commandCursor = 0;
            frameFlag = false;
            if (trace) {
                visibleCommands = activeCommands.size();
                for (int i = 0; i < visibleCommands; i++) {
                    if (((DrawCommand) activeCommands.get(i)).traceId != 0L) {
                        tracedCommands++;
                    }
                }
            }
        }
        if (trace) {
            WelbeLio.logEvent(startedAt, "render.frame.publish",
                    "commands=" + visibleCommands
                            + " tracedCommands=" + tracedCommands
                            + " modelCommands=" + activeModelCommands.size(),
                    "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
            WelbeLio.clearCorrelation();
        }
    }

    public static final boolean loginTraceEnabled = Boolean.parseBoolean(System.getProperty("obmedex.loginQueueTrace", "false"));
    public static int loginDumpCount = 0;
    public static int loginTick = 0;

    /**
     * Submits the published commands in queue order, but only those whose isPassCommand equals
     * model. A frame needs one call with model false and one with true. A null renderer does
     * nothing.
     */
    public static void drawQueued(InterfacePrimitiveRenderer renderer, int viewHeight, boolean model) {
        if (renderer == null) {
            return;
        }
        // Reads the volatile reference once, so a publish during the loop does not switch lists
        // mid-drain.
        ArrayList queue = activeCommands;
        int n = queue.size();

        boolean loginPresent = false;
        // Login tracing only scans the non-model pass. It dumps the queue for the first five
        // frames that contain a LoginProfileStep, then on every 600th such frame.
        if (!model && loginTraceEnabled) {
            for (int i = 0; i < n; i++) {
                if (((DrawCommand) queue.get(i)) instanceof LoginProfileStep) {
                    loginPresent = true;
                    break;
                }
            }
        }
        if (loginTraceEnabled && loginPresent) {
            loginTick++;
            if (loginDumpCount < 5 || loginTick % 600 == 0) {
                loginDumpCount++;
                StringBuilder sb = new StringBuilder(n * 28);
                sb.append("[LOGINQ] dump#").append(loginDumpCount)
                        .append(" tick=").append(loginTick)
                        .append(" n=").append(n)
                        .append(" vH=").append(viewHeight);
                for (int i = 0; i < n; i++) {
                    DrawCommand c = (DrawCommand) queue.get(i);
                    sb.append("\n[LOGINQ]   ").append(i).append(' ').append(c.describe());
                }
                System.out.println(sb);
            }
        }

        if (model) {
            // The model pass opens batching only when WelbeLio is off.
            renderer.batching = !WelbeLio.isEnabled();
        }

        try {
            for (int i = 0; i < n; i++) {
                DrawCommand command = (DrawCommand) queue.get(i);
                if (command.isPassCommand() == model) {
                    command.submit(renderer, viewHeight);
                }
            }
        } finally {
            if (model) {
                renderer.batching = false;
                renderer.flush();
            }
        }
        renderer.flush();
    }

    /**
     * Refills the fixed four layerLists from the caller's arrays. Entries past index 3 are
     * ignored, and a missing, null or empty source leaves its target empty.
     */
    public static void copyLayerLists(ArrayList[] lists) {
        for (int i = 0; i < layerLists.length; i++) {
            ArrayList target = layerLists[i];
            target.clear();
            if (i < lists.length && lists[i] != null && !lists[i].isEmpty()) {
                target.addAll(lists[i]);
            }
        }
    }

    /**
     * Copies rather than keeps the caller's lists. The model argument goes into staticQueue and
     * dynamic into staticModelQueue, and null clears the target.
     */
    public static void setQueues(ArrayList model, ArrayList dynamic) {
        staticQueue.clear();
        if (model != null && !model.isEmpty()) {
            staticQueue.addAll(model);
        }
        staticModelQueue.clear();
        if (dynamic != null && !dynamic.isEmpty()) {
            staticModelQueue.addAll(dynamic);
        }
    }

    /**
     * Replaced under textureLock, and null or empty leaves the list empty.
     */
    public static void setModelTextures(List textures) {
        synchronized (textureLock) {
            modelTextureList.clear();
            if (textures != null && !textures.isEmpty()) {
                modelTextureList.addAll(textures);
            }
        }
    }

    /**
     * An empty reason becomes "unknown". The method raises evictionPending, bumps atlas
     * generations and queues the deferred terrain reset, marks pools dirty, and requests clears of
     * the cached and static-area meshes. forceFullEvictionIfIdle clears the eviction flag only
     * after the flags set here have been cleared elsewhere.
     */
    public static void requestFullReset(String reason) {
        String safeReason = reason.isEmpty() ? "unknown" : reason;
        evictionReason = safeReason;
        evictionPending = true;

        TerrainRenderer.invalidateCache();
        requestTerrainReset(safeReason);
        terrainPools.resetFlag = true;
        CachedTerrainMesh.requestClear(safeReason);
        StaticAreaMesh.clearReason = !safeReason.isEmpty() ? safeReason : "unknown";
        StaticAreaMesh.clearPending = true;
        TerrainRenderer.debugEnabled = true;
        TerrainRenderer.debugLabel = safeReason;
        BakedAnimationCache.reset();
    }

    /**
     * Moves retained world state after a scene shift of dx,dy tiles, where one tile is 128 units.
     * dx = 1 moves every light's x by -128. dy is applied to z, and y is kept.
     */
    public static void swapScene(Camera oldRender, int dx, int dy) {
        LightGrid grid = LightGrid.INSTANCE;
        synchronized (grid) {
            float offsetX = dx * 128.0F;
            float offsetY = dy * 128.0F;

            for (int i = 0; i < grid.lights.size(); i++) {
                LightSource light = (LightSource) grid.lights.get(i);
                light.moveTo(
                        light.x - offsetX,
                        light.y,
                        light.z - offsetY);
            }

            // Rebinds the grid and sets lastUpdateFrame to Integer.MIN_VALUE, then bumps
            // gridChanges so the grid is marked changed after the move.
            grid.renderer = oldRender;
            grid.lastUpdateFrame = Integer.MIN_VALUE;
            grid.gridChanges++;
        }
        // Sets the minimum revision three frames past the current frame index.
        TerrainRenderer.minRevision = GameClient.frameTick + 3;
        synchronized (textureLock) {
            TerrainRenderer.bakeSerial++;
            // The cached terrain state becomes an empty tile whose key is one higher than before,
            // tagged with the new bake serial. All of this happens under textureLock so readers
            // see the four fields change together.
            TerrainRenderer.cachedState = TerrainTile.empty(TerrainRenderer.cachedState.key + 1L, TerrainRenderer.bakeSerial);
            emptyIds = new int[0];
            TerrainRenderer.builtTerrainStamp = Integer.MIN_VALUE;
        }
        terrainPools.resetFlag = true;
        String reason = "modular-scene-swap";
        reason = reason.isEmpty() ? "unknown" : reason;
        // Keep radius in tiles is half the view-distance setting plus 20, rounded. A setting of 32
        // gives 36 tiles, and 1296 when squared.
        float maxTileDistance = Math.round(GameClient.viewRadius(GameClient.drawDistanceLevel) * 0.5F + 4.0F + 16.0F);
        float maxDistanceSquared = maxTileDistance * maxTileDistance;
        // Local tile is the area base plus (pos - 6) >> 7, one tile per 128 units. For example,
        // worldX 6406 gives 6400 >> 7 = 50. With no local player, both coordinates are
        // Integer.MIN_VALUE.
        int localTileX = GameClient.localPlayer == null
                ? Integer.MIN_VALUE
                : StaticAreaMesh.effectiveBaseX() + ((GameClient.localPlayer.worldX - 6) >> 7);
        int localTileY = GameClient.localPlayer == null
                ? Integer.MIN_VALUE
                : StaticAreaMesh.effectiveBaseY() + ((GameClient.localPlayer.worldY - 6) >> 7);
        int marked = 0;
        int retiredAreas = 0;
        int retiredMeshes = 0;
        long now = System.currentTimeMillis();

        int pendingPreserved;
        synchronized (StaticAreaMesh.lock) {
            // Read only for the log line below. Pending builds are left in place.
            pendingPreserved = StaticAreaMesh.pendingBuilds.size;
            LongMap.Entries iterator = new LongMap.Entries(StaticAreaMesh.areaMap);
            while (iterator.hasNext()) {
                LongMap.Entry entry = (LongMap.Entry) iterator.next();
                SceneNode area = (SceneNode) entry.value;
                // Null entries are removed, along with their key in touchedKeys and rebuildQueue,
                // and counted as retired.
                if (area == null) {
                    long key = entry.key;
                    iterator.remove();
                    StaticAreaMesh.touchedKeys.remove(key);
                    StaticAreaMesh.rebuildQueue.remove(Long.valueOf(key));
                    retiredAreas++;
                    continue;
                }

                // areas within view range are kept and refreshed, the rest are retired
                if (StaticAreaMesh.distanceSq(
                        area.originX,
                        area.originY,
                        localTileX,
                        localTileY) <= maxDistanceSquared) {
                    // In-range areas are refreshed. One that then has dirty layers is queued for
                    // rebuild at most once, because of the contains check.
                    area.invalidate();
                    if (!area.sources.isEmpty()
                            && !StaticAreaMesh.rebuildQueue.contains(area.key)) {
                        StaticAreaMesh.rebuildQueue.add(area.key);
                    }
                    marked++;
                } else {
                    StaticAreaMesh oldMesh = (StaticAreaMesh) StaticAreaMesh.compiledAreas.get(area.key);
                    if (StaticAreaMesh.retire(oldMesh)) {
                        retiredMeshes++;
                    }
                    // The node's previous mesh is retired separately only when it differs from the
                    // current mesh, so the same mesh is never retired twice.
                    if (area.previousMesh != oldMesh && StaticAreaMesh.retire(area.previousMesh)) {
                        retiredMeshes++;
                    }
                    StaticAreaMesh.touchedKeys.remove(area.key);
                    StaticAreaMesh.rebuildQueue.remove(Long.valueOf(area.key));
                    iterator.remove();
                    retiredAreas++;
                }
            }

            // The version is bumped only when an area was refreshed or removed.
            if (marked > 0 || retiredAreas > 0) {
                StaticAreaMesh.markChanged();
            }

            StaticAreaMesh.lastEvictCheckMillis = now;
        }
        if (marked > 0 || retiredAreas > 0 || pendingPreserved > 0) {
            System.out.println("[StaticAreaMesh] sceneRevalidate reason=" + reason
                    + " marked=" + marked
                    + " retiredAreas=" + retiredAreas
                    + " retiredMeshes=" + retiredMeshes
                    + " pendingPreserved=" + pendingPreserved);
        }
        GridMath.resetLimits();
        System.out.println("[TextureAssetManager] retainedSceneSwap reason=modular-scene-swap"
                + " lightDelta=(" + dx + "," + dy + ")"
                + " staticCache=" + StaticAreaMesh.cacheCount()
                + " staticPending=" + StaticAreaMesh.pendingCount()
                + " modelCache=" + CachedTerrainMesh.cachedCount());
    }

    /**
     * Bumps every atlas generation at once, while the heavier resetAtlas work waits for
     * processPendingResets. An empty reason is stored as "unknown".
     */
    public static void requestTerrainReset(String reason) {
        for (int i = 0; i < floorAtlases.length; i++) {
            floorAtlases[i].bumpGeneration();
        }
        wallFirstAtlas.bumpGeneration();
        wallSecondAtlas.bumpGeneration();
        fullResetReason = reason.isEmpty() ? "unknown" : reason;
        fullResetPending = true;
        GridMath.clearLimits();
    }

    /**
     * Clamps to 0..1, then scales and rounds: 0.5 gives 128 and 2.0 gives 255. NaN survives both
     * min and max, and Math.round(NaN) is 0, so NaN maps to 0.
     */
    public static int toUnitByte(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return Math.max(0, Math.min(255, Math.round(clamped * 255.0F)));
    }

    /**
     * Reads and replaces frameFlag under commandLock as one step, so no enqueue runs between the
     * two.
     */
    public static boolean exchangeFrameFlag(boolean value) {
        synchronized (commandLock) {
            boolean previous = frameFlag;
            frameFlag = value;
            return previous;
        }
    }

    public static AtlasSlot atlasSlot(int index) {
        return index >= 0 && index < atlasSlots.length ? atlasSlots[index] : null;
    }

    /**
     * Converts ARGB to RGBA with key-colour transparency. For example, 0x80123456 gives
     * 0x12345680. Zero alpha with a non-zero colour is treated as fully opaque, so 0x00123456
     * gives 0x123456FF, while 0 stays 0.
     */
    public static int toRgba8(int rgb, boolean hasMask) {
        int alpha = rgb >>> 24;
        int color = rgb & 0x00FFFFFF;

        // white (unless masked) and magenta are treated as transparent
        if (!hasMask && color == 0x00FFFFFF || color == 0x00FF00FF) {
            return 0;
        }

        if (alpha == 0) {
            return color != 0 ? color << 8 | 0xFF : 0;
        }

        return color << 8 | alpha;
    }

    /**
     * Sprites with an unusedStamp of 0 are never tracked. Otherwise put refreshes the access
     * position.
     */
    public static void trackSpriteTexture(WidgetSprite sprite) {
        if (sprite.unusedStamp == 0L) {
            return;
        }

        spriteLru.put(sprite, Boolean.TRUE);

        // At 513 entries the eldest sprite is evicted. evictSprite removes it from spriteLru, so
        // the map returns to 512.
        if (spriteLru.size() > 512) {
            Iterator iterator = spriteLru.keySet().iterator();
            WidgetSprite eldest = (WidgetSprite) iterator.next();
            evictionMeshes.remove(eldest);
            evictSprite(eldest);
        }
    }

    /**
     * Builds the pools only once, while the list is empty. With minWidth below 8192 there are
     * three pools. With displayScale 2 they are (1024,4096), (2048,2048) and (4096,2048). At 8192
     * or more, a 512 pool is added first and an 8192 pool last.
     */
    public static void createSizedPools(int minWidth, int displayScale) {
        synchronized (poolLock) {
            if (!sizedPools.isEmpty()) {
                return;
            }

            if (minWidth >= 8192) {
                sizedPools.add(new BakeParams(512, 4096 * displayScale));
            }

            sizedPools.add(new BakeParams(1024, 2048 * displayScale));
            sizedPools.add(new BakeParams(2048, 1024 * displayScale));
            sizedPools.add(new BakeParams(4096, 1024 * displayScale));

            if (minWidth >= 8192) {
                sizedPools.add(new BakeParams(8192, 512 * displayScale));
            }
        }
    }

    /**
     * Binds, and on first use creates, a 1x1 white texture on unit slot. Unit 0 is made active
     * again afterwards, so later binds elsewhere are not redirected to slot.
     */
    public static void bindBlankTexture(int slot) {
        if (Gdx.gl == null) {
            return;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot);
        if (blankTextureId == 0) {
            blankTextureId = createTexture(0);
            if (blankTextureId != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blankTextureId);
                ByteBuffer pixel = BufferUtils.newByteBuffer(4);
                // All four bytes are 0xFF, so byte order cannot change the colour.
                pixel.putInt(0, 0xFFFFFFFF);
                GLES20.glTexImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        GLES20.GL_RGBA,
                        1,
                        1,
                        0,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        pixel);
                // GLES defaults the minification filter to a mipmapped mode, and this texture has
                // no mipmaps. Without these parameters it would be incomplete when sampled.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            }
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blankTextureId);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * A depthFormat of 0 leaves the builder's depth setting unchanged.
     */
    public static GlFrameBuffer createPixmapBuffer(int width, int height, int depthFormat) {
        FrameBufferBuilder builder = new FrameBufferBuilder(width, height);
        builder.attach();
        if (depthFormat != 0) {
            builder.setDepthFormat(depthFormat);
        }
        return new GlFrameBuffer(builder);
    }

    /**
     * Builds a distance-field image from a mask of size columns by stride rows, where mask byte 0
     * means inside. The spread is one eighth of the smaller side. For 64x64 that gives spread 8
     * and radius 7, so a 15x15 window is searched around each texel.
     */
    public static Pixmap buildSignedDistanceField(int size, byte[] mask, int stride) {
        Pixmap output = new Pixmap(size, stride, Pixmap.Format.RGBA8888);
        output.setBlending(Pixmap.Blending.None);
        float spread = Math.max(0.001F, Math.min(size, stride) * 0.125F);
        int radius = (int) Math.ceil(spread) - 1;

        for (int py = 0; py < stride; py++) {
            int y0 = Math.max(0, py - radius);
            int y1 = Math.min(stride - 1, py + radius);

            for (int px = 0; px < size; px++) {
                boolean inside = mask[py * size + px] == 0;
                Pixmap directPixels = output;
                // A spread of 1 or less gives radius 0, and the output is binary: inside texels
                // get 0xFF (opaque black) and outside texels white.
                if (radius == 0) {
                    directPixels.drawPixel(
                            px,
                            py,
                            inside ? 0xFF : 0xFFFFFFFF);
                    continue;
                }

                int x0 = Math.max(0, px - radius);
                int x1 = Math.min(size - 1, px + radius);
                // Distances start at spread, so a texel with no opposite texel in its window
                // encodes as 255 outside or 0 inside.
                float distance = spread;
                float dx = spread;
                float dy = spread;

                // nearest opposite texel, split into horizontal, vertical and diagonal distances
                for (int sy = y0; sy <= y1; sy++) {
                    for (int sx = x0; sx <= x1; sx++) {
                        boolean otherInside = mask[sy * size + sx] == 0;
                        if (otherInside != inside) {
                            float deltaX = px - sx;
                            float deltaY = py - sy;
                            float candidate = (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
                            float absoluteX = Math.abs(deltaX);
                            float absoluteY = Math.abs(deltaY);
                            // An opposite texel counts as horizontal when |dx| > 1.5|dy|, vertical
                            // in the reverse case, and diagonal otherwise. For example, deltaX 3
                            // and deltaY 1 is horizontal, with distance sqrt(10) = 3.16.
                            if (absoluteX > absoluteY * 1.5F) {
                                dx = Math.min(dx, candidate);
                            } else if (absoluteY > absoluteX * 1.5F) {
                                dy = Math.min(dy, candidate);
                            } else {
                                distance = Math.min(distance, candidate);
                            }
                        }
                    }
                }

                if (inside) {
                    distance = -distance;
                    dx = -dx;
                    dy = -dy;
                }

                // Maps -spread..spread onto 0..255 with 0.5 as the edge. With spread 8 and an
                // outside dx of 3.16, red is round(0.698 * 255) = 178.
                int red = toUnitByte(0.5F + 0.5F * dx / spread);
                int green = toUnitByte(0.5F + 0.5F * dy / spread);
                int blue = toUnitByte(0.5F + 0.5F * distance / spread);
                directPixels.drawPixel(
                        px,
                        py,
                        red << 24 | green << 16 | blue << 8 | 0xFF);
            }
        }

        return output;
    }

    /**
     * Empties the scratch, static and layer lists. The interface command queues are left
     * untouched.
     */
    public static void clearQueues() {
        staticQueue.clear();
        staticModelQueue.clear();
        vertexScratch.clear();
        tempScratch.clear();
        modelTextureList.clear();
        largeLists.clear();
        smallLists.clear();
        mediumLists.clear();
        for (ArrayList layerList : layerLists) {
            if (layerList != null) {
                layerList.clear();
            }
        }
    }

    /**
     * Clears evictionPending only when no full reset, model reset, dirty pool or TerrainRenderer
     * debug flag remains. Until then, repeated calls return without effect.
     */
    public static void forceFullEvictionIfIdle() {
        if (!evictionPending || fullResetPending || modelResetPending
                || terrainPools.resetFlag || TerrainRenderer.debugEnabled) {
            return;
        }

        String reason = evictionReason;
        evictionPending = false;
        evictionReason = null;
        System.out.println("[TextureAssetManager] forceFullEviction drained reason="
                + (reason != null ? reason : "unknown"));
    }

    public static IndexedMeshRenderer createMeshBatch(boolean dynamic, int vertexCount, int indexCount, VertexAttribute... attributes) {
        // Buffer type 4 is used only when vertex-array support is present, and 2 otherwise. Pair
        // this with releaseBatch to keep batchCount balanced.
        int bufferType = Gdx.gl30 != null ? 4 : 2;
        IndexedMeshRenderer mesh = new IndexedMeshRenderer(bufferType, dynamic, vertexCount, indexCount, attributes);
        batchCount++;
        return mesh;
    }

    /**
     * Returns null without a GL context or when no texture id was produced. The texture and its
     * counter use sourceSlot as the kind.
     */
    public static SlotAttachment createTextureFromPixmap(Pixmap pixmap, int sourceSlot, boolean loadGpu) {
        if (Gdx.gl == null) {
            return null;
        }

        int textureId = createTexture(sourceSlot);
        if (textureId == 0) {
            return null;
        }

        try {
            TextureData copy = new PixmapTextureData(pixmap, null, loadGpu, false);
            return new SlotAttachment(textureId, copy, sourceSlot);
        } catch (RuntimeException e) {
            // If copying the pixmap fails, the new id is deleted so framebufferCounts stays
            // balanced, then the exception is rethrown.
            deleteTexture(sourceSlot, textureId);
            throw e;
        }
    }

    /**
     * Only non-transient meshes use the compact stride, and only when compaction is enabled.
     * Transient meshes always use 48 bytes. A VAO is requested when available, for non-transient
     * meshes always and for transient ones only if obmedex.retainedWorldMeshVao is true (the
     * default).
     */
    public static TerrainMesh allocVertexBuffer(int vertices, boolean transient_) {
        boolean staticMesh = !transient_ && COMPACT_FLOOR_VERTICES;
        int stride = staticMesh ? floorVertexStride : 48;
        ByteBuffer buffer = BufferUtils.newUnsafeByteBuffer(Math.multiplyExact(vertices, stride));
        try {
            TerrainMesh mesh = new TerrainMesh(
                    buffer,
                    Gdx.gl30 != null
                            && (!transient_
                            || Boolean.parseBoolean(
                            System.getProperty("obmedex.retainedWorldMeshVao", "true"))),
                    staticMesh);
            meshCount++;
            return mesh;
        } catch (RuntimeException | Error e) {
            // BufferUtils unsafe buffers are not reclaimed by the garbage collector. The buffer is
            // freed here if mesh construction throws, including an Error.
            BufferUtils.disposeUnsafeByteBuffer(buffer);
            throw e;
        }
    }

    /**
     * The five float attributes hold 3 + 4 + 3 + 3 + 2 = 15 floats per vertex. dynamic only
     * chooses the buffer type, and the second constructor argument is always false.
     */
    public static IndexedMeshRenderer createVertexMesh(int vertexCount, boolean dynamic) {
        int bufferType = dynamic && Gdx.gl30 != null ? 4 : 2;
        IndexedMeshRenderer mesh = new IndexedMeshRenderer(bufferType, false, vertexCount, 0,
                new VertexAttribute(32, 3, 5126, false, "a_pos"),
                new VertexAttribute(32, 4, 5126, false, "a_color"),
                new VertexAttribute(32, 3, 5126, false, "a_normal"),
                new VertexAttribute(32, 3, 5126, false, "a_tex"),
                new VertexAttribute(32, 2, 5126, false, "a_info"));
        meshCount++;
        return mesh;
    }

    /**
     * Zero ids are skipped. bufferCount drops by the number of non-zero ids even when skipGlDelete
     * suppresses the GL call, and never goes below zero.
     */
    public static void deleteBuffers(int[] ids) {
        if (ids == null || ids.length == 0 || Gdx.gl == null) {
            return;
        }

        IntBuffer buffer = BufferUtils.newIntBuffer(ids.length);
        int deletedCount = 0;
        for (int id : ids) {
            if (id != 0) {
                buffer.put(id);
                deletedCount++;
            }
        }

        buffer.flip();
        if (buffer.remaining() > 0) {
            if (!skipGlDelete) {
                GLES20.glDeleteBuffers(buffer.remaining(), buffer);
            }
            bufferCount = Math.max(0, bufferCount - deletedCount);
        }
    }

    /**
     * Lowers framebufferCounts[3], floored at zero, even when the GL delete is skipped.
     */
    public static void deleteFramebuffer(int id) {
        if (id == 0 || Gdx.gl20 == null) {
            return;
        }

        if (!skipGlDelete) {
            int[] values = new int[1];
            values[0] = id;
            GLES20.glDeleteFramebuffers(1, values, 0);
        }
        if (framebufferCounts[3] > 0) {
            framebufferCounts[3]--;
        }
    }

    /**
     * kind must match the value given to createTexture, or another kind's count is lowered.
     */
    public static void deleteTexture(int kind, int id) {
        if (id == 0 || Gdx.gl == null) {
            return;
        }

        if (!skipGlDelete) {
            int[] values = new int[1];
            values[0] = id;
            GLES20.glDeleteTextures(1, values, 0);
        }
        if (kind >= 0 && kind < framebufferCounts.length && framebufferCounts[kind] > 0) {
            framebufferCounts[kind]--;
        }
    }

    /**
     * Disposes every per-sprite texture and each variant map's textures before clearing the maps.
     * The LRU is emptied first, so later tracking starts fresh.
     */
    public static void clearSpriteCaches() {
        spriteLru.clear();
        Iterator textureIterator = uidTextures.values().iterator();
        while (textureIterator.hasNext()) {
            disposeResource((Texture) textureIterator.next());
        }
        uidTextures.clear();
        invalidSprites.clear();
        evictionMeshes.clear();
        Iterator variantIterator = variantTextures.values().iterator();
        while (variantIterator.hasNext()) {
            Map variants = (Map) variantIterator.next();
            Iterator variantTextureIterator = variants.values().iterator();
            while (variantTextureIterator.hasNext()) {
                disposeResource((Texture) variantTextureIterator.next());
            }
            variants.clear();
        }
        variantTextures.clear();
    }

    /**
     * After clearing, createSizedPools will build the pools again on its next call.
     */
    public static void disposeSizedPools() {
        synchronized (poolLock) {
            for (int i = 0; i < sizedPools.size(); i++) {
                ((BakeParams) sizedPools.get(i)).release();
            }
            sizedPools.clear();
        }
    }

    /**
     * Layered level arrays may hold spareTexture. Those entries are skipped in the loop so
     * spareTexture is released once, right after the loop.
     */
    public static void disposeAllCaches() {
        synchronized (resetLock) {
            disposeResource(whiteTexture);
            whiteTexture = null;
            clearSpriteCaches();
            Iterator layeredIterator = layeredTextures.values().iterator();
            while (layeredIterator.hasNext()) {
                Texture[] levels = (Texture[]) layeredIterator.next();
                for (int i = 0; i < levels.length; i++) {
                    if (levels[i] != spareTexture) {
                        disposeResource(levels[i]);
                    }
                }
            }
            layeredTextures.clear();
            disposeResource(spareTexture);
            spareTexture = null;
            Iterator namedIterator = namedTextures.values().iterator();
            while (namedIterator.hasNext()) {
                disposeResource((Texture) namedIterator.next());
            }
            namedTextures.clear();
        }
    }

    /**
     * Removes a sprite from every sprite map. disposeResource ignores null, so a sprite with no
     * cached texture is fine.
     */
    public static void evictSprite(WidgetSprite sprite) {
        spriteLru.remove(sprite);
        disposeResource((Texture) uidTextures.remove(sprite));
        Map variants = (Map) variantTextures.remove(sprite);
        if (variants != null) {
            Iterator variantIterator = variants.values().iterator();
            while (variantIterator.hasNext()) {
                disposeResource((Texture) variantIterator.next());
            }
        }
        invalidSprites.remove(sprite);
    }

    /**
     * The release goes through enqueueCommand, so it is ordered among the frame's other queued
     * commands.
     */
    public static void queueSpriteCommand(WidgetSprite sprite) {
        if (sprite == null) {
            return;
        }
        enqueueCommand(new ReleaseCommand(sprite));
    }

    public static void releaseBatch(IndexedMeshRenderer mesh) {
        if (mesh == null) {
            return;
        }
        mesh.dispose();
        if (batchCount > 0) {
            batchCount--;
        }
    }

    /**
     * Ids outside 0..3 are ignored. The slot's flag is zeroed even when the slot is already empty.
     */
    public static void releaseAtlasSlot(int id) {
        if (id < 0 || id >= atlasSlots.length) {
            return;
        }

        AtlasSlot slot = atlasSlots[id];
        if (slot != null) {
            ((GlFrameBuffer) slot).release();
            atlasSlots[id] = null;
        }
        slotFlags[id] = 0;
    }

    public static void disposeResource(Texture texture) {
        if (texture != null) {
            texture.dispose();
        }
    }

    public static void releaseVertexBuffer(Mesh buffer) {
        if (buffer == null) {
            return;
        }
        buffer.dispose();
        if (meshCount > 0) {
            meshCount--;
        }
    }

    /**
     * A full reset wins: it also clears any pending model reset, because it resets all atlases
     * including both wall atlases. It then returns without running the model branch.
     */
    public static void processPendingResets() {
        if (fullResetPending) {
            String reason = fullResetReason;
            fullResetPending = false;
            fullResetReason = null;
            modelResetPending = false;
            modelResetReason = null;
            for (int i = 0; i < floorAtlases.length; i++) {
                floorAtlases[i].resetAtlas();
            }
            wallFirstAtlas.resetAtlas();
            wallSecondAtlas.resetAtlas();
            // Chunk bookkeeping is replaced with empty arrays and marked dirty, so the pools
            // rebuild from nothing.
            terrainPools.cachedIndices = new int[0];
            terrainPools.spareIndices = new int[0];
            terrainPools.snapshotDirty = true;
            GridMath.resetLimits();
            System.out.println("[TerrainAtlas] reset allPools reason=" + (reason != null ? reason : "unknown"));
            return;
        }

        if (!modelResetPending) {
            return;
        }

        String reason = modelResetReason;
        modelResetPending = false;
        modelResetReason = null;
        // The audit runs at most four times and only for the "model-textures" reason. An audit
        // failure is printed, and the wall reset below still happens.
        if (FEATURE_AUDIT && "model-textures".equals(reason) && modelResetCount < 4) {
            modelResetCount++;
            try {
                System.out.println("[ModelTextureAudit] begin reset=" + modelResetCount
                        + " texturesNow=" + TextureRaster.textureCount);
                floorAtlases[3].auditTextures(reason);
                wallFirstAtlas.auditTextures(reason);
                wallSecondAtlas.auditTextures(reason);
                TerrainRenderer.auditModelTextures();
            } catch (RuntimeException e) {
                System.out.println("[ModelTextureAudit] failed error=" + e);
            }
        }
        wallFirstAtlas.resetAtlas();
        wallSecondAtlas.resetAtlas();
        GridMath.resetLimits();
        System.out.println("[TerrainAtlas] reset modelPools reason=" + (reason != null ? reason : "unknown"));
    }

    /**
     * Non-clip commands take the current SoftwareCanvas clip as x, y, width and height. Negative sizes
     * become 0, so left 10 and right 5 give width 0.
     */
    public static void enqueueCommand(DrawCommand command) {
        if (!command.isClipCommand() && !SoftwareCanvas.isRenderingOffscreen()) {
            int left = SoftwareCanvas.clipLeft;
            int top = SoftwareCanvas.clipTop;
            int right = SoftwareCanvas.clipRight;
            int bottom = SoftwareCanvas.clipBottom;

            int width = right - left;
            int height = bottom - top;
            if (!command.isClipCommand()) {
                command.hasClip = true;
                command.clipX = left;
                command.clipY = top;
                command.clipWidth = Math.max(0, width);
                command.clipHeight = Math.max(0, height);
            }
        }
        synchronized (commandLock) {
            // Order is assigned under commandLock. A LoginProfileStep reserves 4096 slots and any
            // other command 1. With the cursor at 10, a regular command gets layerOrder 10 and the
            // cursor moves to 11, while a login step moves it to 4106.
            int ownerId = command instanceof LoginProfileStep ? 4096 : 1;
            int layerOrder = commandCursor;
            boolean clipOwned = frameFlag;
            command.layerOrder = layerOrder;
            command.ownerId = ownerId;
            command.clipOwned = clipOwned;
            commandCursor += ownerId;
            pendingCommands.add(command);
        }
        if (command.traceId != 0L && WelbeLio.isEnabled()) {
            WelbeLio.logEvent(command.traceId, "render.command.queue",
                    "owner=" + command.label()
                            + " " + command.clipDescription()
                            + " afterModels=" + command.isPassCommand(),
                    "client5.interface-letter-queue:jadx/e0/r.java:135-153");
        }
    }

    /**
     * Reserves 4096 cursor slots for the command. It owns the clip only when the caller asks and
     * frameFlag is also set.
     */
    public static void enqueueModelCommand(AppDirs command, boolean clipOwned) {
        synchronized (commandLock) {
            int layerOrder = commandCursor;
            command.baseOffset = layerOrder;
            command.ownsClip = clipOwned && frameFlag;
            commandCursor += 4096;
            pendingModelCommands.add(command);
        }
    }

    /**
     * Emptied by clearQueues. layerLists has exactly four lists, created by the static block
     * below.
     */
    public static final ArrayList smallLists = new ArrayList(32);
    public static final ArrayList mediumLists = new ArrayList(128);
    public static final ArrayList[] layerLists = new ArrayList[4];
    public static final ArrayList largeLists = new ArrayList(2048);

    static {
        // Runs after the array above exists, so copyLayerLists and clearQueues find four non-null
        // lists.
        for (int i = 0; i < layerLists.length; i++) {
            layerLists[i] = new ArrayList(128);
        }
    }

    /**
     * Ignores a null array, and passes the ids only to the first wall atlas.
     */
    public static void discardAtlasIds(int[] ids) {
        if (wallFirstAtlas != null && ids != null) {
            wallFirstAtlas.ensureLayers(ids);
        }
    }
}
