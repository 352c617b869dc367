/*
 * How a WeightedLruCache weighs what it holds: type 1 weighs ModelData by its memory estimate,
 * any other type weighs a PackedIndex by its arrays.
 */
package app.launcher;

public final class CachePolicy {
    public final int type;

    public CachePolicy(int type) {
        this.type = type;
    }
}
