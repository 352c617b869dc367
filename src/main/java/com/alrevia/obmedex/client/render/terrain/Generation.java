/*
 * Keeps texture keys resident in one GL texture array whose layers are 128×128 RGBA images with
 * eight mip levels, and tells callers which layer holds each key. ensureLayers queues the
 * requested keys, gives them free layers (evicting entries unused for over ten frames), and starts
 * their uploads; processPending continues the uploads under a small shared budget. Pixels come
 * from a disk cache, a background decode or a synchronous decode, and each upload is checked by a
 * CRC32 of mip 0, read back either at once or through a fenced pack buffer that completeReadback
 * polls. Layers 0 and 1 hold solid white and grey, and a change of context id or generation forces
 * re-uploads.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.loop.TextureRaster;
import terrain.cache.AssetStore;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.BufferUtils;
import definitions.TextureDefinition;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.IntIntMap;
import app.loader.OnDemandFetcher;
import app.android.DeviceStatusMonitor;
import app.input.SystemInfo;
import app.launcher.ReadbackProfiler;
import app.runtime2.SeasonHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

/**
 * Each instance owns its own array texture, lookup texture, framebuffer, scratch texture and
 * readback buffer. The upload budget and the solid-colour pixel buffers are static, so every
 * instance shares them.
 */
public final class Generation {

    /**
     * Tracing is on when SeasonHelper is not ready or when the obmedex.deepFrameTrace system
     * property is true. It only controls the timing log at the end of ensureLayers.
     */
    public static final boolean traceEnabled = !SeasonHelper.isReady() || Boolean.getBoolean("obmedex.deepFrameTrace");

    /**
     * Boxed keys reused for map lookups so hot paths don't box. Key 65535 lies outside the 2048
     * slots, so slot 0 holds it and callers index with key == 65535 ? 0 : key. Key 0 never needs
     * its own slot because normalizeKey turns it into 65535.
     */
    public static final Integer[] boxedIndices;
    static {
        boxedIndices = new Integer[2048];
        boxedIndices[0] = 65535;
        for (int i = 1; i < 2048; i++) {
            boxedIndices[i] = i;
        }
    }

    /**
     * Unpack parameters that are saved and neutralised around uploads. Index 0, the alignment, is
     * tested differently from the rest by saveAndSetPixelStore and restorePixelStore, so it must
     * stay first.
     */
    public static final int[] unpackStateKeys =
            new int[]{
                    GLES30.GL_UNPACK_ALIGNMENT,
                    GLES30.GL_UNPACK_ROW_LENGTH,
                    GLES30.GL_UNPACK_IMAGE_HEIGHT,
                    GLES30.GL_UNPACK_SKIP_PIXELS,
                    GLES30.GL_UNPACK_SKIP_ROWS,
                    GLES30.GL_UNPACK_SKIP_IMAGES
            };
    /**
     * Pack parameters handled the same way around readbacks, with alignment first. savedPackState
     * has two extra slots after them for the pack buffer and read framebuffer bindings.
     */
    public static final int[] packStateKeys =
            new int[]{
                    GLES30.GL_PACK_ALIGNMENT,
                    GLES30.GL_PACK_ROW_LENGTH,
                    GLES30.GL_PACK_SKIP_PIXELS,
                    GLES30.GL_PACK_SKIP_ROWS
            };
    /**
     * Upload budget shared by all instances. uploadBudgetUsed counts uploads that reached the GL
     * step, and uploadLayer and processPending stop once it reaches 1 (SeasonHelper ready) or 2
     * (not ready).
     */
    public static long uploadBudgetTick = Long.MIN_VALUE;
    public static int uploadBudgetFrame = Integer.MIN_VALUE;
    public static int uploadBudgetUsed;
    /**
     * Per-level solid pixel buffers for layers 0 and 1. fillSolidLayers builds them once and
     * reuses them when any atlas is allocated later.
     */
    public static final ByteBuffer[] whiteLayers = new ByteBuffer[8];
    public static final ByteBuffer[] greyLayers = new ByteBuffer[8];
    /**
     * Supplies the low 56 bits of every decode task id handed to the scene registry.
     */
    public static final AtomicLong keyCounter = new AtomicLong();

    /**
     * A negative version means no context was recorded, and that always counts as valid. Any other
     * version must equal the asset store's current context id.
     */
    public static boolean isContextValid(int version) {
        return version < 0 || version == currentContextId();
    }

    /**
     * Returns -1 while no AssetStore instance exists. A version recorded at that time is negative
     * and stays valid under isContextValid.
     */
    public static int currentContextId() {
        AssetStore provider = AssetStore.instance;
        return provider == null ? -1 : provider.store.contextId();
    }

    public final String name;
    public final int layerTarget;
    /**
     * Maps each texture key to its entry. The 65535 fallback entry sits here at layer 1 from
     * allocation on, so resident entries plus white layer 0 plus free layers always add up to
     * layerCapacity.
     */
    public final ConcurrentHashMap<Integer, TerrainChunkState> residentEntries = new ConcurrentHashMap<>();
    /**
     * Unowned layer indices. Allocation fills it from layer 2 upward, and evictLayers returns
     * freed layers to its tail.
     */
    public final ArrayDeque<Integer> freeLayers = new ArrayDeque<>();
    /**
     * Keys waiting for a free layer, in arrival order. queuedIds mirrors it so a key is queued at
     * most once, and removeQueued keeps the two in step.
     */
    public final ArrayDeque<Integer> requestQueue = new ArrayDeque<>();
    public final HashSet<Integer> queuedIds = new HashSet<>();
    /**
     * Holds the last frame each key was requested. A queued key that has not been requested within
     * ten frames is dropped from the queue.
     */
    public final IntIntMap admissionTracker = new IntIntMap();
    /**
     * The distinct normalised keys of the current ensureLayers call. It is reset at the start of
     * every call, and evictLayers uses it to re-queue keys that are still wanted.
     */
    public final IntSet usageTracker = new IntSet();
    /**
     * Keys whose layer does not yet hold verified pixel data. finishUpload and eviction remove
     * them; a failed or deferred upload adds them back.
     */
    public final ConcurrentHashMap.KeySetView<Integer, Boolean> needsUpload = ConcurrentHashMap.newKeySet();
    /**
     * Spare mip buffer arrays. releaseEntry returns at most two, and the next decode or cache read
     * reuses them before allocating.
     */
    public final ArrayDeque<ByteBuffer[]> bufferPool = new ArrayDeque<>();
    public int framebuffer;
    public int scratchTexture;
    /**
     * Context id seen by the last invalidateOnContextChange call, or -1 before the first call.
     */
    public int contextId = -1;
    /**
     * Incremented on admission, eviction, a first-time residency, context invalidation and reset.
     */
    public volatile int revision;
    /**
     * Set when markEvictionCandidates cancels entries. The cancel marks are cleared, and this flag
     * with them, once the request queue is empty.
     */
    public boolean needsRefresh;
    /**
     * Key stamped on decoded data. bumpGeneration makes every TerrainTexture with an older key
     * unusable for uploadLayer and completeReadback.
     */
    public final AtomicLong generation = new AtomicLong();
    /**
     * Decodes submitted to the executor and not yet released. uploadLayer starts a new one only
     * while this is below 2.
     */
    public int inFlightDecodes;
    public final ConcurrentHashMap.KeySetView<Integer, Boolean> asyncPending =
            ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap.KeySetView<Integer, Boolean> deferredDecodes =
            ConcurrentHashMap.newKeySet();
    public int atlasTexture;
    public int lookupTexture;
    public int usedLayers;
    public int layerCapacity;
    /**
     * Owning key of each layer, -1 when free, sized to layerCapacity.
     */
    public int[] layerOwners;
    public final IntBuffer scratchInts = BufferUtils.newIntBuffer(1);
    /**
     * One slot per unpack key plus one for the previous pixel unpack buffer binding. The array is
     * shared, so saveUnpackState calls must not nest.
     */
    public final int[] savedUnpackState = new int[unpackStateKeys.length + 1];
    /**
     * One slot per pack key, then the previous pack buffer binding, then the previous read
     * framebuffer binding.
     */
    public final int[] savedPackState = new int[packStateKeys.length + 2];
    public int readbackBuffer;
    /**
     * Once true, tryFramebufferReadback refuses, so every upload is verified synchronously until
     * resetAtlas clears it.
     */
    public boolean readbackFailed;
    /**
     * Set by logRecoveredUpload. While true, every upload goes through copyViaTexture instead of
     * direct writes.
     */
    public boolean copyRouteForced;
    /**
     * Only one fenced readback exists at a time. While it is set, uploadLayer declines every
     * upload.
     */
    public TerrainTileRequest pendingReadback;
    /**
     * Frame of the last fence poll, which limits completeReadback to one poll per frame.
     */
    public int lastSyncFrame = Integer.MIN_VALUE;
    /**
     * Entry that the floor atlas could not reserve a decode for. It is stored with the generation
     * and context current at that time.
     */
    public TerrainChunkState pendingEntry;
    public long pendingRevision;
    public int pendingContext;
    public ByteBuffer scratchPixels;
    public int mismatchLogCount;
    public boolean filterApplied;
    public boolean filterMipmapped;
    public boolean prefetchEnabled;

