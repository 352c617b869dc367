/*
 * Compiles a GL shader program from classpath sources and then pushes per-frame, per-batch and
 * per-draw uniforms into it. compile() reads the vertex and fragment text with readResourceText
 * and expands their markers with preprocessShader. When allowed, it test-links a hardware shadow
 * variant with probeComparisonShaders before building the program. The setters then write uniforms
 * by name, and nearly all of them return early while program is null, so compile() must succeed
 * first. Several caches (dirtyMask matrices, floor slots, AlphaMult bits, the MaritimeRigCount
 * flag) skip redundant uploads, and compile, resetState and release clear them together.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;

import com.badlogic.gdx.Application;
import glsl.BaseHolder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import app.journal.GameClient;
import app.journal.ModelData;
import app.lighting.LightGrid;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.StreamUtils;
import app.worldmap.MastSail;
import app.model.ShipState;
import app.model.ShipWorld;
import app.base.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One instance holds at most one program at a time. Every cache field below describes only that
 * program, so it must be cleared whenever program is replaced or disposed, as compile, resetState
 * and release do.
 */
public final class GameRenderShader {

    /**
     * compile() reads both paths again on every rebuild. fragmentPath may be null (see
     * createShadowDepthShader), in which case compile uses an inline fragment source instead of a
     * resource.
     */
    public final String vertexPath, fragmentPath;
    /**
     * Applies only to the fragment source; compile always preprocesses the vertex source with
     * globals off.
     */
    public final boolean includeGlobals;
    /**
     * Only permits the variant; whether it actually linked is recorded separately in
     * hardwareShadowActive.
     */
    public final boolean hardwareShadowAllowed;
    public ShaderProgram program;
    /**
     * Set by compile: a fixed message when a source is missing, otherwise whatever program.getLog()
     * returns, even after a successful link.
     */
    public String shaderError;
    /** True when the hardware shadow filtering variant linked successfully. */
    public boolean hardwareShadowActive;
    /** One-shot guard for the Gdx.gl30-null warning in bindTexSampler. */
    public boolean gl30WarningShown;

    /**
     * Inlines the {@code maritime_rigging.glsl} / {@code maritime_stencil.glsl}
     * markers, the Intel define, optionally globals.glsl, and the light array sizes.
     */
    public static String preprocessShader(String src, boolean globals) {
        // A null source passes straight through so compile can report the missing file instead of
        // failing here.
        if (src == null) return null;
        // The contains check avoids reading the include file when the marker is absent; replace
        // then substitutes every occurrence of the marker.
        if (src.contains("#define MARITIME_RIGGING")) {
            src = src.replace("#define MARITIME_RIGGING",
                readResourceText("/assets/shaders/maritime_rigging.glsl"));
        }
        if (src.contains("#define MARITIME_STENCIL")) {
            src = src.replace("#define MARITIME_STENCIL",
                readResourceText("/assets/shaders/maritime_stencil.glsl"));
        }
        // The marker line either becomes a real define or disappears entirely, so shader code can
        // test it with #ifdef. It queries the GL renderer on each call, so a GL context must be
        // current.
        src = src.replace("#define INTEL_GPU ?", isIntelGpu() ? "#define INTEL_GPU 1" : "");
        if (globals) {
            String g = readResourceText("/assets/shaders/globals.glsl");
            src = src.replace("#define GLOBALS", g != null ? g : "");
        }
        // Both light array sizes are fixed at 256 whatever the marker text says.
        src = src.replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS 256");
        src = src.replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO 256");
        // The final pass runs after every marker above has been expanded, so it sees the included
        // text as well.
        return BaseHolder.normalize(src);
    }

    /** Livery colours (0xRRGGBB) indexed by the ship's livery codes 0..4. */
    public static final int[] PRIMARY_LIVERY_COLORS   = {0x000000, 0x315878, 0x733945, 0x32675D, 0x373B47};
    /**
     * All three tables must keep five entries, because setMaritimeRig maps any livery code outside
     * 0..4 to 0 and then indexes these arrays directly.
     */
    public static final int[] SECONDARY_LIVERY_COLORS = {0x000000, 0x84A9BC, 0xD99077, 0x9BC0A2, 0xBDAA78};
    public static final int[] TERTIARY_LIVERY_COLORS  = {0x000000, 0xE4D5AA, 0x343E63, 0x9C4B55, 0x82B1A3};

    /**
     * Entry s names the sampler for shadow map s. setShadowMaps indexes this array with s < n, so
     * it accepts at most four maps.
     */
    public static final String[] SHADOW_SAMPLER_NAMES = {
        "ShadowSampler0", "ShadowSampler1", "ShadowSampler2", "ShadowSampler3"
    };
    /**
     * A set bit means the matching cache array holds the value last uploaded. Zero means nothing
     * is known, so the next setter always uploads.
     */
    public int dirtyMask;  // bit0=normalMatrix bit1=View bit2=Projection
    /**
     * Static and shared by every instance; applyDefaultUniforms passes it to setNormalMatrix, so
     * it must not be modified.
     */
    public static final Matrix3 IDENTITY_NORMAL = new Matrix3();
    /**
     * The lengths 9 and 16 match 3x3 and 4x4 matrices, which matricesUnchanged compares element by
     * element.
     */
    public final float[] normalMatrixCache = new float[9];
    public final float[] viewMatrixCache   = new float[16];
    public final float[] projectionMatrixCache = new float[16];
    // Last values written to the cached floor uniforms, by slot (floats as raw bits).
    public final int[] intUniformCache = new int[6];
    // Bit mask of the intUniformCache slots holding a valid value; 0 = every cached
    // floor uniform is stale.
    public int floorCacheKey;
    // Program key the floor cache was filled for.
    public int lastFloorKey;
    // Last AlphaMult value written, as raw bits.
    public boolean alphaMultCached;
    /**
     * Meaningful only while alphaMultCached is true; compile and the resets clear that flag
     * instead of this field.
     */
    public int alphaMultBits;
    // A floor uniform written outside the cached setters makes the whole floor cache
    // stale. No-op while already dirty.
    public void invalidateFloorCache(String name) {
        // Once the mask is already zero, every floor slot will be rewritten anyway, so there is
        // nothing more to invalidate.
        if (floorCacheKey == 0) return;
        // Both the plain name and the "[0]" element name are listed because a uniform may be
        // addressed either way. Any match drops all six slots at once, not just the one that was
        // written.
        switch (name) {
            case "FloorBlendingSampler1", "FloorBlendingSampler1[0]",
                 "FloorBlendingSampler2", "FloorBlendingSampler2[0]",
                 "FloorBlendingTextures", "FloorBlendingTextures[0]",
                 "FloorBlendingWeights", "FloorBlendingWeights[0]",
                 "FloorSamplerTileSize", "FloorSamplerTileSize[0]",
                 "FloorDecayDistance", "FloorDecayDistance[0]" -> floorCacheKey = 0;
            default -> { }
        }
    }
    // Last CliffFallbackDepth value uploaded.
    public float  cliffFallbackDepth;
    // Set when a batch enabled water ripples, so clearWaterRipple must reset the count.
    public boolean waterRipplePending;
    // True when MaritimeRigCount was last set to 0.
    public boolean maritimeRigEmpty;
    // Scratch for the MaritimeMasts and MaritimeDamageMasts uniform arrays.
    public final float[] mastUniforms = new float[12];
    /**
     * Twelve floats each: three masts with four values per mast.
     */
    public final float[] damageMastUniforms = new float[12];

