/*
 * Reads and writes binary fields in a byte array through one shared cursor, `position`, and each
 * method moves it by the width of its field. Fields come in big-endian, little-endian and mixed
 * byte orders, some with 128 added to or subtracted from one byte, plus newline-terminated strings
 * and bit-level reads that use a separate `bitPosition` cursor. `writeOpcode` masks outbound
 * opcodes with the attached cipher. `acquire` hands out recycled buffers from a static list, or
 * new 65536-byte ones. No method checks bounds, so running past the array throws an
 * index-out-of-bounds exception.
 */
package io;

import app.input.SystemInfo;

import collection.LogWriter;

import app.loader.ListHead;

import app.welbelio.WelbeLio;
import harvest.IsaacCipher;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class PacketBuffer extends ListHead {

   /**
    * ISO-8859-1 maps each char to exactly one byte, which `writeString` relies on when it copies
    * `string.length()` bytes.
    */
   public static final Charset CHARSET = Charset.forName("ISO-8859-1");
   public IsaacCipher cipher;
   public byte[] data;
   public int position;
   /**
    * Counts the buffers held in `POOL`. `acquire` decrements it before unlinking a node.
    */
   public static int poolSize;
   public static final LogWriter POOL = new LogWriter();
   public int bitPosition;
   /**
    * Entry n has the low n bits set, for n from 0 to 32; entry 32 is -1, meaning all bits.
    * `readBits` indexes it by bit counts.
    */
   public static final int[] BIT_MASKS = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, '\uffff', 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, Integer.MAX_VALUE, -1};

   public final int readByteNegated() {
      // The byte is negated and then masked, so a stored 1 reads as 255 and a stored 0 reads as 0.
      return -this.data[this.position++] & 255;
   }

   public final int readUnsignedShort() {
      this.position += 2;
      return ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
   }

   public final int readUnsignedShortBE() {
      this.position += 2;
      return ((this.data[this.position - 2] & 255) << 8) | (this.data[this.position - 1] & 255);
   }

   public final void writeBytesReversed(int size, byte[] from) {
      for(int i = size - 1; i >= 0; --i) {
         this.data[this.position++] = (byte)(from[i] + 128);
      }

   }

   public final void writeShortBE(int value) {
      this.data[this.position++] = (byte)(value >> 8);
      this.data[this.position++] = (byte)value;
   }

   public final int readShortLESignedAlt() {
      this.position += 2;
      // The low byte comes first and has 128 subtracted from it; the second byte is the high byte.
      // Results above 32767 wrap into the negative range.
      int i = (this.data[this.position - 1] & 255) * 256 + (this.data[this.position - 2] - 128 & 255);
      if(i > 32767) {
         i -= 65536;
      }

      return i;
   }

   public final int readUnsignedShortAlt() {
      this.position += 2;
      return ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] - 128 & 255);
   }

   public final int readMediumUnsigned() {
      this.position += 3;
      return ((this.data[this.position - 3] & 255) << 16) + ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
   }

   public final byte readByteRaw() {
      return this.data[this.position++];
   }

   public final int readByteAlt() {
      return this.data[this.position++] - 128 & 255;
   }

   public final int readIntMixed() {
      this.position += 4;
      // Bytes at offsets 1, 0, 3 and 2 supply bits 24, 16, 8 and 0. For bytes 01 02 03 04 the
      // result is 0x02010403.
      return ((this.data[this.position - 3] & 255) << 24) + ((this.data[this.position - 4] & 255) << 16) + ((this.data[this.position - 1] & 255) << 8) + (this.data[this.position - 2] & 255);
   }

   public final void writeShortAlt(int value) {
      // The low byte is written first, with 128 added, followed by the high byte.
      this.data[this.position++] = (byte)(value + 128);
      this.data[this.position++] = (byte)(value >> 8);
   }

   public final int readInt() {
      this.position += 4;
      return ((this.data[this.position - 4] & 255) << 24) + ((this.data[this.position - 3] & 255) << 16) + ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
   }

   public final void writeShortBEAlt(int value) {
      this.data[this.position++] = (byte)(value >> 8);
      this.data[this.position++] = (byte)(value + 128);
   }

   public final long readLong() {
      // The mask stops a negative int from sign-extending into the upper 32 bits. This matters
      // most for the low half, which is added after the shift.
      long l = (long)this.readIntBE() & 0xFFFFFFFFL;
      long l1 = (long)this.readIntBE() & 0xFFFFFFFFL;
      return (l << 32) + l1;
   }

   public final int readMediumBE() {
      this.position += 3;
      return ((this.data[this.position - 3] & 255) << 16) + ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
   }

   public final int readUnsignedShortLE() {
      this.position += 2;
      return ((this.data[this.position - 1] & 255) << 8) + (this.data[this.position - 2] & 255);
   }

   public final void writeByteThenZero(int value) {
      this.data[this.position++] = (byte)value;
      this.data[this.position++] = 0;
   }

   public final int readIntBE() {
      this.position += 4;
      return ((this.data[this.position - 4] & 255) << 24) + ((this.data[this.position - 3] & 255) << 16) + ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
   }

   /**
    * Returns the bytes up to the next newline (10), without the newline itself. Afterwards
    * `position` sits just past the newline. If no newline is found before the end of the array,
    * the scan throws.
    */
   public final byte[] readLineBytes() {
      int i = this.position;

      while(this.data[this.position++] != 10) {
         ;
      }

      byte[] abyte0 = new byte[this.position - i - 1];
      System.arraycopy(this.data, i, abyte0, 0, this.position - i - 1);
      return abyte0;
   }

   public final void writeByte(int value) {
      this.data[this.position++] = (byte)value;
   }

   public final byte readByte() {
      return this.data[this.position++];
   }

   public final int readIntME() {
      this.position += 4;
      // Bytes at offsets 2, 3, 0 and 1 supply bits 24, 16, 8 and 0. For bytes 01 02 03 04 the
      // result is 0x03040102.
      return ((this.data[this.position - 2] & 255) << 24) + ((this.data[this.position - 1] & 255) << 16) + ((this.data[this.position - 4] & 255) << 8) + (this.data[this.position - 3] & 255);
   }

   public final void writeLong(long value) {
      try {
         this.data[this.position++] = (byte)((int)(value >> 56));
         this.data[this.position++] = (byte)((int)(value >> 48));
         this.data[this.position++] = (byte)((int)(value >> 40));
         this.data[this.position++] = (byte)((int)(value >> 32));
         this.data[this.position++] = (byte)((int)(value >> 24));
         this.data[this.position++] = (byte)((int)(value >> 16));
         this.data[this.position++] = (byte)((int)(value >> 8));
         this.data[this.position++] = (byte)((int)value);
      } catch (RuntimeException e) {
         SystemInfo.logError("14395, " + 5 + ", " + value + ", " + e.toString());
         throw new RuntimeException();
      }
   }

   public final int readShortSigned() {
      this.position += 2;
      int i = ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
      if(i > 60000) {
         i -= '\uffff';
      }

      return i;
   }

   public final int readMedium() {
      this.position += 3;
      return ((this.data[this.position - 3] & 255) << 16) + ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
   }

   public final int readSmartSigned1() {
      // If the first byte is below 128, one byte is read and 64 subtracted. Otherwise two bytes
      // are read as an unsigned short and a constant is subtracted.
      return (this.data[this.position] & 255) < 128?this.readUByte() - 64:this.readUnsignedShort() - '쀀';
   }

   public final void writeByteMasked(int value) {
      this.data[this.position++] = (byte)(value & 255);
   }

   public final void writeIntLE(int value) {
      this.data[this.position++] = (byte)value;
      this.data[this.position++] = (byte)(value >> 8);
      this.data[this.position++] = (byte)(value >> 16);
      this.data[this.position++] = (byte)(value >> 24);
   }

   public final int readByteComplement() {
      // Computes 128 minus the signed byte, masked to 8 bits. A stored 0 reads as 128.
      return 128 - this.data[this.position++] & 255;
   }

   public final void writeShortLE(int value) {
      this.data[this.position++] = (byte)value;
      this.data[this.position++] = (byte)(value >> 8);
   }

   public final void writeString(String string) {
      byte[] stringContent = string.getBytes(CHARSET);
      // The byte count comes from `string.length()`, which matches the encoded length only because
      // the charset is one byte per char.
      System.arraycopy(stringContent, 0, this.data, this.position, string.length());
      this.position += string.length();
      // A newline terminator is written so that `readString` and `readLineBytes` can find the end.
      this.data[this.position++] = 10;
   }

   public final int readUByte() {
      return this.data[this.position++] & 255;
   }

   public final String readString() {
      int i = this.position;

      while(this.data[this.position++] != 10) {
         ;
      }

      // The decoded range leaves out the terminating newline.
      ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, i, this.position - i - 1);
      return CHARSET.decode(byteBuffer).toString();
   }

   public final void writeInt(int value) {
      this.data[this.position++] = (byte)(value >> 24);
      this.data[this.position++] = (byte)(value >> 16);
      this.data[this.position++] = (byte)(value >> 8);
      this.data[this.position++] = (byte)value;
   }

   public final int readShort() {
      this.position += 2;
      int i = ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
      if(i > 32767) {
         i -= 65536;
      }

      return i;
   }

   public final int readShortSignedBE() {
      this.position += 2;
      int i = ((this.data[this.position - 2] & 255) << 8) + (this.data[this.position - 1] & 255);
      if(i > 32767) {
         i -= 65536;
      }

      return i;
   }

   public final int readSmartSigned2() {
      // The same shape as `readSmartSigned1`: one byte below 128 is returned unchanged, otherwise
      // two bytes minus a constant.
      return (this.data[this.position] & 255) < 128?this.readUByte():this.readUnsignedShort() - '耀';
   }

   /**
    * Writes the opcode plus the cipher's next output, truncated to a byte. If the array or the
    * cipher is null, nothing is written and `position` does not move; only a log event is emitted,
    * and only when a correlation is active.
    */
   public final void writeOpcode(int opcode) {
      if(this.data != null && this.cipher != null) {
         int frameWriter = this.position;
         this.data[this.position++] = (byte)(opcode + this.cipher.nextInt());
         if(WelbeLio.hasCorrelation()) {
            WelbeLio.logCurrentEvent("protocol.outbound.frame", "opcode=" + opcode + " startOffset=" + frameWriter + " isaac=true", "client5.isaac-frame-writer:jadx/d0/C0066f.java:718-748");
         }
      } else if(WelbeLio.hasCorrelation()) {
         WelbeLio.logCurrentEvent("protocol.outbound.frame.reject", "opcode=" + opcode + " buffer=" + (this.data != null) + " isaac=" + (this.cipher != null), "client5.isaac-frame-writer:jadx/d0/C0066f.java:718-748");
      }

   }

   /**
    * A pooled buffer comes back with `position` reset to 0, but `bitPosition` and its old bytes
    * are left as they were.
    */
   public static PacketBuffer acquire() {
      synchronized(POOL) {
         PacketBuffer buffer;
         // A positive count does not guarantee a node. If the list turns out empty, `buffer` ends
         // up null and a new buffer is created below.
         if(poolSize > 0) {
            --poolSize;
            // Take the first pooled node off the list, if the list is not empty.
            ListHead node;
            // This nested lock on `POOL` is already held by the outer block; Java monitors are
            // reentrant, so it does not deadlock.
            synchronized(POOL) {
               ListHead head = POOL.head;
               node = head.next;
               if(node == head) {
                  node = null;
               } else {
                  node.unlink();
               }
            }
            buffer = (PacketBuffer)node;
         } else {
            buffer = null;
         }

         if(buffer != null) {
            buffer.position = 0;
            return buffer;
         }
      }

      PacketBuffer buffer = new PacketBuffer();
      buffer.position = 0;
      buffer.data = new byte[65536];
      return buffer;
   }

   public final int readUnsignedByte() {
      return this.data[this.position++] & 255;
   }

   /**
    * Reads `bitCount` bits, most significant first, starting at `bitPosition`, and advances only
    * `bitPosition`. Example: with `bitPosition` = 5 and `bitCount` = 6, the loop takes the low 3
    * bits of byte 0 shifted left by 3. The else branch then adds the top 3 bits of byte 1 (byte 1
    * shifted right by 5, masked with 7), and `bitPosition` becomes 11.
    */
   public final int readBits(int bitCount) {
      int bytePosition = this.bitPosition >> 3;
      int bitOffset = 8 - (this.bitPosition & 7);
      int result = 0;

      for(this.bitPosition += bitCount; bitCount > bitOffset; bitOffset = 8) {
         result += (this.data[bytePosition++] & BIT_MASKS[bitOffset]) << bitCount - bitOffset;
         bitCount -= bitOffset;
      }

      // The remaining bits either finish this byte exactly, so it is just masked, or stop short of
      // its end, so it is shifted down first.
      if(bitCount == bitOffset) {
         result += this.data[bytePosition] & BIT_MASKS[bitOffset];
      } else {
         result += this.data[bytePosition] >> bitOffset - bitCount & BIT_MASKS[bitCount];
      }

      return result;
   }

   public final int readShortLE() {
      this.position += 2;
      int value = ((this.data[this.position - 1] & 255) << 8) + (this.data[this.position - 2] & 255);
      if(value > 32767) {
         value -= 65536;
      }

      return value;
   }

   public final int readUnsignedShortLEAlt() {
      this.position += 2;
      // The first byte is the low byte, with 128 subtracted; the second byte is the high byte.
      return ((this.data[this.position - 1] & 255) << 8) + (this.data[this.position - 2] - 128 & 255);
   }

   /**
    * Wraps the given array as it is and starts reading and writing at offset 0.
    */
   public PacketBuffer(byte[] data) {
      this.data = data;
      this.position = 0;
   }

   /**
    * Leaves `data` null until a caller assigns it, as `acquire` does.
    */
   public PacketBuffer() {
   }
}
