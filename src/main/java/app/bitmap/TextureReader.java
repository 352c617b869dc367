/*
 * Reads a texture file (archive 4, one file a texture id) into definitions.TextureDefinition.all.
 * A file is its kind (a byte), its side in pixels (an unsigned byte, 64 or 128: a texture is
 * square), then the pixels in the kind's format, row by row:
 * - 0, indexed (IndexedBitmap): a palette count, the palette's 24-bit colours, one index a pixel;
 *   index 0 is transparent;
 * - 1, 24-bit RGB (ArgbBitmap format 1): three bytes a pixel; 0 is transparent;
 * - 2, indexed with a mask (IndexedMaskBitmap): the indexed body, then one alpha byte a pixel;
 * - 3, ARGB (ArgbBitmap format 0): four bytes a pixel.
 * Kinds 0, 1 and 3 are the codes the bitmaps' toString writes.
 */
package app.bitmap;

import app.loop.TextureRaster;
import definitions.TextureDefinition;
import io.PacketBuffer;

public final class TextureReader {

    private TextureReader() {
    }

    /**
     * Decodes data as texture id and stores it in TextureDefinition.all, marked loaded, with its
     * alpha depth (0 opaque, 1 cut-out, 2 graded). An id out of range, already decoded or whose
     * pixels TextureRaster holds (a file asked for again before the first was stored), an unknown
     * kind or side, or a file cut short stores nothing and answers false.
     */
    public static boolean load(int id, byte[] data) {
        TextureDefinition[] all = TextureDefinition.all;
        if (data == null || data.length < 2 || id < 0 || id >= all.length
                || TextureDefinition.isDynamic(id) || TextureRaster.isTextureCached(id)) {
            return false;
        }
        PacketBuffer in = new PacketBuffer(data);
        int kind = in.readUnsignedByte();
        int side = in.readUnsignedByte();
        if (side != 64 && side != 128) {
            return false;
        }
        TextureDefinition texture;
        try {
            switch (kind) {
            case 0: texture = new IndexedBitmap(side, side, in, false); break;
            case 1: texture = new ArgbBitmap(side, side, in, 1); break;
            case 2: texture = new IndexedMaskBitmap(side, side, in); break;
            case 3: texture = new ArgbBitmap(side, side, in, 0); break;
            default: return false;
            }
        } catch (ArrayIndexOutOfBoundsException cutShort) {
            return false;
        }
        texture.depth = texture.hasAlpha ? 2 : texture.opaque ? 0 : 1;
        texture.loaded = true;
        all[id] = texture;
        return true;
    }
}
