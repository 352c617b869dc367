package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.model.Client;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Directional cascaded shadow maps: one depth-texture framebuffer per cascade, each rendered from an
 * orthographic light view centred on the player's tile.  Cascades 0 and 1 refresh every frame; farther
 * cascades refresh every 4th frame (and not while the map is loading).
 */
public final class ShadowMap {

    /**
     * Static-only holder with no instances.
     */
    private ShadowMap() {
    }

    /** Texture attachment index of the depth texture inside each cascade FBO. */
    private static final int DEPTH_ATTACHMENT_INDEX = 1;
    /** Max cascades (used for the fixed per-cascade arrays). */
    private static final int MAX_CASCADES = 4;

    /** Maps {@link Client#shadowSetting} to a quality index 0..3. */
    private static int qualityIndex() {
        int s = Client.shadowSetting;
        // Settings of 1..4 map to indices 0..3; anything below 1 gives 0 and anything above 4
        // gives 3.
        return Math.max(0, Math.min(3, s - 1));
    }

    /** Number of cascades: {@link #MAX_CASCADES} minus the quality's reduction. */
    public static int cascadeCount() {
        // Gives 2 cascades for quality indices 0–1 and 3 for indices 2–3.
        return MAX_CASCADES - CASCADE_REDUCTION[qualityIndex()];
    }

    /** Scale applied to the base tile distance in {@link #shadowBaseTiles()}. */
    private static final float BASE_RADIUS_SCALE = 0.95f;

    /** Cascade 0 base tile distance per quality index, scaled by {@link #BASE_RADIUS_SCALE}. */
    public static int shadowBaseTiles() {
        // Indices 0..3 give 7.6→8, 8.55→9, 9.5→10 and 10.45→10, so the top two qualities share 10
        // tiles.
        return Math.round(BASE_TILES[qualityIndex()] * BASE_RADIUS_SCALE);
    }

    /** Per-cascade multiplier of the base tile distance. */
    private static final float[] SCALES = {1f, 3.5f, 8f, 0f};

    /**
     * Scale for cascade {@code i} (base shadow tiles × scale = extent tiles).
     * A scale of 0 is treated as 1 when the cascade is built.
     */
    public static float shadowDistanceScale(int cascade) {
        // An out-of-range cascade reports 0 instead of throwing.
        if (cascade < 0 || cascade >= SCALES.length) {
            return 0f;
        }
        return SCALES[cascade];
    }

    /** Samplers: cascade k uses unit {@code 2+k}. */
    private static final int[] SAMPLER_UNITS = {2, 3, 4, 5};
    /** Base shadow tile distance per quality index. */
    private static final int[] BASE_TILES = {8, 9, 10, 11};
    /** Cascades dropped from {@link #MAX_CASCADES} per quality index. */
    private static final int[] CASCADE_REDUCTION = {2, 2, 1, 1};

    /** Fixed sun direction (normalised), pointing toward the light. */
    private static final Vector3 SUN_DIR = new Vector3(-0.27167f, 0.76604f, -0.58256f).nor();

    /** Per-cascade depth FBO, its resolution, its light view-projection and its split distance. */
    private static final FrameBuffer[] cascadeFbos = new FrameBuffer[MAX_CASCADES];
    private static final int[] cascadeRes = new int[MAX_CASCADES];
    private static final IntBuffer savedViewport = BufferUtils.newIntBuffer(16);

    private static final Matrix4[] cascadeVp = new Matrix4[MAX_CASCADES];
    private static final float[] cascadeStep = new float[MAX_CASCADES];
    private static boolean initFailed;

    static {
        for (int i = 0; i < MAX_CASCADES; i++) {
            cascadeVp[i] = new Matrix4();
        }
    }

    /** Square resolution for {@code cascade}, applying the reduction ladder + the
     *  texture quality scale when custom scene scale is on. */
    private static int resolutionFor(int cascade) {
        // Start from the configured cascade-0 resolution (default 2048); each farther cascade
        // steps down by 1024, 512 or 256 depending on the current size.
        int res = Client.shadowMapResolution > 0 ? Client.shadowMapResolution : 2048;
        for (int i = 0; i < cascade; i++) {
            // From 2048 the ladder gives 1536, then 1024; from 4096 it gives 3072, 2048, 1536. A
            // small base can go negative, and the floor of 256 below catches it.
            int red = res >= 3072 ? 1024 : (res > 1024 ? 512 : 256);
            res -= red;
        }
        // Texture quality (supersample): lower the shadow-map res to save memory/fill.
        float texQualityScale = GraphicsDisplay.glSceneScale ? GraphicsDisplay.sceneFboScale : 1.0f;
        // For example, a scene scale of 0.5 turns 2048 into 1024.
        return Math.max(256, Math.round(res * texQualityScale));
    }

