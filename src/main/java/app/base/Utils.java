/*
 * The same kind of small join and arithmetic helpers as StringUtil, under the names that callers of
 * Utils use; StringUtil's members are reachable through this class as well.
 */
package app.base;

public final class Utils extends StringUtil {
    private Utils() {
    }

    public static String withNumber(String text, int value) {
        return text + value;
    }

    public static String concatValue(String text, int value) {
        return text + value;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix, value, suffix, e.g. "name[" 3 "]". */
    public static String surround(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String indexedName(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /** a, first, b, second. */
    public static String formatCounts(int first, int second, String a, String b) {
        return a + first + b + second;
    }

    public static String fieldGroupName(int group) {
        return Integer.toString(group);
    }

    public static String pixelKindName(int kind) {
        return Integer.toString(kind);
    }

    public static int clampInt(int a, int b, int c, int d) {
        return clamp(a, b, c, d);
    }

    /** (a - b) / c + d. */
    public static int shade(int a, int b, int c, int d) {
        return (a - b) / c + d;
    }

    /** (a - b) / c + d: d plus half the spare room when c is 2. */
    public static int centerInBox(int a, int b, int c, int d) {
        return (a - b) / c + d;
    }

    /** a * b + c + d. */
    public static float mulAdd(float a, float b, float c, float d) {
        return a * b + c + d;
    }

    public static float toFieldCoordinate(int a, int b, int c, int d) {
        return gridIndex(a, b, c, d);
    }

    public static float scaleAbout(float a, float b, float c, float d) {
        return blend(a, b, c, d);
    }

    public static float subtractMultiplyAdd(float a, float b, float c, float d) {
        return blend(a, b, c, d);
    }

    public static float smoothRamp(float a, float b, float c, float d) {
        return easeBlend(a, b, c, d);
    }

    public static float taperedLength(float a, float b, float c, float d) {
        return easeBlend(a, b, c, d);
    }

    public static float offsetAlong(float a, float b, float c, float d) {
        return multiplyAdd(a, b, c, d);
    }

    public static float stride(float a, float b, float c, float d) {
        return multiplyAdd(a, b, c, d);
    }

    /** Interpolation helper used by the aircraft models. */
    public static final class MathUtil {
        private MathUtil() {
        }

        public static float interpolate(float a, float b, float c, float d) {
            return mulAdd(a, b, c, d);
        }
    }

}
