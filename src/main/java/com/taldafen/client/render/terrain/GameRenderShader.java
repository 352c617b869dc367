/*
 * Loads a vertex and a fragment GLSL source from the classpath, rewrites fixed placeholder lines,
 * and compiles them into one libGDX ShaderProgram. It then offers setters that upload uniforms
 * only while a program exists, and mostly only when the program declares the named uniform.
 * ensureCompiled must succeed before any setter has an effect, and every setter returns quietly
 * while the program is null. Each instance lazily creates and owns two 1x1 white textures, one 2D
 * and one 2D array, which stand in for unbound samplers; dispose frees them together with the
 * program.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.render.ShaderPreprocess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Compiles the bundled {@code game_render} shader source into a single
 * shader program.
 */
public final class GameRenderShader {

    /** Light slot count compiled into the shader in place of the LIGHT_BUFFER placeholder. */
    private static final int LIGHT_BUFFER_SLOTS = 64;
    /**
     * Texture unit that holds the white 2D texture in setFlatTerrainUniforms; parkSampler2D points
     * samplers at this same unit, so the two uses must stay equal.
     */
    private static final int SAFE_2D_UNIT = 7;
    /**
     * A new libGDX Matrix3 is the identity, so flat rendering passes normals through
     * untransformed; it is shared by all instances and never modified here.
     */
    private static final Matrix3 IDENTITY_NORMAL = new Matrix3();

    private final String vertexPath;
    private final String fragmentPath;
    /**
     * Applies only to the fragment source; the vertex source is always preprocessed with inlining
     * off.
     */
    private final boolean inlineGlobals;

    /**
     * Null before the first compile attempt and after dispose; a stored program that failed to
     * compile is disposed and replaced, not reused.
     */
    private ShaderProgram program;
    /**
     * Null until ensureCompiled gets past its early return; afterwards it holds either the fixed
     * missing-source message or the program log.
     */
    private String compileLog;
    /**
     * GL names of the lazily created white textures; zero means not yet created, and dispose
     * resets them to zero so the next bind call recreates them.
     */
    private int whiteTexHandle;
    private int white2dHandle;
    /**
     * Limits the missing-GL30 warning to one print per instance.
     */
    private boolean warnedNoGl30;

    public GameRenderShader() {
        this("/assets/shaders/game_render.vert",
                "/assets/shaders/game_render.frag", true);
    }

    /** Shader for the shadow depth pass. */
    static GameRenderShader shadowDepthShader() {
        return new GameRenderShader("/assets/shaders/shadow.vert",
                "/assets/shaders/shadow.frag", true);
    }

    private GameRenderShader(String vertexPath, String fragmentPath, boolean inlineGlobals) {
        this.vertexPath = vertexPath;
        this.fragmentPath = fragmentPath;
        this.inlineGlobals = inlineGlobals;
    }

