/*
 * Maintains one GL 2D texture array of 128×128 RGBA terrain textures with full mip chains, where
 * layer 0 is solid white and each canonical texture id gets the next layer in order of first
 * appearance. Callers test needsRebuild with the ids a frame uses, then call build, which maps new
 * ids, grows or reallocates storage and uploads pending layers; layerFor and bind then serve the
 * renderer. Uploads are rationed by a static per-frame budget that beginFrame resets, so a layer
 * whose pixels cannot be decoded yet gets a white placeholder and stays pending until a later
 * build decodes it. Pixels arrive from the rasterizer as ARGB ints, are repacked to RGBA,
 * box-filtered into smaller mips and copied through reusable direct buffers.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.texture.TextureDef;
import com.taldafen.client.model.texture.TextureTemplate;
import com.taldafen.client.view.Rasterizer;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GL texture array used as the terrain atlas.
 * Layer 0 is white. Layers are decoded textures indexed from 1.
 */
public final class TerrainAtlas {
    private static final int TILE_PX = 128;
    private static final int IMG_TEXELS = TILE_PX * TILE_PX;
    /**
     * 128 is 2^7, so eight levels run 128, 64, 32, 16, 8, 4, 2, 1 and the last level is 1×1.
     */
    private static final int MIP_LEVELS = 8;
    private static final int MIN_ARRAY_LAYERS = 256;
    private static final int EMPS_ANDROID_ARRAY_LAYERS = 512;
    private static final int EMPS_TEXTURE_UPLOADS_PER_FRAME = 2;
    /**
     * Static, so the budget is shared by every atlas instance within a frame.
     */
    private static int textureUploadsThisFrame;
    private static long uploadBudgetFrame = Long.MIN_VALUE;

    /** Per-mip reusable staging buffers, indexed by mip level. */
    private static final ByteBuffer[] WHITE_MIP_BUFFERS = new ByteBuffer[MIP_LEVELS];
    /**
     * Shared by all instances and overwritten on each upload; a buffer holds valid data only until
     * the next call for the same mip.
     */
    private static final ByteBuffer[] UPLOAD_MIP_BUFFERS = new ByteBuffer[MIP_LEVELS];

    /**
     * 0 means no GL texture exists yet.
     */
    private int handle;
    /**
     * Set to the layers needed after a successful build; ensureStorage resets it to 0, which
     * forces the next build to re-upload everything.
     */
    private int layerCount;
    /** Allocated GL array layers. */
    private int capacityLayers;
    /**
     * Canonical texture id to array layer; the layer equals the id's index in layerIds plus one.
     */
    private final ConcurrentHashMap<Integer, Integer> idToLayer = new ConcurrentHashMap<>();
    private final ArrayList<Integer> layerIds = new ArrayList<>();
    /**
     * Ids whose layer does not yet hold decoded pixels (empty, white or never written).
     */
    private final Set<Integer> pendingLayerUploads = ConcurrentHashMap.newKeySet();
    /**
     * Ids whose layer currently holds the white placeholder in the present storage; cleared on
     * full rebuild because reallocation discards layer contents.
     */
    private final Set<Integer> whiteLayerUploads = ConcurrentHashMap.newKeySet();
    /**
     * Ids for which TextureTemplate.request returned false while requests were allowed.
     */
    private final Set<Integer> requestedPendingTextures = ConcurrentHashMap.newKeySet();

    private enum LayerUpload {
        NONE,
        WHITE,
        DECODED
    }

