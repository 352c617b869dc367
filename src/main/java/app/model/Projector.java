package app.model;

/**
 * Turns three-component points into a projected coordinate and groups four projected points into a
 * Quad. The sign of flip sets the Quad's corner order.
 */
public final class Projector {
    public final float originX;
    public final float originY;
    public final float spacing;
    public final float xScale;
    public final float yScale;
    public final int flip;

    public Projector(float originX, float originY, float spacing, float xScale, float yScale, int flip) {
        this.originX = originX;
        this.originY = originY;
        this.spacing = spacing;
        this.xScale = xScale;
        this.yScale = yScale;
        this.flip = flip;
    }

    public final Quad buildForwardQuad(float x0, float x1, float y0, float y1, float y2, float y3, float z, int layer) {
        // Corners are taken in the order (x0,y0), (x1,y1), (x1,y3), (x0,y2), all at depth z. Quad
        // keeps that order only when flip is positive.
        return new Quad(this.projectPoint(x0, y0, z), this.projectPoint(x1, y1, z), this.projectPoint(x1, y3, z), this.projectPoint(x0, y2, z), layer, this.flip > 0);
    }

    public final Quad buildBackwardQuad(float x0, float x1, float z0, float z1, float y, int layer) {
        // Traces the rectangle (x0,z0) → (x0,z1) → (x1,z1) → (x1,z0) at a fixed y.
        return new Quad(this.projectPoint(x0, y, z0), this.projectPoint(x0, y, z1), this.projectPoint(x1, y, z1), this.projectPoint(x1, y, z0), layer, this.flip > 0);
    }

    public final float[] projectPoint(float worldX, float screenY, float worldZ) {
        // Linear combination: for example, xScale 1, yScale 0.5, flip -1 and the point (2, 4, 3)
        // give 2 + 2 - 3 = 1. The returned array holds this value followed by the worldX and
        // screenY inputs.
        float screenX = this.xScale * worldX + this.yScale * screenY + this.flip * worldZ;
        return new float[]{screenX, worldX, screenY};
    }
}
