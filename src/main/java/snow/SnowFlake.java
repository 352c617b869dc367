/*
 * Holds a definition index and an emission accumulator that carries its fractional remainder
 * across updates.
 */
package snow;

public final class SnowFlake {
    public final short type;
    public double emitAccumulator;

    public SnowFlake(short type) {
        this.type = type;
    }
}
