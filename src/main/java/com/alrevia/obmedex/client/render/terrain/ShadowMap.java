/*
 * Builds and updates up to three depth-only shadow cascades for terrain, keeping all state in
 * static fields shared by every caller. updateCascades runs first: it sizes and reallocates the
 * depth targets held in TerrainAtlas slots, builds each usable cascade's light matrix around a
 * grid-snapped focus point, and saves the viewport. Per cascade, finishCascade binds and clears
 * the target, bindCascade records its depth attachment, and tryReuseCascade can report that the
 * previous depth image still holds. finishFrame then unbinds, restores the viewport and stamps
 * activeKey, so isActive holds only for that frame index.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.GameClient;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.LongArray;

import app.render.AtlasSlot;
import app.render2.Camera;
import app.render.FrameBufferBuilder;
import app.render.AttachmentSpec;
import app.math.Vector3;
import app.base.StringUtil;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Render logic for dynamic shadow map cascades.
 */
public abstract class ShadowMap {

    /**
     * Per-cascade multiplier for extent, radius and depth range; updateCascades treats a value
     * that is not positive, such as the trailing 0, as 1.
     */
    public static final float[] cascadeScales = new float[]{1.0F, 3.5F, 8.0F, 0.0F};
    public static final int[] textureUnits = new int[]{2, 3, 4, 5};
    /**
     * Indexed by configured cascade count minus one and scaled by 0.95 in computeResolution; the
     * result is multiplied by 128 for extent and radius.
     */
    public static final int[] cascadeBaseSizes = new int[]{8, 9, 10, 11};
    /**
     * Subtracted from 4 to give the cascade count: one or two configured cascades yield 2, three
     * or four yield 3.
     */
    public static final int[] cascadeDivisors = new int[]{2, 2, 1, 1};
    public static int activeCascades;
    public static int lastResolution;
    /**
     * Index of the cascade whose allocation threw, or -1; together with failedSize it stops
     * updateCascades from retrying a size that already failed.
     */
    public static int failedCascade = -1;
    public static int failedSize;
    /**
     * Frame index stamped by finishFrame; MIN_VALUE means no shadow pass has completed since the
     * last updateCascades or reset.
     */
    public static int activeKey = Integer.MIN_VALUE;
    /**
     * Holds the viewport saved by updateCascades; finishFrame reads back its first four ints.
     */
    public static final IntBuffer viewportBuffer = BufferUtils.newIntBuffer(16);
    public static final Matrix4[] lightMatrices = new Matrix4[4];
    public static final float[] cascadeRadii = new float[4];
    public static final Vector3 lightDirection = new Vector3();
    /**
     * Depth attachment recorded per cascade by bindCascade; null forces the cascade to render
     * again and blocks reuse.
     */
    public static final Texture[] cascadeFramebuffers = new Texture[4];
    /**
     * Texture whose compare sampler is currently enabled, so setCompareMode touches GL state
     * only on a change.
     */
    public static final Texture[] attachedTargets = new Texture[4];
    public static boolean fboBound;
    /**
     * Read once at class load from a JVM system property; it is false unless set, and false turns
     * off all depth reuse.
     */
    public static final boolean reuseNearDepth = Boolean.getBoolean("obmedex.reuseNearShadowDepth");
    /**
     * Incremented on each successful updateCascades; its low two bits pace far-cascade refreshes,
     * and it stamps cache validity.
     */
    public static int frameCount;
    /**
     * Only two caches exist, so reuse is limited to cascades 0 and 1.
     */
    public static final MeshContext[] cascadeCaches = new MeshContext[]{new MeshContext(), new MeshContext()};

    public static int getCascadeCount() {
        return activeCascades;
    }

