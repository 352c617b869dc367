/*
 * Static lookups and helpers. The first group maps small 1-based int values to suffixes, names or
 * integer constants; the rest are one-line helpers that append ints and strings to StringBuilders
 * or do small arithmetic. The suffix, architecture, format and filter lookups throw on an
 * unmatched value, while the renderer, image, UI flag and preview-mode lookups return the literal
 * text "null". No method keeps state between calls.
 */
package app.passkey;

import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.PrintStream;

public abstract class GlConstants {
    /**
     * e.g. 2 gives "_64"; 0 or any value above 3 throws.
     */
    public static String getSuffix(int value) {
        switch (value) {
            case 1:
                return "_32";
            case 2:
                return "_64";
            case 3:
                return "_128";
            default:
                throw null;
        }
    }

    public static String getArchName(int value) {
        switch (value) {
            case 1:
                return "x86";
            case 2:
                return "ARM";
            case 3:
                return "RISCV";
            case 4:
                return "LOONGARCH";
            default:
                throw null;
        }
    }

    public static String getRendererName(int value) {
        switch (value) {
            case 1:
                return "OpenGL";
            case 2:
                return "GLES";
            case 3:
                return "WebGL";
            case 4:
                return "NONE";
            default:
                // An unmatched value yields the four-character text "null", not a null reference.
                return "null";
        }
    }

    public static String getImageExtension(int value) {
        switch (value) {
            case 1:
                return "PNG";
            case 2:
                return "GIF";
            case 3:
                return "JPEG";
            default:
                return "null";
        }
    }

    /**
     * Values 1–7 return early, and 1 and 2 both give 1. Any other value throws GdxRuntimeException,
     * whose message reads "Unknown Format: null" because the switch below only matches 1–7.
     */
    public static int getFormatConstant(int value) {
        if (value == 1) {
            return 1;
        }
        if (value == 2) {
            return 1;
        }
        // Results do not follow input order: 4 and 5 give 5 and 6, while 6 and 7 give 3 and 4.
        if (value == 3) {
            return 2;
        }
        if (value == 4) {
            return 5;
        }
        if (value == 5) {
            return 6;
        }
        if (value == 6) {
            return 3;
        }
        if (value == 7) {
            return 4;
        }
        String name;
        switch (value) {
            case 1:
                name = "Alpha";
                break;
            case 2:
                name = "Intensity";
                break;
            case 3:
                name = "LuminanceAlpha";
                break;
            case 4:
                name = "RGB565";
                break;
            case 5:
                name = "RGBA4444";
                break;
            case 6:
                name = "RGB888";
                break;
            case 7:
                name = "RGBA8888";
                break;
            default:
                name = "null";
                break;
        }
        throw new GdxRuntimeException("Unknown Format: ".concat(name));
    }

    /**
     * Inputs 3 and 7 share one result; anything outside 1 to 7 throws.
     */
    public static int getFilterConstant(int value) {
        switch (value) {
            case 1:
                return 9728;
            case 2:
                return 9729;
            case 3:
            case 7:
                return 9987;
            case 4:
                return 9984;
            case 5:
                return 9985;
            case 6:
                return 9986;
            default:
                throw null;
        }
    }

    public static String getUiFlagName(int flag) {
        switch (flag) {
            case 1:
                return "ADVANCEMENT_SCROLL_INSET";
            case 2:
                return "ADVANCEMENT_ROW_SEARCH_METADATA";
            case 3:
                return "ADVANCEMENT_SELECTOR_LINKS";
            case 4:
                return "SKILLCAPE_PICKER_HIDDEN";
            case 5:
                return "SKILLCAPE_PRESET_SCROLL_POSITION";
            case 6:
                return "SKILLCAPE_COLOR_STATE";
            default:
                return "null";
        }
    }

