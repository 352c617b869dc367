package app.model;

/**
 * Holds four corner arrays and a layer; when not forward, the corners are stored in reverse order,
 * which flips the winding.
 */
public final class Quad {
    public final float[][] corners;
    public final int layer;

    public Quad(float[] c0, float[] c1, float[] c2, float[] c3, int layer, boolean forward) {
        this.corners = forward
                ? new float[][]{c0, c1, c2, c3}
                : new float[][]{c3, c2, c1, c0};
        this.layer = layer;
    }
}
