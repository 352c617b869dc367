/*
 * Decodes one image from an archive. The named .dat entry holds pixel bytes, and index.dat holds a
 * palette and per-image headers. The constructor reads the header offset from the data entry and
 * loads the palette. It then skips earlier images in both buffers and reads the chosen image's
 * header and palette-index pixels in row or column order. clampPalette rewrites each palette entry
 * as 24-bit RGB.
 */
package app.sprites;

import app.loader.Archive;

import io.PacketBuffer;

public final class SpriteData {

    public final int width;
    public final int height;
    public final byte[] pixels;
    public final int[] palette;
    public final int tilesAcross;
    public final int tilesDown;

    /**
     * Each channel is masked to 8 bits, so any top byte is dropped: 0x12345678 becomes 0x345678.
     */
    public void clampPalette() {
        for (int index = 0; index < this.palette.length; index++) {
            int color = this.palette[index];
            int red = color >> 16 & 0xff;
            if (red < 0) red = 0;
            else if (red > 255) red = 255;
            int green = color >> 8 & 0xff;
            if (green < 0) green = 0;
            else if (green > 255) green = 255;
            int blue = color & 0xff;
            if (blue < 0) blue = 0;
            else if (blue > 255) blue = 255;
            this.palette[index] = (red << 16) + (green << 8) + blue;
        }

    }

    public SpriteData(Archive archive, String name, int image) {
        PacketBuffer dataBuffer = new PacketBuffer(archive.getByName(name.concat(".dat")));
        PacketBuffer indexBuffer = new PacketBuffer(archive.getByName("index.dat"));
        // The data entry's first two bytes give where this sprite's header starts in index.dat.
        indexBuffer.position = dataBuffer.readUnsignedShort();
        indexBuffer.readUnsignedShort();
        indexBuffer.readUnsignedShort();
        // paletteSize counts entry 0, so only paletteSize - 1 three-byte colours follow. A size of
        // 0 or 1 reads none.
        int paletteSize = indexBuffer.readUByte();
        this.palette = new int[paletteSize];
        // entry 0 stays transparent
        for (int index = 0; index < paletteSize - 1; index++) this.palette[index + 1] = indexBuffer.readMediumUnsigned();

        // skip the headers and pixel data of the preceding images
        for (int skipped = 0; skipped < image; skipped++) {
            // Each earlier header is 7 bytes, the same fields read below. Its width*height pixel
            // bytes are skipped in the data entry, so images of 4x3 and 2x2 advance it by 16.
            indexBuffer.position += 2;
            int nextPosition = dataBuffer.position + indexBuffer.readUnsignedShort() * indexBuffer.readUnsignedShort();
            ++indexBuffer.position;
            dataBuffer.position = nextPosition;
        }

        this.tilesAcross = indexBuffer.readUByte();
        this.tilesDown = indexBuffer.readUByte();
        this.width = indexBuffer.readUnsignedShort();
        this.height = indexBuffer.readUnsignedShort();
        int orient = indexBuffer.readUByte();
        int len = this.width * this.height;
        this.pixels = new byte[len];
        // Orientation 0 stores pixels row by row.
        if (orient == 0) {
            for (int k = 0; k < len; k++) {
                this.pixels[k] = dataBuffer.readByte();
            }
            return;
        }
        // Orientation 1 stores them column by column, placed here in row order. For width 3, the
        // second byte read goes to index 3. Any other orientation leaves every pixel 0.
        if (orient == 1) {
            for (int x = 0; x < this.width; x++) {
                for (int y = 0; y < this.height; y++){
                    this.pixels[x + y * width] = dataBuffer.readByte();
                }
            }
        }
    }
}
