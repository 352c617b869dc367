/*
 * Tracks dynamic lights by uid and decides each frame which ones may shine. It fades each light
 * toward that state and packs every light into a 1024×1 RGBA16F texture on texture unit 19.
 * updateLight creates or refreshes a light for the frame it was seen in. cullAndUpdate runs at
 * most once per frame number: it sorts lights by weighted distance, spends the budget from
 * getMaxLights on the nearest, drops lights unseen for over 300 frames, then calls
 * uploadTextureData. Slot 0 holds the ambient light and slots 1 to 255 hold the others, 16 half
 * floats each. Most public methods are synchronized on the instance.
 */
package app.lighting;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.Gdx;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.vertex.LightDistanceComparator;
import app.vertex.LightSource;
import app.render2.Camera;
import scene.ActivityResultArgs;

// Keeps the light sources, fades them in or out within a budget and uploads their parameters to a half-float texture
public final class LightGrid {
    /**
     * Values getMaxLights returns, picked by lightMaxCount - 1 clamped to 0..3.
     */
    public static final int[] ROW_OFFSETS = {0, 16, 32, 64};
    public static final LightGrid INSTANCE = new LightGrid();
    /**
     * Frame number of the last cullAndUpdate pass; Integer.MIN_VALUE matches no real frame, so the
     * first pass and the first one after reset always run.
     */
    public int lastUpdateFrame;
    public final LightSource ambientLight;
    /**
     * Maps uid to the same LightSource objects held in lights, for lookups in updateLight.
     */
    public final HashMap lightsById;
    /**
     * Kept in weighted-distance order after each sort; cullAndUpdate spends the budget in this
     * order.
     */
    public final ArrayList lights;
    /**
     * Scratch list reused each pass so removals happen only after the loop over lights ends.
     */
    public final ArrayList expired;
    /**
     * Forces the next uploadTextureData to send the texture even when no light is dirty.
     */
    public boolean dirty;
    /**
     * Holds x of the point used for the last sort, while lastY holds its z; NaN until the first
     * sort.
     */
    public float lastX;
    public float lastY;
    public boolean needsSort;
    public Camera renderer;
    public int lightMaxCount;
    public int nextSlot;
    /**
     * 0 means no texture exists yet; ensureTexture creates one on demand.
     */
    public int textureId;
    /**
     * 4096 half floats, 16 per slot for 256 slots, matching 1024 RGBA texels.
     */
    public ShortBuffer pixelBuffer;
    /** Bumped whenever a light is added, moved or dropped, so cached per-tile light sets can tell they are stale. */
    public long gridChanges;

    public LightGrid() {
        this.lightMaxCount = 0;
        this.lightsById = new HashMap();
        this.lights = new ArrayList();
        this.expired = new ArrayList();
        this.lastUpdateFrame = Integer.MIN_VALUE;
        // Uid 0 gives the ambient light brightness 1 from the start, and slot 0 puts it at the
        // start of the texture.
        this.ambientLight = new LightSource(0L, 0);
        this.dirty = true;
        this.lastX = Float.NaN;
        this.lastY = Float.NaN;
        this.needsSort = true;
        float[] color = this.ambientLight.color;
        // Ambient color: warm white
        color[0] = 1.0F;
        color[1] = 0.9098039F;
        color[2] = 0.627451F;
        color[3] = 1.0F;
        this.ambientLight.dirty = true;
        // Ambient light config
        if (this.ambientLight.ambientIntensity != 0.1F || this.ambientLight.ambientRadius != 262144.0F) {
            this.ambientLight.ambientIntensity = 0.1F;
            this.ambientLight.ambientRadius = 262144.0F;
            this.ambientLight.dirty = true;
        }
        boolean dirtyFlag = this.ambientLight.diffuseRadius != 262144.0F;
        if (this.ambientLight.diffuseIntensity != 0.0F || dirtyFlag) {
            this.ambientLight.diffuseIntensity = 0.0F;
            this.ambientLight.diffuseRadius = 262144.0F;
            this.ambientLight.markDirty(dirtyFlag);
        }
        if (this.ambientLight.specularIntensity != 0.1F || this.ambientLight.specularShininess != 4.0F) {
            this.ambientLight.specularIntensity = 0.1F;
            this.ambientLight.specularShininess = 4.0F;
            this.ambientLight.dirty = true;
        }
        if (this.ambientLight.flicker != 0.0F) {
            this.ambientLight.flicker = 0.0F;
            this.ambientLight.dirty = true;
        }
    }