    /** Returns {@code true} if the per-cascade framebuffer exists for rendering. */
    private static boolean ensureFbo(int cascade) {
        // Recomputing the resolution on every call rebuilds the FBO when the configured size or
        // scene scale changes. An existing matching FBO is still used even after initFailed was
        // set.
        if (cascadeFbos[cascade] != null && cascadeRes[cascade] == resolutionFor(cascade)) {
            return true;
        }
        // Depth textures need GL30; a failure here is permanent.
        if (initFailed || Gdx.gl30 == null) {
            return false;
        }
        try {
            int res = resolutionFor(cascade);
            if (cascadeFbos[cascade] != null) {
                cascadeFbos[cascade].dispose();
                cascadeFbos[cascade] = null;
            }
            // Colour + depth texture attachments.
            GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder(res, res);
            // The colour attachment is added first, so the depth texture lands at
            // DEPTH_ATTACHMENT_INDEX 1; reordering these calls breaks that index.
            builder.addBasicColorTextureAttachment(Pixmap.Format.RGBA8888);
            builder.addDepthTextureAttachment(0x81A6 /*GL_DEPTH_COMPONENT24*/, 0x1405 /*GL_UNSIGNED_INT*/);
            FrameBuffer fbo = builder.build();
            Texture depth = fbo.getTextureAttachments().get(DEPTH_ATTACHMENT_INDEX);
            // Nearest filtering keeps lookups to single stored depths rather than blends of
            // neighbours.
            depth.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            depth.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            cascadeFbos[cascade] = fbo;
            cascadeRes[cascade] = res;
            // A fresh FBO holds no depth, so it is forced to redraw even on an off frame.
            cascadeRendered[cascade] = false;
            return true;
        } catch (Throwable t) {
            initFailed = true;
            System.err.println("[ShadowMap] depth FBO init failed (cascade " + cascade + ") — shadows disabled: " + t);
            return false;
        }
    }

    /** Frame counter; far cascades refresh every 4th frame. */
    private static int frameCount;
    /** Cascade has been rendered at least once since its FBO was (re)built. */
    private static final boolean[] cascadeRendered = new boolean[MAX_CASCADES];

    /** Scratch vectors and matrices for {@link #buildCascadeVps()}. */
    private static final Vector3 eye = new Vector3();
    private static final Vector3 center = new Vector3();
    private static final Vector3 up = new Vector3();
    private static final Matrix4 lightView = new Matrix4();
    private static final Matrix4 ortho = new Matrix4();

    private static boolean empsSceneSwapActive() {
        return Client.mapLoader != null || Client.processMapLoading
                || Client.loadingStage == 1;
    }

    public static boolean shouldRefreshCascade(int cascade) {
        // Far cascades redraw on frames where frameCount is a multiple of 4. The mask still works
        // after int overflow, because -4 & 3 is 0.
        if (cascade < 2) return true;
        if (!cascadeRendered[cascade]) return true;
        if (empsSceneSwapActive()) return false;
        return (frameCount & 3) == 0;
    }

