package com.taldafen.client.render.postprocess;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;

/**
 * Post-process pipeline:
 *
 * <pre>
 *   3D scene -&gt; sceneFbo (full res)
 *               |
 *               +-&gt; extract + down   -&gt; A (1/8 res)
 *               +-&gt; blur H           -&gt; B
 *               +-&gt; blur V           -&gt; A      (bloom done)
 *               |
 * sceneFbo + bloomA + empty outline -&gt; composite -&gt; back buffer
 * </pre>
 *
 * <p>Runs only when {@link #ENABLED} (driven by {@code obmedex.postProcess}).
 * When off, {@link #begin()} is a no-op returning {@code false} and the caller
 * renders straight to the screen. The pipeline disables itself if shader
 * compilation or FBO creation fails.
 */
public final class PostProcessPipeline {

    /** Master switch for the post-process graph. */
    public static volatile boolean ENABLED =
            "true".equalsIgnoreCase(System.getProperty("obmedex.postProcess"));

    /** Bloom FBOs render at full-resolution ÷ this factor. */
    private static final int BLOOM_DOWNSCALE = 8;

    /**
     * One identity is used for all three composite matrices, since the quad is already in clip
     * space.
     */
    private static final Matrix4 IDENTITY = new Matrix4();

    private final BloomBlurShader bloomShader = new BloomBlurShader();
    private final PostProcessShader postShader = new PostProcessShader();

    private Mesh quad;
    private FrameBuffer sceneFbo;
    private FrameBuffer bloomA;
    private FrameBuffer bloomB;
    private Texture emptyOutline;

    private int width;
    private int height;
    private boolean initFailed;
    /** True between a redirecting {@link #begin()} and the matching {@link #endAndComposite}. */
    private boolean redirected;

    /**
     * Compile shaders + build the quad mesh and FBOs lazily. Must run on the GL
     * thread with a context current. Returns {@code false} on failure; shader
     * or FBO failures disable the pipeline.
     */
    private boolean ensureResources(int w, int h) {
        // Requires GL3. Once initFailed is set, every later call returns false at once; nothing
        // resets it.
        if (initFailed || Gdx.gl30 == null) return false;
        if (!bloomShader.ensureCompiled() || !postShader.ensureCompiled()) {
            initFailed = true;
            return false;
        }

        if (quad == null) {
            // A static full-screen quad spanning clip space -1..1, drawn as triangles 0-1-2 and
            // 2-3-0.
            quad = new Mesh(true, 4, 6,
                    new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_pos"));
            quad.setVertices(new float[] {
                    -1f, -1f,   1f, -1f,   1f, 1f,   -1f, 1f
            });
            quad.setIndices(new short[] { 0, 1, 2, 2, 3, 0 });
        }

        // 1x1 transparent texture bound to the outline unit: "no outline" reads as alpha 0.
        if (emptyOutline == null) {
            com.badlogic.gdx.graphics.Pixmap px =
                    new com.badlogic.gdx.graphics.Pixmap(1, 1, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
            px.setColor(0f, 0f, 0f, 0f);
            px.fill();
            emptyOutline = new Texture(px);
            px.dispose();
        }

        // Example: a 1920x1080 back buffer gives 240x135 bloom buffers. The max keeps tiny windows
        // at 1 px or more.
        int bw = Math.max(1, w / BLOOM_DOWNSCALE);
        int bh = Math.max(1, h / BLOOM_DOWNSCALE);
        try {
            // All three FBOs are rebuilt together, only when none exist yet or the back-buffer
            // size changed.
            if (sceneFbo == null || width != w || height != h) {
                disposeFbos();
                // Only the scene FBO has a depth buffer; bloom passes draw a flat quad.
                sceneFbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, true);
                bloomA = new FrameBuffer(Pixmap.Format.RGBA8888, bw, bh, false);
                bloomB = new FrameBuffer(Pixmap.Format.RGBA8888, bw, bh, false);
                setLinear(sceneFbo);
                setLinear(bloomA);
                setLinear(bloomB);
                width = w;
                height = h;
            }
        } catch (Throwable t) {
            // Throwable also catches GL and native errors. Partly built FBOs are freed before
            // disabling.
            initFailed = true;
            disposeFbos();
            System.err.println("[PostProcessPipeline] FBO init failed — post-process disabled: " + t);
            return false;
        }
        return true;
    }

    private static void setLinear(FrameBuffer fbo) {
        // Linear filtering smooths the 1/8 downsample and upsample. Clamping stops blur taps at
        // the edges from wrapping to the opposite side.
        Texture t = fbo.getColorBufferTexture();
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
    }

    /**
     * Redirect subsequent 3D rendering into the scene FBO. Returns {@code true}
     * when redirected — the caller must then call {@link #endAndComposite} once
     * the world is fully rendered.
     */
    public boolean begin() {
        // ENABLED is volatile and read every frame, so it can be toggled at runtime.
        if (!ENABLED) return false;
        int w = Gdx.graphics.getBackBufferWidth();
        int h = Gdx.graphics.getBackBufferHeight();
        // A zero-size back buffer, such as a minimised window, skips post-processing for the
        // frame.
        if (w <= 0 || h <= 0 || !ensureResources(w, h)) return false;

        sceneFbo.begin();
        redirected = true;
        Gdx.gl.glViewport(0, 0, w, h);
        // Clears to opaque black so areas the scene does not cover add nothing to bloom.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        return true;
    }

    /**
     * Run the bloom chain and composite scene + bloom (+ empty outline)
     * to the back buffer.
     *
     * @param brightness composite brightness uniform.
     * @param bloomExposure 0 disables the bloom pass entirely.
     * @param flicker lowers the bloom extract threshold as it rises.
     * @param sunRgba LightColor (r,g,b,a); null uses (1,1,1,1).
     */
    public void endAndComposite(float brightness, float bloomExposure, float flicker, float[] sunRgba) {
        if (!redirected || sceneFbo == null) return;
        redirected = false;
        sceneFbo.end();
        Texture sceneTex = sceneFbo.getColorBufferTexture();
        // A bloomExposure of 0 or less skips all three bloom passes.
        boolean bloomOn = bloomExposure > 0f;

        if (bloomOn) runBloom(sceneTex, flicker, sunRgba);

        // Composite straight to the default framebuffer.
        Gdx.gl.glViewport(0, 0, width, height);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_BLEND);

        postShader.bind();
        sceneTex.bind(PostProcessShader.SCENE_UNIT);
        (bloomOn ? bloomA.getColorBufferTexture() : sceneTex).bind(PostProcessShader.BLOOM_UNIT);
        emptyOutline.bind(PostProcessShader.OUTLINE_UNIT);
        // Texture.bind(unit) leaves that unit active, so unit 0 is restored for later binds.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

        // Outline exposure 0 with the empty outline texture leaves outlines out of the result.
        postShader.setComposite(brightness, bloomExposure, /*outlineExposure*/ 0f,
                /*outlineThickness*/ 1f, /*fxaaQuality*/ 0f,
                width, height, IDENTITY, IDENTITY, IDENTITY);
        quad.render(postShader.raw(), GL20.GL_TRIANGLES, 0, 6);
    }

