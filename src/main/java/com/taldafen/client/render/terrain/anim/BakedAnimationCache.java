package com.taldafen.client.render.terrain.anim;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.model.Model;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Orchestrator for baked-texture skeletal animation.
 *
 * Atlas tiers sized by vertex count hold one baked frame per row. Frames are baked
 * on a small background pool and uploaded on the GL thread, so the renderer uses
 * the cpu fallback until a frame is ready instead of hitching.
 */
public final class BakedAnimationCache {

    /** fallback max texture size when the device limit can't be queried */
    private static final int DEFAULT_MAX_DIM = 4096;

    // high texture units reserved for the baked atlas samplers so the base diffuse keeps unit 0.
    public static final int POSITION_TEX_UNIT = 14;
    /**
     * bindFor binds the position/alpha atlas to unit 14 and the normal atlas to unit 15.
     */
    public static final int NORMAL_TEX_UNIT = 15;

    /**
     * Kept in ascending width order. atlasFor returns the first tier that fits, so each model
     * lands in the smallest adequate tier.
     */
    private static final List<BakedFrameTexture> atlases = new ArrayList<>();
    private static final ConcurrentHashMap<String, BakedFrame> cache = new ConcurrentHashMap<>();
    /**
     * Bake threads add to this queue and the GL thread polls it, so it must be a concurrent queue.
     */
    private static final Queue<PendingUpload> pendingUploads = new ConcurrentLinkedQueue<>();

