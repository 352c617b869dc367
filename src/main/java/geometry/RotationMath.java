/*
 * Fixed-point rotation terms. With sine and cosine table values s and c in 16.16 form, a point
 * (x, z) turned by the angle has z' = (z * c - x * s) / 65536; rotate computes that second
 * component given x, s, the product z * c and the 1/65536 scale.
 */
package geometry;

public final class RotationMath {
    private RotationMath() {
    }

    /** (product - a * b) * scale. */
    public static float rotate(float a, float b, float product, float scale) {
        return (product - a * b) * scale;
    }
}
