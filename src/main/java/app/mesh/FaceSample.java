/*
 * A point sampled from a baked animation frame: the id of the face it belongs to, its position
 * and its alpha.
 */
package app.mesh;

public final class FaceSample {
    public final int id;
    public final float x;
    public final float y;
    public final float z;
    public final float alpha;

    public FaceSample(int id, float x, float y, float z, float alpha) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.alpha = alpha;
    }
}
