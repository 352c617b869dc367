/*
 * Decodes floor colour definitions from an archive into two static tables: overlays from
 * "flo2.dat" and underlays from "flo.dat". Each file starts with an unsigned-short count, and each
 * entry is a run of opcode-tagged properties ended by opcode 0. One reader is shared across all
 * entries, so each property's payload must be consumed for the next entry to start on the right
 * byte. Colours arrive as 24-bit RGB through readMedium and are turned into HSL: overlays keep a
 * packed 16-bit value from rgbToHsl, and underlays keep separate saturation, lightness, chroma and
 * hue fields.
 */
package floor;

import app.loader.Archive;

import app.io.ByteReader;

public final class FloorDef {

    /**
     * Stays -1 unless a texture opcode sets it; opcode 3 after opcode 2 overwrites it, so the last
     * texture opcode wins.
     */
    public int texture = -1;
    /**
     * Packed value from rgbToHsl, or 0 when opcode 1 never appears.
     */
    public int colorHsl = 0;

    public int secondaryHsl = 0;
    public boolean showUnderlay = true;
    /**
     * Saturation, lightness, chroma and hueOffset are written only by the underlay opcode 1
     * branch; hue and chromaBase come from setRgb.
     */
    public int saturation;
    public int lightness;
    public int chroma;
    public int hue;
    public int chromaBase;
    public int hueOffset;

    /**
     * Packs 0xRRGGBB into 16 bits: hue in the top 6, saturation in the next 3, lightness in the
     * low 7. For 0xFF0000, l is about 0.498 and s is 1, so hsl_s is clamped from 256 to 255 and
     * hsl_l is 127, giving 7<<7 + 0 + 63 = 959.
     */
    public static int rgbToHsl(int rgb) {
        // 0xFF00FF is mapped to -1
        if (rgb == 0xFF00FF)
            return -1;
        // Channels are divided by 256 rather than 255, so a channel of 255 becomes 0.99609375,
        // never 1.0.
        double r = (double) (rgb >>> 16 & 255) / 256D;
        double g = (double) (rgb >>> 8 & 255) / 256D;
        double b = (double) (rgb & 255) / 256D;
        double min;
        if (r < g)
            min = r;
        else
            min = g;
        if (b < min)
            min = b;
        double max;
        if (r > g)
            max = r;
        else
            max = g;
        if (b > max)
            max = b;
        double h = 0.0D;
        double s = 0.0D;
        double l = (min + max) / 2D;
        // When all channels are equal this block is skipped, h and s stay 0, and there is no
        // division by a zero max - min.
        if (min != max) {
            if (l < 0.5D)
                s = (max - min) / (max + min);
            if (l >= 0.5D)
                s = (max - min) / (2D - min - max);
            // h is in sixths of the circle measured from the largest channel; with red largest and
            // g < b it goes negative, and the & 255 below wraps it, so -42 becomes 214.
            if (r == max)
                h = (g - b) / (max - min);
            else if (g == max)
                h = 2D + (b - r) / (max - min);
            else if (b == max)
                h = 4D + (r - g) / (max - min);
        }
        h /= 6D;
        int hsl_h = (int) (h * 256D);
        int hsl_s = (int) (s * 256D);
        int hsl_l = (int) (l * 256D);
        // The clamp is needed because s = 1 yields 256, one more than fits in a byte.
        if (hsl_s < 0)
            hsl_s = 0;
        else if (hsl_s > 255)
            hsl_s = 255;
        if (hsl_l < 0)
            hsl_l = 0;
        else if (hsl_l > 255)
            hsl_l = 255;
        // Lighter colours keep less saturation: above 242 it is divided by 16, above 217 by 8,
        // above 192 by 4, above 179 by 2. Saturation 255 above 242 becomes 15, which the >> 5
        // below turns into 0.
        if (hsl_l > 242)
            hsl_s >>= 4;
        else if (hsl_l > 217)
            hsl_s >>= 3;
        else if (hsl_l > 192)
            hsl_s >>= 2;
        else if (hsl_l > 179)
            hsl_s >>= 1;
        // hsl_s >> 5 keeps 3 bits (0 to 7), hue >> 2 keeps 6 bits and lightness >> 1 keeps 7 bits;
        // grey 0x808080 has hsl_l 128 and packs to 64.
        return (hsl_s >> 5 << 7) + ((hsl_h & 255) >> 2 << 10) + (hsl_l >> 1);
    }

    /**
     * Indexed by entry position from 0, holding one definition per entry in flo2.dat.
     */
    public static FloorDef overlays[];

