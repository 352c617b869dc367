/*
 * Tests WavConverter.convertWavTo16Bit on files whose fmt chunk is 18 bytes long. An 8-bit file
 * comes back as a new array under a plain 44-byte header, with each sample made signed 16-bit. A
 * 16-bit file, or one without WAVE or data tags, is returned as the same array. A data length
 * larger than the file converts only the bytes present.
 */
package app.asset.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The WAV upscaler that MaritimeSoundPlayer runs before a sound reaches the sound pool. */
public class WavConverterTest {

   /** A RIFF/WAVE file with an 18-byte fmt chunk (so the walk has to skip its extension) and the given samples. */
   private static byte[] wav(int channels, int bits, byte[] samples) {
      // The sizes are the 12-byte RIFF header, the 8-byte fmt chunk header, the 18-byte fmt body
      // and the 8-byte data chunk header.
      ByteBuffer out = ByteBuffer.allocate(12 + 8 + 18 + 8 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
      out.put("RIFF".getBytes()).putInt(out.capacity() - 8).put("WAVE".getBytes());
      // Byte rate and block align follow from channels and bits; the final short is a zero-length
      // extension.
      out.put("fmt ".getBytes()).putInt(18).putShort((short)1).putShort((short)channels).putInt(8000)
         .putInt(8000 * channels * bits / 8).putShort((short)(channels * bits / 8)).putShort((short)bits).putShort((short)0);
      out.put("data".getBytes()).putInt(samples.length).put(samples);
      return out.array();
   }

   @Test
   public void eightBitSamplesBecomeSigned16BitUnderAPlainHeader() {
      // Each unsigned sample becomes (s - 128) shifted left 8: 0 gives -32768, 128 gives 0, 255
      // gives 32512, 64 gives -16384.
      byte[] converted = WavConverter.convertWavTo16Bit(wav(2, 8, new byte[]{0, (byte)128, (byte)255, 64}));
      ByteBuffer in = ByteBuffer.wrap(converted).order(ByteOrder.LITTLE_ENDIAN);
      // The four samples take two bytes each, so 44 + 8 bytes; the RIFF size is that total minus
      // 8.
      assertEquals(44 + 8, converted.length);
      assertEquals(36 + 8, in.getInt(4));
      assertEquals(16, in.getInt(16));
      assertEquals(2, in.getShort(22));
      assertEquals(8000, in.getInt(24));
      assertEquals(8000 * 2 * 2, in.getInt(28));
      assertEquals(4, in.getShort(32));
      assertEquals(16, in.getShort(34));
      assertEquals(8, in.getInt(40));
      assertEquals(-32768, in.getShort(44));
      assertEquals(0, in.getShort(46));
      assertEquals(32512, in.getShort(48));
      assertEquals(-16384, in.getShort(50));
   }

   @Test
   public void sixteenBitOrUnreadableInputIsReturnedAsIs() {
      byte[] sixteen = wav(1, 16, new byte[]{1, 2, 3, 4});
      assertSame(sixteen, WavConverter.convertWavTo16Bit(sixteen));
      byte[] notWave = wav(1, 8, new byte[]{1, 2, 3, 4});
      // Offset 8 is the first byte of the WAVE tag.
      notWave[8] = 'X';
      assertSame(notWave, WavConverter.convertWavTo16Bit(notWave));
      byte[] noData = wav(1, 8, new byte[]{1, 2, 3, 4});
      // Offset 38 (12 + 8 + 18) is the first byte of the data tag, so no data chunk is found.
      noData[38] = 'x';
      assertSame(noData, WavConverter.convertWavTo16Bit(noData));
   }

   @Test
   public void anOversizedDataLengthConvertsWhatTheFileHolds() {
      byte[] file = wav(1, 8, new byte[]{(byte)128, (byte)129, (byte)130});
      // Offset 42 is the data chunk's length, set to 1000 although only 3 sample bytes follow.
      ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).putInt(42, 1000);
      byte[] converted = WavConverter.convertWavTo16Bit(file);
      // Samples 128, 129 and 130 become 0, 256 and 512, stored little-endian.
      assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 2}, java.util.Arrays.copyOfRange(converted, 44, converted.length));
   }
}
