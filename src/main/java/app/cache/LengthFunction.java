package app.cache;

import app.cache2.CacheSocketPool;
import java.util.function.ToLongFunction;

/**
 * kind 0 reports the size recorded in the current generation, or -1 without a backend. Any other
 * kind always gives -1.
 */
public final class LengthFunction implements ToLongFunction {
    public final int kind;

    public LengthFunction(int i) {
        this.kind = i;
    }

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        int i = this.kind;
        String str = (String) obj;
        switch (i) {
            case 0:
                GenerationCache g = LegacyCache.backend;
                return g == null ? -1L : g.sizeOf(str);
            default:
                int i2 = CacheSocketPool.DEFAULT_FLAGS;
                return -1L;
        }
    }
}
