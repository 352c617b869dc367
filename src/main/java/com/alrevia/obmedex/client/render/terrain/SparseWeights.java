/*
 * Accumulates positive weights per integer key in parallel growable arrays. Keys 0 to 2047 are
 * found through slotLookup, and other keys are found by a linear scan. reset clears only the
 * lookup slots that were used, so the object can be reused cheaply between passes.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class SparseWeights
{
    public int[] keys = new int[32];
    public float[] weights = new float[32];
    public int size;
    /**
     * Holds slot + 1 per key, so 0 means the key is absent.
     */
    public final int[] slotLookup;
    public final int[] scratchKeys =
    {0, 0, 0, 0};
    public final float[] scratchWeights =
    {0.0f, 0.0f, 0.0f, 0.0f};

    public SparseWeights()
    {
        this.slotLookup = new int[2048];
    }

    /**
     * Zero or negative weights are ignored. Example: addWeight(5, 0.5) on an empty instance stores
     * key 5 at slot 0 with slotLookup[5] = 1, and a later addWeight(5, 0.25) makes that weight
     * 0.75.
     */
    public final void addWeight(int key, float value)
    {
        if (value <= 0.0f)
        {
            return;
        }
        // Keys inside the lookup range are found through slotLookup (slot + 1); others by scanning.
        boolean useLookup = key >= 0 && key < this.slotLookup.length;
        if (useLookup)
        {
            int slot = this.slotLookup[key];
            if (slot != 0)
            {
                this.weights[slot - 1] = this.weights[slot - 1] + value;
                return;
            }
        }
        else
        {
            int i = 0;
            while (i < this.size)
            {
                if (this.keys[i] == key)
                {
                    this.weights[i] = this.weights[i] + value;
                    return;
                }
                ++i;
            }
        }
        // Capacity doubles until the new entry fits, and both arrays are copied in full.
        if (this.size + 1 > this.keys.length)
        {
            int newCapacity = this.keys.length << 1;
            while (newCapacity < this.size + 1)
            {
                newCapacity <<= 1;
            }
            int[] newKeys = new int[newCapacity];
            float[] newWeights = new float[newCapacity];
            System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
            System.arraycopy(this.weights, 0, newWeights, 0, this.weights.length);
            this.keys = newKeys;
            this.weights = newWeights;
        }
        this.keys[this.size] = key;
        this.weights[this.size] = value;
        if (useLookup)
        {
            this.slotLookup[key] = this.size + 1;
        }
        ++this.size;
    }

    /**
     * Only lookup slots named by stored keys are zeroed, which avoids clearing all 2048; array
     * contents beyond size are left and later overwritten.
     */
    public final void reset()
    {
        int i = 0;
        while (i < this.size)
        {
            if (this.keys[i] >= 0 && this.keys[i] < this.slotLookup.length)
            {
                this.slotLookup[this.keys[i]] = 0;
            }
            ++i;
        }
        this.size = 0;
    }
}
