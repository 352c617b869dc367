/*
 * Maps a path to its size in the current generation for kind 0, and returns -1 when no backend is
 * loaded or for any other kind.
 */
package app.cache;

import java.util.function.ToLongFunction;

public final class LengthFunction implements ToLongFunction {
    public final int kind;

    public LengthFunction(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        String path = (String) obj;
        switch (this.kind) {
            case 0:
                GenerationCache g = LegacyCache.backend;
                return g == null ? -1L : g.sizeOf(path);
            default:
                return -1L;
        }
    }
}
