/*
 * Keeps element indices in a direct, native-order ShortBuffer view and mirrors them into a GL
 * element array buffer whose storage is reserved once at full capacity. createHandle makes that
 * storage and leaves the element binding at 0. Later uploads overwrite it from offset 0 with
 * glBufferSubData, either at once in setIndices when bound or on the next bind through the dirty
 * flag. dispose deletes the handle and zeroes it, after which bind throws.
 */
package gfx.buffer;

import android.opengl.GLES20;

import app.buffer.OffsetTable;
import app.passkey.DecodeException;
import platform.ChannelHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class IndexBufferObject implements IndexData {
    public final ShortBuffer shortBuffer;
    public final ByteBuffer byteBuffer;
    public int handle;
    public final int usage;
    public boolean dirty = true;
    public boolean bound = false;

    public IndexBufferObject(int count, boolean staticUsage) {
        // Two bytes per index; a count of 0 gives a zero-capacity buffer and a getMaxIndexCount of
        // 0.
        this.byteBuffer = ByteBuffer.allocateDirect(count * 2);
        this.byteBuffer.order(ByteOrder.nativeOrder());
        this.usage = staticUsage ? GLES20.GL_STATIC_DRAW : GLES20.GL_DYNAMIC_DRAW;
        this.shortBuffer = this.byteBuffer.asShortBuffer();
        this.shortBuffer.flip();
        this.byteBuffer.flip();
        // createHandle reads usage and the byte capacity, so it must run after both are set.
        this.handle = createHandle();
    }

    @Override
    public void invalidate() {
        // The new storage holds no data yet, so dirty makes the next bind copy the current indices
        // into it.
        this.handle = createHandle();
        this.dirty = true;
    }

    public int createHandle() {
        int a = OffsetTable.writerHandle.genBuffer();
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, a);
        // Null data only reserves capacity bytes; the contents arrive later through
        // glBufferSubData, which cannot write past this size.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.byteBuffer.capacity(), null, this.usage);
        // Unbinding here means the constructor and invalidate leave no element buffer bound.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        return a;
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
        // put throws BufferOverflowException if i exceeds the capacity, which also keeps the
        // sub-data upload inside the reserved storage.
        shortBuffer.put(arr, 0, i);
        shortBuffer.flip();
        ByteBuffer byteBuffer = this.byteBuffer;
        byteBuffer.position(0);
        byteBuffer.limit(i << 1);
        if (this.bound) {
            GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0, byteBuffer.limit(), byteBuffer);
            this.dirty = false;
        }
    }

    @Override
    public int getMaxIndexCount() {
        return shortBuffer.capacity();
    }

    @Override
    public void bind() {
        if (handle == 0) {
            throw new DecodeException("IndexBufferObject cannot be used after it has been disposed.");
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.handle);
        if (this.dirty) {
            int i = shortBuffer.limit() * 2;
            ByteBuffer byteBuffer = this.byteBuffer;
            byteBuffer.limit(i);
            GLES20.glBufferSubData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0, byteBuffer.limit(), byteBuffer);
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
        return shortBuffer.limit();
    }

    @Override
    public void dispose() {
        ChannelHandle channelHandle = OffsetTable.writerHandle;
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        ((int[]) channelHandle.scratchInts)[0] = this.handle;
        GLES20.glDeleteBuffers(1, (int[]) channelHandle.scratchInts, 0);
        this.handle = 0;
    }
}
