/*
 * Decodes an indexed image with tran set, then reads one alpha byte per pixel; pixelAt joins that
 * alpha with the palette colour.
 */
package app.bitmap;

import io.PacketBuffer;

public final class IndexedMaskBitmap extends IndexedBitmap {

    public final byte[] alphaBytes;

    public IndexedMaskBitmap(final int width, final int height, PacketBuffer dec) {
        super(width, height, dec, true);
        int count = width * height;
        alphaBytes = new byte[count];
        byte key = 0;
        for(int x = 0; x != count; x++) {
            key = dec.readByteRaw();
            alphaBytes[x] = key;
            switch(key) {
            // Zero alpha also resets the index to 0, and any alpha other than 0 or 0xff clears
            // opaque and sets hasAlpha.
            case 0x00: indices[x] = 0;opaque = false;break;
            case (byte) 0xff:break;
            default:opaque = false;hasAlpha = true;break;
            }
        }
    }

    @Override
    public final int pixelAt(int x) {
        final int[] array = palette;
        if (alphaBytes == null || array == null) return -1;
        // Alpha fills the top 8 bits and is ORed with the colour, so alpha 0x80 and colour
        // 0x123456 give 0x80123456.
        int val = (alphaBytes[x]&255) << 24;
        return val | array[indices[x]&255];
    }

}
