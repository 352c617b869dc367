/*
 * Scales particle i's offset from a shared center on each axis, where a scale of 128 leaves it
 * unchanged; for example, with center.x 2, x 10 and scaleX 64, x becomes 2 + 8*64/128 = 6.
 */
package app.animation.baked;

public final class ShrinkStep implements StepFunction {
    public final float scaleY;
    public final Vector3 center;
    public final float[] ys;
    public final float scaleZ;
    public final float scaleX;
    public final float[] xs;
    public final float[] zs;
    public final float[] weights;

    public ShrinkStep(float[] xs, Vector3 center, float scaleX, float[] ys, float scaleY, float[] zs, float scaleZ, float[] weights) {
        this.xs = xs;
        this.center = center;
        this.scaleX = scaleX;
        this.ys = ys;
        this.scaleY = scaleY;
        this.zs = zs;
        this.scaleZ = scaleZ;
        this.weights = weights;
    }

    @Override
    public final void step(int i) {
        this.xs[i] = this.center.x + (this.xs[i] - this.center.x) * this.scaleX / 128.0F;
        this.ys[i] = this.center.y + (this.ys[i] - this.center.y) * this.scaleY / 128.0F;
        this.zs[i] = this.center.z + (this.zs[i] - this.center.z) * this.scaleZ / 128.0F;
        // When every scale truncates to zero, all axes collapse onto the center and the weight is
        // forced to 1; scales such as 0.5 count as zero here.
        if ((int) this.scaleX == 0 && (int) this.scaleY == 0 && (int) this.scaleZ == 0) {
            this.weights[i] = 1.0F;
        }
    }
}
