package com.taldafen.client.render.light;

/**
 * One renderable lighting source: a point light at a world position with colour, ambient, diffuse
 * and specular attributes. The fixed global sun is treated as just another source so it flows
 * through the same path.
 */
public final class LightSource {

    /** Reserved uid for the fixed global sun inside the source registry. */
    public static final long SUN_UID = 0L;

    /**
     * Identity for equals and hashCode; position and colour play no part.
     */
    public final long uid;

    private float worldX;
    private float worldHeight;
    private float worldDepth;

    /** RGBA from the ARGB colour; alpha is stored inverted. */
    private final float[] colour = new float[] {0.6f, 0.2f, 0.0f, 1.0f};

    private float ambientIntensity;
    private float ambientRadius;
    private float diffuseIntensity;
    private float diffuseRadius;
    private float specularIntensity;
    private float specularShininess;
    private float specularExtra;

    /** Fade opacity ramp. 1 = fully on, 0 = off. */
    private float fade;
    /** Set on removal request; the manager reaps the slot once {@link #fade} reaches 0. */
    private boolean dead;
    /**
     * Starts dirty so the first toGpuArray call packs real values.
     */
    private boolean dirty = true;

    private final float[] gpu = new float[16];

    public LightSource(long uid) {
        this.uid = uid;
        // Only the sun starts fully on. Dynamic lights start at fade 0 and ramp in through
        // stepFade.
        if (isSun()) this.fade = 1.0f;
    }

    public boolean isSun() {
        return uid == SUN_UID;
    }

    /** Move the source; changes of one unit or less are ignored. */
    public void setPosition(float sceneX, float sceneHeight, float sceneZ) {
        float dx = sceneX - worldX;
        float dy = sceneHeight - worldHeight;
        float dz = sceneZ - worldDepth;
        // The position starts at the origin, so a first move within one unit of it is ignored.
        // (0.5, 0, 0.5) has squared distance 0.5 and is not applied.
        if (dx * dx + dy * dy + dz * dz > 1.0f) {
            this.worldX = sceneX;
            this.worldHeight = sceneHeight;
            this.worldDepth = sceneZ;
            this.dirty = true;
        }
    }

    /** Colour from a 32-bit ARGB int. {@code invert} negates the channel scale. */
    public void setColour(int argb, boolean invert) {
        float sign = invert ? -1.0f : 1.0f;
        float s = 0.003921569f * sign; // 1/255
        // The alpha byte is stored inverted. 0x00 gives 1.0 and 0xFF gives 0.0; 0x80 gives about
        // 0.498. With invert set, RGB turn negative and alpha becomes 1 + a/255.
        colour[3] = 1.0f - (((argb >> 24) & 0xFF) * s);
        colour[0] = ((argb >> 16) & 0xFF) * s;
        colour[1] = ((argb >> 8) & 0xFF) * s;
        colour[2] = (argb & 0xFF) * s;
        dirty = true;
    }

    public void setColour(float r, float g, float b, float a) {
        colour[0] = r; colour[1] = g; colour[2] = b; colour[3] = a;
        dirty = true;
    }

    public void setAmbient(float intensity, float radius) {
        this.ambientIntensity = intensity;
        this.ambientRadius = radius;
        dirty = true;
    }

    public void setDiffuse(float intensity, float radius) {
        this.diffuseIntensity = intensity;
        this.diffuseRadius = radius;
        dirty = true;
    }

    public void setSpecular(float intensity, float shininess) {
        this.specularIntensity = intensity;
        this.specularShininess = shininess;
        dirty = true;
    }

    public void setFlicker(float flicker) {
        this.specularExtra = flicker;
        dirty = true;
    }

    /**
     * Advance the opacity ramp one step. The ramp climbs to 1 when {@code enabled} and not
     * removal-requested, and falls to 0 otherwise.
     */
    public void stepFade(boolean enabled, float step) {
        float want = enabled && !dead ? 1.0f : 0.0f;
        if (fade < want) {
            // Fade moves by one step per call and is clamped to 0..1. Step 0.25 takes 4 calls from
            // 0 to 1.
            fade = Math.min(1.0f, fade + step);
            dirty = true;
        } else if (fade > want) {
            fade = Math.max(0.0f, fade - step);
            dirty = true;
        }
    }

    /** Mark the light for removal once fully faded out. Safe to call every frame for a despawn. */
    public void requestRemoval() {
        // Removal is never cleared. Re-adding the same uid before it is reaped returns this dying
        // light, which keeps fading.
        dead = true;
    }

    public boolean isCullable() {
        return dead && fade <= 0.0f;
    }

    /** Budget slots used by this source. */
    public int slotCount() { return 4; }

    public double distanceSquaredTo(float px, float py, float pz) {
        double dx = worldX - px;
        double dy = worldHeight - py;
        double dz = worldDepth - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public float[] colour() { return colour; }

    /**
     * Pack into 16 floats for upload. Intensities are scaled by the fade ramp and the colour alpha.
     */
    public float[] toGpuArray() {
        // The packed array is cached. Writes through the array from colour() do not set dirty, so
        // they reach it only after another change marks the source dirty.
        if (dirty) {
            // Only intensities are scaled, not radii or shininess. Fade 0.5 with alpha 0.8 scales
            // each intensity by 0.4.
            float opacity = fade * colour[3];
            int i = 0;
            // Four vec4s: rgb, position, ambient and diffuse intensity with radius, specular
            // intensity, shininess and flicker.
            gpu[i++] = colour[0];
            gpu[i++] = colour[1];
            gpu[i++] = colour[2];
            gpu[i++] = 0.0f;
            gpu[i++] = worldX;
            gpu[i++] = worldHeight;
            gpu[i++] = worldDepth;
            gpu[i++] = 0.0f;
            gpu[i++] = ambientIntensity * opacity;
            gpu[i++] = ambientRadius;
            gpu[i++] = diffuseIntensity * opacity;
            gpu[i++] = diffuseRadius;
            gpu[i++] = specularIntensity * opacity;
            gpu[i++] = specularShininess;
            gpu[i++] = specularExtra;
            gpu[i] = 0.0f;
            dirty = false;
        }
        // The same internal array is returned each time, so callers copy it, as LightSet does.
        return gpu;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return uid == ((LightSource) o).uid;
    }

    @Override
    public int hashCode() {
        return (int) (uid ^ (uid >>> 32));
    }

    @Override
    public String toString() {
        return "LightSource{uid=" + uid + ", x=" + worldX + ", h=" + worldHeight
                + ", z=" + worldDepth + '}';
    }
}
