/*
 * Keeps two GL textures of width by height texels, one RGBA16F half-float and one RGBA8_SNORM,
 * whose rows serve as slots tracked by a queue of free row indices and an access-ordered map from
 * key to row. The constructor marks every row free through reset, and release returns a row to the
 * queue. createTextures must succeed on a thread with a GL context before any upload, since both
 * upload methods do nothing until initialized is set. Each upload writes one row, through the next
 * buffer of a pixel unpack buffer ring when one was created, otherwise straight from client
 * memory.
 */
package app.animation.baked;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.obmedex.client.render.terrain.EventBus;

import app.buffer.OffsetTable;
import graphics.ApplicationGraph;
import graphics.ChannelHandle;
import graphics.IndexStore;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pair of textures whose rows hold baked frame data, uploaded directly or through a ring of
 * pixel unpack buffers.
 *
 * <p>Each frame corresponds to one row in the texture.</p>
 */
public final class TerrainTexturePool {
    public final int width;
    public final int height;

    public int shortTextureId = 0;
    public int byteTextureId = 0;

    public int shortRing = 0;
    public int byteRing = 0;
    public int[] shortBufferIds;
    public int[] byteBufferIds;

    public final ConcurrentLinkedQueue<Integer> freeSlots = new ConcurrentLinkedQueue<>();
    /**
     * The third constructor argument true orders entries by access, so iteration starts at the
     * least recently used key.
     */
    public final LinkedHashMap<String, Integer> slotsByKey = new LinkedHashMap<>(16, 0.75f, true);
    public boolean initialized = false;

    public TerrainTexturePool(int width, int height) {
        this.width = width;
        this.height = height;
        reset();
    }

    public void createTextures() {
        // Returns at once when already initialized, and also returns, still uninitialized, when
        // the GL reader handle or indexer is missing.
        if (initialized) {
            return;
        }

        ChannelHandle glContext = OffsetTable.readerHandle;
        IndexStore indexer = OffsetTable.indexer;

        if (glContext == null || indexer == null) {
            return;
        }

        // Create half-float texture
        shortTextureId = EventBus.allocTexture(6);
        if (shortTextureId == 0) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shortTextureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, width, height, 0, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, null);
        setTexParams(glContext);

        // Create byte texture
        byteTextureId = EventBus.allocTexture(6);
        // If the second texture cannot be allocated, the first is freed and its id cleared,
        // leaving the pool uninitialized so a later call starts over.
        if (byteTextureId == 0) {
            EventBus.freeTextures(6, shortTextureId);
            shortTextureId = 0;
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, byteTextureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8_SNORM, width, height, 0, GLES20.GL_RGBA, GLES20.GL_BYTE, null);
        setTexParams(glContext);

        // Create PBO ring buffers (if supported)
        boolean pboSupported;
        try {
            ApplicationGraph loader = OffsetTable.loaderState;
            pboSupported = loader != null && loader.nodes != null && OffsetTable.indexer != null;
        } catch (Throwable t) {
            // PBOs are optional - fall back to direct uploads
            pboSupported = false;
        }
        if (pboSupported) {
            // Two buffers per job slot and never fewer than two; for example 3 job slots give 6
            // buffers per texture and 0 give 2.
            int slots = Math.max(2, BakedAnimationCache.jobSlots * 2);
            // Each buffer holds one full row: width*8 bytes for four half-floats per texel and
            // width*4 for four signed bytes, so width 256 gives 2048 and 1024 bytes.
            shortBufferIds = genBuffers(slots, width * 8);
            byteBufferIds = genBuffers(slots, width * 4);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        initialized = true;
    }

