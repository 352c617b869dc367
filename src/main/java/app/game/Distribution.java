/*
 * An immutable id paired with parallel value and weight arrays, both stored as given.
 */
package app.game;

public final class Distribution {
    public final int id;
    public final int[] values;
    public final double[] weights;

    public Distribution(int id, int[] values, double[] weights) {
        this.id = id;
        this.values = values;
        this.weights = weights;
    }
}
