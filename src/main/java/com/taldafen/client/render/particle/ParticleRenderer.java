package com.taldafen.client.render.particle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.taldafen.client.render.ShaderPreprocess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Point-sprite particle renderer.
 *
 * <p>Single shader program compiled from
 * {@code assets/shaders/particle_render.{vert,frag}}; simulation is done
 * CPU-side by the {@link ParticlePool}. Per frame, the renderer:
 * <ol>
 *   <li>Ticks the pool.</li>
 *   <li>Uploads packed float vertex data to a private {@link Mesh}.</li>
 *   <li>Binds the program, sets uniforms, enables blend
 *       {@code [SrcAlpha, OneMinusSrcAlpha]}, depth-test ON, depth-write OFF,
 *       and renders the packed particles as points.</li>
 * </ol>
 */
public class ParticleRenderer {

    /** Vertex floats per particle (pos.xyz + color.rgba + scale/brightness/frame). */
    private static final int FLOATS_PER_VERTEX = 10;

    /** Shader resource paths. */
    private static final String VERT = "/assets/shaders/particle_render.vert";
    private static final String FRAG = "/assets/shaders/particle_render.frag";
    private static final String GLOBALS = "/assets/shaders/globals.glsl";

    /** Number of light-buffer slots substituted into the shader source. */
    private static final int LIGHT_BUFFER_SLOTS = 64;

    private final ParticlePool pool;

    private ShaderProgram program;
    private Mesh          mesh;
    private float[]       vertexScratch;
    private String        compileLog = "";
    private boolean       initialised;

    /** Identity matrix — particles ship in world space already (no Model transform). */
    private final Matrix4 identity = new Matrix4();

    /** Global brightness multiplier. Default 1.0. */
    private float brightness = 1f;

    /** Global size multiplier. Default 1.0. */
    private float sizeMult = 1f;

    /** Alpha cut-off threshold. Pixels below discard. */
    private float alphaCutOff = 0.001f;

    public ParticleRenderer(ParticlePool pool) {
        this.pool = pool;
    }

    /**
     * Compile shader + allocate the shared mesh. Idempotent; safe to call
     * every frame but only does work on first invocation.
     *
     * @return true if the renderer is ready for {@link #renderFrame}.
     */
    public boolean init() {
        // After the first call, init only reports the earlier outcome. A failed compile is not
        // retried, and init does not rebuild resources released by dispose, because initialised
        // stays true.
        if (initialised) return program != null;
        initialised = true;

        if (!ParticleConfig.isInitialised()) {
            ParticleConfig.init();
        }

        // Only the fragment source gets globals.glsl spliced in; both sources get the LIGHT_BUFFER
        // patch.
        String vert = preprocess(readClasspath(VERT), false);
        String frag = preprocess(readClasspath(FRAG), true);
        // readClasspath returns null for a missing or unreadable resource, and preprocess passes
        // that null through.
        if (vert == null || frag == null) {
            compileLog = "particle shader source missing on classpath";
            return false;
        }

        // Disable pedantic uniform checks while building this program, then restore.
        boolean prevPedantic = ShaderProgram.pedantic;
        // The global flag is restored in finally, so a throwing constructor cannot leave it
        // changed for every other ShaderProgram.
        ShaderProgram.pedantic = false;
        try {
            program = new ShaderProgram(vert, frag);
        } finally {
            ShaderProgram.pedantic = prevPedantic;
        }
        // The log is kept before program is nulled so getCompileLog can explain a failed compile.
        compileLog = program.getLog();
        if (!program.isCompiled()) {
            program.dispose();
            program = null;
            return false;
        }

        // One vertex per pooled particle; single GL_POINTS draw per frame.
        int cap = pool.capacity();
        VertexAttribute posAttr   = new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_pos");
        VertexAttribute colAttr   = new VertexAttribute(VertexAttributes.Usage.Generic, 4, "a_color");
        // 3 + 4 + 3 components = 10 floats. This must equal FLOATS_PER_VERTEX and the write order
        // in packVertices.
        VertexAttribute params    = new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_tex");
        // No index buffer; points are drawn straight from the vertex order.
        mesh = new Mesh(/*isStatic*/ false, cap, /*maxIndices*/ 0, posAttr, colAttr, params);
        vertexScratch = new float[cap * FLOATS_PER_VERTEX];
        return true;
    }

    public String getCompileLog() { return compileLog; }
    public boolean isReady()      { return program != null && mesh != null; }

    public void setBrightness(float b) { this.brightness = b; }
    public void setSizeMult(float s)   { this.sizeMult = s; }