    /**
     * Returns false, leaving shadows off, when no cascades are configured, there is no GL context,
     * or allocation failed now or earlier at the same size. True means matrices and targets are
     * ready.
     */
    public static boolean updateCascades() {
        // Cleared first so isActive reports false until finishFrame(true) runs for this frame.
        activeKey = Integer.MIN_VALUE;
        int cascadeCount = computeCascadeCount();
        if (cascadeCount != 0 && Gdx.gl != null) {
            int cascadeResolution = computeResolution();
            // A change in count or resolution drops every recorded depth attachment, so every
            // cascade renders afresh.
            if (activeCascades != cascadeCount || lastResolution != cascadeResolution) {
                Arrays.fill(cascadeFramebuffers, null);
            }

            lastResolution = cascadeResolution;
            // Frees cascades beyond the new count; for example, going to 2 releases cascades 2 and
            // 3.
            clearCascadesFrom(cascadeCount);
            int shadowSize = app.journal.GameClient.shadowMapSize;
            if (shadowSize <= 0) {
                shadowSize = 2048;
            }

            float smoothFactor = GlStateCache.batchDraws ? GlStateCache.defaultAlpha : 1.0F;
            int cascadeSize;
            // If an earlier failure would be retried at the same size, the whole update is skipped
            // instead of failing every frame; a settings change that alters the size allows
            // another attempt.
            if (failedCascade >= 0 && failedCascade < cascadeCount) {
                cascadeSize = computeCascadeSize(smoothFactor, failedCascade, shadowSize);
                if (failedSize == cascadeSize) {
                    return false;
                }
            }

            for (int i = 0; i < cascadeCount; i++) {
                cascadeSize = computeCascadeSize(smoothFactor, i, shadowSize);
                // Allocation is skipped when the slot exists and slotFlags records the same size.
                if (TerrainAtlas.atlasSlot(i) != null) {
                    int currentSize = i >= 0 && i < TerrainAtlas.slotFlags.length ? TerrainAtlas.slotFlags[i] : 0;
                    if (currentSize == cascadeSize) {
                        continue;
                    }
                }

                cascadeFramebuffers[i] = null;
                attachedTargets[i] = null;

                try {
                    TerrainAtlas.releaseAtlasSlot(i);

                    FrameBufferBuilder builder = new FrameBufferBuilder(cascadeSize, cascadeSize);
                    AttachmentSpec depthSpec = new AttachmentSpec(GLES30.GL_DEPTH_COMPONENT24, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_INT);
                    depthSpec.isDepth = true;
                    builder.colors.add(depthSpec);

                    GlFrameBuffer tempDepthFBO = new GlFrameBuffer(builder);
                    // An index outside atlasSlots has nowhere to be stored, so the new framebuffer
                    // is released at once.
                    if (i >= 0 && i < TerrainAtlas.atlasSlots.length) {
                        TerrainAtlas.releaseAtlasSlot(i);
                        TerrainAtlas.atlasSlots[i] = tempDepthFBO;
                        TerrainAtlas.slotFlags[i] = cascadeSize;
                    } else {
                        tempDepthFBO.release();
                    }

                    if (failedCascade == i) {
                        failedCascade = -1;
                    }
                } catch (RuntimeException e) {
                    // Any failure tears down every cascade and disables shadows; the index and
                    // size are kept for the check above.
                    failedCascade = i;
                    failedSize = cascadeSize;
                    System.err.println("[ShadowMap] depth FBO init failed (cascade " + i + ") — shadows disabled: " + e);
                    clearCascadesFrom(0);
                    activeCascades = 0;
                    return false;
                }
            }

            activeCascades = cascadeCount;
            frameCount++;

            TerrainChunkManager focus = TerrainAtlas.terrainPools;
            // The terrain manager's snapshot is used when valid for this frame. Otherwise the
            // local player's position is used, with worldY serving as Z. With no player, the scene
            // defaults scaled by 128 are used.
            boolean focusValid = focus.isFrameCurrent(GameClient.frameTick);
            int focusX = focusValid ? focus.playerWorldX : (app.journal.GameClient.localPlayer == null ? Integer.MIN_VALUE : app.journal.GameClient.localPlayer.worldX);
            int focusZ = focusValid ? focus.playerWorldY : (app.journal.GameClient.localPlayer == null ? Integer.MIN_VALUE : app.journal.GameClient.localPlayer.worldY);
            int focusY = focusValid
                    ? focus.playerBaseY
                    : app.journal.GameClient.localPlayer == null
                    ? Camera.cameraY
                    : app.journal.GameClient.localPlayer.baseY;
            float focusXF = focusX == Integer.MIN_VALUE ? Camera.focusTileX * 128.0F : (float) focusX;
            float focusZF = focusZ == Integer.MIN_VALUE ? Camera.focusTileZ * 128.0F : (float) focusZ;
            // Snap the focus point to the 128-unit tile grid.
            float lightX = -(int) (-focusXF / 128.0F) * 128.0F;
            // The cast truncates toward zero: 300 becomes 256 and -300 becomes -256.
            float lightZ = -(int) (-focusZF / 128.0F) * 128.0F;
            float lightY = -(int) (-(float) focusY / 128.0F) * 128.0F;
            Vector3 direction = lightDirection;
            TerrainLighting.applyLightTransform(direction);
            // The light travels along the negated direction. Its Y is clamped to [-1, 1] before
            // asin, so the pitch is never NaN.
            float dx = -direction.x;
            float dy = -direction.y;
            float dz = -direction.z;
            float clampedY = dy < -1.0F ? -1.0F : (dy > 1.0F ? 1.0F : dy);
            float pitch = (float) Math.toDegrees(Math.asin(clampedY));
            // dx 0 with dz positive gives yaw 0; dx positive with dz 0 gives 90.
            float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));
            // At resolution 8 the extent is 128 × 9.5 = 1216, so cascade 0 at scale 1 gets a half
            // extent of 1.216 after the 0.001 factor.
            float cascadeExtent = 128.0F * ((float) cascadeResolution + 1.5F);

