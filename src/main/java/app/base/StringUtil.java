/*
 * Small shared helpers that callers use in place of inline string joins and short arithmetic:
 * each concat/append/builder method joins its parts left to right, and each (a, b, c, d) helper is
 * one fixed expression over its four arguments (the comment above each group gives it).
 */
package app.base;

public class StringUtil {
    protected StringUtil() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, int b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** Appends a and b to builder and returns the builder's text. */
    public static String concat(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String concatInt(String a, int b) {
        return a + b;
    }

    public static String concatNumber(String a, int b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendInt(String a, int b) {
        return a + b;
    }

    public static String appendSuffix(String a, String b) {
        return a + b;
    }

    public static String join(String a, String b) {
        return a + b;
    }

    public static String format(String a, int b) {
        return a + b;
    }

    public static String format(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix, value, suffix. */
    public static String wrapInt(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String appendTwo(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /** Appends first, a, second, b to builder. */
    public static void appendPair(StringBuilder builder, int first, String a, int second, String b) {
        builder.append(first).append(a).append(second).append(b);
    }

    public static void appendCounts(StringBuilder builder, int first, String a, int second, String b) {
        appendPair(builder, first, a, second, b);
    }

    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder builderOf(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    /** prefix, value, suffix. */
    public static StringBuilder builderOf(int value, String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    /** a, first, b, second, c. */
    public static StringBuilder builderOf(int first, int second, String a, String b, String c) {
        return new StringBuilder().append(a).append(first).append(b).append(second).append(c);
    }

    public static StringBuilder joinCounts(int first, int second, String a, String b, String c) {
        return builderOf(first, second, a, b, c);
    }

    public static StringBuilder newBuilder(String a, String b) {
        return builderOf(a, b);
    }

    public static StringBuilder startBuilder(String a, String b) {
        return builderOf(a, b);
    }

    public static StringBuilder startBuilder(String a, String b, String c) {
        return builderOf(a, b, c);
    }

    public static StringBuilder joinWithSeparator(String a, String b) {
        return builderOf(a, b);
    }

    /** a, first, b, second, e.g. " " 5 "-" 10. */
    public static String format(int first, int second, String a, String b) {
        return a + first + b + second;
    }

    public static String formatRange(int first, int second, String a, String b) {
        return format(first, second, a, b);
    }

    /** prefix, value, suffix, e.g. "name[" 3 "]". */
    public static String indexed(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /** Appends value and suffix to builder and returns its text. */
    public static String appendAndClose(int value, String suffix, StringBuilder builder) {
        return builder.append(value).append(suffix).toString();
    }

    public static String finish(int value, String suffix, StringBuilder builder) {
        return appendAndClose(value, suffix, builder);
    }

    /** Prints builder's text followed by value as one line. */
    public static void appendAndPrintln(StringBuilder builder, int value, java.io.PrintStream out) {
        out.println(builder.append(value));
    }

    public static void appendAndPrint(StringBuilder builder, int value, java.io.PrintStream out) {
        appendAndPrintln(builder, value, out);
    }

    public static void appendIntPair(StringBuilder builder, int first, String a, int second, String b) {
        appendPair(builder, first, a, second, b);
    }

    public static StringBuilder builder(int value, String prefix, String suffix) {
        return builderOf(value, prefix, suffix);
    }

    public static StringBuilder newBuilderIntStrings(int value, String prefix, String suffix) {
        return builderOf(value, prefix, suffix);
    }

    public static StringBuilder builder(int first, int second, String a, String b, String c) {
        return builderOf(first, second, a, b, c);
    }

    public static StringBuilder countsBuilder(int first, int second, String a, String b, String c) {
        return builderOf(first, second, a, b, c);
    }

    public static StringBuilder dimensions(int first, int second, String a, String b, String c) {
        return builderOf(first, second, a, b, c);
    }

    public static String describe(Object value) {
        return String.valueOf(value);
    }

    public static String describeLevel(int level) {
        return Integer.toString(level);
    }

    /** total plus the nanoseconds since start. */
    public static long accumulate(long start, long total) {
        return System.nanoTime() - start + total;
    }

    // max(d, min(c, a - b)): c kept within [d, a - b], e.g. a scroll offset within content - view.

    public static int clamp(int a, int b, int c, int d) {
        return Math.max(d, Math.min(c, a - b));
    }

    public static int clampAdjusted(int a, int b, int c, int d) {
        return clamp(a, b, c, d);
    }

    public static int clampScroll(int a, int b, int c, int d) {
        return clamp(a, b, c, d);
    }

    // a * b + c + d: a row or column index scaled by a stride, plus two offsets.

    public static int gridIndex(int a, int b, int c, int d) {
        return a * b + c + d;
    }

    public static int packIndex(int a, int b, int c, int d) {
        return a * b + c + d;
    }

    public static int requiredLength(int a, int b, int c, int d) {
        return a * b + c + d;
    }

    public static int rowY(int a, int b, int c, int d) {
        return a * b + c + d;
    }

    public static int scaleOffset(int a, int b, int c, int d) {
        return a * b + c + d;
    }

    public static int scaledSum(int a, int b, int c, int d) {
        return a * b + c + d;
    }

    public static int stackHeight(int a, int b, int c, int d) {
        return a * b + c + d;
    }

    // (a - b) * c + d: a difference scaled, plus a base.

    public static int mirrorCoord(int a, int b, int c, int d) {
        return (a - b) * c + d;
    }

    public static int offsetIndex(int a, int b, int c, int d) {
        return (a - b) * c + d;
    }

    public static int applyDrag(int a, int b, int c, int d) {
        return (a - b) * c + d;
    }

    public static float blend(float a, float b, float c, float d) {
        return (a - b) * c + d;
    }

    public static float lerpTerm(float a, float b, float c, float d) {
        return (a - b) * c + d;
    }

    public static float interpolate(float a, float b, float c, float d) {
        return (a - b) * c + d;
    }

    /** (a * b + c) * d, e.g. a fixed-point rotation term. */
    public static float mix(float a, float b, float c, float d) {
        return (a * b + c) * d;
    }

    /** (a * b - c) * d. */
    public static float mulSubScale(float a, float b, float c, float d) {
        return (a * b - c) * d;
    }

    /** a * b * c + d. */
    public static float multiplyAdd(float a, float b, float c, float d) {
        return a * b * c + d;
    }

    public static float accumulateChannel(float a, float b, float c, float d) {
        return a * b * c + d;
    }

    /** (c - a * b) * d; with (t, 2, 3, t * t) it is the smoothstep curve. */
    public static float easeBlend(float a, float b, float c, float d) {
        return (c - a * b) * d;
    }

    public static float weightCurve(float a, float b, float c, float d) {
        return (c - a * b) * d;
    }
}
