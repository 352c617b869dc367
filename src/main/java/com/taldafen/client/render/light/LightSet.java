package com.taldafen.client.render.light;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.List;

/**
 * A packed, ready-to-upload light list bound to shaders through the {@code LightCount} and
 * {@code LightData} uniforms.
 *
 * <p>Layout is {@link #FLOATS_PER_LIGHT} floats per light.
 */
public final class LightSet {

    public static final int FLOATS_PER_LIGHT = 16;

    private int count;
    /**
     * Room for 16 lights (256 floats) before any growth.
     */
    private float[] data = new float[FLOATS_PER_LIGHT * 16];
    private int sizedFor = 16;

    /** Fill from just the sun; empty when {@code sun} is null. */
    public void rebuildFromSun(LightSource sun) {
        ensureCapacity(1);
        count = 0;
        if (sun != null) writeLight(count++, sun);
    }

    /**
     * Fill with the sun first, then the given dynamic sources, up to the allocated light count.
     */
    public void rebuildFromManager(LightSource sun, List<LightSource> enabled, int capacity) {
        int wanted = 1 + (enabled == null ? 0 : enabled.size());
        // A capacity of 0 or less counts as 1, room for the sun alone.
        ensureCapacity(Math.min(capacity > 0 ? capacity : 1, wanted));
        count = 0;
        if (sun != null) writeLight(count++, sun);
        if (enabled != null) {
            // Writing stops at sizedFor, which starts at 16 and only grows. The limit is the
            // allocated light count, not the capacity argument.
            for (int i = 0; i < enabled.size() && count < sizedFor; i++) {
                writeLight(count++, enabled.get(i));
            }
        }
    }

    private void writeLight(int slot, LightSource light) {
        float[] g = light.toGpuArray();
        System.arraycopy(g, 0, data, slot * FLOATS_PER_LIGHT, FLOATS_PER_LIGHT);
    }

    private void ensureCapacity(int lights) {
        int want = Math.max(1, lights);
        if (want > sizedFor) {
            sizedFor = want;
            // Old contents are dropped, which is harmless because each rebuild rewrites from slot
            // 0. Arrays obtained earlier from data() stop being updated.
            data = new float[want * FLOATS_PER_LIGHT];
        }
    }

    public int count() { return count; }

    public float[] data() { return data; }

    /**
     * Uploads the light count and the packed light data. Each uniform is skipped when the program
     * does not declare it.
     */
    public void bind(ShaderProgram program) {
        if (program == null) return;
        if (program.hasUniform("LightCount")) program.setUniformi("LightCount", count);
        if (count > 0 && program.hasUniform("LightData[0]")) {
            // The length is in floats. Three lights upload 48 floats, i.e. 12 vec4s, four per
            // light.
            program.setUniform4fv("LightData[0]", data, 0, count * FLOATS_PER_LIGHT);
        }
    }

    /** Sets the light count to 0. No-op when the uniform is absent. */
    public static void bindEmpty(ShaderProgram program) {
        if (program != null && program.hasUniform("LightCount")) {
            program.setUniformi("LightCount", 0);
        }
    }
}