    public final synchronized int getMaxLights() {
        // Caps the index at 3. Example: lightMaxCount 3 gives index 2 and returns 32; 0 or less
        // returns 0; 5 or more returns 64.
        int max = Math.min(3, 16);
        int index = this.lightMaxCount - 1;
        if (index < 0) {
            index = 0;
        } else if (index > max) {
            index = max;
        }
        return ROW_OFFSETS[index];
    }

    /**
     * Finds the light by uid or creates it; the slot nextSlot % 255 + 1 cycles through 1..255 and
     * leaves 0 for the ambient light, so nextSlot 255 gives slot 1.
     */
    public final synchronized LightSource updateLight(long uid, float x, float y, float z, int group, int color, int currentFrame) {
        LightSource light = (LightSource) this.lightsById.get(uid);
        if (light == null) {
            int slot = this.nextSlot;
            int texSlot = slot % 255 + 1;
            this.nextSlot = slot + 1;
            light = new LightSource(uid, texSlot);
            this.lightsById.put(uid, light);
            this.lights.add(light);
            this.needsSort = true;
            this.gridChanges++;
        }
        int version = light.version;
        // The height is lowered by 8 before storing; moveTo ignores small moves, so the version,
        // and with it gridChanges, changes only on a real move.
        light.moveTo(x, y - 8.0F, z);
        if (light.version != version) {
            this.gridChanges++;
        }
        // ARGB alpha applied
        if (color != 0) {
            // A color of 0 skips this and keeps the light's current color.
            light.setColor(color, false);
        }
        // A group change bumps the version, since group feeds both the sort weighting and the
        // enable test in cullAndUpdate.
        if (light.group != group) {
            light.group = group;
            light.markDirty(true);
        }
        // cullAndUpdate measures a light's age from this stamp.
        light.lastUsedFrame = currentFrame;
        return light;
    }

    /**
     * Drops the light texture through TerrainAtlas.deleteTexture (which issues no GL call while a
     * lost context is torn down); the next bind creates and fills a new one.
     */
    public final synchronized void reset() {
        if (this.textureId != 0) {
            TerrainAtlas.deleteTexture(0, this.textureId);
            this.textureId = 0;
        }
        this.dirty = true;
        // Lets cullAndUpdate run again in the same frame number and refill the new texture.
        this.lastUpdateFrame = Integer.MIN_VALUE;
    }

    public final synchronized void bindTexture() {
        if (!ensureTexture()) {
            return;
        }
        // Unit 19 holds the light texture; switching back to unit 0 keeps later binds elsewhere
        // landing on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE19);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    public final synchronized int getLightCount() {
        return this.lights.size();
    }

    public final synchronized int getLightMaxCount() {
        return this.lightMaxCount;
    }

    /**
     * The list is built under the lock so callers can iterate it freely, but its elements are the
     * live LightSource objects.
     */
    public final synchronized ArrayList getAll() {
        ArrayList copy = new ArrayList(this.lights.size());
        for (int i = 0; i < this.lights.size(); i++) {
            LightSource light = (LightSource) this.lights.get(i);
            copy.add(light);
        }
        return copy;
    }

