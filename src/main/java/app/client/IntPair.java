/*
 * Immutable holder for two ints; it keeps Object's identity-based equals and hashCode.
 */
package app.client;

public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
