/*
 * Four parallel per-item arrays that grow together, plus a last x/y pair starting at
 * Integer.MIN_VALUE.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.Arrays;

public final class ScratchBuffers {
    public float[] weights = new float[0];
    public float[] distances = new float[0];
    public int[] owners = new int[0];
    public int[] slots = new int[0];
    public int lastX = Integer.MIN_VALUE;
    public int lastY = Integer.MIN_VALUE;

    public final void ensureCapacity(int n) {
        if (this.weights.length >= n) {
            return;
        }
        // Grow to at least double, minimum 4: length 0 asking 3 gives 4, length 8 asking 10 gives
        // 16, length 8 asking 40 gives 40; weights length stands for all four.
        int newSize = Math.max(n, Math.max(4, this.weights.length * 2));
        float[] nWeights = new float[newSize];
        float[] nDist = new float[newSize];
        int[] nOwners = new int[newSize];
        int[] nSlots = new int[newSize];
        // New owner and slot entries read -1, new weights and distances 0; copied prefixes keep
        // their values.
        Arrays.fill(nOwners, -1);
        Arrays.fill(nSlots, -1);
        System.arraycopy(this.weights, 0, nWeights, 0, this.weights.length);
        System.arraycopy(this.distances, 0, nDist, 0, this.distances.length);
        System.arraycopy(this.owners, 0, nOwners, 0, this.owners.length);
        System.arraycopy(this.slots, 0, nSlots, 0, this.slots.length);
        this.weights = nWeights;
        this.distances = nDist;
        this.owners = nOwners;
        this.slots = nSlots;
    }
}
