/*
 * Generates random positions around a stored origin, offsetting only x and y and keeping the
 * origin's z. Mode 0 samples along a random direction within a disc of the given radius. Every
 * other mode samples a square whose side is twice the radius. Both constructor branches store the
 * origin the same way, and getRadius returns the radius in every mode.
 */
package snow;

import app.math.Vector3;

import java.util.Random;

public final class RandomPositionGenerator implements PositionGenerator {
    public final Vector3 origin;
    public final float radius;
    public final int mode;

    public RandomPositionGenerator(Vector3 origin, float radius, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1: {
                Vector3 o = new Vector3();
                o.set(origin);
                this.origin = o;
                this.radius = radius;
                break;
            }
            default: {
                Vector3 o = new Vector3();
                o.set(origin);
                this.origin = o;
                this.radius = radius;
                break;
            }
        }
    }

    @Override
    public Vector3 generate(Random random) {
        switch (mode) {
            case 0: {
                // The angle is uniform in [0, 2π), and each axis gets its own random scale in [0,
                // 1). For example, at angle 0 cx falls in [0, radius) and cy is 0. The offset's
                // length never exceeds the radius.
                double angle = (double) random.nextFloat() * Math.PI * 2.0;
                float cx = random.nextFloat() * ((float) Math.cos(angle) * radius);
                float cy = random.nextFloat() * ((float) Math.sin(angle) * radius);
                return new Vector3(origin.x + cx, origin.y + cy, origin.z);
            }
            default: {
                float x = origin.x;
                float y = origin.y;
                // nextFloat in [0, 1) maps to [-1, 1) before scaling. For example, 0.75 with
                // radius 10 gives an offset of +5.
                float dx = (random.nextFloat() - 0.5f) * 2.0f * radius;
                float dy = (random.nextFloat() - 0.5f) * 2.0f * radius;
                return new Vector3(x + dx, y + dy, origin.z);
            }
        }
    }

    @Override
    public float getRadius() {
        switch (mode) {
            case 0:
                return radius;
            default:
                return radius;
        }
    }
}
