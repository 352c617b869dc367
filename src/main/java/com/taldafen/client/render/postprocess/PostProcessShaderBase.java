/*
 * Builds a shader program from two classpath text files, splicing an optional shared text file
 * into the fragment source and replacing a light-slot marker before compiling through LibGDX. Call
 * ensureCompiled first; bind then binds the program and calls onBind, where subclasses push
 * uniforms through the set helpers. compileLog holds either the missing-source message or the
 * driver log from the last attempt. dispose drops the program, so a later ensureCompiled rebuilds
 * it.
 */
package com.taldafen.client.render.postprocess;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.render.ShaderPreprocess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Shared compile helper for post-process shaders: inline the shared uniform
 * block at the #define GLOBALS marker (and substitute the LIGHT_BUFFER slot
 * count), let ShaderPreprocess upgrade #version / precision, then compile
 * with LibGDX's ShaderProgram. Callers can reach the program via the public
 * {@link #raw()} accessor.
 */
public abstract class PostProcessShaderBase {

	/**
	 * Resolved with Class.getResourceAsStream: a leading slash starts at the classpath root, and
	 * any other path is relative to this class's package.
	 */
	private final String vertPath;
	private final String fragPath;
	private final String globalsPath;
	/**
	 * The two-argument constructor passes a null globals path and 0, which skips both
	 * substitutions.
	 */
	private final int lightBufferSlots;
	protected ShaderProgram program;
	private String compileLog;

	protected PostProcessShaderBase(String vertPath, String fragPath) {
		this(vertPath, fragPath, null, 0);
	}

	protected PostProcessShaderBase(String vertPath, String fragPath, String globalsPath, int lightBufferSlots) {
		this.vertPath = vertPath;
		this.fragPath = fragPath;
		this.globalsPath = globalsPath;
		this.lightBufferSlots = lightBufferSlots;
	}

	/** Compile once; idempotent. Returns true when the program is usable. */
	public boolean ensureCompiled() {
		// A program that exists but failed to compile falls through, so each call re-reads and
		// recompiles the sources.
		if (program != null && program.isCompiled()) {
			return true;
		}
		String vert = preprocess(readClasspath(vertPath), false);
		String frag = preprocess(readClasspath(fragPath), true);
		// When a source is missing, any earlier program is left in place.
		if (vert == null || frag == null) {
			compileLog = "post-process shader source missing on classpath: " + vertPath + " / " + fragPath;
			return false;
		}
		if (program != null) {
			program.dispose();
			program = null;
		}
		// ShaderProgram.pedantic is a global flag, so it is restored in finally even if the
		// constructor throws.
		boolean prevPedantic = ShaderProgram.pedantic;
		// Non-pedantic mode tolerates uniforms the driver optimized out.
		ShaderProgram.pedantic = false;
		try {
			program = new ShaderProgram(vert, frag);
		} finally {
			ShaderProgram.pedantic = prevPedantic;
		}
		compileLog = program.getLog();
		return program.isCompiled();
	}

	private String preprocess(String src, boolean inlineGlobals) {
		if (src == null) {
			return null;
		}
		String out = src;
		// Only the fragment source gets this. GLOBALS is spliced in first, so a LIGHT_BUFFER
		// marker inside the inlined text is replaced too; with 8 slots it becomes "#define
		// LIGHT_BUFFER 8". A missing globals file just removes the GLOBALS marker.
		if (inlineGlobals && globalsPath != null) {
			String globals = readClasspath(globalsPath);
			String replacement = globals != null ? globals : "";
			out = out.replace("#define GLOBALS", replacement);
			out = out.replace("#define LIGHT_BUFFER XXX_FROM_CLIENT",
				"#define LIGHT_BUFFER " + lightBufferSlots);
		}
		return ShaderPreprocess.versionAndPrecision(out);
	}

	private static String readClasspath(String path) {
		try (InputStream is = PostProcessShaderBase.class.getResourceAsStream(path)) {
			if (is == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder(4096);
			// Reading line by line turns every line ending into '\n' and adds a trailing newline.
			// Any exception returns null, which is handled the same as a missing resource.
			try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line).append('\n');
				}
			}
			return sb.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	/** Binds this program and lets subclasses push their uniforms. */
	public final void bind() {
		if (program != null) {
			program.bind();
			onBind();
		}
	}

	/** Override to upload per-pass uniforms after the program is bound. */
	protected void onBind() {
	}

	public boolean isCompiled() {
		return program != null && program.isCompiled();
	}

	public String getCompileLog() {
		return compileLog;
	}

	public ShaderProgram raw() {
		return program;
	}

	public int uniformLocation(String name) {
		// -2 means there is no program. With pedantic off, LibGDX returns -1 for an unknown
		// uniform, so callers can tell the two cases apart.
		if (program == null) return -2;
		boolean prev = ShaderProgram.pedantic;
		ShaderProgram.pedantic = false;
		try {
			return program.getUniformLocation(name);
		} finally {
			ShaderProgram.pedantic = prev;
		}
	}

	/**
	 * These helpers need a bound program, normally from onBind; a null program throws
	 * NullPointerException.
	 */
	protected void setFloat(String name, float value) {
		program.setUniformf(name, value);
	}

	protected void setFloat2(String name, float x, float y) {
		program.setUniformf(name, x, y);
	}

	protected void setFloat4(String name, float x, float y, float z, float w) {
		program.setUniformf(name, x, y, z, w);
	}

	protected void setInt(String name, int value) {
		program.setUniformi(name, value);
	}

	protected void setMatrix(String name, Matrix4 matrix) {
		program.setUniformMatrix(name, matrix);
	}

	protected void setFloatArray(String name, float[] values) {
		program.setUniform1fv(name, values, 0, values.length);
	}

	public void dispose() {
		if (program != null) {
			program.dispose();
			program = null;
		}
	}
}
