/*
 * Builds, caches and uploads blend data for a window of floor tiles so the terrain shader can mix
 * neighboring ground textures. The render thread calls update each frame: it hashes the window
 * into a key, takes in any finished background result, then either uploads cached data, remembers
 * an empty result, or waits until the same key has been asked for during 750 ms before submitting
 * build to a single background thread. build spreads texture weights from tiles in and around the
 * window into 32-unit sub-cells. It then keeps up to four strongest textures per cell, packed as
 * RGBA byte pixels. bind attaches the two uploaded texture arrays to units 10 and 11 and passes
 * size and origin to the shader, while disable switches shader blending off.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Floor-contribution blending for the terrain path.
 *
 * Neighboring ground textures are diffused into sub-tile cells on a background
 * thread and uploaded as texture arrays of layer ids and weights for the terrain
 * shader. Textures without a blend factor leave no edge cells, giving hard cuts.
 */
final class TerrainFloorBlend {

    /**
     * bind activates these units and hands the same numbers to the shader, so both sides always
     * agree on where the layer ids and weights are sampled.
     */
    static final int TEXTURE_UNIT = 10;
    static final int WEIGHT_UNIT = 11;

    /**
     * World units per tile; with 4 sub-cells per tile each cell is 32 units, the same step
     * Diffusion uses for its offsets and keys.
     */
    private static final int TILE = 128;
    private static final int SUBCELLS_PER_TILE = 4;
    /**
     * One layer per RGBA channel. It also serves as the topAt sampling radius, and with 2 more
     * tiles as the scan margin around the window.
     */
    private static final int TOP_LAYERS = 4;
    private static final int FLOOR_BLEND_SAMPLE_RADIUS = TOP_LAYERS;

    /**
     * Key of the window last applied, whether uploaded or known empty; Long.MIN_VALUE means none,
     * so any real key differs.
     */
    private long uploadedKey = Long.MIN_VALUE;
    private int textureHandle;
    private int weightHandle;
    private int tileSize;
    private int originX;
    private int originZ;
    private boolean ready;

    /**
     * Guards activeJob and activeKey. completedJob is volatile so update can check it without the
     * lock.
     */
    private final Object jobLock = new Object();
    private ExecutorService worker;
    private Future<?> activeJob;
    private volatile BuildResult completedJob;
    private long activeKey = Long.MIN_VALUE;
    /**
     * Debounce state: the key last requested and when it was first seen.
     */
    private long pendingKey = Long.MIN_VALUE;
    private long pendingSinceMs;

