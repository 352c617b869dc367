/*
 * Sums positive weights per material index into parallel arrays that grow by doubling. Indices 0
 * to 2047 find their entry through slotByIndex, others by a linear scan. clear must run between
 * uses to reset both count and the lookup table, and topIndices and topWeights serve as scratch
 * for SplatGrid.encodeTopWeights.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class WeightAccumulator {
    public int[] indices = new int[32];
    public float[] weights = new float[32];
    public int count;
    public final int[] slotByIndex = new int[2048];
    public final int[] topIndices = new int[4];
    public final float[] topWeights = new float[4];

    // Indices inside the table are found through slotByIndex (1-based slots), others by linear search.
    public final void addWeight(int matIndex, float weight) {
        // Zero and negative weights are ignored.
        if (!(weight <= 0.0F)) {
            boolean direct = matIndex >= 0 && matIndex < this.slotByIndex.length;
            int pos;
            search: {
                if (direct) {
                    int slot = this.slotByIndex[matIndex];
                    if (slot != 0) {
                        this.weights[slot - 1] += weight;
                        return;
                    }
                } else {
                    pos = 0;

                    while (true) {
                        if (pos >= this.count) {
                            break search;
                        }

                        if (this.indices[pos] == matIndex) {
                            break;
                        }

                        ++pos;
                    }

                    this.weights[pos] += weight;
                    return;
                }
            }

            // Reached only when the index has no entry yet, from either path.
            pos = this.count + 1;
            if (pos > this.indices.length) {
                int newLength;
                // Example: with 32 entries in use, a 33rd grows both arrays to 64.
                for(newLength = this.indices.length << 1; newLength < pos; newLength <<= 1) {
                }

                int[] grownIndices = new int[newLength];
                float[] grownWeights = new float[newLength];
                System.arraycopy(this.indices, 0, grownIndices, 0, this.indices.length);
                System.arraycopy(this.weights, 0, grownWeights, 0, this.weights.length);
                this.indices = grownIndices;
                this.weights = grownWeights;
            }

            this.indices[this.count] = matIndex;
            this.weights[this.count] = weight;
            if (direct) {
                // Slots are stored 1-based so 0 means absent; adding 0.5 and then 0.25 to index 5
                // leaves one entry holding 0.75.
                this.slotByIndex[matIndex] = this.count + 1;
            }

            ++this.count;
        }
    }

    public final void clear() {
        // Clearing only the slots in use costs O(count) instead of wiping all 2048; skipping it
        // would leave stale slots pointing into the next round's entries.
        for(int i = 0; i < this.count; ++i) {
            int matIndex = this.indices[i];
            if (matIndex >= 0 && matIndex < this.slotByIndex.length) {
                this.slotByIndex[matIndex] = 0;
            }
        }

        this.count = 0;
    }
}
