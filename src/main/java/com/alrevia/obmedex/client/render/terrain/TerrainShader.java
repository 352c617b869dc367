package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.math.Matrix4;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import app.buffer.OffsetTable;
import client.ClientSettings;
import app.client.Model;
import app.asset.decode.DecodeUtils;
import gfx.buffer.RenderBatch;
import app.lighting.LightGrid;
import maritime.MaritimeModel;
import maritime.Ship;
import com.badlogic.gdx.math.Matrix3;
import mesh.GpuBuffer;
import app.passkey.GlConstants;

/**
 * GLSL shader program management for game rendering and shadow mapping.
 */
public final class TerrainShader {

	// ========================================================================
	// CONFIGURATION
	// ========================================================================

	/** Path to game render vertex shader resource */
	public final String vertexPath;

	/** Path to game render fragment shader resource */
	public final String fragmentPath;

	/** Whether to include global GLSL functions */
	public final boolean includeGlobals;

	// ========================================================================
	// STATE
	// ========================================================================

	/** Compiled shader program (lazy-loaded) */
	public RenderBatch program;

	/** Error message from compilation failure, null on success */
	public String error;

	/** Dummy 1x1 white texture for when no texture is bound */
	public int dummyTexture;

	/** Dummy 1x1x1 white RGBA8 2D-array texture. */
	public int dummyArrayTexture;

	// Last uploaded matrix values, used to skip re-sending unchanged uniforms.

	/** Last uploaded Normal mat3 */
	public final float[] normalMatrix = new float[9];

	/** Last uploaded View mat4 */
	public final float[] cachedView = new float[16];

	/** Last uploaded Projection mat4 */
	public final float[] cachedProjection = new float[16];

	// Bits of matrixDirtyMask: Normal mat3, View, Projection
	private static final int NORMAL_DIRTY = 1 << 0;
	private static final int VIEW_DIRTY = 1 << 1;
	private static final int PROJECTION_DIRTY = 1 << 2;

	/** Bitmask of matrices whose cached copy matches what was last uploaded */
	public int matrixDirtyMask;

	/**
	 * Last uploaded floor blending values.
	 * Index: 0=FloorBlendingSampler1, 1=FloorBlendingSampler2, 2=FloorBlendingTextures, 3=FloorBlendingWeights,
	 * 4=FloorSamplerTileSize (float bits), 5=FloorDecayDistance (float bits)
	 */
	public final int[] cachedUniformBits = new int[6];

	/** Bitmask for which cachedUniformBits entries are valid */
	public int cachedMask;

	/**
	 * Handle of the program that the floor cache values were written to.
	 */
	public int lastProgramId;

	// ========================================================================
	// CONSTANTS
	// ========================================================================

	public boolean waterRipplesPending;

	/**
	 * Shared by all instances. applyDefaultUniforms uploads it as the Normal matrix.
	 */
	public static final Matrix3 defaultNormal = new Matrix3();

	public boolean warnedNoGl30;


	// ========================================================================
	// SHADER TYPE FACTORIES
	// ========================================================================

	/** Create shader for main game rendering. */
	public TerrainShader() {
		this("/assets/shaders/game_render.vert", "/assets/shaders/game_render.frag");
	}

	/** Create shader with custom resource paths (includes GLSL globals). */
	public TerrainShader(final String vert, final String frag) {
		vertexPath = vert;
		fragmentPath = frag;
		includeGlobals = true;
	}

	/** Create shader for shadow map rendering. */
	public static TerrainShader createShadowShader() {
		return new TerrainShader("/assets/shaders/shadow.vert", "/assets/shaders/shadow.frag");
	}

	/**
	 * Create shader for the buffer render pass.
	 */
	public static TerrainShader createBufferShader() {
		return new TerrainShader("/assets/shaders/game_render_buffer.vert", "/assets/shaders/game_render_buffer.frag");
	}

	/**
	 * Create shader for outline rendering.
	 */
	public static TerrainShader createOutlineShader() {
		return new TerrainShader("/assets/shaders/outline_render.vert", "/assets/shaders/outline_render.frag");
	}

	// ========================================================================
	// SHADER PREPROCESSING
	// ========================================================================

