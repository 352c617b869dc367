/*
 * A light attached to a model (spot animations, marker effects, lights from the light map). Its
 * position is a face of the model (defaultId >= 0), the model's origin (-1) or the top of the
 * model (-2), or, for an indexed attachment, the face at a row and column of the model's face
 * group table; offsets are added to it. Each frame the model asks LightGrid for a LightSource at
 * that position and lets the attachment set its colour and strength (applyTo) and follow the
 * model's yaw (updateTransform).
 */
package app.lighting;

import app.vertex.LightSource;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModelAttachment {
    private static final int FLAG_ALPHA = 1;
    private static final int FLAG_TRANSFORM = 2;
    private static final int FLAG_LOCAL = 4;
    private static final int FLAG_DARK = 8;

    private int defaultId;
    private int row = -1;
    private int column = -1;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int minQuality;
    private boolean alpha;
    private boolean transform;
    private boolean enabled = true;
    private boolean attached;
    private boolean local;
    private boolean dark;
    /** -1 takes the colour of the face the light sits on. */
    private int colour = -1;
    private int mode;
    private float zMag = 1.0F;
    private float direction;
    private float magnitude = 1.0F;
    private int attenuation = -1;
    private int attenuationFalloff;
    private float flickerAmount;
    private float flickerSpeed;
    private float pulseAmount;
    private float pulseSpeed;
    private float scale = 1.0F;

    /** A light at the model's origin. */
    public ModelAttachment() {
        this(-1);
    }

    public ModelAttachment(int defaultId) {
        this.defaultId = defaultId;
    }

    /**
     * Decodes the light map: an unsigned-short count of entries, each an unsigned-short id and
     * an unsigned-byte count of lights; each light is an int face id, signed-short row, column
     * and x, y, z offsets, an unsigned-byte minimum quality, a flag byte (1 alpha, 2 follows the
     * root transform, 4 local, 8 dark), an int colour (-1 for the face colour), direction and
     * magnitude floats and a signed-byte attenuation (-1 for none). The first byte is the format
     * version and must be the one asked for. Missing data gives an empty map; keys are Integer
     * ids and values lists of attachments.
     */
    public static Map decodeLightMap(int version, byte[] data) {
        if (data == null || data.length == 0)
            return Collections.emptyMap();
        try {
            ByteBuffer in = ByteBuffer.wrap(data);
            int found = in.get() & 0xff;
            if (found != version)
                throw new IllegalArgumentException("light map version " + found + ", expected " + version);
            int entries = in.getShort() & 0xffff;
            Map map = new HashMap(entries * 2);
            for (int e = 0; e < entries; e++) {
                int id = in.getShort() & 0xffff;
                int count = in.get() & 0xff;
                List lights = new ArrayList(count);
                for (int i = 0; i < count; i++) {
                    ModelAttachment light = new ModelAttachment(in.getInt());
                    light.row = in.getShort();
                    light.column = in.getShort();
                    light.offsetX = in.getShort();
                    light.offsetY = in.getShort();
                    light.offsetZ = in.getShort();
                    light.minQuality = in.get() & 0xff;
                    int flags = in.get();
                    light.alpha = (flags & FLAG_ALPHA) != 0;
                    light.transform = (flags & FLAG_TRANSFORM) != 0;
                    light.local = (flags & FLAG_LOCAL) != 0;
                    light.dark = (flags & FLAG_DARK) != 0;
                    light.colour = in.getInt();
                    light.direction = in.getFloat();
                    light.magnitude = in.getFloat();
                    light.attenuation = in.get();
                    lights.add(light);
                }
                map.put(id, lights);
            }
            if (in.hasRemaining())
                throw new IllegalArgumentException("trailing light map bytes");
            return map;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("truncated light map");
        }
    }

    /** A copy whose face id is moved by base, for a model merged after base faces. */
    public ModelAttachment withFaceOffset(int base) {
        ModelAttachment copy = copy();
        if (copy.defaultId >= 0)
            copy.defaultId += base;
        return copy;
    }

    private ModelAttachment copy() {
        ModelAttachment copy = new ModelAttachment(defaultId);
        copy.row = row;
        copy.column = column;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;
        copy.offsetZ = offsetZ;
        copy.minQuality = minQuality;
        copy.alpha = alpha;
        copy.transform = transform;
        copy.enabled = enabled;
        copy.attached = attached;
        copy.local = local;
        copy.dark = dark;
        copy.colour = colour;
        copy.mode = mode;
        copy.zMag = zMag;
        copy.direction = direction;
        copy.magnitude = magnitude;
        copy.attenuation = attenuation;
        copy.attenuationFalloff = attenuationFalloff;
        copy.flickerAmount = flickerAmount;
        copy.flickerSpeed = flickerSpeed;
        copy.pulseAmount = pulseAmount;
        copy.pulseSpeed = pulseSpeed;
        copy.scale = scale;
        return copy;
    }

    /** The colour to light with: the attachment's own, or faceColour when it has none. */
    public int getLightFor(int faceColour) {
        return colour == -1 ? faceColour & 0xffffff : colour;
    }

    /**
     * Sets the light's colour and strength. A non-negative alpha (0..255) scales the strength; a
     * dark attachment subtracts light. The pulse and flicker amounts reach the shader through
     * the light's flicker value.
     */
    public void applyTo(LightSource light, int faceColour, int alpha) {
        if (light == null)
            return;
        int rgb = getLightFor(faceColour);
        int transparency = alpha < 0 ? 0 : 255 - Math.min(alpha, 255);
        light.setColor(transparency << 24 | rgb & 0xffffff, dark);
        light.enabled = enabled;
        light.fastFade = local;
        light.brightness = scale;
        light.ambientIntensity = direction;
        light.diffuseIntensity = magnitude;
        light.diffuseRadius = attenuation < 0 ? magnitude * 4.0F : attenuation + attenuationFalloff * 0.01F;
        light.specularIntensity = zMag;
        light.flicker = flickerAmount + pulseAmount;
        light.markDirty(false);
    }

    /**
     * An attached light keeps its height above the model (origin x, y, z, already turned by the
     * yaw whose sine and cosine are given) scaled by zMag; local lights stay where the model put
     * them.
     */
    public void updateTransform(LightSource light, int x, int y, int z, int sin, int cos) {
        if (light == null || !attached || local)
            return;
        float height = (light.y - y) * (mode == 3 ? 1.0F + zMag : 1.0F);
        light.moveTo(light.x, y + height, light.z);
    }

    public int getDefaultId() {
        return defaultId;
    }

    public boolean isIndexed() {
        return row >= 0 && column >= 0;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getOffsetZ() {
        return offsetZ;
    }

    public int getMinQuality() {
        return minQuality;
    }

    public boolean usesAlpha() {
        return alpha;
    }

    public boolean usesTransform() {
        return transform;
    }

    public void markDark() {
        dark = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setColor(int colour) {
        this.colour = colour;
    }

    public void setZMag(float zMag) {
        this.zMag = zMag;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float direction, float magnitude) {
        this.direction = direction;
        this.magnitude = magnitude;
    }

    public void setAttenuation(int attenuation, int falloff) {
        this.attenuation = attenuation;
        this.attenuationFalloff = falloff;
    }

    public void setFlicker(float amount, float speed) {
        this.flickerAmount = amount;
        this.flickerSpeed = speed;
    }

    public void setPulse(float amount, float speed) {
        this.pulseAmount = amount;
        this.pulseSpeed = speed;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
