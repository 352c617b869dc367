package gfx.buffer;

import com.badlogic.gdx.utils.Disposable;
import gfx.model.Digests;

import java.nio.FloatBuffer;

/**
 * Float-backed model buffer that render batches can attach to and detach from.
 */
public interface ModelBuffer extends Disposable {
    void reset();
    /**
     * Each batch using this buffer attaches itself; detach with the same batch when done.
     */
    void attach(RenderBatch requestor);
    void writeFloats(float[] source, int start);
    FloatBuffer getFloatBuffer(boolean invert);
    void detach(RenderBatch requestor);
    int getVertexCount();
    int getStride();
    Digests getSource();
}
