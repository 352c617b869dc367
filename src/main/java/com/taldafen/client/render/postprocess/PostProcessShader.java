package com.taldafen.client.render.postprocess;

import com.badlogic.gdx.math.Matrix4;

/**
 * Final composite shader.
 *
 * <p>Compiled from {@code assets/shaders/post_quad.vert} +
 * {@code assets/shaders/post_process.frag}.
 *
 * <p>Samples the scene colour, the bloom buffer, and the outline buffer from
 * fixed texture units; the caller binds each source texture to its unit
 * before rendering. {@link #onBind()} sets the sampler units. The per-frame
 * uniforms ({@code Brightness}, {@code BloomExposure}, {@code OutlineExposure},
 * {@code OutlineThickness}, {@code FXAAQuality}, {@code ScreenSize} and the
 * matrices) are set by {@link #setComposite}.
 */
public final class PostProcessShader extends PostProcessShaderBase {

    /** Unit of the full-res scene colour texture. */
    public static final int SCENE_UNIT = 12;
    /** Unit of the blurred bloom texture. */
    public static final int BLOOM_UNIT = 13;
    /** Unit of the outline texture. */
    public static final int OUTLINE_UNIT = 18;

    public PostProcessShader() {
        super("/assets/shaders/post_quad.vert", "/assets/shaders/post_process.frag");
    }

    @Override
    protected void onBind() {
        // The sampler uniforms only name units. The caller must bind scene, bloom and outline to
        // 12, 13 and 18, which are apart from the bloom shader's unit 16.
        setInt("Scene", SCENE_UNIT);
        setInt("Bloom", BLOOM_UNIT);
        setInt("Outline", OUTLINE_UNIT);
    }

    /**
     * Configure one composite draw.
     *
     * @param brightness     brightness uniform.
     * @param bloomExposure  bloom exposure uniform.
     * @param outlineExposure outline exposure uniform.
     * @param outlineThickness outline thickness uniform.
     * @param fxaaQuality    FXAA quality uniform.
     * @param screenW/H      back-buffer size in pixels.
     */
    public void setComposite(float brightness, float bloomExposure, float outlineExposure,
            float outlineThickness, float fxaaQuality, float screenW, float screenH,
            Matrix4 model, Matrix4 view, Matrix4 projection) {
        setFloat("Brightness", brightness);
        setFloat("BloomExposure", bloomExposure);
        setFloat("OutlineExposure", outlineExposure);
        setFloat("OutlineThickness", outlineThickness);
        setFloat("FXAAQuality", fxaaQuality);
        // ScreenSize is in pixels; the pipeline passes the back-buffer size used for its FBOs.
        setFloat2("ScreenSize", screenW, screenH);
        // The pipeline passes identity for all three, since the quad is in clip space.
        setMatrix("Model", model);
        setMatrix("View", view);
        setMatrix("Projection", projection);
    }
}
