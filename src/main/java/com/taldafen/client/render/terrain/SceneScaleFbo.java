package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.model.Client;
import com.taldafen.client.render.postprocess.PostProcessShader;
import com.taldafen.client.view.opengl.GraphicsDisplay;

/**
 * Optional off-screen pass for the scene: renders at back-buffer size × {@code scale} into an FBO,
 * then composites to the real back buffer with {@link PostProcessShader} (scene texture on unit 12).
 */
public final class SceneScaleFbo {
    private FrameBuffer fbo;
    private int builtW = -1;
    private int builtH = -1;
    private Mesh quad;
    private boolean initFailed;
    private boolean bound;
    private final PostProcessShader postShader = new PostProcessShader();

    /** EMPS scene-only blit matrices. One-time allocation; no per-frame garbage. */
    private final Matrix4 postModel = new Matrix4();
    private final Matrix4 postView = new Matrix4();
    private final Matrix4 postProjection = new Matrix4();

    /**
     * Returns true only when the shader, the quad and an FBO of exactly scaledW×scaledH all exist.
     * Once any step fails, initFailed stays set and every later call returns false without
     * retrying.
     */
    private boolean ensure(int scaledW, int scaledH) {
        if (initFailed || Gdx.gl == null) {
            return false;
        }
        if (!postShader.ensureCompiled()) {
            initFailed = true;
            System.err.println("[SceneScaleFbo] post-process shader failed — scene downscale disabled: "
                    + postShader.getCompileLog());
            return false;
        }
        if (quad == null) {
            // Two triangles over the unit square 0..1 in a_pos, with six vertices and no indices.
            // The post matrices map this square onto the screen.
            quad = new Mesh(true, 6, 0, new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_pos"));
            quad.setVertices(new float[] {
                    0f, 0f, 1f, 0f, 1f, 1f,
                    0f, 0f, 1f, 1f, 0f, 1f });
        }
        // The FBO is reused while the scaled size is unchanged. Any change in back-buffer size or
        // scale disposes it and reallocates.
        if (fbo != null && builtW == scaledW && builtH == scaledH) {
            return true;
        }
        disposeFbo();
        try {
            // The depth attachment lets the scene keep depth testing while it draws into the FBO.
            fbo = new FrameBuffer(Pixmap.Format.RGBA8888, scaledW, scaledH, true);
            Texture t = fbo.getColorBufferTexture();
            // Linear filtering because the composite stretches the smaller texture to the back
            // buffer; at scale 0.5 each texel covers 2×2 pixels.
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // Bind on unit 1, then make unit 0 active again.
            t.bind(1);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            builtW = scaledW;
            builtH = scaledH;
            System.out.println("[SceneScaleFbo] allocated " + scaledW + "x" + scaledH
                    + " (backbuffer " + Gdx.graphics.getBackBufferWidth() + "x"
                    + Gdx.graphics.getBackBufferHeight() + ")");
            return true;
        } catch (Throwable e) {
            initFailed = true;
            disposeFbo();
            System.err.println("[SceneScaleFbo] FBO init failed — scene downscale disabled: " + e);
            return false;
        }
    }

    /**
     * Binds the scene FBO and clears it to the sky colour.  Returns false when the back buffer has no
     * size or the FBO path is unavailable (callers should skip post when no scene was drawn).
     */
    public boolean begin(float scale, int skyRgb) {
        bound = false;
        int bw = Gdx.graphics.getBackBufferWidth();
        int bh = Gdx.graphics.getBackBufferHeight();
        if (bw <= 0 || bh <= 0) {
            return false;
        }
        // A scale outside (0, 1] falls back to 1, so the scene is never rendered larger than the
        // back buffer.
        float s = scale <= 0f || scale > 1f ? 1f : scale;
        // For example, 1920×1080 at 0.75 gives 1440×810. The floor of 1 keeps a tiny scale from
        // producing a zero-sized FBO.
        int sw = Math.max(1, Math.round(bw * s));
        int sh = Math.max(1, Math.round(bh * s));
        if (!ensure(sw, sh)) {
            return false;
        }
        fbo.begin();
        Gdx.gl.glViewport(0, 0, sw, sh);
        // skyRgb is 0xRRGGBB and its top byte is ignored; 0x87CEEB clears to (135, 206, 235) /
        // 255.
        Gdx.gl.glClearColor(
                ((skyRgb >> 16) & 0xFF) / 255f,
                ((skyRgb >> 8) & 0xFF) / 255f,
                (skyRgb & 0xFF) / 255f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // Unbind texture unit 1 and make unit 0 active again.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + 1);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        bound = true;
        // Only one open pass is tracked; the latest begin() replaces any earlier one.
        activeBound = this;
        return true;
    }

    /** Most recently begun scene FBO (for rebinding after a nested FBO). */
    private static SceneScaleFbo activeBound;

    /**
     * Rebinds the active scene FBO after another FBO has ended while the scene pass is still open,
     * since that FBO's {@code end()} restores the default framebuffer.
     */
    public static void reactivateAfterNestedFbo() {
        // Rebinds only while a pass is still open, so a call after endAndComposite() or dispose()
        // does nothing.
        SceneScaleFbo s = activeBound;
        if (s != null && s.bound && s.fbo != null) {
            s.fbo.begin();
        }
    }

    /** @return true while scene geometry is being written into the off-screen FBO. */
    public boolean isBound() {
        return bound;
    }

    /**
     * Ends the FBO and draws a full-screen quad to the back buffer with {@link PostProcessShader}.
     * No-op when the FBO is not bound.
     */
    public void endAndComposite() {
        if (!bound || fbo == null) {
            return;
        }
        fbo.end();
        int bw = Gdx.graphics.getBackBufferWidth();
        int bh = Gdx.graphics.getBackBufferHeight();
        // The back buffer is cleared to black before the quad is drawn.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glViewport(0, 0, bw, bh);
        // The quad must overwrite the back buffer unconditionally. Both states are re-enabled
        // afterwards whatever they were before.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        TerrainRenderer.enableEmpsBackFaceCull();

        Texture tex = fbo.getColorBufferTexture();
        postShader.bind();
        tex.bind(12);
        configureEmpsPostMatrices(bw, bh);
        // builtW and builtH give the source size in texels, which differs from the back-buffer
        // size whenever the scale is below 1.
        postShader.setComposite(1f, 0f, 0f, 1f, sceneFxaaQuality(), builtW, builtH,
                postModel, postView, postProjection);
        quad.render(postShader.raw(), GL20.GL_TRIANGLES);

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Leaves unit 0 active for later drawing; unit 12 keeps the scene texture bound.
        tex.bind(0);
        bound = false;
        if (activeBound == this) {
            activeBound = null;
        }
    }

    /**
     * Sets the scene post pass's orthographic matrices from the client size (or back buffer size)
     * and the window size.
     */
    private void configureEmpsPostMatrices(int backbufferW, int backbufferH) {
        // Sizes are in thousandths. With client and window both 1920×1080, the view scales the
        // unit quad to 1.92×1.08 and the projection spans the same range, so the quad fills the
        // viewport. sx and sy never drop below 1.
        int projectionW = Client.clientWidth > 0 ? Client.clientWidth : Math.max(1, backbufferW);
        int projectionH = Client.clientHeight > 0 ? Client.clientHeight : Math.max(1, backbufferH);
        int viewW = Math.max(1, Gdx.graphics.getWidth());
        int viewH = Math.max(1, Gdx.graphics.getHeight());
        float sx = Math.max(1f, viewW * 0.001f);
        float sy = Math.max(1f, viewH * 0.001f);

        postModel.idt();
        postView.idt().scale(sx, sy, 1f);
        postProjection.setToOrtho(0f, projectionW * 0.001f, 0f, projectionH * 0.001f, 0f, 10f);
    }

    /**
     * FXAA strength for the composite.  Env: {@code -Dxyren.sceneScale.fxaa=0..1}; an invalid value gives 0.
     * Default 0, or 0.5 on Android.
     */
    private static float sceneFxaaQuality() {
        // Read on every composite, so a changed property takes effect on the next frame. The value
        // is clamped to 0..1.
        String prop = System.getProperty("obmedex.sceneScale.fxaa");
        if (prop != null && !prop.isEmpty()) {
            try {
                return Math.max(0f, Math.min(1f, Float.parseFloat(prop)));
            } catch (NumberFormatException ignored) {
                return 0f;
            }
        }
        return GraphicsDisplay.isAndroidApp() ? 0.5f : 0f;
    }

    /** Disposes only the current FBO surface, leaving shader and quad alive for reallocation. */
    private void disposeFbo() {
        if (fbo != null) {
            fbo.dispose();
            fbo = null;
        }
        // Resetting the size to -1 ensures the next ensure() can never match a stale size.
        builtW = -1;
        builtH = -1;
    }

    public void dispose() {
        disposeFbo();
        if (quad != null) {
            quad.dispose();
            quad = null;
        }
        postShader.dispose();
        bound = false;
        // Clearing the static reference stops reactivateAfterNestedFbo() from rebinding a disposed
        // FBO.
        if (activeBound == this) {
            activeBound = null;
        }
    }
}
