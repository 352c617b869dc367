package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;

import app.client.GameClient;
import com.badlogic.gdx.math.Quaternion;
import app.math.Vector3;
import gfx.GameContext;
import gl.DepthFormat;
import gfx.buffer.TextureBuilder;
import gfx.buffer.TextureSlot;
import texture.GlyphImage;
import world.TerrainData;

import java.nio.IntBuffer;

/**
 * Cascaded shadow-map state: the light-space matrix of each cascade and the
 * framebuffers the cascades are rendered into.
 */
public abstract class SunPosition {

    private static final int MAX_CASCADES = 4;

    /** Shadows stay off once a cascade framebuffer failed to initialise. */
    public static boolean disabled;

    /** Frame counter used to spread refreshes of the far cascades. */
    public static int frameCount;

    /** Per-cascade scale multipliers; a non-positive entry counts as 1. */
    public static final float[] cascadeScales = {1.0f, 3.5f, 8.0f, 0.0f};

    /**
     * Read by cascadeStep without a range check, so the index must be 0 to 3.
     */
    public static final int[] cascadeSizes = {2, 3, 4, 5};
    /** Base span per cascade preset, before the 0.95 factor in {@link #cascadeSpan()}. */
    public static final int[] cascadeSpans = {8, 9, 10, 11};
    /** Per cascade preset; {@link #skipCascades()} subtracts these from 4. */
    public static final int[] cascadeSkips = {2, 2, 1, 1};

    /** Scratch for the saved viewport. */
    public static final IntBuffer viewportBuffer = BufferUtils.c(16);

    /** Per-cascade light-space matrices, reused every frame. */
    public static final Matrix4[] cascadeMatrices = new Matrix4[MAX_CASCADES];
    /**
     * Written by updateCascades as scale * span * 128; a span of 8 with scale 3.5 gives 3584.
     * getCascadeRadii hands out this same array.
     */
    public static final float[] cascadeRadii = new float[MAX_CASCADES];
    public static final Vector3 sunDirection = new Vector3();

    static {
        for (int i = 0; i < MAX_CASCADES; i++) {
            cascadeMatrices[i] = new Matrix4();
        }
    }

    /** Whether each cascade has been rendered since its framebuffer was (re)allocated. */
    public static final boolean[] cascadeRendered = new boolean[MAX_CASCADES];

    // -------------------------------------------------------------------------
    // Availability
    // -------------------------------------------------------------------------

    public static int cascadeCount() { return Math.max(0, Math.min(MAX_CASCADES, GameClient.shadowCascades)); }

    /**
     * Only checks slot 0; unlike updateCascades this never allocates a framebuffer.
     */
    public static boolean hasShadowMap() {
        return cascadeCount() > 0 && EventBus.slotFor(0) != null;
    }

    /** Number of cascades {@link #updateCascades()} walks for the current preset. */
    public static int skipCascades() {
        if (cascadeCount() <= 0) return 0;
        // The preset is picked by cascade count: a count of 1 walks 4 - 2 = 2 cascades, and a
        // count of 4 walks 4 - 1 = 3.
        int idx = Math.max(0, Math.min(3, cascadeCount() - 1));
        return 4 - cascadeSkips[idx];
    }

    // -------------------------------------------------------------------------
    // Light projection
    // -------------------------------------------------------------------------

