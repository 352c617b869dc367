/*
 * A VertexBuffer whose draw issues one indexed or plain draw call and counts it in TerrainAtlas
 * when counting is enabled.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import app.error.AppRuntimeException;
import app.gl.VertexAttribute;
import app.gl.VertexBuffer;
import app.render.IndexBuffer;
import app.render.ShaderProgram;
import app.render.SpriteFormat;
import app.render.SpriteSource;
import app.util.StringFormat;

import java.nio.Buffer;

public class IndexedMeshRenderer extends VertexBuffer {
    public IndexedMeshRenderer(int maxVertices, boolean isStatic, int maxIndices, int stride, VertexAttribute... attributes) {
        super(maxVertices, isStatic, maxIndices, stride, attributes);
    }
    
    public IndexedMeshRenderer(SpriteSource builder, SpriteFormat replace) {
        super(builder, replace);
    }

    /**
     * Draws nothing for count 0, and useVAO wraps the call in bind and unbind. When indexed is
     * set, the index data is passed as a client buffer positioned at offset. Otherwise offset
     * counts unsigned shorts and becomes a byte offset after a range check against the index
     * buffer max, e.g. offset 6 and count 12 need a max of at least 18 and start at byte 12.
     * Without index data, offset and count address vertices directly through glDrawArrays.
     */
    @Override
    public final void draw(ShaderProgram shader, int primitiveType, int offset, int count, boolean useVAO) {
        if (count == 0) {
            return;
        }
        if (useVAO) {
            this.bind(shader);
        }
        if (this.indexed) {
            IndexBuffer indexBuffer = this.indexBuffer;
            if (indexBuffer.size() > 0) {
                Buffer buffer = indexBuffer.getBuffer();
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
            IndexBuffer indexBuffer = this.indexBuffer;
            if (indexBuffer.size() > 0) {
                if (count + offset > indexBuffer.getMax()) {
                    throw new AppRuntimeException(StringFormat.builder(count, offset, "Mesh attempting to access memory outside of the index buffer (count: ", ", offset: ", ", max: ").append(indexBuffer.getMax()).append(")").toString(), 0);
                }
                GLES20.glDrawElements(primitiveType, count, GLES20.GL_UNSIGNED_SHORT, offset * 2);
            } else {
                GLES20.glDrawArrays(primitiveType, offset, count);
            }
        }
        if (useVAO) {
            this.unbind(shader);
        }
        if (count > 0 && TerrainAtlas.drawCallCounting) {
            TerrainAtlas.drawCallCount++;
        }
    }
}
