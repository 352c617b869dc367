/*
 * Fills eight square RGBA mip levels, 128 pixels wide down to 1, into direct ByteBuffers taken
 * from a caller-owned scratch array, which itself becomes levels. One constructor downsamples an
 * int pixel array through Pixmaps; the other slices pre-baked bytes laid out level after level.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.graphics.Pixmap;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MipmapChain {
    public final ByteBuffer[] levels;
    public final long sourceHandle;
    public final int pinnedLevel;
    public final long bufferAddress;

    /**
     * Scratch needs at least eight entries; slots already large enough are reused and the rest are
     * replaced in place.
     */
    public MipmapChain(int[] pixels, long sourceHandle, ByteBuffer[] scratch) {
        this.levels = scratch;
        this.sourceHandle = sourceHandle;
        this.pinnedLevel = -1;
        Pixmap level = Generation.toPixmap(pixels);
        int w = 128;
        int h = 128;
        int i = 0;
        while (i < 8) {
            try {
                ByteBuffer data = level.getPixels();
                ((Buffer) data).position(0);
                ((Buffer) data).limit(w * h * 4);
                ByteBuffer slot = scratch[i];
                if (slot == null || slot.capacity() < data.remaining()) {
                    slot = ByteBuffer.allocateDirect(data.remaining()).order(ByteOrder.nativeOrder());
                    scratch[i] = slot;
                }
                ((Buffer) slot).clear();
                ((Buffer) slot.put(data)).flip();
                // Downscale only when another level follows, so the 1x1 level is never resized;
                // each old Pixmap is disposed once its copy exists, and the last one after the
                // loop.
                if (++i < 8) {
                    int nw = Math.max(1, w >> 1);
                    int nh = Math.max(1, h >> 1);
                    Pixmap scaled = Generation.resizeCopy(level, w, h, nw, nh);
                    level.dispose();
                    level = scaled;
                    w = nw;
                    h = nh;
                }
            } catch (Throwable e) {
                // release the current level before propagating the failure
                level.dispose();
                throw e;
            }
        }
        level.dispose();
        this.bufferAddress = Generation.crc32(this.levels[0]);
    }
    /**
     * Baked must hold the levels back to back at 4 bytes per pixel, 65536+16384+...+4 = 87380
     * bytes, or put throws; sizePx is kept as pinnedLevel.
     */
    public MipmapChain(byte[] baked, long sourceHandle, ByteBuffer[] scratch, int sizePx) {
        this.levels = scratch;
        this.sourceHandle = sourceHandle;
        this.pinnedLevel = sizePx;
        int w = 128;
        int offset = 0;
        for (int i = 0; i < 8; ++i) {
            int bytes = w * w * 4;
            ByteBuffer slot = scratch[i];
            if (slot == null || slot.capacity() < bytes) {
                slot = ByteBuffer.allocateDirect(bytes);
                scratch[i] = slot;
            }
            ((Buffer) slot).clear();
            ((Buffer) slot.put(baked, offset, bytes)).flip();
            offset += bytes;
            w = Math.max(1, w >> 1);
        }
        this.bufferAddress = Generation.crc32(this.levels[0]);
    }
}
