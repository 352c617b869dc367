/*
 * Mutable integer paired with fixed minimum and maximum bounds and a timeout defaulting to 3500;
 * the constructor stores the value as given, without checking it against the bounds.
 */
package app.client;

public final class BoundedValue {
    public int timeout = 3500;
    public int value;
    public final int minValue;
    public final int maxValue;

    public BoundedValue(int minValue, int maxValue, int value) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = value;
    }
}
