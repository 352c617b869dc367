/*
 * Compiles the water vertex and fragment shaders from classpath text after placeholder
 * substitution, then pushes per-frame uniforms and binds texture units. ensureCompiled must
 * succeed before the other calls do anything. Every setter is a no-op while the program is null,
 * and most also skip uniforms the linked program lacks. activate advances two time accumulators
 * kept across frames. Units without real data get a lazily created 1x1 white texture, which
 * dispose deletes along with the program.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.render.ShaderPreprocess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.charset.StandardCharsets;

/**
 * Water-render shader program: loads and preprocesses the water shader sources and
 * sets its uniforms and sampler units.
 */
public final class WaterShader {

    /**
     * Each unit constant serves twice: as the offset from GL_TEXTURE0 for binding and as the
     * integer written to the matching sampler uniform in activate.
     */
    public static final int WAVE_TEX_UNIT = 0;

    private static final int BACKGROUND_UNIT = 1;

    public static final int REFLECTION_UNIT = 6;

    public static final int DEPTH_UNIT = 7;

    public static final int REFRACTION_UNIT = 8;

    private static final int MATERIAL_UNIT = 9;

    /**
     * Written in place of the WATER_FLOW_BUFFER placeholder in both shader sources by preprocess.
     */
    private static final int WATER_FLOW_BUFFER_SLOTS = 64;

    private ShaderProgram program;
    private String compileLog;
    /**
     * Wraps by subtracting PI once it exceeds PI, so it stays near the range 0..PI; for example
     * 3.1417 becomes about 0.00011.
     */
    private double piTime;
    /**
     * Grows without wrapping and is sent both as Time and as ATime.
     */
    private double aTime;
    /**
     * GL name of the shared white texture; 0 means it has not been created yet or was deleted by
     * dispose.
     */
    private int white2dHandle;

