/*
 * Keeps element indices in a ShortBuffer view over a ByteBuffer and copies them into a GL element
 * array buffer with glBufferData, so each upload resizes the GL storage to the current index
 * count. setIndices fills the CPU copy and either uploads it at once, when the object is bound, or
 * leaves dirty set so the next bind uploads it. invalidate takes a new handle and forces a
 * re-upload, and dispose deletes the handle so any later bind throws.
 */
package gfx.buffer;

import android.opengl.GLES20;

import app.buffer.OffsetTable;
import app.passkey.DecodeException;
import com.badlogic.gdx.utils.BufferUtils;
import platform.ChannelHandle;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public final class IndexBufferData implements IndexData {
    public final ShortBuffer shortBuffer;
    public final ByteBuffer byteBuffer;
    public final boolean isEmpty;
    public final boolean ownsBuffer;
    public final int usage;
    public int handle;
    public boolean dirty = true;
    public boolean bound = false;

    public IndexBufferData(int count, boolean staticUsage) {
        // A zero count still gets room for one index, but while isEmpty is set both count getters
        // report 0.
        boolean isEmpty = count == 0;
        this.isEmpty = isEmpty;
        this.byteBuffer = BufferUtils.d(2 * (isEmpty ? 1 : count));
        this.shortBuffer = this.byteBuffer.asShortBuffer();
        this.ownsBuffer = true;

        // Flipping sets the limit to 0, so a new buffer reports no indices until setIndices runs.
        this.shortBuffer.flip();
        this.byteBuffer.flip();
        this.handle = OffsetTable.writerHandle.genBuffer();
        this.usage = staticUsage ? GLES20.GL_STATIC_DRAW : GLES20.GL_DYNAMIC_DRAW;
    }

    @Override
    public void invalidate() {
        this.handle = OffsetTable.writerHandle.genBuffer();
        this.dirty = true;
    }

    @Override
    public ShortBuffer getBuffer() {
        // leaves the dirty flag unchanged
        this.dirty = this.dirty;
        return this.shortBuffer;
    }

    @Override
    public void setIndices(short[] arr, int i) {
        this.dirty = true;
        ShortBuffer shortBuffer = this.shortBuffer;
        shortBuffer.clear();
        shortBuffer.put(arr, 0, i);
        shortBuffer.flip();
        ByteBuffer byteBuffer = this.byteBuffer;
        byteBuffer.position(0);
        // Each index is two bytes, so 3 indices set the byte limit to 6.
        byteBuffer.limit(i << 1);
        // When unbound, the upload waits for bind, which finds dirty still true.
        if (this.bound) {
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, byteBuffer.limit(), byteBuffer, this.usage);
            this.dirty = false;
        }
    }

    @Override
    public int getMaxIndexCount() {
        return isEmpty ? 0 : shortBuffer.capacity();
    }

    @Override
    public void bind() {
        // dispose zeroes handle, so binding a disposed buffer throws here.
        if (handle == 0) {
            throw new DecodeException("No buffer allocated!", 0);
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.handle);
        if (this.dirty) {
            // The byte limit is rebuilt from the short view's limit, e.g. 4 indices give 8 bytes,
            // so the upload covers exactly the current indices.
            int i = shortBuffer.limit() * 2;
            ByteBuffer byteBuffer = this.byteBuffer;
            byteBuffer.limit(i);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, byteBuffer.limit(), byteBuffer, this.usage);
            this.dirty = false;
        }
        this.bound = true;
    }

    @Override
    public void unbind() {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        this.bound = false;
    }

    @Override
    public int getIndexCount() {
        return isEmpty ? 0 : shortBuffer.limit();
    }

    @Override
    public void dispose() {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        ChannelHandle handle = OffsetTable.writerHandle;
        ((int[]) handle.scratchInts)[0] = this.handle;
        GLES20.glDeleteBuffers(1, (int[]) handle.scratchInts, 0);
        this.handle = 0;
        if (ownsBuffer) {
            ByteBuffer byteBuffer = this.byteBuffer;
            BufferUtils.b(byteBuffer);
        }
    }
}
