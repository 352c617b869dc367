package com.taldafen.client.render.postprocess;

/**
 * Bloom threshold-extract + separable blur shader.
 *
 * <p>Compiled from {@code assets/shaders/post_quad.vert} +
 * {@code assets/shaders/bloom_blur.frag}.
 *
 * <p>The same program is used in two configurations:
 * <ul>
 *   <li><b>Extract</b> ({@link #setExtract}) — reads the full-resolution scene
 *       colour, keeps only pixels brighter than {@code Threshold}, and renders
 *       into the downscaled bloom buffer.</li>
 *   <li><b>Blur</b> ({@link #setBlur}) — one separable blur pass along
 *       {@code Horizontal}, with {@code Threshold} forced to 0. Run once for
 *       the horizontal pass and once for the vertical pass.</li>
 * </ul>
 *
 * <p>The caller binds the bloom source texture to {@link #BLOOM_IMAGE_UNIT}
 * before rendering.
 */
public final class BloomBlurShader extends PostProcessShaderBase {

    /** Texture unit the bloom source texture must be bound to for this shader. */
    public static final int BLOOM_IMAGE_UNIT = 16;

    /** 5-tap Gaussian blur weights, pushed on every bind. */
    public static final float[] BLOOM_WEIGHTS = {
        0.227027f,
        0.1945946f,
        0.1216216f,
        0.054054f,
        0.016216f
    };

    public BloomBlurShader() {
        super("/assets/shaders/post_quad.vert", "/assets/shaders/bloom_blur.frag");
    }

    @Override
    protected void onBind() {
        // The sampler is pointed at unit 16 on every bind. The caller must bind the source texture
        // to the same unit.
        setInt("BloomImage", BLOOM_IMAGE_UNIT);
        // The weights form a one-sided kernel. The centre plus twice the other four sum to 1.0
        // (0.227027 + 2 × 0.386486 ≈ 0.999999), so blurring keeps overall brightness.
        setFloatArray("BloomWeights", BLOOM_WEIGHTS);
    }

    /**
     * Configure the extract pass: read the full-resolution scene, keep only
     * pixels above {@code threshold}.
     *
     * @param threshold bloom-threshold uniform
     * @param sunR/G/B/A LightColor uniform
     */
    public void setExtract(float threshold, float sunR, float sunG, float sunB, float sunA) {
        // The extract pass reuses the program; setBlur overwrites Threshold, so call this again
        // before each extract.
        setFloat("Threshold", threshold);
        setFloat4("LightColor", sunR, sunG, sunB, sunA);
    }

    /**
     * Configure one blur pass along {@code horizontal} (true = across, false =
     * down). {@code Threshold} is forced to 0. {@code BloomResolution} is the
     * resolution of the bloom buffer being sampled/rendered.
     */
    public void setBlur(boolean horizontal, float resW, float resH) {
        // A zero threshold keeps every pixel, so blur passes do not re-cut the bloom.
        setFloat("Threshold", 0f);
        // The boolean is sent as an int uniform: 1 horizontal, 0 vertical.
        setInt("Horizontal", horizontal ? 1 : 0);
        setFloat2("BloomResolution", resW, resH);
    }

    /** Re-assert the bloom source unit (used when alternating ping/pong binds). */
    public void setBloomImageUnit(int unit) {
        // The pipeline calls this after each texture bind to re-point the sampler at the bound
        // unit.
        setInt("BloomImage", unit);
    }
}
