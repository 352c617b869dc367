/*
 * Compiles one post-process shader pass from a vertex and a fragment source on the classpath, and
 * sets its uniforms when it is bound. load reads both sources through readResource, runs them
 * through preprocessSource, and then compiles them. On failure, load returns false and leaves the
 * reason in log. onBind then sets the uniforms for the pass type: the bloom pass when passType is
 * 0, otherwise the samplers of the composite pass. The setters and onBind use program directly, so
 * load must be called first.
 */
package shaders;

import com.badlogic.gdx.math.Matrix4;
import com.alrevia.obmedex.client.render.terrain.GridMath;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.asset.decode.DecodeUtils;

public final class ShaderHandle {

    // Standard 5-tap normalized weights
    public static final float[] bloomWeights =
        { 0.227027f, 0.1945946f, 0.1216216f, 0.054054f, 0.016216f };

    public final String vertexSourcePath;
    public final String fragmentSourcePath;
    /**
     * Either the compiler's log or the missing-source message written by load.
     */
    public String log;
    public ShaderProgram program;
    /**
     * 0 selects the bloom uniforms in onBind; any other value selects the composite samplers.
     */
    public final int passType;

    /**
     * Reads an on-classpath resource as text. Returns null rather than throwing
     * if the resource is missing/unreadable, so the caller can surface a clear
     * compile-log error instead of crashing the client on a packaging mishap.
     */
    public static String readResource(String path) {
        try (InputStream stream = ShaderHandle.class.getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder(4096);
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a '\n' is added back after every line;
                    // CRLF sources come out as LF.
                    builder.append(line).append('\n');
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean load() {
        // Already compiled; nothing to rebuild.
        if (program != null && program.isCompiled()) {
            return true;
        }

        // A missing resource stays null through preprocessSource and is caught by the check below.
        String vertSrc = preprocessSource(readResource(vertexSourcePath), false);
        String fragSrc = preprocessSource(readResource(fragmentSourcePath), true);

        if (vertSrc == null || fragSrc == null) {
            log = "post-process shader source missing on classpath: "
                + vertexSourcePath + " / " + fragmentSourcePath;
            return false;
        }

        // The earlier, uncompiled program is disposed before it is replaced.
        if (program != null) {
            program.dispose();
            program = null;
        }
        boolean oldStrict = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        // The finally restores the global flag even when the constructor throws, so other shaders
        // keep the previous setting.
        try {
            program = new ShaderProgram(vertSrc, fragSrc);
        } finally {
            ShaderProgram.pedantic = oldStrict;
        }

        // The log is kept whether or not compiling succeeded.
        log = program.getLog();
        return program.isCompiled();
    }

    /**
     * These setters need a prior load() call, because program is null until then.
     */
    public final void setUniformi(String name, int value) {
        program.setUniformi(name, value);
    }

    public final void setFloat(float value, String name) {
        program.setUniformf(name, value);
    }

    public final void setMatrix(String name, Matrix4 mat) {
        program.setUniformMatrix(name, mat);
    }

    public final void onBind() {
        switch (passType) {
            case 0:
                setUniformi("BloomImage", 16);
                setUniformi("Horizontal", 1);
                // Refreshed first so that dayFactor is current; for example, 0.5 gives 1 - 0.15 =
                // 0.85.
                GridMath.refresh();
                // The threshold ranges from 1.0 at weather 0 (GridMath.dayFactor) down to 0.7 at 1.
                float threshold = 1f - (GridMath.dayFactor * 0.30f);
                setFloat(threshold, "Threshold");
                program.setUniformf("BloomResolution", 32f, 32f);
                program.setUniformf("LightColor", 1f, 1f, 1f, 1f);
                // Passes all five weights.
                program.setUniform1fv("BloomWeights", bloomWeights, 0, 5);
                break;

            default:
                // The sampler units here must match the units the caller binds the scene, bloom
                // and outline textures to.
                setUniformi("Scene", 12);
                setUniformi("Bloom", 13);
                setUniformi("Outline", 18);
                break;
        }
    }

    public ShaderHandle(int type, String vertPath, String fragPath) {
        vertexSourcePath = vertPath;
        fragmentSourcePath = fragPath;
        passType = type;
    }

    public final String preprocessSource(String src, boolean isFragment) {
        if (src == null) return null;

        return DecodeUtils.adaptShaderSource(src);
    }
}