    /**
     * Rebuilds the light-space matrix of every cascade due for a refresh and
     * saves the current viewport. Returns false when shadows are off or
     * cascade 0 has no framebuffer.
     */
    public static boolean updateCascades() {
        int cascades = cascadeCount();
        if (cascades <= 0) return false;
        // Only cascade 0 is allocated here; the other cascades are allocated when renderCascade
        // reaches them.
        if (!ensureCascade(0)) return false;
        // Counts only frames that got past the checks above; needsRender reads its low two bits.
        frameCount++;

        int renderCount = skipCascades();
        int span     = cascadeSpan();
        TerrainChunkAsync chunks = EventBus.layoutTables;
        boolean chunkActive = chunks.isActive(app.journal.GameClient.frameTick);
        // Integer.MIN_VALUE marks "no player" and is swapped below for the default tile times 128.
        // Z is taken from the player's worldY.
        int centerX = chunkActive ? chunks.snapX
                : (GameClient.localPlayer == null ? Integer.MIN_VALUE : GameClient.localPlayer.worldX);
        int centerZ = chunkActive ? chunks.snapZ
                : (GameClient.localPlayer == null ? Integer.MIN_VALUE : GameClient.localPlayer.worldY);
        // The height fallback is TerrainData.defaultY as is, not scaled by 128.
        int centerH = chunkActive ? chunks.snapY
                : (GameClient.localPlayer == null ? TerrainData.defaultY : GameClient.localPlayer.baseY);
        float px = centerX == Integer.MIN_VALUE ? TerrainData.defaultX * 128.0f : centerX;
        float pz = centerZ == Integer.MIN_VALUE ? TerrainData.defaultZ * 128.0f : centerZ;
        // Snap the anchor to whole 128-unit cells.
        float dx = -(int) (-px / 128.0f) * 128.0f;
        // The cast truncates toward zero, so px 300 gives 256 and px -300 gives -256. The same
        // holds for dz and dy.
        float dz = -(int) (-pz / 128.0f) * 128.0f;
        float dy = -(int) (-(float) centerH / 128.0f) * 128.0f;

        float lx, ly, lz;
        Vector3 sun = sunDirection;
        TerrainZones.applyLightTransform(sun);
        // The light vector is negated before the angles are taken from it.
        lx = -sun.x;
        ly = -sun.y;
        lz = -sun.z;

        // Keep asin in range.
        ly = Math.max(-1f, Math.min(1f, ly));

        float pitch = (float) Math.toDegrees(Math.asin(ly));
        // Both angles are in degrees. They are turned back to radians with 0.017453292 when the
        // rotations are built.
        float yaw   = (float) Math.toDegrees(Math.atan2(lx, -lz));

        float baseOrthoW = (span + 1.5f) * 128.0f;

        for (int n = 0; n < renderCount; n++) {
            // A skipped cascade keeps the matrix and radius from its last refresh.
            if (!needsRender(n)) continue;
            float scale = cascadeScales[n] > 0 ? cascadeScales[n] : 1f;
            float orthoW = baseOrthoW * scale;
            // The view is scaled by 0.001 below, so the bounds use the same units. A span of 8 at
            // scale 1 gives 1216 * 0.001 = 1.216.
            float h = orthoW * 0.001f;
            // The depth range is tied to scale and clamped to 2.5..32: scale 1 gives 2.5 and scale
            // 8 gives 8. The far side gets an extra 0.3.
            float depth = Math.min(32f, Math.max(2.5f, scale));
            Matrix4 m = cascadeMatrices[n];
            m.setToOrtho(-h, h, -h, h, -depth, depth + 0.3f);

            // Pitch and yaw rotations, each skipped when exactly 0.
            Vector3 v;
            v = Vector3.UNIT_X;
            if (pitch != 0f) {
                Quaternion cm = new Quaternion();
                cm.setFromAxisRad(v.x, v.y, v.z, pitch * MathUtils.degreesToRadians);
                m.rotate(cm);
            }
            v = Vector3.UNIT_Y;
            if (yaw != 0f) {
                Quaternion cm = new Quaternion();
                cm.setFromAxisRad(v.x, v.y, v.z, MathUtils.degreesToRadians * yaw);
                m.rotate(cm);
            }
            // uniform scale(0.001) * translate(-anchor).
            m.scale(0.001f, 0.001f, 0.001f);
            m.translate(-dx, -dy, -dz);
            cascadeRadii[n] = scale * span * 128.0f;
        }

        // Saved here so that readViewport can restore it after the depth passes.
        viewportBuffer.clear();
        ViewportState.getViewport(viewportBuffer);
        return true;
    }

    // -------------------------------------------------------------------------
    // Depth-pass rendering
    // -------------------------------------------------------------------------

