/*
 * Holds one light's position, group, color and lighting terms, and encodes them as 16 half floats
 * into its slot of a shared ShortBuffer. Changes mark it dirty so writeTo rebuilds its cached
 * matrix; changes that affect placement also bump version. Equality and hash use uid alone.
 */
package app.vertex;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public final class LightSource {
    public final long uid;
    /**
     * writeTo places this light at slot × 16 shorts in the buffer.
     */
    public final int slot;
    public float x;
    public float y;
    public float z;
    public int group;
    public final float[] color;
    public boolean enabled;
    public boolean dirty;
    public int version;
    /**
     * Fade factor from 0 to 1; uid 0 starts at 1.
     */
    public float brightness;
    public float ambientIntensity;
    public float ambientRadius;
    public float diffuseIntensity;
    public float diffuseRadius;
    public float specularIntensity;
    public float specularShininess;
    public float flicker;
    public boolean fastFade;
    /**
     * Cached output of writeTo, four RGBA texels: color, position, scaled terms, then flicker.
     */
    public final float[] matrix;
    public int lastUsedFrame;

    public LightSource(long uid, int slot) {
        this.group = -1;
        this.color = new float[]{0.6F, 0.2F, 0.0F, 1.0F};
        this.enabled = true;
        this.dirty = true;
        this.version = 1;
        this.matrix = new float[16];
        this.uid = uid;
        this.slot = slot;
        if (uid == 0L) {
            this.brightness = 1.0F;
        }
    }

    public final double distanceTo(float px, float py, float pz, int playerGroup) {
        double dx = this.x - px;
        double dy = this.y - py;
        double dz = this.z - pz;
        double distSq = dz * dz + (dy * dy + dx * dx);
        // Lights in another group count three times as far, so 10 becomes 30; a negative group on
        // either side means no penalty.
        return Math.sqrt(distSq) * (this.group >= 0 && playerGroup >= 0 && this.group != playerGroup ? 3.0 : 1.0);
    }

    public final float computeRadius() {
        // Example: diffuseRadius 4 gives 576 and then returns 704; results always fall between 256
        // and 2176.
        float radius = this.diffuseRadius * 128.0F + 64.0F;
        if (radius < 128.0F) radius = 128.0F;
        else if (radius > 2048.0F) radius = 2048.0F;
        return radius + 128.0F;
    }

    public final void markDirty(boolean bumpVersion) {
        this.dirty = true;
        if (bumpVersion) ++this.version;
    }

    public final void setColor(int color, boolean invert) {
        // 0.003921569 is about 1/255; alpha is stored as 1 − A/255, so 0x80FF8000 gives alpha
        // about 0.498, red 1, green about 0.502 and blue 0. With invert, color goes negative and
        // alpha becomes 1 + A/255.
        float scale = (invert ? -1.0F : 1.0F) * 0.003921569F;
        this.color[3] = 1.0F - (float) (color >> 24 & 255) * scale;
        this.color[0] = (float) (color >> 16 & 255) * scale;
        this.color[1] = (float) (color >> 8 & 255) * scale;
        this.color[2] = (float) (color & 255) * scale;
        this.dirty = true;
    }

    public final void moveTo(float nx, float ny, float nz) {
        float dx = nx - this.x;
        float dz = nz - this.z;
        // Height counts a quarter, so a 10-unit rise measures 2.5, under the threshold of 8, and
        // leaves the position unchanged.
        float dy = (ny - this.y) * 0.25F;
        float threshold = this.fastFade ? 1.0F : 8.0F;
        if (Math.sqrt(dy * dy + (dz * dz + dx * dx)) > threshold) {
            this.x = nx;
            this.y = ny;
            this.z = nz;
            markDirty(true);
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        return this.uid == ((LightSource) o).uid;
    }

    public final void writeTo(ShortBuffer buffer) {
        if (buffer == null) return;

        if (this.dirty) {
            // Intensities scale by brightness times alpha and radii do not: brightness 0.5, alpha
            // 1 and diffuse 1.5 give 0.75.
            float strength = this.brightness * this.color[3];

            this.matrix[0] = this.color[0];
            this.matrix[1] = this.color[1];
            this.matrix[2] = this.color[2];
            this.matrix[3] = 0.0F;

            this.matrix[4] = this.x;
            this.matrix[5] = this.y;
            this.matrix[6] = this.z;
            this.matrix[7] = 0.0F;

            this.matrix[8] = this.ambientIntensity * strength;
            this.matrix[9] = this.ambientRadius;
            this.matrix[10] = this.diffuseIntensity * strength;
            this.matrix[11] = this.diffuseRadius;
            this.matrix[12] = this.specularIntensity * strength;
            this.matrix[13] = this.specularShininess;
            this.matrix[14] = this.flicker;
            this.matrix[15] = 0.0F;

            this.dirty = false;
        }

        ((Buffer) buffer).position(this.slot * 16);

        // Each value is written as a rounded half float
        for (float v : this.matrix) {
            int f = Float.floatToIntBits(v);

            int sign = (f >>> 16) & 0x8000;
            int abs = f & 0x7FFFFFFF;
            // Adding 0x1000 rounds the 13 dropped mantissa bits half up.
            int rounded = abs + 0x00001000;

            int result;

            // 0x47800000 is 65536.0f; 65520 rounds up to it and becomes 0x7BFF, which is 65504.
            if (rounded >= 0x47800000) {
                if (abs < 0x47800000) {
                    // Rounds up out of range -> largest finite value
                    result = sign | 0x7BFF;
                } else if (rounded < 0x7F800000) {
                    // Overflow -> Inf
                    result = sign | 0x7C00;
                } else {
                    // Inf or NaN, keeping the NaN bits
                    result = sign | 0x7C00 | (f & 0x007FFFFF) >>> 13;
                }
            } else if (rounded >= 0x38800000) {
                // Normal
                result = sign | (rounded - 0x38000000) >>> 13;
            } else if (rounded < 0x33000000) {
                // Too small -> 0
                result = sign;
            } else {
                // Subnormal
                int exp = abs >>> 23;
                // The implicit leading bit is restored, then the value is shifted right by 126 −
                // exp with rounding from the bit below.
                result = sign | ((f & 0x007FFFFF | 0x00800000) + (0x00800000 >>> exp - 102)) >>> 126 - exp;
            }

            // Each put advances the position, so the 16 values fill exactly this slot.
            buffer.put((short) result);
        }
    }

    @Override
    public final int hashCode() {
        return (int) (this.uid ^ this.uid >>> 32);
    }

    @Override
    public final String toString() {
        return "LightSource{uid=" + this.uid + ", x=" + this.x + ", h=" + this.y + ", z=" + this.z + "}";
    }
}