	/**
	 * Preprocess GLSL source: expand includes, set driver flags and inject globals.
	 */
	public static String preprocessSource(String source, final boolean inject) {
		// Passes null through, which ensureCompiled reports as a missing source.
		if (source == null) return null;

		// Inject maritime rigging functions where shaders request them
		if (source.contains("#define MARITIME_RIGGING")) {
			source = source.replace("#define MARITIME_RIGGING",
				readResource("/assets/shaders/maritime_rigging.glsl"));
		}

		// Flag Intel GPUs so shaders can take their driver-specific path.
		String gpuFlag = "";
		try {
			final String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
			if (vendor != null && vendor.toLowerCase().contains("intel")) {
				gpuFlag = "#define INTEL_GPU 1";
			}
		} catch (final Exception ignored) {
		}
		// Replaces the placeholder line with an empty string on non-Intel drivers, or when the
		// vendor query throws, for example with no current GL context.
		source = source.replace("#define INTEL_GPU ?", gpuFlag);

		// Replace #define GLOBALS with actual globals content
		if (inject) {
			final String globals = readResource("/assets/shaders/globals.glsl");
			source = source.replace("#define GLOBALS", globals != null ? globals : "");
		}

		// The light limits are always fixed at 256.
		source = source.replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS 256");
		source = source.replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO 256");

		return DecodeUtils.adaptShaderSource(source);
	}

	/**
	 * Read shader resource from classpath.
	 *
	 * @param path resource path (e.g., "/assets/shaders/foo.vert")
	 * @return shader source, or null if not found
	 */
	public static String readResource(final String path) {
		// Line endings are normalised to '\n' and every line, including the last one, ends with
		// '\n'. Returns null both for a missing resource and for a read failure.
		try (final InputStream in = TerrainShader.class.getResourceAsStream(path)) {
			if (in == null) return null;

			final StringBuilder sb = new StringBuilder(4096);
			try (final BufferedReader reader = new BufferedReader(
				new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append('\n');
				}
			}
			return sb.toString();
		} catch (final Exception e) {
			return null; // Shader resource could not be read
		}
	}

	// ========================================================================
	// PROGRAM MANAGEMENT
	// ========================================================================

	/**
	 * Ensure shader is compiled and linked. Lazy initialization.
	 *
	 * @return true if shader is ready for use
	 */
	public boolean ensureCompiled() {
		// Only a successfully compiled program returns early. A failed program is rebuilt, and its
		// sources re-read, on every call.
		if (program != null && program.compiled) return true;

		// The vertex stage never has the globals injected, whatever includeGlobals says.
		final String vertSrc = preprocessSource(readResource(vertexPath), false);
		final String fragSrc = preprocessSource(readResource(fragmentPath), includeGlobals);

		if (vertSrc == null || fragSrc == null) {
			error = "shader source missing on classpath";
			return false;
		}

		// Build the program with pedantic uniform checks turned off.
		final boolean oldDump = RenderBatch.pedantic;
		// The finally block restores the previous flag even if the RenderBatch constructor throws.
		RenderBatch.pedantic = false;
		try {
			program = new RenderBatch(vertSrc, fragSrc);
			// A freshly linked program has none of the cached uniform values.
			matrixDirtyMask = 0;
			cachedMask = 0;
		} finally {
			RenderBatch.pedantic = oldDump;
		}
		// error takes the program's log whether or not compilation succeeded.
		error = program.getLog();
		return program.compiled;
	}

	/** @return compilation error message, or null if successful */
	public String getError() {
		return error;
	}

	/** @return the underlying shader program (may be null) */
	public RenderBatch getProgram() {
		return program;
	}

	// ========================================================================
	// INSTANCED MODEL DRAWING
	// ========================================================================

