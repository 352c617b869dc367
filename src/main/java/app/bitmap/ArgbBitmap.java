/*
 * Decodes a width-by-height pixel grid from a PacketBuffer into packed ARGB ints. When format is 1
 * it reads 24-bit values, and for any other format it reads 32-bit values; while decoding it
 * updates the inherited opaque and hasAlpha flags from the alpha it sees.
 */
package app.bitmap;

import definitions.TextureDefinition;
import io.PacketBuffer;

public final class ArgbBitmap extends TextureDefinition {

    public final int     format;
    public final int[]   pixels;

    public ArgbBitmap(final int width, final int height, final PacketBuffer dec, int format) {
        super(width, height);

        this.format = format;

        switch(format) {
        default: {                      // ARGB
            int val, x = 0, count = width * height;
            int[] array = pixels = new int[count];

            while(x != count) {
                val = dec.readInt();
                // A pixel whose alpha byte is zero is stored as 0 whatever its colour bits, so
                // 0x00ABCDEF becomes 0.
                if( (val&0xff000000) == 0) {
                    val = 0;
                }

                // Full alpha leaves the flags alone, zero alpha clears opaque, and partial alpha
                // such as 0x80 also sets hasAlpha.
                switch(val & 0xff000000) {
                case 0xff000000:
                    break;
                case 0x00000000:
                    opaque = false;
                    break;
                default:
                    opaque = false;
                    hasAlpha = true;
                    break;
                }
                array[x++] = val;
            }
        break;
        }
        case 1:{                         // 24 bit
            int val, x = 0, count = width * height;
            int[] array = pixels = new int[count];

            while(x != count) {
                val = dec.readMediumBE();
                // A nonzero value gets full alpha, e.g. 0x123456 becomes 0xFF123456, while 0 stays
                // transparent and clears opaque.
                if(val != 0)
                    val |= 0xff000000;
                else opaque = false;

                array[x++] = val;
            }
        }
        }
    }

    @Override
    public final int pixelAt(int var) {
        // Both branches index the flat array of width*height pixels and give 0 when it is null.
        switch(format) {
        case 0: {        // ARGB
            final int[] array = pixels; return array == null ? 0 : array[var];
        }
        default: {
            final int[] array = pixels; return array == null ? 0 : array[var];
        }
        }
    }

    @Override
    public final String toString() {
        // Format 0 is tagged 3 and every other format is tagged 1.
        switch(format) {
        case 0:    return "3\t" + super.toString();
        default:   return "1\t" + super.toString();
        }
    }
}