    /** True if any of the given texture ids is not yet uploaded. */
    public boolean needsRebuild(int[] ids) {
        // No GL texture yet means everything must be built.
        if (handle == 0) return true;
        for (int id : ids) {
            int canonical = canonicalTextureId(id);
            if (canonical >= 0 && !idToLayer.containsKey(canonical))
                return true;
            if (canonical >= 0 && pendingLayerUploads.contains(canonical)) {
                // Pending without a placeholder means the layer is still blank and must at least
                // be whitened.
                if (!whiteLayerUploads.contains(canonical)) return true;
                // A pending id not yet in the request set needs a build pass so uploadTextureLayer
                // can issue its request.
                if (!requestedPendingTextures.contains(canonical) && textureRequestsReady())
                    return true;
                // Pixels became available, so the white placeholder can be replaced with the
                // decoded texture.
                if (texturePixelsReady(canonical))
                    return true;
            }
        }
        return false;
    }

    public static void beginFrame(long frameNumber) {
        // Only a new frame number resets the counter; repeated calls within the same frame keep
        // the uploads already counted.
        if (uploadBudgetFrame != frameNumber) {
            uploadBudgetFrame = frameNumber;
            textureUploadsThisFrame = 0;
        }
    }

    /** Builds or updates the array. */
    public boolean build(int[] ids) {
        GL30 gl = Gdx.gl30;
        if (gl == null) return false;
        long start = System.nanoTime();

        for (int id : ids) {
            int canonical = canonicalTextureId(id);
            // Invalid ids and ids that already have a layer are skipped, so duplicates in ids map
            // once.
            if (canonical < 0 || idToLayer.containsKey(canonical)) continue;
            layerIds.add(canonical);
            // Layers are assigned in first-seen order starting at 1; for example, with nothing
            // mapped, ids [5, 9, 5] give 5→1 and 9→2, and needed becomes 3.
            idToLayer.put(canonical, layerIds.size());
            pendingLayerUploads.add(canonical);
        }

        // One extra layer for the white layer 0.
        int needed = layerIds.size() + 1;
        if (!ensureStorage(gl, needed)) return false;

        // layerCount is 0 on first build and after ensureStorage reallocates, whose glTexImage3D
        // calls leave every layer undefined.
        boolean fullRebuild = layerCount == 0 || layerCount > capacityLayers;
        if (fullRebuild) {
            pendingLayerUploads.addAll(layerIds);
            whiteLayerUploads.clear();
        }

        gl.glActiveTexture(GL20.GL_TEXTURE0);
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, handle);

