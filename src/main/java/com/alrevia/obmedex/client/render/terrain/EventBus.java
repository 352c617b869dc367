/*
 * Acts as the static hub for shared renderer state: queued interface draw commands, terrain
 * atlases, texture pools, sprite textures and counters of live GL objects. Callers add draw
 * commands with enqueue, which gives each one a range of depth slots under queueLock.
 * swapCommandQueue turns those slots into depth values and publishes the list by swapping
 * references, and drainCommands replays the published list against an InterfacePrimitiveRenderer.
 * Each GL alloc/create helper raises a per-kind counter, and its matching delete/release helper
 * lowers it, never below zero. requestFullEviction, resetTerrainAtlases and swapScene raise
 * volatile pending flags for other renderer classes to act on; swapScene also revalidates cached
 * static area meshes around the player.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import app.animation.baked.BakedAnimationCache;
import app.animation.baked.TerrainTexturePool;
import buffer.EntryIterator;
import buffer.LongEntry;
import app.buffer.OffsetTable;
import app.welbelio.WelbeLio;
import app.client.GameClient;
import gfx.buffer.TextureBuilder;
import gfx.buffer.TextureSlot;
import glstate.GLStateTracker;
import gpu.GlyphImage;
import gpu.GpuBuffer;
import gpu.PixelBuffer;
import gpu.VertexAttribute;
import app.loop.SoftwareCanvas;
import app.sprites.WidgetSprite;
import app.passkey.GlConstants;
import app.vertex.LightBatch;
import app.vertex.LightSource;
import world.TerrainData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class EventBus {
    /**
     * Next free depth slot in the frame being built; enqueue advances it and swapCommandQueue
     * resets it to zero.
     */
    public static int queueOffset;
    /**
     * Copied into each command's dirty field at enqueue time and cleared when the queue is
     * swapped.
     */
    public static boolean deferredFlag;
    public static GlTexture cachedTexture;
    /**
     * Guards pendingList, sceneIndexes and the TerrainRenderer scene fields replaced during a
     * scene swap.
     */
    public static final Object renderLock = new Object();
    /**
     * Guards commandQueue, modelQueue, queueOffset and deferredFlag between producers and the
     * swap.
     */
    public static final Object queueLock = new Object();
    public static volatile long lastPublishNanos;
    public static int dumpCount;
    public static int dumpTick;
    public static volatile boolean terrainResetPending;
    public static volatile String terrainResetReason;
    public static volatile boolean reloadPending;
    public static volatile String reloadReason;
    public static final Object sceneLock = new Object();
    public static int frameCount;
    public static volatile boolean evictionPending;
    public static volatile String evictionReason;
    public static int spareCount;
    public static int renderbufferCount;
    public static int vboCount;
    public static int vaoCount;
    public static final boolean textureResetAudit = Boolean.getBoolean("obmedex.modelTextureResetAudit");
    private static final int TEXTURE_TYPE_COUNT = 7;
    private static final int TEXTURE_TYPE_FBO = 3;
    /**
     * Live GL object counts indexed by source kind; slot TEXTURE_TYPE_FBO counts framebuffers.
     */
    public static final int[] textureCounts = new int[TEXTURE_TYPE_COUNT];
    public static final Object atlasLock = new Object();
    /**
     * Four floor atlases, each created with capacity argument 64; resetTerrainAtlases bumps their
     * generation together with both wall atlases.
     */
    public static final TerrainAtlas[] floorAtlases = new TerrainAtlas[]{
        new TerrainAtlas("floorArrayTextures[32]", 64),
        new TerrainAtlas("floorArrayTextures[48]", 64),
        new TerrainAtlas("floorArrayTextures[64]", 64),
        new TerrainAtlas("floorArrayTextures[128]", 64)
    };
    public static final TerrainAtlas wallFirstAtlas = new TerrainAtlas("wallArrayFirstAtlas", 448);
    public static final TerrainAtlas wallSecondAtlas = new TerrainAtlas("wallArraySecondAtlas", 448);
    private static final int MAX_LAYER = 4;
    /**
     * layerSlots and layerStamps share indexes 0..MAX_LAYER-1; releaseLayer disposes a slot and
     * zeroes its stamp.
     */
    public static final TextureSlot[] layerSlots = new TextureSlot[MAX_LAYER];
    public static final int[] layerStamps = new int[MAX_LAYER];
    public static final TerrainChunkAsync chunkAsync = new TerrainChunkAsync();
    public static final ModelLoaderPool modelLoaderPool = new ModelLoaderPool();
    /**
     * Double buffer: producers append to commandQueue while the render side reads
     * publishedCommands, which swapCommandQueue replaces with a reference swap.
     */
    public static ArrayList commandQueue = new ArrayList(256);
    public static volatile ArrayList publishedCommands = new ArrayList(256);
    /**
     * Same double buffering as the command lists, for model commands.
     */
    public static ArrayList modelQueue = new ArrayList(8);
    public static volatile ArrayList publishedModels = new ArrayList(8);
    /**
     * Identity maps, so sprites are keyed by object identity rather than by equals.
     */
    public static final IdentityHashMap spriteTextures = new IdentityHashMap();
    public static final IdentityHashMap invalidSprites = new IdentityHashMap();
    public static final IdentityHashMap pendingSpriteRefs = new IdentityHashMap();
    public static final IdentityHashMap spriteVariantTextures = new IdentityHashMap();
    public static final IdentityHashMap spriteSources = new IdentityHashMap();
    public static final ArrayList pools = new ArrayList(5);
    public static final ArrayList primaryBatch = new ArrayList(2048);
    public static final ArrayList secondaryBatch = new ArrayList(128);
    public static final ArrayList tertiaryBatch = new ArrayList(512);
    public static final ArrayList quaternaryBatch = new ArrayList(8);
    public static final ArrayList pendingList = new ArrayList();
    public static final ArrayList extraBatch = new ArrayList(32);
    public static final ArrayList overflowBatch = new ArrayList(128);
    public static final ArrayList[] layerLists = new ArrayList[MAX_LAYER];
    public static final ArrayList mergedBatch;
    public static volatile int[] sceneIndexes;
    public static volatile int[] layerIndexes0;
    public static volatile int[] layerIndexes1;
    public static volatile int[] layerIndexes2;
    public static final boolean loginQueueTrace;

    static {
        // Every layer list exists from class load, so loadLayers and clearBatches can clear them
        // without creating them.
        for (int i = 0; i < MAX_LAYER; i++) {
            layerLists[i] = new ArrayList(128);
        }
        mergedBatch = new ArrayList(2048);
        sceneIndexes = new int[0];
        layerIndexes0 = new int[MAX_LAYER];
        layerIndexes1 = new int[MAX_LAYER];
        layerIndexes2 = new int[MAX_LAYER];
        // Set the login queue trace property to true to print dumps from drainCommands.
        loginQueueTrace = Boolean.parseBoolean(System.getProperty("obmedex.loginQueueTrace", "false"));
    }

    /**
     * Finalizes the frame being built and hands it to the render side; must run after the frame's
     * enqueue calls so that queueOffset is the frame's final slot count.
     */
    public static void swapCommandQueue() {
        boolean tracingCommands = WelbeLio.isEnabled();
        long chatCorrelationHash = tracingCommands ? WelbeLio.currentCorrelation() : 0L;
        int publishedCommandCount = 0;
        int tracedCommandCount = 0;
        synchronized (queueLock) {
            // depthNear is computed from the command's last slot and depthFar from its first slot;
            // both are scaled against queueOffset, the total slots used this frame, and the
            // command's dirty flag.
            for (RenderCommand command : (ArrayList<RenderCommand>) commandQueue) {
                int base = queueOffset;
                command.depthNear = RenderCommand.scaleFor(command.priority + command.sortKey - 0.25F, base, command.dirty);
                command.depthFar = RenderCommand.scaleFor(command.priority + 0.25F, base, command.dirty);
            }
            // Model commands take a fixed 4096-slot span starting at baseX, and the deferred flag
            // is never applied to them.
            for (ModelRenderCommand modelCommand : (ArrayList<ModelRenderCommand>) modelQueue) {
                modelCommand.clipMin = RenderCommand.scaleFor(modelCommand.baseX + 4096 - 0.25F, queueOffset, false);
                modelCommand.clipMax = RenderCommand.scaleFor(modelCommand.baseX + 0.25F, queueOffset, false);
            }
            // Publishing by reference keeps the copy cost at zero; the new list is sized from the
            // previous frame's count, at least 64, to limit regrowth.
            publishedCommands = commandQueue;
            commandQueue = new ArrayList(Math.max(64, publishedCommands.size()));
            // queueLock is reentrant, so this nested block runs while the outer hold is still in
            // place.
            synchronized (queueLock) {
                publishedModels = modelQueue;
                modelQueue = new ArrayList(Math.max(8, publishedModels.size()));
            }
            // The next frame starts numbering at slot zero with the deferred flag off, whatever a
            // caller left set.
            queueOffset = 0;
            deferredFlag = false;
            if (tracingCommands) {
                publishedCommandCount = publishedCommands.size();
                // A command counts as traced when its createdNanos is nonzero, which is the same
                // test drainCommands uses.
                for (int publishedCommandIndex = 0; publishedCommandIndex < publishedCommandCount; publishedCommandIndex++) {
                    if (((RenderCommand) publishedCommands.get(publishedCommandIndex)).createdNanos != 0L) {
                        tracedCommandCount++;
                    }
                }
            }
        }
        // The log call runs after the lock is released so that tracing does not lengthen the
        // producers' wait.
        if (tracingCommands) {
            WelbeLio.logEvent(chatCorrelationHash, "render.frame.publish", GlConstants.buildMixed("commands=", publishedCommandCount, " tracedCommands=", tracedCommandCount, " modelCommands=").append(publishedModels.size()).toString(), "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
            WelbeLio.clearCorrelation();
        }
    }

    /**
     * Replays only the published commands whose isSpecial() equals renderSpecial, so each call
     * runs one of the two groups in queue order.
     */
    public static void drainCommands(final InterfacePrimitiveRenderer renderer, final int viewportHeight, final boolean renderSpecial) {
        if (renderer == null) return;
        // Reads the volatile list once, so a swap during the loop does not change what this call
        // draws.
        final ArrayList cmds = publishedCommands;
        final int n = cmds.size();
        boolean _loginSeen = false;
        // The login-command scan runs only on the non-special pass, so each frame counts at most
        // once toward dumpTick.
        if (!renderSpecial && loginQueueTrace) {
            for (int _i = 0; _i < n; _i++) {
                if (cmds.get(_i) instanceof LoginProfileCommand) {
                    _loginSeen = true;
                    break;
                }
            }
        }
        // dumpTick advances on every frame that has a login command; a dump prints for each of the
        // first five such frames and then on every 600th.
        if (loginQueueTrace && _loginSeen && (++dumpTick % 600 == 0 || dumpCount < 5)) {
            dumpCount++;
            final StringBuilder _sb = new StringBuilder(n * 28);
            _sb.append("[LOGINQ] dump#").append(dumpCount).append(" tick=");
            GlConstants.appendMixed(_sb, dumpTick, " n=", n, " vH=");
            _sb.append(viewportHeight);
            for (int _i = 0; _i < n; _i++) {
                _sb.append("\n[LOGINQ]   ").append(_i).append(' ').append(((RenderCommand) cmds.get(_i)).describeType());
            }
            System.out.println(_sb);
        }
        for (int i = 0; i < n; i++) {
            final RenderCommand command = (RenderCommand) cmds.get(i);
            if (command.isSpecial() == renderSpecial) {
                // Frame-pass commands keep whatever depth the renderer already holds; other
                // commands draw at the midpoint of their near and far values.
                if (!command.isFramePass()) {
                    renderer.depth = (command.depthNear + command.depthFar) * 0.5f;
                }
                final long createdNanos = command.createdNanos;
                // On the traced path the command's correlation is swapped in and is restored in
                // finally, even if execute throws.
                if (createdNanos != 0L && WelbeLio.isEnabled()) {
                    final long save = WelbeLio.swapCorrelation(createdNanos);
                    try {
                        if (command.clipOwned) {
                            renderer.setClip(command.clipX, command.clipY, command.clipWidth, command.clipHeight);
                        }
                        WelbeLio.logEvent(createdNanos, "gl.command.submit", "owner=" + command.getDescription() + " " + command.describeClip() + " viewportH=" + viewportHeight + " afterModels=" + command.isSpecial(), "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
                        command.execute(renderer, viewportHeight);
                    } finally {
                        WelbeLio.setCorrelation(save);
                    }
                    continue;
                }
                // Only commands that took a clip in enqueue change the scissor; others inherit the
                // clip left by the previous command.
                if (command.clipOwned) {
                    renderer.setClip(command.clipX, command.clipY, command.clipWidth, command.clipHeight);
                }
                command.execute(renderer, viewportHeight);
            }
        }
        // Clears the clip state so that drawing after the drain is not scissored by the last
        // command.
        renderer.clipActive = false;
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Copies up to MAX_LAYER lists; extra input entries are ignored, and a missing, null or empty
     * entry leaves that layer empty.
     */
    public static void loadLayers(final ArrayList[] layers) {
        for (int i = 0; i < layerLists.length; i++) {
            layerLists[i].clear();
            if (i < layers.length && layers[i] != null && !layers[i].isEmpty()) {
                layerLists[i].addAll(layers[i]);
            }
        }
    }

    /**
     * Replaces the contents of the primary and secondary batches in place; a null argument clears
     * that batch.
     */
    public static void setBatches(final ArrayList primary, final ArrayList secondary) {
        primaryBatch.clear();
        if (primary != null && !primary.isEmpty()) {
            primaryBatch.addAll(primary);
        }
        secondaryBatch.clear();
        if (secondary != null && !secondary.isEmpty()) {
            secondaryBatch.addAll(secondary);
        }
    }

    /**
     * Copies under renderLock so that readers holding the lock never see a half-filled list.
     */
    public static void setPending(final List pending) {
        synchronized (renderLock) {
            pendingList.clear();
            if (pending != null && !pending.isEmpty()) {
                pendingList.addAll(pending);
            }
        }
    }

    /**
     * reason must be non-null because isEmpty is called on it; an empty string is recorded as
     * "unknown".
     */
    public static void requestFullEviction(final String reason) {
        final String normalizedReason = reason.isEmpty() ? "unknown" : reason;
        evictionReason = normalizedReason;
        evictionPending = true;
        TerrainRenderer.requestRebuild();
        resetTerrainAtlases(normalizedReason);
        // Every subsystem gets the same reason, and evictionPending stays set until logEviction
        // sees the other pending flags cleared.
        chunkAsync.dirty = true;
        ModelMeshCache.requestClear(normalizedReason);
        StaticAreaMesh.pendingClearReason = normalizedReason.isEmpty() ? "unknown" : normalizedReason;
        StaticAreaMesh.pendingClear = true;
        TerrainRenderer.reloadPending = true;
        TerrainRenderer.reloadReason = normalizedReason;
        BakedAnimationCache.clear();
    }

    /**
     * Shifts the retained scene by (dx, dy) tiles instead of rebuilding it: dx=1 moves every
     * light's x down by 128, matching a base that moved one tile east.
     */
    public static void swapScene(TerrainData newData, int dx, int dy) {
        LightBatch lb = LightBatch.INSTANCE;
        synchronized (lb) {
            float shiftX = dx * 128.0f;
            float shiftZ = dy * 128.0f;
            for (int li = 0; li < lb.lights.size(); ++li) {
                LightSource light = (LightSource) lb.lights.get(li);
                light.moveTo(light.x - shiftX, light.y, light.z - shiftZ);
            }
            lb.renderState = newData;
            // Integer.MIN_VALUE as lastFrame makes the light batch look stale on its next frame
            // check.
            lb.lastFrame = Integer.MIN_VALUE;
        }
        // The swap frame is set three ticks ahead of the current frameTick.
        TerrainRenderer.sceneSwapFrame = app.journal.GameClient.frameTick + 3;
        synchronized (renderLock) {
            TerrainRenderer.bakeSerial++;
            // A fresh empty snapshot with the next revision number replaces the current one, so
            // consumers that compare revisions notice the swap.
            TerrainRenderer.emptyBatch = new SceneSnapshot(TerrainRenderer.emptyBatch.revision + 1L, null, null, new ArrayList(0), new int[0]);
            sceneIndexes = new int[0];
            TerrainRenderer.minLayer = Integer.MIN_VALUE;
        }
        chunkAsync.dirty = true;
        String swapReason = "modular-scene-swap".isEmpty() ? "unknown" : "modular-scene-swap";
        // Revalidation radius in tiles: with a resolved render distance of 50, 50*0.5+4+16 = 45,
        // which gives revalDistSq = 2025.
        float mdrX = Math.round(GameClient.resolveRenderDistance(GameClient.renderDistanceSetting) * 0.5f + 4.0f + 16.0f);
        float revalDistSq = mdrX * mdrX;
        // (fineX - 6) >> 7 turns fine units into tiles with flooring division by 128; without a
        // local player both coordinates are Integer.MIN_VALUE.
        int playerWorldX = GameClient.localPlayer == null ? Integer.MIN_VALUE : StaticAreaMesh.getEffectiveBaseX() + (GameClient.localPlayer.fineX - 6 >> 7);
        int playerWorldY = GameClient.localPlayer == null ? Integer.MIN_VALUE : StaticAreaMesh.getEffectiveBaseY() + (GameClient.localPlayer.fineY - 6 >> 7);
        long revalNow = System.currentTimeMillis();
        int marked = 0;
        int retiredAreas = 0;
        int meshesToGc = 0;
        int pendingBefore = 0;
        Object object = StaticAreaMesh.areaLock;
        // Runs under areaLock with the iterator's own remove, so the area map is changed safely
        // during the walk.
        synchronized (object) {
            pendingBefore = StaticAreaMesh.pendingMeshes.count;
            EntryIterator areaIterator = StaticAreaMesh.areas.iterator();
            while (true) {
                if (!areaIterator.hasNext()) {
                    if (marked > 0 || retiredAreas > 0) {
                        // The mesh generation advances only when at least one area was marked or
                        // retired.
                        StaticAreaMesh.bumpGeneration();
                    }
                    StaticAreaMesh.lastEvictCheckMillis = revalNow;
                    break;
                }
                LongEntry entry = (LongEntry) areaIterator.next();
                TerrainArea area = (TerrainArea) entry.value;
                // Entries with a null area are dropped from the map, the touched set and the
                // rebuild queue.
                if (area == null) {
                    long k = entry.key;
                    areaIterator.remove();
                    StaticAreaMesh.touchedKeys.remove(k);
                    // The cast boxes the key so that the remove taking an object is chosen.
                    StaticAreaMesh.rebuildQueue.remove((Object) k);
                    ++retiredAreas;
                } else if (StaticAreaMesh.distanceSqTo(area.tileX, area.tileY, playerWorldX, playerWorldY) <= revalDistSq) {
                    area.markDirty();
                    if (!area.entries.isEmpty() && !StaticAreaMesh.rebuildQueue.contains(area.key)) {
                        StaticAreaMesh.rebuildQueue.add(area.key);
                    }
                    ++marked;
                } else {
                    // Out-of-range areas retire both the mesh registered under their key and their
                    // own owner when that is a different mesh, so neither is left behind.
                    StaticAreaMesh currentOwner = (StaticAreaMesh) StaticAreaMesh.meshesByKey.get(area.key);
                    if (StaticAreaMesh.retireMesh(currentOwner)) {
                        ++meshesToGc;
                    }
                    if (area.owner != currentOwner && StaticAreaMesh.retireMesh(area.owner)) {
                        ++meshesToGc;
                    }
                    StaticAreaMesh.touchedKeys.remove(area.key);
                    StaticAreaMesh.rebuildQueue.remove((Object) area.key);
                    areaIterator.remove();
                    ++retiredAreas;
                }
            }
        }
        // Logs only when something changed or meshes were already pending.
        if (marked > 0 || retiredAreas > 0 || pendingBefore > 0) {
            StringBuilder builder = new StringBuilder("[StaticAreaMesh] sceneRevalidate reason=");
            builder.append(swapReason).append(" marked=").append(marked).append(" retiredAreas=");
            GlConstants.appendMixed(builder, retiredAreas, " retiredMeshes=", meshesToGc, " pendingPreserved=");
            GlConstants.appendAndPrint(builder, pendingBefore, System.out);
        }
        SunLighting.onSceneSwap();
        System.out.println("[TextureAssetManager] retainedSceneSwap reason=" + "modular-scene-swap" + " lightDelta=(" + dx + "," + dy + ")"
            + " staticCache=" + StaticAreaMesh.getCacheSize() + " staticPending=" + StaticAreaMesh.getPendingCount()
            + " modelCache=" + ModelMeshCache.getEntryCount());
    }

    /**
     * Invalidates every terrain atlas by generation and then raises the pending reset flag that
     * the consumer checks.
     */
    public static void resetTerrainAtlases(final String reason) {
        for (TerrainAtlas terrainAtlas : floorAtlases) {
            terrainAtlas.bumpGeneration();
        }
        wallFirstAtlas.bumpGeneration();
        wallSecondAtlas.bumpGeneration();
        terrainResetReason = reason.isEmpty() ? "unknown" : reason;
        terrainResetPending = true;
        SunLighting.invalidate();
    }

    /**
     * Clamps to [0,1] and scales to 0..255 with rounding: 0.5 gives 127.5, which rounds to 128,
     * and NaN gives 0.
     */
    public static int toByte(final float value) {
        return Math.max(0, Math.min(255, Math.round(Math.max(0.0f, Math.min(1.0f, value)) * 255.0f)));
    }

    /**
     * Returns the previous value so a caller can restore it; enqueue reads the flag under the same
     * lock.
     */
    public static boolean setDeferredFlag(final boolean nextValue) {
        synchronized (queueLock) {
            final boolean oldValue = deferredFlag;
            deferredFlag = nextValue;
            return oldValue;
        }
    }

    /**
     * Returns null for an out-of-range layer or an empty slot.
     */
    public static TextureSlot layerSlot(final int layer) {
        return layer >= 0 && layer < layerSlots.length ? layerSlots[layer] : null;
    }

    // ARGB to RGBA: a zero alpha counts as opaque unless the colour is black.
    public static int packColor(final int color, final boolean isFirstPass) {
        // Any color whose rgb is 16711935 becomes fully transparent, and so does all-bits rgb
        // outside the first pass. Example: 0x00123456 has zero alpha and nonzero rgb, so it gives
        // 0x123456FF.
        final int alpha = color >>> 24;
        final int rgb = color & 16777215;
        if ((!isFirstPass && rgb == 16777215) || rgb == 16711935) {
            return 0;
        }
        return (alpha == 0) ? ((rgb != 0) ? ((rgb << 8) | 255) : 0) : ((rgb << 8) | alpha);
    }

    /**
     * Handle 0 is ignored. Without a writer handle nothing is deleted and the count stays the
     * same.
     */
    public static void deleteRenderbuffer(final int rbo) {
        if (rbo == 0) {
            return;
        }
        GLStateTracker writer = OffsetTable.writerHandle;
        if (writer != null) {
            writer.scratch[0] = rbo;
            GLES20.glDeleteRenderbuffers(1, writer.scratch, 0);
            if (renderbufferCount > 0) {
                --renderbufferCount;
            }
        }
    }

    /**
     * Runs at most once: after pools exist, later calls return at once. With a max size below 8192
     * and touchMultiplier 2, this builds three pools (1024/4096, 2048/2048, 4096/2048); at 8192 or
     * more it adds the 512 and 8192 pools at the ends.
     */
    public static void initPools(final int openGlMaxTextureSize, final int touchMultiplier) {
        synchronized (atlasLock) {
            if (!pools.isEmpty()) {
                return;
            }
            if (openGlMaxTextureSize >= 8192) {
                pools.add(new TerrainTexturePool(512, 4096 * touchMultiplier));
            }
            pools.add(new TerrainTexturePool(1024, 2048 * touchMultiplier));
            pools.add(new TerrainTexturePool(2048, 1024 * touchMultiplier));
            pools.add(new TerrainTexturePool(4096, 1024 * touchMultiplier));
            if (openGlMaxTextureSize >= 8192) {
                pools.add(new TerrainTexturePool(8192, 512 * touchMultiplier));
            }
            // Textures are created only after the list is complete, still under atlasLock.
            for (TerrainTexturePool terrainTexturePool : (ArrayList<TerrainTexturePool>) pools) {
                terrainTexturePool.createTextures();
            }
        }
    }

    // Red, green and blue hold the signed distance to the nearest texel of opposite coverage,
    // split into mainly horizontal, mainly vertical and diagonal directions.
    public static PixelBuffer buildDistanceField(final int width, final byte[] alpha, final int height) {
        // radius is one eighth of the smaller side and at least 0.001; a 64x32 image gives radius
        // 4.
        final PixelBuffer buffer = new PixelBuffer(width, height, 7);
        buffer.setMode(1);
        final float radius = Math.max(0.001f, Math.min(width, height) * 0.125f);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final int column = GlConstants.clampDiff(width, 1, (int) (float) x, 0);
                // Because the alpha byte is an integer, a texel counts as inside only when its
                // alpha is exactly 0.
                final boolean inside = (alpha[Math.max(0, Math.min((int) (float) y, height - 1)) * width + column] & 0xFF) < 0.25f;
                float horizontal = Float.MAX_VALUE;
                float vertical = Float.MAX_VALUE;
                float diagonal = Float.MAX_VALUE;
                // Brute force over all texels, so the cost grows with the square of the pixel
                // count.
                for (int sy = 0; sy < height; ++sy) {
                    for (int sx = 0; sx < width; ++sx) {
                        final boolean searchInside = (alpha[sy * width + sx] & 0xFF) < 0.25f;
                        if (searchInside == inside) {
                            continue;
                        }
                        final float dx = x - sx;
                        final float dy = y - sy;
                        final float distance = (float)Math.sqrt(dy * dy + dx * dx);
                        final float absDx = Math.abs(dx);
                        final float absDy = Math.abs(dy);
                        // A direction counts as horizontal when |dx| exceeds 1.5|dy|, and as
                        // vertical in the mirror case; everything else is diagonal.
                        if (absDx > absDy * 1.5f) {
                            horizontal = Math.min(horizontal, distance);
                        } else if (absDy > absDx * 1.5f) {
                            vertical = Math.min(vertical, distance);
                        } else {
                            diagonal = Math.min(diagonal, distance);
                        }
                    }
                }
                // Inside texels store negative distances, so values below the midpoint mean
                // transparent.
                if (inside) {
                    horizontal = -horizontal;
                    vertical = -vertical;
                    diagonal = -diagonal;
                }
                // Maps distance d to d/(2*radius)+0.5: with radius 4, d=2 gives 0.75 and then 191,
                // and d=-2 gives 64. A direction with no opposite texel keeps MAX_VALUE and clamps
                // to 255, or to 0 when inside.
                final int r = toByte(horizontal * 0.5f / radius + 0.5f);
                final int g = toByte(vertical * 0.5f / radius + 0.5f);
                final int b = toByte(diagonal * 0.5f / radius + 0.5f);
                ((Gdx2DPixmap) buffer.pixmap).setPixel(x, y, (b << 8) | ((r << 24) | (g << 16)) | 0xFF);
            }
        }
        return buffer;
    }

    /**
     * Takes no lock itself; resetAll calls it under renderLock.
     */
    public static void clearBatches() {
        primaryBatch.clear();
        secondaryBatch.clear();
        tertiaryBatch.clear();
        quaternaryBatch.clear();
        pendingList.clear();
        extraBatch.clear();
        overflowBatch.clear();
        mergedBatch.clear();
        for (final ArrayList list : layerLists) {
            if (list != null) {
                list.clear();
            }
        }
    }

    public static void resetAll() {
        synchronized (renderLock) {
            clearBatches();
            sceneIndexes = new int[0];
        }
        // The layer index arrays are replaced with new zeroed arrays outside the lock, and their
        // volatile writes publish them.
        layerIndexes0 = new int[MAX_LAYER];
        layerIndexes1 = new int[MAX_LAYER];
        layerIndexes2 = new int[MAX_LAYER];
    }

    /**
     * Clears the eviction flag only once every subsystem flag that requestFullEviction raised has
     * been cleared.
     */
    public static void logEviction() {
        if (evictionPending && !terrainResetPending && !reloadPending && !chunkAsync.dirty && !TerrainRenderer.reloadPending) {
            final String reason = evictionReason;
            evictionPending = false;
            evictionReason = null;
            System.out.println("[TextureAssetManager] forceFullEviction drained reason=" + (reason == null ? "unknown" : reason));
        }
    }

    /**
     * A color attachment is always added; a depth attachment only when withDepth is set.
     */
    public static ManagedFramebuffer createFramebuffer(final int w, final int h, final boolean withDepth) {
        final TextureBuilder builder = new TextureBuilder(w, h);
        builder.attachColor();
        if (withDepth) {
            builder.attachDepth();
        }
        return new ManagedFramebuffer(builder);
    }

    public static GpuBuffer createMesh(final boolean isStatic, final int maxVertices, final int maxIndices, final VertexAttribute... attributes) {
        // The first GpuBuffer argument is 4 when OffsetTable.indexer is set, else 2. Counted in
        // vaoCount, which releaseMesh lowers.
        final int floatsPerVertex = (OffsetTable.indexer != null) ? 4 : 2;
        final GpuBuffer mesh = new GpuBuffer(floatsPerVertex, isStatic, maxVertices, maxIndices, attributes);
        ++vaoCount;
        return mesh;
    }

    /**
     * Returns null when there is no reader handle or no handle can be made. If building the
     * texture throws, the handle is deleted and its count lowered before the error is rethrown.
     */
    public static GlTexture createTexture(final PixelBuffer buffer, final int source, final boolean upload) {
        if (OffsetTable.readerHandle == null) {
            return null;
        }
        final int handle = allocTexture(source);
        if (handle == 0) {
            return null;
        }
        try {
            return new GlTexture(handle, new PixelBuffer(buffer, upload), source);
        } catch (RuntimeException error) {
            deleteTexture(source, handle);
            throw error;
        }
    }

    public static GpuBuffer createRetainedMesh(final int maxVertices) {
        // The retained-mesh property defaults to true.
        final boolean enabled = Boolean.parseBoolean(System.getProperty("obmedex.retainedWorldMeshVao", "true"));
        return createWorldMesh(maxVertices, enabled);
    }

    public static GpuBuffer createWorldMesh(final int maxVertices, final boolean useVao) {
        final int floatsPerVertex = (useVao && OffsetTable.indexer != null) ? 4 : 2;
        // Dynamic buffer with no index capacity and five attributes of 3, 4, 3, 3 and 2
        // components. Counted in vboCount, which releaseVertexBuffer lowers.
        final GpuBuffer mesh = new GpuBuffer(floatsPerVertex, false, maxVertices, 0, new VertexAttribute("a_pos", 32, 3), new VertexAttribute("a_color", 32, 4), new VertexAttribute("a_normal", 32, 3), new VertexAttribute("a_tex", 32, 3), new VertexAttribute("a_info", 32, 2));
        ++vboCount;
        return mesh;
    }

    /**
     * Pairs with allocFramebuffer. Handle 0 or a missing writer handle changes nothing.
     */
    public static void deleteFramebuffer(final int fbo) {
        if (fbo == 0) {
            return;
        }
        GLStateTracker writer = OffsetTable.writerHandle;
        if (writer != null) {
            writer.scratch[0] = fbo;
            GLES20.glDeleteFramebuffers(1, writer.scratch, 0);
            if (textureCounts[TEXTURE_TYPE_FBO] > 0) {
                --textureCounts[TEXTURE_TYPE_FBO];
            }
        }
    }

    /**
     * Pairs with allocTexture. A source outside textureCounts still deletes the handle but leaves
     * every count as it is.
     */
    public static void deleteTexture(final int source, final int handle) {
        if (handle == 0) {
            return;
        }
        GLStateTracker reader = OffsetTable.readerHandle;
        if (reader != null) {
            reader.scratch[0] = handle;
            GLES20.glDeleteTextures(1, reader.scratch, 0);
            if (source >= 0 && source < textureCounts.length && textureCounts[source] > 0) {
                --textureCounts[source];
            }
        }
    }

    /**
     * Disposes every base texture and every per-variant texture, then empties the sprite maps.
     */
    public static void releaseAllSprites() {
        final Iterator textures = spriteTextures.values().iterator();
        Object value;
        while (textures.hasNext()) {
            value = textures.next();
            releaseTexture((GlyphImage) value);
        }
        spriteTextures.clear();
        invalidSprites.clear();
        pendingSpriteRefs.clear();
        Iterator variantMaps = spriteVariantTextures.values().iterator();
        while (variantMaps.hasNext()) {
            value = variantMaps.next();
            Iterator variants = ((Map) value).values().iterator();
            while (variants.hasNext()) {
                Object texture = variants.next();
                releaseTexture((GlyphImage) texture);
            }
            ((Map) value).clear();
        }
        spriteVariantTextures.clear();
    }

    /**
     * releaseTexture accepts null, so sprites without a base texture or variants need no check.
     */
    public static void releaseSprite(final WidgetSprite sprite) {
        releaseTexture((GlyphImage) spriteTextures.remove(sprite));
        final Map variants = (Map) spriteVariantTextures.remove(sprite);
        if (variants != null) {
            for (final GlyphImage texture : (Collection<GlyphImage>) variants.values()) {
                releaseTexture(texture);
            }
        }
        invalidSprites.remove(sprite);
    }

    /**
     * Ignores null. The release is wrapped in a FloorRemoveTask and deferred through the command
     * queue instead of being done here.
     */
    public static void queueSpriteRelease(final WidgetSprite sprite) {
        if (sprite == null) {
            return;
        }
        enqueue(new FloorRemoveTask(sprite));
    }

    public static void releaseMesh(final GpuBuffer mesh) {
        if (mesh == null) {
            return;
        }
        mesh.dispose();
        if (vaoCount > 0) {
            --vaoCount;
        }
    }

    /**
     * Every non-null slot must be a ManagedFramebuffer. The stamp is zeroed even when the slot was
     * already empty.
     */
    public static void releaseLayer(final int layer) {
        if (layer >= 0 && layer < layerSlots.length) {
            final TextureSlot slot = layerSlots[layer];
            if (slot != null) {
                ((ManagedFramebuffer) slot).dispose();
                layerSlots[layer] = null;
            }
            layerStamps[layer] = 0;
        }
    }

    /**
     * Every non-null texture must be a GlTexture.
     */
    public static void releaseTexture(final GlyphImage texture) {
        if (texture != null) {
            ((GlTexture)texture).dispose();
        }
    }

    public static void releaseVertexBuffer(final GpuBuffer mesh) {
        if (mesh == null) {
            return;
        }
        mesh.dispose();
        if (vboCount > 0) {
            --vboCount;
        }
    }

    /**
     * Unless the command is a frame pass or offscreen rendering is active, it captures the current
     * SoftwareCanvas clip; clip width and height are clamped at zero.
     */
    public static void enqueue(final RenderCommand command) {
        if (!command.isFramePass() && !SoftwareCanvas.isRenderingOffscreen()) {
            final int clipLeft = SoftwareCanvas.clipLeft;
            final int clipTop = SoftwareCanvas.clipTop;
            final int clipRight = SoftwareCanvas.clipRight;
            final int clipBottom = SoftwareCanvas.clipBottom;
            if (!command.isFramePass()) {
                command.clipOwned = true;
                command.clipX = clipLeft;
                command.clipY = clipTop;
                command.clipWidth = Math.max(0, clipRight - clipLeft);
                command.clipHeight = Math.max(0, clipBottom - clipTop);
            }
        }
        synchronized (queueLock) {
            // Login profile commands reserve a wider slice of the depth range.
            final int slots = (command instanceof LoginProfileCommand) ? 4096 : 1;
            final int base = queueOffset;
            final boolean deferred = deferredFlag;
            command.priority = base;
            command.sortKey = slots;
            command.dirty = deferred;
            queueOffset += slots;
            commandQueue.add(command);
        }
        if (command.createdNanos != 0L && WelbeLio.isEnabled()) {
            WelbeLio.logEvent(command.createdNanos, "render.command.queue", "owner=" + command.getDescription() + " " + command.describeClip() + " afterModels=" + command.isSpecial(), "client5.interface-letter-queue:jadx/e0/r.java:135-153");
        }
    }

    /**
     * Null ids are ignored, and only the first wall atlas receives the request.
     */
    public static void requestTextures(final int[] textureIds) {
        if (wallFirstAtlas == null || textureIds == null) {
            return;
        }
        wallFirstAtlas.requestTextures(textureIds);
    }

    public static boolean isEvictionPending() {
        return evictionPending;
    }

    /**
     * Returns 0 without a writer handle; only a nonzero handle is counted.
     */
    public static int allocFramebuffer() {
        GLStateTracker writer = OffsetTable.writerHandle;
        if (writer == null) {
            return 0;
        }
        GLES20.glGenFramebuffers(1, writer.scratch, 0);
        final int handle = writer.scratch[0];
        if (handle != 0) {
            ++textureCounts[TEXTURE_TYPE_FBO];
        }
        return handle;
    }

    /**
     * source selects the textureCounts slot; a handle for a source outside 0..6 is still returned
     * but not counted.
     */
    public static int allocTexture(final int source) {
        GLStateTracker reader = OffsetTable.readerHandle;
        if (reader == null) {
            return 0;
        }
        GLES20.glGenTextures(1, reader.scratch, 0);
        final int handle = reader.scratch[0];
        if (handle != 0 && source >= 0 && source < textureCounts.length) {
            ++textureCounts[source];
        }
        return handle;
    }

    /**
     * put returns the previous mark, so each sprite object is logged at most once until
     * releaseSprite or releaseAllSprites clears invalidSprites.
     */
    public static void logSpriteFailure(final WidgetSprite sprite, final int sourceWidth, final int sourceHeight, final long sourceArea, final long destinationArea, final RuntimeException error) {
        if (invalidSprites.put(sprite, Boolean.TRUE) != null) {
            return;
        }
        System.err.println("[TextureAssetManager] skip invalid interface sprite texture uid=" + sprite.hashId + " deferredName=" + sprite.name + " source=" + sourceWidth + "x" + sourceHeight + " dest=" + sprite.width + "x" + sprite.height + " original=" + sprite.sourceWidth + "x" + sprite.sourceHeight + " pixels=" + sprite.pixels.length + " pixelCount=" + sourceArea + " byteCount=" + destinationArea);
        if (error != null) {
            error.printStackTrace();
        }
    }

}
