/*
 * A Mesh whose render issues one indexed or plain draw call and counts it in TerrainAtlas
 * when counting is enabled.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.IndexData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.VertexData;
import com.badlogic.gdx.utils.GdxRuntimeException;

import app.base.StringUtil;

import java.nio.Buffer;

public class IndexedMeshRenderer extends Mesh {
    /**
     * True for client-side vertex arrays, whose indices are handed to GL as a buffer.
     */
    public final boolean indexed;

    /**
     * type is the buffer kind counted from 1: 1 vertex array, 2 buffer object, 3 buffer object
     * with sub data, 4 buffer object with a vertex array object.
     */
    public IndexedMeshRenderer(int type, boolean isStatic, int maxVertices, int maxIndices, VertexAttribute... attributes) {
        super(VertexDataType.values()[type - 1], isStatic, maxVertices, maxIndices, attributes);
        indexed = type == 1;
    }
    
    public IndexedMeshRenderer(VertexData builder, IndexData replace) {
        super(builder, replace, false);
        indexed = false;
    }

    /**
     * Draws nothing for count 0, and useVAO wraps the call in bind and unbind. When indexed is
     * set, the index data is passed as a client buffer positioned at offset. Otherwise offset
     * counts unsigned shorts and becomes a byte offset after a range check against the index
     * buffer max, e.g. offset 6 and count 12 need a max of at least 18 and start at byte 12.
     * Without index data, offset and count address vertices directly through glDrawArrays.
     */
    @Override
    public final void render(ShaderProgram shader, int primitiveType, int offset, int count, boolean useVAO) {
        if (count == 0) {
            return;
        }
        if (useVAO) {
            this.bind(shader);
        }
        if (this.indexed) {
            if (getNumIndices() > 0) {
                Buffer buffer = getIndicesBuffer(false);
                int oldPosition = buffer.position();
                int oldLimit = buffer.limit();
                buffer.position(offset);
                GLES20.glDrawElements(primitiveType, count, GLES20.GL_UNSIGNED_SHORT, buffer);
                // The position is restored so the caller's view of the index buffer is unchanged.
                buffer.position(oldPosition);
            } else {
                GLES20.glDrawArrays(primitiveType, offset, count);
            }
        } else {
            if (getNumIndices() > 0) {
                if (count + offset > getMaxIndices()) {
                    throw new GdxRuntimeException(StringUtil.builder(count, offset, "Mesh attempting to access memory outside of the index buffer (count: ", ", offset: ", ", max: ").append(getMaxIndices()).append(")").toString());
                }
                GLES20.glDrawElements(primitiveType, count, GLES20.GL_UNSIGNED_SHORT, offset * 2);
            } else {
                GLES20.glDrawArrays(primitiveType, offset, count);
            }
        }
        if (useVAO) {
            this.unbind(shader);
        }
        if (count > 0 && TerrainAtlas.countDrawCalls) {
            TerrainAtlas.drawCallCount++;
        }
    }
}
