/*
 * Holds the lighting parameters tied to a vertex or bone and copies them onto a LightSource with
 * applyTo. parseLightMap reads a versioned binary table of profiles, checks every row and value,
 * and returns the lists for one domain keyed by id. setDiffuse derives ambient, radius and
 * specular terms from an intensity and a radius. copyForVertex clones a profile onto a shifted
 * vertex index.
 */
package app.vertex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LightProfile {
    /**
     * Negative values stay unchanged through copyForVertex.
     */
    private final int directVertex;
    private int boneGroup;
    private int boneIndex;
    /**
     * A negative value makes resolveColor return the caller's fallback.
     */
    private int color;
    private boolean invertColor;
    private boolean scaleColorAlpha;
    private boolean enabled;
    private boolean fastFade;
    private float ambientIntensity;
    private float ambientRadius;
    private float diffuseIntensity;
    private float diffuseRadius;
    private float specularIntensity;
    private float specularShininess;
    private float flicker;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private int minQuality;

    public LightProfile() {
        this(-1);
    }

    /**
     * boneGroup -1 makes hasBone false until a bone is set.
     */
    public LightProfile(final int v) {
        this.boneGroup = -1;
        this.boneIndex = -1;
        this.color = -1;
        this.enabled = true;
        this.specularShininess = 1.0F;
        this.directVertex = v;
    }

    /**
     * Null bytes return an empty map before the domain is checked; any other domain than 1 or 2 is
     * rejected.
     */
    public static Map parseLightMap(int domain, byte[] bytes) {
        if (bytes == null) {
            return Collections.emptyMap();
        } else if (domain != 1 && domain != 2) {
            throw new IllegalArgumentException("Invalid light domain");
        }

        Map result = new HashMap<>();

        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            // A header int and version byte 1 must match, or the data is rejected.
            if (input.readInt() != 1482247248 || input.readUnsignedByte() != 1) {
                throw new IllegalArgumentException("Invalid imported light version");
            }

            int rowCount = input.readUnsignedShort();
            int lastId = -1;
            int lastDomain = 0;

            for (int row = 0; row < rowCount; ++row) {
                // Each row is a domain byte, an int id and a count byte of 1 to 255, followed by
                // count 16-byte profile records; rows (1,5),(1,7),(2,3) pass, while (2,3),(1,9)
                // fail.
                int rowDomain = input.readUnsignedByte();
                int id = input.readInt();
                int count = input.readUnsignedByte();
                // Rows must be sorted by domain, then by id
                if ((rowDomain != 1 && rowDomain != 2) || id < 0 || count == 0 || rowDomain < lastDomain || (rowDomain == lastDomain && id <= lastId)) {
                    throw new IllegalArgumentException("Invalid imported light row");
                }

                ArrayList profiles = new ArrayList(count);

                for (int i = 0; i < count; ++i) {
                    int vertex = input.readInt();
                    int color = input.readInt();
                    int ambientIntensity = input.readUnsignedShort();
                    int diffuseIntensity = input.readUnsignedShort();
                    int specularIntensity = input.readUnsignedShort();
                    int flags = input.readUnsignedByte();
                    int minQuality = input.readUnsignedByte();

                    // The color must be 24-bit, so it carries no alpha and resolveColor always
                    // uses it. Only flag bit 0 may be set, the second short must be 1..10000, and
                    // minQuality must be at most 3.
                    if (vertex >= -2 && color >= 0 && color <= 16777215 && ambientIntensity <= 4000 && diffuseIntensity != 0 && diffuseIntensity <= 10000 && specularIntensity <= 1000 && (flags & -2) == 0 && minQuality <= 3) {
                        LightProfile profile = new LightProfile(vertex);
                        profile.setColor(color);
                        // Order matters: setFastFade resets minQuality to 2, so setMinQuality must
                        // follow it, and setDiffuse reads fastFade, so it must come after it too.
                        profile.setFastFade((flags & 1) != 0);
                        profile.setMinQuality(minQuality);
                        // The first short becomes the intensity, the second the radius, the third
                        // the flicker; shorts 1500, 4000, 250 give setDiffuse(1.5, 4.0) and
                        // flicker 0.25.
                        profile.setDiffuse((float) ambientIntensity / 1000.0F, (float) diffuseIntensity / 1000.0F);
                        profile.setFlicker((float) specularIntensity / 1000.0F);
                        profiles.add(profile);
                    } else {
                        throw new IllegalArgumentException("Invalid imported light profile");
                    }
                }

                // Rows of the other domain are still read and checked, just not stored.
                if (rowDomain == domain) {
                    result.put(id, Collections.unmodifiableList(profiles));
                }

                lastId = id;
                lastDomain = rowDomain;
            }

            // On a ByteArrayInputStream, available reports the bytes still unread.
            if (input.available() != 0) {
                throw new IllegalArgumentException("Trailing imported light bytes");
            }
        } catch (IOException e) {
            // A truncated stream ends in an EOFException, reported here as an
            // IllegalArgumentException like every other format error.
            throw new IllegalArgumentException("Truncated imported light metadata", e);
        }

        return Collections.unmodifiableMap(result);
    }

    public final void setBone(final int boneGroup, final int boneIndex) {
        this.boneGroup = boneGroup;
        this.boneIndex = boneIndex;
    }

    public final void setAmbient(final float ambientIntensity, final float ambientRadius) {
        this.ambientIntensity = ambientIntensity;
        this.ambientRadius = ambientRadius;
    }

    // Copies this profile's parameters onto the light, marking it dirty only where something changed
    public final void applyTo(final LightSource light, final int fallbackColor, final int alpha) {
        final int argb = resolveColor(fallbackColor);
        // A non-negative alpha replaces the top byte: fallback 0x00FF8000 with color -1 and alpha
        // 128 gives 0x80FF8000. A negative alpha keeps the argb as is.
        light.setColor(alpha >= 0 ? argb & 0xFFFFFF | (alpha & 0xFF) << 24 : argb, this.invertColor);
        if (light.ambientIntensity != this.ambientIntensity || light.ambientRadius != this.ambientRadius) {
            light.ambientIntensity = this.ambientIntensity;
            light.ambientRadius = this.ambientRadius;
            light.dirty = true;
        }
        // A radius change bumps the light's version, while an intensity-only change just marks it
        // dirty.
        final boolean radiusChanged = light.diffuseRadius != this.diffuseRadius;
        if (light.diffuseIntensity != this.diffuseIntensity || radiusChanged) {
            light.diffuseIntensity = this.diffuseIntensity;
            light.diffuseRadius = this.diffuseRadius;
            light.markDirty(radiusChanged);
        }
        if (light.specularIntensity != this.specularIntensity || light.specularShininess != this.specularShininess) {
            light.specularIntensity = this.specularIntensity;
            light.specularShininess = this.specularShininess;
            light.dirty = true;
        }
        if (light.flicker != this.flicker) {
            light.flicker = this.flicker;
            light.dirty = true;
        }
        // Toggling enabled bumps the version.
        if (light.enabled != this.enabled) {
            light.enabled = this.enabled;
            light.markDirty(true);
        }
        if (light.fastFade != this.fastFade) {
            light.fastFade = this.fastFade;
            light.dirty = true;
        }
    }

    public final int getBoneGroup() {
        return this.boneGroup;
    }

    public final int getBoneIndex() {
        return this.boneIndex;
    }

    public final void setColor(final int argb) {
        this.color = argb;
    }

    public final int resolveColor(final int fallback) {
        return this.color >= 0 ? this.color : fallback;
    }

    public final LightProfile copyForVertex(final int i) {
        // A vertex of 10 with i 3 gives 13; negative vertices such as -1 or -2 are copied
        // unchanged.
        final LightProfile out = new LightProfile(this.directVertex >= 0 ? this.directVertex + i : this.directVertex);
        out.boneGroup = this.boneGroup;
        out.boneIndex = this.boneIndex;
        out.color = this.color;
        out.invertColor = this.invertColor;
        out.scaleColorAlpha = this.scaleColorAlpha;
        out.enabled = this.enabled;
        out.fastFade = this.fastFade;
        out.ambientIntensity = this.ambientIntensity;
        out.ambientRadius = this.ambientRadius;
        out.diffuseIntensity = this.diffuseIntensity;
        out.diffuseRadius = this.diffuseRadius;
        out.specularIntensity = this.specularIntensity;
        out.specularShininess = this.specularShininess;
        out.flicker = this.flicker;
        out.offsetX = this.offsetX;
        out.offsetY = this.offsetY;
        out.offsetZ = this.offsetZ;
        out.minQuality = this.minQuality;
        return out;
    }

    public final float getDiffuseRadius() {
        return this.diffuseRadius;
    }

    public final int getDirectVertex() {
        return this.directVertex;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final void setFastFade(final boolean fastFade) {
        this.fastFade = fastFade;
        // Also resets minQuality to 2, overwriting any earlier setMinQuality.
        this.minQuality = 2;
    }

    public final void setFlicker(final float flicker) {
        this.flicker = flicker;
    }

    public final boolean hasBone() {
        return this.boneGroup >= 0;
    }

    public final void invertColor() {
        this.invertColor = true;
    }

    public final int getMinQuality() {
        return this.minQuality;
    }

    public final void setMinQuality(final int minQuality) {
        this.minQuality = minQuality;
    }

    public final void setOffset(final float offsetX, final float offsetY, final float offsetZ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    public final float getOffsetX() {
        return this.offsetX;
    }

    public final float getOffsetY() {
        return this.offsetY;
    }

    public final float getOffsetZ() {
        return this.offsetZ;
    }

    public final void setDiffuse(final float diffuseIntensity, final float d) {
        // Without fast fade, a radius under 7 gets a 25% larger diffuse radius. Example: (1.5,
        // 4.0) gives ambient 0.9, ambient radius 0.8, diffuse radius 5.0, specular 1.5 and
        // shininess 6.4.
        final boolean fast = d < 7.0f && !this.fastFade;
        this.ambientIntensity = diffuseIntensity * 0.6f;
        this.ambientRadius = d * 0.2f;
        // The lower bound is checked first, so a d below 0.1 still yields 0.1.
        if (this.ambientRadius < 0.1f) {
            this.ambientRadius = 0.1f;
        } else if (this.ambientRadius > d) {
            this.ambientRadius = d;
        }
        this.diffuseIntensity = diffuseIntensity;
        this.diffuseRadius = d * (fast ? 1.25f : 1.0f);
        this.specularIntensity = diffuseIntensity;
        // Shininess falls as the radius grows; a radius of 0 would give Infinity, which
        // parseLightMap never passes since it rejects 0.
        this.specularShininess = 32.0f / this.diffuseRadius;
    }

    public final void setScaleColorAlpha(final boolean scaleColorAlpha) {
        this.scaleColorAlpha = scaleColorAlpha;
    }

    public final boolean isScaleColorAlpha() {
        return this.scaleColorAlpha;
    }

    public final void setSpecular(final float specularIntensity, final float specularShininess) {
        this.specularIntensity = specularIntensity;
        this.specularShininess = specularShininess;
    }

    public final void setBoneGroup(final int boneGroup) {
        this.boneGroup = boneGroup;
        // Unlike setBone, this resets the bone index to 0.
        this.boneIndex = 0;
    }
}