            for (int i = 0; i < cascadeCount; i++) {
                // Skipped cascades keep their previous matrix and radius, matching the depth image
                // they keep.
                if (isCascadeUsable(i)) {
                    float scale = cascadeScales[i];
                    if (!(scale > 0.0F)) {
                        scale = 1.0F;
                    }

                    float halfExtent = cascadeExtent * scale * 0.001F;
                    float depthRange = 2.5F;
                    // The depth range is the scale clamped to [2.5, 32]: scale 1 gives 2.5, 3.5
                    // gives 3.5 and 8 gives 8.
                    if (!(scale < 2.5F)) {
                        depthRange = 32.0F;
                        if (!(scale > 32.0F)) {
                            depthRange = scale;
                        }
                    }

                    Matrix4 matrix4 = lightMatrices[i];
                    matrix4.setToOrtho(-halfExtent, halfExtent, -halfExtent, halfExtent, -depthRange, depthRange + 0.3F);
                    Vector3 axis = Vector3.UNIT_X;
                    // Rotations are skipped at exactly zero angle; the degrees are converted back
                    // to radians through a quaternion.
                    if (pitch != 0.0F) {
                        Quaternion rotation = new Quaternion();
                        rotation.setFromAxisRad(axis.x, axis.y, axis.z, pitch * MathUtils.degreesToRadians);
                        matrix4.rotate(rotation);
                    }

                    axis = Vector3.UNIT_Y;
                    if (yaw != 0.0F) {
                        Quaternion rotation = new Quaternion();
                        rotation.setFromAxisRad(axis.x, axis.y, axis.z, yaw * MathUtils.degreesToRadians);
                        matrix4.rotate(rotation);
                    }

                    // Scales by 0.001, the same factor applied to halfExtent, then offsets by the
                    // negated snapped focus.
                    matrix4.scale(0.001F, 0.001F, 0.001F);
                    matrix4.translate(-lightX, -lightY, -lightZ);
                    // A world-space radius without the 0.001 factor: scale 1 at resolution 8 gives
                    // 1024.
                    cascadeRadii[i] = scale * (float) cascadeResolution * 128.0F;
                }
            }

