/*
 * Immutable key for one terrain draw, whose natural ordering lets a collection of keys be sorted.
 */
package com.alrevia.obmedex.client.render.terrain;

// Ordered by depth, then tileX, tileY and layer.
public final class DrawKey implements Comparable {
    public final int tileX, tileY, layer, depth;
    /**
     * Not part of compareTo, so two keys that differ only in this flag compare as equal.
     */
    public final boolean blended;

    public DrawKey(final boolean blended, final int tileX, final int tileY, final int layer, final int depth) {
        this.tileX = tileX; this.tileY = tileY; this.layer = layer; this.depth = depth; this.blended = blended;
    }

    @Override
    public final int compareTo(final Object object) {
        // An argument that is not a DrawKey throws ClassCastException, and null throws
        // NullPointerException.
        final DrawKey other = (DrawKey) object;
        // Integer.compare avoids the overflow a subtraction could hit, for example depth
        // Integer.MIN_VALUE against 1.
        int n = Integer.compare(this.depth, other.depth);
        if (n != 0) {
            return n;
        }
        else if ((n = Integer.compare(this.tileX, other.tileX)) != 0) {
            return n;
        }
        else if ((n = Integer.compare(this.tileY, other.tileY)) != 0) {
            return n;
        }
        else {
            return Integer.compare(this.layer, other.layer);
        }
    }
}