        int total = 0;
        int decoded = 0;
        if (fullRebuild) {
            // The white layer is written only on full rebuild, since incremental builds never
            // touch layer 0.
            uploadWhiteLayer(gl, 0);
            total++;
            for (int li = 0; li < layerIds.size(); li++) {
                int id = layerIds.get(li);
                LayerUpload upload = uploadTextureLayer(gl, li + 1, id);
                if (upload == LayerUpload.DECODED) {
                    decoded++;
                    total++;
                } else if (upload == LayerUpload.WHITE)
                    total++;
            }
        } else {
            // Incremental path only revisits ids passed in this call that are still pending; other
            // pending ids wait for a call that includes them.
            for (int id : ids) {
                int canonical = canonicalTextureId(id);
                Integer layer = canonical >= 0 ? idToLayer.get(canonical) : null;
                if (layer == null || !pendingLayerUploads.contains(canonical)) continue;
                LayerUpload upload = uploadTextureLayer(gl, layer.intValue(), canonical);
                if (upload == LayerUpload.DECODED) {
                    decoded++;
                    total++;
                } else if (upload == LayerUpload.WHITE)
                    total++;
            }
        }
        TextureMaterials.ensureMaterialTexture(gl);
        for (int li = 0; li < layerIds.size(); li++)
            TextureMaterials.packMaterial(gl, li + 1, layerIds.get(li));
        // Set even when the budget left some layers pending; pending state is tracked separately
        // in pendingLayerUploads.
        layerCount = needed;
        double ms = (System.nanoTime() - start) / 1_000_000.0;
        // Logs every full rebuild and any incremental build that took 12 ms or more.
        if (fullRebuild || ms >= 12.0)
            System.out.println(String.format(Locale.ROOT,
                    "[TerrainAtlas] build %.1fms full=%s uploads=%d decoded=%d white=%d pending=%d assigned=%d capacity=%d input=%d",
                    ms, Boolean.valueOf(fullRebuild), Integer.valueOf(total), Integer.valueOf(decoded),
                    Integer.valueOf(total - decoded), Integer.valueOf(pendingLayerUploads.size()),
                    Integer.valueOf(needed), Integer.valueOf(capacityLayers), Integer.valueOf(ids.length)));
        return true;
    }

    private static boolean hasTextureUploadBudget() {
        // If beginFrame was never called, the budget is seeded from Client.loopCycleDraw so the
        // counter has a frame to belong to.
        if (uploadBudgetFrame == Long.MIN_VALUE)
            beginFrame(Client.loopCycleDraw);
        // Each white or decoded layer upload costs one unit, allowing two per frame.
        return textureUploadsThisFrame < EMPS_TEXTURE_UPLOADS_PER_FRAME;
    }

    private static void recordTextureUpload() {
        textureUploadsThisFrame++;
    }

    private boolean ensureStorage(GL30 gl, int requiredLayers) {
        if (requiredLayers <= 0) return false;
        // Existing storage is kept when it already fits; growing requires a full reallocation.
        if (handle != 0 && requiredLayers <= capacityLayers)
            return true;

        int capacity = arrayLayerCapacity(requiredLayers);
        // arrayLayerCapacity can only return less than required when the GL limit itself is too
        // small.
        if (capacity < requiredLayers) {
            System.out.println("[TerrainAtlas] insufficient array layers required=" + requiredLayers
                    + " max=" + capacity);
            return false;
        }

        if (handle == 0)
            handle = gl.glGenTexture();
        gl.glActiveTexture(GL20.GL_TEXTURE0);
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, handle);
        int size = TILE_PX;
        for (int level = 0; level < MIP_LEVELS; level++) {
            // Passing null data allocates each level without initial contents; the size halves per
            // level, clamped to 1.
            gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, level, GL30.GL_RGBA8,
                    size, size, capacity, 0,
                    GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, null);
            size = Math.max(1, size >> 1);
        }
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_WRAP_S, GL20.GL_REPEAT);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_WRAP_T, GL20.GL_REPEAT);
        // Caps sampling at the last allocated mip level (7), matching the eight uploaded levels.
        gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MAX_LEVEL, MIP_LEVELS - 1);
        capacityLayers = capacity;
        // Forces build to treat the new storage as a full rebuild.
        layerCount = 0;
        return true;
    }

    private static int arrayLayerCapacity(int requiredLayers) {
        int max = queryMaxArrayTextureLayers();
        // Prefers 512 layers, unless that is below 256, in which case the driver maximum is used.
        // For example, with max 2048, capacity is 512 and a requirement of 600 raises it to 600;
        // with max 128, capacity is 128 and a requirement of 200 stays unsatisfiable.
        int capacity = Math.min(max, EMPS_ANDROID_ARRAY_LAYERS);
        if (capacity < MIN_ARRAY_LAYERS)
            capacity = max;
        if (requiredLayers > capacity && requiredLayers <= max)
            capacity = requiredLayers;
        return capacity;
    }

    private static int queryMaxArrayTextureLayers() {
        try {
            if (Gdx.gl != null) {
                IntBuffer value = BufferUtils.newIntBuffer(1);
                Gdx.gl.glGetIntegerv(GL30.GL_MAX_ARRAY_TEXTURE_LAYERS, value);
                int layers = value.get(0);
                if (layers > 0)
                    return layers;
            }
        } catch (Throwable ignored) {
        }
        // Falls back to 256 when GL is unavailable, reports a non-positive value, or the query
        // throws.
        return MIN_ARRAY_LAYERS;
    }

    private void uploadWhiteLayer(GL30 gl, int layer) {
        uploadMipChain(gl, layer, null);
    }

    private LayerUpload uploadTextureLayer(GL30 gl, int layer, int id) {
        // Layer 0 is reserved for white, and layers beyond allocated storage cannot be written.
        if (layer <= 0 || layer >= capacityLayers) return LayerUpload.NONE;
        if (textureRequestsReady()) {
            // Records ids whose request returned false; when requests are not allowed, the record
            // is dropped so needsRebuild can retry later.
            if (!TextureTemplate.request(id))
                requestedPendingTextures.add(id);
        } else {
            requestedPendingTextures.remove(id);
        }

            // Out of budget: nothing is written and the id stays pending for a later frame.
            if (!hasTextureUploadBudget()) return LayerUpload.NONE;
            int[] px = decodeTextureRgba(id);
            if (px == null) {
                pendingLayerUploads.add(id);
                // Set.add returns false if a placeholder is already in place, so the white upload
                // happens once per id per storage allocation and spends budget only then.
                if (whiteLayerUploads.add(id)) {
                    uploadWhiteLayer(gl, layer);
                recordTextureUpload();
                    return LayerUpload.WHITE;
                }
                return LayerUpload.NONE;
            }
        uploadMipChain(gl, layer, px);
        recordTextureUpload();
        // Only a decoded upload clears the pending state, which makes isLayerDecoded return true.
        pendingLayerUploads.remove(id);
            requestedPendingTextures.remove(id);
            return LayerUpload.DECODED;
    }

    private static int[] decodeTextureRgba(int id) {
        int[] px = null;
        try {
            px = Rasterizer.getTexturePixels(id, true);
        } catch (Throwable ignored) {
        }
        // Fewer than 128×128 texels is treated as not decodable yet.
        if (px == null || px.length < IMG_TEXELS)
            return null;

        boolean preserveAlpha = preservesTextureAlpha(id);
        int[] out = new int[IMG_TEXELS];
        for (int i = 0; i < IMG_TEXELS; i++) {
            int argb = px[i];
            int rgb = argb & 0x00ffffff;
            int alpha = argb >>> 24 & 0xff;
            // Opaque textures get full alpha, and a fully zero texel becomes white rather than
            // black.
            if (!preserveAlpha) {
                if (rgb == 0 && alpha == 0)
                    rgb = 0x00ffffff;
                alpha = 0xff;
            }
            // Repacks ARGB to RGBA: 0x80112233 becomes 0x11223380 when alpha is kept, or
            // 0x112233FF otherwise.
            out[i] = (rgb & 0x00ff0000) << 8
                    | (rgb & 0x0000ff00) << 8
                    | (rgb & 0x000000ff) << 8
                    | alpha;
        }
        return out;
    }

    /** Uploads a full mip chain into one array layer. {@code baseRgba} null = white base. */
    private static void uploadMipChain(GL30 gl, int layer, int[] baseRgba) {
        gl.glActiveTexture(GL20.GL_TEXTURE0);
        int[] level = baseRgba;
        int w = TILE_PX, h = TILE_PX;
        for (int mip = 0; mip < MIP_LEVELS; mip++) {
            ByteBuffer buf = level == null ? whiteBuffer(mip, w * h) : rgbaBuffer(mip, level);
            gl.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, mip, 0, 0, layer, w, h, 1,
                    GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, buf);
            // Each smaller level is derived from the previous one; once the level reaches 1×1,
            // downsampling stops.
            if (level != null && w > 1 && h > 1)
                level = downsampleRgba(level, w, h);
            w = Math.max(1, w >> 1);
            h = Math.max(1, h >> 1);
        }
    }

    private static ByteBuffer whiteBuffer(int mip, int texels) {
        ByteBuffer b = WHITE_MIP_BUFFERS[mip];
        // The white buffer for each mip is filled once and reused; only position and limit are
        // reset per call.
        if (b == null || b.capacity() < texels * 4) {
            b = ByteBuffer.allocateDirect(texels * 4).order(ByteOrder.nativeOrder());
            for (int i = 0; i < texels; i++)
                b.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
            ((Buffer) b).flip();
            WHITE_MIP_BUFFERS[mip] = b;
        }
        ((Buffer) b).position(0);
        ((Buffer) b).limit(texels * 4);
        return b;
    }

    private static ByteBuffer rgbaBuffer(int mip, int[] rgba) {
        ByteBuffer b = UPLOAD_MIP_BUFFERS[mip];
        int bytes = rgba.length * 4;
        if (b == null || b.capacity() < bytes) {
            b = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            UPLOAD_MIP_BUFFERS[mip] = b;
        }
        ((Buffer) b).clear();
        // Bytes go out as R, G, B, A from the packed int one byte at a time, so the result matches
        // GL_RGBA / GL_UNSIGNED_BYTE regardless of native byte order.
        for (int argb : rgba)
            b.put((byte) (argb >>> 24 & 0xff))
                    .put((byte) (argb >>> 16 & 0xff))
                    .put((byte) (argb >>> 8 & 0xff))
                    .put((byte) (argb & 0xff));
        ((Buffer) b).flip();
        return b;
    }

    /** 2×2 box-filter downsample of a packed RGBA level to the next mip level. */
    private static int[] downsampleRgba(int[] src, int w, int h) {
        int nw = Math.max(1, w >> 1);
        int nh = Math.max(1, h >> 1);
        int[] dst = new int[nw * nh];
        for (int y = 0; y < nh; y++)
            for (int x = 0; x < nw; x++) {
                int r = 0, g = 0, b = 0, a = 0, n = 0;
                for (int dy = 0; dy < 2; dy++) {
                    // Source coordinates are clamped to the last row and column so odd or 1-pixel
                    // sizes stay in bounds; n is therefore always 4.
                    int sy = Math.min(h - 1, (y << 1) + dy);
                    for (int dx = 0; dx < 2; dx++) {
                        int sx = Math.min(w - 1, (x << 1) + dx);
                        int c = src[sy * w + sx];
                        r += c >>> 24 & 0xff;
                        g += c >>> 16 & 0xff;
                        b += c >>> 8 & 0xff;
                        a += c & 0xff;
                        n++;
                    }
                }
                // Integer averages truncate; for example, red values 10, 11, 12 and 13 sum to 46,
                // and 46 / 4 gives 11.
                dst[y * nw + x] = (r / n) << 24 | (g / n) << 16 | (b / n) << 8 | (a / n);
            }
        return dst;
    }

    /** Debug: dumps the atlas to ~/obmedex-atlas-dump.png whenever the layer count grows. */
    private static int atlasDumpedLayers;

    private static void dumpAtlasPng(ByteBuffer rgba, int n) {
        // Writes only when n exceeds the largest count already dumped.
        if (n <= 1 || n <= atlasDumpedLayers) return;
        atlasDumpedLayers = n;
        try {
            // Lays layers out in a near-square grid; for example, n = 10 gives 4 columns and 3
            // rows.
            int cols = Math.max(1, (int) Math.ceil(Math.sqrt(n)));
            int rows = (int) Math.ceil(n / (double) cols);
            Pixmap pm = new Pixmap(cols * TILE_PX, rows * TILE_PX, Pixmap.Format.RGBA8888);
            for (int layer = 0; layer < n; layer++) {
                int ox = (layer % cols) * TILE_PX, oy = (layer / cols) * TILE_PX;
                // Expects layers packed one after another in rgba, each 128×128×4 = 65536 bytes.
                int base = layer * IMG_TEXELS * 4;
                for (int py = 0; py < TILE_PX; py++)
                    for (int px = 0; px < TILE_PX; px++) {
                        int o = base + (py * TILE_PX + px) * 4;
                        int r = rgba.get(o) & 0xff, g = rgba.get(o + 1) & 0xff;
                        int b = rgba.get(o + 2) & 0xff, a = rgba.get(o + 3) & 0xff;
                        pm.drawPixel(ox + px, oy + py, r << 24 | g << 16 | b << 8 | a);
                    }
            }
            FileHandle f = new FileHandle(new File(System.getProperty("user.home", "."), "obmedex-atlas-dump.png"));
            PixmapIO.writePNG(f, pm);
            pm.dispose();
            System.out.println("[TerrainAtlas] dumped " + n + " atlas layers to " + f.path());
        } catch (Throwable t) {
            System.out.println("[TerrainAtlas] atlas dump failed: " + t);
        }
    }

    /**
     * Writes 65536 bytes of white starting at the buffer's current position and advances that
     * position.
     */
    private static void putWhite(ByteBuffer b) {
        for (int i = 0; i < IMG_TEXELS; i++)
            b.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
    }

    /** Returns the atlas layer for a real texture id (1-indexed), or 0 for white. */
    public int layerFor(int textureId) {
        int canonical = canonicalTextureId(textureId);
        if (canonical < 0) return 0;
        Integer l = idToLayer.get(canonical);
        // Unknown or invalid ids resolve to 0, the white layer.
        return l != null ? l : 0;
    }

    /** True only when a texture id has a real decoded layer, not the white placeholder. */
    public boolean isLayerDecoded(int textureId) {
        int canonical = canonicalTextureId(textureId);
        // A mapped id is decoded only once it has left the pending set.
        return canonical >= 0 && idToLayer.containsKey(canonical)
                && !pendingLayerUploads.contains(canonical);
    }

    private static int canonicalTextureId(int textureId) {
        if (textureId < 0) return -1;
        int remapped = TextureMaterials.remap(textureId);
        if (remapped < 0) return -1;
        int canonical = Rasterizer.textureWrapper(remapped);
        // Negative input, a negative remap result, or a non-positive wrapper result all yield -1,
        // so 0 is never a valid canonical id.
        return canonical > 0 ? canonical : -1;
    }

    private static boolean preservesTextureAlpha(int textureId) {
        TextureDef def = textureId >= 0 && TextureDef.textures != null && textureId < TextureDef.textures.length
                ? TextureDef.textures[textureId] : null;
        // Ids without a definition keep their alpha.
        if (def == null) return true;
        int blendType = def.anInt1226 == 1 || def.anInt1226 == 2 ? def.anInt1226 : 0;
        // Alpha is kept when the definition is transparent or anInt1226 is 1 or 2.
        return def.transparentTexture || blendType == 1 || blendType == 2;
    }

    public boolean isBuilt() {
        // Built means storage exists and at least one successful build has run since the last
        // allocation.
        return handle != 0 && layerCount > 0;
    }

    /** Binds the atlas on the given texture unit. */
    public void bind(int unit) {
        GL30 gl = Gdx.gl30;
        if (gl == null || handle == 0) return;
        gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
        gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, handle);
    }

    public void dispose() {
        if (handle != 0 && Gdx.gl != null) {
            Gdx.gl.glDeleteTexture(handle);
            handle = 0;
        }
        // Mappings are cleared even if GL is gone, so the next build starts assigning from layer 1
        // again.
        layerCount = 0;
        capacityLayers = 0;
        idToLayer.clear();
        layerIds.clear();
        pendingLayerUploads.clear();
        whiteLayerUploads.clear();
        requestedPendingTextures.clear();
    }

    private static boolean textureRequestsReady() {
        // Requests are only issued when TextureTemplate is initialised, Client.loadingStage is 2,
        // and map loading is not in progress.
        return TextureTemplate.isInitialized()
                && Client.loadingStage == 2
                && !Client.processMapLoading;
    }

    private static boolean texturePixelsReady(int textureId) {
        // Either source having pixels counts as ready.
        return TextureTemplate.isLoaded(textureId) || Rasterizer.hasTexturePixels(textureId, true);
    }
}