            ((Buffer) viewportBuffer).clear();
            // Saves the current viewport for finishFrame, then sets depth clearing to 1.0 ahead of
            // the cascade passes.
            GlStateCache.writeViewport(viewportBuffer);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glClearDepthf(1.0F);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unbinds any texture on the cascade's unit so it is not sampled while drawn into, then binds
     * the slot, clears depth and enables depth testing with blending off. It sets fboBound so
     * finishFrame unbinds later. It also forgets the recorded attachment until bindCascade sets it
     * again. The slot must exist.
     */
    public static void finishCascade(int index) {
        AtlasSlot slot = TerrainAtlas.atlasSlot(index);
        cascadeFramebuffers[index] = null;
        GLES20.glActiveTexture(textureUnits[index] + GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        fboBound = true;
        slot.bind();
        slot.setViewport();
        GLES20.glDepthMask(true);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GridMath.reset();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Binds the layer and switches the depth sampler into or out of compare mode. The (stored ==
     * attachment) != enabled test skips work when the state already matches, so enabling twice
     * configures once.
     */
    public static void setCompareMode(int cascadeIndex, int layer, boolean enabled) {
        AtlasSlot slot = TerrainAtlas.atlasSlot(cascadeIndex);
        Texture depthAttachment = (Texture) slot.attachments.first();
        depthAttachment.bind(layer);
        if (attachedTargets[cascadeIndex] == depthAttachment != enabled) {
            Texture.TextureFilter filter = enabled ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest;
            depthAttachment.setFilter(filter, filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_COMPARE_MODE, enabled ? GLES30.GL_COMPARE_REF_TO_TEXTURE : GLES20.GL_NONE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_COMPARE_FUNC, GLES20.GL_LEQUAL);
            attachedTargets[cascadeIndex] = enabled ? depthAttachment : null;
        }
    }

    public static int computeCascadeCount() {
        // For example, 4 configured gives index 3 and 4 - 1 = 3 cascades, while 1 configured gives
        // 4 - 2 = 2.
        return getConfiguredCascades() <= 0
                ? 0
                : 4 - cascadeDivisors[Math.max(0, Math.min(3, getConfiguredCascades() - 1))];
    }

    public static int computeResolution() {
        // Base sizes 8, 9, 10 and 11 give 8, 9, 10 (9.5 rounds up) and 10; with 0 configured the
        // index clamps to 0.
        return Math.round(cascadeBaseSizes[Math.max(0, Math.min(3, getConfiguredCascades() - 1))] * 0.95F);
    }

    public static float getCascadeScale(int index) {
        // Out-of-range indices return 0.
        return index >= 0 && index < 4 ? cascadeScales[index] : 0.0F;
    }

    public static void getLightDirection(float[] out) {
        // Reads elements 2, 6 and 10 of cascade 0's matrix, negates and normalizes them. This
        // overwrites the shared lightDirection that updateCascades and getLightPosition also use.
        float[] values = lightMatrices[0].val;
        lightDirection.setValues(-values[2], -values[6], -values[10]);
        lightDirection.nor();
        out[0] = lightDirection.x;
        out[1] = lightDirection.y;
        out[2] = lightDirection.z;
    }

    public static void getLightPosition(float[] out) {
        // Unlike updateCascades, this uses focusX/Z scaled by 128, with height unscaled. It places
        // the light 6000 units back along the transformed direction.
        TerrainChunkManager focus = TerrainAtlas.terrainPools;
        boolean focusValid = focus.isFrameCurrent(GameClient.frameTick);
        float focusXF = (focusValid ? focus.focusTileX : Camera.focusTileX) * 128.0F;
        float focusZF = (focusValid ? focus.focusTileZ : Camera.focusTileZ) * 128.0F;
        float focusYF = focusValid ? focus.playerBaseY : Camera.cameraY;
        Vector3 direction = lightDirection;
        TerrainLighting.applyLightTransform(direction);
        out[0] = focusXF - direction.x * 6000.0F;
        out[1] = focusYF - direction.y * 6000.0F;
        out[2] = focusZF - direction.z * 6000.0F;
    }

    public static Matrix4 getLightMatrix(int index) {
        return lightMatrices[index];
    }

    public static float[] getCascadeRadii() {
        return cascadeRadii;
    }

    public static boolean isCascadeUsable(int index) {
        if (index < 2) {
            return true;
        } else {
            // Far cascades that already hold a depth texture are skipped on most frames.
            Texture depth = cascadeFramebuffers[index];
            // With a texture held, frameCount 8 renders the cascade while 9, 10 and 11 skip it; a
            // pending rebuild skips it on every frame.
            return !(depth != null && depth.getTextureObjectHandle() != 0 && (TerrainRenderer.needsRebuild() || (frameCount & 3) != 0));
        }
    }

    public static int getPrimaryTextureHandle() {
        AtlasSlot slot = TerrainAtlas.atlasSlot(0);
        return slot != null ? ((Texture) slot.attachments.first()).getTextureObjectHandle() : 0;
    }

    public static int getTextureUnit(int index) {
        return textureUnits[index];
    }

    /**
     * Each earlier cascade shrinks the base: by 1024 from at least 3072, by 512 above 1024, else
     * by 256. From 2048, cascade 1 gets 1536 and cascade 2 gets 1024 before scaling. The result is
     * never below 256.
     */
    public static int computeCascadeSize(float scale, int cascadeIndex, int baseSize) {
        for (int i = 0; i < cascadeIndex; i++) {
            baseSize -= baseSize >= 3072 ? 1024 : (baseSize > 1024 ? 512 : 256);
        }

        return Math.max(256, Math.round(baseSize * scale));
    }

    public static void finishFrame(boolean terrainRendered) {
        // Undoes the framebuffer binding left by finishCascade.
        if (fboBound) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            fboBound = false;
        }

        ((Buffer) viewportBuffer).position(0);
        int viewportX = viewportBuffer.get(0);
        int viewportY = viewportBuffer.get(1);
        int viewportW = viewportBuffer.get(2);
        int viewportH = viewportBuffer.get(3);
        // A zero or negative width or height means no usable viewport was saved, so the current
        // one is left alone.
        if (viewportW > 0 && viewportH > 0) {
            GlStateCache.setViewport(viewportX, viewportY, viewportW, viewportH);
        }

        if (terrainRendered) {
            activeKey = GameClient.frameTick;
        }
    }

    public static boolean isActive() {
        // True only after finishFrame(true) within the same frame index.
        return activeCascades > 0 && activeKey == GameClient.frameTick;
    }

    public static int getConfiguredCascades() {
        return Math.max(0, Math.min(4, app.journal.GameClient.shadowCascades));
    }

    public static void clearCascadesFrom(int firstCascade) {
        // Drops recorded attachments and compare state, empties the reuse caches that exist (0 and
        // 1), and releases atlas slots up to index 3.
        for (int i = firstCascade; i < 4; i++) {
            cascadeFramebuffers[i] = null;
            attachedTargets[i] = null;
            if (i < cascadeCaches.length) {
                MeshContext cache = cascadeCaches[i];
                ((LongArray) cache.model).size = 0;
                cache.secondarySlots = null;
                cache.useSecondary = false;
            }

            TerrainAtlas.releaseAtlasSlot(i);
        }
    }

    public static void reset() {
        // Does nothing when nothing is active or failed; otherwise it also forgets the failure, so
        // the next update retries allocation.
        if (activeCascades != 0 || failedCascade >= 0) {
            activeKey = Integer.MIN_VALUE;
            activeCascades = 0;
            failedCascade = -1;
            clearCascadesFrom(0);
        }
    }

    public static void bindCascade(int cascadeIndex, boolean forceRender) {
        // The cache becomes reusable only when forced, a shader is cached, and tryReuseCascade
        // stamped it during the current frameCount.
        if (reuseNearDepth && cascadeIndex < cascadeCaches.length) {
            MeshContext cache = cascadeCaches[cascadeIndex];
            cache.useSecondary = forceRender
                    && (GameRenderShader) cache.secondarySlots != null
                    && cache.cursor == frameCount;
        }

        if (forceRender) {
            AtlasSlot slot = TerrainAtlas.atlasSlot(cascadeIndex);
            Texture depth = (Texture) slot.attachments.first();
            cascadeFramebuffers[cascadeIndex] = depth;
        }
    }

    /**
     * Returns true only when the previous depth image can stand in for a new render. That needs
     * reuse enabled, cascade 0 or 1, a ready shader, no pending rebuild, and an empty layer list
     * for the baked frame. It also needs an unchanged shader, attachment, light matrix and chunk
     * list. Every false path either clears the cache or restamps it.
     */
    public static boolean tryReuseCascade(int cascadeIndex, GameRenderShader shader) {
        if (!reuseNearDepth || cascadeIndex >= cascadeCaches.length) {
            return false;
        } else {
            MeshContext cache = cascadeCaches[cascadeIndex];
            if (shader != null && shader.isReady() && !TerrainRenderer.needsRebuild()) {
                boolean emptyLayers;
                // The bake serial and layer list are read together under textureLock.
                synchronized (TerrainAtlas.textureLock) {
                    emptyLayers = TerrainRenderer.renderedFrameId == TerrainRenderer.bakeSerial
                            && (TerrainAtlas.layerLists[cascadeIndex] == null || TerrainAtlas.layerLists[cascadeIndex].isEmpty());
                }

                if (!emptyLayers) {
                    ((LongArray) cache.model).size = 0;
                    cache.secondarySlots = null;
                    cache.useSecondary = false;
                    return false;
                } else {
                    Matrix4 mat = lightMatrices[cascadeIndex];
                    Texture depth = cascadeFramebuffers[cascadeIndex];
                    boolean active = depth != null
                            && depth.getTextureObjectHandle() != 0
                            && depth == TerrainAtlas.atlasSlot(cascadeIndex).attachments.first();
                    // Compares the light matrix element by element with the copy saved on the last
                    // miss.
                    boolean lightValid = Arrays.equals(mat.val, ((Matrix4) cache.matrix).val);
                    TerrainChunkManager pools = TerrainAtlas.terrainPools;
                    LongArray pairs = (LongArray) cache.model;
                    int count = 0;
                    boolean layerMatch = true;

                    // Record (version, packed grid offset) pairs of all drawable chunks and note any change.
                    if (!pools.visible.isEmpty()) {
                        for (TerrainChunkRequest chunk : (ArrayList<TerrainChunkRequest>) pools.visible) {
                            TerrainRenderState2 state = (TerrainRenderState2) pools.chunkStates.get(chunk.key);
                            // Only chunks that matchesChunk accepts and that hold vertex or float
                            // data count. layerMatch stays true only if every pair is unchanged
                            // and in the same order.
                            if (TerrainChunkManager.overlapsChunk(state, chunk)
                                    && ((state.vertexBuffer != null && state.vertexCount > 0)
                                    || (state.floatBuffer != null && state.floatCount > 0))) {
                                // The Z offset goes in the high 32 bits and the X offset, masked,
                                // in the low half; offsets 3 and -1 give 0x00000003FFFFFFFF.
                                long slotId = ((long) (state.gridZ - pools.originZ) << 32)
                                        | ((long) state.gridX - (long) pools.originX & 4294967295L);
                                // Existing slots are compared and overwritten in place; appending
                                // means the list grew, so the match fails.
                                if (count < pairs.size) {
                                    layerMatch &= pairs.get(count) == state.version
                                            && pairs.get(count + 1) == slotId;
                                    pairs.set(count, state.version);
                                    pairs.set(count + 1, slotId);
                                } else {
                                    long ver = state.version;
                                    long[] arr = pairs.items;
                                    // Grows to 1.75 times the size, at least 8, when fewer than
                                    // two free slots remain; size 8 in an 8-long array grows to
                                    // 14.
                                    if (pairs.size + 1 >= arr.length) {
                                        int newCap = Math.max(8, (int) ((float) pairs.size * 1.75F));
                                        arr = new long[newCap];
                                        System.arraycopy(pairs.items, 0, arr, 0, Math.min(pairs.size, newCap));
                                        pairs.items = arr;
                                    }

                                    arr[pairs.size] = ver;
                                    arr[pairs.size + 1] = slotId;
                                    pairs.size += 2;
                                    layerMatch = false;
                                }

                                count += 2;
                            }
                        }
                    }

                    // A list that shrank also fails the match; its excess tail is then trimmed.
                    layerMatch &= pairs.size == count;
                    if (count < 0) {
                        throw new IllegalArgumentException(StringUtil.concat("newSize must be >= 0: ", count));
                    }
                    if (pairs.size > count) {
                        pairs.size = count;
                    }
                    // A hit also needs bindCascade to have marked the cache reusable after the
                    // previous miss.
                    if (cache.useSecondary && (GameRenderShader) cache.secondarySlots == shader && active && lightValid && layerMatch) {
                        return true;
                    } else {
                        // A miss stores the shader, a copy of the matrix and frameCount, so a
                        // later bindCascade and call can succeed.
                        cache.secondarySlots = shader;
                        Matrix4 saved = (Matrix4) cache.matrix;
                        System.arraycopy(mat.val, 0, saved.val, 0, saved.val.length);
                        cache.cursor = frameCount;
                        cache.useSecondary = false;
                        return false;
                    }
                }
            } else {
                ((LongArray) cache.model).size = 0;
                cache.secondarySlots = null;
                cache.useSecondary = false;
                return false;
            }
        }
    }

    static {
        for (int i = 0; i < lightMatrices.length; i++) {
            // Each matrix is created once and then mutated in place by updateCascades.
            lightMatrices[i] = new Matrix4();
        }
    }
}
