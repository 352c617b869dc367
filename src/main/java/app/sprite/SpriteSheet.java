/*
 * Reads one frame of a sheet from an Archive. A table of 3-byte values and the frame header come
 * from index.dat, and the pixel bytes come from the named .dat file. Both cursors are moved
 * forward together past the earlier frames.
 */
package app.sprite;

import app.loader.Archive;
import app.io.ByteReader;

public final class SpriteSheet {
    public final int[] offsets;
    public final int tileCount;
    public final int frameCount;
    public final int width;
    public final int height;
    public final byte[] pixels;

    public SpriteSheet(Archive archive, String dataName, int frameIndex) {
        ByteReader data = new ByteReader(archive.getByName(dataName.concat(".dat")));
        ByteReader index = new ByteReader(archive.getByName("index.dat"));
        // The .dat file opens with an unsigned short giving this sheet's position in index.dat;
        // the two shorts after it are read only to skip them.
        index.position = data.readUnsignedShort();
        index.readUnsignedShort();
        index.readUnsignedShort();

        // Entry 0 stays 0 and entries 1 to count-1 take 3-byte values, so a count of 4 reads three
        // values and a count of 0 reads none.
        int tileCount = index.readUnsignedByte();
        this.offsets = new int[tileCount];

        // entry 0 is left empty
        for (int j = 0; j < tileCount - 1; ) {
            j++;
            this.offsets[j] = index.readMedium();
        }

        // skip the pixel data of the frames before the requested one
        for (int i = 0; i < frameIndex; i++) {
            // Each skipped header is the same 7 bytes read below, and the data cursor jumps by its
            // width times height, e.g. 16 by 8 skips 128 bytes.
            index.position += 2;
            data.position += index.readUnsignedShort() * index.readUnsignedShort();
            index.position++;
        }

        this.tileCount = index.readUnsignedByte();
        this.frameCount = index.readUnsignedByte();
        this.width = index.readUnsignedShort();
        this.height = index.readUnsignedShort();

        int flag = index.readUnsignedByte();
        this.pixels = new byte[this.width * this.height];

        // Any flag other than 0 or 1 leaves every pixel 0.
        if (flag == 0) {
            int counter = 0;
            for (byte b = (byte) 0; counter < this.width * this.height; counter++) {
                b = data.readByte();
                this.pixels[counter] = b;
            }
        } else if (flag == 1) {
            // stored column by column
            for (int xoff = 0; xoff < this.width; xoff++) {
                for (int yoff = 0; yoff < this.height; yoff++) {
                    byte b = data.readByte();
                    // Column-major input: with width 3, the byte for column 1, row 2 lands at 1 +
                    // 2*3 = 7.
                    this.pixels[xoff + (yoff * this.width)] = b;
                }
            }
        }
    }

    public final void clampPixels() {
        for (int i = 0; i < this.offsets.length; i++) {
            int color = this.offsets[i];
            // Each entry is rebuilt from its three 8-bit fields, so only its low 24 bits survive.
            int red = (color >> 16) & 255;
            if (red < 0) {
                red = 0;
            } else if (red > 255) {
                red = 255;
            }

            int green = (color >> 8) & 255;
            if (green < 0) {
                green = 0;
            } else if (green > 255) {
                green = 255;
            }

            int blue = color & 255;
            if (blue < 0) {
                blue = 0;
            } else if (blue > 255) {
                blue = 255;
            }

            this.offsets[i] = (red << 16) + (green << 8) + blue;
        }
    }
}