    /** Builds the orthographic light view-projection of each active cascade that is due for a refresh. */
    private static void buildCascadeVps() {
        int count = cascadeCount();
        int baseTiles = shadowBaseTiles();
        float rawPx = WorldController.getCenterX() * 128.0f;
        float rawPz = WorldController.getCenterY() * 128.0f;
        // Anchor on the player's whole tile.
        float px = (float) Math.floor(rawPx / 128.0f) * 128.0f;
        float pz = (float) Math.floor(rawPz / 128.0f) * 128.0f;
        float py = WorldController.camCurveZ;
        center.set(px, py, pz);
        // +Z works as up because SUN_DIR is not parallel to the Z axis.
        up.set(0f, 0f, 1f);
        // With baseTiles 10 this is 11.5 × 128 = 1472, and cascade 1 (scale 3.5) spans ±5152.
        float baseExtent = (baseTiles + 1.5f) * 128f;
        for (int i = 0; i < count; i++) {
            if (!shouldRefreshCascade(i)) {
                continue;
            }
            float scale = SCALES[i] > 0f ? SCALES[i] : 1f;
            float extent = baseExtent * scale;
            // Light eye distance grows with the cascade; the depth window is centred on the anchor.
            float back = 2f * extent + 4000f;
            float halfDepth = Math.max(2.5f, Math.min(32f, scale)) * 1000f;
            float near = Math.max(1f, back - halfDepth);
            float far = back + halfDepth + 300f;
            eye.set(px - SUN_DIR.x * back, py - SUN_DIR.y * back, pz - SUN_DIR.z * back);
            lightView.setToLookAt(eye, center, up);
            ortho.setToOrtho(-extent, extent, -extent, extent, near, far);
            // The view is applied first, then the ortho projection.
            cascadeVp[i].set(ortho).mul(lightView);
            // The split has no 1.5-tile margin: 10 tiles in cascade 1 gives 4480. Cascades skipped
            // this frame keep their previous values.
            cascadeStep[i] = baseTiles * scale * 128f;
        }
    }

    public static Matrix4 lightViewProjection(int cascade) {
        // Returns the internal matrix, which later frames update in place.
        return cascadeVp[cascade];
    }

    public static float[] splitDistances() {
        return cascadeStep;
    }

    public static int samplerUnit(int cascade) {
        return SAMPLER_UNITS[cascade];
    }

    /** Writes a point 6000 units toward the sun from the view centre into {@code out3}. */
    public static void sunPoint(float[] out3) {
        float px = WorldController.getCenterX() * 128.0f;
        float pz = WorldController.getCenterY() * 128.0f;
        // Uses the unsnapped centre, unlike the cascade anchor.
        out3[0] = px - SUN_DIR.x * 6000f;
        out3[1] = WorldController.camCurveZ - SUN_DIR.y * 6000f;
        out3[2] = pz - SUN_DIR.z * 6000f;
    }

    public static int resolution() {
        // Before cascade 0 exists, this reports the resolution it would be built at.
        return cascadeRes[0] > 0 ? cascadeRes[0] : resolutionFor(0);
    }

    /** Starts a shadow frame: ensures cascade 0, builds the light matrices and saves the viewport. */
    public static boolean begin() {
        if (!ensureFbo(0)) {
            return false;
        }
        // If cascade 0 cannot be built, frameCount does not advance and no matrices are rebuilt.
        frameCount++;
        buildCascadeVps();
        ((Buffer) savedViewport).clear();
        Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, savedViewport);
        return true;
    }

    public static boolean beginCascade(int cascade) {
        if (!ensureFbo(cascade)) {
            return false;
        }
        FrameBuffer fbo = cascadeFbos[cascade];
        fbo.begin();
        Gdx.gl.glViewport(0, 0, cascadeRes[cascade], cascadeRes[cascade]);
        // Only depth is cleared; the colour attachment keeps whatever it held.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        TerrainRenderer.enableEmpsBackFaceCull();
        Gdx.gl.glDisable(GL20.GL_BLEND);
        // Marked as rendered when the pass begins, not after geometry is drawn.
        cascadeRendered[cascade] = true;
        return true;
    }

    public static void endCascade(int cascade) {
        if (cascadeFbos[cascade] != null) {
            cascadeFbos[cascade].end();
        }
    }

    /** Restores the viewport saved in {@link #begin()}. */
    public static void end() {
        ((Buffer) savedViewport).position(0);
        int x = savedViewport.get(0);
        int y = savedViewport.get(1);
        int w = savedViewport.get(2);
        int h = savedViewport.get(3);
        // A zero width or height, such as when begin() never ran, leaves the viewport unchanged.
        if (w > 0 && h > 0) {
            Gdx.gl.glViewport(x, y, w, h);
        }
    }

    public static void bindCascadeDepthTexture(int cascade, int unit) {
        FrameBuffer fbo = cascadeFbos[cascade];
        // The attachment check stops a call from binding anything for a cascade whose FBO lacks
        // the depth texture.
        if (fbo != null && fbo.getTextureAttachments().size > DEPTH_ATTACHMENT_INDEX) {
            fbo.getTextureAttachments().get(DEPTH_ATTACHMENT_INDEX).bind(unit);
        }
    }

    public static boolean isReady() {
        // Reflects cascade 0 only; farther cascades may still be unbuilt.
        return cascadeFbos[0] != null;
    }
}
