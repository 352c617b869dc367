/*
 * Holder pairing a reward id with index and weight arrays; the arrays are stored as given, not
 * copied.
 */
package harvest;

public final class HarvestReward {
    public final int id;
    public final int[] indices;
    public final double[] weights;

    public HarvestReward(int id, int[] indices, double[] weights) {
        this.id = id;
        this.indices = indices;
        this.weights = weights;
    }
}