    /** Main game render shader without hardware shadow filtering. */
    public GameRenderShader() {
        this(false);
    }

    /** Main game render shader; the flag allows the hardware shadow filtering variant. */
    public GameRenderShader(boolean includeHardwareShadow) {
        // Uses the main game_render pair with globals.glsl inlined into the fragment stage.
        this("/assets/shaders/game_render.vert",
                "/assets/shaders/game_render.frag", true, includeHardwareShadow);
    }

    /**
     * @param includeGlobals whether the fragment source's {@code #define GLOBALS} marker
     *                       is replaced with globals.glsl.
     */
    public GameRenderShader(String vertexPath, String fragmentPath,
                boolean includeGlobals, boolean hardwareShadowAllowed) {
        this.vertexPath = vertexPath;
        this.fragmentPath = fragmentPath;
        this.includeGlobals = includeGlobals;
        this.hardwareShadowAllowed = hardwareShadowAllowed;
    }

    public static GameRenderShader createGameRenderBufferShader() {
        // Buffer variant with globals and no hardware shadow filtering.
        return new GameRenderShader("/assets/shaders/game_render_buffer.vert",
                "/assets/shaders/game_render_buffer.frag", true, false);
    }

    public static GameRenderShader createWithHardwareShadowFlag() {
        // Boolean.getBoolean reads a JVM system property and returns true only when its value is
        // "true", ignoring case.
        return new GameRenderShader(
                Boolean.getBoolean("obmedex.hardwareShadowFiltering"));
    }

    /** Shadow pass shader. */
    public static GameRenderShader createShadowShader() {
        return new GameRenderShader("/assets/shaders/shadow.vert",
                "/assets/shaders/shadow.frag", true, false);
    }

    /** Vertex-only shadow shader; compile() supplies a minimal fragment stage. */
    public static GameRenderShader createShadowDepthShader() {
        // isShadowShader compares only the vertex path, so it returns true both for this instance
        // and for createShadowShader.
        return new GameRenderShader(
                "/assets/shaders/shadow.vert", null,
                false, false);
    }

    /** Outline render shader. */
    public static GameRenderShader createOutlineShader() {
        // Outline variant with globals and no hardware shadow filtering.
        return new GameRenderShader("/assets/shaders/outline_render.vert",
                "/assets/shaders/outline_render.frag", true, false);
    }

    /** True when the GL renderer string names an Intel GPU. */
    public static boolean isIntelGpu() {
        try {
            String r = GLES20.glGetString(GLES20.GL_RENDERER);
            // Lower-casing with Locale.ROOT keeps the match independent of the device's default
            // locale. Any exception from the GL query counts as a non-matching GPU.
            return r != null && r.toLowerCase(Locale.ROOT).contains("intel");
        } catch (Exception e) {
            return false;
        }
    }