    /** extract+down {@code sceneTex→A}, blur H {@code A→B}, blur V {@code B→A}. */
    private void runBloom(Texture sceneTex, float flicker, float[] sun) {
        // Both blur passes get the bloom-buffer size, which is the same for A and B.
        float bw = bloomA.getWidth(), bh = bloomA.getHeight();
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_BLEND);

        // Extract + downsample scene → A. Threshold derives from flicker.
        float threshold = 1.0f - 0.3f * flicker;
        bloomA.begin();
        Gdx.gl.glViewport(0, 0, bloomA.getWidth(), bloomA.getHeight());
        bloomShader.bind();
        sceneTex.bind(BloomBlurShader.BLOOM_IMAGE_UNIT);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        bloomShader.setBloomImageUnit(BloomBlurShader.BLOOM_IMAGE_UNIT);
        bloomShader.setExtract(threshold,
                sun != null ? sun[0] : 1f, sun != null ? sun[1] : 1f,
                sun != null ? sun[2] : 1f, sun != null ? sun[3] : 1f);
        quad.render(bloomShader.raw(), GL20.GL_TRIANGLES, 0, 6);
        bloomA.end();

        // Horizontal blur A → B.
        bloomB.begin();
        Gdx.gl.glViewport(0, 0, bloomB.getWidth(), bloomB.getHeight());
        bloomShader.bind();
        bloomA.getColorBufferTexture().bind(BloomBlurShader.BLOOM_IMAGE_UNIT);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        bloomShader.setBloomImageUnit(BloomBlurShader.BLOOM_IMAGE_UNIT);
        bloomShader.setBlur(true, bw, bh);
        quad.render(bloomShader.raw(), GL20.GL_TRIANGLES, 0, 6);
        bloomB.end();

        // Vertical blur B → A.
        bloomA.begin();
        Gdx.gl.glViewport(0, 0, bloomA.getWidth(), bloomA.getHeight());
        bloomShader.bind();
        bloomB.getColorBufferTexture().bind(BloomBlurShader.BLOOM_IMAGE_UNIT);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        bloomShader.setBloomImageUnit(BloomBlurShader.BLOOM_IMAGE_UNIT);
        bloomShader.setBlur(false, bw, bh);
        quad.render(bloomShader.raw(), GL20.GL_TRIANGLES, 0, 6);
        bloomA.end();
    }

    /** Whether the pipeline has a scene FBO and has not failed. */
    public boolean isReady() {
        // This stays true after ENABLED is switched off; it reports resource state only.
        return sceneFbo != null && !initFailed;
    }

    private void disposeFbos() {
        if (sceneFbo != null) { sceneFbo.dispose(); sceneFbo = null; }
        if (bloomA != null)   { bloomA.dispose();   bloomA = null; }
        if (bloomB != null)   { bloomB.dispose();   bloomB = null; }
    }

    /** Release all GPU resources. Call on shutdown. */
    public void dispose() {
        disposeFbos();
        if (quad != null)         { quad.dispose();         quad = null; }
        if (emptyOutline != null) { emptyOutline.dispose(); emptyOutline = null; }
        bloomShader.dispose();
        postShader.dispose();
    }
}