    public boolean ensureCompiled() {
        // A compiled program is reused; a failed one is rebuilt on every call until it compiles.
        if (program != null && program.isCompiled()) return true;

        String vert = preprocess(readClasspath("/assets/shaders/water_render.vert"), false);
        String frag = preprocess(readClasspath("/assets/shaders/water_render.frag"), true);
        // readClasspath yields null for a missing resource or a read error, and preprocess passes
        // that null through; any earlier program is left untouched in that case.
        if (vert == null || frag == null) {
            compileLog = "water shader source missing on classpath";
            return false;
        }
        if (program != null) {
            program.dispose();
            program = null;
        }
        // pedantic is a global libGDX flag, so it is switched off only around construction and
        // restored in finally even if the constructor throws.
        boolean prev = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            program = new ShaderProgram(vert, frag);
        } finally {
            ShaderProgram.pedantic = prev;
        }
        // The log is kept on success too, so warnings stay readable through getCompileLog.
        compileLog = program.getLog();
        return program.isCompiled();
    }

    public boolean isCompiled() { return program != null && program.isCompiled(); }
    public String getCompileLog() { return compileLog; }
    public ShaderProgram raw() { return program; }

    /**
     * glUniform calls act on the currently used program, so bind is expected before activate and
     * the setters below.
     */
    public void bind() { if (program != null) program.bind(); }

    public void activate(float deltaSeconds, int waterQuality,
                         float camX, float camY, float camZ) {
        if (program == null) return;
        // At deltaSeconds 0.016, piTime grows by 0.00008 and aTime by 0.00032 per frame.
        piTime += deltaSeconds * 0.005;
        if (piTime > Math.PI) piTime -= Math.PI;
        aTime += deltaSeconds * 0.02;
        setIntIfPresent("ReflectionSampler", REFLECTION_UNIT);
        setIntIfPresent("DepthSampler", DEPTH_UNIT);
        setIntIfPresent("RefractionSampler", REFRACTION_UNIT);
        setIntIfPresent("TexSampler", WAVE_TEX_UNIT);
        // When the material texture is not ready, the material unit gets the white texture so
        // TexturePropertySampler still reads a defined texel.
        TextureMaterials.bindMaterial(com.badlogic.gdx.Gdx.gl30);
        if (!TextureMaterials.isMaterialReady()) {
            bindWhite2DTexture(MATERIAL_UNIT);
        }
        // The background unit always receives the white texture here.
        bindWhite2DTexture(BACKGROUND_UNIT);
        setIntIfPresent("TexturePropertySampler", MATERIAL_UNIT);
        setIntIfPresent("BackgroundSampler", BACKGROUND_UNIT);
        setFloatIfPresent("Time", (float) aTime);
        setFloatIfPresent("PiTime", (float) piTime);
        setFloatIfPresent("ATime", (float) aTime);
        setVec3IfPresent("Camera", camX, camY, camZ);
        // Same camera with Y negated, a mirrored position for the underwater view.
        setVec3IfPresent("UnderwaterCamera", camX, -camY, camZ);
        // FogData[0], WaterBrightness and FoamDepth set here are defaults; setFog,
        // setWaterBrightness and setWaveParams overwrite them only when called after activate.
        setFloatIfPresent("Brightness", 1.0f);
        setFloatIfPresent("AreaBrightness", 1.0f);
        setFloatIfPresent("RenderLimit", 0.0f);
        setFloatIfPresent("BackgroundSampling[0]", 0.0f);
        setFloatIfPresent("FogData[0]", 0.0f);
        setFloatIfPresent("WaterBrightness", 1.0f);
        // Reflections switch on only at quality 2 or above; quality 1 sends 0.0.
        setFloatIfPresent("Reflections", waterQuality >= 2 ? 1.0f : 0.0f);
        setIntIfPresent("WaterFlowControlPoints", 0);
        setFloatIfPresent("AlphaMult", 1.0f);
        setFloatIfPresent("AlphaCutOff", 0.0f);
        setIntIfPresent("LightCount", 0);
        setFloatIfPresent("FoamDepth", 128.0f);
        // Reports 2048 only when the material texture is ready; otherwise 0.
        setFloatIfPresent("TexturePropertyDimension",
                TextureMaterials.isMaterialReady() ? 2048.0f : 0.0f);
    }

    /**
     * Unlike the other setters, these three uniforms are set without a hasUniform check.
     */
    public void setMvp(Matrix4 model, Matrix4 view, Matrix4 projection) {
        if (program == null) return;
        program.setUniformMatrix("Model", model);
        program.setUniformMatrix("View", view);
        program.setUniformMatrix("Projection", projection);
    }

    public void setNormalMatrix(Matrix3 m) {
        if (program != null && program.hasUniform("Normal")) {
            program.setUniformMatrix("Normal", m);
        }
    }

    public void setPlayer(float x, float y, float z) {
        setVec3IfPresent("Player", x, y, z);
    }

    public void setTileOffset(float x, float z) {
        if (program != null && program.hasUniform("TileOffset")) {
            program.setUniformf("TileOffset", x, z);
        }
    }

    public void setRippleTextureLayer(float layer) {
        setFloatIfPresent("RippleTextureLayer", layer);
    }

    public void setWaveParams(boolean linearWaveClock, float waveStrength, float waveSpeed,
                              float fresnelWeight, float waveMovementType, float waveU,
                              float waveV, float foamDepth) {
        if (program == null) return;
        // A linear wave clock sends 0 and any other clock sends 2.
        setFloatIfPresent("WaveCosMult", linearWaveClock ? 0.0f : 2.0f);
        setFloatIfPresent("WaveStrength", waveStrength);
        setFloatIfPresent("WaveSpeed", waveSpeed);
        setFloatIfPresent("FresnelWeight", fresnelWeight);
        setFloatIfPresent("FoamDepth", foamDepth);
        setFloatIfPresent("WaveMovementType", waveMovementType);
        if (program.hasUniform("WaveMovementUV")) {
            program.setUniformf("WaveMovementUV", waveU, waveV);
        }
    }

    public void setReflectionDither(float dither) {
        setFloatIfPresent("ReflectionDither", dither);
    }

    public void setWaterBrightness(float brightness) {
        setFloatIfPresent("WaterBrightness", brightness);
    }

    public void setFog(float fogStart, float fogEnd,
                       float r, float g, float b) {
        if (program == null) return;
        // FogData layout: start, end, then RGB in slots 2 to 4, with slot 5 forced to 0.
        setFloatIfPresent("FogData[0]", fogStart);
        setFloatIfPresent("FogData[1]", fogEnd);
        setFloatIfPresent("FogData[2]", r);
        setFloatIfPresent("FogData[3]", g);
        setFloatIfPresent("FogData[4]", b);
        setFloatIfPresent("FogData[5]", 0.0f);
    }

    /**
     * Binds white to the reflection, depth and refraction units, so those samplers read opaque
     * white instead of real render targets.
     */
    public void bindNeutralWaterSamplers() {
        bindWhite2DTexture(REFLECTION_UNIT);
        bindWhite2DTexture(DEPTH_UNIT);
        bindWhite2DTexture(REFRACTION_UNIT);
    }

    /**
     * These helpers skip silently when there is no program or the linked program lacks the named
     * uniform.
     */
    private void setFloatIfPresent(String name, float v) {
        if (program != null && program.hasUniform(name)) program.setUniformf(name, v);
    }

    private void setIntIfPresent(String name, int v) {
        if (program != null && program.hasUniform(name)) program.setUniformi(name, v);
    }

    private void setVec3IfPresent(String name, float x, float y, float z) {
        if (program != null && program.hasUniform(name)) program.setUniformf(name, x, y, z);
    }

    /**
     * Null source stays null. Both shaders get the flow-buffer size. Only the fragment shader
     * (inlineGlobals true) has its GLOBALS line replaced by globals.glsl, or by an empty string if
     * that file cannot be read. LIGHT_BUFFER is fixed at 64 before versionAndPrecision runs.
     */
    private static String preprocess(String src, boolean inlineGlobals) {
        if (src == null) return null;
        String out = src.replace(
                "#define WATER_FLOW_BUFFER XXX_FROM_CLIENT",
                "#define WATER_FLOW_BUFFER " + WATER_FLOW_BUFFER_SLOTS);
        if (inlineGlobals) {
            String globals = readClasspath("/assets/shaders/globals.glsl");
            out = out.replace("#define GLOBALS", globals != null ? globals : "");
        }
        return ShaderPreprocess.versionAndPrecision(out
                .replace("#define LIGHT_BUFFER XXX_FROM_CLIENT",
                        "#define LIGHT_BUFFER 64"));
    }

    private static String readClasspath(String path) {
        // Rebuilds the text line by line, so every line, including the last, ends in '\n'; any
        // exception turns into a null result.
        try (InputStream in = WaterShader.class.getResourceAsStream(path)) {
            if (in == null) return null;
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public void dispose() {
        if (program != null) {
            program.dispose();
            program = null;
        }
        // Deletion needs a live GL context; without one the handle is kept.
        if (white2dHandle != 0 && com.badlogic.gdx.Gdx.gl != null) {
            com.badlogic.gdx.Gdx.gl.glDeleteTexture(white2dHandle);
            white2dHandle = 0;
        }
    }

    private void bindWhite2DTexture(int unit) {
        if (com.badlogic.gdx.Gdx.gl == null) return;
        // Activates the target unit before binding, because glBindTexture attaches to whichever
        // unit is active.
        com.badlogic.gdx.Gdx.gl.glActiveTexture(com.badlogic.gdx.graphics.GL20.GL_TEXTURE0 + unit);
        if (white2dHandle == 0) {
            white2dHandle = com.badlogic.gdx.Gdx.gl.glGenTexture();
            com.badlogic.gdx.Gdx.gl.glBindTexture(com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D, white2dHandle);
            // Four bytes give one RGBA texel at full intensity in every channel.
            java.nio.ByteBuffer px = java.nio.ByteBuffer.allocateDirect(4)
                    .order(java.nio.ByteOrder.nativeOrder());
            px.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
            ((Buffer) px).flip();
            com.badlogic.gdx.Gdx.gl.glTexImage2D(com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D, 0,
                    com.badlogic.gdx.graphics.GL20.GL_RGBA, 1, 1, 0,
                    com.badlogic.gdx.graphics.GL20.GL_RGBA,
                    com.badlogic.gdx.graphics.GL20.GL_UNSIGNED_BYTE, px);
            // Nearest filtering with no mipmaps keeps the single texel complete for sampling.
            com.badlogic.gdx.Gdx.gl.glTexParameteri(com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D,
                    com.badlogic.gdx.graphics.GL20.GL_TEXTURE_MIN_FILTER,
                    com.badlogic.gdx.graphics.GL20.GL_NEAREST);
            com.badlogic.gdx.Gdx.gl.glTexParameteri(com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D,
                    com.badlogic.gdx.graphics.GL20.GL_TEXTURE_MAG_FILTER,
                    com.badlogic.gdx.graphics.GL20.GL_NEAREST);
        } else {
            com.badlogic.gdx.Gdx.gl.glBindTexture(com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D, white2dHandle);
        }
        // Resets the active unit to 0 so later texture binds elsewhere do not land on this unit.
        com.badlogic.gdx.Gdx.gl.glActiveTexture(com.badlogic.gdx.graphics.GL20.GL_TEXTURE0);
    }
}
