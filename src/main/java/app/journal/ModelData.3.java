/*
 * Keeps a static cache of per-id model definitions and builds ModelData instances from it.
 * storeModelData takes the bytes delivered for an id, fingerprints them with SHA-256, unwraps an
 * optional wrapped-copy header and records section offsets on a CachedModel in definitionCache.
 * grabModel and isModelReady look entries up later: an absent, still-loading or failing entry
 * makes them ask renderState to fetch again, and a ready one yields an attached model. initTables
 * must run before any of this, because it creates definitionCache and markedIds, sets renderState
 * and allocates the scratch tables. trimCache and sweepCache drop entries by age.
 */
package app.journal;

import animation.Renderable;
import app.input.SystemInfo;
import app.io.ByteReader;
import app.loader.OnDemandFetcher;
import com.alrevia.obmedex.client.model.definition.CachedModel;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ModelData extends Renderable {

    public static ModelData sharedModel;
    public static HashMap definitionCache;
    public static OnDemandFetcher renderState;
    /**
     * Works as a generation counter: it is incremented whenever modelCache is cleared or an id's
     * fingerprint changes.
     */
    public static final AtomicLong nextId = new AtomicLong();
    /**
     * Maps each id to the SHA-256 fingerprint last stored for it, holding at most 131072 entries
     * before it is wiped.
     */
    public static final HashMap modelCache = new HashMap<>();
    public static final AtomicLong serialCounter;
    /**
     * Ids whose construction failure has already been logged, so each id prints only once.
     */
    public static final ConcurrentHashMap.KeySetView errorIds;
    public static final ConcurrentHashMap.KeySetView missingIds;
    public static final HashMap pinnedIds;
    /**
     * Maps an id to a Long timestamp; trimCache expires entries older than 5000 ms.
     */
    public static final ConcurrentHashMap recentIds;
    /**
     * When set to TRUE on a thread, grabModel and isModelReady leave recentIds alone for that
     * thread.
     */
    public static final ThreadLocal suppressRemove;
    public static final boolean debugEnabled;
    public static long lastSweepTime;
    /**
     * Keys gathered during sweepCache's iteration and removed only after it, so the map is not
     * changed while it is being iterated.
     */
    public static final LinkedList pendingRemoval;
    public static HashMap markedIds;
    /**
     * Four reusable instances indexed by acquireScratch's tex argument.
     */
    public static ModelData[] scratchPool;
    public static int defaultWaterFlags;
    public static int defaultMaxTextureSize;
    public static float[][] colorTable;
    public static float[][] normalTable;
    public static float[][] depthZ;
    public static float[][] depthW;
    public static int[][] faceTable;
    public static int[][] textureV;
    public static int[][] edgeTable;
    public static int[][] depthBucketCounts;
    public static int[][][] boneTable;
    public static int[] boneCounts;
    public static int[][] bucketFaces;
    public static int[] boneIndices;
    public static int[] animationIndices;
    public static int[] animationOffsets;
    public float[] floatValues;
    public int[] intValues;
    public int primaryValue;
    public boolean marked;
    public int tintMode;
    public int alpha;
    public int rangeStart;
    public int rangeEnd;
    public ModelPart partInfo;
    public ModelExtra extraInfo;
    public boolean active;
    public int secondaryValue;
    public int state = -2;
    public int slot = -1;
    public long serial = currentTime();
    public int firstIndex = -1;
    public int lastIndex = -1;
    public int baseValue;
    public int minValue;
    public int maxValue;
    public int sizeValue;
    public boolean visible;
    public boolean enabled;
    public ModelHandle handle;
    public int levelValue;
    public int scaleValue;
    public boolean cached;
    public byte[] rawData;
    public FloatBuffer vertexBuffer;
    public boolean loaded;
    public int instanceCount;
    public int vertexCount;
    public int triangleCount;
    public int[] vertexIndices;
    public int[] faceIndices;
    public int[] labelIndices;
    public int[] boneIdsA;
    public int[] colorIndices;
    public int[] priorityIndices;
    public int anchorX;
    public int upperValue;
    public int lowerValue;
    public int[][] frameOffsets;
    public int[][] frameGroups;

    /**
     * This is not a clock: it takes the next counter value, keeps its low 55 bits and ORs in a
     * fixed high-bit tag, so each call gives a distinct serial.
     */
    public static long currentTime() {
        return serialCounter.getAndIncrement() & 0x7fffffffffffffL | 0x4900000000000000L;
    }

    /**
     * Records the fingerprint and returns true only when a different fingerprint replaced an
     * earlier one; a first store or an identical re-store returns false. Adding a new id to a full
     * map first wipes the map, so an id stored before the wipe reports false on its next change.
     */
    public static boolean storeHash(int id, byte[] js5Origin) {
        HashMap cache = modelCache;
        synchronized (cache) {
            if (!cache.containsKey(id) && cache.size() >= 131072) {
                cache.clear();
                nextId.incrementAndGet();
            }
            byte[] old = (byte[]) cache.put(id, js5Origin);
            return old != null && !Arrays.equals(old, js5Origin);
        }
    }

    public static boolean isLargeId(int i) {
        return i >= 67000 && i < 131070;
    }

    /**
     * Each value is masked to its low 16 bits before use, so -1 becomes key 65535; duplicates just
     * rewrite the same marker.
     */
    public static void fillLookup(HashMap map, int[] values, int marker) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            map.put(values[i] & 0xFFFF, marker);
        }
    }

    /**
     * Always returns the same shared instance, overwritten on every call, so an earlier result
     * changes under its holder; empty sources give null.
     */
    public static ModelData cloneShared(ModelData src) {
        if (src.vertexCount <= 0 || src.triangleCount <= 0) {
            return null;
        }
        ModelData dst = sharedModel;
        if (dst == null) {
            dst = new ModelData();
            sharedModel = dst;
        }
        copyFields(dst, src);
        return dst;
    }

    /**
     * Returns the previous flag so a caller can restore it; passing false removes the thread-local
     * value instead of storing FALSE.
     */
    public static boolean setSuppressRemove(boolean b) {
        boolean r = Boolean.TRUE.equals(suppressRemove.get());
        if (b) suppressRemove.set(Boolean.TRUE); else suppressRemove.remove();
        return r;
    }

    /**
     * tex selects a pool slot and must be 0 to 3, otherwise the array access throws. The returned
     * instance is reset and reused by the next call with the same tex. Vertex indexes are built on
     * src lazily, when its frameOffsets is still null.
     */
    public static ModelData acquireScratch(ModelData src, int dx, int dy, long b, int tex) {
        if (scratchPool == null) {
            scratchPool = new ModelData[4];
            for (int i = 0; i < scratchPool.length; i++) scratchPool[i] = new ModelData();
        }
        ModelData m = scratchPool[tex];
        m.reset();
        if (src.frameOffsets == null) src.buildVertexIndexes();
        m.copyFrom(src, dx, dy, b, tex);
        return m;
    }

    /**
     * Returns a byte-size estimate rather than a hash: 24 for the outer array, 8 per row reference
     * and intSize per row. Two rows of length 3 give 24 + 16 + 2·36 = 112.
     */
    public static long hashFaces(int[][] faceIds) {
        if (faceIds == null) return 0L;
        long sum = 24L + 8L * faceIds.length;
        for (int i = 0; i < faceIds.length; i++) sum += intSize(faceIds[i]);
        return sum;
    }

    public static void storeModelData(int origin, byte[] js5Origin) {
        if (js5Origin == null) {
            replaceEntry(origin, null);
            if (renderState != null) renderState.request(0, origin, true, false);
            return;
        }

        byte[] rawData;
        boolean overridden;
        if (GameClient.sourceOverrides.size() < 0) {
            rawData = js5Origin;
            overridden = false;
        } else {
            // An override registered for origin replaces the delivered bytes and sets overridden,
            // which later forces a fresh cache entry.
            byte[] warp = (byte[]) GameClient.sourceOverrides.get(origin);
            if (warp != null) {
                rawData = warp;
                overridden = true;
            } else {
                rawData = js5Origin;
                overridden = false;
            }
        }
        byte[] fp;
        try {
            // The fingerprint covers the bytes actually used, taken before any unwrapping.
            fp = MessageDigest.getInstance("SHA-256").digest(rawData);
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
        CachedModel entry;
        byte[] inner;
        int nat;
        int[] tex;
        // Wrapped copy: schema, target id, sorted texture pairs, then the inner model data
        if (rawData.length >= 4 && ByteBuffer.wrap(rawData).getInt() == 1481788721) {
            // After the 4-byte marker: a short schema that must be 1, an int target id in [0,
            // 131070), a ushort pair count n of at most 2048, n ushort pairs, then an int length
            // that must equal the bytes left.
            ByteBuffer h = ByteBuffer.wrap(rawData); h.getInt();
            if (h.remaining() < 10 || h.getShort() != 1) {
                throw new IllegalArgumentException("Native mesh copy schema");
            }
            nat = h.getInt();
            int n = h.getShort() & 0xFFFF;
            // 4·n + 4 guarantees room for all pairs plus the trailing length int, so n = 3 needs
            // at least 16 remaining bytes.
            if (nat < 0 || nat >= 131070 || n > 2048 || h.remaining() < 4 * n + 4) {
                throw new IllegalArgumentException("Native mesh copy mapping");
            }
            tex = new int[2 * n];
            // ant holds the previous first value, so first values must strictly increase: (5,9)
            // then (5,2) is rejected as a duplicate, and any value of 2048 or more is rejected.
            int ant = -1;
            for (int i = 0; i < n; i++) {
                int a = h.getShort() & 0xFFFF, b = h.getShort() & 0xFFFF;
                if (a <= ant || a >= 2048 || b >= 2048) {
                    throw new IllegalArgumentException("Native mesh copy texture");
                }
                tex[2 * i] = a; tex[2 * i + 1] = b;
                ant = a;
            }
            int z = h.getInt();
            // The lower bound of 18 matches the 18-byte header that the non-compact path reads
            // from inner.length - 18, so that offset can never be negative.
            if (z < 18 || z > 33554432 || z != h.remaining()) {
                throw new IllegalArgumentException("Native mesh copy length");
            }
            inner = new byte[z]; h.get(inner);
            // Only one level of wrapping is accepted.
            if (ByteBuffer.wrap(inner).getInt() == 1481788721) {
                throw new IllegalArgumentException("Nested native mesh copy");
            }
        } else {
            // Unwrapped data carries no mapping, signalled by nat = -1 and tex = null.
            inner = rawData; nat = -1; tex = null;
        }
        boolean rotated;
        // storeHash takes the modelCache lock while this definitionCache lock is held, so the
        // locks nest in that order here.
        synchronized (definitionCache) {
            rotated = storeHash(origin, fp);
            CachedModel existing = (CachedModel) definitionCache.get(origin);
            // The cached entry is reused only when the bytes are neither overridden nor changed in
            // fingerprint; otherwise its raw data is cleared and a new CachedModel is linked with
            // reason 3.
            if (existing != null && (overridden | rotated)) {
                existing.clearRawData();
                existing = null;
            }
            if (existing == null) {
                existing = new CachedModel();
                linkEntry(existing, origin, 3);
            }
            if (rotated) nextId.incrementAndGet();
            entry = existing;
        }
        // These fields are written after the lock is released, onto whichever entry ended up
        // mapped.
        entry.modelId = nat;
        entry.vertexIds = tex;
        entry.rawModelData = inner;
        if (JournalHelper.isCompactFormat(inner)) {
            entry.sizeX = JournalHelper.parseHeader(inner).width;
            entry.sizeY = 0;
            entry.offsetX = 0;
        } else {
            // buf.limit is set to inner.length - 18, and the reads below consume exactly 18 bytes:
            // two ushorts, six bytes and four ushorts.
            ByteReader buf = new ByteReader(inner);
            buf.limit = inner.length - 18;
            entry.sizeX = buf.readUShort();
            entry.sizeY = buf.readUShort();
            entry.offsetX = buf.readByte();
            int hasTextures = buf.readByte();
            int hasBones = buf.readByte();
            int hasVertexColors = buf.readByte();
            int hasTriangleTypes = buf.readByte();
            int hasSecVertexLabels = buf.readByte();
            int priority = buf.readUShort();
            int texMapCount = buf.readUShort();
            buf.readUShort();
            int recolorCount = buf.readUShort();
            // Offsets are cumulative: each present optional section advances cursor and each
            // absent one gets a negative marker. With sizeX=100, sizeY=50, hasBones=255 and the
            // other flags 0, translateX is 150, cursor becomes 200, the other optional offsets are
            // -1 and scaleZ is 200; with recolorCount 0, ambient is 300.
            entry.rotationX = entry.sizeX;
            int cursor = entry.sizeX + entry.sizeY;
            entry.translateX = cursor;
            // When hasBones is not 255, its value is stored as -hasBones - 1 (0 gives -1, 3 gives
            // -4), which keeps it negative and so never equal to a real offset.
            if (hasBones == 255) cursor += entry.sizeY; else entry.translateX = -hasBones - 1;
            entry.translateZ = cursor;
            if (hasTriangleTypes == 1) cursor += entry.sizeY; else entry.translateZ = -1;
            entry.rotationZ = cursor;
            if (hasTextures == 1) cursor += entry.sizeY; else entry.rotationZ = -1;
            entry.scaleY = cursor;
            if (hasSecVertexLabels == 1) cursor += entry.sizeX; else entry.scaleY = -1;
            entry.translateY = cursor;
            if (hasVertexColors == 1) cursor += entry.sizeY; else entry.translateY = -1;
            entry.scaleZ = cursor;
            entry.rotationY = cursor + recolorCount;
            // Two fixed blocks follow: 2·sizeY bytes, then 6·offsetX bytes.
            entry.ambient = entry.sizeY * 2 + entry.rotationY;
            entry.offsetY = entry.offsetX * 6 + entry.ambient;
            entry.offsetZ = entry.offsetY + priority;
            entry.scaleX = entry.offsetZ + texMapCount;
            buf.data = null;
        }
        // In debug mode the entry loads asynchronously through ModelLoadTask; otherwise it is
        // pinned on this thread.
        if (debugEnabled) SystemInfo.gameExecutor.submit(new ModelLoadTask(origin, entry)); else entry.pin();
    }

    /**
     * The target is reset before copying; boneIdsA is copied as a reference, so both models share
     * the array, and enabled is forced to true.
     */
    public static void copyFields(ModelData target, ModelData source) {
        target.reset();
        target.vertexCount = source.vertexCount;
        target.triangleCount = source.triangleCount;
        target.boneIdsA = source.boneIdsA;
        target.enabled = true;
        target.loaded = source.loaded;
        target.tintMode = source.tintMode;
        target.alpha = source.alpha;
        target.animLength = source.animLength;
        target.anchorX = source.anchorX;
    }

    /**
     * Does nothing until initTables has created markedIds.
     */
    public static void markPooled(int i) {
        if (markedIds == null) return;
        markedIds.put(i, Boolean.TRUE);
    }

    /**
     * Returns the larger of the face estimate and a bucket estimate of nBuckets·4 + (min(255,
     * maxCls) + 1)·32 + 24. For ten buckets with a highest class of 3: 40 + 128 + 24 = 192.
     */
    public static long estimateCost(int[][] faceIds, int[] classMap, int nBuckets) {
        long bytes = hashFaces(faceIds);
        if (classMap == null) return bytes;
        int maxCls = 0;
        for (int i = 0, stop = Math.min(nBuckets, classMap.length); i < stop; i++) maxCls = Math.max(maxCls, classMap[i]);
        return Math.max(bytes, nBuckets * 4L + ((Math.min(0xFF, maxCls) + 1) * 32L + 24L));
    }

    /**
     * vertexCount is restored from src after copyFrom; any copy left disabled or empty gives null.
     */
    public static ModelData copyModel(ModelData src) {
        if (src == null || src.vertexBuffer == null || src.vertexCount <= 0 || src.triangleCount <= 0) return null;
        ModelData dst = new ModelData();
        dst.reset();
        dst.copyFrom(src, 1, 1, -1L, 0);
        if (!dst.enabled || dst.vertexCount <= 0 || dst.triangleCount <= 0) return null;
        dst.vertexCount = src.vertexCount;
        return dst;
    }

    /**
     * Flow: an absent id is requested with the refetch flag false, and a still-loading entry is
     * re-requested at most once per 15000 ms. Outside debug mode the model is built lazily and
     * cached on the entry; in debug mode only an existing group or model is returned, and anything
     * else goes to reportMissing. A RuntimeException resets the entry and triggers a refetch.
     */
    public static synchronized ModelData grabModel(int positionX, boolean loadAssets, boolean upPrioritySet) {
        // A lookup removes the id from recentIds unless this thread has suppressed that.
        if (!Boolean.TRUE.equals(suppressRemove.get())) recentIds.remove(positionX);
        HashMap cadenceHist = definitionCache;
        if (cadenceHist == null) return null;
        CachedModel entry;
        synchronized (cadenceHist) {
            entry = (CachedModel) definitionCache.get(positionX);
        }
        if (entry == null) {
            if (debugEnabled) {
                CachedModel missing = new CachedModel();
                missing.pinned = loadAssets;
                // The placeholder records the requested loadAssets as pinned, which isModelReady
                // later passes to reportMissing.
                linkEntry(missing, positionX, 10);
            }
            renderState.request(0, positionX, false, false);
            return null;
        }
        // Example: an entry whose load time is 20 s old is requested again and its time reset,
        // while one 10 s old just returns null.
        if (entry.isEvictable()) {
            long sinceLast = System.currentTimeMillis() - entry.getLoadTime();
            if (sinceLast > 15000L) {
                renderState.request(0, positionX, true, false);
                entry.setLoadTime(System.currentTimeMillis());
            }
            return null;
        }
        try {
            if (!debugEnabled) {
                ModelData model = entry.touchModel();
                // Refreshing lastUsed keeps the entry alive through sweepCache's age check.
                entry.lastUsed = System.currentTimeMillis();
                if (model == null) {
                    model = new ModelData(positionX, loadAssets, entry);
                    entry.setModel(model);
                }
                if (upPrioritySet) {
                    ModelData p = entry.getModelGroup();
                    attach(positionX, p, loadAssets);
                    return p;
                } else {
                    attach(positionX, model, loadAssets);
                    return model;
                }
            } else if (upPrioritySet) {
                ModelData dip = entry.getModelGroup();
                if (dip != null) {
                    attach(positionX, dip, loadAssets);
                    return dip;
                } else {
                    reportMissing(positionX, loadAssets, entry);
                    return null;
                }
            } else {
                ModelData pcLength = entry.touchModel();
                if (pcLength != null) {
                    attach(positionX, pcLength, loadAssets);
                    return pcLength;
                }
            }
            reportMissing(positionX, loadAssets, entry);
            return null;
        } catch (RuntimeException ex) {
            // add returns false for an id already present, so only the first failure per id is
            // logged.
            if (errorIds.add(positionX)) {
                String first = "?";
                int len = -1;
                try {
                    // The raw bytes are read reflectively for the log; any failure leaves "?" and
                    // -1 in place.
                    Field f = CachedModel.class.getDeclaredField("rawModelData");
                    f.setAccessible(true);
                    Object o = f.get(entry);
                    if (o instanceof byte[]) {
                        byte[] b = (byte[]) o;
                        len = b.length;
                        first = GameClient.previewBytes(b);
                    }
                } catch (Throwable ignored) {
                }
                System.err.println("[Model.grabModel] retryable construction failure id=" + positionX + " animated=" + loadAssets + " sourceLen=" + (len < 0 ? "?" : Integer.toString(len)) + " sourceFirstBytes=" + first + " ex=" + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
            // A null entry makes replaceEntry install the fresh placeholder whatever is currently
            // mapped.
            replaceEntry(positionX, null);
            OnDemandFetcher cz = renderState;
            if (cz != null) {
                cz.request(0, positionX, true, false);
            }
            return null;
        }
    }

    /**
     * Logs once per id, then replaces the entry only if it is still the mapped one, so a newer
     * entry stored in between survives; after that it requests a refetch.
     */
    public static void reportMissing(int alphaSearchRadius, boolean verbatim, CachedModel entry) {
        if (missingIds.add(alphaSearchRadius)) System.err.println("[Model.grabModel] retryable missing pooled origin id=" + alphaSearchRadius + " animated=" + verbatim + " loading=" + entry.isEvictable() + " sourceLen=" + (entry.rawModelData == null ? "null" : Integer.toString(entry.rawModelData.length)) + " sourceFirstBytes=" + GameClient.previewBytes(entry.rawModelData));
        replaceEntry(alphaSearchRadius, entry);
        OnDemandFetcher a = renderState;
        if (a != null) a.request(0, alphaSearchRadius, true, false);
    }

    /**
     * Mirrors grabModel's checks without building anything: true only for a present, not-evictable
     * entry that, in debug mode, also has a model.
     */
    public static boolean isModelReady(int p) {
        if (!Boolean.TRUE.equals(suppressRemove.get())) recentIds.remove(p);
        HashMap path = definitionCache;
        if (path == null) return false;
        CachedModel lightDir;
        synchronized (path) {
            lightDir = (CachedModel) definitionCache.get(p);
        }
        if (lightDir == null) {
            if (debugEnabled) linkEntry(new CachedModel(), p, 11);
            renderState.request(0, p, false, false);
            return false;
        }
        if (lightDir.isEvictable()) {
            long b = System.currentTimeMillis() - lightDir.getLoadTime();
            if (b > 15000L) {
                renderState.request(0, p, true, false);
                lightDir.setLoadTime(System.currentTimeMillis());
            }
            return false;
        }
        if (debugEnabled && !lightDir.hasModel()) {
            reportMissing(p, lightDir.pinned, lightDir);
            return false;
        }
        return true;
    }

    /**
     * With a non-null entry this acts as compare-and-replace: nothing happens unless that exact
     * entry is mapped, and an absent mapping also means nothing happens. The pinned flag is
     * carried over, and the new load time restarts the 15000 ms refetch throttle.
     */
    public static void replaceEntry(int posX, CachedModel entry) {
        HashMap anim = definitionCache;
        if (anim == null) return;
        synchronized (anim) {
            CachedModel old = (CachedModel) definitionCache.get(posX);
            if (entry != null && old != entry) return;
            boolean alphaScale = old != null && old.pinned;
            if (old != null) old.clearRawData();
            CachedModel fresh = new CachedModel();
            fresh.pinned = alphaScale;
            fresh.setLoadTime(System.currentTimeMillis());
            definitionCache.put(posX, fresh);
        }
    }

    /**
     * Installs cm unconditionally, clearing the old entry's raw data and printing the reason code.
     */
    public static void linkEntry(CachedModel cm, int key, int reason) {
        synchronized (definitionCache) {
            CachedModel old = (CachedModel) definitionCache.get(key);
            if (old != null) {
                System.out.println("unlinked[" + reason + "]: " + key);
                old.clearRawData();
            }
            definitionCache.put(key, cm);
        }
    }

    /**
     * Recent ids older than 5000 ms that are not in pinnedIds are dropped. Every other id adds 1
     * MiB when it is missing or still loading, and its estimateSize otherwise; a loaded 300-byte
     * entry plus an absent one totals 300 + 1048576.
     */
    public static long trimCache(long now) {
        long total = 0L;
        for (Map.Entry e : (Set<Map.Entry>) recentIds.entrySet()) {
            CachedModel cm = (CachedModel) definitionCache.get(e.getKey());
            if (now - (Long) e.getValue() > 5000L && !pinnedIds.containsKey(e.getKey())) {
                // The two-argument removes succeed only while the timestamp and the mapped entry
                // are unchanged, so an id refreshed in the meantime is kept.
                if (recentIds.remove(e.getKey(), e.getValue())) if (cm != null) definitionCache.remove(e.getKey(), cm);
                continue;
            }
            total += (cm == null || cm.isEvictable()) ? 1048576L : cm.estimateSize();
        }
        return total;
    }

    public static void sweepCache(boolean clear) {
        if (definitionCache == null) return;
        // Runs at most once every 2500 ms unless clear forces it.
        if (System.currentTimeMillis() - lastSweepTime > 2500L || clear) {
            long now = lastSweepTime = System.currentTimeMillis();
            synchronized (definitionCache) {
                for (Map.Entry e : (Set<Map.Entry>) definitionCache.entrySet()) {
                    // Entries still loading survive 20000 ms after lastUsed; loaded ones survive
                    // 5000 ms.
                    int maxAge = ((CachedModel) e.getValue()).isEvictable() ? 20000 : 5000;
                    boolean expired = now - ((CachedModel) e.getValue()).lastUsed > maxAge;
                    if (expired || clear) {
                        ((CachedModel) e.getValue()).clearRawData();
                        pendingRemoval.add((Integer) e.getKey());
                    }
                }
                for (Integer removeBlocks : (LinkedList<Integer>) pendingRemoval) definitionCache.remove(removeBlocks);
                pendingRemoval.clear();
            }
        }
    }

    /**
     * Byte estimates assume a 24-byte array header, so int[10] counts as 24 + 40 = 64.
     */
    public static long byteSize(byte[] b) {
        return b == null ? 0L : 24L + b.length;
    }

    public static long intSize(int[] a) {
        return a == null ? 0L : 24L + 4L * a.length;
    }

    public static long floatSize(float[] a) {
        return a == null ? 0L : 24L + 4L * a.length;
    }

    /**
     * Type 0 gives 0. Otherwise the magnitude difference is capped at min(200, 2·blocksPerTile),
     * and type 2 halves it. For -150, 20 and 50, |150 - 20| = 130 is capped to 100, or 50 for type
     * 2.
     */
    public static float edgeBlend(float currentX, float blocks, float blocksPerTile, int type) {
        if (type == 0) return 0.0F;
        float blend = Math.min(Math.abs(Math.abs(currentX) - Math.abs(blocks)), Math.min(200.0F, 2.0F * blocksPerTile));
        return type == 2 ? blend * 0.5F : blend;
    }

    /**
     * 65535 maps to 0. Otherwise the low 7 bits are scaled by v/128 and clamped to 2..126 while
     * the upper bits are kept: 0x1234 with v=64 has low bits 52, which become 26, giving 4634.
     */
    public static int scaleColor(int rgb, int v) {
        if (rgb == 65535) return 0;
        int a = Math.max(2, Math.min(126, v * (rgb & 127) >> 7));
        return (rgb & 65408) + a;
    }

    /**
     * Wipes the fingerprints and advances nextId. It then replaces definitionCache and markedIds
     * with new maps, dropping the old entries without clearing their raw data, and sizes the
     * tables from 4096 and 1024.
     */
    public static void initTables(OnDemandFetcher renderState) {
        HashMap modelCache2 = modelCache;
        synchronized (modelCache2) {
            modelCache2.clear();
            nextId.incrementAndGet();
        }
        initStatics();
        definitionCache = new HashMap();
        markedIds = new HashMap();
        ModelData.renderState = renderState;
        defaultWaterFlags = 4096;
        defaultMaxTextureSize = 1024;
        colorTable = new float[1][4096];
        normalTable = new float[1][defaultWaterFlags];
        depthZ = new float[1][defaultWaterFlags];
        depthW = new float[1][defaultWaterFlags];
        faceTable = new int[1][defaultWaterFlags];
        textureV = new int[1][defaultWaterFlags];
        edgeTable = new int[1][defaultWaterFlags];
        depthBucketCounts = new int[1][defaultMaxTextureSize];
        boneTable = new int[1][defaultMaxTextureSize][512];
        boneCounts = new int[12];
        bucketFaces = new int[12][defaultMaxTextureSize];
        boneIndices = new int[defaultMaxTextureSize];
        animationIndices = new int[defaultMaxTextureSize];
        animationOffsets = new int[12];
    }
}