    public static void loadOverlays(Archive archive) {
        ByteReader buf = new ByteReader(archive.getByName("flo2.dat"));
        int count = buf.readUnsignedShort();

        // Allocated only on the first load. Later calls decode into the same FloorDef objects, so
        // fields that the new data omits keep their earlier values.
        if (overlays == null) {
            overlays = new FloorDef[count];
        }

        for (int i = 0; i < count; i++) {
            if (overlays[i] == null) {
                overlays[i] = new FloorDef();
            }
            overlays[i].decode(buf);
        }

        // Optional dump
        if (System.getProperty("obmedex.dumpOverlays") != null) {
            // The dump runs after every entry is decoded and labels each entry with its index plus
            // one.
            System.out.println("[OverlayDump] count=" + count + " (byteId=index+1)");
            for (int i = 0; i < count; i++) {
                FloorDef o = overlays[i];
                System.out.println("[OverlayDump] byteId=" + (i + 1)
                        + " tex=" + o.texture
                        + " colorHSL=" + o.colorHsl
                        + " secondaryHSL=" + o.secondaryHsl
                        + " hideUnderlay=" + (!o.showUnderlay));
            }
        }
    }

    /**
     * Reads opcodes until it meets 0. Each known opcode reads exactly its payload; opcodes 8, 10
     * and 12 have none. Any other opcode is logged, and the following byte is read as the next
     * opcode.
     */
    private void decode(ByteReader buf) {
        while (true) {
            int code = buf.readUnsignedByte();

            if (code == 0) {
                return;
            }

            if (code == 1) {
                // Primary colour: a 3-byte RGB value stored in packed form through rgbToHsl.
                this.colorHsl = rgbToHsl(buf.readMedium());
                continue;
            }

            if (code == 2) {
                // 65535 means no texture
                int tex = buf.readUnsignedByte();
                this.texture = (tex == 65535) ? -1 : tex;
                continue;
            }

            if (code == 3) {
                // texture index
                this.texture = buf.readShort();
                continue;
            }

            if (code == 5) {
                this.showUnderlay = false;
                continue;
            }

            if (code == 7) {
                // Secondary colour, converted the same way as opcode 1.
                this.secondaryHsl = rgbToHsl(buf.readMedium());
                continue;
            }

            if (code == 8) {
                continue;
            }

            // Ignored payloads still have to be read to keep the reader aligned: opcode 9 takes a
            // short, 11, 14 and 16 take one byte each, and 13 takes three bytes.
            if (code == 9) {
                buf.readShort(); // value is ignored
                continue;
            }

            if (code == 10) {
                continue;
            }

            if (code == 11) {
                buf.readUnsignedByte(); // consume the byte but value is ignored
                continue;
            }

            if (code == 12) {
                continue;
            }

            if (code == 13) {
                buf.readMedium(); // value is ignored
                continue;
            }

            if (code == 14) {
                buf.readUnsignedByte(); // value is ignored
                continue;
            }

            if (code == 16) {
                buf.readUnsignedByte(); // value is ignored
                continue;
            }

            System.out.println("[FloorDef: Overlay] Unknown opcode: " + code);
        }
    }

    /**
     * Unlike overlays, this array is replaced by a new one on every load.
     */
    public static FloorDef underlays[];

