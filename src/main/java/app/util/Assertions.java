/*
 * Argument and state checks that throw at the call site: NullPointerException for a null
 * reference, IllegalStateException for a failed condition, IndexOutOfBoundsException for a bad
 * range.
 */
package app.util;

import java.util.Objects;

public final class Assertions {
    private Assertions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) throw new NullPointerException(String.valueOf(message));
        return reference;
    }

    /** Throws IllegalStateException with message unless condition holds. */
    public static void require(Object message, boolean condition) {
        if (!condition) throw new IllegalStateException(String.valueOf(message));
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** start..end must lie within 0..size with start <= end. */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", size " + size);
        }
    }
}