	/**
	 * Draw instanced copies of a model in one GL draw call.
	 *
	 * @param data model vertex data
	 * @param offsets four floats per instance.
	 * @param instances number of instances (must be ≥ 2).
	 */
	public void drawInstanced(final GpuBuffer data, final float[] offsets, final int instances) {
		// Also needs a compiled program. program is dereferenced here, so a null program throws
		// NullPointerException rather than IllegalArgumentException.
		if (instances < 2 || OffsetTable.indexer == null || !program.uniforms.has("InstanceCount")) {
			throw new IllegalArgumentException("Instanced draw requires GL30 and a compatible shader");
		}
		// offsets must hold at least instances * 4 floats.
		program.setFloats("InstanceOffsets[0]", offsets, instances * 4);
		program.setInt("InstanceCount", instances);
		try {
			data.bind(program);
			GLES30.glDrawArraysInstanced(
				GLES20.GL_TRIANGLES, 0, data.vertices.vertexCount(), instances);
		} finally {
			data.unbind(program);
			// Runs even when the draw throws, so the instance count set above does not stay on the
			// program for later draws.
			program.setInt("InstanceCount", 0);
		}
	}

	// ========================================================================
	// UNIFORM SETTERS
	// ========================================================================

	/** Set per-draw modifier uniforms */
	public void resetDefaults() {
		clearMaritimeRigCount();
		if (program == null) return;
		// Baked position/alpha and normals read texture units 14 and 15.
		setIntUniform("BakedAnimationEnabled", 0);
		setIntUniform("BakedPositionAlpha",  14);
		setIntUniform("BakedNormals",        15);
		setIntUniform("BakedFrame1Row",      0);
		setIntUniform("BakedFrame2Row",      0);
		setFloatUniform(0f,    "BakedFrameProgress");
		setFloatUniform(0.01f, "AlphaCutOff");
		setOutlineColor(1f, 1f, 1f, 1f);
		setOutlineModelIndex(0, 0, 0, 0);
	}