    /**
     * Decodes each entry inline. Opcode 0 breaks out of the labelled loop to start the next entry.
     * Opcode 1 repeats the HSL derivation of setRgb but stores saturation, lightness, chroma and
     * hueOffset. Opcodes 4 and 7 go through setRgb. Opcode 2 skips one byte, opcode 6 skips a
     * string, and opcodes 3 and 5 carry no payload.
     */
    public static void loadUnderlays(Archive archive) {
        ByteReader buf = new ByteReader(archive.getByName("flo.dat"));
        int count = buf.readUnsignedShort();
        underlays = new FloorDef[count];
        for (int i = 0; i != count; i++) {
            underlays[i] = new FloorDef();
            label0:
            do {
                do {
                    int opcode = buf.readUnsignedByte();
                    if (opcode == 0) {
                        break label0;
                    }
                    if (opcode == 1) {
                        int rgb = buf.readMedium();
                        double r = (double) (rgb >> 16 & 255) / 256D;
                        double g = (double) (rgb >> 8 & 255) / 256D;
                        double b = (double) (rgb & 255) / 256D;
                        double min;
                        if (g < r) {
                            min = g;
                        } else {
                            min = r;
                        }
                        if (b < min) {
                            min = b;
                        }
                        double max;
                        if (g > r) {
                            max = g;
                        } else {
                            max = r;
                        }
                        if (b > max) {
                            max = b;
                        }
                        double h = 0.0D;
                        double s = 0.0D;
                        double l = (min + max) / 2D;
                        if (min != max) {
                            if (l < 0.5D) {
                                s = (max - min) / (max + min);
                            }
                            if (l >= 0.5D) {
                                s = (max - min) / (2D - max - min);
                            }
                            if (r == max) {
                                h = (g - b) / (max - min);
                            } else if (g == max) {
                                h = 2D + (b - r) / (max - min);
                            } else if (b == max) {
                                h = 4D + (r - g) / (max - min);
                            }
                        }
                        h /= 6D;
                        // Both values are scaled to 0–256 and then clamped into 0–255.
                        underlays[i].saturation = (int) (s * 256D);
                        underlays[i].lightness = (int) (l * 256D);
                        if (underlays[i].saturation < 0) {
                            underlays[i].saturation = 0;
                        } else if (underlays[i].saturation > 255) {
                            underlays[i].saturation = 255;
                        }
                        if (underlays[i].lightness < 0) {
                            underlays[i].lightness = 0;
                        } else if (underlays[i].lightness > 255) {
                            underlays[i].lightness = 255;
                        }
                        // Chroma grows with saturation and with how far lightness is from either
                        // end. For 0x00FF00, l is about 0.498 and s is 1, so chroma is (int)(0.498
                        // * 512) = 255; h is 1/3, so hueOffset is 85.
                        if (l > 0.5D) {
                            underlays[i].chroma = (int) ((1.0D - l) * s * 512D);
                        } else {
                            underlays[i].chroma = (int) (l * s * 512D);
                        }
                        // Chroma is at least 1, so grey inputs, where s is 0, still get a nonzero
                        // chroma and a hueOffset of 0.
                        if (underlays[i].chroma < 1) {
                            underlays[i].chroma = 1;
                        }
                        underlays[i].hueOffset = (int) (h * (double) underlays[i].chroma);
                    } else if (opcode == 2) {
                        // Opcode 2: one byte is read and dropped.
                        buf.readUnsignedByte();
                    } else if (opcode != 3) {
                        if (opcode == 4) {
                            underlays[i].setRgb(buf.readMedium());
                        } else if (opcode != 5) {
                            if (opcode == 6) {
                                buf.readString();
                            } else if (opcode == 7) {
                                // setRgb overwrites hue and chromaBase, but both are then set back
                                // to the hue held before the call, so opcode 7 leaves only that
                                // earlier hue in both fields.
                                int origHue = underlays[i].hue;
                                underlays[i].setRgb(buf.readMedium());
                                underlays[i].hue = origHue;
                                underlays[i].chromaBase = origHue;
                            } else {
                                // The opcode is only logged; no payload is skipped before the next
                                // opcode is read.
                                System.out.println("Error unrecognized flo config code: " + opcode);
                            }
                        }
                    }
                } while (true);
            } while (true);
        }
    }

    /**
     * Uses the same HSL derivation as underlay opcode 1, but stores chromaBase (the chroma, at
     * least 1) and hue (h times chromaBase). For grey 0x808080, s is 0, so chromaBase is raised
     * from 0 to 1 and hue is 0.
     */
    public final void setRgb(int rgb) {
        double r = (double) (rgb >> 16 & 255) / 256D;
        double g = (double) (rgb >> 8 & 255) / 256D;
        double b = (double) (rgb & 255) / 256D;
        double min;
        if (g < r) {
            min = g;
        } else {
            min = r;
        }
        if (b < min) {
            min = b;
        }
        double max;
        if (g > r) {
            max = g;
        } else {
            max = r;
        }
        if (b > max) {
            max = b;
        }
        double h = 0.0D;
        double s = 0.0D;
        double l = (min + max) / 2D;
        if (min != max) {
            if (l < 0.5D) {
                s = (max - min) / (max + min);
            }
            if (l >= 0.5D) {
                s = (max - min) / (2D - max - min);
            }
            if (r == max) {
                h = (g - b) / (max - min);
            } else if (g == max) {
                h = 2D + (b - r) / (max - min);
            } else if (b == max) {
                h = 4D + (r - g) / (max - min);
            }
        }
        h /= 6D;
        if (l > 0.5D) {
            chromaBase = (int) ((1.0D - l) * s * 512D);
        } else {
            chromaBase = (int) (l * s * 512D);
        }
        if (chromaBase < 1) {
            chromaBase = 1;
        }
        hue = (int) (h * (double) chromaBase);
        // random values are drawn but not used
        Math.random();
        Math.random();
        Math.random();
    }
}
