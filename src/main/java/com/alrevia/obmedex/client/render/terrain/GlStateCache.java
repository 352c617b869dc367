/*
 * Caches GL viewport and capability state in static fields shared by the whole renderer.
 * setViewport forwards to GLES20 and records the rectangle, and writeViewport copies that
 * rectangle out only after setViewport has marked it valid. computeTextureSizeLimit and resolveDeviceProfile
 * query the current GL context and publish their results in textureSizeLimit, cachedTextureLimit
 * and capsSummary. They must therefore run on a thread with that context current. capFrameRate and
 * vendorScore are pure helpers over their arguments and SeasonHelper.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import app.runtime2.SeasonHelper;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class GlStateCache {
    /** Draws the loading screen in place of the frame before the world is shown (OBMEDEX_LOADGL_FORCE: always); off unless turned on. */
    public static boolean loadGlFallback;
    public static final String rendererName = "unknown";
    /**
     * Last result of computeTextureSizeLimit; volatile so other threads see the newest published
     * value.
     */
    public static volatile int textureSizeLimit = 0;
    public static boolean debugMode = false;
    public static boolean batchDraws = true;
    public static boolean viewportDirty;
    public static float defaultAlpha = 0.5f;
    public static boolean capsProbed;
    /**
     * First positive maximum texture size read from GL; zero means not yet known, and
     * computeTextureSizeLimit then starts from 8192.
     */
    public static int cachedTextureLimit = 0;
    /**
     * Holds x, y, width and height as last passed to setViewport.
     */
    public static final int[] viewportRect = new int[4];
    public static boolean cullBackFaces = true;
    public static final GlStateCache INSTANCE = new GlStateCache();
    public static final float EPSILON = 0.001f;
    /**
     * Replaced wholesale by resolveDeviceProfile with two caption lines; starts empty.
     */
    public static List capsSummary = Collections.emptyList();

    public GlStateCache() {
    }

    public static boolean isIntelGpu() {
        return GlStateCache.rendererName != null && GlStateCache.rendererName.toLowerCase().contains("intel");
    }

    public static boolean isIntelRenderer(String renders) {
        // Lowercasing with Locale.ROOT keeps the match independent of the device locale.
        return renders != null && renders.toLowerCase(Locale.ROOT).contains("intel");
    }

    /**
     * Forgets what was cached about the previous GL context, the recorded viewport and the probed
     * limits, so each is read again from the new one.
     */
    public static void applyDefaults() {
        Arrays.fill(viewportRect, 0);
        viewportDirty = false;
        capsProbed = false;
        cachedTextureLimit = 0;
        textureSizeLimit = 0;
    }

    public static void setViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
        viewportRect[0] = x;
        viewportRect[1] = y;
        viewportRect[2] = width;
        viewportRect[3] = height;
        // Marks the rectangle as valid for writeViewport.
        viewportDirty = true;
    }

    public static void writeViewport(IntBuffer dst) {
        if (!viewportDirty) {
            throw new IllegalStateException(
                    "GL viewport owner has not begun a frame or target");
        }
        // Absolute puts leave dst's position unchanged; dst needs room for at least four ints.
        for (int i = 0; i < viewportRect.length; ++i) {
            dst.put(i, viewportRect[i]);
        }
    }

    public static int capFrameRate(int requested, boolean vsyncRequested) {
        // Non-positive requests mean 60 and others are capped at 1000. Without vsync the cap drops
        // further, to 30 when SeasonHelper.isReady() is true and 60 otherwise, so 144 without
        // vsync yields 30 or 60.
        int cap = requested > 0 ? Math.min(requested, 1000) : 60;
        if (!vsyncRequested) {
            cap = Math.min(cap, SeasonHelper.isReady() ? 30 : 60);
        }
        return cap;
    }

    public static int vendorScore(String glVendor, String glRenderer) {
        // Scores 1 only for a non-null vendor where neither the vendor nor the renderer string
        // mentions intel; a null renderer counts as not intel.
        return glVendor != null && !GlStateCache.isIntelRenderer(glVendor)
                && !GlStateCache.isIntelRenderer(glRenderer) ? 1 : 0;
    }

    public static int computeTextureSizeLimit() {
        int cached = cachedTextureLimit > 0 ? cachedTextureLimit : 8192;
        int maxLimit = cached;
        int minLimit = cached;
        IntBuffer pack = null;
        try {
            if (Gdx.gl != null) {
                IntBuffer query = BufferUtils.newIntBuffer(1);
                // GL_MAX_TEXTURE_SIZE
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, query);
                maxLimit = Math.max(0, query.get(0));
                // Only a successful first query hands the buffer on, so the second query runs only
                // when the first one worked.
                pack = query;
            }
        }
        catch (Throwable throwable) {
            // no usable GL context; fall back to the cached limit
        }
        if (pack != null) {
            try {
                ((Buffer) pack).clear();
                // GL_MAX_RENDERBUFFER_SIZE
                GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, pack);
                minLimit = Math.max(0, pack.get(0));
                // Caches the first positive texture size, and only after both queries have
                // succeeded.
                if (cachedTextureLimit <= 0 && maxLimit > 0) {
                    cachedTextureLimit = maxLimit;
                }
            }
            catch (Throwable throwable) {
                // keep whatever was read before the failure
            }
        }
        // Non-positive readings fall back to 8192, and the smaller of the two is halved and capped
        // at 4096. For example, 16384 and 8192 give 4096, and 4096 and 4096 give 2048. With no
        // context and nothing cached, both stay 8192 and the result is 4096.
        return GlStateCache.textureSizeLimit = Math.max(0, Math.min(4096, Math.min(maxLimit > 0 ? maxLimit : 8192, minLimit > 0 ? minLimit : 8192) / 2));
    }

    public static void resolveDeviceProfile() {
        // Needs a current GL context; one buffer is reused, and each result is read with an
        // absolute get before the next query overwrites it.
        IntBuffer buf = BufferUtils.newIntBuffer(1);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buf);
        int maxTextureSize = buf.get(0);
        GLES20.glGetIntegerv(GLES30.GL_MAX_ARRAY_TEXTURE_LAYERS, buf);
        int maxLayers = buf.get(0);
        GLES20.glGetIntegerv(GLES30.GL_MAX_SAMPLES, buf);
        int maxSamples = buf.get(0);
        boolean androidRelease = SeasonHelper.isReady();
        // uniform vectors on one path, uniform components (four per vector) on the other
        GLES20.glGetIntegerv(androidRelease ? GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS : GLES30.GL_MAX_VERTEX_UNIFORM_COMPONENTS, buf);
        int uniformVectors = buf.get(0);
        // On the path where SeasonHelper.isReady() is false, the reading is divided by four, e.g.
        // 1024 becomes 256.
        if (!androidRelease) {
            uniformVectors /= 4;
        }
        // Stays 1.0 when neither anisotropic extension is advertised.
        float anisotropy = 1.0f;
        if (Gdx.graphics.supportsExtension("GL_EXT_texture_filter_anisotropic") || Gdx.graphics.supportsExtension("GL_ARB_texture_filter_anisotropic")) {
            FloatBuffer fb = BufferUtils.newFloatBuffer(1);
            GLES20.glGetFloatv(GL20.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, fb);
            anisotropy = fb.get(0);
        }
        GlStateCache.capsSummary = Arrays.asList("Caps: texture " + maxTextureSize + " | layers " + maxLayers, String.format(Locale.ROOT, "MSAA %d/%d | aniso %.1fx | uniforms %d", Gdx.graphics.getBufferFormat().samples, maxSamples, Float.valueOf(anisotropy), uniformVectors));
    }
}