    public static String getPreviewMode(int value) {
        switch (value) {
            case 1:
                return "SOLID";
            case 2:
                return "HUE_GRADIENT";
            case 3:
                return "SATURATION_LIGHTNESS_GRADIENT";
            case 4:
                return "HSL_PREVIEW";
            default:
                return "null";
        }
    }

    /**
     * Same text as value1 + value2, but returns the builder so callers can keep appending.
     */
    public static StringBuilder buildPair(String value1, String value2) {
        return new StringBuilder().append(value1).append(value2);
    }

    /**
     * Appends the four values in argument order to the caller's builder and returns nothing, so
     * the builder changes in place.
     */
    public static void appendFive(StringBuilder b, int value1, String value2, int value3, String value4) {
        b.append(value1);
        b.append(value2);
        b.append(value3);
        b.append(value4);
    }

    public static float lerpValue(float value1, float value2, float value3, float value4) {
        // Computes (value1 − value2) × value3 + value4; e.g. (5, 3, 2, 1) gives 5.
        return ((value1 - value2) * value3) + value4;
    }

    public static StringBuilder newBuilderIntStrings(int value1, String value2, String value3) {
        // Puts value2 first, then the int, then value3; e.g. (7, "x=", ";") builds "x=7;".
        return new StringBuilder(value2).append(value1).append(value3);
    }

    public static String joinIntString(int value1, String value2, String value3) {
        return new StringBuilder(value2).append(value1).append(value3).toString();
    }

    public static float mulAddOffset(float value1, float value2, float value3, float value4) {
        // e.g. (2, 3, 1, 4) gives 2 × 3 + 1 + 4 = 11.
        return (value1 * value2) + value3 + value4;
    }

    public static StringBuilder buildTriple(String value1, String value2, String value3) {
        return new StringBuilder(value1).append(value2).append(value3);
    }

    /**
     * Changes the caller's builder and returns its whole contents, including anything appended
     * earlier.
     */
    public static String appendTwo(StringBuilder b, String value1, String value2) {
        b.append(value1);
        b.append(value2);
        return b.toString();
    }

    public static String appendIntString(int value1, String value2, StringBuilder b) {
        b.append(value1);
        b.append(value2);
        return b.toString();
    }

    public static StringBuilder buildMixed(String value1, int value2, String value3, int value4, String value5) {
        // e.g. ("a", 1, "b", 2, "c") gives "a1b2c".
        return new StringBuilder(value1).append(value2).append(value3).append(value4).append(value5);
    }

    public static String concatBuilder(String value1, String value2) {
        return new StringBuilder(value1).append(value2).toString();
    }

    public static int scaleOffsetInt(int value, int value1, int value2, int base) {
        // Uses int arithmetic, so large products wrap; e.g. (10, 4, 3, 2) gives 6 × 3 + 2 = 20.
        return ((value - value1) * value2) + base;
    }

    public static String concatThree(String value1, String value2, String value3) {
        return new StringBuilder(value1).append(value2).append(value3).toString();
    }

    public static String joinIntsWithStrings(int value1, int value2, String value3, String value4) {
        // The output order differs from the parameter order (value3, value1, value4, value2); e.g.
        // (1, 2, "[", ",") gives "[1,2".
        return new StringBuilder(value3).append(value1).append(value4).append(value2).toString();
    }

    public static int clampDiff(int value, int value1, int base, int value2) {
        // Clamps value − value1 into the range value2 to base; e.g. (10, 3, 5, 0) gives 5. If
        // value2 exceeds base, value2 wins because max is applied last.
        return Math.max(value2, Math.min(base, value - value1));
    }

    public static String concatStrings(String value1, String value2) {
        return value1 + value2;
    }

    public static String appendInt(String value1, int value2) {
        return new StringBuilder(value1).append(value2).toString();
    }

    public static void printWithInt(StringBuilder b, int value, PrintStream ps) {
        b.append(value);
        // The int stays appended to the caller's builder after printing.
        ps.println(b.toString());
    }
}
