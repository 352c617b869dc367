/*
 * Texture coordinates from a projection (ModelData.applyRecolor). A corner position is taken
 * relative to the mapping's origin and turned into mapping space by the row-major 3 by 3 matrix
 * of the mapping (TextureMapping): its rows are the mapping's u axis, v axis and normal. Bit 0 of
 * the flags swaps u and v. Positions are in model units times 4, so one texture repeat spans
 * 512 units at scale 1.
 */
package app.journal;

public final class UvProjector {
    static final float REPEAT = 512.0F;
    private static final float TWO_PI = (float) (Math.PI * 2.0);

    private UvProjector() {
    }

    /** Dominant axis of a direction: 0/1 for +x/-x, 2/3 for +y/-y, 4/5 for +z/-z. */
    public static int selectAxis(float x, float y, float z) {
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        float az = Math.abs(z);
        if (ax >= ay && ax >= az)
            return x >= 0.0F ? 0 : 1;
        if (ay >= az)
            return y >= 0.0F ? 2 : 3;
        return z >= 0.0F ? 4 : 5;
    }

    private static float[] toMapping(float[] m, float x, float y, float z, int ox, int oy, int oz) {
        float dx = x - ox;
        float dy = y - oy;
        float dz = z - oz;
        return new float[] {
                dx * m[0] + dy * m[1] + dz * m[2],
                dx * m[3] + dy * m[4] + dz * m[5],
                dx * m[6] + dy * m[7] + dz * m[8] };
    }

    private static void store(float[] uv, int flags, float u, float v) {
        if ((flags & 1) == 0) {
            uv[0] = u;
            uv[1] = v;
        } else {
            uv[0] = v;
            uv[1] = u;
        }
    }

    /**
     * Cube projection onto the plane across the given axis, scaled by scale, turned by swirl
     * (a fraction of a full turn) and moved along u by shift.
     */
    public static void projectPlanar(int axis, float[] uv, int flags, int oy, int oz, float x, int ox, float[] m,
            float shift, float z, float y, float scale, float swirl) {
        float[] r = toMapping(m, x, y, z, ox, oy, oz);
        float a;
        float b;
        if (axis < 2) {
            a = r[1];
            b = r[2];
        } else if (axis < 4) {
            a = r[0];
            b = r[2];
        } else {
            a = r[0];
            b = r[1];
        }
        if ((axis & 1) != 0)
            a = -a;
        float size = REPEAT * (scale != 0.0F ? scale : 1.0F);
        double angle = swirl * TWO_PI;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        store(uv, flags, (a * cos - b * sin) / size + shift, (a * sin + b * cos) / size);
    }

    /**
     * Cylinder around the mapping's v axis: u runs once round it over wrap, v along the axis.
     */
    public static void projectCylindrical(int ox, float[] m, int flags, float scale, int oy, float y, float wrap,
            int oz, float z, float[] uv, float x) {
        float[] r = toMapping(m, x, y, z, ox, oy, oz);
        float around = (float) (Math.atan2(r[0], r[2]) / TWO_PI) + 0.5F;
        float size = REPEAT * (scale != 0.0F ? scale : 1.0F);
        store(uv, flags, around * wrap, r[1] / size + 0.5F);
    }

    /**
     * Sphere round the origin: u is the longitude in 0..1, v the latitude, scaled by scale
     * about the equator.
     */
    public static void projectSpherical(float[] uv, int ox, float x, int oy, float z, float y, float[] m, int oz,
            int flags, float scale) {
        float[] r = toMapping(m, x, y, z, ox, oy, oz);
        float length = (float) Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        float around = (float) (Math.atan2(r[0], r[2]) / TWO_PI) + 0.5F;
        float latitude = length == 0.0F ? 0.0F : (float) (Math.asin(r[1] / length) / Math.PI);
        store(uv, flags, around, 0.5F + latitude * scale);
    }
}
