/*
 * Counting vertex sink that doubles as a name filter. reserve only adds to count and always
 * accepts, while emit always throws.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.GameClient;
import java.util.function.Predicate;

public final class FloorCounter
implements VertexSink,
Predicate<String> {
    public int count;

    /**
     * The argument is the starting count, which also selects the branch test takes.
     */
    public FloorCounter(int alpha) {
        this.count = alpha;
    }

    public FloorCounter() {
    }

    @Override
    public boolean reserve(int count) {
        this.count += count;
        return true;
    }

    @Override
    public boolean test(String name) {
        // With count zero, accepts only non-null names starting with Drop or Destroy followed by a
        // space; otherwise it defers to GameClient.matches with All.
        return this.count == 0 ? name != null && (name.startsWith("Drop ") || name.startsWith("Destroy ")) : GameClient.matches(name, "All");
    }

    @Override
    public void emit(int x, float y, int z, int rgb, float alpha, float localX, float localY, float localZ, float nx, float ny, float nz) {
        throw new AssertionError((Object)"The floor count pass must skip vertex emission");
    }
}
