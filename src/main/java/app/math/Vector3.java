/*
 * Mutable 3D vector whose operations overwrite the receiver in place; only dot, dst, dst2 and len
 * return values. Most mutators write through setValues, and the matrix methods read libGDX
 * Matrix4's float array through its named index constants. Methods whose new components depend on
 * several old ones (crs, mul with a matrix, prj) compute into locals first, so no component is
 * read after it has been overwritten.
 */
package app.math;

import com.badlogic.gdx.math.Matrix4;

import java.io.Serializable;

/**
 * Mutable 3-component vector.
 */
public final class Vector3 implements Serializable {
    /**
     * Shared instances: the fields are public and every mutator changes the receiver, so calling
     * add, nor or similar on these alters them for all code that reads them.
     */
    public static final Vector3 UNIT_X = new Vector3(1.0f, 0.0f, 0.0f);
    public static final Vector3 UNIT_Y = new Vector3(0.0f, 1.0f, 0.0f);

    /**
     * Components are public and written directly by callers and mutators; nothing checks them, so
     * NaN or infinite values pass through.
     */
    public float x;
    public float y;
    public float z;

    static {
        // Constructed but not stored.
        new Vector3(0.0f, 0.0f, 1.0f);
        new Vector3(0.0f, 0.0f, 0.0f);
        new Vector3(1.0f, 1.0f, 1.0f);
        new Matrix4();
    }

    public Vector3(final float xValue, final float yValue, final float zValue) {
        setValues(xValue, yValue, zValue);
    }

    public Vector3(final Vector3 other) {
        set(other);
    }

    public final void add(final float addX, final float addY, final float addZ) {
        setValues(x + addX, y + addY, z + addZ);
    }

    /**
     * Cross product this × other, stored into this. Example: (1,0,0) crossed with (0,1,0) gives
     * (0·0−0·1, 0·0−1·0, 1·1−0·0) = (0,0,1).
     */
    public final void crs(final Vector3 other) {
        // All three results are taken before any field is written; writing x first would corrupt
        // the y and z terms, and also a call with other == this, which yields zero.
        final float crossX = (y * other.z) - (z * other.y);
        final float crossY = (z * other.x) - (x * other.z);
        final float crossZ = (x * other.y) - (y * other.x);
        setValues(crossX, crossY, crossZ);
    }

    public final float dot(final Vector3 other) {
        return (x * other.x) + (y * other.y) + (z * other.z);
    }

    public final float dst(final Vector3 other) {
        final float deltaX = other.x - x;
        final float deltaY = other.y - y;
        final float deltaZ = other.z - z;
        return (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ));
    }

    /**
     * Squared distance between the two vectors.
     */
    public final float dst2(final Vector3 other) {
        // Skips the square root, so it is cheaper when only comparing distances; compare it
        // against a squared threshold.
        final float deltaX = other.x - x;
        final float deltaY = other.y - y;
        final float deltaZ = other.z - z;
        return (deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ);
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        final Vector3 other3 = (Vector3) other;
        // Comparing bit patterns rather than using == makes NaN equal to NaN and 0.0f unequal to
        // -0.0f, matching hashCode.
        if (Float.floatToIntBits(x) != Float.floatToIntBits(other3.x)) {
            return false;
        }
        if (Float.floatToIntBits(y) != Float.floatToIntBits(other3.y)) {
            return false;
        }
        if (Float.floatToIntBits(z) != Float.floatToIntBits(other3.z)) {
            return false;
        }
        return true;
    }

    public final float len() {
        return (float) Math.sqrt((x * x) + (y * y) + (z * z));
    }

    /**
     * Moves each component the fraction alpha toward other: 0 keeps this, 1 yields other, values
     * outside 0..1 extrapolate. Example: x=2, other.x=6, alpha=0.25 gives 2+0.25·4 = 3.
     */
    public final void lerp(final Vector3 other, final float alpha) {
        x = x + (alpha * (other.x - x));
        y = y + (alpha * (other.y - y));
        z = z + (alpha * (other.z - z));
    }

    public final void mul(final float scalar) {
        x *= scalar;
        y *= scalar;
        z *= scalar;
    }

    /**
     * Treats this as a point with w = 1, so M03, M13 and M23 add translation; the bottom row is
     * ignored, unlike prj.
     */
    public final void mul(final Matrix4 matrix) {
        final float[] val = matrix.val;
        final float newX = x * val[Matrix4.M00] + y * val[Matrix4.M01] + z * val[Matrix4.M02] + val[Matrix4.M03];
        final float newY = x * val[Matrix4.M10] + y * val[Matrix4.M11] + z * val[Matrix4.M12] + val[Matrix4.M13];
        final float newZ = x * val[Matrix4.M20] + y * val[Matrix4.M21] + z * val[Matrix4.M22] + val[Matrix4.M23];
        // Fields are written only after all three new values exist, since each row reads the old
        // x, y and z.
        x = newX;
        y = newY;
        z = newZ;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(x);
        result = prime * result + Float.floatToIntBits(y);
        result = prime * result + Float.floatToIntBits(z);
        return result;
    }

    /**
     * Adds a vector multiplied by a scalar to this vector.
     */
    public final void mulAdd(final Vector3 other, final float alpha) {
        x += other.x * alpha;
        y += other.y * alpha;
        z += other.z * alpha;
    }

    /**
     * Scales to unit length in place. Example: (3,4,0) has squared length 25, so it is multiplied
     * by 1/5 to give (0.6,0.8,0).
     */
    public final void nor() {
        final float length2 = (x * x) + (y * y) + (z * z);
        // A zero vector stays unchanged instead of dividing by zero, and an exact squared length
        // of 1 skips the square root.
        if ((length2 != 0.0f) && (length2 != 1.0f)) {
            mul(1.0f / (float) Math.sqrt(length2));
        }
    }

    public final void prj(final Matrix4 matrix) {
        final float[] val = matrix.val;
        // Reciprocal of the w term from the bottom row; all three rows are multiplied by it for
        // the perspective divide. If w is 0, float division leaves infinities or NaN in the
        // result.
        final float invW = 1.0f / (x * val[Matrix4.M30] + y * val[Matrix4.M31] + z * val[Matrix4.M32] + val[Matrix4.M33]);
        final float newX = (x * val[Matrix4.M00] + y * val[Matrix4.M01] + z * val[Matrix4.M02] + val[Matrix4.M03]) * invW;
        final float newY = (x * val[Matrix4.M10] + y * val[Matrix4.M11] + z * val[Matrix4.M12] + val[Matrix4.M13]) * invW;
        final float newZ = (x * val[Matrix4.M20] + y * val[Matrix4.M21] + z * val[Matrix4.M22] + val[Matrix4.M23]) * invW;
        x = newX;
        y = newY;
        z = newZ;
    }

    /**
     * add, sub, set and crs all write through here.
     */
    public final void setValues(final float newX, final float newY, final float newZ) {
        x = newX;
        y = newY;
        z = newZ;
    }

    public final void sub(final float subX, final float subY, final float subZ) {
        setValues(x - subX, y - subY, z - subZ);
    }

    public final void sub(final Vector3 other) {
        sub(other.x, other.y, other.z);
    }

    public final void set(final Vector3 other) {
        setValues(other.x, other.y, other.z);
    }

    @Override
    public final String toString() {
        // Formats as (x,y,z) with Float's default text, e.g. (1.0,2.5,0.0).
        return "(" + x + "," + y + "," + z + ")";
    }

    public Vector3() {
    }
}