    public static String readResourceText(String path) {
        // The leading slash resolves the path from the classpath root. A missing resource yields
        // null rather than an exception.
        try (InputStream in = GameRenderShader.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            // Lines are re-joined with '\n', so the result always ends in a newline and any CR LF
            // line endings become LF.
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean compile() {
        // Returns early only when the existing program's b flag is set; otherwise a new program is
        // built and replaces it.
        if (program != null && program.isCompiled()) return true;
        // The vertex stage never receives globals.glsl, whatever includeGlobals says.
        String vert = preprocessShader(readResourceText(vertexPath), false);
        // The inline stage reads v_tex so the varying coming from shadow.vert is consumed, and it
        // discards fragments whose v_tex.z is below -1.5.
        String frag = preprocessShader(fragmentPath == null
            // Vertex-only shaders get a minimal fragment stage that consumes v_tex.
            ? "#version 300 es\nprecision highp float;\n"
                + "in vec3 v_tex;\n"
                + "void main() { if (v_tex.z < -1.5) discard; }\n"
            : readResourceText(fragmentPath), includeGlobals);
        // When either source is missing, the current program and the caches are left untouched.
        if (vert == null || frag == null) {
            shaderError = "shader source missing on classpath";
            return false;
        }
        // The static ShaderProgram.pedantic is forced to false while the program is constructed and restored in the
        // finally block, even if construction throws. setNormalMatrix and the livery upload read
        // ShaderProgram.pedantic later.
        boolean savedS = ShaderProgram.pedantic; ShaderProgram.pedantic = false;
        try {
            // Prefer the hardware shadow filtering variant when allowed, GL30 is present
            // and the GPU is not Intel; it is enabled by uncommenting its marker.
            hardwareShadowActive = false;
            if (hardwareShadowAllowed
                    && Gdx.gl30 != null
                    && !isIntelGpu()) {
                // The variant is switched on by replacing the exact commented marker text. A
                // fragment source without that text makes hardFrag identical to frag.
                String hardFrag = frag.replace("// HARDWARE_SHADOW_FILTERING",
                    "#define HARDWARE_SHADOW_FILTERING");
                // The probe compiles and links with raw GL and deletes everything afterwards, so
                // ShaderProgram is built from the variant only after it has been shown to link.
                if (probeComparisonShaders(vert, hardFrag)) {
                    if (program != null) program.dispose();
                    program = new ShaderProgram(vert, hardFrag);
                    hardwareShadowActive = program.isCompiled();
                }
            }
            // Also reached when the variant's program had b false; the plain variant then replaces
            // it.
            if (!hardwareShadowActive) {
                if (program != null) program.dispose();
                program = new ShaderProgram(vert, frag);
            }
            // After a new program the uploaded uniform values are unknown, so every cache is
            // marked stale and the next setters always write.
            dirtyMask = 0;
            floorCacheKey = 0;
            alphaMultCached = false;
            maritimeRigEmpty = false;
            cliffFallbackDepth = Float.NaN;
        } finally { ShaderProgram.pedantic = savedS; }
        shaderError = program.getLog();
        return program.isCompiled();
    }

    /** Test-compiles and links the given sources, deleting everything afterwards. */
    public static boolean probeComparisonShaders(String vertexSource,
            String fragmentSource) {
        // Handles start at 0 so the finally block deletes only what was actually created.
        int vertex = 0;
        int fragment = 0;
        int program = 0;
        boolean linked = false;
        // One status buffer is reused for both compile checks and the link check.
        IntBuffer status = BufferUtils.newIntBuffer(1);
        try {
            // Stage 0 is the vertex shader and stage 1 the fragment shader. Each handle is stored
            // before its zero check, so the finally block still deletes the vertex shader when
            // fragment creation fails.
            for (int stage = 0; stage < 2; stage++) {
                boolean vertexStage = stage == 0;
                int shader = GLES20.glCreateShader(vertexStage
                        ? GLES20.GL_VERTEX_SHADER
                        : GLES20.GL_FRAGMENT_SHADER);
                if (vertexStage) {
                    vertex = shader;
                } else {
                    fragment = shader;
                }
                if (shader == 0) {
                    return false;
                }
                GLES20.glShaderSource(shader, (vertexStage ? vertexSource
                        : fragmentSource) + "");
                GLES20.glCompileShader(shader);
                GLES20.glGetShaderiv(shader,
                        GLES20.GL_COMPILE_STATUS, status);
                // A compile failure logs the info log and returns false; the finally block then
                // deletes whatever was created.
                if (status.get(0) == 0) {
                    System.err.println("[GameRenderShader] comparison shader compile failed: "
                        + GLES20.glGetShaderInfoLog(shader));
                    return false;
                }
            }
            program = GLES20.glCreateProgram();
            if (program == 0) {
                return false;
            }
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glLinkProgram(program);
            GLES20.glGetProgramiv(program,
                    GLES20.GL_LINK_STATUS, status);
            // The link status decides the result; a failed link also prints the program info log.
            linked = status.get(0) != 0;
            if (!linked) {
                System.err.println("[GameRenderShader] comparison shader link failed: "
                    + GLES20.glGetProgramInfoLog(program));
            }
            return linked;
        } finally {
            // Runs on every return path, so the probe never leaves GL objects behind.
            if (program != 0) GLES20.glDeleteProgram(program);
            if (vertex != 0) GLES20.glDeleteShader(vertex);
            if (fragment != 0) GLES20.glDeleteShader(fragment);
        }
    }

    /**
     * Binds a 1x1x1 placeholder array texture (created on first use) to texture unit 0
     * for TexSampler. Only warns once when GL30 is unavailable.
     */
    public void bindTexSampler() {
        // Without GL30 nothing is bound. The warning prints once per instance because
        // gl30WarningShown is never cleared.
        if (Gdx.gl30 == null) {
            if (!gl30WarningShown) {
                gl30WarningShown = true;
                System.err.println("[GameRenderShader] Gdx.gl30 null — sampler2DArray TexSampler cannot be bound; terrain will be black.");
            }
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The placeholder is stored statically in TerrainAtlas and shared by all instances;
        // 0 means it has not been created yet.
        int emptyArray = TerrainAtlas.pendingCount;
        if (emptyArray == 0) {
            // The handle is stored even when it is 0, which leaves the field at 0, so the next
            // call tries creating the texture again.
            int texture = TerrainAtlas.createTexture(5);
            TerrainAtlas.pendingCount = texture;
            if (texture != 0) {
                GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, texture);
                ByteBuffer pixel = BufferUtils.newByteBuffer(4);
                // putInt(0, -1) sets all four bytes to 0xFF, making the single texel opaque white
                // in RGBA8.
                pixel.putInt(0, -1);
                GLES30.glTexImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, GLES30.GL_RGBA8, 1, 1, 1, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
                // The texture has only level 0, so the min filter must be one that does not use
                // mipmaps. GL's default mipmapping min filter would leave the texture incomplete.
                GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            }
        } else {
            GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, emptyArray);
        }
        // The sampler uniform is set to unit 0 only when the program declares TexSampler.
        if (program != null && program.hasUniform("TexSampler")) {
            program.setUniformi("TexSampler", 0);
        }
    }

    public boolean isReady() {
        return program != null && program.isCompiled();
    }

    public boolean isHardwareShadow() {
        return hardwareShadowActive;
    }

    public ShaderProgram getProgram() { return program; }

    public String getError() { return shaderError; }

    /** Draws the buffer instanced; requires GL30 and a shader with InstanceCount. */
    public void drawInstanced(IndexedMeshRenderer vertexBuffer,
                              float[] offsets, int instanceCount) {
        // Preconditions: instanceCount must be at least 2, GL30 must be present, the program must
        // have InstanceCount, and offsets must hold at least instanceCount * 4 floats.
        if (instanceCount < 2 || Gdx.gl30 == null
                || !program.hasUniform("InstanceCount")) {
            throw new IllegalArgumentException(
                "Instanced draw requires GL30 and a compatible shader");
        }
        // Four floats per instance; for example, 3 instances upload 12 floats.
        program.setUniform4fv("InstanceOffsets[0]", offsets, 0, instanceCount * 4);
        program.setUniformi("InstanceCount", instanceCount);
        // The finally block unbinds the buffer and sets InstanceCount back to 0 even if the draw
        // throws, so later ordinary draws never see a leftover count.
        try {
            vertexBuffer.bind(program);
            GLES30.glDrawArraysInstanced(
                GLES20.GL_TRIANGLES, 0,
                vertexBuffer.getNumVertices(), instanceCount);
            // The draw counter advances only while TerrainAtlas.countDrawCalls is set.
            if (TerrainAtlas.countDrawCalls) TerrainAtlas.drawCallCount++;
        } finally {
            vertexBuffer.unbind(program);
            program.setUniformi("InstanceCount", 0);
        }
    }

    public boolean isShadowShader() {
        return "/assets/shaders/shadow.vert".equals(vertexPath);
    }

    public void resetState() {
        if (program == null) return;
        // After program.bind(), WaterQuality is written again from GameClient and the caches are
        // cleared, as compile does.
        program.bind();
        setInt("WaterQuality", GameClient.waterQuality);
        cliffFallbackDepth = Float.NaN;
        dirtyMask = 0;
        floorCacheKey = 0;
        alphaMultCached = false;
        maritimeRigEmpty = false;
    }

    /** Disposes the program so the next compile() rebuilds it. */
    public void release() {
        // The caches are cleared before the program is disposed, so a later compile starts from
        // stale state.
        cliffFallbackDepth = Float.NaN;
        dirtyMask = 0;
        floorCacheKey = 0;
        alphaMultCached = false;
        maritimeRigEmpty = false;
        if (program != null) {
            // Setting the field to null makes compile build a fresh program instead of taking its
            // early return.
            program.dispose();
            program = null;
        }
    }

    /**
     * Returns true only when the cache bit is set and every element matches the cache. Raw bits
     * are compared, so -0.0 and 0.0 count as different. For example, with dirtyMask 2 and an
     * identical view matrix, the View upload is skipped.
     */
    public boolean matricesUnchanged(int bit, float[] newValues, float[] cache) {
        if ((dirtyMask & bit) == 0) return false;
        for (int i = 0; i < cache.length; i++) {
            if (Float.floatToRawIntBits(newValues[i]) != Float.floatToRawIntBits(cache[i])) return false;
        }
        return true;
    }

    public void setMatrices(Matrix4 modelMatrix, Matrix4 viewMatrix, Matrix4 projectionMatrix) {
        if (program == null) return;
        // Model has no cache and is uploaded on every call whenever the program declares it.
        if (program.hasUniform("Model")) program.setUniformMatrix("Model", modelMatrix);
        if (program.hasUniform("View")) {
            // Bit 2 tracks View; bit 4 below tracks Projection.
            if (!matricesUnchanged(2, viewMatrix.val, viewMatrixCache)) {
                program.setUniformMatrix("View", viewMatrix);
                // The cache is copied only after the upload, so it always mirrors what the program
                // last received.
                System.arraycopy(viewMatrix.val, 0, viewMatrixCache, 0, viewMatrixCache.length);
                dirtyMask |= 2;
            }
        }
        if (program.hasUniform("Projection")) {
            if (!matricesUnchanged(4, projectionMatrix.val, projectionMatrixCache)) {
                program.setUniformMatrix("Projection", projectionMatrix);
                System.arraycopy(projectionMatrix.val, 0, projectionMatrixCache, 0, projectionMatrixCache.length);
                dirtyMask |= 4;
            }
        }
    }

    public void setNormalMatrix(Matrix3 normalMatrix) {
        // Bit 1 tracks Normal; an identical matrix returns before any GL call.
        if (program == null || !program.hasUniform("Normal")) return;
        if (matricesUnchanged(1, normalMatrix.val, normalMatrixCache)) return;
        // The location is looked up with the current ShaderProgram.pedantic, and program.bind() runs before the raw
        // glUniformMatrix3fv call, as with the other direct GL uploads in this class.
        int loc = program.fetchUniformLocation("Normal", ShaderProgram.pedantic);
        program.bind();
        GLES20.glUniformMatrix3fv(loc, 1, false, normalMatrix.val, 0);
        System.arraycopy(normalMatrix.val, 0, normalMatrixCache, 0, normalMatrixCache.length);
        dirtyMask |= 1;
    }

    public void setPlayerPosition(float x, float y, float z) {
        if (program == null) return;
        if (program.hasUniform("Player")) program.setUniformf("Player", x, y, z);
    }

    public void setSceneUniforms(float brightnessFactor, float areaBrightness, float time, float cameraX, float cameraY, float cameraZ) {
        if (program == null) return;
        if (program.hasUniform("Brightness")) program.setUniformf("Brightness", brightnessFactor);
        if (program.hasUniform("AreaBrightness")) program.setUniformf("AreaBrightness", areaBrightness);
        if (program.hasUniform("Camera")) program.setUniformf("Camera", cameraX, cameraY, cameraZ);
        // No water ripples until a batch enables them.
        if (program.hasUniform("WaterRippleCount")) {
            program.setUniformi("WaterRippleCount", 0);
            waterRipplePending = false;
        }
        // Sky colour as normalised RGB.
        if (program.hasUniform("WaterSkyColor")) {
            // refresh runs before skyColor is read. The 0xRRGGBB value is split into channels:
            // 0x336699 becomes (0.2, 0.4, 0.6).
            GridMath.refresh();
            int rgb = GridMath.skyColor;
            program.setUniformf("WaterSkyColor", ((rgb >>> 16) & 0xff) / 255.0f,
                ((rgb >>> 8) & 0xff) / 255.0f,
                (rgb & 0xff) / 255.0f);
        }
        // Time is also written by setTexturePropertyUniforms, but only while a property texture
        // exists.
        if (program.hasUniform("Time")) program.setUniformf("Time", time);
    }

    /** Uploads CliffFallbackDepth as (104, depth) when the value changed. */
    public void setCliffFallbackDepth(float slopeDepth) {
        // Equal values are skipped. The field is updated even when the uniform is absent, so a
        // repeated value never triggers another lookup.
        if (program == null || cliffFallbackDepth == slopeDepth) return;
        int loc = program.fetchUniformLocation("CliffFallbackDepth", false);
        // The first component is always 104.0 and the second is the caller's depth.
        if (loc >= 0) { program.bind(); GLES20.glUniform2f(loc, 104.0f, slopeDepth); }
        cliffFallbackDepth = slopeDepth;
    }

    public void setClippingPlane(float a, float b) {
        if (program == null || !program.hasUniform("ClippingPlane")) return;
        // Uploaded as (0, a, 0, b): the first and third components are always zero.
        program.setUniformf("ClippingPlane", 0, a, 0, b);
    }

    /** Uploads the 12-value FogData block. */
    public void setFogData(float[] fogArr) {
        // Arrays shorter than 12 are ignored entirely; only the first 12 elements of longer arrays
        // are used, each sent under its own "FogData[i]" name.
        if (program == null || fogArr == null || fogArr.length < 12) return;
        for (int i = 0; i < 12; i++) {
            program.setUniformf(StringUtil.indexed(i, "FogData[", "]"), fogArr[i]);
        }
        // Switch background sampling off.
        setBackgroundSampling(null);
    }

    /** Enables background sampling with 8 values, or disables it for null or shorter arrays. */
    public void setBackgroundSampling(float[] sampling) {
        if (program == null) return;
        // Only the first 8 values are used; null or shorter arrays count as disabled.
        boolean enabled = sampling != null && sampling.length >= 8;
        if (program.hasUniform("BackgroundSampler")) {
            // The sampler gets unit 1 when enabled and 7 when disabled, the same fallback unit
            // that clearSampler uses.
            program.setUniformi("BackgroundSampler", enabled ? 1 : 7);
        }
        if (!enabled) {
            // Disabling zeroes only element 0 and leaves the other seven as they were.
            setFloat(0.0f, "BackgroundSampling[0]");
            return;
        }
        for (int i = 0; i < 8; i++) {
            setFloat(sampling[i], StringUtil.indexed(i, "BackgroundSampling[", "]"));
        }
    }

    /** Puts the per-draw uniforms and samplers back to their defaults. */
    public void applyDefaultUniforms() {
        if (program == null) return;
        setFloat(1.0f, "Brightness");
        setFloat(0.0f, "RenderLimit");
        setFloat(0.0f, "FogData[0]");
        setVec4("WreckDiveLighting", 0.0f, 0.0f, 0.0f, 0.0f);
        // AlphaMult goes through the bit cache in setFloat, so it is skipped when 1.0 is already
        // cached.
        setFloat(1.0f, "AlphaMult");
        setFloat(0.0f, "AlphaCutOff");
        setInt("RenderType", 0);
        setClippingPlane(0.0f, 0.0f);
        // Skipped whenever the cached depth is already 0.0f.
        setCliffFallbackDepth(0.0f);
        setFloat(0.0f, "FloorBlending");
        if (program.hasUniform("FloorBlendOrigin")) {
            program.setUniformf("FloorBlendOrigin", 0.0f, 0.0f);
        }
        setFloat(0.0f, "NormalMaps");
        // Skipped when the cache already holds the shared identity values.
        setNormalMatrix(IDENTITY_NORMAL);
        setInt("BakedAnimationEnabled", 0);
        setInt("ActiveShadowMaps", 0);
        setInt("LightCount", 0);
        LightGrid.INSTANCE.bindTexture();
        setInt("LightSampler", 19);
        // The shadow samplers default to unit 7, which has a placeholder bound to it. With the
        // hardware variant active they get ShadowMap.textureUnits[0] instead.
        int shadowUnit = 7;
        TerrainAtlas.bindBlankTexture(7);
        if (hardwareShadowActive) {
            shadowUnit = ShadowMap.textureUnits[0];
        }
        for (String samplerName : SHADOW_SAMPLER_NAMES) {
            if (program.hasUniform(samplerName)) {
                program.setUniformi(samplerName, shadowUnit);
            }
        }
        // Each of these samplers falls back to unit 7 if the program declares it.
        clearSampler("TexturePropertySampler");
        clearSampler("BakedPositionAlpha");
        clearSampler("BakedNormals");
        clearSampler("BackgroundSampler");
        clearSampler("PortalPreviewSampler");
        setInt("PortalPreviewReady", 0);
    }

    /** Points the sampler at unit 7. */
    public void clearSampler(String name) {
        if (program != null && program.hasUniform(name)) {
            program.setUniformi(name, 7);
        }
    }

    /** Zeros the uniforms of the baked animation and outline passes. */
    public void resetBakedAndOutline() {
        // Called before the null check; it is harmless with no program because setInt returns
        // immediately in that case.
        resetMaritimeRig();
        if (program == null) return;
        setInt("BakedAnimationEnabled", 0);
        // Units 14 and 15 are the same ones setBakedFrame uses. AlphaCutOff here is 0.01, whereas
        // applyDefaultUniforms uses 0.0.
        setInt("BakedPositionAlpha", 14);
        setInt("BakedNormals", 15);
        setInt("BakedFrame1Row", 0);
        setInt("BakedFrame2Row", 0);
        setFloat(0.0f, "BakedFrameProgress");
        setFloat(0.01f, "AlphaCutOff");
        setVec4("OutlineColor", 1.0f, 1.0f, 1.0f, 1.0f);
        setOutlineModel(0, 0, 0, 0);
    }

    /** Resets state and points the baked animation samplers at unit 7. */
    public void resetBakedPosition() {
        // resetState also clears every cache, so the next setters write again.
        resetState();
        clearSampler("BakedPositionAlpha");
        clearSampler("BakedNormals");
    }

    public void setVec4(String name, float x, float y, float z, float w) {
        // A negative location means the uniform is absent; in that case nothing is uploaded and no
        // cache is invalidated.
        if (program != null && program.fetchUniformLocation(name, false) >= 0) {
            invalidateFloorCache(name);
            program.setUniformf(name, x, y, z, w);
        }
    }

    public void setFloat(float v, String name) {
        if (program == null) return;
        // AlphaMult is skipped when its raw bits are unchanged.
        boolean alphaMult = "AlphaMult".equals(name);
        int rawBits = alphaMult ? Float.floatToRawIntBits(v) : 0;
        if (alphaMult && alphaMultCached && alphaMultBits == rawBits) return;
        int loc = program.fetchUniformLocation(name, false);
        if (loc >= 0) {
            invalidateFloorCache(name);
            program.bind();
            GLES20.glUniform1f(loc, v);
        }
        // The bits are recorded even when the uniform is absent, so repeating the same value later
        // skips the lookup as well.
        if (alphaMult) { alphaMultBits = rawBits; alphaMultCached = true; }
    }

    public void setInt(String name, int v) {
        if (program == null) return;
        int loc = program.fetchUniformLocation(name, false);
        if (loc >= 0) {
            invalidateFloorCache(name);
            program.bind();
            GLES20.glUniform1i(loc, v);
        }
        // The emptiness flag is tracked whether or not the uniform exists, which lets
        // resetMaritimeRig skip repeated zeroing.
        if ("MaritimeRigCount".equals(name)) {
            maritimeRigEmpty = v == 0;
        }
    }

    /** Zeros MaritimeRigCount unless it is already zero. */
    public void resetMaritimeRig() {
        // The flag is false after compile and the resets, so the first call after them always
        // writes.
        if (!maritimeRigEmpty) setInt("MaritimeRigCount", 0);
    }

    /**
     * Uploads the ship's rig, mast, livery, fitting and damage uniforms; skipped when
     * the model has no rig data.
     */
    public void setMaritimeRig(ModelData model, ShipWorld world, ShipState state) {
        // Returns quietly when the model, state or pivots are missing or the uniform is absent.
        // world must be non-null beyond this point.
        if (model == null || state == null || model.rigPivots == null
                || !program.hasUniform("MaritimeRigCount")) {
            return;
        }
        // Pivots come as four floats per rig, capped at 24 rigs. For example, 110 floats give
        // 110/4 = 27, which is capped to 24 rigs, or 96 floats. rigShapes must hold at least that
        // many floats.
        int rigCount = Math.min(24, model.rigPivots.length / 4);
        setInt("MaritimeRigCount", rigCount);
        int floatCount = rigCount * 4;
        program.setUniform4fv("MaritimeRigPivots[0]", model.rigPivots, 0, floatCount);
        program.setUniform4fv("MaritimeRigShapes[0]", model.rigShapes, 0, floatCount);
        // The velocity rotated by heading; only its sign is used below, to pick the bend
        // direction. At heading 0 it equals velocityX.
        float lateral = state.headY * (float) Math.cos(state.yaw)
                - state.headZ * (float) Math.sin(state.yaw);
        float[] masts = mastUniforms;
        for (int mast = 0; mast < 3; mast++) {
            int base = mast * 4;
            // Each mast: sheet, bend (flipped by drift direction), furl, rotation.
            MastSail sheetSail = state.getDeck(mast);
            float sheet;
            if (sheetSail == null) {
                sheet = world.lerp(world.findPreviousShip(state).velY, state.velY);
            } else {
                ShipState previous = world.findPreviousShip(state);
                MastSail previousSail = previous.getDeck(mast);
                sheet = world.lerp(previousSail == null ? previous.velY : previousSail.trim / 100.0f,
                        sheetSail.trim / 100.0f);
            }
            masts[base] = sheet;
            // signum gives -1, 0 or 1, so with zero lateral velocity the bend component is 0.
            float direction = Math.signum(lateral);
            MastSail bendSail = state.getDeck(mast);
            float bend;
            if (bendSail == null) {
                bend = world.lerp(world.findPreviousShip(state).velZ, state.velZ);
            } else {
                ShipState previous = world.findPreviousShip(state);
                MastSail previousSail = previous.getDeck(mast);
                bend = world.lerp(previousSail == null ? previous.velZ : previousSail.reef / 100.0f,
                        bendSail.reef / 100.0f);
            }
            // Example: bend 0.25 with direction -1 gives 0.75 * -1 * 1.1 = -0.825.
            masts[base + 1] = (1.0f - bend) * direction * 1.1f;
            MastSail furlSail = state.getDeck(mast);
            float furl;
            if (furlSail == null) {
                // Without sail data the current furl is used directly, with no interpolation.
                furl = state.headX;
            } else {
                ShipState previous = world.findPreviousShip(state);
                MastSail previousSail = previous.getDeck(mast);
                furl = world.lerp(previousSail == null ? previous.headX : previousSail.wear / 100.0f,
                        furlSail.wear / 100.0f);
            }
            masts[base + 2] = furl;
            MastSail rotationSail = state.getDeck(mast);
            // Without sail data only mast 0 takes mainSailRotation; the other masts get 0.
            masts[base + 3] = rotationSail == null ? mast == 0 ? state.mainSailRotation : 0 : rotationSail.rotation();
        }
        // All 12 floats are uploaded on every call, three masts with four values each.
        program.setUniform4fv("MaritimeMasts[0]", masts, 0, masts.length);
        program.setUniformf("MaritimeRigTime", world.smoothedTime);
        if (program.hasUniform("MaritimeLivery")) {
            int primary = state.cargoA;
            // Out-of-range codes fall back to 0 so the table lookups stay inside the five entries.
            if (primary < 0 || primary >= 5) {
                primary = 0;
            }
            int secondary = state.cargoB;
            if (secondary < 0 || secondary >= 5) {
                secondary = 0;
            }
            int tertiary = state.cargoC;
            if (tertiary < 0 || tertiary >= 5) {
                tertiary = 0;
            }
            // flipped sets the sign of the fourth component. That component is (tertiary + 1), in
            // the range 1..5, so it is never zero and its sign is always readable: tertiary 2
            // flipped gives -3.
            boolean flipped = secondary == 1 || secondary == 4 || (secondary == 0 && state.crewType == 0);
            // program.bind() runs before the location lookup and the raw glUniform4i call.
            program.bind();
            int loc = program.fetchUniformLocation("MaritimeLivery", ShaderProgram.pedantic);
            GLES20.glUniform4i(loc, PRIMARY_LIVERY_COLORS[primary], SECONDARY_LIVERY_COLORS[primary],
                    TERTIARY_LIVERY_COLORS[secondary], (tertiary + 1) * (flipped ? -1 : 1));
        }
        setInt("MaritimeCaptainStyle", state.windSpeed);
        if (program.hasUniform("MaritimeFittings")) {
            // The first two components come from the world; the angle is interpolated between the
            // previous and current state.
            program.setUniformf("MaritimeFittings", world.fittingX(state), world.fittingY(state),
                    world.lerp(world.findPreviousShip(state).fittingAngle, state.fittingAngle));
        }
        if (program.hasUniform("MaritimeFittingDamage")) {
            // Two bits of fitting state per fitting.
            int damageBits = 0;
            // Without damageMasts or showsDamage, damageBits stays 0 and MaritimeDamageMasts is
            // not written, so it keeps its earlier values.
            if (model.damageMasts != null && world.showsDamage()) {
                for (int fitting = 0; fitting < 5; fitting++) {
                    // Fitting f occupies bits 2f and 2f+1, so five fittings use 10 bits. States 2
                    // and 1 for fittings 0 and 1 give 2 | (1 << 2) = 6.
                    damageBits |= state.getLanternLevel(fitting) << fitting * 2;
                }
                float[] damage = damageMastUniforms;
                // Copies 12 floats from the model, so model.damageMasts must hold at least 12 of
                // them.
                System.arraycopy(model.damageMasts, 0, damage, 0, damage.length);
                for (int mast = 0; mast < 3; mast++) {
                    // Only the fourth value of each mast is scaled; the other three are uploaded
                    // as copied.
                    int index = mast * 4 + 3;
                    float value = damage[index];
                    ShipState previous = world.findPreviousShip(state);
                    // Each end is 1 when that state has the fitting in state 2 and not repaired,
                    // otherwise 0.
                    float from = previous.getLanternLevel(mast) == 2 && !previous.hasSailSet(mast) ? 1.0f : 0.0f;
                    float to = 0.0f;
                    if (state.getLanternLevel(mast) == 2 && !state.hasSailSet(mast)) {
                        to = 1.0f;
                    }
                    float t = world.lerp(from, to);
                    // Smoothstep of the broken-state transition.
                    damage[index] = (3.0f - t * 2.0f) * (t * t) * value;
                }
                program.setUniform4fv("MaritimeDamageMasts[0]", damage, 0, damage.length);
            }
            program.setUniformi("MaritimeFittingDamage", damageBits);
        }
    }

    /** Uploads up to four shadow maps with their projections and steps. */
    public void setShadowMaps(Matrix4[] projections, int[] depthMaps,
            float[] steps, int n, float directionX,
            float directionY, float directionZ, float resolution, float density) {
        if (program == null) return;
        // projections, depthMaps and steps must each hold at least n entries, and n may not exceed
        // four.
        program.setUniformi("ActiveShadowMaps", n);
        program.setUniformf("ShadowDirection", directionX, directionY, directionZ);
        program.setUniformf("ShadowResolution", resolution);
        program.setUniformf("ShadowDensity", density);
        // The interpolation distance is always 128, whatever the caller passes.
        program.setUniformf("ShadowInterpolationDistance", 32.0f * 4f);
        for (int s = 0; s < n; s++) {
            String projectionName = StringUtil.indexed(s, "ShadowProjections[", "]");
            String samplerName = SHADOW_SAMPLER_NAMES[s];
            String slotName = StringUtil.indexed(s, "ShadowMapSteps[", "]");
            if (program.fetchUniformLocation(projectionName, false) >= 0) {
                program.setUniformMatrix(projectionName, projections[s]);
            }
            if (program.hasUniform(samplerName)) {
                // The sampler receives depthMaps[s] as its value.
                program.setUniformi(samplerName, depthMaps[s]);
            }
            if (program.fetchUniformLocation(slotName, false) >= 0) {
                program.setUniformf(slotName, steps[s]);
            }
        }
    }

    public void setOutlineModel(int entityCim, int frame, int variant, int reused) {
        if (this.program == null) return;
        // Returns early when the program lacks the uniform. OutlineModelIndex is not a floor name,
        // so the invalidate call leaves the floor cache unchanged.
        if (this.program.fetchUniformLocation("OutlineModelIndex", false) < 0) return;
        this.invalidateFloorCache("OutlineModelIndex");
        this.program.bind();
        int loc = this.program.fetchUniformLocation("OutlineModelIndex", ShaderProgram.pedantic);
        GLES20.glUniform4i(loc, entityCim, frame, variant, reused);
    }

    /** Enables baked animation and sets the two frame rows and the blend progress. */
    public void setBakedFrame(float progress, int row1, int row2) {
        if (program == null) return;
        // Enabling, the sampler units and both rows are rewritten on every call, with no caching.
        setInt("BakedAnimationEnabled", 1);
        setInt("BakedPositionAlpha", 14);
        setInt("BakedNormals", 15);
        setInt("BakedFrame1Row", row1);
        setInt("BakedFrame2Row", row2);
        setFloat(progress, "BakedFrameProgress");
    }

    public void clearBakedAnimation() {
        // Only the enable flag is cleared; the sampler units and frame rows keep their values.
        if (this.program != null && this.program.hasUniform("BakedAnimationEnabled")) {
            this.program.setUniformi("BakedAnimationEnabled", 0);
        }
    }

    public void clearWaterRipple() {
        // The count is written only when a batch enabled ripples since the last scene setup.
        if (waterRipplePending && this.program != null
                && this.program.hasUniform("WaterRippleCount")) {
            this.program.setUniformi("WaterRippleCount", 0);
        }
        // Cleared unconditionally, even when the program is missing or lacks the uniform.
        waterRipplePending = false;
    }

    public void setWaterRipplesActive() {
        // Only records the flag; WaterRippleCount itself is written by the caller.
        waterRipplePending = true;
    }

    /** Loads the portal preview texture on first use and binds it to unit 17. */
    public void bindPortalPreview() {
        if (program == null || !program.hasUniform("PortalPreviewSampler") || Gdx.gl == null) return;
        // The static request flag ensures the load is attempted once per process. A missing
        // resource or a failed load is not retried.
        if (!TerrainAtlas.pendingTextureBound) {
            TerrainAtlas.pendingTextureBound = true;
            try (InputStream in = TerrainAtlas.class
                    .getResourceAsStream("/assets/portal/grand-exchange.png")) {
                if (in != null) {
                    byte[] bytes = StreamUtils.copyStreamToByteArray(in);
                    // The image bytes are disposed in the finally block whether or not texture
                    // creation succeeds.
                    Pixmap image = new Pixmap(bytes, 0, bytes.length);
                    try {
                        SlotAttachment texture = TerrainAtlas.createTextureFromPixmap(image, 0, true);
                        TerrainAtlas.pendingTexture = texture;
                        if (texture != null) {
                            // Filter codes 7 and 2: trilinear minification over the generated
                            // mipmaps, linear magnification.
                            texture.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.MipMapLinearLinear,
                                    com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
                        }
                    } finally {
                        image.dispose();
                    }
                }
            } catch (IOException | RuntimeException e) {
                // On failure, any partly created texture is disposed and cleared. The request flag
                // ends up true, so the load is not attempted again.
                SlotAttachment loaded = TerrainAtlas.pendingTexture;
                if (loaded != null) {
                    loaded.dispose();
                    TerrainAtlas.pendingTexture = null;
                }
                TerrainAtlas.pendingTextureBound = false;
                TerrainAtlas.pendingTextureBound = true;
                Application host = Gdx.app;
                if (host != null) {
                    host.error("TextureAssetManager", "Cannot load the Grand Exchange view", e);
                }
            }
        }
        SlotAttachment preview = TerrainAtlas.pendingTexture;
        if (preview != null) {
            // After binding to unit 17 the active unit is set back to 0, so later binds that
            // assume unit 0 still work.
            preview.bind(17);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            setInt("PortalPreviewSampler", 17);
            // PortalPreviewReady becomes 1 only when a preview texture exists;
            // applyDefaultUniforms sets it back to 0.
            setInt("PortalPreviewReady", 1);
        }
    }

    /** Texture property uniforms; the sampler and time are only set while a property texture exists. */
    public void setTexturePropertyUniforms(float time) {
        if (this.program == null) return;
        // A nonzero texture handle selects the enabled values: dimension 2048 and sampler unit 9.
        // Otherwise dimension is 0 and the sampler and time are left as they were.
        boolean enabled = FaceFlags.texture != 0;
        if (this.program.hasUniform("TexturePropertyDimension")) {
            this.program.setUniformf("TexturePropertyDimension", enabled ? 2048.0f : 0.0f);
        }
        if (enabled && this.program.hasUniform("TexturePropertySampler")) {
            this.program.setUniformi("TexturePropertySampler", 9);
        }
        if (enabled && this.program.hasUniform("Time")) {
            this.program.setUniformf("Time", time);
        }
    }

    public void setFloorBlending(boolean enabled, float samplerTileSize,
                                 float strength, float size, float offset) {
        if (this.program == null) return;

        // Written directly, so it bypasses both the floor cache and its invalidation.
        this.program.setUniformf("FloorBlending", enabled ? 1.0f : 0.0f);
        // A different program invalidates the floor cache.
        int key = this.program.getHandle();
        if (lastFloorKey != key) { floorCacheKey = 0; lastFloorKey = key; }
        // Slots 0–5 must stay unique and below 6 to fit intUniformCache: sampler1 → 0 with value
        // 10, sampler2 → 1 with value 11, textures → 2 and weights → 3 with value 0, tile size →
        // 4, decay → 5.
        setIntCached("FloorBlendingSampler1", 0, 10);
        setIntCached("FloorBlendingSampler2", 1, 11);
        setIntCached("FloorBlendingTextures", 2, 0);
        setIntCached("FloorBlendingWeights", 3, 0);
        setFloatCached(4, "FloorSamplerTileSize", samplerTileSize);
        setFloatCached(5, "FloorDecayDistance", strength);
        if (program.hasUniform("FloorBlendOrigin")) {
            // Uploaded in (offset, size) order, with no caching.
            program.setUniformf("FloorBlendOrigin", offset, size);
        }
    }

    /** Writes a float floor uniform only when its cached raw bits differ or are stale. */
    public void setFloatCached(int slot, String name, float value) {
        // Floats are stored as raw bits in the same int array as the int slots. Note the parameter
        // order is (slot, name, value), unlike setIntCached. Example: 2.0f is stored as
        // 0x40000000, and a repeated 2.0f is skipped.
        int bits = Float.floatToRawIntBits(value);
        if (program.hasUniform(name)) {
            // A slot's bit is set only after a write, so uniforms the program lacks never mark
            // their slot as valid.
            int bit = 1 << slot;
            if ((floorCacheKey & bit) == 0 || intUniformCache[slot] != bits) {
                program.setUniformf(name, value);
                intUniformCache[slot] = bits;
                floorCacheKey |= bit;
            }
        }
    }

    /** Writes an int floor uniform only when its cached value differs or is stale. */
    public void setIntCached(String name, int slot, int value) {
        if (program.hasUniform(name)) {
            int bit = 1 << slot;
            // A stale bit or a different value forces the write; afterwards the slot records the
            // value and its bit is set.
            if ((floorCacheKey & bit) == 0 || intUniformCache[slot] != value) {
                program.setUniformi(name, value);
                intUniformCache[slot] = value;
                floorCacheKey |= bit;
            }
        }
    }

}
