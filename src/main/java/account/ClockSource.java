/*
 * Supplies the current time; the only constructor sets kind 0, which gives wall-clock
 * milliseconds.
 */
package account;

import java.util.function.LongSupplier;

public final class ClockSource implements LongSupplier {
    public final int kind;

    public ClockSource() {
        kind = 0;
    }

    @Override
    public final long getAsLong() { return switch (kind) {
        case 0 -> System.currentTimeMillis();
        default -> System.nanoTime();
    }; }
}