    public final synchronized void cullAndUpdate(float px, float py, float pz, int group, float lerpFactor, int currentFrame, ActivityResultArgs renderParams, boolean quality) {
        // A second call with the same frame number does nothing.
        if (this.lastUpdateFrame == currentFrame) {
            return;
        }
        this.lastUpdateFrame = currentFrame;
        // Re-sort when flagged or after moving more than 8 units since the last sort
        if (this.needsSort || Float.isNaN(this.lastX) || (px - this.lastX) * (px - this.lastX) + (pz - this.lastY) * (pz - this.lastY) > 64.0F) {
            this.lastX = px;
            this.lastY = pz;
            Collections.sort(this.lights, new LightDistanceComparator(px, py, pz, group));
            this.needsSort = false;
        }
        int allowed = getMaxLights();
        int total = 0;
        for (int i = 0; i < this.lights.size(); i++) {
            LightSource light = (LightSource) this.lights.get(i);
            // Keeps uid-0 lights, every light while frame numbers are not positive, and lights
            // seen within 300 frames; all others are queued for removal.
            if (light.uid == 0L || currentFrame <= 0 || light.lastUsedFrame <= 0 || currentFrame - light.lastUsedFrame <= 300) {
                boolean isEnabled = group < 0 || light.group < 0 || light.group == group;
                // Window in frames: a same-group light without fast fade gets 200 with quality and
                // 20 without; fast fade or another group gets 2.
                int expireWindow = !light.fastFade && isEnabled ? (quality ? 10 : 1) * 20 : 2;
                boolean isWithinRange = light.uid == 0L || currentFrame <= 0 || light.lastUsedFrame <= 0 || currentFrame - light.lastUsedFrame <= expireWindow;
                // total sums the weight of every earlier kept light, rendered or not, so the
                // budget fills in sort order; with allowed 16 and weight 1 each, only the first 16
                // may light up.
                boolean wantToRender = isWithinRange && total < allowed;
                total += Math.max(1, ActivityResultArgs.weightOf(light));
                // Example: lerpFactor 0.1 with fast fade steps by 0.125, reaching 1 from 0 in 8
                // passes; brightness stays clamped to 0..1.
                float t = lerpFactor * (light.fastFade ? 1.25F : 1.0F);
                float target = wantToRender ? 1.0F : 0.0F;
                if (light.brightness < target) {
                    light.brightness = Math.min(1.0F, light.brightness + t);
                    light.markDirty(true);
                } else if (light.brightness > target) {
                    light.brightness = Math.max(0.0F, light.brightness - t);
                    light.markDirty(true);
                }
            } else {
                light.markDirty(true);
                this.expired.add(light);
            }
        }
        if (!this.expired.isEmpty()) {
            // Removing after the loop keeps the indices above stable; ArrayList.remove matches
            // through equals, which compares uid.
            for (int i = 0; i < this.expired.size(); i++) {
                LightSource light = (LightSource) this.expired.get(i);
                this.lightsById.remove(light.uid);
                this.lights.remove(light);
            }
            this.expired.clear();
            this.needsSort = true;
            this.gridChanges++;
        }
        // Runs every pass, even when no brightness changed.
        uploadTextureData(currentFrame);
    }

    /**
     * Not synchronized itself; cullAndUpdate calls it while holding the lock.
     */
    public final void uploadTextureData(int currentFrame) {
        if (!ensureTexture()) {
            return;
        }
        // The ambient flag is read before writeTo clears it, and each light's flag is read before
        // its own writeTo below.
        boolean changed = this.dirty || this.ambientLight.dirty;
        ShortBuffer buf = this.pixelBuffer;
        LightSource amb = this.ambientLight;
        amb.writeTo(buf);
        // Every light is written each time; clean ones reuse their cached matrix.
        for (int i = 0; i < this.lights.size(); i++) {
            LightSource light = (LightSource) this.lights.get(i);
            if (light.dirty) {
                changed = true;
            }
            light.writeTo(buf);
        }
        // The upload is skipped only when nothing changed and the frame number is even, so odd
        // frames upload regardless.
        if (!changed && (currentFrame & 1) == 0) {
            bindTexture();
            return;
        }
        ((Buffer) buf).position(0);
        ((Buffer) buf).limit(4096);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE19);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        // Sends the whole row: position 0 and limit 4096 shorts cover 1024 texels of 4 channels.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 1024, 1, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, buf);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        this.dirty = false;
    }

    public final boolean ensureTexture() {
        // No texture is made while there is no GL context (Gdx.gl null), and callers then skip binding
        // and uploading.
        if (Gdx.gl == null) {
            return false;
        }
        // Allocated once; native byte order is what GL reads the half floats in.
        if (this.pixelBuffer == null) {
            ByteBuffer bytes = ByteBuffer.allocateDirect(8192);
            bytes.order(ByteOrder.nativeOrder());
            this.pixelBuffer = bytes.asShortBuffer();
        }
        if (this.textureId != 0) {
            return true;
        }
        // 0 from createTexture means failure, and callers then skip binding and uploading.
        this.textureId = TerrainAtlas.createTexture(0);
        if (this.textureId == 0) {
            return false;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE19);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, 1024, 1, 0, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, null);
        // Nearest filtering reads each texel exactly, without blending neighbouring light fields.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The new texture holds no data, so the next upload must send it.
        this.dirty = true;
        return true;
    }
}
