/*
 * Color-space conversion for the interface's color picker.
 */
package color;

public final class ColorConversion {
    private ColorConversion() {
    }

    /**
     * Hue, saturation and brightness as fractions (hue wraps at 1) to a 0xRRGGBB value without
     * alpha.
     */
    public static int hsbToRgb(float hue, float saturation, float brightness) {
        float h = (hue - (float) Math.floor(hue)) * 6F;
        int sector = (int) h;
        float f = h - sector;
        float p = brightness * (1F - saturation);
        float q = brightness * (1F - saturation * f);
        float t = brightness * (1F - saturation * (1F - f));
        float r, g, b;
        switch (sector) {
            case 0: r = brightness; g = t; b = p; break;
            case 1: r = q; g = brightness; b = p; break;
            case 2: r = p; g = brightness; b = t; break;
            case 3: r = p; g = q; b = brightness; break;
            case 4: r = t; g = p; b = brightness; break;
            default: r = brightness; g = p; b = q; break;
        }
        return Math.round(r * 255F) << 16 | Math.round(g * 255F) << 8 | Math.round(b * 255F);
    }
}
