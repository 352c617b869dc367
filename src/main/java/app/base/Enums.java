/*
 * Enum constants that the code stores as plain ints: a value is its constant's ordinal + 1, and 0
 * means no constant.
 */
package app.base;

public final class Enums {
    private Enums() {
    }

    /** The ordinal of value; 0 (no constant) throws NullPointerException. */
    public static int ordinal(int value) {
        if (value == 0) throw new NullPointerException();
        return value - 1;
    }

    /** The values of an enum with count constants, in order: 1 .. count. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = i + 1;
        return values;
    }
}
