/*
 * Rotates particle i about a shared center by three table-indexed angles, updating its position
 * and its velocity in place. Positions and velocities live in parallel arrays held by reference,
 * and step reads and writes only slot i, so a caller can run it over any index range. Rotations
 * apply in the order X, Y, Z, each one working on the output of the one before.
 */
package app.animation.baked;

import app.loop.TextureRaster;
import app.base.StringUtil;

public final class ParticleIntegrator implements StepFunction {
    public final float[] xs;
    public final Vector3 center;
    public final float[] ys;
    public final float[] zs;
    /**
     * Indices into TextureRaster.sinTable and cosTable; zero skips that axis, and any other value
     * must be a valid table index.
     */
    public final int angleX;
    public final int angleY;
    public final int angleZ;
    public final float[] vxs;
    public final float[] vys;
    public final float[] vzs;

    public ParticleIntegrator(float[] xs, Vector3 center, float[] ys, float[] zs, int angleX, int angleY, int angleZ, float[] vxs, float[] vys, float[] vzs) {
        this.xs = xs;
        this.center = center;
        this.ys = ys;
        this.zs = zs;
        this.angleX = angleX;
        this.angleY = angleY;
        this.angleZ = angleZ;
        this.vxs = vxs;
        this.vys = vys;
        this.vzs = vzs;
    }

    @Override
    public final void step(int i) {
        // rotate the position about the center in 16.16 fixed point
        float rx = this.xs[i] - this.center.x;
        float ry = this.ys[i] - this.center.y;
        float rz = this.zs[i] - this.center.z;
        if (this.angleX != 0) {
            float sin = TextureRaster.sinTable[this.angleX];
            float cos = TextureRaster.cosTable[this.angleX];
            // The int cast truncates the product toward zero, then the arithmetic shift floors it:
            // a product of 98304.7 gives 1, while -98304 gives -2. Rotated position offsets are
            // therefore always whole numbers.
            float ny = ((float) (((int) (ry * cos - rx * sin)) >> 16));
            float nx = ((float) (((int) (ry * sin + rx * cos)) >> 16));
            ry = ny;
            rx = nx;
        }
        if (this.angleY != 0) {
            float sin = TextureRaster.sinTable[this.angleY];
            float cos = TextureRaster.cosTable[this.angleY];
            float nz = ((float) (((int) (ry * sin + rz * cos)) >> 16));
            ry = ((float) (((int) (ry * cos - rz * sin)) >> 16));
            rz = nz;
        }
        if (this.angleZ != 0) {
            float sin = TextureRaster.sinTable[this.angleZ];
            float cos = TextureRaster.cosTable[this.angleZ];
            float nx = ((float) (((int) (rz * sin + rx * cos)) >> 16));
            rz = ((float) (((int) (rz * cos - rx * sin)) >> 16));
            rx = nx;
        }
        // Adding the center back makes the rotation happen about center rather than the origin;
        // the center itself is never modified.
        this.xs[i] = this.center.x + rx;
        this.ys[i] = this.center.y + ry;
        this.zs[i] = this.center.z + rz;
        // rotate the velocity, scaled by 1/65536
        float vx = this.vxs[i];
        float vz = this.vzs[i];
        float vy = this.vys[i];
        if (this.angleX != 0) {
            float sin = TextureRaster.sinTable[this.angleX];
            float cos = TextureRaster.cosTable[this.angleX];
            // Unlike the position pass, the velocity pass pairs angleX with vx and vz, angleY with
            // vy and vz, and angleZ with vx and vy. It keeps fractional results instead of
            // truncating them.
            float nvx = StringUtil.mix(vx, cos, vz * sin, 1.5258789E-5f);
            vz = (vz * cos - vx * sin) * 1.5258789E-5f;
            // vx is replaced only after vz has used its old value; each branch follows this
            // pattern so both outputs come from the values before that rotation.
            vx = nvx;
        }
        if (this.angleY != 0) {
            float sin = TextureRaster.sinTable[this.angleY];
            float cos = TextureRaster.cosTable[this.angleY];
            float nvz = (vz * cos - vy * sin) * 1.5258789E-5f;
            vy = StringUtil.mix(vy, cos, vz * sin, 1.5258789E-5f);
            vz = nvz;
        }
        if (this.angleZ != 0) {
            float sin = TextureRaster.sinTable[this.angleZ];
            float cos = TextureRaster.cosTable[this.angleZ];
            float nvx = StringUtil.mix(vx, cos, vy * sin, 1.5258789E-5f);
            vy = (vy * cos - vx * sin) * 1.5258789E-5f;
            vx = nvx;
        }
        this.vxs[i] = vx;
        this.vys[i] = vy;
        this.vzs[i] = vz;
    }
}
