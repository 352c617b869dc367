/*
 * Wraps a byte buffer of terrain vertices as an indexed mesh, choosing the full or the compact
 * vertex layout when it is built. The vertex source is either a buffer with a vertex array object
 * over the buffer or a dynamic GL buffer that starts empty. uploadVertices rewrites the shared buffer and
 * sets the vertex view's limit, vertexBytes reads that content back, and dispose frees the buffer
 * after the mesh.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.IndexArray;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.VertexBufferObjectWithVAO;
import com.badlogic.gdx.graphics.glutils.VertexData;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TerrainMesh extends IndexedMeshRenderer {
	public static final VertexAttributes FULL_LAYOUT = new VertexAttributes(new VertexAttribute[] {
		new VertexAttribute(32, 3, 5126, false, "a_pos"),
		new VertexAttribute(4, 4, 5121, true, "a_color"),
		new VertexAttribute(32, 3, 5126, false, "a_normal"),
		new VertexAttribute(32, 3, 5126, false, "a_tex"),
		new VertexAttribute(32, 2, 5126, false, "a_info")
	});
	// Byte normals and no a_info attribute
	public static final VertexAttributes COMPACT_LAYOUT = new VertexAttributes(new VertexAttribute[] {
		new VertexAttribute(32, 3, 5126, false, "a_pos"),
		new VertexAttribute(4, 4, 5121, true, "a_color"),
		new VertexAttribute(32, 3, 5126, false, "a_tex"),
		new VertexAttribute(32, 4, 5120, true, "a_normal")
	});
	public final ByteBuffer buffer;
	public final boolean alternate;
	/** Cleared by StaticAreaMesh once an area's vertices are uploaded into this mesh; nothing reads it yet. */
	public boolean pendingUpload;

	/**
	 * The index array starts empty, and alternate picks COMPACT_LAYOUT over FULL_LAYOUT; the
	 * buffer is kept so that uploads, reads and dispose can reach it.
	 */
	public TerrainMesh(ByteBuffer buffer, boolean vertexArray, boolean alternate) {
		super(createVertices(buffer, vertexArray, alternate ? COMPACT_LAYOUT : FULL_LAYOUT),
			new IndexArray(0));
		this.buffer = buffer;
		this.alternate = alternate;
	}

	/**
	 * With vertexArray set, the buffer is wrapped directly. Otherwise a new GL buffer takes it and
	 * gets dynamic usage, and its view's limit is cut to zero, so no vertex counts until the first
	 * upload.
	 */
	private static VertexData createVertices(ByteBuffer buffer, boolean vertexArray, VertexAttributes layout) {
		if (vertexArray) {
			return new VertexBufferObjectWithVAO(false, buffer, layout);
		}
		// GL_DYNAMIC_DRAW
		VboMesh vbo = new VboMesh(35048, buffer, false, layout);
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
		((Buffer) getVerticesBuffer(true)).limit(bytes.length / 4);
	}

	/**
	 * This reverses that unit change, so a limit of 24 gives 96 bytes. The duplicate shares
	 * content but has its own position and limit, so the mesh's own buffer is not moved.
	 */
	public ByteBuffer vertexBytes(boolean forWriting) {
		int size = getVerticesBuffer(forWriting).limit() * 4;
		ByteBuffer bytes = this.buffer.duplicate().order(ByteOrder.nativeOrder());
		((Buffer) bytes).position(0);
		((Buffer) bytes).limit(size);
		return bytes;
	}
}
