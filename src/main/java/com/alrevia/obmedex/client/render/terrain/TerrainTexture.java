/*
 * Builds an 8-level mip chain of RGBA textures starting from 128x128 and computes a CRC32 checksum
 * of the base level. One constructor converts the pixel byte order of a supplied base level and
 * generates levels 1 to 7 by repeated halving. The other copies all eight levels, packed back to
 * back, from one byte array. Both reuse a caller's level buffer when it is large enough.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.graphics.Pixmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TerrainTexture {
   public final int flags;
   public final long key;
   public final long checksum;
   public final ByteBuffer[] mipLevels;

   public TerrainTexture(long key, ByteBuffer[] mipLevels) {
      this.mipLevels = mipLevels;
      this.key = key;
      this.flags = -1;
      Integer[] indices = Generation.boxedIndices;
      ByteBuffer base = mipLevels[0];
      // Whether bytes must be reversed after rotation depends on the base buffer's byte order.
      boolean swapEndian = base.order() == ByteOrder.LITTLE_ENDIAN;

      // Reorder the channels of every pixel in the 128x128 base level.
      for(int offset = 0; offset < 65536; offset += 4) {
         // Rotating left by 8 moves the top byte to the bottom, and absolute getInt/putInt leave
         // the buffer position unchanged.
         int value = Integer.rotateLeft(base.getInt(offset), 8);
         if (swapEndian) {
            value = Integer.reverseBytes(value);
         }

         base.putInt(offset, value);
      }

      int currentWidth = 128;
      int currentHeight = 128;
      Pixmap current = new Pixmap(128, 128, Pixmap.Format.RGBA8888);

      try {
         // put advances the base buffer's position, so it is reset to 0 before the buffer is read
         // again.
         current.getPixels().put(base);
         ((Buffer)base).position(0);

         // Each level halves both sides with a minimum of 1, going from 128 at level 0 down to 1
         // at level 7.
         for(int level = 1; level < 8; ++level) {
            int nextWidth = Math.max(1, currentWidth >> 1);
            int nextHeight = Math.max(1, currentHeight >> 1);
            Pixmap next = Generation.resizeCopy(current, currentWidth, currentHeight, nextWidth, nextHeight);
            // The previous store is freed as soon as the next one exists; the finally block frees
            // the last store, including when an exception is thrown.
            current.dispose();
            current = next;
            ByteBuffer nextBase = next.getPixels();
            ((Buffer)nextBase).position(0);
            ((Buffer)nextBase).limit(nextWidth * nextHeight * 4);
            ByteBuffer square = mipLevels[level];
            if (square == null || square.capacity() < nextBase.remaining()) {
               square = ByteBuffer.allocateDirect(nextBase.remaining()).order(ByteOrder.nativeOrder());
               mipLevels[level] = square;
            }

            ((Buffer)square).clear();
            ((Buffer)square.put(nextBase)).flip();
            currentWidth = nextWidth;
            currentHeight = nextHeight;
         }
      } finally {
         current.dispose();
      }

      this.checksum = Generation.crc32(this.mipLevels[0]);
   }

   public TerrainTexture(byte[] rgba, long key, ByteBuffer[] mipLevels, int flags) {
      this.mipLevels = mipLevels;
      this.key = key;
      this.flags = flags;
      int offset = 0;
      // The array holds levels 0 to 7 in order, 65536 + 16384 + ... + 4 = 87380 bytes, and offset
      // advances past each level.
      int width = 128;

      for(int level = 0; level < 8; ++level) {
         int byteCount = width * width * 4;
         ByteBuffer target = this.mipLevels[level];
         if (target == null || target.capacity() < byteCount) {
            target = this.mipLevels[level] = ByteBuffer.allocateDirect(byteCount);
         }

         ((Buffer)target).clear();
         ((Buffer)target.put(rgba, offset, byteCount)).flip();
         offset += byteCount;
         width = Math.max(1, width >> 1);
      }

      this.checksum = Generation.crc32(this.mipLevels[0]);
   }
}
