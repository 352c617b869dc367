package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import engine.GameContext;

import com.badlogic.gdx.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Locale;

/**
 * Tracks the last GL viewport and probes GPU size limits.
 */
public abstract class ViewportState {

    public static final int[] viewportBounds = {0, 0, 0, 0};

    public static boolean viewportSet;

    public static boolean targetBound;

    public static boolean clipEnabled = true;

    public static float halfScale = 0.5F;

    // Texture size from the first successful probe. 0 = not yet probed.
    public static int cachedMaxSize;

    private static final int FALLBACK_MAX_TEXTURE_SIZE = 8192;

    /**
     * Last result of {@link #maxTextureSize()}: half the smaller probed limit, capped at 4096.
     */
    public static volatile int maxTextureSize;

    public static boolean dirty;

    /**
     * Returns true if the renderer name mentions Intel.
     */
    public static boolean isIntel(String rendererName) {
        return rendererName != null && rendererName.toLowerCase(Locale.ROOT).contains("intel");
    }

    /**
     * Copies the viewport last set by {@link #setViewport} into the holder.
     */
    public static void getViewport(IntBuffer holder) {
        // Fails fast when no viewport has been recorded, so callers never read the all-zero
        // initial bounds. Uses absolute puts: the holder needs room for 4 ints and its position is
        // left unchanged.
        if (!viewportSet) {
            throw new IllegalStateException("GL viewport owner has not begun a frame or target");
        }
        for (int i = 0; i < 4; i++) {
            holder.put(i, viewportBounds[i]);
        }
    }

    /**
     * Returns 1 only when a is non-null and neither name mentions Intel. A null b counts as
     * non-Intel.
     */
    public static int isNonIntelPair(String a, String b) {
        return (a != null && !ViewportState.isIntel(a) && !ViewportState.isIntel(b)) ? 1 : 0;
    }

    /**
     * Probes the texture limit first and then the renderbuffer limit, reusing one buffer. Example:
     * limits 16384 and 8192 give min 8192 / 2 = 4096. Limits 4096 and 16384 give 2048. With no GL
     * context both limits stay at the fallback, giving 4096.
     */
    public static int maxTextureSize() {
        int max = cachedMaxSize > 0 ? cachedMaxSize : FALLBACK_MAX_TEXTURE_SIZE;
        int textureSize = max;
        int renderbufferSize = max;
        IntBuffer buf = null;
        try {
            if (GameContext.gl != null) {
                buf = BufferUtils.c(1);
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buf);
                textureSize = Math.max(0, buf.get(0));
            }
        } catch (final Throwable t) {
            // Probe unavailable: both limits keep the fallback.
            buf = null;
        }
        // The second probe runs only if the first one allocated the buffer without throwing.
        if (buf != null) {
            try {
                ((Buffer) buf).clear();
                GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, buf);
                renderbufferSize = Math.max(0, buf.get(0));
                // Only the first positive texture limit is cached, and only once the renderbuffer
                // probe has also succeeded.
                if (cachedMaxSize <= 0 && textureSize > 0) {
                    cachedMaxSize = textureSize;
                }
            } catch (final Throwable t) {
                // The renderbuffer limit keeps the fallback.
            }
        }
        maxTextureSize = Math.max(0, Math.min(4096, Math.min(textureSize <= 0 ? FALLBACK_MAX_TEXTURE_SIZE : textureSize, renderbufferSize > 0 ? renderbufferSize : FALLBACK_MAX_TEXTURE_SIZE) / 2));
        return maxTextureSize;
    }

    /**
     * getViewport reads these recorded bounds, not GL state, so viewport changes made outside this
     * method are not seen.
     */
    public static void setViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
        viewportBounds[0] = x;
        viewportBounds[1] = y;
        viewportBounds[2] = width;
        viewportBounds[3] = height;
        viewportSet = true;
    }
}