    private static final AtomicInteger bakeThreadIds = new AtomicInteger();
    /**
     * Pool size is cpus/2, clamped to 1..2. For example, 8 cores give 2 threads and 1 core gives
     * 1.
     */
    private static final ExecutorService bakePool = Executors.newFixedThreadPool(
            Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2)),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "obmedex-baked-animation-" + bakeThreadIds.incrementAndGet());
                    // Daemon threads, so queued bakes never keep the JVM alive at exit.
                    t.setDaemon(true);
                    return t;
                }
            });

    private static boolean initialized = false;
    private static int maxDim = DEFAULT_MAX_DIM;
    /**
     * -1 means nothing is known to be bound, which forces the next bindFor to bind.
     */
    private static int boundPos = -1;
    private static int boundNrm = -1;

    // observability: row allocations reclaimed by LRU eviction (each eviction invalidates a cached
    // BakedFrame, forcing a re-bake) and allocations that missed with no evictable row (atlas full
    // of in-flight bakes -> caller cpu fallback). steady nonzero eviction growth means the lru is
    // thrashing or atlas rows are undersized for the working set
    private static final AtomicInteger rowEvictions = new AtomicInteger();
    private static final AtomicInteger fullMisses = new AtomicInteger();

    private BakedAnimationCache() {}

    // create atlas tiers. must run with a gl context current.
    // idempotent: subsequent calls no-op once initialized.
    public static synchronized void init() {
        if (initialized) return;
        int devMax = queryMaxTextureSize();
        // A device at 6000 gets target 4096. A device below 4096 disables the path and leaves
        // initialized false, so a later init call queries again.
        int target = devMax >= 8192 ? 8192 : 4096;
        if (devMax < target) {
            System.err.println("[BakedAnimationCache] device max texture size " + devMax +
                    " < required " + target + " — GPU animation disabled, CPU fallback");
            return;
        }
        maxDim = target;
        // android has less headroom — halve rows per tier
        int rowScale = GraphicsDisplay.isAndroidApp() ? 1 : 2;
        // Widths must stay ascending for atlasFor. On desktop with 8192 the tiers are 512×8192,
        // 1024×4096, 2048×2048, 4096×2048 and 8192×1024 rows.
        if (maxDim >= 8192) atlases.add(new BakedFrameTexture(512, 4096 * rowScale));
        atlases.add(new BakedFrameTexture(1024, 2048 * rowScale));
        atlases.add(new BakedFrameTexture(2048, 1024 * rowScale));
        atlases.add(new BakedFrameTexture(4096, 1024 * rowScale));
        if (maxDim >= 8192) atlases.add(new BakedFrameTexture(8192, 512 * rowScale));
        // Needs a current GL context. initialized is set only after every tier is allocated.
        for (BakedFrameTexture a : atlases) a.ensureGlAllocated();
        initialized = true;
        System.out.println("[BakedAnimationCache] init atlases=" + atlases.size() +
                " maxDim=" + maxDim + " rowScale=" + rowScale);
    }

    private static int queryMaxTextureSize() {
        try {
            // Without Gl, after an error, or for a non-positive result, the default of 4096 is
            // used.
            if (Gdx.gl != null) {
                IntBuffer buf = BufferUtils.newIntBuffer(1);
                Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, buf);
                int v = buf.get(0);
                if (v > 0) return v;
            }
        } catch (Throwable t) {
            // ignore — fall through to conservative default
        }
        return DEFAULT_MAX_DIM;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean canQueue(Model model, int frameId) {
        if (!initialized || frameId < 0 || model == null) return false;
        int vc = model.vertexCount;
        // Rejects models whose vertex buffer holds fewer entries than vertexCount.
        if (vc <= 0 || model.getVertexLen() < vc || atlasFor(vc) == null) return false;
        return model.vertexSkin != null || model.vertexSkins != null;
    }

    private static BakedFrameTexture atlasFor(int vertexCount) {
        for (BakedFrameTexture a : atlases) if (a.fits(vertexCount)) return a;
        return null;
    }

    /**
     * Get a ready cached baked frame, or kick off an async bake and return the
     * (not-yet-ready) frame so the caller can use the cpu fallback this frame.
     * Returns null if no atlas tier fits this vertex count.
     */
    public static BakedFrame getOrBake(Model model, int modelId, int frameId) {
        return getOrBake(model, modelId, frameId, -1, null);
    }

    /** get/queue a rest pose or blended animation frame. null means cpu fallback is still required. */
    public static BakedFrame getOrBake(Model model, int modelId, int frameId,
                                       int secondaryFrameId, int[] flowControl) {
        if (!initialized || frameId < 0 || model == null) return null;
        String k = keyFor(model, modelId, frameId, secondaryFrameId);
        BakedFrame frame = cache.get(k);
        // A dead frame under this key falls through and gets a fresh row and bake.
        if (frame != null && frame.alive) {
            if (matchesModel(frame, model)) return frame;
            // same model id but a different shape variant reused this cache slot — drop the stale
            // frame so we re-bake for the current model instead of sampling the wrong texture row
            frame.alive = false;
            // Conditional remove, so a frame that has already replaced this one stays mapped.
            cache.remove(k, frame);
            frame.texture.freeRow(frame.key, frame.row);
        }
        int vc = model.vertexCount;
        BakedFrameTexture bakeAtlas = atlasFor(vc);
        if (bakeAtlas == null) return null;

        // May evict the least recent row. Returns null only when no row can be evicted.
        BakedFrameTexture.RowAllocation alloc = bakeAtlas.allocateRow(k);
        if (alloc == null) {
            fullMisses.incrementAndGet();
            return null;
        }
        // The evicted key's row now belongs to k. Marking that frame dead makes its in-flight bake
        // or upload drop.
        if (alloc.evictedKey != null) {
            BakedFrame ev = cache.remove(alloc.evictedKey);
            if (ev != null) ev.alive = false;
            rowEvictions.incrementAndGet();
        }

        frame = new BakedFrame(bakeAtlas, alloc.row, vc, model.triangleCount, k);
        // Mapped before the bake starts, so repeat calls return this not-ready frame instead of
        // queuing duplicate bakes.
        cache.put(k, frame);

        final Model bakeModel = model;
        final int bakeFrameId = frameId;
        final int bakeSecondaryFrameId = secondaryFrameId;
        final int[] bakeFlowControl = flowControl;
        final BakedFrame f = frame;
        bakePool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BakedAnimationBaker.Encoded enc = BakedAnimationBaker.bake(bakeModel, bakeFrameId,
                            bakeSecondaryFrameId, bakeFlowControl, bakeAtlas.width);
                    // A frame evicted or cleared during the bake is dropped here.
                    if (enc == null || !f.alive) { failFrame(f); return; }
                    // Bounds are written before queuing. ready is set later on the GL thread,
                    // after both uploads.
                    f.setBounds(enc.scaleFactor, enc.minY, enc.maxY, enc.radiusXZ);
                    pendingUploads.add(new PendingUpload(f, enc));
                } catch (Throwable t) {
                    failFrame(f);
                }
            }
        });
        // Not ready yet; callers must check ready and use the cpu path until then.
        return frame;
    }

    /** queue likely frames before a state transition so the first skinned frame is already a gpu lookup */
    public static void prewarm(Model model, int modelId, int[] frames) {
        if (!initialized || model == null || frames == null || frames.length == 0) return;
        int i = 0;
        while (i < frames.length) {
            int fid = frames[i];
            if (fid >= 0) getOrBake(model, modelId, fid);
            i++;
        }
    }

    public static BakedFrame peekReady(Model model, int modelId, int frameId) {
        if (!initialized || frameId < 0 || model == null) return null;
        // Looks up only the non-blended key (secondary -1) and never queues a bake.
        BakedFrame frame = cache.get(keyFor(model, modelId, frameId, -1));
        if (frame == null || !frame.alive || !frame.ready) return null;
        return matchesModel(frame, model) ? frame : null;
    }

    private static String keyFor(Model model, int modelId, int frameId, int secondaryFrameId) {
        // For example, model 7 with 4 vertices, 2 triangles and frame 12 gives
        // "model_7_4_2_12_-1".
        return "model_" + modelId + "_" + model.vertexCount + "_" + model.triangleCount + "_" +
                frameId + "_" + secondaryFrameId;
    }

    private static boolean matchesModel(BakedFrame frame, Model model) {
        return frame.vertexCount == model.vertexCount && frame.triangleCount == model.triangleCount;
    }

    /** upload finished bakes. MUST run on the gl thread — it uploads into the atlas. */
    public static void processUploads() {
        if (!initialized) return;
        PendingUpload p;
        // Drains every bake finished so far in one call.
        while ((p = pendingUploads.poll()) != null) {
            if (!p.frame.alive) {
                // entry was cleared/cancelled while the bake ran; drop quietly
                continue;
            }
            try {
                BakedFrameTexture tex = p.frame.texture;
                tex.uploadPositionAlpha(p.frame.row, p.enc.positionAlpha, p.enc.vertexCount);
                tex.uploadNormals(p.frame.row, p.enc.normals, p.enc.vertexCount);
                // Set only after both uploads succeed, so a ready frame always has complete rows.
                p.frame.ready = true;
            } catch (Throwable t) {
                p.frame.alive = false;
                cache.remove(p.frame.key);
                p.frame.texture.freeRow(p.frame.key, p.frame.row);
            }
        }
    }

    /** bind posalpha (unit 14) + normal (unit 15) atlases. GL thread only. */
    public static void bindFor(BakedFrameTexture tex) {
        if (tex == null) return;
        // Skips redundant binds. This holds only while nothing else rebinds units 14/15.
        if (boundPos != tex.positionAlphaTex) {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + POSITION_TEX_UNIT);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, tex.positionAlphaTex);
            boundPos = tex.positionAlphaTex;
        }
        if (boundNrm != tex.normalTex) {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + NORMAL_TEX_UNIT);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, tex.normalTex);
            boundNrm = tex.normalTex;
        }
        // restore so later texture binds land on unit 0
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    /** clear entries + free rows; keeps atlases allocated. GL thread. */
    public static synchronized void clear() {
        // Marked dead first, so bakes still running fail or get dropped in processUploads.
        for (BakedFrame f : cache.values()) f.alive = false;
        cache.clear();
        // Bakes finishing after this still enqueue, but their frames are dead and processUploads
        // skips them.
        pendingUploads.clear();
        for (BakedFrameTexture a : atlases) a.resetRows();
        boundPos = -1;
        boundNrm = -1;
        rowEvictions.set(0);
        fullMisses.set(0);
    }

    /** full teardown — disposes gl textures. GL thread. */
    public static void dispose() {
        // Leaves initialized false, so a later init rebuilds the atlases.
        for (BakedFrame f : cache.values()) f.alive = false;
        for (BakedFrameTexture a : atlases) a.dispose();
        atlases.clear();
        cache.clear();
        pendingUploads.clear();
        initialized = false;
        boundPos = -1;
        boundNrm = -1;
        rowEvictions.set(0);
        fullMisses.set(0);
    }

    private static void failFrame(BakedFrame frame) {
        if (frame == null) return;
        frame.alive = false;
        // Frees the row only if this frame still owns its key. An evicted frame's row already
        // belongs to another key.
        if (cache.remove(frame.key, frame)) {
            frame.texture.freeRow(frame.key, frame.row);
        }
    }

    public static int cachedCount() {
        return cache.size();
    }

    public static int pendingUploadCount() {
        return pendingUploads.size();
    }

    /** lru row evictions since last clear()/dispose(). rising steadily => baked path is thrashing */
    public static int rowEvictionCount() {
        return rowEvictions.get();
    }

    /** allocations that failed with no evictable row (atlas saturated). => cpu-fallback churn */
    public static int fullMissCount() {
        return fullMisses.get();
    }

    /** total used rows across all tiers */
    public static int usedRowCount() {
        int s = 0;
        for (BakedFrameTexture a : atlases) s += a.usedRows();
        return s;
    }

    private static final class PendingUpload {
        final BakedFrame frame;
        final BakedAnimationBaker.Encoded enc;

        PendingUpload(BakedFrame frame, BakedAnimationBaker.Encoded enc) {
            this.frame = frame;
            this.enc = enc;
        }
    }
}
