package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Reflection, refraction, and depth framebuffers for the water pipeline.
 *
 * <p>Reflection FBO: receives the scene rendered from a camera mirrored through
 * the water plane.</p>
 *
 * <p>Refraction FBO: receives the scene rendered with the regular projection,
 * showing what lies under the water surface.</p>
 *
 * <p>Depth FBO: receives the depth-mode scene pass, sampled with nearest filtering.</p>
 */
public final class WaterFbo {

    private FrameBuffer reflectionFbo;
    private FrameBuffer refractionFbo;
    private FrameBuffer depthFbo;
    private boolean initFailed;
    /** Last GL viewport prior to FBO binds — restored around FBO passes. */
    private final IntBuffer savedViewport = BufferUtils.newIntBuffer(16);
    /** Framebuffer edge dimension in pixels. */
    private int builtEdge;

    /**
     * Pick the FBO edge size for a given water quality setting:
     * quality * 256, clamped to 512..2048, then scaled by texture quality.
     */
    private static int edgeFor(int waterQuality) {
        // Quality 0 or below is treated as 1. Examples: 1 gives 256, raised to 512; 3 gives 768; 9
        // gives 2304, capped at 2048.
        int q = Math.max(1, waterQuality);
        int edge = q * 256;
        edge = Math.max(512, Math.min(2048, edge));
        // sceneFboScale is clamped to [0.25, 1.0] when scene scaling is on.
        float scale = textureQualityScale();
        // Scaling is applied after the clamp, so the final edge can fall below 512. For example,
        // quality 3 at scale 0.5 gives 768 * 0.5 = 384.
        return Math.max(1, Math.round(edge * scale));
    }

    /** Resolve the active texture quality scale factor [0.25, 1.0]. */
    private static float textureQualityScale() {
        if (!GraphicsDisplay.glSceneScale) {
            return 1f;
        }
        return Math.max(0.25f, Math.min(1f,
            GraphicsDisplay.sceneFboScale));
    }

