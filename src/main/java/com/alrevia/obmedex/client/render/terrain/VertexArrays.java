/*
 * Parallel growable arrays holding an x, y, key and link per slot, plus minKey and maxKey, which
 * ensureCapacity leaves alone.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.Arrays;

public final class VertexArrays {
    public float[] xs = new float[0];
    public float[] ys = new float[0];
    public int[] keys = new int[0];
    public int[] links = new int[0];
    public int minKey = Integer.MIN_VALUE;
    public int maxKey = Integer.MIN_VALUE;

    public VertexArrays() {
    }

    public final void ensureCapacity(int minCapacity) {
        if (this.xs.length >= minCapacity) {
            return;
        }
        // Grows to the larger of minCapacity and double the current length, never below 4. For
        // example, 0 grown to 1 gives 4, 4 grown to 5 gives 8, and 4 grown to 20 gives 20.
        int newCap = Math.max(minCapacity, Math.max(4, this.xs.length * 2));
        float[] newXs = new float[newCap];
        float[] newYs = new float[newCap];
        int[] newKeys = new int[newCap];
        int[] newLinks = new int[newCap];
        // New key and link slots read -1 and new coordinates read 0; the copies that follow
        // restore the old values in the low range.
        Arrays.fill(newKeys, -1);
        Arrays.fill(newLinks, -1);
        System.arraycopy(this.xs, 0, newXs, 0, this.xs.length);
        System.arraycopy(this.ys, 0, newYs, 0, this.ys.length);
        System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
        System.arraycopy(this.links, 0, newLinks, 0, this.links.length);
        this.xs = newXs;
        this.ys = newYs;
        this.keys = newKeys;
        this.links = newLinks;
    }
}
