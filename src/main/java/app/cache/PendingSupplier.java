/*
 * Reports true while the loader's pendingCount is above zero, exposing that check as a
 * BooleanSupplier.
 */
package app.cache;

import java.util.function.BooleanSupplier;

public final class PendingSupplier implements BooleanSupplier {
    public final CacheManager loader;

    public PendingSupplier(CacheManager parent) {
        this.loader = parent;
    }

    @Override
    public boolean getAsBoolean() {
        return this.loader.pendingCount() > 0;
    }
}
