/*
 * Builds, once, a point-sprite shader and a vertex batch for particles, then draws a caller-filled
 * float array of particles as GL points each frame. initialize must succeed before render is
 * called, because render uses mesh, shader and vertexData without null checks. Callers write 11
 * floats per particle into vertexData, then call render with the particle count.
 */
package app.particle;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;
import com.alrevia.obmedex.client.render.terrain.IndexedMeshRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.alrevia.obmedex.client.render.terrain.Generation;

import app.lighting.LightGrid;
import app.math.Vector3;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import gfx.buffer.WidgetArchive;
import snow.ParticleEmitter;

import com.badlogic.gdx.graphics.VertexAttribute;

import app.graphics.ChunkState;

import glsl.BaseHolder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

public final class ParticleRenderer {
    /**
     * Holds the shader log after a compile attempt, including on success, or a message when a
     * source file is missing.
     */
    public String errorMessage = "";

    public final WidgetArchive config;

    public com.alrevia.obmedex.client.render.terrain.IndexedMeshRenderer mesh;
    public ShaderProgram shader;
    public float[] vertexData;

    public final Matrix4 modelMatrix = new Matrix4();
    public final ChunkState renderState = new ChunkState();

    public int[] indices = new int[0];
    public final IntBuffer viewportBuffer = BufferUtils.newIntBuffer(4);
    public final Matrix4 projectionView = new Matrix4();

    public final float brightness = 1.0f;
    public final float sizeMult = 1.0f;
    public final float alphaCutOff = 0.001f;
    public float maxPointSize = 96.0f;
    /**
     * Set on the first initialize call, so a failed setup is never retried.
     */
    public boolean initAttempted;

    public ParticleRenderer(WidgetArchive config) {
        this.config = config;
    }

    /**
     * Returns null for null input; the globals file is spliced into the placeholder only when
     * asked, and a missing globals file turns the placeholder into an empty string. Both
     * light-count placeholders become 256 before the shared defines are applied.
     */
    public static String preprocessShader(String shader, boolean injectGlobals) {
        if (shader == null) {
            return null;
        }
        String source = shader;
        if (injectGlobals) {
            String globals = readResource("/assets/shaders/globals.glsl");
            source = source.replace("#define GLOBALS", globals != null ? globals : "");
        }
        source = source.replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS 256");
        source = source.replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO 256");
        return BaseHolder.normalize(source);
    }

