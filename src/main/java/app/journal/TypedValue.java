/*
 * Immutable pair of a one-character kind tag and an integer value.
 */
package app.journal;

public final class TypedValue {
    public final char kind;
    public final int value;

    public TypedValue(char kind, int value) {
        this.kind = kind;
        this.value = value;
    }
}
