/*
 * Decodes a palette-indexed image from one count byte, that many colour values, then one index
 * byte per pixel. pixelAt maps each index through the palette.
 */
package app.bitmap;

import definitions.TextureDefinition;
import io.PacketBuffer;

public class IndexedBitmap extends TextureDefinition {

    public final int[] palette;
      public final byte[] indices;

    public IndexedBitmap(int width, int height, PacketBuffer dec, boolean tran) {
        super(width, height);
        int count = dec.readUnsignedByte(), val = 0;

            // Entry 0 is never written, so index 0 always reads as 0, and the colours fill entries
            // 1 to count; a count of 0 gives a one-entry palette.
            int[] array = palette = new int[count+1];
            for(int x = 0; x != count; x++) {
                val = dec.readMediumBE();
                // Without tran every colour gets alpha 0xFF; with tran the value read is stored
                // unchanged.
                if(tran == false) {
                    val |= 0xff000000;
                }
                array[x+1] = val;
            }

            byte  key = 0;
               count = width * height;
               indices  = new byte[count];

               for(int x = 0; x != count; x++) {
                key = dec.readByteRaw();
                indices[x] = key;
                // Only without tran does index 0 clear opaque; with tran this loop leaves the
                // flags untouched.
                if(tran == false) {
                    if(key == 0) {
                        opaque = false;
                    }
                }
            }
    }

    @Override
    public int pixelAt(int x) {
          // Masking with 255 lets index bytes above 127 reach entries up to 255 instead of going
          // negative.
          final int[] pd = palette; return pd == null ? -1 : indices == null ? -1 : pd[indices[x]&255];
    }

    @Override
    public final String toString() {
        // The trailing number is the colour count, that is the palette length minus the reserved
        // entry 0.
        return "0\t" + super.toString() + "\t" + (palette.length - 1);
    }
}