    /**
     * Render one frame of particles.
     *
     * <p>Caller must supply the live camera view + projection matrices.
     * Particles are already in world space, so {@code Model} is identity.
     *
     * @param view  current view matrix
     * @param proj  current projection matrix
     * @param camPos camera position in world-space (optional; null uploads the origin)
     * @param dtSeconds  frame delta passed to the pool tick
     */
    public void renderFrame(Matrix4 view, Matrix4 proj, com.badlogic.gdx.math.Vector3 camPos, double dtSeconds) {
        // Not ready also means the pool is not ticked, so simulation pauses until init succeeds.
        if (!isReady()) return;

        pool.tick(dtSeconds);
        int count = pool.activeCount();
        if (count <= 0) return;

        // q can be below count because particles without a config or with a non-positive size are
        // dropped.
        int q = packVertices(count);
        if (q <= 0) return;

        // Only the first q packed vertices are uploaded; the rest of the scratch array is stale.
        mesh.setVertices(vertexScratch, 0, q * FLOATS_PER_VERTEX);

        program.bind();
        program.setUniformMatrix("Model",      identity);
        program.setUniformMatrix("View",       view);
        program.setUniformMatrix("Projection", proj);

        program.setUniformf("SizeMult",      sizeMult);
        program.setUniformf("Brightness",    brightness);
        program.setUniformf("AlphaCutOff",   alphaCutOff);
        // ClippingPlane: zero vector.
        program.setUniformf("ClippingPlane", 0f, 0f, 0f, 0f);
        if (camPos != null) {
            program.setUniformf("Player", camPos.x, camPos.y, camPos.z);
        } else {
            program.setUniformf("Player", 0f, 0f, 0f);
        }
        program.setUniformi("TexSampler", 0);
        // Optional uniforms: only set when the program exposes them.
        if (program.hasUniform("RenderLimit")) {
            program.setUniformf("RenderLimit", 0f);
        }
        if (program.hasUniform("FogData[0]")) {
            program.setUniformf("FogData[0]", 0f);
        }

        // Depth test stays on so opaque geometry hides particles. Depth write is off so
        // overlapping translucent particles do not cut each other out.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);

        mesh.render(program, GL30.GL_POINTS, 0, q);

        // Depth writes and blending are restored. Depth test is left enabled.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /** Pack active particles into {@link #vertexScratch}; returns count actually written. */
    private int packVertices(int active) {
        // q is the write slot and iter the read slot, so skipped particles leave no gaps in the
        // buffer.
        int q = 0;
        for (int iter = 0; iter < active; iter++) {
            Particle p = pool.at(iter);
            ParticleConfig cfg = p.config;
            if (cfg == null) continue;
            float size = (float) p.finalSize();
            if (size <= 0f) continue;  // only particles with a positive size are drawn

            int idx = q * FLOATS_PER_VERTEX;
            vertexScratch[idx++] = p.position.x;
            vertexScratch[idx++] = p.position.y;
            vertexScratch[idx++] = p.position.z;

            // Colour: lerp from start to end colour over the particle's lifetime,
            // as normalised 0..1 floats. A negative start colour means white.
            double timeFrac = p.elapsed / cfg.lifetimeTicks();
            int startRgb = cfg.startColorRgb();
            int endRgb   = cfg.endColorRgb();
            float r, g, b;
            // A negative start gives white and the end colour is ignored. A negative end alone
            // holds the start colour.
            if (startRgb < 0) { r = 1f; g = 1f; b = 1f; }
            else {
                float sr = ((startRgb >> 16) & 0xff) / 255f;
                float sg2 = ((startRgb >> 8) & 0xff) / 255f;
                float sb  = (startRgb & 0xff) / 255f;
                if (endRgb < 0) { r = sr; g = sg2; b = sb; }
                else {
                    float er = ((endRgb >> 16) & 0xff) / 255f;
                    float eg = ((endRgb >> 8)  & 0xff) / 255f;
                    float eb = (endRgb & 0xff) / 255f;
                    float tt = (float) timeFrac;
                    r = sr + (er - sr) * tt;
                    g = sg2 + (eg - sg2) * tt;
                    b = sb  + (eb - sb)  * tt;
                }
            }
            float alpha = (float) p.brightness;
            // The alpha channel is clamped to 0..1, but the same brightness goes unclamped into
            // the params slot below.
            if (alpha < 0) alpha = 0; else if (alpha > 1) alpha = 1;

            vertexScratch[idx++] = r;
            vertexScratch[idx++] = g;
            vertexScratch[idx++] = b;
            vertexScratch[idx++] = alpha;

            // Scale / brightness / frame:
            //   x = size (finalSize used for both axes)
            //   y = brightness (unclamped)
            //   z = sprite frame
            vertexScratch[idx++] = size;
            vertexScratch[idx++] = (float) p.brightness;
            vertexScratch[idx++] = p.spriteFrameId;

            q++;
        }
        return q;
    }

    /** Release all GPU resources. */
    public void dispose() {
        // Fields are nulled so isReady turns false and renderFrame stops drawing.
        if (mesh != null)    { mesh.dispose();    mesh = null; }
        if (program != null) { program.dispose(); program = null; }
    }

    // ------------------------------------------------------------------ //
    //   Shader source loading + preprocessing                            //
    // ------------------------------------------------------------------ //

    /**
     * Expand {@code #define GLOBALS} via the shared globals.glsl (fragment
     * shader only), patch the {@code LIGHT_BUFFER} XXX sentinel to a literal,
     * and pass the result through {@link ShaderPreprocess#versionAndPrecision}.
     */
    private static String preprocess(String src, boolean isFrag) {
        if (src == null) return null;
        String out = src;
        if (isFrag) {
            String globals = readClasspath(GLOBALS);
            // A missing globals.glsl expands the marker to nothing instead of failing.
            out = out.replace("#define GLOBALS", globals != null ? globals : "");
        }
        // This needs an exact text match; any other spelling is left as is.
        out = out.replace("#define LIGHT_BUFFER XXX_FROM_CLIENT",
                          "#define LIGHT_BUFFER " + LIGHT_BUFFER_SLOTS);
        return ShaderPreprocess.versionAndPrecision(out);
    }

    private static String readClasspath(String path) {
        // Any read failure returns null, just like a missing resource.
        try (InputStream is = ParticleRenderer.class.getResourceAsStream(path)) {
            if (is == null) return null;
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