    /** Compiles the program if needed. Returns {@code true} when the program is usable. */
    public boolean ensureCompiled() {
        // A compiled program is kept as is, so the sources are read and preprocessed only on the
        // first call or after a failure or dispose.
        if (program != null && program.isCompiled()) {
            return true;
        }

        String vert = preprocess(readClasspath(vertexPath), false);
        String frag = preprocess(readClasspath(fragmentPath), inlineGlobals);
        // When a source is missing, any earlier program, even a failed one, is left in place and
        // isCompiled stays false.
        if (vert == null || frag == null) {
            compileLog = "shader source missing on classpath";
            return false;
        }

        // Frees the uncompiled program before building a new one, so its GL objects are not
        // leaked.
        if (program != null) {
            program.dispose();
            program = null;
        }
        // The global pedantic flag is switched off only around construction and is restored in
        // finally, so other shader programs see the previous setting even if construction throws.
        boolean previous = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            program = new ShaderProgram(vert, frag);
        } finally {
            ShaderProgram.pedantic = previous;
        }
        // The log is kept on success as well as on failure, so callers can read warnings too.
        compileLog = program.getLog();
        return program.isCompiled();
    }

    /**
     * Uses plain string replacements that match only the exact placeholder lines, so a source
     * without them passes through unchanged; the version and precision step runs last, on the
     * fully substituted text.
     */
    private static String preprocess(String src, boolean inlineGlobals) {
        if (src == null) {
            return null;
        }
        String out = src;
        // On other renderers the placeholder line is replaced by an empty string, which leaves
        // INTEL_GPU undefined.
        out = out.replace("#define INTEL_GPU ?",
                isIntelGpu() ? "#define INTEL_GPU 1" : "");
        if (inlineGlobals) {
            String globals = readClasspath("/assets/shaders/globals.glsl");
            // A missing globals file is not an error: the placeholder is removed and compilation
            // goes ahead.
            out = out.replace("#define GLOBALS", globals != null ? globals : "");
        }
        // For example, the placeholder line becomes #define LIGHT_BUFFER 64.
        out = out.replace("#define LIGHT_BUFFER XXX_FROM_CLIENT",
                "#define LIGHT_BUFFER " + LIGHT_BUFFER_SLOTS);
        return ShaderPreprocess.versionAndPrecision(out);
    }

    /**
     * Queries the current GL context, so it must run on the thread that owns that context; any
     * exception, including one from a null Gdx.gl, falls back to the non-Intel path.
     */
    private static boolean isIntelGpu() {
        // The obmedex.forceIntelShader system property, compared case-insensitively to "true",
        // forces the Intel path without querying the driver.
        if ("true".equalsIgnoreCase(System.getProperty("obmedex.forceIntelShader"))) {
            return true;
        }
        try {
            String renderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
            // Matching is a substring test on the lowercased renderer string.
            return renderer != null && renderer.toLowerCase().contains("intel");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads a UTF-8 resource line by line and rejoins the lines with '\n', so CRLF endings are
     * normalised and the result always ends in a newline; a missing resource or any read error
     * yields null, which ensureCompiled reports as missing source.
     */
    private static String readClasspath(String path) {
        try (InputStream stream = GameRenderShader.class.getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean isCompiled() {
        return program != null && program.isCompiled();
    }

    public String getCompileLog() {
        return compileLog;
    }

    /**
     * Returns the live program, which may be null or uncompiled; it is replaced on recompilation
     * and disposed by dispose, so callers should not keep it across those calls.
     */
    public ShaderProgram raw() {
        return program;
    }

    public void bind() {
        if (program != null) {
            program.bind();
        }
    }

    /**
     * Skips quietly when the uniform is absent, which also happens when the driver drops a uniform
     * the shader never uses.
     */
    public void setNormalMatrix(Matrix3 m) {
        if (program != null && program.hasUniform("Normal")) {
            program.setUniformMatrix("Normal", m);
        }
    }

    /** Uploads the scene matrices the compiled shader actually declares. */
    public void setMvp(Matrix4 model, Matrix4 view, Matrix4 projection) {
        if (program == null) {
            return;
        }
        // Each matrix is uploaded only if the program declares it.
        if (program.hasUniform("Model")) {
            program.setUniformMatrix("Model", model);
        }
        if (program.hasUniform("View")) {
            program.setUniformMatrix("View", view);
        }
        if (program.hasUniform("Projection")) {
            program.setUniformMatrix("Projection", projection);
        }
        /* ClippingPlane is a vec4 uploaded as four floats; a zero plane resets it. */
        if (program.hasUniform("ClippingPlane")) {
            program.setUniformf("ClippingPlane", 0f, 0f, 0f, 0f);
        }
    }

    /**
     * Because setMvp zeroes ClippingPlane, a plane set here takes effect only if this call comes
     * after setMvp.
     */
    public void setClipPlane(float a, float b, float c, float d) {
        if (program != null && program.hasUniform("ClippingPlane")) {
            program.setUniformf("ClippingPlane", a, b, c, d);
        }
    }

    /**
     * Shared guard for named scalar uniforms; absent names are skipped, which the baked-animation
     * and flat-terrain setters rely on.
     */
    public void setFloat(String name, float v) {
        if (program != null && program.hasUniform(name)) {
            program.setUniformf(name, v);
        }
    }

    public void setInt(String name, int v) {
        if (program != null && program.hasUniform(name)) {
            program.setUniformi(name, v);
        }
    }

    /** Disables baked-animation vertex texture fetch. */
    public void disableBakedAnimation() {
        // Unlike setBakedAnimation, this leaves the sampler units and frame rows as they were.
        if (program != null && program.hasUniform("BakedAnimationEnabled")) {
            program.setUniformi("BakedAnimationEnabled", 0);
        }
    }

    /**
     * Enables baked animation and points its samplers at the given texture
     * units, interpolating between two frame rows by {@code progress}.
     */
    public void setBakedAnimation(int positionTexUnit, int normalTexUnit,
                                  int frame1Row, int frame2Row, float progress) {
        if (program == null) {
            return;
        }
        // Every value goes through setInt or setFloat, so any uniform the shader lacks is skipped;
        // the two unit arguments are texture unit indices, and binding the textures to those units
        // is up to the caller.
        setInt("BakedAnimationEnabled", 1);
        setInt("BakedPositionAlpha", positionTexUnit);
        setInt("BakedNormals", normalTexUnit);
        setInt("BakedFrame1Row", frame1Row);
        setInt("BakedFrame2Row", frame2Row);
        setFloat("BakedFrameProgress", progress);
    }

    /** Binds the material property atlas and clock when materials are ready. */
    public void setMaterialUniforms(float timeSeconds) {
        if (program == null) {
            return;
        }
        // When materials are not ready, the dimension is set to 0 and the sampler and clock are
        // left untouched.
        boolean ready = TextureMaterials.isMaterialReady();
        if (program.hasUniform("TexturePropertyDimension")) {
            program.setUniformf("TexturePropertyDimension",
                    ready ? 2048f : 0f);
        }
        if (ready && program.hasUniform("TexturePropertySampler")) {
            // The sampler is always pointed at texture unit 9, so the atlas has to be bound on
            // that unit for lookups to read it.
            program.setUniformi("TexturePropertySampler",
                    9);
        }
        if (ready && program.hasUniform("Time")) {
            // setSceneLighting also writes Time; whichever of the two calls runs later wins.
            program.setUniformf("Time", timeSeconds);
        }
    }

    /**
     * Floor blending samplers, layers, tile size, decay distance and origin.
     */
    public void setFloorBlending(boolean enabled, int textureUnit, int weightUnit,
                                 int textureLayer, int weightLayer,
                                 float samplerTileSize, float decayDistance,
                                 float originX, float originZ) {
        if (program == null) {
            return;
        }
        program.setUniformf("FloorBlending", enabled ? 1f : 0f);
        // Sampler uniforms receive texture unit indices, while the two layer arguments are
        // uploaded as plain integers.
        if (program.hasUniform("FloorBlendingSampler1")) {
            program.setUniformi("FloorBlendingSampler1", textureUnit);
        }
        if (program.hasUniform("FloorBlendingSampler2")) {
            program.setUniformi("FloorBlendingSampler2", weightUnit);
        }
        if (program.hasUniform("FloorBlendingTextures")) {
            program.setUniformi("FloorBlendingTextures", textureLayer);
        }
        if (program.hasUniform("FloorBlendingWeights")) {
            program.setUniformi("FloorBlendingWeights", weightLayer);
        }
        if (program.hasUniform("FloorSamplerTileSize")) {
            program.setUniformf("FloorSamplerTileSize", samplerTileSize);
        }
        if (program.hasUniform("FloorDecayDistance")) {
            program.setUniformf("FloorDecayDistance", decayDistance);
        }
        /* Origin is uploaded as (z, x). */
        if (program.hasUniform("FloorBlendOrigin")) {
            program.setUniformf("FloorBlendOrigin", originZ, originX);
        }
    }

    /**
     * Disables fog, blending, shadows, lights and baked animation so meshes
     * render in flat colours at full brightness.
     */
    public void setFlatTerrainUniforms() {
        if (program == null) {
            return;
        }
        // Fog is switched off by zeroing only FogData[0]; the other fog entries keep their
        // previous values.
        setFloat("Brightness", 1f);
        setFloat("RenderLimit", 0f);
        setFloat("FogData[0]", 0f);
        setFloat("AlphaMult", 1f);
        setFloat("AlphaCutOff", 0f);
        setInt("RenderType", 0);
        // Written through setFloat, so unlike in setFloorBlending it is skipped when the program
        // lacks it.
        setFloat("FloorBlending", 0f);
        if (program.hasUniform("FloorBlendOrigin")) {
            program.setUniformf("FloorBlendOrigin", 0f, 0f);
        }
        setFloat("NormalMaps", 0f);
        setNormalMatrix(IDENTITY_NORMAL);
        setInt("BakedAnimationEnabled", 0);
        /* Shadow maps off. */
        setInt("ActiveShadowMaps", 0);
        /* No point/spot lights. */
        setInt("LightCount", 0);
        /*
         * Park every sampler2D uniform on a 1x1 white texture so none of them
         * reads whatever texture was left on another unit.
         */
        bindWhite2DTexture(SAFE_2D_UNIT);
        // bindWhite2DTexture has just returned with unit 0 active, so bindings made after this
        // call land on unit 0, not on the parked unit; TexSampler is not parked here because
        // bindWhiteArrayTexture handles it.
        parkSampler2D("ShadowSampler0");
        parkSampler2D("ShadowSampler1");
        parkSampler2D("ShadowSampler2");
        parkSampler2D("ShadowSampler3");
        parkSampler2D("TexturePropertySampler");
        parkSampler2D("BakedPositionAlpha");
        parkSampler2D("BakedNormals");
        parkSampler2D("BackgroundSampler");
    }

    /**
     * Area brightness, clock and camera position for the scene shader.
     */
    public void setSceneLighting(float areaBrightness, float timeSeconds,
                                 float camX, float camY, float camZ) {
        if (program == null) {
            return;
        }
        if (program.hasUniform("AreaBrightness")) {
            program.setUniformf("AreaBrightness", areaBrightness);
        }
        if (program.hasUniform("Camera")) {
            program.setUniformf("Camera", camX, camY, camZ);
        }
        if (program.hasUniform("Time")) {
            program.setUniformf("Time", timeSeconds);
        }
    }

    public void setPlayer(float x, float y, float z) {
        if (program != null) {
            program.setUniformf("Player", x, y, z);
        }
    }

    /**
     * Single-slice shadow map with one light-space VP. See also
     * {@link #setShadowUniforms(Matrix4[], int[], float[], int, float, float, float, float, float)}.
     */
    public void setShadowUniforms(Matrix4 lightVp, int samplerUnit,
                                  float sunX, float sunY, float sunZ,
                                  float shadowStep, float resolution,
                                  float density) {
        if (program == null) {
            return;
        }
        // Sets exactly one active slice and writes slice 0 without checking for the uniforms; the
        // other slices keep their earlier values.
        program.setUniformi("ActiveShadowMaps", 1);
        program.setUniformMatrix("ShadowProjections[0]", lightVp);
        program.setUniformi("ShadowSampler0", samplerUnit);
        program.setUniformf("ShadowDirection", sunX, sunY, sunZ);
        program.setUniformf("ShadowMapSteps[0]", shadowStep);
        program.setUniformf("ShadowResolution", resolution);
        program.setUniformf("ShadowDensity", density);
        program.setUniformf("ShadowInterpolationDistance", 128f);
    }

    /**
     * Cascaded shadow maps — one light-space VP + texture unit per slice.
     */
    public void setShadowUniforms(Matrix4[] lightVps, int[] samplerUnits,
                                  float[] steps, int activeCount,
                                  float sunX, float sunY, float sunZ,
                                  float resolution, float density) {
        if (program == null) {
            return;
        }
        // lightVps, samplerUnits and steps must each hold at least activeCount entries; for i = 2
        // the names are ShadowProjections[2], ShadowSampler2 and ShadowMapSteps[2], and an
        // activeCount of 0 skips the loop.
        program.setUniformi("ActiveShadowMaps", activeCount);
        program.setUniformf("ShadowDirection", sunX, sunY, sunZ);
        program.setUniformf("ShadowResolution", resolution);
        program.setUniformf("ShadowDensity", density);
        program.setUniformf("ShadowInterpolationDistance", 128f);
        for (int i = 0; i < activeCount; i++) {
            String proj = "ShadowProjections[" + i + "]";
            String sampler = "ShadowSampler" + i;
            String step = "ShadowMapSteps[" + i + "]";
            if (program.hasUniform(proj)) {
                program.setUniformMatrix(proj, lightVps[i]);
            }
            if (program.hasUniform(sampler)) {
                program.setUniformi(sampler, samplerUnits[i]);
            }
            if (program.hasUniform(step)) {
                program.setUniformf(step, steps[i]);
            }
        }
    }

    public void setFog(float fogStart, float fogEnd, float r, float g, float b) {
        if (program == null) {
            return;
        }
        // FogData gets eight floats: start, end, the RGB colour, then three zeros;
        // BackgroundSampling[0] is zeroed as well.
        program.setUniformf("FogData[0]", fogStart);
        program.setUniformf("FogData[1]", fogEnd);
        program.setUniformf("FogData[2]", r);
        program.setUniformf("FogData[3]", g);
        program.setUniformf("FogData[4]", b);
        program.setUniformf("FogData[5]", 0f);
        program.setUniformf("FogData[6]", 0f);
        program.setUniformf("FogData[7]", 0f);
        program.setUniformf("BackgroundSampling[0]", 0f);
    }

    /**
     * Binds a 1x1 opaque white {@code TEXTURE_2D_ARRAY} to the given texture
     * unit and points the {@code TexSampler} uniform at it, so the texture
     * lookup leaves the per-vertex colour unchanged instead of reading an
     * unbound array texture.
     */
    public void bindWhiteArrayTexture(int unit) {
        // Array textures need the GL30 interface; without it the method warns once and returns
        // without setting TexSampler.
        GL30 gl = Gdx.gl30;
        if (gl == null) {
            if (!warnedNoGl30) {
                warnedNoGl30 = true;
                System.err.println("[GameRenderShader] Gdx.gl30 null — sampler2DArray TexSampler cannot be bound; terrain will be black.");
            }
            return;
        }
        // The texture is created on the first call, and creation binds it to the requested unit
        // first so that the upload and filter settings apply to it.
        if (whiteTexHandle == 0) {
            whiteTexHandle = gl.glGenTexture();
            gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
            gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, whiteTexHandle);
            // Four 0xFF bytes make one opaque white RGBA texel; flip rewinds the buffer so the
            // upload reads from the start, and the Buffer cast keeps the call working on runtimes
            // where ByteBuffer overrides flip.
            ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            px.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
            ((Buffer) px).flip();
            gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8,
                    1, 1, 1, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, px);
            // Nearest filtering without mipmaps; the GL default minification filter uses mipmaps,
            // and a texture with only level 0 would be incomplete under it.
            gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
            gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        } else {
            gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
            gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, whiteTexHandle);
        }
        // Unlike bindWhite2DTexture, this leaves the requested unit active afterwards.
        if (program != null && program.hasUniform("TexSampler")) {
            program.setUniformi("TexSampler", unit);
        }
    }

    /** Points an unused 2D sampler uniform at the shared white texture. */
    private void parkSampler2D(String name) {
        // Has the intended effect only after bindWhite2DTexture(SAFE_2D_UNIT) has placed the white
        // texture on that unit.
        if (program != null && program.hasUniform(name)) {
            program.setUniformi(name, SAFE_2D_UNIT);
        }
    }

    /**
     * Binds the shared 1x1 white 2D texture to the given unit, then makes
     * unit 0 active again.
     */
    public void bindWhite2DTexture(int unit) {
        if (Gdx.gl == null) {
            return;
        }
        // The unit is made active before binding, since glBindTexture applies to the active unit.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
        if (white2dHandle == 0) {
            white2dHandle = Gdx.gl.glGenTexture();
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, white2dHandle);
            ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            px.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF);
            ((Buffer) px).flip();
            Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA,
                    1, 1, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, px);
            Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
            Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        } else {
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, white2dHandle);
        }
        // Restoring unit 0 means later bindings by other code land on unit 0 and do not replace
        // the white texture.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    public void dispose() {
        if (program != null) {
            program.dispose();
            program = null;
        }
        // Textures are freed only while Gdx.gl is available; otherwise their handles stay
        // non-zero.
        if (whiteTexHandle != 0 && Gdx.gl != null) {
            Gdx.gl.glDeleteTexture(whiteTexHandle);
            whiteTexHandle = 0;
        }
        if (white2dHandle != 0 && Gdx.gl != null) {
            Gdx.gl.glDeleteTexture(white2dHandle);
            white2dHandle = 0;
        }
    }
}