    /**
     * Empty names become unnamed. Targets below 2 are raised so a target never falls below the two
     * fixed colour layers.
     */
    public Generation(String name, int layerTarget) {
        this.name = name.isEmpty() ? "unnamed" : name;
        this.layerTarget = Math.max(2, layerTarget);
    }

    /**
     * After the first success this only recreates a missing lookup texture, rebinds the array on
     * unit 0 and reapplies filtering. The first call sizes, allocates and seeds the array, so it
     * needs a current GL context. Returns whether a lookup texture exists.
     */
    public boolean allocateAtlas(GL20 glState) {
        if (atlasTexture != 0) {
            if (lookupTexture == 0) {
                saveUnpackState(glState);
                try {
                    lookupTexture = FaceFlags.create(glState);
                } finally {
                    restoreUnpackState(glState);
                }
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, atlasTexture);
            applyTextureFilter(glState);
            return lookupTexture != 0;
        }

        // Starts from 512 layers and takes the device limit instead when GlBindings.queries is set
        // and reports a positive value. Any failure during the query keeps 512.
        int maxArrayLayers = 512;
        try {
            if (Gdx.gl30 != null) {
                IntBuffer values = BufferUtils.newIntBuffer(1);
                GLES20.glGetIntegerv(GLES30.GL_MAX_ARRAY_TEXTURE_LAYERS, values);
                int v = values.get(0);
                if (v > 0) {
                    maxArrayLayers = v;
                }
            }
        } catch (Throwable ignored) {
        }
        maxArrayLayers = Math.max(1, maxArrayLayers);
        // Example with a 512-layer device: physical 512, headroom clamp(512 / 8 = 64, 50, 120) =
        // 64, so a target of 64 gets 64 layers and a target of 448 gets 512 - 64 = 448. On a
        // 256-layer device headroom is 50, giving 50 and 206. Any other target is capped at
        // physical.
        int physical = Math.max(1, Math.min(maxArrayLayers, 512));
        int headroom = Math.max(50, Math.min(120, physical / 8));
        int capacity;
        if (layerTarget == 64) {
            capacity = Math.min(physical, headroom);
        } else if (layerTarget == 448) {
            capacity = Math.max(1, physical - headroom);
        } else {
            capacity = Math.min(physical, layerTarget);
        }
        // Layers 0 and 1 are reserved, so fewer than two would leave no usable layer for any key.
        if (capacity < 2) {
            System.out.println("[TerrainAtlas] insufficient fixed family layers name=" + name + " capacity=" + capacity);
            return false;
        }

        // The same 5 is passed to deleteTexture when resetAtlas frees this texture.
        atlasTexture = TerrainAtlas.createTexture(5);
        if (atlasTexture == 0) {
            return false;
        }

        saveUnpackState(glState);
        try {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, atlasTexture);
            int size = 128;
            // Storage for eight levels of 128, 64, 32 down to 1 pixels, each with capacity layers
            // and no initial data. Uploads later fill every level of one layer at a time.
            for (int level = 0; level < 8; level++) {
                GLES30.glTexImage3D(
                        GLES30.GL_TEXTURE_2D_ARRAY,
                        level,
                        GLES30.GL_RGBA8,
                        size,
                        size,
                        capacity,
                        0,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        0);
                size = Math.max(1, size >> 1);
            }
            // Must come after the bind, since filter parameters go to the bound array texture.
            applyTextureFilter(glState);
            GLES20.glTexParameteri(
                    GLES30.GL_TEXTURE_2D_ARRAY,
                    GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_REPEAT);
            GLES20.glTexParameteri(
                    GLES30.GL_TEXTURE_2D_ARRAY,
                    GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_REPEAT);
            layerCapacity = capacity;
            layerOwners = new int[capacity];
            Arrays.fill(layerOwners, -1);
            freeLayers.clear();
            // Layers 0 and 1 hold the solid white and grey fallbacks
            for (int layer = 2;
                    layer < capacity;
                    layer++) {
                freeLayers.addLast(layer);
            }

            // Seeds the fallback layers before any entry can point at them.
            fillSolidLayers(glState, 0, 0xFFFFFF, whiteLayers);
            fillSolidLayers(glState, 1, 0xD0D0D0, greyLayers);

            // The lookup texture is created after the layers so markResident can record the
            // fallback entry in it at once.
            lookupTexture = FaceFlags.create(glState);
            // The 65535 entry stands for every key that normalizeKey sends to the fallback, and it
            // sits on grey layer 1. evictLayers skips key 65535, so this entry stays until
            // resetAtlas.
            TerrainChunkState disabled =
                    new TerrainChunkState(65535, 1, app.journal.GameClient.frameTick);
            residentEntries.put(65535, disabled);
            layerOwners[1] = 65535;
            markResident(glState, disabled);
            // Two layers are in use: white layer 0 and the grey layer owned by the fallback entry.
            usedLayers = 2;
            return lookupTexture != 0;
        } finally {
            restoreUnpackState(glState);
        }
    }

    /**
     * Relies on the caller having bound the array on unit 0. A scratch buffer is built only when
     * it is missing or too small, and alpha is always 255. For example, 0xD0D0D0 gives the bytes
     * D0 D0 D0 FF repeated 16384 times at level 0 and 4096 times at level 1.
     */
    public static void fillSolidLayers(GL20 glState, int layer, int rgb, ByteBuffer[] scratch) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int size = 128;
        for (int level = 0; level < 8; level++) {
            int area = size * size;
            ByteBuffer pixels = scratch[level];
            if (pixels == null || pixels.capacity() < area * 4) {
                pixels = ByteBuffer.allocateDirect(area * 4).order(ByteOrder.nativeOrder());
                byte r = (byte) ((rgb >>> 16) & 0xFF);
                byte g = (byte) ((rgb >>> 8) & 0xFF);
                byte b = (byte) (rgb & 0xFF);
                for (int i = 0; i < area; i++) {
                    pixels.put(r).put(g).put(b).put((byte) -1);
                }
                pixels.flip();
                scratch[level] = pixels;
            }
            // Position and limit are reset before each upload, since the buffer is reused across
            // calls and atlases.
            pixels.position(0);
            pixels.limit(area * 4);
            GLES30.glTexSubImage3D(
                    GLES30.GL_TEXTURE_2D_ARRAY,
                    level,
                    0,
                    0,
                    layer,
                    size,
                    size,
                    1,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    pixels);
            size = Math.max(1, size >> 1);
        }
    }

    /**
     * Negative keys return -1, which callers skip. Keys 0, 65535 and 2048 or more all map to the
     * fallback key 65535, and 1 to 2047 pass through. For example, 5 stays 5, 3000 becomes 65535
     * and -7 becomes -1.
     */
    public static int normalizeKey(int key) {
        if (key < 0) {
            return -1;
        }
        if (key == 65535) {
            return 65535;
        }
        if (key >= 2048) {
            return 65535;
        }
        return key > 0 ? key : 65535;
    }

    /**
     * Expects at least 16384 ARGB ints, one 128×128 image. Rotating left by 8 moves alpha to the
     * low byte, and a big-endian putInt then writes R, G, B, A, so 0xFF112233 becomes the bytes 11
     * 22 33 FF.
     */
    public static Pixmap toPixmap(int[] argb) {
        Pixmap pixmap = new Pixmap(128, 128, Pixmap.Format.RGBA8888);
        ByteBuffer pixels = pixmap.getPixels();
        pixels.clear();
        pixels.order(ByteOrder.BIG_ENDIAN);
        // ARGB to RGBA byte order
        for (int i = 0; i < 16384; i++) {
            pixels.putInt(Integer.rotateLeft(argb[i], 8));
        }
        pixels.flip();
        return pixmap;
    }

    /**
     * Returns a new store of the requested size in the source's format, drawn scaled from the
     * given source rectangle over a transparent colour. The caller owns the result and must
     * dispose it. If drawing fails, the copy is disposed before the failure is rethrown.
     */
    public static Pixmap resizeCopy(Pixmap source, int sourceWidth, int sourceHeight, int width, int height) {
        Pixmap copy = new Pixmap(width, height, source.getFormat());
        try {
            copy.setColor(0.0F, 0.0F, 0.0F, 0.0F);
            copy.fill();
            copy.setBlending(Pixmap.Blending.SourceOver);
            copy.drawPixmap(source, 0, 0, sourceWidth, sourceHeight, 0, 0, width, height);
            return copy;
        } catch (RuntimeException | Error failure) {
            copy.dispose();
            throw failure;
        }
    }

    /**
     * Returns null instead of throwing when TextureRaster fails or yields fewer than 16384 pixels.
     * Callers treat null as data that cannot be decoded now.
     */
    public static int[] decodeLayerPixels(int textureId) {
        int[] pixels = null;
        try {
            int[] decoded = TextureRaster.loadTexture(textureId, true);
            if (decoded != null && decoded.length >= 16384) {
                pixels = decoded;
            }
        } catch (Throwable ignored) {
        }
        return pixels;
    }

    /**
     * Records the unpack buffer binding and unbinds that buffer, so the uploads below read from
     * their client ByteBuffers and not from buffer offsets. Then it stores and resets the unpack
     * parameters. Pair every call with restoreUnpackState, normally in a finally block.
     */
    public void saveUnpackState(GL20 glState) {
        int[] keys = unpackStateKeys;
        int bindingSlot = keys.length;
        savedUnpackState[bindingSlot] = getGlInt(glState, GLES30.GL_PIXEL_UNPACK_BUFFER_BINDING);
        if (savedUnpackState[bindingSlot] != 0) {
            GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
        }
        saveAndSetPixelStore(glState, keys, savedUnpackState);
    }

    public void restoreUnpackState(GL20 glState) {
        int[] keys = unpackStateKeys;
        restorePixelStore(glState, keys, savedUnpackState);
        int bufferId = savedUnpackState[keys.length];
        if (bufferId != 0) {
            GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, bufferId);
        }
    }

    /**
     * Reads through the shared scratchInts buffer, so each value must be taken before the next
     * call.
     */
    public int getGlInt(GL20 glState, int pname) {
        IntBuffer values = scratchInts;
        values.clear();
        GLES20.glGetIntegerv(pname, values);
        return values.get(0);
    }

    /**
     * Alignment (index 0) is reset to 4 only when it is above 4, since rows of 4-byte RGBA pixels
     * fit alignments of 1, 2 and 4. Every other parameter is reset to 0 when it is non-zero. Old
     * values go to output at the same indices.
     */
    public void saveAndSetPixelStore(GL20 glState, int[] keys, int[] output) {
        for (int i = 0; i < keys.length; i++) {
            output[i] = getGlInt(glState, keys[i]);
            if (i == 0 ? output[i] > 4 : output[i] != 0) {
                GLES20.glPixelStorei(keys[i], i == 0 ? 4 : 0);
            }
        }
    }

    /**
     * Writes back only the parameters that saveAndSetPixelStore changed, using the same test, so
     * state it left alone is never rewritten.
     */
    public static void restorePixelStore(
            GL20 glState, int[] keys, int[] values) {
        for (int i = 0; i < keys.length; i++) {
            if (i == 0 ? values[i] > 4 : values[i] != 0) {
                GLES20.glPixelStorei(keys[i], values[i]);
            }
        }
    }

    /**
     * Runs once per frame for a set of keys. It makes sure the atlas exists, clears stale state,
     * queues the keys, admits queued keys into layers and uploads the keys of this request.
     * Returns false only without a GL context, without a request array, or when allocation fails.
     * Keys that found no layer stay queued.
     */
    public synchronized boolean ensureLayers(int[] requested) {
        GL20 glState = Gdx.gl20;
        if (glState == null || requested == null) {
            return false;
        }
        long start = traceEnabled ? System.nanoTime() : 0L;
        // Remembered so the trace log reports the call that first allocated the array.
        boolean allocated = atlasTexture == 0;
        if (!allocateAtlas(glState)) {
            return false;
        }
        // Context invalidation and a finished readback are handled before admission so this call
        // sees their results.
        invalidateOnContextChange();
        completeReadback(glState);
        int frame = app.journal.GameClient.frameTick;
        usageTracker.clear();

        // Duplicate and negative keys are skipped, and each distinct key records this frame as its
        // last request. Missing keys are queued once. Resident keys lose their ready flag when
        // prefetch is off.
        for (int requestedKey : requested) {
            int key = normalizeKey(requestedKey);
            if (key < 0 || !usageTracker.add(key)) {
                continue;
            }
            admissionTracker.put(key, frame);
            TerrainChunkState entry = residentEntries.get(boxedIndices[key == 65535 ? 0 : key]);
            if (entry == null) {
                if (queuedIds.add(key)) {
                    requestQueue.addLast(key);
                }
            } else if (!prefetchEnabled) {
                entry.ready = false;
            }
        }

        // Keeps a queued key only while it was requested within the last ten frames. At frame 100,
        // a key last seen at 92 stays, and one last seen at 85 is dropped together with its
        // admission record.
        if (!requestQueue.isEmpty()) {
            Iterator<Integer> iterator = requestQueue.iterator();
            while (iterator.hasNext()) {
                Integer next = iterator.next();
                int key = next;
                int lastSeen = admissionTracker.get(key, Integer.MIN_VALUE);
                if (lastSeen >= frame - 10L
                        && (lastSeen != Integer.MIN_VALUE || admissionTracker.containsKey(key))) {
                    continue;
                }
                iterator.remove();
                queuedIds.remove(next);
                admissionTracker.remove(key, 0);
            }
            // Runs only while keys are still waiting, and may cancel entries when no layer is
            // free.
            markEvictionCandidates();
        }

        // Refreshes the last-use frame of every requested resident entry so evictLayers treats it
        // as recent. Cancelled entries keep their old frame.
        for (IntSet.IntSetIterator used = usageTracker.iterator(); used.hasNext; ) {
            int key = used.next();
            TerrainChunkState entry = residentEntries.get(boxedIndices[key == 65535 ? 0 : key]);
            touchEntry(entry, frame);
        }

        int uploads = 0;
        int decoded = 0;
        int fallback = 0;
        int admitted = 0;
        int evicted = 0;
        // Admits queued keys in order, one free layer each. When no layer is free it evicts, and
        // it stops when eviction frees nothing, leaving the rest queued for a later call.
        while (!requestQueue.isEmpty()) {
            Integer nextKey = requestQueue.peekFirst();
            int key = nextKey;
            // A queued key may already be resident, for example when it was queued again. It only
            // leaves the queue.
            if (residentEntries.containsKey(nextKey)) {
                removeQueued(key);
                continue;
            }
            if (freeLayers.isEmpty()) {
                int released = evictLayers(frame, usageTracker);
                evicted += released;
                if (released <= 0) {
                    break;
                }
            }
            Integer layer = freeLayers.pollFirst();
            if (layer == null) {
                break;
            }
            removeQueued(key);
            TerrainChunkState entry = new TerrainChunkState(key, layer, frame);
            // ready is set only when prefetch is on and the key belongs to this request.
            entry.ready = prefetchEnabled && usageTracker.contains(key);
            layerOwners[layer.intValue()] = key;
            // The new entry has no data yet, so leftover async and deferred marks for the key are
            // dropped and an upload is queued.
            residentEntries.put(nextKey, entry);
            needsUpload.add(nextKey);
            asyncPending.remove(nextKey);
            deferredDecodes.remove(nextKey);
            admitted++;
        }
        if (admitted > 0) {
            revision++;
        }
        // Cancel marks are cleared only once nothing is waiting for a layer, so entries can be
        // touched again.
        if (needsRefresh && requestQueue.isEmpty()) {
            for (Iterator<TerrainChunkState> iterator = residentEntries.values().iterator(); iterator.hasNext(); ) {
                iterator.next().cancelled = false;
            }
            needsRefresh = false;
        }

        // Uploads only the keys of this request, in request order, and leaves other pending keys
        // to processPending. A result of 3 counts as a decoded upload.
        if (!needsUpload.isEmpty()) {
            for (int requestedKey : requested) {
                int key = normalizeKey(requestedKey);
                if (key < 0) {
                    continue;
                }
                Integer boxed = boxedIndices[key == 65535 ? 0 : key];
                if (needsUpload.contains(boxed)) {
                    TerrainChunkState entry = residentEntries.get(boxed);
                    if (entry == null) {
                        continue;
                    }
                    int result = uploadLayer(glState, entry, key);
                    if (result == 3) {
                        uploads++;
                        decoded++;
                    } else if (result == 2) {
                        fallback++;
                        uploads++;
                    }
                }
            }
        }
        // The resident entries include the fallback on layer 1, and the extra one is white layer
        // 0.
        usedLayers = residentEntries.size() + 1;

        if (traceEnabled) {
            double millis = (System.nanoTime() - start) / 1e6;
            // Logs only the call that allocated the array, calls that evicted, or calls that took
            // 12 ms or more.
            if (allocated || evicted > 0 || millis >= 12.0) {
                System.out.println(
                        String.format(
                                Locale.ROOT,
                                "[TerrainAtlas] build name=%s %.1fms fixed=true admitted=%d evicted=%d uploads=%d decoded=%d fallback=%d pending=%d assigned=%d capacity=%d input=%d",
                                name,
                                millis,
                                admitted,
                                evicted,
                                uploads,
                                decoded,
                                fallback,
                                needsUpload.size(),
                                usedLayers,
                                layerCapacity,
                                requested.length));
            }
        }
        return true;
    }

    /**
     * Tells whether all queued keys plus the requested keys not yet resident would fit into the
     * free layers without eviction. An empty request always fits, even before allocation, while
     * any other request fails on an unallocated atlas. Example: 3 queued and 2 new keys against 4
     * free layers gives 5 > 4, so false.
     */
    public synchronized boolean canAdmit(int[] requested) {
        if (requested.length == 0) {
            return true;
        }
        if (atlasTexture == 0) {
            return false;
        }
        HashSet<Integer> missing = new HashSet<>(queuedIds);
        for (int requestedKey : requested) {
            int key = normalizeKey(requestedKey);
            if (key >= 0 && !residentEntries.containsKey(key)) {
                missing.add(key);
            }
        }
        return missing.size() <= freeLayers.size();
    }

    /**
     * Tries to put one entry's pixels into its layer. Returns 3 when the data was written,
     * verified and recorded, and 1 otherwise. A call may instead only start a decode, request the
     * source, queue a fenced readback, or fail verification and schedule a retry; in each of those
     * cases the key stays in needsUpload.
     */
    public int uploadLayer(
            GL20 glState, TerrainChunkState entry, int textureKey) {
        int layer = entry.tileZ;
        // Layer 0 is the white fallback and is never written. No upload starts while a readback is
        // pending, so at most one fence is outstanding.
        if (layer <= 0 || layer >= layerCapacity || pendingReadback != null) {
            return 1;
        }
        if (uploadBudgetTick == Long.MIN_VALUE) {
            long tick = app.journal.GameClient.frameTick;
            if (uploadBudgetTick != tick) {
                uploadBudgetTick = tick;
                uploadBudgetFrame = TerrainRenderer.frameIndex;
                uploadBudgetUsed = 0;
            }
        }
        int ready = SeasonHelper.isReady() ? 1 : 2;
        // The budget allows one upload while SeasonHelper is ready and two otherwise.
        if (uploadBudgetUsed >= ready) {
            return 1;
        }
        // Entries that failed verification wait until their retry tick
        if (entry.priority > 0 && app.journal.GameClient.frameTick - entry.retries < 0) {
            return 1;
        }

        // The entry's data is reused only when it carries the current generation and a valid
        // context. Otherwise any stale data is released before loading again.
        long key = generation.get();
        TerrainTexture data = null;
        if (entry.task != null && entry.task.key == key && isContextValid(entry.task.flags)) {
            data = entry.task;
        } else {
            if (entry.task != null) {
                releaseEntry(entry);
            }
            load:
            if (entry.startedAt == 0L) {
                AssetStore provider = AssetStore.instance;
                // The disk cache is tried only for textures that are neither dynamic nor
                // generated.
                if (provider != null && !TextureDefinition.isDynamic(entry.tileX) && !TextureRaster.isTextureCached(entry.tileX)) {
                    // Disk-cache fast path
                    int ctx = provider.store.contextId();
                    byte[] cached = provider.store.readCached(entry.tileX);
                    // 87380 is the byte total of eight RGBA levels from 128 down to 1 (65536 +
                    // 16384 + 4096 + 1024 + 256 + 64 + 16 + 4). Reading the context id before and
                    // after the read rejects data read across a context change.
                    if (cached != null && cached.length == 87380 && ctx == provider.store.contextId()) {
                        ByteBuffer[] buf = bufferPool.pollFirst();
                        if (buf == null) {
                            buf = new ByteBuffer[8];
                        }
                        data = new TerrainTexture(cached, key, buf, ctx);
                        entry.task = data;
                        break load;
                    }
                    // A pending store read means the data will come later, so no decode is started
                    // meanwhile.
                    if (provider.store.isPending(entry.tileX)) {
                        break load;
                    }
                }

                ExecutorService pool = SystemInfo.gameExecutor;
                if (pool != null && !pool.isShutdown()) {
                    // At most two decodes in flight
                    if (inFlightDecodes < 2) {
                        // Task ids carry the 0x54 tag in their top byte
                        long taskId = keyCounter.incrementAndGet() & 0xffffffffffffffL | 0x5400000000000000L;
                        // Only the atlas in floorAtlases[3] reserves with itself, the generation
                        // and the entry, and only for non-negative texture ids. A ready entry
                        // reserves with its own flag set.
                        boolean floor = this == TerrainAtlas.floorAtlases[3];
                        boolean reserved = entry.ready
                                ? TerrainAtlas.sceneRegistry.tryReserve(taskId, null, 0L, null, true, false)
                                : floor
                                ? (taskId & ~0xffffffffffffffL) == 0x5400000000000000L
                                        && entry.tileX >= 0
                                        && TerrainAtlas.sceneRegistry.tryReserve(taskId, this, key, entry, false, false)
                                : TerrainAtlas.sceneRegistry.tryReserve(taskId, null, 0L, null, false, false);
                        if (reserved) {
                            if (pendingEntry == entry) {
                                pendingEntry = null;
                            }

                            // The pixels are decoded on this thread. Level 0 of a pooled or new
                            // buffer array, 65536 bytes or 128 × 128 × 4, is prepared before the
                            // task is submitted.
                            int[] pixels = decodeLayerPixels(entry.tileX);
                            if (pixels != null) {
                                // startedAt, finishedAt and uploaded tie the entry to this task.
                                // The uploaded flag makes releaseEntry decrement inFlightDecodes
                                // exactly once.
                                entry.startedAt = taskId;
                                entry.finishedAt = taskId;
                                entry.uploaded = true;
                                inFlightDecodes++;

                                ByteBuffer[] buf = bufferPool.pollFirst();
                                if (buf == null) {
                                    buf = new ByteBuffer[8];
                                }
                                ByteBuffer base = buf[0];
                                if (base == null) {
                                    base = ByteBuffer.allocateDirect(65536);
                                    buf[0] = base;
                                }
                                base.clear();
                                base.order(ByteOrder.nativeOrder());
                                BufferUtils.copy(pixels, 0, base, 16384);
                                try {
                                    TerrainAtlas.sceneRegistry.submit(
                                            taskId,
                                            new MeshBuildTask(
                                                    this, entry, key, key, buf, entry, taskId));
                                } catch (RejectedExecutionException retryLater) {
                                }
                            } else {
                                // Without pixels, the reservation made for this id is cancelled.
                                TerrainAtlas.sceneRegistry.cancel(taskId);
                            }
                        } else {
                            // When the floor atlas could not reserve a decode for an entry that is
                            // not ready, a dynamic or generated texture found in the latest
                            // terrain snapshot is remembered in pendingEntry with the current
                            // generation and context.
                            TerrainSnapshot snapshot = floor && !entry.ready
                                    ? TerrainAtlas.terrainPools.acquireSnapshot() : null;
                            boolean retain =
                                    snapshot != null && snapshot.containsId(entry.tileX);
                            if (retain
                                    && (TextureDefinition.isDynamic(entry.tileX)
                                            || TextureRaster.isTextureCached(entry.tileX))) {
                                pendingEntry = entry;
                                pendingRevision = key;
                                pendingContext = currentContextId();
                            }
                        }
                    }
                } else {
                    // Synchronous decode when no executor is available
                    int[] pixels = decodeLayerPixels(entry.tileX);
                    if (pixels != null) {
                        ByteBuffer[] buf = bufferPool.pollFirst();
                        if (buf == null) {
                            buf = new ByteBuffer[8];
                        }
                        ByteBuffer base = buf[0];
                        if (base == null) {
                            base = ByteBuffer.allocateDirect(65536);
                            buf[0] = base;
                        }
                        base.clear();
                        base.order(ByteOrder.nativeOrder());
                        BufferUtils.copy(pixels, 0, base, 16384);
                        // Unlike the async path, this sets entry.task directly, so the same call
                        // can go on to upload.
                        data = new TerrainTexture(key, buf);
                        entry.task = data;
                    }
                }
            }
        }

        if (data == null) {
            // Nothing to upload yet: request the source texture and keep the entry pending
            AssetStore provider = AssetStore.instance;
            // No source request is made while the asset store is already loading this key. A
            // loaded definition, or one whose alpha copy TextureRaster already holds, is deferred
            // only while sceneState is not 2 or the renderer needs a rebuild. An unloaded one is
            // requested from the fetcher and deferred. A missing fetcher or an out-of-range key is
            // deferred too.
            if (provider == null || !provider.store.isPending(textureKey)) {
                TextureDefinition[] definitions = TextureDefinition.all;
                if (definitions != null) {
                    OnDemandFetcher loader = TextureDefinition.fetcher;
                    if (loader != null
                            && textureKey >= 0
                            && textureKey < definitions.length) {
                        TextureDefinition definition = definitions[textureKey];
                        if (definition != null && definition.loaded || TextureRaster.isTextureCached(textureKey)) {
                            if (app.journal.GameClient.loadStage != 2 || TerrainRenderer.needsRebuild()) {
                                deferredDecodes.add(textureKey);
                            }
                        } else {
                            loader.request(4, textureKey, false, false);
                            deferredDecodes.add(textureKey);
                        }
                    } else {
                        deferredDecodes.add(textureKey);
                    }
                }
            }
            // Added back in every case so processPending tries the key again.
            needsUpload.add(textureKey);
            return 1;
        }

        // The decoded data must belong to the current context
        if (!isContextValid(data.flags)) {
            releaseEntry(entry);
            return 1;
        }

        // The budget is charged before the GL work, so a failed verification still uses up the
        // slot.
        uploadBudgetUsed++;
        saveUnpackState(glState);
        try {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, atlasTexture);
            long expected = data.checksum;
            boolean uploaded;

            // Entries marked dirty by a mismatched async direct check, and every entry once the
            // copy route is forced, go through the scratch texture.
            if (copyRouteForced || entry.dirty) {
                // Upload through a 2D scratch texture and a framebuffer copy
                boolean copied = copyViaTexture(glState, layer, data.mipLevels);
                // A queued async readback returns 1. Its result arrives through completeReadback
                // on a later frame, while the entry keeps holding the data.
                if (copied && tryFramebufferReadback(glState, entry, data, true)) {
                    return 1;
                }
                // Synchronous check. A failed copy counts as a failure even when the checksum
                // happens to match.
                uploaded = verifyUpload(glState, entry, expected, "copy") && copied;
                if (uploaded && entry.dirty) {
                    logRecoveredUpload(entry);
                }
            } else {
                // The direct route writes each level's buffer straight into the layer, at sizes
                // 128 down to 1.
                ByteBuffer[] sourceMips = data.mipLevels;
                int size = 128;
                for (int level = 0; level < 8; level++) {
                    ByteBuffer source = sourceMips[level];
                    source.position(0);
                    GLES30.glTexSubImage3D(
                            GLES30.GL_TEXTURE_2D_ARRAY,
                            level,
                            0,
                            0,
                            layer,
                            size,
                            size,
                            1,
                            GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE,
                            source);
                    size = Math.max(1, size >> 1);
                }
                if (tryFramebufferReadback(glState, entry, data, false)) {
                    return 1;
                }

                // Only a mismatched direct upload tries the copy route. A copy that then verifies
                // switches every later upload to that route through logRecoveredUpload.
                uploaded = verifyUpload(glState, entry, expected, "direct");
                if (!uploaded) {
                    // Fallback: 2D copy
                    boolean copied = copyViaTexture(glState, layer, data.mipLevels);
                    uploaded = verifyUpload(glState, entry, expected, "copy") && copied;
                    if (uploaded) {
                        logRecoveredUpload(entry);
                    }
                }
            }

            if (!uploaded) {
                // Drop the data and retry later with a growing delay
                releaseEntry(entry);
                // The delay grows by 5 ticks per failure and stops growing after 12 failures. The
                // first failure waits 5 ticks, the third 15, and the twelfth and later 60.
                entry.retries = (entry.priority = Math.min(12, entry.priority + 1)) * 5 + app.journal.GameClient.frameTick;
                return 1;
            }
            // Returns 3 only when finishUpload accepted the data under the current context.
            return finishUpload(glState, entry, data) ? 3 : 1;
        } finally {
            restoreUnpackState(glState);
        }
    }

    /**
     * Reads level 0 of the entry's layer through the shared framebuffer and compares its CRC32
     * with the expected value. Passes only when the framebuffer is complete, no GL error is set
     * and the checksums match. Without a framebuffer, status stays 0 and the check fails.
     */
    public boolean verifyUpload(GL20 glState, TerrainChunkState entry, long expected, String route) {
        if (framebuffer == 0) {
            framebuffer = TerrainAtlas.createFramebuffer();
        }
        if (scratchPixels == null) {
            scratchPixels = ByteBuffer.allocateDirect(65536);
        }

        int[] keys = packStateKeys;
        int boundBufferSlot = keys.length;
        int framebufferSlot = keys.length + 1;
        // The pack buffer and read framebuffer bindings go into the two slots after the pack
        // parameters. The pack buffer is unbound so glReadPixels writes into scratchPixels.
        savedPackState[boundBufferSlot] = getGlInt(glState, GLES30.GL_PIXEL_PACK_BUFFER_BINDING);
        savedPackState[framebufferSlot] = getGlInt(glState, GLES30.GL_READ_FRAMEBUFFER_BINDING);
        if (savedPackState[boundBufferSlot] != 0) {
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        }
        saveAndSetPixelStore(glState, keys, savedPackState);
        // An error already set is taken as the starting result, so it fails the check unless a
        // later error replaces it.
        int result = GLES20.glGetError();

        int status = 0;
        long checksum = -1L;
        try {
            if (framebuffer != 0) {
                GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, framebuffer);
                GLES30.glFramebufferTextureLayer(
                        GLES30.GL_READ_FRAMEBUFFER,
                        GLES30.GL_COLOR_ATTACHMENT0,
                        atlasTexture,
                        0,
                        entry.tileZ);
                GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
                status = GLES20.glCheckFramebufferStatus(GLES30.GL_READ_FRAMEBUFFER);
                if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    scratchPixels.clear();
                    DeviceStatusMonitor access = SeasonHelper.providerFor("Obmedex.verifyAtlasReadback");
                    try {
                        // 128 × 128 × 4 = 65536 bytes, exactly the capacity of scratchPixels.
                        GLES20.glReadPixels(
                                0,
                                0,
                                128,
                                128,
                                GLES20.GL_RGBA,
                                GLES20.GL_UNSIGNED_BYTE,
                                scratchPixels);
                    } finally {
                        SeasonHelper.release(access);
                    }
                    checksum = crc32(scratchPixels);
                }
                int current = GLES20.glGetError();
                if (current != 0) {
                    result = current;
                }
            }
        } finally {
            // Bindings and pack parameters are put back even if the read throws.
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, savedPackState[framebufferSlot]);
            restorePixelStore(glState, keys, savedPackState);
            if (savedPackState[boundBufferSlot] != 0) {
                GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, savedPackState[boundBufferSlot]);
            }
        }
        boolean passed =
                status == GLES20.GL_FRAMEBUFFER_COMPLETE
                        && result == 0
                        && expected == checksum;
        // Only the first eight mismatches of an atlas are logged. The counter is shared with
        // completeReadback and reset by resetAtlas.
        if (!passed && ++mismatchLogCount <= 8) {
            System.out.println(
                    "[TerrainAtlas] uploadMismatch atlas="
                            + name
                            + " texture="
                            + entry.tileX
                            + " layer="
                            + entry.tileZ
                            + " mip=0 cpu="
                            + Long.toHexString(expected)
                            + " gpu="
                            + Long.toHexString(checksum)
                            + " framebuffer="
                            + status
                            + " glError="
                            + result
                            + " route="
                            + route);
        }
        return passed;
    }

    /**
     * Checksums the bytes between position and limit of a duplicate, so the caller's buffer
     * position and limit don't change.
     */
    public static long crc32(ByteBuffer pixels) {
        CRC32 crc = new CRC32();
        crc.update(pixels.duplicate());
        return crc.getValue();
    }

    /**
     * Re-derives the expected pixels of every resident layer on the CPU and compares their CRC32s
     * with the GPU level by level, then logs one summary line. It uses its own framebuffer, and it
     * restores the read framebuffer binding and the pack parameters it changed.
     */
    public void auditTextures(String context) {
        if (Gdx.gl20 == null || atlasTexture == 0) {
            return;
        }
        long startedAt = System.nanoTime();
        IntBuffer values = BufferUtils.newIntBuffer(1);
        GLES20.glGetIntegerv(GLES30.GL_READ_FRAMEBUFFER_BINDING, values);
        int savedFramebuffer = values.get(0);
        int[] keys =
                new int[] {
                    GLES30.GL_PACK_ALIGNMENT,
                    GLES30.GL_PACK_ROW_LENGTH,
                    GLES30.GL_PACK_SKIP_PIXELS,
                    GLES30.GL_PACK_SKIP_ROWS
                };
        int[] saved = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values.clear();
            GLES20.glGetIntegerv(keys[i], values);
            saved[i] = values.get(0);
            // Every pack parameter is saved, then alignment becomes 1 and the rest 0 for the
            // reads.
            GLES20.glPixelStorei(keys[i], i == 0 ? 1 : 0);
        }
        int before = GLES20.glGetError();
        int fbo = TerrainAtlas.createFramebuffer();
        StringBuilder materials = new StringBuilder();
        ByteBuffer gpu = ByteBuffer.allocateDirect(65536);
        ArrayList<TerrainChunkState> entries = new ArrayList<>(residentEntries.values());
        entries.sort(new KeyComparator(1));
        // A placeholder entry with key -1 on layer 0 brings the white layer into the audit.
        entries.add(0, new TerrainChunkState(-1, 0, 0));
        int mipChecks = 0;
        int mismatches = 0;
        int unreadable = 0;
        try {
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, fbo);
            GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
            for (TerrainChunkState entry : entries) {
                // Entries with a layer but without the failed flag that markResident sets have no
                // upload yet and are listed as pending.
                if (entry.tileZ != 0 && !entry.failed) {
                    materials
                            .append(entry.tileX)
                            .append('@')
                            .append(entry.tileZ)
                            .append("=pending,");
                    continue;
                }
                int[] encoded;
                // Only generated textures can be decoded again here, so other real keys count as
                // unreadable. Layer 0 is expected all white and the 65535 entry all grey.
                if (entry.tileZ != 0 && entry.tileX != 65535) {
                    if (!TextureRaster.isTextureCached(entry.tileX)) {
                        unreadable++;
                        continue;
                    }
                    encoded = decodeLayerPixels(entry.tileX);
                } else {
                    encoded = new int[16384];
                    Arrays.fill(encoded, entry.tileZ == 0 ? 0xFFFFFFFF : 0xFFD0D0D0);
                }
                if (encoded == null) {
                    unreadable++;
                    continue;
                }
                // Each level's expected image is the previous one scaled to half size by
                // resizeCopy. Level 3, for example, compares a 16 × 16 image of 1024 bytes.
                Pixmap expected = toPixmap(encoded);
                try {
                    int width = 128;
                    for (int mip = 0; mip < 8; mip++) {
                        GLES30.glFramebufferTextureLayer(
                                GLES30.GL_READ_FRAMEBUFFER,
                                GLES30.GL_COLOR_ATTACHMENT0,
                                atlasTexture,
                                mip,
                                entry.tileZ);
                        int status = GLES20.glCheckFramebufferStatus(GLES30.GL_READ_FRAMEBUFFER);
                        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                            unreadable++;
                            System.out.println(
                                    "[ModelTextureAudit] unreadable atlas="
                                            + name
                                            + " texture="
                                            + entry.tileX
                                            + " layer="
                                            + entry.tileZ
                                            + " mip="
                                            + mip
                                            + " framebuffer="
                                            + status);
                            break;
                        }
                        gpu.clear();
                        int byteCount = width * width * 4;
                        gpu.limit(byteCount);
                        GLES20.glReadPixels(
                                0,
                                0,
                                width,
                                width,
                                GLES20.GL_RGBA,
                                GLES20.GL_UNSIGNED_BYTE,
                                gpu);
                        int error = GLES20.glGetError();
                        if (error != 0) {
                            unreadable++;
                            System.out.println(
                                    "[ModelTextureAudit] readError="
                                            + error
                                            + " atlas="
                                            + name
                                            + " texture="
                                            + entry.tileX
                                            + " mip="
                                            + mip);
                            break;
                        }
                        ByteBuffer cpu = expected.getPixels();
                        cpu.position(0);
                        cpu.limit(byteCount);
                        long expectedChecksum = crc32(cpu);
                        long actualChecksum = crc32(gpu);
                        mipChecks++;
                        if (mip == 0) {
                            materials
                                    .append(entry.tileX)
                                    .append('@')
                                    .append(entry.tileZ)
                                    .append('=')
                                    .append(Long.toHexString(actualChecksum))
                                    .append(',');
                        }
                        if (expectedChecksum != actualChecksum) {
                            mismatches++;
                            System.out.println(
                                    "[ModelTextureAudit] mismatch atlas="
                                            + name
                                            + " texture="
                                            + entry.tileX
                                            + " layer="
                                            + entry.tileZ
                                            + " mip="
                                            + mip
                                            + " cpu="
                                            + Long.toHexString(expectedChecksum)
                                            + " gpu="
                                            + Long.toHexString(actualChecksum));
                        }
                        // The replaced image is disposed at once and the last one in the finally
                        // block, so each store is freed exactly once.
                        if (mip + 1 < 8) {
                            int nextSize = Math.max(1, width >> 1);
                            Pixmap next = resizeCopy(expected, width, width, nextSize, nextSize);
                            expected.dispose();
                            expected = next;
                            width = nextSize;
                        }
                    }
                } finally {
                    expected.dispose();
                }
            }
        } catch (RuntimeException error) {
            unreadable++;
            System.out.println(
                    "[ModelTextureAudit] failed atlas=" + name + " error=" + error);
        } finally {
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, savedFramebuffer);
            TerrainAtlas.deleteFramebuffer(fbo);
            for (int i = 0; i < keys.length; i++) {
                GLES20.glPixelStorei(keys[i], saved[i]);
            }
        }
        System.out.println(
                "[ModelTextureAudit] reason="
                        + context
                        + " atlas="
                        + name
                        + " revision="
                        + revision
                        + " resident="
                        + residentEntries.size()
                        + " capacity="
                        + layerCapacity
                        + " mipChecks="
                        + mipChecks
                        + " mismatches="
                        + mismatches
                        + " unreadable="
                        + unreadable
                        + " priorGlError="
                        + before
                        + " elapsedMs="
                        + ((System.nanoTime() - startedAt) / 1_000_000L)
                        + " materials="
                        + materials);
    }

    /**
     * Frees the layers of entries untouched for more than ten frames, at most an eighth of them
     * (at least 1, at most 512), in KeyComparator(2) order, and returns how many it freed.
     * Example: at frame 200, entries last touched before 190 qualify, and 20 of them give
     * round(2.5) = 3 evictions.
     */
    public int evictLayers(int frame, IntSet protectedIds) {
        ArrayList<TerrainChunkState> candidates = new ArrayList<>();
        long limit = frame - 10L;
        for (TerrainChunkState entry : residentEntries.values()) {
            if (entry.tileX != 65535 && entry.lod < limit) {
                candidates.add(entry);
            }
        }
        if (candidates.isEmpty()) {
            return 0;
        }
        candidates.sort(new KeyComparator(2));
        int target = Math.max(1, Math.min(512, Math.round(candidates.size() * 0.125F)));
        int evicted = 0;
        for (TerrainChunkState entry : candidates) {
            // The conditional remove skips an entry whose key already maps to another entry.
            if (!residentEntries.remove(Integer.valueOf(entry.tileX), entry)) {
                continue;
            }
            // Clearing failed makes any remaining reference to the entry report layer 0 through
            // residentLayerOf.
            entry.failed = false;
            releaseEntry(entry);
            needsUpload.remove(entry.tileX);
            asyncPending.remove(entry.tileX);
            deferredDecodes.remove(entry.tileX);
            if (layerOwners != null
                    && entry.tileZ > 0
                    && entry.tileZ < layerOwners.length) {
                layerOwners[entry.tileZ] = -1;
            }
            freeLayers.addLast(entry.tileZ);
            // A freed key that is part of the current request is queued again, so the admission
            // loop can bring it back later in the same call.
            if (protectedIds.contains(entry.tileX) && queuedIds.add(entry.tileX)) {
                requestQueue.addLast(entry.tileX);
            }
            evicted++;
            if (evicted >= target) {
                break;
            }
        }
        // Verify layer consistency
        int total = freeLayers.size() + residentEntries.size() + 1;
        // The +1 is white layer 0, which no entry owns. The fallback entry on layer 1 is counted
        // among the resident entries.
        if (total != layerCapacity) {
            System.err.println(
                    "[TerrainAtlas-"
                            + name
                            + "] layer leaked: free="
                            + freeLayers.size()
                            + " resident="
                            + residentEntries.size()
                            + " capacity="
                            + layerCapacity);
        }
        if (evicted > 0) {
            revision++;
        }
        return evicted;
    }

    /**
     * When keys are waiting and no layer is free, makes sure about an eighth of the entries are
     * cancelled. Cancelled entries are no longer touched, so they age past the ten-frame limit and
     * become eviction candidates. Example: 81 resident entries give round(80 × 0.125) = 10,
     * including those already cancelled, and new ones are picked in KeyComparator(3) order.
     */
    public void markEvictionCandidates() {
        if (requestQueue.isEmpty() || !freeLayers.isEmpty()) {
            return;
        }
        int target =
                Math.max(1, Math.min(512, Math.round((residentEntries.size() - 1) * 0.125F)));
        ArrayList<TerrainChunkState> entries = new ArrayList<>(residentEntries.values());
        int marked = 0;
        for (TerrainChunkState entry : entries) {
            if (entry.cancelled) {
                marked++;
            }
        }
        if (marked >= target) {
            return;
        }
        entries.sort(new KeyComparator(3));
        for (TerrainChunkState entry : entries) {
            if (entry.tileX != 65535 && !entry.cancelled) {
                entry.cancelled = true;
                // Tells ensureLayers to clear the marks once the queue is empty.
                needsRefresh = true;
                if (++marked >= target) {
                    return;
                }
            }
        }
    }

    /**
     * Binds the array on unit 0 and reapplies filtering if the mipmap setting changed, then binds
     * the lookup texture through FaceFlags. Does nothing before allocation or without a context.
     */
    public void bindAtlas() {
        GL20 glState = Gdx.gl20;
        if (glState == null || atlasTexture == 0) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, atlasTexture);
        applyTextureFilter(glState);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        FaceFlags.bind(glState, lookupTexture);
    }

    /**
     * Applies to whatever array texture is bound on the active unit, so callers bind first.
     * Parameters are sent again only when filtering was never applied or the mipmap setting
     * changed. The max level is 7, covering all eight levels, with mipmaps and 0 without.
     */
    public void applyTextureFilter(GL20 glState) {
        boolean mipmaps = app.journal.GameClient.mipmapsEnabled;
        if (filterApplied && filterMipmapped == mipmaps) {
            return;
        }
        int minFilter = mipmaps ? 9987 : 9729;
        GLES20.glTexParameteri(
                GLES30.GL_TEXTURE_2D_ARRAY,
                GLES20.GL_TEXTURE_MIN_FILTER,
                minFilter);
        GLES20.glTexParameteri(
                GLES30.GL_TEXTURE_2D_ARRAY,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(
                GLES30.GL_TEXTURE_2D_ARRAY,
                GLES30.GL_TEXTURE_MAX_LEVEL,
                mipmaps ? 7 : 0);
        filterApplied = true;
        filterMipmapped = mipmaps;
    }

    /**
     * True only when the key's entry has the failed flag set by markResident, was uploaded under
     * the current context, and has no upload pending.
     */
    public boolean isResident(int key) {
        key = normalizeKey(key);
        TerrainChunkState entry = key >= 0 ? residentEntries.get(key) : null;
        return entry != null
                && entry.failed
                && isContextValid(entry.version)
                && !needsUpload.contains(key);
    }

    /**
     * A null or empty key list counts as not resident.
     */
    public boolean areAllResident(int[] keys) {
        if (keys == null || keys.length == 0) {
            return false;
        }
        for (int key : keys) {
            if (!isResident(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0, the white layer, for keys without an entry or not yet resident. Any entry it
     * finds is touched, so it won't be evicted soon.
     */
    public int layerIndexOf(int key) {
        TerrainChunkState entry = entryForLayer(key);
        if (entry == null) {
            return 0;
        }
        touchEntry(entry, app.journal.GameClient.frameTick);
        return residentLayerOf(entry);
    }

    /**
     * The loadStep of the key's entry, or 0 without one; it moves on whenever the layer is
     * uploaded again, so a changed value means the layer's pixels changed.
     */
    public int versionOf(int key) {
        TerrainChunkState entry = entryForLayer(key);
        return entry == null ? 0 : entry.loadStep;
    }

    public TerrainChunkState entryForLayer(int key) {
        key = normalizeKey(key);
        return key < 0
                ? null
                : residentEntries.get(
                        boxedIndices[
                                key == 65535 ? 0 : key]);
    }

    /**
     * Entries without the markResident flag, or uploaded under another context, report layer 0.
     */
    public static int residentLayerOf(TerrainChunkState entry) {
        if (entry == null || !entry.failed || !isContextValid(entry.version)) {
            return 0;
        }
        return entry.tileZ;
    }

    /**
     * Cancelled entries are never refreshed, which lets markEvictionCandidates age them out.
     */
    public static void touchEntry(TerrainChunkState entry, int frame) {
        if (entry != null && !entry.cancelled) {
            entry.lod = frame;
        }
    }

    /**
     * Unlike layerIndexOf, returns the assigned layer even before the data is uploaded, and 0 when
     * there is no entry.
     */
    public int touchLayer(int key) {
        key = normalizeKey(key);
        if (key < 0) {
            return 0;
        }
        TerrainChunkState entry = residentEntries.get(key);
        if (entry == null) {
            return 0;
        }
        touchEntry(entry, app.journal.GameClient.frameTick);
        return entry.tileZ;
    }

    public boolean isReady() {
        return atlasTexture != 0 && lookupTexture != 0 && usedLayers > 0;
    }

    /**
     * Does the full pass only when the context id changed since the last call. Entries uploaded
     * under another context lose their residency flag, get version -1 and a new loadStep, release
     * their data and are queued for upload. Entries with a negative version are left alone.
     */
    public void invalidateOnContextChange() {
        int current = currentContextId();
        if (contextId == current) {
            return;
        }
        contextId = current;
        boolean changed = false;
        for (TerrainChunkState entry : residentEntries.values()) {
            if (entry.version >= 0 && entry.version != current) {
                entry.failed = false;
                entry.version = -1;
                entry.loadStep++;
                needsUpload.add(entry.tileX);
                deferredDecodes.remove(entry.tileX);
                releaseEntry(entry);
                changed = true;
            }
        }
        if (changed) {
            revision++;
        }
    }

    /**
     * Continues uploads outside ensureLayers, key by key from needsUpload, until the shared budget
     * is used up. Keys whose entry was evicted are dropped from all upload sets. Nothing runs
     * without a context or atlas, or while the renderer needs a rebuild.
     */
    public void processPending() {
        GL20 glState = Gdx.gl20;
        if (glState != null) {
            invalidateOnContextChange();
        }
        if (glState == null || atlasTexture == 0 || needsUpload.isEmpty() || TerrainRenderer.needsRebuild()) {
            return;
        }
        completeReadback(glState);
        for (Iterator<Integer> iterator = needsUpload.iterator(); iterator.hasNext(); ) {
            if (uploadBudgetTick == Long.MIN_VALUE) {
                long tick = app.journal.GameClient.frameTick;
                if (uploadBudgetTick != tick) {
                    uploadBudgetTick = tick;
                    uploadBudgetFrame = TerrainRenderer.frameIndex;
                    uploadBudgetUsed = 0;
                }
            }
            int ready = SeasonHelper.isReady() ? 1 : 2;
            if (uploadBudgetUsed >= ready) {
                return;
            }
            Integer indexObj = iterator.next();
            int textureKey = indexObj;
            TerrainChunkState entry = residentEntries.get(indexObj);
            if (entry == null) {
                iterator.remove();
                deferredDecodes.remove(indexObj);
                asyncPending.remove(indexObj);
                continue;
            }
            uploadLayer(glState, entry, textureKey);
        }
    }

    /**
     * Queues an asynchronous check of level 0 of the entry's layer: it reads the pixels into a
     * pack buffer and inserts a fence, and completeReadback maps the buffer once the fence
     * signals. Returns true when the check is queued. Any failure after the profiler check sets
     * readbackFailed, which turns this path off until resetAtlas.
     */
    public boolean tryFramebufferReadback(
            GL20 glState, TerrainChunkState state, TerrainTexture task, boolean second) {
        ReadbackProfiler link = SeasonHelper.atlasReadbackProfiler;
        if (link == null || readbackFailed) {
            return false;
        }
        int layer = state.tileZ;
        int savedBuffer = getGlInt(glState, GLES30.GL_PIXEL_PACK_BUFFER_BINDING);
        int savedFramebuffer = getGlInt(glState, GLES30.GL_READ_FRAMEBUFFER_BINDING);
        int[] keys = packStateKeys;
        saveAndSetPixelStore(glState, keys, savedPackState);
        long fence = 0L;
        boolean ok = false;
        try {
            if (framebuffer == 0) {
                framebuffer = TerrainAtlas.createFramebuffer();
            }
            if (framebuffer == 0) {
                return false;
            }
            int before = GLES20.glGetError();
            if (before != 0) {
                return false;
            }
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, framebuffer);
            GLES30.glFramebufferTextureLayer(
                    GLES30.GL_READ_FRAMEBUFFER,
                    GLES30.GL_COLOR_ATTACHMENT0,
                    atlasTexture,
                    0,
                    layer);
            GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
            int framebufferStatus = GLES20.glCheckFramebufferStatus(GLES30.GL_READ_FRAMEBUFFER);
            if (framebufferStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                return false;
            }
            // The pack buffer is created once with 65536 bytes, one 128 × 128 RGBA level, and
            // reused for every readback.
            if (readbackBuffer == 0) {
                int[] ids = TerrainAtlas.createBufferIds(1);
                readbackBuffer = ids.length == 0 ? 0 : ids[0];
                if (readbackBuffer == 0) {
                    return false;
                }
                GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, readbackBuffer);
                GLES20.glBufferData(
                        GLES30.GL_PIXEL_PACK_BUFFER,
                        65536,
                        null,
                        GLES30.GL_STREAM_READ);
            } else {
                GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, readbackBuffer);
            }
            DeviceStatusMonitor access = SeasonHelper.providerFor("Obmedex.queueAtlasReadback");
            try {
                // Read into the pack buffer; the fence tells when the copy is done
                GLES30.glReadPixels(
                        0,
                        0,
                        128,
                        128,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        0);
                fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            } finally {
                SeasonHelper.release(access);
            }
            // A missing fence or any GL error counts as failure, and the finally block then
            // deletes the fence.
            if (fence == 0L || GLES20.glGetError() != 0) {
                return false;
            }
            pendingReadback =
                    new TerrainTileRequest(
                            link, state, task, second, fence);
            ok = true;
            return true;
        } finally {
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, savedFramebuffer);
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, savedBuffer);
            restorePixelStore(glState, keys, savedPackState);
            // The fence is deleted only when queuing failed. On success, pendingReadback owns it.
            if (!ok && pendingReadback == null) {
                if (fence != 0L) {
                    GLES30.glDeleteSync(fence);
                }
                readbackFailed = true;
            }
        }
    }

    /**
     * Polls the pending readback without blocking. When it has finished, compares its CRC32 with
     * the data's checksum and completes the upload. Returns true only when finishUpload succeeds.
     */
    public boolean completeReadback(GL20 glState) {
        TerrainTileRequest pending = pendingReadback;
        if (pending == null) {
            return false;
        }
        TerrainChunkState state = pending.texture;
        TerrainTexture task = pending.data;
        // The readback is dropped when the entry was evicted or replaced, its data changed, the
        // generation moved on or the context changed.
        if (residentEntries.get(state.tileX) != state
                || state.task != task
                || task.key != generation.get()
                || !isContextValid(task.flags)) {
            cancelReadback();
            return false;
        }
        int frame = TerrainRenderer.frameIndex;
        // Polls at most once per frame, and never on the frame that pending.pageSize names.
        if (frame == pending.pageSize || frame == lastSyncFrame) {
            return false;
        }
        lastSyncFrame = frame;
        // A zero timeout makes glClientWaitSync return at once. A timeout is tolerated for 8
        // frames after pending.pageSize; for example, queued at frame 40, frames 41 to 47 keep
        // waiting and frame 48 gives up.
        int status =
                GLES30.glClientWaitSync(
                        pending.stamp, GLES30.GL_SYNC_FLUSH_COMMANDS_BIT, 0L);
        if (status == GLES30.GL_TIMEOUT_EXPIRED
                && frame - pending.pageSize < 8) {
            return false;
        }
        // The fence is no longer needed from here on. Any status other than signalled disables
        // async readback.
        cancelReadback();
        if (status != GLES30.GL_ALREADY_SIGNALED
                && status != GLES30.GL_CONDITION_SATISFIED) {
            readbackFailed = true;
            return false;
        }

        int savedBuffer = getGlInt(glState, GLES30.GL_PIXEL_PACK_BUFFER_BINDING);
        GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, readbackBuffer);
        long checksum = -1L;
        DeviceStatusMonitor access = SeasonHelper.providerFor("Obmedex.pollAtlasReadback");
        try {
            Buffer pixels =
                    GLES30.glMapBufferRange(
                            GLES30.GL_PIXEL_PACK_BUFFER,
                            0,
                            65536,
                            GLES30.GL_MAP_READ_BIT);
            if (pixels != null) {
                long mapped;
                try {
                    mapped = pixels instanceof ByteBuffer ? crc32((ByteBuffer) pixels) : -1L;
                } catch (Throwable failure) {
                    GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
                    throw failure;
                }
                // The checksum counts only when unmapping succeeds and no GL error is set. CRC32
                // values are never negative, so -1 marks a failure.
                if (GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER)
                        && GLES20.glGetError() == 0) {
                    checksum = mapped;
                }
            }
        } finally {
            SeasonHelper.release(access);
            GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, savedBuffer);
        }

        if (checksum < 0L) {
            readbackFailed = true;
            return false;
        }
        // On a mismatch, a pending.ready readback (logged as async-copy) drops the data and
        // schedules a retry the same way uploadLayer does. Any other readback marks the entry
        // dirty and keeps its data, so the next uploadLayer call takes the copy route.
        if (checksum != task.checksum) {
            if (pending.ready) {
                releaseEntry(state);
                state.retries = (state.priority = Math.min(12, state.priority + 1)) * 5 + app.journal.GameClient.frameTick;
            } else {
                state.dirty = true;
            }
            if (++mismatchLogCount <= 8) {
                System.out.println(
                        "[TerrainAtlas] uploadMismatch atlas="
                                + name
                                + " texture="
                                + state.tileX
                                + " layer="
                                + state.tileZ
                                + " mip=0 cpu="
                                + Long.toHexString(task.checksum)
                                + " gpu="
                                + Long.toHexString(checksum)
                                + " route="
                                + (pending.ready ? "async-copy" : "async-direct"));
            }
            return false;
        }
        if (pending.ready) {
            if (state.dirty) {
                logRecoveredUpload(state);
            }
        }
        // finishUpload can write the lookup texture, so the unpack state is neutralised around it.
        saveUnpackState(glState);
        try {
            return finishUpload(glState, state, task);
        } finally {
            restoreUnpackState(glState);
        }
    }

    /**
     * Forgets the pending readback and deletes its fence unless TerrainAtlas.skipGlDelete is set.
     */
    public void cancelReadback() {
        TerrainTileRequest pending = pendingReadback;
        if (pending == null) {
            return;
        }
        pendingReadback = null;
        if (!TerrainAtlas.skipGlDelete) {
            GLES30.glDeleteSync(pending.stamp);
        }
    }

    /**
     * Records the context, writes the key into the lookup texture through markResident, clears
     * retry and dirty state, and releases the CPU data. When the context changed since decoding,
     * it releases the data and fails instead.
     */
    public boolean finishUpload(
            GL20 glState, TerrainChunkState state, TerrainTexture task) {
        if (!isContextValid(task.flags)) {
            releaseEntry(state);
            return false;
        }
        state.version = task.flags;
        markResident(glState, state);
        state.priority = 0;
        state.dirty = false;
        releaseEntry(state);
        needsUpload.remove(state.tileX);
        deferredDecodes.remove(state.tileX);
        asyncPending.remove(state.tileX);
        if (pendingEntry == state) {
            pendingEntry = null;
        }
        return true;
    }

    /**
     * Uploads each level into the top-left corner of a 128 × 128 scratch 2D texture attached to
     * the read framebuffer, then copies that region into the matching level of the layer; level 3,
     * for example, copies a 16 × 16 block. Needs the framebuffer to exist and returns false
     * otherwise. Restores the 2D texture and read framebuffer bindings.
     */
    public boolean copyViaTexture(
            GL20 glState, int layer, ByteBuffer[] sources) {
        if (framebuffer == 0) {
            return false;
        }
        int savedTexture = getGlInt(glState, GLES20.GL_TEXTURE_BINDING_2D);
        int savedFramebuffer = getGlInt(glState, GLES30.GL_READ_FRAMEBUFFER_BINDING);
        try {
            if (scratchTexture == 0) {
                scratchTexture = TerrainAtlas.createTexture(0);
                if (scratchTexture == 0) {
                    return false;
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scratchTexture);
                GLES20.glTexImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        GLES30.GL_RGBA8,
                        128,
                        128,
                        0,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        null);
                GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_NEAREST);
                GLES20.glTexParameteri(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_NEAREST);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scratchTexture);
            }
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, framebuffer);
            GLES20.glFramebufferTexture2D(
                    GLES30.GL_READ_FRAMEBUFFER,
                    GLES30.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D,
                    scratchTexture,
                    0);
            GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
            if (GLES20.glCheckFramebufferStatus(GLES30.GL_READ_FRAMEBUFFER)
                    != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                return false;
            }
            int copySize = 128;
            for (int level = 0; level < 8; level++) {
                ByteBuffer source = sources[level];
                source.position(0);
                GLES20.glTexSubImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        0,
                        0,
                        copySize,
                        copySize,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        source);
                GLES30.glCopyTexSubImage3D(
                        GLES30.GL_TEXTURE_2D_ARRAY,
                        level,
                        0,
                        0,
                        layer,
                        0,
                        0,
                        copySize,
                        copySize);
                copySize = Math.max(1, copySize >> 1);
            }
            return true;
        } finally {
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, savedFramebuffer);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, savedTexture);
        }
    }

    /**
     * Besides logging, forces every later upload through the copy route until resetAtlas.
     */
    public void logRecoveredUpload(TerrainChunkState entry) {
        copyRouteForced = true;
        System.out.println(
                "[TerrainAtlas] uploadRecovered atlas="
                        + name
                        + " texture="
                        + entry.tileX
                        + " layer="
                        + entry.tileZ
                        + " route=framebuffer-copy");
    }

    /**
     * Does nothing when the entry is no longer the resident one for its key. loadStep and revision
     * change only on the first switch to resident.
     */
    public void markResident(GL20 glState, TerrainChunkState entry) {
        if (residentEntries.get(entry.tileX) != entry) {
            return;
        }
        FaceFlags.writeEntry(
                glState, lookupTexture, entry.tileZ, entry.tileX);
        boolean changed = !entry.failed;
        entry.failed = true;
        if (changed) {
            entry.loadStep++;
            revision++;
        }
    }

    /**
     * Keeps at most two spare buffer arrays and drops any more.
     */
    public void releaseEntry(TerrainChunkState entry) {
        if (entry.task != null && bufferPool.size() < 2) {
            bufferPool.addLast(entry.task.mipLevels);
        }
        entry.task = null;
        entry.finishedAt = 0L;
        if (entry.uploaded) {
            entry.uploaded = false;
            inFlightDecodes--;
        }
    }

    /**
     * Removing from the head is the common case in the admission loop and avoids a linear search.
     */
    public void removeQueued(int key) {
        Integer head = requestQueue.peekFirst();
        if (head != null && head.intValue() == key) {
            requestQueue.removeFirst();
        } else {
            requestQueue.remove(Integer.valueOf(key));
        }
        queuedIds.remove(key);
    }

    /**
     * The generation is bumped first, so data made for the old generation fails the key checks in
     * uploadLayer and completeReadback. Then every GL object is deleted and every table cleared,
     * so the next ensureLayers call allocates from scratch.
     */
    public void resetAtlas() {
        bumpGeneration();
        cancelReadback();
        if (readbackBuffer != 0) {
            TerrainAtlas.deleteBuffers(new int[] {readbackBuffer});
            readbackBuffer = 0;
        }
        readbackFailed = false;
        lastSyncFrame = Integer.MIN_VALUE;
        pendingEntry = null;
        if (scratchTexture != 0) {
            TerrainAtlas.deleteTexture(0, scratchTexture);
            scratchTexture = 0;
        }
        copyRouteForced = false;
        if (framebuffer != 0) {
            TerrainAtlas.deleteFramebuffer(framebuffer);
            framebuffer = 0;
        }
        scratchPixels = null;
        mismatchLogCount = 0;
        if (lookupTexture != 0) {
            FaceFlags.release(lookupTexture);
            TerrainAtlas.deleteTexture(0, lookupTexture);
            lookupTexture = 0;
        }
        if (atlasTexture != 0) {
            TerrainAtlas.deleteTexture(5, atlasTexture);
            atlasTexture = 0;
        }
        usedLayers = 0;
        layerCapacity = 0;
        filterApplied = false;
        filterMipmapped = false;
        for (TerrainChunkState entry : residentEntries.values()) {
            releaseEntry(entry);
        }
        residentEntries.clear();
        freeLayers.clear();
        requestQueue.clear();
        queuedIds.clear();
        admissionTracker.clear();
        needsRefresh = false;
        layerOwners = null;
        needsUpload.clear();
        asyncPending.clear();
        deferredDecodes.clear();
        revision++;
    }

    /**
     * Makes every TerrainTexture created so far fail the generation check.
     */
    public void bumpGeneration() {
        generation.incrementAndGet();
    }
}