    /**
     * Access-ordered map whose eldest-entry hook drops the least recently used entry once it holds
     * more than 16.
     */
    private final LinkedHashMap<Long, BlendData> dataCache = new LinkedHashMap<Long, BlendData>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, BlendData> eldest) { return size() > 16; }
    };
    /**
     * Keys whose build came back inactive, kept so update does not rebuild them.
     */
    private final LinkedHashMap<Long, Boolean> emptyCache = new LinkedHashMap<Long, Boolean>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) { return size() > 16; }
    };
    private static final long BUILD_STABLE_DELAY_MS = 750L;
    private static final int MAX_CACHED_BLEND_DATA = 16;

    /**
     * Immutable build result. dimension is cells per side, and each byte array holds dimension ×
     * dimension RGBA pixels. EMPTY is the shared inactive result.
     */
    static final class BlendData {
        static final BlendData EMPTY = new BlendData(false, 0, 0, 0, 0, null, null);
        final boolean active;
        final int dimension;
        final int tileSize;
        final int originX;
        final int originZ;
        final byte[] textureBytes;
        final byte[] weightBytes;

        BlendData(boolean active, int dimension, int tileSize, int originX, int originZ,
                  byte[] textureBytes, byte[] weightBytes) {
            this.active = active;
            this.dimension = dimension;
            this.tileSize = tileSize;
            this.originX = originX;
            this.originZ = originZ;
            this.textureBytes = textureBytes;
            this.weightBytes = weightBytes;
        }
    }

    /**
     * Returns true only when blend data for this window is on the GPU and bind may be used this
     * frame.
     */
    boolean update(Ground[][] planeTiles, TerrainAtlas atlas, int startX, int endX, int startY, int endY) {
        // Resetting the keys means that when blending is enabled again, the next call starts the
        // debounce over instead of trusting stale state.
        if (!empsFloorBlendingEnabled() || planeTiles == null || atlas == null || !atlas.isBuilt()) {
            ready = false;
            uploadedKey = Long.MIN_VALUE;
            pendingKey = Long.MIN_VALUE;
            return false;
        }
        // Y is clamped against sceneTileSize, the larger of column count and longest column. A
        // window of -3..10 becomes 0..10.
        startX = clamp(startX, 0, planeTiles.length);
        endX = clamp(endX, startX, planeTiles.length);
        int maxY = sceneTileSize(planeTiles);
        startY = clamp(startY, 0, maxY);
        endY = clamp(endY, startY, maxY);
        if (endX <= startX || endY <= startY) {
            ready = false;
            return false;
        }

        long key = blendKey(planeTiles, atlas, startX, endX, startY, endY);
        // Read the volatile field once. The compare under the lock clears it only if no newer
        // result replaced it meanwhile; otherwise the newer one is taken next call.
        BuildResult done = completedJob;
        if (done != null) {
            synchronized (jobLock) {
                if (completedJob == done) {
                    completedJob = null;
                    activeJob = null;
                    activeKey = Long.MIN_VALUE;
                }
            }
            cache(done);
        }
        // For a key found empty, ready is false here, so the empty case keeps returning false
        // without rebuilding.
        if (uploadedKey == key) return ready;

        BlendData cached = dataCache.get(key);
        if (cached != null) {
            // On a failed upload uploadedKey is left alone, so the next call tries the upload
            // again.
            if (upload(cached)) {
                uploadedKey = key;
                return true;
            }
            return false;
        }
        if (emptyCache.containsKey(key)) {
            ready = false;
            uploadedKey = key;
            return false;
        }

        // Only build once the requested window has stayed the same for a while.
        long now = System.currentTimeMillis();
        // While the window keeps moving the key changes every call and no build starts. Once the
        // same key stays 750 ms, every call submits until a result arrives.
        if (pendingKey != key) {
            pendingKey = key;
            pendingSinceMs = now;
            return false;
        }
        if (now - pendingSinceMs < BUILD_STABLE_DELAY_MS) return false;

        // The build's result only shows up through completedJob on a later call, so this call
        // still reports not ready.
        requestBuild(planeTiles, atlas, startX, endX, startY, endY, key);
        return false;
    }

    /**
     * ready is cleared first, so an upload that fails partway leaves bind inactive. The same
     * texture names are reused across uploads.
     */
    boolean upload(BlendData data) {
        ready = false;
        if (data == null || !data.active || data.dimension <= 0 || Gdx.gl30 == null) return false;
        GL30 gl = Gdx.gl30;
        textureHandle = uploadArray(gl, textureHandle, data.dimension, data.textureBytes);
        weightHandle = uploadArray(gl, weightHandle, data.dimension, data.weightBytes);
        tileSize = data.tileSize;
        originX = data.originX;
        originZ = data.originZ;
        ready = textureHandle != 0 && weightHandle != 0;
        return ready;
    }

    /**
     * The active unit goes back to unit 0 afterwards, so later texture binds by other code land on
     * the default unit.
     */
    boolean bind(GameRenderShader shader) {
        if (!ready || shader == null) return false;
        GL30 gl = Gdx.gl30;
        if (gl == null || textureHandle == 0 || weightHandle == 0) return false;
        gl.glActiveTexture(GL30.GL_TEXTURE0 + TEXTURE_UNIT);
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureHandle);
        gl.glActiveTexture(GL30.GL_TEXTURE0 + WEIGHT_UNIT);
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, weightHandle);
        gl.glActiveTexture(GL20.GL_TEXTURE0);
        shader.setFloorBlending(true, TEXTURE_UNIT, WEIGHT_UNIT, 0, 0, tileSize,
                floorDecayDistance(), originX, originZ);
        return true;
    }

    /**
     * The size is kept at least 1 because tileSize is still 0 before any upload.
     */
    void disable(GameRenderShader shader) {
        if (shader != null)
            shader.setFloorBlending(false, TEXTURE_UNIT, WEIGHT_UNIT, 0, 0,
                    Math.max(1, tileSize), floorDecayDistance(), 0f, 0f);
    }

    /**
     * Returns 0 when the byte count does not match dimension² × 4; a 0 handle later makes ready
     * false. Each array has one layer.
     */
    private static int uploadArray(GL30 gl, int handle, int dimension, byte[] bytes) {
        if (bytes == null || bytes.length != dimension * dimension * 4) return 0;
        if (handle == 0) handle = gl.glGenTexture();
        // GL needs a direct buffer. The cast to Buffer makes flip bind to Buffer's own method,
        // which also runs on Java 8 runtimes that lack ByteBuffer's covariant override.
        ByteBuffer data = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        data.put(bytes);
        ((Buffer) data).flip();
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, handle);
        gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8, dimension, dimension, 1,
                0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, data);
        // Nearest filtering keeps the encoded layer ids exact; linear filtering would blend two
        // ids into a meaningless one.
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
        return handle;
    }

    /**
     * Runs on the worker thread. The grid is square with side equal to the longer window extent: a
     * 20 × 12 tile window gives tileSize 20, dimension 80, and 25,600 bytes per array.
     */
    static BlendData build(Ground[][] planeTiles, TerrainAtlas atlas, int startX, int endX, int startY, int endY) {
        if (!empsFloorBlendingEnabled() || planeTiles == null || atlas == null) return BlendData.EMPTY;
        int tileSize = Math.max(endX - startX, endY - startY);
        if (tileSize <= 0) return BlendData.EMPTY;

        boolean hasWater = false;
        Diffusion diffusion = new Diffusion();
        // Tiles up to 6 beyond the window are seeded too, so textures just outside it still bleed
        // into the edge cells.
        int scanMargin = FLOOR_BLEND_SAMPLE_RADIUS + 2;
        int scanStartX = clamp(startX - scanMargin, 0, planeTiles.length);
        int scanEndX = clamp(endX + scanMargin, scanStartX, planeTiles.length);
        int maxY = sceneTileSize(planeTiles);
        if (!hasBlendInputs(planeTiles, scanStartX, scanEndX, startY, endY, scanMargin, maxY)) {
            return BlendData.EMPTY;
        }
        for (int x = scanStartX; x < scanEndX; x++) {
            Ground[] col = planeTiles[x];
            if (col == null) continue;
            int scanStartY = clamp(startY - scanMargin, 0, col.length);
            int scanEndY = clamp(endY + scanMargin, scanStartY, Math.min(col.length, maxY));
            for (int y = scanStartY; y < scanEndY; y++) {
                Ground ground = col[y];
                if (ground == null) continue;
                boolean water = ground.waterOverlayTexture > 0;
                // Positions are relative to the window start in world units, so margin tiles get
                // negative coordinates.
                int localX = (x - startX) * TILE;
                int localZ = (y - startY) * TILE;
                hasWater |= water;
                if (ground.squareTile != null) {
                    int texture = blendTexture(ground, water, ground.squareTile.groundTexture);
                    diffusion.seed(localX, localZ, texture, water);
                }
                if (ground.cutTile != null && ground.cutTile.groundTextures != null) {
                    // Each texture is seeded once per cut tile even if the tile lists it several
                    // times.
                    HashSet<Integer> seen = new HashSet<>();
                    for (int rawTexture : ground.cutTile.groundTextures) {
                        int texture = blendTexture(ground, water, rawTexture);
                        if (texture >= 0 && seen.add(texture)) diffusion.seed(localX, localZ, texture, water);
                    }
                }
            }
        }
        // Only an area holding at least one water-overlay tile gives active data; otherwise the
        // result is EMPTY.
        if (!hasWater || diffusion.isEmpty()) return BlendData.EMPTY;

        int dimension = tileSize * SUBCELLS_PER_TILE;
        byte[] textureBytes = new byte[dimension * dimension * 4];
        byte[] weightBytes = new byte[dimension * dimension * 4];
        for (int cellX = 0; cellX < dimension; cellX++) {
            for (int cellZ = 0; cellZ < dimension; cellZ++) {
                int worldX = cellX * TILE / SUBCELLS_PER_TILE;
                int worldZ = cellZ * TILE / SUBCELLS_PER_TILE;
                ArrayList<Contribution> list = diffusion.topAt(worldX, worldZ, TOP_LAYERS);
                // Rows run along X: with dimension 80, cell (1, 2) starts at byte (80 + 2) × 4 =
                // 328. Channels past the list size stay 0.
                int pixel = (cellX * dimension + cellZ) * 4;
                for (int i = 0; i < TOP_LAYERS && i < list.size(); i++) {
                    Contribution c = list.get(i);
                    int layer = atlas.layerFor(c.textureId);
                    // The layer is stored doubled, so layer 5 becomes 10 and layers above 127
                    // saturate at 255. A weight of 0.4 is stored as 102.
                    textureBytes[pixel + i] = (byte) clamp(layer * 2, 0, 255);
                    float encodedWeight = c.weight;
                    weightBytes[pixel + i] = (byte) clamp((int)(encodedWeight * 255f), 0, 255);
                }
            }
        }
        return new BlendData(true, dimension, tileSize, startX * TILE, startY * TILE, textureBytes, weightBytes);
    }

    /**
     * Same scan area as build but only checks. It returns true once a water tile and a
     * contributing texture have both been seen, even on different tiles.
     */
    private static boolean hasBlendInputs(Ground[][] planeTiles, int scanStartX, int scanEndX,
                                          int startY, int endY, int scanMargin, int maxY) {
        boolean hasWater = false;
        boolean hasContribution = false;
        for (int x = scanStartX; x < scanEndX; x++) {
            Ground[] col = planeTiles[x];
            if (col == null) continue;
            int scanStartY = clamp(startY - scanMargin, 0, col.length);
            int scanEndY = clamp(endY + scanMargin, scanStartY, Math.min(col.length, maxY));
            for (int y = scanStartY; y < scanEndY; y++) {
                Ground ground = col[y];
                if (ground == null) continue;
                boolean water = ground.waterOverlayTexture > 0;
                hasWater |= water;
                if (ground.squareTile != null) {
                    hasContribution |= contributes(blendTexture(ground, water,
                            ground.squareTile.groundTexture));
                }
                // Cut-tile textures are skipped once any contribution is already found.
                if (!hasContribution && ground.cutTile != null && ground.cutTile.groundTextures != null) {
                    for (int rawTexture : ground.cutTile.groundTextures) {
                        if (contributes(blendTexture(ground, water, rawTexture))) {
                            hasContribution = true;
                            break;
                        }
                    }
                }
                if (hasWater && hasContribution) return true;
            }
        }
        return false;
    }

    /**
     * On water tiles with a replacement texture of 0 or more, the replacement is used in place of
     * the given texture.
     */
    private static int blendTexture(Ground ground, boolean water, int texture) {
        return water && ground.waterReplacementTexture >= 0 ? ground.waterReplacementTexture : texture;
    }

    /**
     * Negative ids and ids with a zero blend factor never seed, so their borders stay hard.
     */
    private static boolean contributes(int textureId) {
        return textureId >= 0 && textureBlendFactor(textureId) > 0f;
    }

    /**
     * Gives one bound used for both axes: the larger of column count and longest column.
     */
    private static int sceneTileSize(Ground[][] planeTiles) {
        int y = 0;
        for (Ground[] col : planeTiles) {
            if (col != null && col.length > y) y = col.length;
        }
        return Math.max(planeTiles.length, y);
    }

    /**
     * 15 tiles (1,920 units) on Android and 30 tiles (3,840 units) elsewhere.
     */
    private static float floorDecayDistance() {
        return GraphicsDisplay.isAndroidApp() ? 15f * TILE : 30f * TILE;
    }

    private static boolean empsFloorBlendingEnabled() {
        return GraphicsDisplay.glSceneLighting && GraphicsDisplay.isHardwareRenderer();
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * The listed ids get fixed factors and every other id gets 0.5. A factor of 0 stops a texture
     * from seeding at all.
     */
    private static float textureBlendFactor(int textureId) {
        switch (textureId) {
            case 499:
            case 506:
            case 608:
            case 928:
            case 929:
                return 0.7f;
            case 505:
                return 0.7f;
            case 197:
                return 0.875f;
            case 492:
            case 507:
            case 595:
            case 600:
            case 619:
            case 301:
                return 0.0f;
            default:
                return 0.5f;
        }
    }

    /**
     * compareTo compares the other weight first, so sorting puts the heaviest contribution first.
     */
    private static final class Contribution implements Comparable<Contribution> {
        final int textureId;
        final float weight;
        Contribution(int textureId, float weight) {
            this.textureId = textureId;
            this.weight = weight;
        }
        @Override public int compareTo(Contribution other) {
            return Float.compare(other.weight, weight);
        }
    }

    private static final class Diffusion {
        /**
         * Sparse grid: the packed 32-unit cell key maps to the weight summed for each texture id.
         */
        private final HashMap<Long, HashMap<Integer, Float>> cells = new HashMap<>();

        boolean isEmpty() {
            return cells.isEmpty();
        }

        /**
         * Adds weight base / (2 × Manhattan distance + 1) over a square of cells. Dry tiles use
         * radius 1 at full factor: with factor 0.5 the centre gets 0.5, edge cells about 0.167 and
         * corners 0.1. Water uses radius 2 at one eighth of the factor.
         */
        void seed(int worldX, int worldZ, int textureId, boolean water) {
            if (textureId < 0) return;
            int radius = water ? 2 : 1;
            float base = (water ? 0.125f : 1f) * textureBlendFactor(textureId);
            if (base <= 0f) return;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    float divisor = (Math.abs(dx) + Math.abs(dz)) * 2f + 1f;
                    float weight = dx == 0 && dz == 0 ? base : base / divisor;
                    long key = key(dx * 32 + worldX, worldZ + dz * 32);
                    HashMap<Integer, Float> map = cells.get(key);
                    if (map == null) {
                        map = new HashMap<>();
                        cells.put(key, map);
                    }
                    Float prev = map.get(textureId);
                    map.put(textureId, prev == null ? weight : prev + weight);
                }
            }
        }

        /**
         * Sums cells within radius, each divided by 1 + Manhattan distance, then keeps the four
         * heaviest textures scaled to sum to 1. Totals of 0.6 and 0.2 become 0.75 and 0.25.
         * Returns an empty list when nothing is nearby.
         */
        ArrayList<Contribution> topAt(int worldX, int worldZ, int radius) {
            HashMap<Integer, Float> totals = new HashMap<>();
            for (int dx = -radius; dx <= radius; dx++) {
                int absX = Math.abs(dx);
                for (int dz = -radius; dz <= radius; dz++) {
                    float divisor = 1f + absX + Math.abs(dz);
                    HashMap<Integer, Float> map = cells.get(key(dx * 32 + worldX, dz * 32 + worldZ));
                    if (map == null) continue;
                    for (Map.Entry<Integer, Float> entry : map.entrySet()) {
                        float weight = entry.getValue() / divisor;
                        Float prev = totals.get(entry.getKey());
                        totals.put(entry.getKey(), prev == null ? weight : prev + weight);
                    }
                }
            }
            ArrayList<Contribution> out = new ArrayList<>(totals.size());
            for (Map.Entry<Integer, Float> entry : totals.entrySet())
                out.add(new Contribution(entry.getKey(), entry.getValue()));
            Collections.sort(out);
            float total = 0f;
            int count = Math.min(TOP_LAYERS, out.size());
            for (int i = 0; i < count; i++) total += out.get(i).weight;
            if (total <= 0f) return new ArrayList<>();
            ArrayList<Contribution> top = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Contribution c = out.get(i);
                top.add(new Contribution(c.textureId, c.weight / total));
            }
            return top;
        }

        // Packs the 32-unit sub-cell coordinates into one long.
        private static long key(int worldX, int worldZ) {
            return ((long) (worldX / 32) << 32) ^ ((worldZ / 32) & 0xffffffffL);
        }
    }

    /**
     * Only one job runs at a time. A request made while a job is running is dropped, but update
     * asks again on later calls because the debounce has already passed.
     */
    private void requestBuild(Ground[][] planeTiles, TerrainAtlas atlas, int startX, int endX,
                              int startY, int endY, long key) {
        synchronized (jobLock) {
            if (activeJob != null && activeJob.isDone()) {
                activeJob = null;
                activeKey = Long.MIN_VALUE;
            }
            if (activeJob != null && !activeJob.isDone()) return;
            if (activeKey == key) return;
            activeKey = key;
            // The lambda captures the live planeTiles array, so build reads it on the worker
            // thread while the render thread carries on.
            activeJob = worker().submit(() -> {
                long start = System.nanoTime();
                BlendData data = BlendData.EMPTY;
                try {
                    data = build(planeTiles, atlas, startX, endX, startY, endY);
                } catch (Throwable t) {
                    System.out.println("[FloorBlendJob] build failed: " + t);
                } finally {
                    long elapsed = System.nanoTime() - start;
                    // Only builds that take at least 100 ms are logged.
                    if (elapsed >= 100_000_000L) {
                        System.out.println("[FloorBlendJob] build=" +
                                String.format(Locale.US, "%.1f", elapsed / 1_000_000.0) +
                                "ms window=" + startX + ".." + endX + "," + startY + ".." + endY +
                                " active=" + data.active + " dim=" + data.dimension);
                    }
                }
                // A result not yet collected by update is overwritten by the next one.
                completedJob = new BuildResult(key, data);
            });
        }
    }

    /**
     * Created lazily. It is only called under jobLock, so one thread is made. One thread means
     * builds run in order; daemon status means it never keeps the JVM alive.
     */
    private ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "obmedex-floor-blend");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
        }
        return worker;
    }

    /**
     * Keeps each key in at most one of the two caches, so a rebuilt key's newer result wins.
     */
    private void cache(BuildResult result) {
        if (result.data.active) {
            emptyCache.remove(result.key);
            dataCache.put(result.key, result.data);
        } else {
            dataCache.remove(result.key);
            emptyCache.put(result.key, Boolean.TRUE);
        }
    }

    private static final class BuildResult {
        final long key;
        final BlendData data;

        BuildResult(long key, BlendData data) {
            this.key = key;
            this.data = data;
        }
    }

    // FNV-1a style hash over the plane identity and the requested window.
    private static long blendKey(Ground[][] planeTiles, TerrainAtlas atlas,
                                 int startX, int endX, int startY, int endY) {
        long key = 0xcbf29ce484222325L;
        key = mix(key, System.identityHashCode(planeTiles));
        key = mix(key, empsFloorBlendingEnabled() ? 1 : 0);
        key = mix(key, startX);
        key = mix(key, endX);
        key = mix(key, startY);
        key = mix(key, endY);
        return key;
    }

    /**
     * XOR in the value, then multiply by the 64-bit FNV prime, wrapping on overflow.
     */
    private static long mix(long key, int value) {
        key ^= value;
        key *= 0x100000001b3L;
        return key;
    }
}
