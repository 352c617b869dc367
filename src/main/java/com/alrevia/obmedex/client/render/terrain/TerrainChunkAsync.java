/*
 * Keeps a cache of built terrain chunk meshes, keyed by packKey, and drives their asynchronous
 * building on the shared model loader pool. Each frame updateFrame copies a consistent set of
 * render and camera globals into fields. startLoads then walks neededConfigs and reserves a pool
 * token per chunk, and submitLoad records the request in pendingKeys, loadingByKey, readyByKey and
 * requestTokens before queuing a build task. drawEntries and drawSecondaryMeshes draw the entries
 * that still match their config; retireEntry, trimIfOver and evictDistant mark and prune them.
 * clear, rebindData and refreshEvictions reset the bookkeeping when the terrain source changes,
 * and currentSnapshot serves cached snapshots only to the thread that last ran updateFrame.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.base.StringUtil;

import client.RenderSettings;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.obmedex.client.model.entity.Player;
import device.DeviceInfo;
import gpu.GpuBuffer;
import texture.TextureBitmaps;
import app.passkey.StringCodes;
import world.TerrainData;
import world.VertexList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TerrainChunkAsync {
    /**
     * Per-key bookkeeping, all keyed by packKey values. pendingKeys holds keys with a submitted
     * build; loadingByKey and readyByKey map them to their configs; requestTokens maps them to
     * pool tokens. entries holds built chunks, and evictMarks names the entries to drop at the
     * next prune. removedKeys and pendingConfigs record retired keys whose config stands in for a
     * missing mesh. frontKeys and neededKeys keep keys from being evicted. The concurrent sets and
     * retryStamps serve the retry path gated by deepTraceEnabled. tmpMatrix is reused by every
     * applyEntryTransform call.
     */
    public final LinkedHashSet pendingKeys;    public final HashMap loadingByKey;    public final HashMap readyByKey;    public final HashMap requestTokens;    public final HashMap entries;    public final HashSet evictMarks;    public final HashSet removedKeys;    public final HashMap pendingConfigs;    public final ArrayList visibleConfigs;    public final HashSet frontKeys;    public final ArrayList neededConfigs;    public final HashSet neededKeys;    public final HashMap neededByKey;    public final ConcurrentHashMap.KeySetView pendingKeySet;    public final ConcurrentHashMap retryStamps;    public final ConcurrentHashMap.KeySetView deferredKeys;    public final Matrix4 tmpMatrix;    public final TerrainLayer baseLayer;    public final TimingSample timing;    public final static int loaderThreads;    public final static boolean deepTrace;

    public boolean snapshotValid;
    public int snapshotBase;
    /**
     * Thread that last ran updateFrame with a new frame id; currentSnapshot refuses callers on any
     * other thread.
     */
    public volatile Thread owner;
    public TerrainData currentData;
    public long statsTotal;
    public long statsPeak;
    public long statsLast;
    public int originX;
    public int originY;
    public int visibleCount;
    public boolean pendingClear;
    public long lastPruneTime;
    /**
     * Terrain source and its stamp accepted by the last consistent updateFrame pass; configs and
     * snapshots are compared against these to tell whether they are stale.
     */
    public volatile TerrainData activeData;
    /**
     * True only when the last updateFrame pass read every global twice with equal results and,
     * under strictOrigin, the terrain base matched the origin.
     */
    public boolean tupleCurrent;
    /**
     * Camera values captured in updateFrame: dataU is camera X, dataY camera Z and dataX camera Y,
     * followed by pitch, yaw and zoom in dataV, dataW and dataI.
     */
    public int dataU;
    public int dataY;
    public int dataX;
    public int dataV;
    public int dataW;
    public int dataI;
    public int activePlane;
    public int playerPlane;
    public int dataJ;
    public int dataK;
    public int playerWorldX;
    public int playerWorldY;
    public int playerBaseY;
    /**
     * Absolute tile of the player, or Integer.MIN_VALUE when no player was present in the last
     * consistent pass.
     */
    public int cutX;
    public int cutY;
    public int cutTileA;
    public int cutTileB;
    public int fadeFlag;
    public boolean bdFlag;
    public boolean roofsOff;
    public boolean closeOnly;
    /**
     * Mirrors the size of pendingKeySet and changes only through addPending and takePending.
     */
    public int pendingCount;
    public boolean inRegionA;
    public boolean inRegionB;
    public volatile boolean stopped;
    public int tickCounter;
    public ChunkConfig lastConfig;
    public MeshSnapshot cachedSnapshot;
    /**
     * Starts at Integer.MIN_VALUE, so the first updateFrame call always runs.
     */
    public int frameId;
    public int[] cacheIds;
    /**
     * Set whenever load bookkeeping changes; currentSnapshot rebuilds its MeshSnapshot on the next
     * call while this is true.
     */
    public boolean dirtyFlag;
    public int[] lastCacheIds;
    /**
     * Build generation, incremented by clear; it feeds hashConfig, so the same config gets a
     * different token after a clear.
     */
    public long generation;
    public volatile long dataGeneration;
    /**
     * Stamp and region id of the data last bound by rebindData or refreshEvictions; isDataCurrent
     * compares against them.
     */
    public long dataStampA;
    public long dataStampB;
    public long dataEpoch;
    public long activeStampA;
    /**
     * Last roof flag bitmask logged; the initial Integer.MIN_VALUE cannot equal any 4-bit mask, so
     * the first frame always logs.
     */
    public int lastFlags;

    // Number of async loader threads, scaled to the device and processor count.
    static {
        // For example, with 8 processors on a non-low-end device the formula gives max(4, min(12,
        // 8 + 2)) = 10 before the final clamp with bounds 1 and 6.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int threads;
        if (DeviceInfo.isLowEnd()) {
            threads = StringUtil.clamp(availableProcessors, 2, 4, 2);
        } else {
            boolean intel = "unknown".toLowerCase().contains("intel");
            threads = Math.max(intel ? 2 : 4, Math.min(intel ? 4 : 12, availableProcessors + (intel ? 0 : 2)));
        }
        loaderThreads = StringUtil.clamp(threads, 1, 6, 2);
        // deepTrace is a fixed switch for extra queue logging and differs from deepTraceEnabled(),
        // which is re-evaluated on each call.
        deepTrace = !DeviceInfo.isLowEnd() || Boolean.getBoolean("obmedex.deepFrameTrace");
    }

    public TerrainChunkAsync() {
        this.pendingKeys = new LinkedHashSet();
        this.loadingByKey = new HashMap();
        this.readyByKey = new HashMap();
        this.requestTokens = new HashMap();
        this.entries = new HashMap();
        this.evictMarks = new HashSet(128);
        this.removedKeys = new HashSet(128);
        this.pendingConfigs = new HashMap(128);
        this.visibleConfigs = new ArrayList(128);
        this.frontKeys = new HashSet(128);
        this.neededConfigs = new ArrayList(192);
        this.neededKeys = new HashSet(192);
        this.neededByKey = new HashMap(192);
        this.pendingKeySet = ConcurrentHashMap.newKeySet();
        this.retryStamps = new ConcurrentHashMap();
        this.deferredKeys = ConcurrentHashMap.newKeySet();
        this.tmpMatrix = new Matrix4();
        this.baseLayer = new TerrainLayer();
        // Sentinel values such as MIN_VALUE mean "not yet captured", so the first comparisons
        // against live data always fail.
        this.frameId = Integer.MIN_VALUE;
        this.cacheIds = new int[0];
        this.dirtyFlag = true;
        this.lastCacheIds = new int[0];
        this.timing = new TimingSample();
        this.generation = 1L;
        this.dataGeneration = 1L;
        this.dataStampA = Long.MIN_VALUE;
        this.dataStampB = Long.MIN_VALUE;
        this.dataEpoch = Long.MIN_VALUE;
        this.activeStampA = Long.MIN_VALUE;
        this.playerWorldX = Integer.MIN_VALUE;
        this.playerWorldY = Integer.MIN_VALUE;
        this.cutX = Integer.MIN_VALUE;
        this.cutY = Integer.MIN_VALUE;
        this.lastFlags = Integer.MIN_VALUE;
    }

    // Key layout: region id in the high 32 bits, then plane (8 bits) and the 16-tile chunk coordinates (12 bits each).
    public static long packKey(long regionId, int plane, int worldX, int worldY) {
        // floorDiv keeps negative coordinates on the correct chunk: worldX -1 gives chunk -1,
        // which the 12-bit mask turns into 0xFFF, so chunks 4096 apart share a field.
        long tileX = (long) Math.floorDiv(worldX, 16) & 0xFFFL;
        // Example: region 3, plane 1, worldX 40, worldY 20 gives chunks 2 and 1, so the key is
        // 3<<32 | 1<<24 | 2<<12 | 1.
        return ((regionId & 0xFFFFFFFFL) << 32) | ((tileX << 12) | (((long) plane & 0xFFL) << 24) | (long) Math.floorDiv(worldY, 16) & 0xFFFL);
    }

    /**
     * Building needs the config's source to have tile and height arrays for the plane, with the
     * plane inside both arrays, and the global color table to exist; any null or out-of-range
     * value returns false instead of throwing.
     */
    public static boolean isDataReady(ChunkConfig cfg) {
        TerrainData b = cfg.source;
        return b != null && b.tiles != null && b.heights != null
                && TextureBitmaps.colorTable != null && cfg.plane >= 0
                && cfg.plane < b.tiles.length && cfg.plane < b.heights.length
                && b.tiles[cfg.plane] != null && b.heights[cfg.plane] != null;
    }

    /**
     * A config is current only if it was made from the same data object, stamp, data generation
     * and origin that the last consistent updateFrame captured.
     */
    public static boolean isCurrentConfig(TerrainChunkAsync chunkAsync, ChunkConfig cfg) {
        return cfg != null
                && cfg.source == chunkAsync.activeData
                && cfg.sourceStamp == chunkAsync.activeStampA
                && cfg.generation == chunkAsync.dataGeneration
                && cfg.baseX == chunkAsync.originX
                && cfg.baseY == chunkAsync.originY;
    }

    /**
     * Returns true either for a built entry whose stamp and generation match and whose layer ids
     * still match the atlas layers for its texture ids, or for a retired config with the same
     * stamp and generation. A retired config marks a chunk with no source, so it counts as loaded
     * without any mesh.
     */
    public final boolean isLoaded(ChunkConfig cfg) {
        if (cfg == null) {
            return false;
        }
        long key = cfg.key;
        TerrainChunk3 e = (TerrainChunk3) this.entries.get(key);
        long generation = cfg.generation;
        long stamp = cfg.sourceStamp;
        if (e != null && e.sourceStamp == stamp && e.generation == generation) {
            int[] textureIds = e.textureIds;
            // Re-mapping the texture ids on every check means a change to the atlas layers makes
            // an otherwise matching entry count as not loaded.
            if (Arrays.equals(e.layerIds, mapTextureIds(textureIds))) {
                return true;
            }
        }

        ChunkConfig pending = (ChunkConfig) this.pendingConfigs.get(key);
        return pending != null && pending.sourceStamp == stamp && pending.generation == generation;
    }

    /**
     * Checks the key and atlas layers, then requires the entry's tile bounds to overlap the
     * config's absolute rectangle. The comparisons are strict, so bounds that only touch fail.
     */
    public static boolean isEntryValid(TerrainChunk3 e, ChunkConfig cfg) {
        if (cfg != null && e.key == cfg.key) {
            int[] textureIds = e.textureIds;
            if (!Arrays.equals(e.layerIds, mapTextureIds(textureIds))) {
                return false;
            }

            int left = cfg.baseX + cfg.minX;
            int right = cfg.baseX + cfg.maxX;
            int top = cfg.baseY + cfg.minY;
            int bottom = cfg.baseY + cfg.maxY;
            // Example: a config with base 3200, minX 0 and maxX 16 spans 3200..3216; an entry
            // spanning 3216..3232 fails because 3216 < 3216 is false.
            return e.maxX > left && e.minX < right && e.maxY > top && e.minY < bottom;
        }

        return false;
    }

    /**
     * The cases are tried in order: showAll, then a plane cap, then planes at or below the player.
     * Above the player, tiles near a known player tile fade out, and a negative player tile leaves
     * everything visible.
     */
    public static float fadeFactor(int plane, float tileX, float tileY, int playerPlane, int maxPlane, boolean showAll, boolean planeCapped, boolean hasPlayer, int pxTile, int pyTile, int distance) {
        if (showAll) {
            return 1.0F;
        }
        if (planeCapped) {
            return plane > maxPlane ? 0.0F : 1.0F;
        }
        if (plane <= playerPlane) {
            return 1.0F;
        }
        if (pxTile >= 0 && pyTile >= 0) {
            if (!hasPlayer) {
                return 0.0F;
            }
            // Example: distance 1000 gives round(2 + 24) = 26, so tiles less than 26 tiles from
            // the player tile get 0.
            int radius = Math.round(distance * 0.002F + 24.0F);
            float dx = tileX - pxTile;
            float dy = tileY - pyTile;
            if (dy * dy + dx * dx < radius * radius) {
                return 0.0F;
            }
        }

        return 1.0F;
    }

    /**
     * Reads the four view globals into locals and compares them again. If another thread changes
     * any of them between the reads, the result is false rather than a mix of old and new values.
     */
    public static boolean matchesView(TerrainData data) {
        if (data != null && RenderSettings.terrain == data) {
            int renderCenterX = RenderSettings.centerX;
            int renderCenterY = RenderSettings.centerY;
            int renderOriginX = RenderSettings.originX;
            int renderOriginY = RenderSettings.originY;
            // Under strictOrigin the data must also be loaded and its base must equal center minus
            // origin.
            return RenderSettings.terrain == data && renderCenterX == RenderSettings.centerX && renderCenterY == RenderSettings.centerY && renderOriginX == RenderSettings.originX && renderOriginY == RenderSettings.originY && (!RenderSettings.strictOrigin || data.loaded && data.baseX == renderCenterX - renderOriginX && data.baseY == renderCenterY - renderOriginY);
        }

        return false;
    }

    /**
     * Clips the 16-by-16 chunk at worldX, worldY to the data area of width by height tiles,
     * keeping bounds local to data.baseX and data.baseY. Example: with baseX 100 and worldX 92,
     * localX is -8, so sx is 0 and ex is min(width, 8); a chunk with no overlap returns null.
     */
    public static ChunkConfig makeConfig(TerrainData data, int plane, int worldX, int worldY, int width, int height, long dataGeneration, int order, boolean skipWhenCulled) {
        if (data == null) {
            return null;
        }
        int localX = worldX - data.baseX;
        int localY = worldY - data.baseY;
        int sx = Math.max(0, localX);
        int sy = Math.max(0, localY);
        int ex = Math.min(width, localX + 16);
        int ey = Math.min(height, localY + 16);
        if (ex > sx && ey > sy) {
            long key = packKey(data.regionId, plane, worldX, worldY);
            return new ChunkConfig(key, data, plane, worldX, worldY, sx, ex, sy, ey, skipWhenCulled, dataGeneration, data.layout);
        }

        return null;
    }

    // FNV-style mix of the config identity and the load generation.
    public static long hashConfig(ChunkConfig cfg, long generation) {
        // 1099511628211 is the 64-bit FNV prime. With a null config only the generation is mixed,
        // so all null configs of one generation hash the same.
        return (((generation ^ (cfg != null ? cfg.key : 0L)) * 1099511628211L ^ (cfg != null ? cfg.sourceStamp : 0L)) * 1099511628211L
                ^ (cfg != null ? cfg.generation : 0L)) * 1099511628211L;
    }

    /**
     * Squared tile distance from the rectangle's center to the cut tile. Example: bounds 0..16 and
     * 0..16 with cut (20, 8) give 12² + 0² = 144. An unknown cut returns Float.MAX_VALUE, so
     * distance tests always treat it as far.
     */
    public static float distanceSq(int minX, int maxX, int minY, int maxY, int cutX, int cutY) {
        if (cutX != Integer.MIN_VALUE && cutY != Integer.MIN_VALUE) {
            float cx = (minX + maxX) * 0.5F - cutX;
            float cy = (minY + maxY) * 0.5F - cutY;
            return cy * cy + cx * cx;
        }

        return Float.MAX_VALUE;
    }

    /**
     * Adds two checks to the matchesView test: the data must be this object's captured data and
     * stamp, and the captured origin must still equal center minus origin.
     */
    public final boolean matchesActive(TerrainData data) {
        if (data != null && data == this.activeData && data.stamp == this.activeStampA) {
            int renderCenterX = RenderSettings.centerX;
            int renderCenterY = RenderSettings.centerY;
            int renderOriginX = RenderSettings.originX;
            int renderOriginY = RenderSettings.originY;
            return RenderSettings.terrain == data && renderCenterX == RenderSettings.centerX && renderCenterY == RenderSettings.centerY && renderOriginX == RenderSettings.originX && renderOriginY == RenderSettings.originY && (!RenderSettings.strictOrigin || data.loaded && data.baseX == renderCenterX - renderOriginX && data.baseY == renderCenterY - renderOriginY) && this.originX == renderCenterX - renderOriginX && this.originY == renderCenterY - renderOriginY;
        }

        return false;
    }

    public static boolean deepTraceEnabled() {
        // Gates the retry bookkeeping in retryStamps, deferredKeys and pendingKeySet; all three
        // settings are read live on every call.
        return DeviceInfo.isLowEnd() && RenderSettings.strictOrigin && RenderSettings.asyncRetry();
    }

    /**
     * Returns a new array each time, with an empty result for null or empty input, so callers can
     * compare stored layer ids against the current atlas with Arrays.equals.
     */
    public static int[] mapTextureIds(int[] ids) {
        if (ids != null && ids.length != 0) {
            TerrainAtlas terrain = BufferFactory.atlases[3];
            int[] mapped = new int[ids.length];

            for (int i = 0; i < ids.length; ++i) {
                mapped[i] = terrain.getLayer(ids[i]);
            }

            return mapped;
        }

        return new int[0];
    }

    public final boolean isDataCurrent(TerrainData data) {
        if (data == null) {
            return false;
        }
        long stamp = data.stamp;
        long regionId = data.regionId;
        if (stamp == this.dataStampA && regionId == this.dataStampB) {
            return true;
        }
        // Fallback: non-dynamic data with region 0 also counts as current when no region has been
        // bound yet, or when the bound region was 0.
        return !data.dynamic && regionId == 0L && (this.dataStampB == Long.MIN_VALUE || this.dataStampB == 0L);
    }

    /**
     * Drops the cached snapshot and the needed-chunk lists but leaves built entries and in-flight
     * loads alone; dirtyFlag forces the next snapshot to be rebuilt.
     */
    public final void resetState() {
        this.snapshotValid = false;
        this.lastConfig = null;
        this.cachedSnapshot = null;
        this.dirtyFlag = true;
        this.neededConfigs.clear();
        this.neededKeys.clear();
        this.neededByKey.clear();
    }

    /**
     * Clears the retired and retry bookkeeping as well as the needed lists. Built entries,
     * pendingKeys and the loading maps are left unchanged.
     */
    public final void clearMaps() {
        this.removedKeys.clear();
        this.pendingConfigs.clear();
        this.resetState();
        this.retryStamps.clear();
        this.deferredKeys.clear();
        this.pendingKeySet.clear();
        this.pendingCount = 0;
    }

    /**
     * Cancels every in-flight build before switching to new data. Each pending key loses its
     * token, its pool request is cancelled, and its retry count is dropped without requeue; the
     * iterator's own remove keeps the loop over pendingKeys valid.
     */
    public final void rebindData(TerrainData terrainData) {
        Iterator it = this.pendingKeys.iterator();

        while (it.hasNext()) {
            Long key = (Long) it.next();
            long keyValue = key;
            Long token = (Long) this.requestTokens.remove(key);
            this.dirtyFlag = true;
            if (token != null) {
                BufferFactory.modelLoader.cancel(token);
            }

            this.releasePending(keyValue, false);
            it.remove();
        }

        this.loadingByKey.clear();
        this.readyByKey.clear();
        this.clearMaps();
        // Stamp and region are recorded before the layer revision is bumped, so isDataCurrent
        // accepts the new data right after this call. Built entries are kept for reuse.
        this.dataStampA = terrainData.stamp;
        this.dataStampB = terrainData.regionId;
        this.dataEpoch = this.dataGeneration;
        TerrainLayer.revision.incrementAndGet();
        TerrainLayer.cached = null;
    }

    /**
     * Keeps entries whose center lies at least 16 tiles inside every edge of the new data and
     * marks the rest for eviction, which evictDistant carries out. In-flight builds continue, but
     * readyByKey is emptied.
     */
    public final void refreshEvictions(TerrainData terrainData) {
        long stamp = terrainData.stamp;
        this.readyByKey.clear();
        int originTileX = terrainData.baseX;
        int width = SunLighting.width(terrainData);
        int height = SunLighting.height(terrainData);

        for (Map.Entry entry : (Set<Map.Entry>) this.entries.entrySet()) {
            TerrainChunk3 e = (TerrainChunk3) entry.getValue();
            // The center is the entry tile plus 8. Example: data 104 tiles wide keeps local
            // centers from 16 up to 87; a center at 88 or more, or a null entry, gets marked.
            int minX = e == null ? Integer.MIN_VALUE : e.tileX + 8 - originTileX;
            int minY = e == null ? Integer.MIN_VALUE : e.tileY + 8 - terrainData.baseY;
            HashSet marks = this.evictMarks;
            if (e != null && minX >= 16 && minY >= 16 && minX < width - 16 && minY < height - 16) {
                marks.remove(entry.getKey());
                continue;
            }

            marks.add((Long) entry.getKey());
        }

        this.clearMaps();
        this.dataStampA = stamp;
        this.dataStampB = terrainData.regionId;
        this.dataEpoch = this.dataGeneration;
        TerrainLayer.revision.incrementAndGet();
        TerrainLayer.cached = null;
    }

    /**
     * Draws each valid entry once per config in the list, and returns how many meshes were issued.
     */
    public final int drawEntries(TerrainShader shader, Matrix4 combined, ArrayList configs, boolean cullChunks, boolean drawRooftop) {
        int drawn = 0;
        for (ChunkConfig cfg : (ArrayList<ChunkConfig>) configs) {
            TerrainChunk3 e = (TerrainChunk3) this.entries.get(cfg.key);
            if (e != null && isEntryValid(e, cfg)) {
                if (cullChunks) {
                    int frameId = GameClientFrame.frameCount;
                    boolean inside = true;
                    // A visible chunk reuses its last culling result, except on every tenth frame.
                    if (e.lastCullFrame == Integer.MIN_VALUE || (frameId + e.tileX + e.tileX * e.tileY) % 10 == 0 || !e.lastCullVisible) {
                        e.lastCullFrame = frameId;
                        // Camera X and Z divided by 128 give tiles. Chunks whose center lies
                        // within 12 tiles of the camera (144 = 12²) are always visible, which
                        // skips the corner test.
                        float pcx = this.dataU / 128.0F;
                        float pcy = this.dataY / 128.0F;
                        float gtx1 = (float) (e.minX - this.originX);
                        float gtx2 = (float) (e.maxX - this.originX);
                        float gty1 = (float) (e.minY - this.originY);
                        float gty2 = (float) (e.maxY - this.originY);
                        float cx = (gtx1 + gtx2) * 0.5F - pcx;
                        float cy = (gty1 + gty2) * 0.5F - pcy;
                        if (cy * cy + cx * cx <= 144.0F) {
                            e.lastCullVisible = true;
                        } else {
                            // Back to world units for the clip test. Each of the 8 bounding-box
                            // corners takes X and Z from the tile bounds and height from minHeight
                            // or maxHeight according to bits 0, 1 and 2 of the corner index.
                            gtx1 *= 128.0F;
                            gtx2 *= 128.0F;
                            gty1 *= 128.0F;
                            gty2 *= 128.0F;
                            float[] values = combined.b;
                            inside = false;

                            for (int corner = 0; corner < 8 && !inside; ++corner) {
                                float vx = (corner & 1) == 0 ? gtx1 : gtx2;
                                float vz = (corner & 2) == 0 ? gty1 : gty2;
                                float vy = (corner & 4) == 0 ? e.minHeight : e.maxHeight;
                                // The matrix array is read column-major, with indices 12 to 15 as
                                // the translation column. Corners with clip w at or below zero lie
                                // behind the camera and are skipped.
                                float cx2 = values[0] * vx + values[4] * vy + values[8] * vz + values[12];
                                float cy2 = values[1] * vx + values[5] * vy + values[9] * vz + values[13];
                                float cz = values[3] * vx + values[7] * vy + values[11] * vz + values[15];
                                if (cz <= 0.0F) {
                                    continue;
                                }

                                // A corner counts as inside when either clip x or clip y lies
                                // within 6% beyond the w bounds; one such corner makes the whole
                                // chunk visible.
                                float margin = cz * 1.06F;
                                if (cx2 >= -margin && cx2 <= margin || cy2 >= -margin && cy2 <= margin) {
                                    inside = true;
                                }
                            }

                            e.lastCullVisible = inside;
                        }
                    }

                    if (!inside) {
                        continue;
                    }
                }

                // Configs with skipWhenCulled are drawn only when culling is off.
                if (!cullChunks || !cfg.skipWhenCulled) {
                    GpuBuffer mesh = e.mesh;
                    int verts = e.vertexCount;
                    if (mesh != null && verts > 0) {
                        this.applyEntryTransform(shader, e, combined);
                        this.drawEntryOverlay(shader, e);
                        // With rooftop drawing on, the base layer is drawn for an entry that has
                        // no overlay or whose overlay draw returns false; after the loop it is
                        // drawn once more.
                        if (drawRooftop && (!e.hasOverlay || !e.overlay.draw(shader, (float) (e.tileX - this.originX) * 128.0F, (float) (e.tileY - this.originY) * 128.0F))) {
                            this.baseLayer.drawBase(shader);
                        }

                        mesh.draw(shader.program(), 4, verts);
                        ++drawn;
                    }
                }
            }
        }

        if (drawRooftop) {
            this.baseLayer.drawBase(shader);
        }

        return drawn;
    }

    /**
     * Per-entry lights are collected again only when the origin moved, the lights were invalidated
     * or the global lighting revision changed; otherwise the cached list is reused.
     */
    public final void drawEntryOverlay(TerrainShader shader, TerrainChunk3 e) {
        if (shader != null) {
            if (SunLighting.enabled) {
                ArrayList lights = e.lights;
                if (e.lightOriginX != this.originX || e.lightOriginY != this.originY || !e.lightsValid || e.lightRevision != SunLighting.revision) {
                    // Bounds are passed relative to the current origin, matching the translation
                    // that applyEntryTransform sets.
                    SunLighting.collectLights(lights, e.source, e.minX - this.originX, e.maxX - this.originX, e.minY - this.originY, e.maxY - this.originY, 8, false);
                    e.lightsValid = true;
                    e.lightRevision = SunLighting.revision;
                    e.lightOriginX = this.originX;
                    e.lightOriginY = this.originY;
                }

                VertexList v = e.vertexList;
                v.setLights(SunLighting.sunSprite, lights, SunLighting.sunLevel);
                SunLighting.apply(shader.program(), v);
            } else {
                SunLighting.disable(shader);
            }
        }
    }

    /**
     * Shares tmpMatrix, so the matrix must be passed to setTransforms before the next call
     * overwrites it.
     */
    public final void applyEntryTransform(TerrainShader shader, TerrainChunk3 entry, Matrix4 base) {
        Matrix4 t = this.tmpMatrix;
        t.a();
        t.a();
        // 128 world units per tile: an entry 3 tiles east of the origin is translated by 384 on X,
        // with Y at 0 and Z from the tile Y offset.
        t.b[12] = (float) (entry.tileX - this.originX) * 128.0F;
        t.b[13] = 0.0F;
        t.b[14] = (float) (entry.tileY - this.originY) * 128.0F;
        shader.setTransforms(t, SunLighting.projection, base);
    }

    /**
     * The count is decremented only when the key was present and the count is positive, so it
     * never drops below zero.
     */
    public final boolean takePending(long key) {
        Long boxedKey = key;
        boolean removed = this.pendingKeySet.remove(boxedKey);
        if (removed && this.pendingCount > 0) {
            --this.pendingCount;
        }

        return removed;
    }

    /**
     * Drawing needs a matrix, active data, and camera setup from the captured camera fields to
     * succeed.
     */
    public final boolean canDraw(Matrix4 combined) {
        return combined != null && this.activeData != null
                && SunLighting.applyCamera(combined, this.dataU, this.dataX, this.dataY, this.dataV, this.dataW, this.dataI);
    }

    /**
     * True only for the frame id already processed by updateFrame, and only if that pass produced
     * a consistent capture.
     */
    public final boolean isFrameCurrent(int frame) {
        int currentFrame = this.frameId;
        boolean readyTupleCurrent = this.tupleCurrent;
        TerrainData source = this.activeData;
        return currentFrame == frame && readyTupleCurrent && source != null;
    }

    public final boolean isActive() {
        return this.tupleCurrent && this.matchesActive(this.activeData);
    }

    /**
     * A terrain object is still referenced while any pool slot, in-flight load or ready config
     * points at it. The pool's slots are read under pool.lock, because the pool is shared with
     * loader threads.
     */
    public final boolean isReferenced(TerrainData terrain) {
        if (terrain == null) {
            return false;
        }
        ModelLoaderPool pool = BufferFactory.modelLoader;
        synchronized (pool.lock) {
            for (ModelLoadSlot slot : (Collection<ModelLoadSlot>) pool.slotsByKey.values()) {
                if (slot.source == terrain) {
                    return true;
                }
            }
        }

        for (ChunkConfig cfg : (Collection<ChunkConfig>) this.loadingByKey.values()) {
            if (cfg != null && cfg.source == terrain) {
                return true;
            }
        }

        for (ChunkConfig cfg : (Collection<ChunkConfig>) this.readyByKey.values()) {
            if (cfg != null && cfg.source == terrain) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds texture ids only from entries that are still valid for the config. The linked set drops
     * duplicates and keeps first-seen order across calls.
     */
    public final void collectIndices(LinkedHashSet target, ChunkConfig cfg) {
        if (cfg != null) {
            TerrainChunk3 entry = (TerrainChunk3) this.entries.get(cfg.key);
            if (entry != null && isEntryValid(entry, cfg)) {
                int[] indices = entry.textureIds;
                for (int idx : indices) {
                    target.add(idx);
                }
            }
        }
    }

    /**
     * Runs at most once per frame id. Each of up to 3 passes reads every input, computes derived
     * values, and then reads the globals again. Only a pass where nothing changed in between is
     * committed, so the fields never mix values from two frames.
     */
    public final void updateFrame(int frameId) {
        if (this.frameId != frameId) {
            this.owner = Thread.currentThread();
            this.frameId = frameId;
            ++this.tickCounter;
            boolean orderedTupleCurrent = false;

            for (int pass = 0; pass < 3; ++pass) {
                TerrainData terrain = RenderSettings.terrain;
                int cx = RenderSettings.centerX;
                int cy = RenderSettings.centerY;
                int ox = RenderSettings.originX;
                int oy = RenderSettings.originY;
                int camX = TerrainData.cameraX;
                int camZ = TerrainData.cameraZ;
                int camY = TerrainData.cameraY;
                int camPitch = TerrainData.cameraPitch;
                int camYaw = TerrainData.cameraYaw;
                int camZoom = TerrainData.cameraZoom;
                int plane = TerrainData.activePlane;
                int playerPlane = RenderSettings.playerPlane;
                int focusX = TerrainData.focusX;
                int focusY = TerrainData.focusY;
                Player player = RenderSettings.player;
                int playerWorldX = player == null ? Integer.MIN_VALUE : player.worldX;
                int playerWorldY = player == null ? Integer.MIN_VALUE : player.worldY;
                int playerBaseY = player == null ? camY : player.baseHeight;
                // Player tile comes from world units with a 6-unit bias: worldX 1000 gives (994 >>
                // 7) = 7.
                int playerTileX = player == null ? Integer.MIN_VALUE : playerWorldX - 6 >> 7;
                int playerTileY = player == null ? Integer.MIN_VALUE : playerWorldY - 6 >> 7;
                int cutTileA = RenderSettings.cutTileX;
                int cutTileB = RenderSettings.cutTileY;
                int fadeA = RenderSettings.roofFade;
                int fadeB = RenderSettings.roofFadeFallback;
                boolean bdFlag = RenderSettings.roofFlag;
                boolean roofsOff = RenderSettings.roofsOff;
                boolean closeOnly = RenderSettings.closeOnly;
                int cutWorldX = cx - ox;
                int cutWorldY = cy - oy;
                // For the rectangle tests the cut falls back to the focus tile when no player
                // exists, but the committed cutX and cutY stay Integer.MIN_VALUE in that case.
                int cutX = playerTileX == Integer.MIN_VALUE ? cutWorldX + focusX : cutWorldX + playerTileX;
                int cutY = playerTileY == Integer.MIN_VALUE ? cutWorldY + focusY : cutWorldY + playerTileY;
                // Fixed tile rectangles; inRegionB is only ever true when inRegionA is false.
                boolean inRegionA = cutX >= 2875 && cutY >= 4350 && cutX <= 3007 && cutY <= 4470 || cutX >= 2045 && cutY >= 5630 && cutX <= 2115 && cutY <= 5700 || cutX >= 3524 && cutY >= 9667 && cutX <= 3579 && cutY <= 9722 || cutX >= 3455 && cutY >= 9468 && cutX <= 3568 && cutY <= 9539;
                boolean inRegionB = !inRegionA && (cutX >= 2838 && cutY >= 2840 && cutX <= 2876 && cutY <= 3551 || cutX >= 1729 && cutY >= 5274 && cutX <= 1792 && cutY <= 5376);
                if (terrain != null && RenderSettings.terrain == terrain && cx == RenderSettings.centerX && cy == RenderSettings.centerY && ox == RenderSettings.originX && oy == RenderSettings.originY && camX == TerrainData.cameraX && camZ == TerrainData.cameraZ && camY == TerrainData.cameraY && camPitch == TerrainData.cameraPitch && camYaw == TerrainData.cameraYaw && camZoom == TerrainData.cameraZoom && plane == TerrainData.activePlane && playerPlane == RenderSettings.playerPlane && focusX == TerrainData.focusX && focusY == TerrainData.focusY && player == RenderSettings.player && (player == null || playerWorldX == player.worldX && playerWorldY == player.worldY && playerBaseY == player.baseHeight) && cutTileA == RenderSettings.cutTileX && cutTileB == RenderSettings.cutTileY && fadeA == RenderSettings.roofFade && fadeB == RenderSettings.roofFadeFallback && bdFlag == RenderSettings.roofFlag && roofsOff == RenderSettings.roofsOff && closeOnly == RenderSettings.closeOnly) {
                    // Under strictOrigin a terrain that is not loaded or not aligned ends the
                    // passes without committing, so tupleCurrent stays false for this frame.
                    if (RenderSettings.strictOrigin && (!terrain.loaded || terrain.baseX != cutWorldX || terrain.baseY != cutWorldY)) {
                        break;
                    }

                    this.activeData = terrain;
                    this.activeStampA = terrain.stamp;
                    this.originX = cutWorldX;
                    this.originY = cutWorldY;
                    this.dataU = camX;
                    this.dataY = camZ;
                    this.dataX = camY;
                    this.dataV = camPitch;
                    this.dataW = camYaw;
                    this.dataI = camZoom;
                    this.activePlane = SunLighting.normalizePlane(plane);
                    this.playerPlane = SunLighting.normalizePlane(playerPlane);
                    this.dataJ = focusX;
                    this.dataK = focusY;
                    this.playerWorldX = playerWorldX;
                    this.playerWorldY = playerWorldY;
                    this.playerBaseY = playerBaseY;
                    this.cutX = playerTileX == Integer.MIN_VALUE ? Integer.MIN_VALUE : cutWorldX + playerTileX;
                    this.cutY = playerTileY == Integer.MIN_VALUE ? Integer.MIN_VALUE : playerTileY + cutWorldY;
                    this.cutTileA = cutTileA;
                    this.cutTileB = cutTileB;
                    // A positive roofFade wins; otherwise the fallback value is used.
                    this.fadeFlag = fadeA > 0 ? fadeA : fadeB;
                    this.bdFlag = bdFlag;
                    this.roofsOff = roofsOff;
                    this.closeOnly = closeOnly;
                    this.inRegionA = inRegionA;
                    this.inRegionB = inRegionB;
                    orderedTupleCurrent = true;
                    break;
                }
            }

            // If all 3 passes saw changing globals, the previous captured values remain, but
            // tupleCurrent is false, so isActive blocks loads and snapshots for this frame.
            this.tupleCurrent = orderedTupleCurrent;
            // Bits 1, 2, 4 and 8 pack the roof flags and the capture result; the log line is
            // printed only when this mask changes.
            int flags = (this.roofsOff ? 1 : 0) | (this.closeOnly ? 2 : 0) | (this.bdFlag ? 4 : 0) | (orderedTupleCurrent ? 8 : 0);
            if (flags != this.lastFlags) {
                this.lastFlags = flags;
                System.out.println("[RoofPresentation] frame=" + this.frameId + " tupleCurrent=" + this.tupleCurrent + " activePlane=" + this.activePlane + " playerPlane=" + this.playerPlane + " roofsOff=" + this.roofsOff + " closeOnly=" + this.closeOnly + " cutTile=(" + this.cutTileA + "," + this.cutTileB + ") liveActivePlane=" + TerrainData.activePlane + " liveRoofsOff=" + RenderSettings.roofsOff + " liveCloseOnly=" + RenderSettings.closeOnly);
            }
        }
    }

    /**
     * Replaces a chunk's mesh with a placeholder config in pendingConfigs, so isLoaded reports it
     * as done without building. The key leaves the evict marks and pending counts, and a retry is
     * stamped when the retry path is enabled.
     */
    public final void retireEntry(ChunkConfig cfg, ChunkConfig pending) {
        long key = cfg.key;
        if (this.lastConfig != null && this.lastConfig.key == key) {
            this.lastConfig = null;
            this.dirtyFlag = true;
        }

        TerrainChunk3 entry = (TerrainChunk3) this.entries.remove(Long.valueOf(key));
        if (entry != null) {
            entry.release();
        }

        this.removedKeys.add(key);
        this.pendingConfigs.put(key, pending);
        this.evictMarks.remove(key);
        this.releasePending(key, true);
        this.trimIfOver();
    }

    /**
     * Caps entries plus placeholders at 512 by marking surplus entries for evictDistant rather
     * than removing them here. Example: a total of 520 marks up to 8 entries. Only entries not
     * pending and unused for more than 90 ticks qualify, taken in hash map order.
     */
    public final void trimIfOver() {
        HashMap entries = this.entries;
        int total = entries.size() + this.pendingConfigs.size();
        int limit = 512;
        if (total > limit) {
            int need = total - limit;
            Iterator it = entries.entrySet().iterator();

            while (it.hasNext() && need > 0) {
                Map.Entry entry = (Map.Entry) it.next();
                TerrainChunk3 e = (TerrainChunk3) entry.getValue();
                if (!this.isPending(e.key) && this.tickCounter - e.lastUsedTick > 90) {
                    this.evictMarks.add((Long) entry.getKey());
                    --need;
                }
            }
        }
    }

    /**
     * requeue takes effect only if the key was actually pending; the frame stamp then delays
     * startLoads for the next frame.
     */
    public final void releasePending(long key, boolean requeue) {
        if (this.takePending(key)) {
            if (requeue && deepTraceEnabled()) {
                this.retryStamps.put(key, GameClientFrame.frameCount);
            }
        }
    }

    /**
     * Keys that are in view, needed, or being built are kept safe from trimIfOver and
     * evictDistant.
     */
    public final boolean isPending(long key) {
        return this.frontKeys.contains(key) || this.neededKeys.contains(key) || this.pendingKeys.contains(key);
    }

    public final void addPending(long key) {
        Long boxedKey = key;
        boolean added = this.pendingKeySet.add(boxedKey);
        if (added) {
            ++this.pendingCount;
        }
    }

    /**
     * Clears every piece of per-key bookkeeping except the entries map itself; callers remove the
     * entry.
     */
    public final void forget(long key) {
        this.evictMarks.remove(key);
        Long boxedKey = key;
        this.deferredKeys.remove(boxedKey);
        this.takePending(key);
        this.retryStamps.remove(key);
    }

    /**
     * Starts builds for needed chunks, in list order, until the pending limit is reached. It does
     * nothing while the pool is suspended, the capture is not current, or rendering is busy.
     */
    public final void startLoads(String reason) {
        try {
            if (BufferFactory.suspended) {
                return;
            }
            if (this.isActive() && !RenderSettings.isBusy()) {
                boolean waiting = false;
                // A key stamped at frame 100 keeps the whole call waiting through frame 101. At
                // frame 102 it moves to deferredKeys and its stamp is removed; the two-argument
                // remove leaves a stamp that another thread replaced in the meantime.
                if (deepTraceEnabled() && !this.retryStamps.isEmpty()) {
                    int frame = GameClientFrame.frameCount;
                    for (Map.Entry entry : (Set<Map.Entry>) this.retryStamps.entrySet()) {
                        Long key = (Long) entry.getKey();
                        Integer stamp = (Integer) entry.getValue();
                        if (key == null) {
                            continue;
                        }

                        if (stamp != null && frame <= stamp.intValue() + 1) {
                            waiting = true;
                            continue;
                        }

                        this.deferredKeys.add(key);
                        ConcurrentHashMap retries = this.retryStamps;
                        if (stamp == null) {
                            retries.remove(key);
                            continue;
                        }

                        retries.remove(key, stamp);
                    }
                }

                if (waiting) {
                    return;
                }

                // Low-end devices only start loads on even frames.
                if (DeviceInfo.isLowEnd() && (GameClientFrame.frameCount & 1) != 0) {
                    return;
                }

                // On low-end devices the cap is also limited by the pool's slot count, with a
                // floor of 1.
                int slots = loaderThreads;
                if (DeviceInfo.isLowEnd()) {
                    slots = Math.max(1, Math.min(slots, ModelLoaderPool.slotCount));
                }

                for (ChunkConfig cfg : (ArrayList<ChunkConfig>) this.neededConfigs) {
                    if (this.pendingKeys.size() >= slots) {
                        return;
                    }

                    // The state checks are repeated for every config because retireEntry and
                    // submitLoad change the maps during this loop.
                    if (!this.isLoaded(cfg) && !this.pendingKeys.contains(cfg.key) && !BufferFactory.suspended && this.isActive() && !RenderSettings.isBusy()) {
                        ChunkConfig loading = (ChunkConfig) this.loadingByKey.get(cfg.key);
                        // A build already running for this key is reused when both configs are
                        // unversioned or share the same source stamp and generation. Otherwise the
                        // old build is cancelled and its bookkeeping removed before a new one is
                        // started.
                        if (loading != null) {
                            boolean bothUnversioned = loading.version == 0L && cfg.version == 0L;
                            boolean sameSource = loading.sourceStamp == cfg.sourceStamp && loading.generation == cfg.generation;
                            if (bothUnversioned || sameSource) {
                                this.readyByKey.put(cfg.key, cfg);
                                this.dirtyFlag = true;
                                if (deepTraceEnabled()) {
                                    this.addPending(cfg.key);
                                }
                                continue;
                            }

                            this.pendingKeys.remove(cfg.key);
                            long key = cfg.key;
                            Long token = (Long) this.requestTokens.remove(Long.valueOf(key));
                            this.dirtyFlag = true;
                            if (token != null) {
                                BufferFactory.modelLoader.cancel(token);
                            }

                            this.releasePending(key, false);
                            this.loadingByKey.remove(Long.valueOf(cfg.key));
                            this.readyByKey.remove(Long.valueOf(cfg.key));
                        }

                        if (!this.isLoaded(cfg) && !this.pendingKeys.contains(cfg.key)) {
                            // On devices that are not low-end, a current config with no source on
                            // its plane is retired as an empty chunk instead of being sent to the
                            // pool.
                            if (!DeviceInfo.isLowEnd() && cfg.source == this.activeData && cfg.sourceStamp == this.activeStampA && cfg.generation == this.dataGeneration && isDataReady(cfg)) {
                                TerrainData source = cfg.source;
                                int plane = cfg.plane;
                                if (!TerrainUtil.hasSource(source, plane, plane, cfg.minX, cfg.maxX, cfg.minY, cfg.maxY)) {
                                    this.retireEntry(cfg, cfg);
                                    if (deepTrace) {
                                        PrintStream out = System.out;
                                        StringUtil.appendAndPrintln(new StringBuilder("[TerrainChunkAsync] empty source cached plane=")
                                                .append(cfg.plane).append(" chunk=").append(cfg.minX).append("..").append(cfg.maxX)
                                                .append(",").append(cfg.minY).append(".."), cfg.maxY, out);
                                    }
                                    continue;
                                }
                            }

                            if (deepTraceEnabled()) {
                                this.deferredKeys.remove(cfg.key);
                            }

                            // This second cap uses loaderThreads itself, even where the loop's cap
                            // was lowered to the pool's slot count.
                            if (this.pendingKeys.size() >= loaderThreads) {
                                continue;
                            }

                            ModelLoaderPool pool = BufferFactory.modelLoader;
                            long hash = hashConfig(cfg, this.generation);
                            // Tag the low 56 bits of the hash as a terrain request token.
                            long token = hash & 0xffffffffffffffL | 0x4600000000000000L;
                            // lastConfig is set before reserving and put back if the token is
                            // already held in the pool, so a duplicate request leaves the previous
                            // value.
                            ChunkConfig previous = this.lastConfig;
                            this.lastConfig = cfg;
                            this.dirtyFlag = true;
                            TerrainAtlas atlas = BufferFactory.atlases[3];
                            long atlasRevision = atlas.revision.get();
                            // The pool slot is reserved against the current atlas revision before
                            // submitLoad registers the request; if submitting throws, the
                            // reservation is cancelled and the throwable is rethrown.
                            if ((token & ~0xffffffffffffffL) == 5044031582654955520L
                                    && pool.reserve(token, atlas, atlasRevision, null, false, false)) {
                                Throwable failure;
                                try {
                                    this.submitLoad(cfg, reason, token);
                                    continue;
                                } catch (RuntimeException e) {
                                    failure = e;
                                } catch (Error e) {
                                    failure = e;
                                }
                                BufferFactory.modelLoader.cancel(token);
                                throw failure;
                            }

                            boolean reserved;
                            synchronized (pool.lock) {
                                reserved = pool.slotsByKey.containsKey(token);
                            }
                            if (reserved) {
                                this.lastConfig = previous;
                                this.dirtyFlag = true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Checked throwables pass through unwrapped, because rethrowUnchecked rethrows the
            // same object.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Bumping generation changes every later token and stale snapshot identity. The token values
     * are copied before requestTokens is cleared, so they can still be cancelled after the maps
     * are emptied.
     */
    public final void clear(String reason) {
        this.stopped = false;
        this.generation += 1L;
        this.resetState();
        TerrainLayer.revision.incrementAndGet();
        TerrainLayer.cached = null;
        ArrayList tokens = new ArrayList(this.requestTokens.values());
        this.pendingKeys.clear();
        this.loadingByKey.clear();
        this.readyByKey.clear();
        this.requestTokens.clear();

        for (Long token : (ArrayList<Long>) tokens) {
            if (token != null) {
                BufferFactory.modelLoader.cancel(token);
            }
        }

        TimingSample sample = this.timing;
        sample.startTime = 0L;
        sample.endTime = 0L;
        sample.lastTime = 0L;

        // All built meshes are released before the map is cleared; afterwards no entry, stamp or
        // active data remains, and isActive stays false until updateFrame captures again.
        for (TerrainChunk3 entry : (Collection<TerrainChunk3>) this.entries.values()) {
            entry.release();
        }

        this.entries.clear();
        this.evictMarks.clear();
        this.removedKeys.clear();
        this.pendingConfigs.clear();
        this.visibleConfigs.clear();
        this.frontKeys.clear();
        this.neededConfigs.clear();
        this.neededKeys.clear();
        this.neededByKey.clear();
        this.visibleCount = 0;
        this.pendingClear = false;
        this.cacheIds = new int[0];
        this.lastCacheIds = new int[0];
        this.pendingKeySet.clear();
        this.pendingCount = 0;
        this.retryStamps.clear();
        this.deferredKeys.clear();
        this.dataStampA = Long.MIN_VALUE;
        this.dataStampB = Long.MIN_VALUE;
        this.dataEpoch = Long.MIN_VALUE;
        this.activeStampA = Long.MIN_VALUE;
        this.activeData = null;
        this.tupleCurrent = false;
        System.out.println("[TerrainChunkAsync] clear reason=".concat(reason));
    }

    /**
     * Refreshes lastUsedTick for visible and needed entries on every call and sums visible vertex
     * counts. Pruning runs at most once per 5 seconds while active, not busy and not loading.
     */
    public final void evictDistant() {
        int evicted = 0;
        int visibleVertices = 0;
        HashMap entries = this.entries;
        for (ChunkConfig cfg : (ArrayList<ChunkConfig>) this.visibleConfigs) {
            TerrainChunk3 e = (TerrainChunk3) entries.get(cfg.key);
            if (e != null && isEntryValid(e, cfg)) {
                e.lastUsedTick = this.tickCounter;
                visibleVertices += e.vertexCount;
            }
        }

        this.visibleCount = visibleVertices;

        for (ChunkConfig cfg : (ArrayList<ChunkConfig>) this.neededConfigs) {
            TerrainChunk3 e = (TerrainChunk3) entries.get(cfg.key);
            if (e != null && isEntryValid(e, cfg)) {
                e.lastUsedTick = this.tickCounter;
            }
        }

        if (this.isActive() && !RenderSettings.isBusy() && !GameClientFrame.isLoading()) {
            long now = System.currentTimeMillis();
            if (now - this.lastPruneTime >= 5000L) {
                this.lastPruneTime = now;
                Player p = RenderSettings.player;
                int cutLocalX = p == null ? Integer.MIN_VALUE : this.originX + (p.worldX - 6 >> 7);
                int cutLocalY = p == null ? Integer.MIN_VALUE : this.originY + (p.worldY - 6 >> 7);
                boolean hasCut = cutLocalX != Integer.MIN_VALUE && cutLocalY != Integer.MIN_VALUE;
                // Example: a view distance of 64 gives round(48 + 16) = 64 tiles, so a squared
                // distance above 4096 counts as far.
                float visibleEvictDist = (float) Math.round(RenderSettings.viewDistance(RenderSettings.drawDistance) * 0.75F + 16.0F);
                float visibleEvictDist2 = visibleEvictDist * visibleEvictDist;
                Iterator it = entries.entrySet().iterator();

                // At most 64 removals per prune, counting entries and placeholder configs
                // together. Null entries are dropped, pending keys are kept, and marked entries go
                // regardless of distance. Unmarked entries go only when the player's tile is known
                // and their center is beyond the radius.
                while (it.hasNext() && evicted < 64) {
                    Map.Entry entry = (Map.Entry) it.next();
                    TerrainChunk3 e = (TerrainChunk3) entry.getValue();
                    if (e == null) {
                        this.forget((Long) entry.getKey());
                        it.remove();
                        continue;
                    }

                    if (this.isPending((Long) entry.getKey())) {
                        continue;
                    }

                    if (!this.evictMarks.contains(entry.getKey())) {
                        if (!hasCut) {
                            continue;
                        }

                        // Entry bounds and the cut tile are both absolute tile coordinates, since
                        // the cut adds the origin to the player's tile.
                        if (!(distanceSq(e.minX, e.maxX, e.minY, e.maxY, cutLocalX, cutLocalY) > visibleEvictDist2)) {
                            continue;
                        }
                    }

                    e.release();
                    this.forget((Long) entry.getKey());
                    it.remove();
                    ++evicted;
                }

                HashMap pending = this.pendingConfigs;
                if (evicted < 64) {
                    Iterator pendingIt = pending.entrySet().iterator();
                    // Placeholder configs are pruned the same way, with their bounds turned into
                    // absolute tiles by adding the base; null placeholders are always dropped.
                    while (pendingIt.hasNext() && evicted < 64) {
                        Map.Entry entry = (Map.Entry) pendingIt.next();
                        ChunkConfig cfg = (ChunkConfig) entry.getValue();
                        if (this.isPending((Long) entry.getKey())) {
                            continue;
                        }

                        if (cfg != null) {
                            if (!hasCut) {
                                continue;
                            }

                            float pc = distanceSq(cfg.minX + cfg.baseX, cfg.baseX + cfg.maxX, cfg.minY + cfg.baseY, cfg.baseY + cfg.maxY, cutLocalX, cutLocalY);
                            if (!(pc > visibleEvictDist2)) {
                                continue;
                            }
                        }

                        this.removedKeys.remove(entry.getKey());
                        this.forget((Long) entry.getKey());
                        pendingIt.remove();
                        ++evicted;
                    }
                }

                // Hitting the per-pass limit schedules the next pass shortly after.
                if (evicted >= 64) {
                    // Backdating the timestamp by 4900 ms makes the next prune eligible 100 ms
                    // later.
                    this.lastPruneTime = now - 4900L;
                }

                if (evicted > 0) {
                    PrintStream out = System.out;
                    StringBuilder builder = StringUtil.builderOf(evicted, "[TerrainChunkAsync] evict count=", " remaining=");
                    int size = entries.size();
                    out.println(builder.append(pending.size() + size).append(" distance=").append(visibleEvictDist).toString());
                }
            }
        } else {
            // Outside the active, idle state the timer restarts, so pruning waits a full 5 seconds
            // after the state returns.
            this.lastPruneTime = System.currentTimeMillis();
        }
    }

    /**
     * Acts only when both the token and the config instance are still the ones registered for the
     * key. A late callback from a cancelled or replaced build is ignored. Result 1 is not logged.
     */
    public final void onLoadFailed(long key, long token, ChunkConfig cfg, int result, Throwable failure) {
        HashMap tokens = this.requestTokens;
        Long activeToken = (Long) tokens.get(key);
        if (activeToken != null && activeToken.longValue() == token) {
            HashMap loading = this.loadingByKey;
            if (loading.get(key) == cfg) {
                this.pendingKeys.remove(key);
                loading.remove(Long.valueOf(key));
                this.readyByKey.remove(Long.valueOf(key));
                tokens.remove(Long.valueOf(key));
                this.dirtyFlag = true;
                this.releasePending(key, false);
                if (result != 1) {
                    System.err.println(new StringBuilder("[TerrainChunkAsync] pooled ").append(StringCodes.describe(result))
                            .append(" key=").append(key).append(failure == null ? "" : ": " + failure).toString());
                }
            }
        }
    }

    /**
     * Collects the chunk's texture ids, asks the atlas to provide them, and snapshots the atlas
     * revision and layer mapping that the build task will carry.
     */
    public final void submitLoad(ChunkConfig cfg, String reason, long token) {
        TerrainAtlas[] loaders = BufferFactory.atlases;
        TerrainAtlas atlas = loaders[3];
        BlendSettings blend = new BlendSettings();
        int minX = cfg.minX;
        int maxX = cfg.maxX;
        TerrainData source = cfg.source;
        int plane = cfg.plane;
        int[] textureIds = TerrainUtil.collectTextureIds(source, plane, plane, minX, maxX, cfg.minY, cfg.maxY, blend);
        if (textureIds.length > 0) {
            TerrainAtlas current = loaders[3];
            if (current != null) {
                current.requestTextures(textureIds);
            }
        }

        long atlasRev = atlas.revision.get();
        int[] layerIds = mapTextureIds(textureIds);
        int texCount = textureIds.length;
        long startNanos = System.nanoTime();
        long configRevision = this.generation;
        long key = cfg.key;
        // All four maps are filled before submitting, so a build that finishes or fails at once
        // already finds its key, token and config.
        this.pendingKeys.add(key);
        this.loadingByKey.put(key, cfg);
        this.readyByKey.put(key, cfg);
        this.requestTokens.put(key, token);
        this.lastConfig = null;
        this.dirtyFlag = true;
        if (deepTraceEnabled()) {
            this.addPending(key);
        }

        ModelLoaderPool pool;
        try {
            pool = BufferFactory.modelLoader;
            pool.submit(token, new TerrainChunkBuildTask(this, cfg.source, cfg.sourceStamp, atlas, startNanos, cfg, blend, configRevision, textureIds, layerIds, texCount, reason, atlasRev, token));
        } catch (RuntimeException e) {
            // On a submit failure, onLoadFailed with the same token and config removes this
            // request's entries; the exception is then rethrown.
            this.onLoadFailed(cfg.key, token, cfg, 5, e);
            throw e;
        }

        if (deepTrace) {
            PrintStream output = System.out;
            StringBuilder builder = StringUtil.builderOf("[TerrainChunkAsync] queued reason=", reason, " plane=");
            builder.append(cfg.plane);
            builder.append(" chunk=");
            builder.append(cfg.minX);
            builder.append("..");
            builder.append(cfg.maxX);
            builder.append(",");
            builder.append(cfg.minY);
            builder.append("..");
            StringUtil.appendPair(builder, cfg.maxY, " texIds=", texCount, " loaders=");
            StringUtil.appendAndPrintln(builder.append(loaderThreads).append(" modelLoader=").append(pool.size()).append("/"), ModelLoaderPool.slotCount, output);
        }
    }

    /**
     * Uses the same validity checks and transforms as drawEntries but draws only the extra meshes
     * of needed configs, without culling or lighting.
     */
    public final void drawSecondaryMeshes(TerrainShader shader, Matrix4 combined) {
        for (ChunkConfig cfg : (ArrayList<ChunkConfig>) this.neededConfigs) {
            TerrainChunk3 e = (TerrainChunk3) this.entries.get(cfg.key);
            if (e != null && isEntryValid(e, cfg) && e.extraMesh != null && e.extraVertexCount > 0) {
                this.applyEntryTransform(shader, e, combined);
                e.extraMesh.draw(shader.program(), 4, e.extraVertexCount);
            }
        }
    }

    /**
     * Only the thread that last ran updateFrame may get a snapshot. Example: with snapshotBase
     * 500, frame 501 is accepted and frame 502 is not. The snapshot is also rejected once it no
     * longer matches the captured data, generations, origin or atlas revision.
     */
    public final MeshSnapshot currentSnapshot() {
        if (this.owner != Thread.currentThread()) {
            return null;
        }
        int age = GameClientFrame.frameCount - this.snapshotBase;
        if (this.snapshotValid && !this.stopped && this.isActive() && !RenderSettings.isBusy() && age >= 0 && age <= 1) {
            if (this.dirtyFlag) {
                this.cachedSnapshot = new MeshSnapshot(this);
                this.dirtyFlag = false;
            }

            MeshSnapshot snap = this.cachedSnapshot;
            if (snap != null && snap.source == this.activeData && snap.sourceStamp == this.activeStampA && snap.dataGeneration == this.dataGeneration && snap.generation == this.generation && snap.originX == this.originX && snap.originY == this.originY) {
                TerrainAtlas terrainAtlas = snap.atlas;
                if (terrainAtlas == BufferFactory.atlases[3] && snap.atlasRevision == terrainAtlas.revision.get()) {
                    return snap;
                }
            }

            // Any failed check clears the snapshot and sets dirtyFlag, so a later call starts from
            // a rebuild.
            this.snapshotValid = false;
            this.lastConfig = null;
            this.cachedSnapshot = null;
            this.dirtyFlag = true;
            return null;
        }

        this.snapshotValid = false;
        this.lastConfig = null;
        this.cachedSnapshot = null;
        this.dirtyFlag = true;
        return null;
    }

    /**
     * Type erasure makes the cast unchecked, so the original throwable leaves unchanged; the
     * return type lets callers write throw at the call site.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
