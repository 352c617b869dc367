/*
 * A marked vertex read back from a baked frame: its id, the position and inverted alpha as the
 * half-float buffer holds them, and whether its bone presence is above 0.5.
 */
package app.mesh;

public final class VertexSample {
    public final int id;
    public final float x;
    public final float y;
    public final float z;
    public final float alpha;
    public final boolean weighted;

    public VertexSample(int id, float x, float y, float z, float alpha, boolean weighted) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.alpha = alpha;
        this.weighted = weighted;
    }
}