    /**
     * Ensure FBOs exist for the given water quality. Reallocates if the edge
     * size changed. Returns true if FBOs are available for rendering.
     */
    public boolean ensure(int waterQuality) {
        // The edge is recomputed on every call, so a change to the scene scale reallocates the
        // FBOs just as a quality change does.
        int edge = edgeFor(waterQuality);
        // Already the right size — no op.
        if (reflectionFbo != null && refractionFbo != null && depthFbo != null && builtEdge == edge) return true;
        // Permanently failed / GL30 unavailable — skip quietly.
        if (initFailed || Gdx.gl30 == null) return false;

        // initFailed is never cleared, not even by dispose(). After one failure this instance
        // returns false on every later call.
        try {
            // The old FBOs are freed before the new ones are allocated. The catch frees any that
            // were already made in a failed attempt.
            disposeFbos();
            // The true argument adds a depth attachment so the scene passes can depth test inside
            // the FBO.
            reflectionFbo = new FrameBuffer(Pixmap.Format.RGBA8888, edge, edge, true);
            reflectionFbo.getColorBufferTexture().setFilter(
                    Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // Sampling coordinates pushed past the border take edge texels instead of wrapping to
            // the opposite side.
            reflectionFbo.getColorBufferTexture().setWrap(
                    Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            refractionFbo = new FrameBuffer(Pixmap.Format.RGBA8888, edge, edge, true);
            refractionFbo.getColorBufferTexture().setFilter(
                    Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            refractionFbo.getColorBufferTexture().setWrap(
                    Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // Depth FBO: colour texture sampled with nearest filtering.
            depthFbo = new FrameBuffer(Pixmap.Format.RGBA8888, edge, edge, true);
            // Nearest filtering returns a single texel's value rather than a blend of neighbours.
            depthFbo.getColorBufferTexture().setFilter(
                    Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            depthFbo.getColorBufferTexture().setWrap(
                    Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // builtEdge is set only after all three FBOs exist, and the fast path above compares
            // against it.
            builtEdge = edge;
            System.out.println("[WaterFbo] allocated edge=" + edge + " quality=" + waterQuality
                    + " scale=" + textureQualityScale());
            return true;
        } catch (Throwable t) {
            initFailed = true;
            System.err.println("[WaterFbo] reflection/refraction FBO init failed — water reflections disabled "
                    + "(EMPS downgrades quality to 1 here): " + t);
            disposeFbos();
            return false;
        }
    }

    public boolean isReady() {
        return reflectionFbo != null && refractionFbo != null && depthFbo != null;
    }

    /** Edge size of the FBOs in pixels. */
    public int edge() {
        return builtEdge;
    }

    /** Call before any FBO pass to save the current GL viewport. */
    public void begin() {
        ((Buffer) savedViewport).clear();
        // GL_VIEWPORT writes four ints (x, y, w, h). The clear() above resets the position so the
        // write starts at index 0.
        Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, savedViewport);
    }

    /** Bind the reflection FBO for color rendering. */
    public void beginReflection() {
        if (reflectionFbo == null) return;
        reflectionFbo.begin();
        // The viewport covers the whole square FBO whatever the screen size. end() puts the saved
        // one back.
        Gdx.gl.glViewport(0, 0, builtEdge, builtEdge);
        // Colour and depth are cleared to zero so nothing from the previous frame shows through.
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    /** End the reflection FBO. */
    public void endReflection() {
        if (reflectionFbo != null) reflectionFbo.end();
    }

    /** Bind the refraction FBO for color rendering. */
    public void beginRefraction() {
        if (refractionFbo == null) return;
        refractionFbo.begin();
        Gdx.gl.glViewport(0, 0, builtEdge, builtEdge);
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    /** End the refraction FBO. */
    public void endRefraction() {
        if (refractionFbo != null) refractionFbo.end();
    }

    /** Bind the depth FBO with blending disabled. */
    public void beginDepth() {
        if (depthFbo == null) return;
        depthFbo.begin();
        // With blending off, the depth-mode output is written as-is instead of being mixed with
        // the cleared contents.
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glViewport(0, 0, builtEdge, builtEdge);
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    /** End the depth FBO and re-enable blending. */
    public void endDepth() {
        if (depthFbo != null) {
            // Blending is re-enabled unconditionally, whatever it was before beginDepth().
            Gdx.gl.glEnable(GL20.GL_BLEND);
            depthFbo.end();
        }
    }

    /** Restore the viewport that was active before all FBO binds. */
    public void end() {
        ((Buffer) savedViewport).position(0);
        // Absolute gets ignore the buffer position.
        int x = savedViewport.get(0), y = savedViewport.get(1);
        int w = savedViewport.get(2), h = savedViewport.get(3);
        // A freshly allocated direct buffer is zero-filled, so if begin() was never called w and h
        // are 0 and the viewport is left alone.
        if (w > 0 && h > 0) {
            Gdx.gl.glViewport(x, y, w, h);
        }
    }

    /**
     * Bind all three FBO color attachments to fixed sampler units:
     * reflection → 6, depth → 7, refraction → 8.
     */
    public void bindSamplers() {
        if (reflectionFbo == null || refractionFbo == null || depthFbo == null) return;
        // These unit numbers must match the units the water shader samples. Note the order: depth
        // is on 7, between reflection and refraction.
        reflectionFbo.getColorBufferTexture().bind(6);
        depthFbo.getColorBufferTexture().bind(7);
        refractionFbo.getColorBufferTexture().bind(8);
    }

    private void disposeFbos() {
        if (reflectionFbo != null) {
            reflectionFbo.dispose();
            reflectionFbo = null;
        }
        if (refractionFbo != null) {
            refractionFbo.dispose();
            refractionFbo = null;
        }
        if (depthFbo != null) {
            depthFbo.dispose();
            depthFbo = null;
        }
    }

    public void dispose() {
        disposeFbos();
        // Resetting builtEdge makes edge() report 0 until the next successful ensure().
        builtEdge = 0;
    }
}
