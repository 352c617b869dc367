/*
 * Array lookups the journal rows use on the adventure root's int arrays, which stay null until
 * the server sends them.
 */
package app.journal;

public final class JournalUtil {

    private JournalUtil() {
    }

    /** The first index of value in values, or -1 when it is absent or values is null. */
    public static int indexOf(int[] values, int value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) return i;
            }
        }
        return -1;
    }
}
