/*
 * A post-process shader program loaded from the class path on first use. The fragment source is
 * the given path and the vertex source the same path ending in .vert.
 */
package shaders;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ShaderHandle {
    /**
     * Centre weight first, then the weights one to four texels away on each side.
     */
    public static final float[] bloomWeights = {0.227027f, 0.1945946f, 0.1216216f, 0.054054f, 0.016216f};

    public final String fragmentPath;
    public final String vertexPath;
    public ShaderProgram program;
    public String log;

    public ShaderHandle(String fragmentPath) {
        this.fragmentPath = fragmentPath;
        this.vertexPath = fragmentPath.substring(0, fragmentPath.lastIndexOf('.')) + ".vert";
    }

    /**
     * Returns whether the program compiled. It is built once; a missing source leaves program
     * null and says so in log.
     */
    public boolean load() {
        if (program != null) {
            return program.isCompiled();
        }
        String vertex = readResource(vertexPath);
        String fragment = readResource(fragmentPath);
        if (vertex == null || fragment == null) {
            log = "shader source missing on classpath: " + vertexPath + " / " + fragmentPath;
            return false;
        }
        // Uniforms a driver optimises away must not throw when set, so pedantic is off while the
        // program is built and restored even if the constructor throws.
        boolean previous = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            program = new ShaderProgram(vertex, fragment);
        } finally {
            ShaderProgram.pedantic = previous;
        }
        log = program.getLog();
        return program.isCompiled();
    }

    public void setUniformi(String name, int value) {
        program.setUniformi(name, value);
    }

    public static String readResource(String path) {
        try (InputStream stream = ShaderHandle.class.getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder(2048);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