	/** Apply default uniform values. */
	public void applyDefaultUniforms() {
		if (program == null) return;
		setFloatUniform(1f, "Brightness");
		setFloatUniform(0f, "RenderLimit");
		setFloatUniform(0f, "FogData[0]");
		setFloatUniform(1f, "AlphaMult");
		setFloatUniform(0f, "AlphaCutOff");
		setIntUniform("RenderType", 0);
		setClippingPlane(0f, 0f);
		setFloatUniform(0f, "FloorBlending");
		if (program.uniforms.has("FloorBlendOrigin"))
			program.setVec2("FloorBlendOrigin", 0f, 0f);
		setFloatUniform(0f, "NormalMaps");
		setNormalMatrix(defaultNormal);
		setIntUniform("BakedAnimationEnabled", 0);
		setIntUniform("ActiveShadowMaps", 0);
		setIntUniform("LightCount", 0);

		LightGrid.INSTANCE.bindTexture();
		// The light data is sampled from texture unit 19.
		setIntUniform("LightSampler", 19);

		// Bind a 1x1 white texture to unit 7, which the samplers below fall back to.
		if (OffsetTable.readerHandle != null) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
			if (dummyTexture == 0) {
				dummyTexture = BufferFactory.createTexture(0);
				if (dummyTexture == 0) {
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				} else {
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dummyTexture);
					final ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
					px.put((byte) 0xff).put((byte) 0xff).put((byte) 0xff).put((byte) 0xff);
					px.flip();
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0,
						GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				}
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dummyTexture);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			}
		}
		// These samplers point at unit 7, the white fallback bound above, until real textures are
		// assigned.
		bindSampler("ShadowSampler0");
		bindSampler("ShadowSampler1");
		bindSampler("ShadowSampler2");
		bindSampler("ShadowSampler3");
		bindSampler("TexturePropertySampler");
		bindSampler("BakedPositionAlpha");
		bindSampler("BakedNormals");
		bindSampler("BackgroundSampler");
	}

	/**
	 * Upload the 12 fog values, then clear background sampling. Does nothing for null or short data.
	 */
	public void setFogData(final float[] f) {
		if (program == null || f == null || f.length < 12) return;
		// Writes FogData[0] to FogData[11]. Any entries past index 11 are ignored.
		for (int i = 0; i < 12; i++) program.setFloat(f[i], GlConstants.joinIntString(i, "FogData[", "]"));
		setBackgroundSampling(null);
	}

	public void setBackgroundSampling(final float[] values) {
		if (program == null) return;
		// Null or fewer than 8 values switches sampling off. The sampler then falls back to unit 7
		// and only BackgroundSampling[0] is zeroed.
		final boolean active = values != null && values.length >= 8;
		if (program.uniforms.has("BackgroundSampler"))
			program.setInt("BackgroundSampler", active ? 1 : 7);
		if (!active) {
			setFloatUniform(0f, "BackgroundSampling[0]");
			return;
		}
		for (int i = 0; i < 8; i++) setFloatUniform(values[i], GlConstants.joinIntString(i, "BackgroundSampling[", "]"));
	}

	/** Set clipping plane uniforms. */
	public void setClippingPlane(final float y, final float level) {
		// Packed as (0, y, 0, level).
		if (program != null && program.uniforms.has("ClippingPlane"))
			program.setVec4("ClippingPlane", 0f, y, 0f, level);
	}

	/** Enable baked vertex animation and set frame parameters. */
	public void setBakedAnimation(final float frameProgress, final int frame1Row, final int frame2Row) {
		if (program == null) return;
		setIntUniform("BakedAnimationEnabled", 1);
		setIntUniform("BakedPositionAlpha", 14);
		setIntUniform("BakedNormals", 15);
		setIntUniform("BakedFrame1Row", frame1Row);
		setIntUniform("BakedFrame2Row", frame2Row);
		setFloatUniform(frameProgress, "BakedFrameProgress");
	}

	/** Disable baked vertex animation (restores standard rigid transform). */
	public void disableBakedAnimation() {
		if (program == null || !program.uniforms.has("BakedAnimationEnabled")) return;
		program.setInt("BakedAnimationEnabled", 0);
	}

	/** Set floor blending uniforms. */
	public void setFloorBlending(
			final boolean enabled,
			final float tileSize,
			final float decayDistance,
			final float layer,
			final float mapSlot) {
		if (program == null) return;

		// Written on every call, without the cache and without a has() check.
		program.setFloat(enabled ? 1f : 0f, "FloorBlending");

		// program state reset (new link) since these ints were last written
		// GL persists uniform values per program, so an unchanged value is already current.
		if (lastProgramId != program.handle) {
			cachedMask = 0;
			lastProgramId = program.handle;
		}
		// Slots 0-5 index cachedUniformBits and are also bit positions in cachedMask. The blend
		// samplers read texture units 10 and 11.
		setIntCached("FloorBlendingSampler1", 0, 10);
		setIntCached("FloorBlendingSampler2", 1, 11);
		setIntCached("FloorBlendingTextures", 2, 0);
		setIntCached("FloorBlendingWeights", 3, 0);

		// Floats are cached by their raw bits, so 0f and -0f count as different values and a NaN
		// matches its own bits.
		setFloatCached(4, "FloorSamplerTileSize", tileSize);
		setFloatCached(5, "FloorDecayDistance", decayDistance);

		// Set origin for world-to-UV conversion
		if (program.uniforms.has("FloorBlendOrigin"))
			program.setVec2("FloorBlendOrigin", mapSlot, layer);
	}

	/** Set any integer shader uniform. */
	public void setIntUniform(final String name, final int value) {
		if (program == null || program.uniformLocation(name, false) < 0) return;
		// Direct writes go around the floor cache, so the cache is dropped first. Otherwise
		// setIntCached could skip a value that is now stale.
		invalidateFloorUniform(name);
		program.setInt(name, value);
	}

	/** Set any float shader uniform. */
	public void setFloatUniform(final float value, final String name) {
		if (program == null || program.uniformLocation(name, false) < 0) return;
		invalidateFloorUniform(name); // alias may modify the cached floor-region uniform
		program.setFloat(value, name);
	}

	/** Drop the floor uniform cache when one of the floor blending uniforms is written directly. */
	public void invalidateFloorUniform(final String name) {
		// Each uniform is matched both by its plain name and by its "[0]" name, because either
		// name can write the same location.
		if (cachedMask == 0) return; // fast path: nothing cached, skip all checks
		switch (name) {
			case "FloorBlendingSampler1": case "FloorBlendingSampler1[0]":
			case "FloorBlendingSampler2": case "FloorBlendingSampler2[0]":
			case "FloorBlendingTextures": case "FloorBlendingTextures[0]":
			case "FloorBlendingWeights": case "FloorBlendingWeights[0]":
			case "FloorSamplerTileSize": case "FloorSamplerTileSize[0]":
			case "FloorDecayDistance": case "FloorDecayDistance[0]":
				cachedMask = 0;
				break;
			default:
				break;
		}
	}

	/** Set the outline color. */
	public void setOutlineColor(final float r, final float g, final float b, final float a) {
		if (program != null && program.uniformLocation("OutlineColor", false) >= 0) {
			invalidateFloorUniform("OutlineColor");
			program.setVec4("OutlineColor", r, g, b, a);
		}
	}

	/**
	 * Set the model index used for outline rendering.
	 */
	public void setOutlineModelIndex(final int s, final int b, final int i, final int can) {
		if (program == null || program.uniformLocation("OutlineModelIndex", false) < 0) return;
		invalidateFloorUniform("OutlineModelIndex");
		// The raw glUniform call writes to whichever program is current, so this program has to be
		// bound first.
		program.bind();
		GLES20.glUniform4i(
			program.uniformLocation("OutlineModelIndex", RenderBatch.pedantic), s, b, i, can);
	}

	// ========================================================================
	// CUSTOMIZED UNIFORM SETTERS
	// ========================================================================

	public void setTransforms(final Matrix4 model, final Matrix4 view, final Matrix4 projection) {
		if (program == null) return;
		if (program.uniforms.has("Model")) program.setMatrix("Model", model);
		if (program.uniforms.has("View")) {
			// The upload is skipped only when the cached copy is valid and all 16 floats are
			// bit-identical. Model is sent on every call.
			if (!isCached(VIEW_DIRTY, view.val, cachedView)) {
				program.setMatrix("View", view);
				System.arraycopy(view.val, 0, cachedView, 0, cachedView.length);
				matrixDirtyMask |= VIEW_DIRTY;
			}
		}
		if (program.uniforms.has("Projection")) {
			if (!isCached(PROJECTION_DIRTY, projection.val, cachedProjection)) {
				program.setMatrix("Projection", projection);
				System.arraycopy(projection.val, 0, cachedProjection, 0, cachedProjection.length);
				matrixDirtyMask |= PROJECTION_DIRTY;
			}
		}
	}

	public void setNormalMatrix(final Matrix3 normal) {
		if (program == null || !program.uniforms.has("Normal")) return;
		if (!isCached(NORMAL_DIRTY, normal.val, normalMatrix)) {
			final int location = program.uniformLocation("Normal", RenderBatch.pedantic);
			// Same as the OutlineModelIndex path: bind first, because glUniformMatrix3fv targets
			// the current program.
			program.bind();
			GLES20.glUniformMatrix3fv(location, 1, false, normal.val, 0);
			System.arraycopy(normal.val, 0, normalMatrix, 0, normalMatrix.length);
			matrixDirtyMask |= NORMAL_DIRTY;
		}
	}

	/**
	 * Assumes program is non-null. Writes are skipped while the slot is valid and still holds the
	 * same value.
	 */
	public void setIntCached(final String name, final int slot, final int value) {
		if (!program.uniforms.has(name)) return;
		if ((cachedMask & (1 << slot)) == 0 || cachedUniformBits[slot] != value) {
			program.setInt(name, value);
			cachedUniformBits[slot] = value;
			cachedMask |= (1 << slot);
		}
	}

	public void setFloatCached(final int slot, final String name, final float value) {
		final int bits = Float.floatToRawIntBits(value);
		if (!program.uniforms.has(name)) return;
		if ((cachedMask & (1 << slot)) == 0 || cachedUniformBits[slot] != bits) {
			program.setFloat(value, name);
			cachedUniformBits[slot] = bits;
			cachedMask |= (1 << slot);
		}
	}

	/**
	 * Returns false when the mask bit is clear, so the first upload after a reset always happens.
	 * current must have at least cached.length entries.
	 */
	public boolean isCached(final int mask, final float[] current, final float[] cached) {
		if ((mask & matrixDirtyMask) == 0) return false;
		for (int i = 0; i < cached.length; i++) {
			if (Float.floatToRawIntBits(current[i]) != Float.floatToRawIntBits(cached[i]))
				return false;
		}
		return true;
	}

	public void bindSampler(final String name) {
		if (program != null && program.uniforms.has(name))
			program.setInt(name, 7);
	}

	public void setTextureProperties(final float time) {
		if (program == null) return;
		// The property sampler (unit 9) and Time are written only while a texture is bound.
		final boolean textured = TerrainTypes.boundTexture != 0;
		if (program.uniforms.has("TexturePropertyDimension"))
			program.setFloat(textured ? 2048f : 0f, "TexturePropertyDimension");
		if (textured && program.uniforms.has("TexturePropertySampler")) program.setInt("TexturePropertySampler", 9);
		if (textured && program.uniforms.has("Time")) program.setFloat(time, "Time");
	}

	public void setPlayerPosition(final float x, final float y, final float z) {
		if (program != null && program.uniforms.has("Player"))
			program.setVec3("Player", x, y, z);
	}

	public void setMaritimeRig(final Model m, final MaritimeModel maritime, final Ship s) {
		if (m == null || s == null || m.rigPivots == null) return;
		if (!program.uniforms.has("MaritimeRigCount")) return;
		// Draws at most 24 rigs of four floats each. For example, 10 pivot floats give n = 2, so 8
		// floats are sent. rigShapes must hold at least n * 4 floats. Unlike the null checks
		// above, program must already be non-null here.
		final int n = Math.min(24, m.rigPivots.length / 4);
		program.setInt("MaritimeRigCount", n);
		program.setFloats("MaritimeRigPivots[0]", m.rigPivots, n * 4);
		program.setFloats("MaritimeRigShapes[0]", m.rigShapes, n * 4);
		// Projects the ship velocity onto the axis to the right of its heading: vx*cos(h) -
		// vz*sin(h). Only its sign is used below.
		final float vRight = s.velocityX * (float) Math.cos(s.heading) - s.velocityZ * (float) Math.sin(s.heading);
		final float stateX = maritime.interpolate(maritime.previousState(s).rigStateX, s.rigStateX);
		final float signum = Math.signum(vRight);
		// Y is (1 - interpolated rigStateY) scaled by the sideways sign and by 1.1. It is zero
		// when there is no sideways motion. Z is passed without interpolation.
		program.setVec4("MaritimeRigState",
			stateX,
			(1f - maritime.interpolate(maritime.previousState(s).rigStateY, s.rigStateY)) * signum * 1.1f,
			s.rigStateZ,
			maritime.interpolate(maritime.previousState(s).rigStateW, s.rigStateW));
		program.setInt("MaritimeRigBacked", s.rigBacked);
		program.setFloat(maritime.elapsed, "MaritimeRigTime");
		if (program.uniforms.has("MaritimeCabinDoor"))
			program.setFloat(maritime.shipOffset(s), "MaritimeCabinDoor");
	}

	public void clearMaritimeRigCount() {
		if (program != null && program.uniforms.has("MaritimeRigCount"))
			program.setInt("MaritimeRigCount", 0);
	}

	/**
	 * The ripple count is cleared only when this flag is set. setEnvironment clears the flag
	 * itself.
	 */
	public void markWaterRipples() {
		waterRipplesPending = true;
	}

	public void clearWaterRipples() {
		if (waterRipplesPending && program != null && program.uniforms.has("WaterRippleCount"))
			program.setInt("WaterRippleCount", 0);
		waterRipplesPending = false;
	}

	/**
	 * Upload environment uniforms in one pass.
	 *
	 * @param brightness global dimmer (1.0 = full)
	 * @param areaBrightness area brightness
	 * @param time animation time
	 * @param camX camera world position
	 */
	public void setEnvironment(
			final float brightness,
			final float areaBrightness,
			final float time,
			final float camX, final float camY, final float camZ) {
		if (program == null) return;
		if (program.uniforms.has("Brightness"))
			program.setFloat(brightness, "Brightness");
		if (program.uniforms.has("AreaBrightness"))
			program.setFloat(areaBrightness, "AreaBrightness");
		if (program.uniforms.has("Camera")) program.setVec3("Camera", camX, camY, camZ);
		if (program.uniforms.has("WaterQuality")) {
			program.setInt("WaterQuality", ClientSettings.waterQuality);
			// Ripples are not uploaded here, so keep the ripple count at zero.
			program.setInt("WaterRippleCount", 0);
			waterRipplesPending = false;
			// Sky color as normalized RGB.
			SunLighting.update();
			// Sky color is packed as 0xRRGGBB. For example, 0x336699 becomes (0.2, 0.4, 0.6).
			final int sky = SunLighting.skyColor;
			program.setVec3("WaterSkyColor",
				((sky >>> 16) & 0xFF) / 255f,
				((sky >>>  8) & 0xFF) / 255f,
				( sky         & 0xFF) / 255f);
		}
		if (program.uniforms.has("Time")) program.setFloat(time, "Time");
	}

	/**
	 * Upload all shadow map uniforms in a single bulk operation.
	 */
	public void setShadowMaps(
			final Matrix4[] projections, final int[] textures,
			final float[] mapSteps, final int count,
			final float dirX, final float dirY, final float dirZ,
			final float resolution, final float density) {
		if (program == null) return;
		// These four uniforms are set without a has() check. projections, textures and mapSteps
		// must each hold at least count entries. Each textures[i] is written as a sampler unit
		// number.
		program.setInt("ActiveShadowMaps", count);
		program.setVec3("ShadowDirection", dirX, dirY, dirZ);
		program.setFloat(resolution, "ShadowResolution");
		program.setFloat(density, "ShadowDensity");
		program.setFloat(128f, "ShadowInterpolationDistance");
		for (int i = 0; i < count; i++) {
			final String mtx = GlConstants.joinIntString(i, "ShadowProjections[", "]");
			final String smp = GlConstants.appendInt("ShadowSampler", i);
			final String step = GlConstants.joinIntString(i, "ShadowMapSteps[", "]");
			if (program.uniformLocation(mtx, false) >= 0)
				program.setMatrix(mtx, projections[i]);
			if (program.uniforms.has(smp))
				program.setInt(smp, textures[i]);
			if (program.uniformLocation(step, false) >= 0)
				program.setFloat(mapSteps[i], step);
		}
	}

	// ========================================================================
	// SESSION MANAGEMENT
	// ========================================================================

	/** Invalidate cached uniform state when GL context changes. */
	public void invalidate() {
		// Dropping both masks forces every cached matrix and floor value to upload again on the
		// next set.
		if (program != null) {
			program.invalidate();
			matrixDirtyMask = 0;
			cachedMask = 0;
		}
	}

	// ========================================================================
	// HELPER METHODS
	// ========================================================================

	/** Bind texture array and set 2D-array sampler uniform (warns once if GL30 is missing). */
	public void bindTexSampler() {
		// Without GL30 the missing-sampler warning is printed only once per shader instance.
		if (OffsetTable.indexer == null)
		{
			if (!warnedNoGl30) {
				warnedNoGl30 = true;
				System.err.println("[GameRenderShader] Gdx.gl30 null — sampler2DArray TexSampler cannot be bound; terrain will be black.");
			}
			return;
		}
		// Get or create dummy 2D-array (1x1x1 white)
		if (dummyArrayTexture == 0) {
			// Creates the texture once and then reuses it. Unit 0 is left active and TexSampler
			// reads unit 0.
			dummyArrayTexture = BufferFactory.createTexture(5);
			if (dummyArrayTexture == 0) return; // GL error — can't bind
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, dummyArrayTexture);
			final ByteBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
			px.put((byte)0xff).put((byte)0xff).put((byte)0xff).put((byte)0xff); // white + alpha
			px.flip();
			GLES30.glTexImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, GLES30.GL_RGBA8,
				1, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px);
			GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		} else {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, dummyArrayTexture);
		}
		if (program != null && program.uniforms.has("TexSampler"))
			program.setInt("TexSampler", 0);
	}
}