    /**
     * Nearest filtering and edge clamping make each fetch return one stored texel unblended, which
     * per-vertex data rows need.
     */
    public static void setTexParams(ChannelHandle glContext) {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Returns null for a non-positive count or size and an empty array without a GL reader handle;
     * otherwise each non-zero id is counted in EventBus.bufferCount and given size bytes of
     * stream-draw storage.
     */
    public static int[] genBuffers(int count, int size) {
        if (count <= 0 || size <= 0) {
            return null;
        }

        int[] ids;
        if (OffsetTable.readerHandle != null) {
            IntBuffer buffer = BufferUtils.newIntBuffer(count);
            GLES20.glGenBuffers(count, buffer);
            ((Buffer) buffer).position(0);
            ids = new int[count];
            buffer.get(ids);
            for (int i = 0; i < count; i++) {
                if (ids[i] != 0) {
                    EventBus.bufferCount++;
                }
            }
        } else {
            ids = new int[0];
        }

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != 0) {
                GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, ids[i]);
                GLES20.glBufferData(GLES30.GL_PIXEL_UNPACK_BUFFER, size, null, GLES20.GL_STREAM_DRAW);
            }
        }

        // Unbinding restores client-memory uploads; while a pixel unpack buffer is bound,
        // glTexSubImage2D reads its data pointer as an offset into that buffer.
        GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
        return ids;
    }

    /**
     * Deletes just the non-zero ids and lowers EventBus.bufferCount by that number, never below
     * zero; nothing happens without a GL reader handle.
     */
    public static void deleteBuffers(int[] ids) {
        if (ids == null || ids.length == 0 || OffsetTable.readerHandle == null) {
            return;
        }

        IntBuffer buffer = BufferUtils.newIntBuffer(ids.length);
        int deleted = 0;
        for (int id : ids) {
            if (id != 0) {
                buffer.put(id);
                deleted++;
            }
        }
        ((Buffer) buffer).flip();
        if (buffer.remaining() > 0) {
            GLES20.glDeleteBuffers(buffer.remaining(), buffer);
            EventBus.bufferCount = Math.max(0, EventBus.bufferCount - deleted);
        }
    }

    /**
     * An unknown key is ignored, so releasing the same key twice returns its row only once.
     */
    public synchronized void release(String key) {
        Integer slot = slotsByKey.remove(key);
        if (slot != null) {
            freeSlots.add(slot);
        }
    }

    /**
     * Refills the queue with every row in order, for example 0, 1, 2, 3 for height 4, and forgets
     * all key assignments.
     */
    public synchronized void reset() {
        freeSlots.clear();
        slotsByKey.clear();

        for (int i = 0; i < height; i++) {
            freeSlots.add(i);
        }
    }

    /**
     * Clears the pixel unpack binding that the upload methods leave in place.
     */
    public static void unbindBuffer() {
        if (OffsetTable.readerHandle != null) {
            GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0);
        }
    }

    public void uploadRow(int row, ByteBuffer bytes, int verts) {
        if (!initialized) {
            return;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, byteTextureId);

        if (byteBufferIds != null && byteBufferIds.length > 0 && OffsetTable.indexer != null) {
            // Round-robin over the ring: with 6 buffers, byteRing 5 uses buffer 5 and then wraps
            // to 0.
            int bufId = byteBufferIds[byteRing];
            byteRing = (byteRing + 1) % byteBufferIds.length;

            int size = bytes.remaining();
            GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, bufId);
            // Passing null first replaces the buffer's storage, so the driver need not wait for an
            // earlier upload from this buffer before the new data is copied in.
            GLES20.glBufferData(GLES30.GL_PIXEL_UNPACK_BUFFER, size, null, GLES20.GL_STREAM_DRAW);
            GLES20.glBufferData(GLES30.GL_PIXEL_UNPACK_BUFFER, size, bytes, GLES20.GL_STREAM_DRAW);
            // With the unpack buffer bound, the null pointer means offset 0 in that buffer; verts
            // texels are written from x = 0 into a one-texel-high strip at row.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, row, verts, 1, GLES20.GL_RGBA, GLES20.GL_BYTE, null);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, row, verts, 1, GLES20.GL_RGBA, GLES20.GL_BYTE, bytes);
        }
    }

    public void uploadShortRow(int row, ShortBuffer shorts, int verts) {
        if (!initialized) {
            return;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shortTextureId);

        if (shortBufferIds != null && shortBufferIds.length > 0 && OffsetTable.indexer != null) {
            int bufId = shortBufferIds[shortRing];
            shortRing = (shortRing + 1) % shortBufferIds.length;

            // glBufferData takes a size in bytes, so each remaining short counts twice; for
            // example 400 shorts need 800 bytes.
            int size = shorts.remaining() * 2;

            GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, bufId);
            GLES20.glBufferData(GLES30.GL_PIXEL_UNPACK_BUFFER, size, null, GLES20.GL_STREAM_DRAW);
            GLES20.glBufferData(GLES30.GL_PIXEL_UNPACK_BUFFER, size, shorts, GLES20.GL_STREAM_DRAW);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, row, verts, 1, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, null);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, row, verts, 1, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, shorts);
        }

    }

}
