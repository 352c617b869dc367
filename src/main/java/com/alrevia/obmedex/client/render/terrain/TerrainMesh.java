/*
 * Wraps a byte buffer of terrain vertices as an indexed mesh, choosing the full or the compact
 * vertex layout when it is built. The vertex source is either a client-side vertex array over the
 * buffer or a dynamic GL buffer that starts empty. uploadVertices rewrites the shared buffer and
 * sets the vertex view's limit, vertexBytes reads that content back, and dispose frees the buffer
 * after the mesh.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.utils.BufferUtils;

import errors.RenderException;
import com.badlogic.gdx.Gdx;
import gl.IndexArray;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import gl.VertexArray;
import gl.VertexSource;
import gpu.VertexAttribute;
import gpu.VertexLayout;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TerrainMesh extends IndexedMeshRenderer {
	public static final VertexLayout FULL_LAYOUT = new VertexLayout(new VertexAttribute[] {
		new VertexAttribute(32, 3, 5126, "a_pos", false),
		new VertexAttribute(4, 4, 5121, "a_color", true),
		new VertexAttribute(32, 3, 5126, "a_normal", false),
		new VertexAttribute(32, 3, 5126, "a_tex", false),
		new VertexAttribute(32, 2, 5126, "a_info", false)
	});
	// Byte normals and no a_info attribute
	public static final VertexLayout COMPACT_LAYOUT = new VertexLayout(new VertexAttribute[] {
		new VertexAttribute(32, 3, 5126, "a_pos", false),
		new VertexAttribute(4, 4, 5121, "a_color", true),
		new VertexAttribute(32, 3, 5126, "a_tex", false),
		new VertexAttribute(32, 4, 5120, "a_normal", true)
	});
	public final ByteBuffer buffer;
	public final boolean alternate;

	/**
	 * The index array starts empty, and alternate picks COMPACT_LAYOUT over FULL_LAYOUT; the
	 * buffer is kept so that uploads, reads and dispose can reach it.
	 */
	public TerrainMesh(ByteBuffer buffer, boolean vertexArray, boolean alternate) {
		super(createVertices(buffer, vertexArray, alternate ? COMPACT_LAYOUT : FULL_LAYOUT),
			new IndexArray(0, false));
		this.buffer = buffer;
		this.alternate = alternate;
	}

	/**
	 * With vertexArray set, the buffer is wrapped directly. Otherwise a new GL buffer takes it and
	 * gets dynamic usage, and its view's limit is cut to zero, so no vertex counts until the first
	 * upload.
	 */
	private static VertexSource createVertices(ByteBuffer buffer, boolean vertexArray, VertexLayout layout) {
		if (vertexArray) {
			return new VertexArray(buffer, layout);
		}
		VboMesh vbo = new VboMesh();
		vbo.dirty = false;
		vbo.bound = false;
		vbo.handle = Gdx.gl.glGenBuffer();
		vbo.setBuffer(buffer, false, layout);
		if (vbo.bound) {
			throw new RenderException("Cannot change usage while VBO is bound", 0);
		}
		// GL_DYNAMIC_DRAW
		vbo.usage = 35048;
		((Buffer) vbo.getBuffer(false)).limit(0);
		return vbo;
	}

	@Override
	public void bind(ShaderProgram program) {
		super.bind(program);
		if (this.alternate) {
			// The compact layout carries no a_info, so the shader gets a constant value
			int location = program.getAttributeLocation("a_info");
			if (location >= 0) {
				GLES20.glVertexAttrib2f(location, 0.0f, 0.0f);
			}
		}
	}

	@Override
	public void dispose() {
		// The buffer is freed in finally, so it is released even if the parent dispose throws.
		ByteBuffer released = this.buffer;
		try {
			super.dispose();
		} finally {
			BufferUtils.disposeUnsafeByteBuffer(released);
		}
	}

	/**
	 * Bytes are copied from the start of the shared buffer, which must have room for all of them.
	 * The vertex view's limit is set in four-byte units, so 96 bytes give a limit of 24.
	 */
	public void uploadVertices(byte[] bytes) {
		((Buffer) this.buffer).clear();
		((Buffer) this.buffer.put(bytes)).flip();
		// The vertex view counts four-byte values
		((Buffer) this.vertices.getBuffer(true)).limit(bytes.length / 4);
	}

	/**
	 * This reverses that unit change, so a limit of 24 gives 96 bytes. The duplicate shares
	 * content but has its own position and limit, so the mesh's own buffer is not moved.
	 */
	public ByteBuffer vertexBytes(boolean forWriting) {
		int size = this.vertices.getBuffer(forWriting).limit() * 4;
		ByteBuffer bytes = this.buffer.duplicate().order(ByteOrder.nativeOrder());
		((Buffer) bytes).position(0);
		((Buffer) bytes).limit(size);
		return bytes;
	}
}