    /**
     * Yields null both for a missing resource and for any read error. readLine drops line endings,
     * so every line, including the last, ends with a single '\n'.
     */
    public static String readResource(String path) {
        try (InputStream stream = ParticleRenderer.class.getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder(4096);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean initialize() {
        if (initAttempted) {
            // A later call only reports whether the first attempt produced a shader.
            return shader != null;
        }
        initAttempted = true;
        if (!ParticleEmitter.loaded) {
            ParticleEmitter.load();
        }
        String vertShader = preprocessShader(readResource("/assets/shaders/particle_render.vert"), false);
        // Only the fragment shader receives the globals block.
        String fragShader = preprocessShader(readResource("/assets/shaders/particle_render.frag"), true);
        if (vertShader == null || fragShader == null) {
            errorMessage = "particle shader source missing on classpath";
            return false;
        }
        // Kompilē bez stingrās pārbaudes, pēc tam atjauno iepriekšējo iestatījumu
        boolean previousStrictCompile = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            shader = new ShaderProgram(vertShader, fragShader);
        } finally {
            // Restored in finally so that a throwing constructor cannot leave the global flag
            // switched off.
            ShaderProgram.pedantic = previousStrictCompile;
        }
        errorMessage = shader.getLog();
        if (!shader.isCompiled()) {
            // The failed program is disposed and cleared, so later initialize calls return false.
            shader.dispose();
            shader = null;
            return false;
        }
        // The batch always has room for at least 256 particles; for example, a capacity of 100
        // gives 256 slots and a 2816-float vertex array.
        int cap = Math.max(config.capacity, 256);
        mesh = TerrainAtlas.createMeshBatch(false, cap, 0,
                new VertexAttribute(32, 3, 5126, false, "a_pos"),
                new VertexAttribute(32, 4, 5126, false, "a_color"),
                new VertexAttribute(32, 4, 5126, false, "a_tex"));
        // 11 float vērtības uz daļiņu: pozīcija (3), krāsa (4), tekstūra (4)
        vertexData = new float[cap * 11];
        FloatBuffer range = BufferUtils.newFloatBuffer(2);
        GLES20.glGetFloatv(GLES20.GL_ALIASED_POINT_SIZE_RANGE, range);
        // The second value is the largest point size the device supports, clamped to 1..96; a
        // reported 1024 gives 96, and 64 stays 64.
        maxPointSize = Math.min(96.0f, Math.max(1.0f, range.get(1)));
        return true;
    }

    /**
     * count is the number of particles already written to vertexData and should not exceed the
     * capacity chosen in initialize; zero draws nothing.
     */
    public final void render(Matrix4 view, Matrix4 projection, Vector3 lightPosition, float time, int count) {
        if (count == 0) {
            return;
        }
        mesh.setVertices(vertexData, 0, count * 11);
        Generation atlas = TerrainAtlas.wallFirstAtlas;
        if (atlas.isReady()) {
            // Without a ready atlas, the default texture is bound instead, so the sampler never
            // reads an unbound unit.
            atlas.bindAtlas();
        } else {
            TerrainAtlas.bindBlankTexture(0);
        }
        shader.bind();
        shader.setUniformMatrix("Model", modelMatrix);
        shader.setUniformMatrix("View", view);
        shader.setUniformMatrix("Projection", projection);
        shader.setUniformf("SizeMult", sizeMult);
        ((Buffer) viewportBuffer).clear();
        GlStateCache.writeViewport(viewportBuffer);
        // The projection is copied into a scratch matrix first, so the caller's projection is left
        // untouched when it is combined with the view.
        System.arraycopy(projection.val, 0, projectionView.val, 0, projectionView.val.length);
        Matrix4.mul(projectionView.val, view.val);
        // Puse no skatloga platuma, reizināta ar projekcijas X ass mērogu
        float worldSizeProjection = viewportBuffer.get(2) * 0.5f * (float) Math.sqrt(
                projectionView.val[0] * projectionView.val[0]
                        + projectionView.val[4] * projectionView.val[4]
                        + projectionView.val[8] * projectionView.val[8]);
        // With a viewport 1080 wide and a unit axis scale, this is 540.
        shader.setUniformf("WorldSizeProjection", worldSizeProjection);
        shader.setUniformf("MaxPointSize", maxPointSize);
        shader.setUniformf("Brightness", brightness);
        shader.setUniformf("AlphaCutOff", alphaCutOff);
        // Optional uniforms are set only when the compiled shader declares them.
        if (shader.hasUniform("Time")) {
            shader.setUniformf("Time", time);
        }
        shader.setUniformf("ClippingPlane", 0.0f, 0.0f, 0.0f, 0.0f);
        if (lightPosition != null) {
            shader.setUniformf("Player", lightPosition.x, lightPosition.y, lightPosition.z);
        } else {
            shader.setUniformf("Player", 0.0f, 0.0f, 0.0f);
        }
        shader.setUniformi("TexSampler", 0);
        if (shader.hasUniform("BackgroundSampler")) {
            LightGrid.INSTANCE.bindTexture();
            // The sampler is pointed at texture unit 19 for the light grid texture.
            shader.setUniformi("BackgroundSampler", 19);
        }
        if (shader.hasUniform("BackgroundSampling[0]")) {
            shader.setUniformf("BackgroundSampling[0]", 0.0f);
        }
        if (shader.hasUniform("RenderLimit")) {
            shader.setUniformf("RenderLimit", 0.0f);
        }
        if (shader.hasUniform("FogData[0]")) {
            shader.setUniformf("FogData[0]", 0.0f);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Particles are depth-tested against the scene but write no depth, so overlapping
        // translucent points do not hide one another.
        GLES20.glDepthMask(false);
        mesh.render(shader, GLES20.GL_POINTS, 0, count);
        // The depth mask and blending are restored afterwards, while the depth test is left
        // enabled.
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