    /**
     * Binds and clears the cascade's framebuffer and draws the shadow casters
     * into it with blending disabled.
     *
     * @return true if the cascade was rendered.
     */
    public static boolean renderCascade(int n) {
        // Returns false once shadows are disabled. A framebuffer with a stale resolution is
        // reallocated first.
        if (!ensureCascade(n)) return false;
        TextureSlot fbo = EventBus.slotFor(n);

        fbo.bind();

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS /* strict */);
        GLES20.glDisable(GLES20.GL_BLEND);

        ShadowPass.drawCasters();

        // Marking the cascade lets needsRender throttle cascades 2 and up from now on.
        cascadeRendered[n] = true;
        return true;
    }

    /** Binds the first texture of the cascade's framebuffer to the given unit. */
    public static void applyLayerFlag(int cascade, int arrayIndexFlag) {
        // Does nothing when the slot is missing or has no textures.
        TextureSlot slot = EventBus.slotFor(cascade);
        if (slot != null && slot.textures.size > 0) {
            ((GlyphImage) slot.textures.get(0)).bind(arrayIndexFlag);
        }
    }

    // -------------------------------------------------------------------------
    // Cascade accessors
    // -------------------------------------------------------------------------

    public static float[] getCascadeRadii() {
        return cascadeRadii;
    }

    public static Matrix4 cascadeMatrix(int cascade) {
        // No range check; valid indices are 0 to 3.
        return cascadeMatrices[cascade];
    }

    /** Scale multiplier of a cascade, 0 outside the valid range. */
    public static float cascadeScale(int cascade) {
        // Returns the raw entry, so cascade 3 yields 0, while updateCascades treats that as 1.
        if (cascade >= 0 && cascade < MAX_CASCADES) {
            return cascadeScales[cascade];
        }
        return 0f;
    }

    /** Pixel side length of the first cascade framebuffer, with {@link #cascadeResolution}
     * as the not-yet-allocated fallback. */
    public static int firstCascadeSize() {
        // A recorded size of 0 means not yet allocated.
        int size = EventBus.slotSizes.length > 0 ? EventBus.slotSizes[0] : 0;
        return size > 0 ? size : cascadeResolution(0);
    }

    /** Span of the current cascade preset, shrunk by 5%. */
    public static int cascadeSpan() {
        int idx = Math.max(0, Math.min(3, cascadeCount() - 1));
        // 8, 9, 10 and 11 give 8, 9, 10 and 10, since 9.5 rounds up and 10.45 rounds down.
        return Math.round(cascadeSpans[idx] * 0.95f);
    }

    // -------------------------------------------------------------------------
    // Framebuffers
    // -------------------------------------------------------------------------

    /** Configured resolution (2048 by default) reduced step by step per cascade, then scaled. */
    public static int cascadeResolution(int cascade) {
        int total = GameClient.shadowResolution > 0 ? GameClient.shadowResolution : 2048;
        int remaining = total;
        for (int i = 0; i < cascade; i++) {
            // With 2048 the cascades get 2048, 1536, 1024 and 768. With 4096 they get 4096, 3072,
            // 2048 and 1536. Each is then scaled by halfScale, with a floor of 256.
            int span = remaining >= 3072 ? 1024 : (remaining > 1024 ? 512 : 256);
            remaining -= span;
        }
        return Math.max(256, Math.round(remaining * ViewportState.halfScale));
    }

    public static int cascadeStep(int cascade) {
        return cascadeSizes[cascade];
    }

    /**
     * Cascades 0 and 1, and any cascade not rendered since allocation, refresh
     * every frame; the others only on every fourth frame and not while
     * {@code TerrainRenderer.needsRebuild()} holds.
     */
    public static boolean needsRender(int cascade) {
        if (cascade < 2) return true;
        if (!cascadeRendered[cascade]) return true;
        // Refreshes only when frameCount is a multiple of 4 and no rebuild is pending.
        return !(TerrainRenderer.needsRebuild() || (frameCount & 3) != 0);
    }

    /** Allocates the cascade's framebuffer when missing or sized for another resolution. */
    public static boolean ensureCascade(int cascade) {
        TextureSlot fbo = EventBus.slotFor(cascade);
        // A missing entry reads as size 0, which forces an allocation.
        int recordedSize = cascade >= 0 && cascade < EventBus.slotSizes.length
                ? EventBus.slotSizes[cascade] : 0;
        // Compares against the current resolution, so a change to shadowResolution or halfScale
        // reallocates.
        if (fbo != null && recordedSize == cascadeResolution(cascade)) return true;
        // This class only ever sets disabled to true, so one failure stops every later allocation.
        if (disabled || GameContext.context == null) return false;
        try {
            int size = cascadeResolution(cascade);
            // The slot is cleared before the build and again before the new framebuffer is stored.
            EventBus.clearSlot(cascade);
            // Single-channel half-float colour attachment (R16F, RED, HALF_FLOAT).
            TextureBuilder b = new TextureBuilder(size, size);
            b.attachments.add(new DepthFormat(GLES30.GL_R16F, GLES30.GL_RED, GLES30.GL_HALF_FLOAT));
            b.build();
            ManagedFramebuffer next = new ManagedFramebuffer(b, 0);
            GlyphImage texture = (GlyphImage) next.textures.get(0);
            texture.setFilter(1, 1);
            texture.update();
            if (cascade >= 0 && cascade < EventBus.slots.length) {
                EventBus.clearSlot(cascade);
                EventBus.slots[cascade] = next;
                EventBus.slotSizes[cascade] = size;
            } else {
                // No slot to hold the framebuffer, so free it.
                next.dispose();
            }
            cascadeRendered[cascade] = false;  // force re-render on new FBO
            return true;
        } catch (Throwable t) {
            // Any Throwable, including errors, turns shadows off for all cascades.
            disabled = true;
            System.err.println("[ShadowMap] depth FBO init failed (cascade " + cascade + ") — shadows disabled: " + t);
            return false;
        }
    }

    public static void releaseCascade(int cascade) {
        TextureSlot fbo = EventBus.slotFor(cascade);
        if (fbo != null) fbo.reset();
    }

    /** Restores the viewport saved by {@link #updateCascades()} if it has a positive size. */
    public static void readViewport() {
        // Reads by absolute index. When no viewport with a positive size was saved, nothing is
        // restored.
        viewportBuffer.position(0);
        int x = viewportBuffer.get(0);
        int y = viewportBuffer.get(1);
        int w = viewportBuffer.get(2);
        int h = viewportBuffer.get(3);
        if (w <= 0 || h <= 0) return;
        ViewportState.setViewport(x, y, w, h);
    }

    /** A point 6000 units from the terrain centre, opposite the transformed light vector. */
    public static void lightPosition(float[] out) {
        TerrainChunkAsync chunks = EventBus.layoutTables;
        boolean chunkActive = chunks.isActive(app.journal.GameClient.frameTick);
        // Only x and z are tile coordinates scaled by 128; y is used unscaled.
        float px = (chunkActive ? chunks.originX : TerrainData.defaultX) * 128.0f;
        float pz = (chunkActive ? chunks.originZ : TerrainData.defaultZ) * 128.0f;
        float py = chunkActive ? chunks.originY : TerrainData.defaultY;
        Vector3 sun = sunDirection;
        TerrainZones.applyLightTransform(sun);
        float dist = 6000f;
        out[0] = px - sun.x * dist;
        out[1] = py - sun.y * dist;
        out[2] = pz - sun.z * dist;
    }

    /** Negated light vector with its y and z components swapped. */
    public static void lightDirectionInto(float[] out) {
        Vector3 sun = sunDirection;
        TerrainZones.applyLightTransform(sun);
        float lx = sun.x;
        float ly = sun.y;
        float lz = sun.z;
        out[0] = -lx;
        // The output order is (-x, -z, -y).
        out[1] = -lz;
        out[2] = -ly;
    }

}
