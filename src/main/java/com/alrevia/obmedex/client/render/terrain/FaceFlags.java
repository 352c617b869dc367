/*
 * The texture-property lookup the terrain shader samples on unit 9 (TexturePropertySampler, 2048
 * texels wide, one per texture id), and the per-texture face properties the model code asks for.
 * create makes a lookup texture for an atlas, writeEntry records which atlas layer holds a texture
 * id, bind and bindDefaultTexture put the atlas's lookup or an empty one on unit 9, release
 * forgets a lookup its atlas deletes, and reset deletes the empty one. Opacity and translucency
 * come from the decoded texture (definitions.TextureDefinition: opaque, hasAlpha); an id that is
 * not decoded, or whose pixels TextureRaster has taken, reads as opaque and not translucent. Texture
 * files carry no other property bits, so every id is otherwise a plain texture at unit UV scale
 * that keeps its own id.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import definitions.TextureDefinition;

import java.nio.ByteBuffer;

public final class FaceFlags {
    /** Texels in a lookup texture, one per texture id. */
    public static final int DIMENSION = 2048;
    public static final int SAMPLER_UNIT = 9;
    /** Lookup texture bound last, 0 when none; the shader enables property sampling only when it is set. */
    public static int texture;
    /** Empty lookup bound when no atlas is in use. */
    public static int defaultTexture;
    public static final ByteBuffer texel = BufferUtils.newByteBuffer(4);

    private FaceFlags() {
    }

    /**
     * Creates an all-zero lookup texture (no texture id resident) and returns its id; it is
     * counted by TerrainAtlas like every texture, and its owner deletes it there.
     */
    public static int create(GL20 gl) {
        int id = TerrainAtlas.createTexture(0);
        if (id == 0) {
            return 0;
        }
        gl.glActiveTexture(GL20.GL_TEXTURE0 + SAMPLER_UNIT);
        gl.glBindTexture(GL20.GL_TEXTURE_2D, id);
        gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, DIMENSION, 1, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE,
                BufferUtils.newByteBuffer(DIMENSION * 4));
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
        gl.glActiveTexture(GL20.GL_TEXTURE0);
        return id;
    }

    /** Records that texture id key is resident in atlas layer layer (low byte, high byte, flag 255). */
    public static void writeEntry(GL20 gl, int lookup, int layer, int key) {
        if (lookup == 0 || key < 0 || key >= DIMENSION) {
            return;
        }
        texel.clear();
        texel.put((byte) layer).put((byte) (layer >> 8)).put((byte) 0).put((byte) 255).flip();
        gl.glActiveTexture(GL20.GL_TEXTURE0 + SAMPLER_UNIT);
        gl.glBindTexture(GL20.GL_TEXTURE_2D, lookup);
        gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, key, 0, 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, texel);
        gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    public static void bind(GL20 gl, int lookup) {
        gl.glActiveTexture(GL20.GL_TEXTURE0 + SAMPLER_UNIT);
        gl.glBindTexture(GL20.GL_TEXTURE_2D, lookup);
        gl.glActiveTexture(GL20.GL_TEXTURE0);
        texture = lookup;
    }

    /** Binds the empty lookup, creating it on first use. */
    public static void bindDefaultTexture(GL20 gl) {
        if (gl == null) {
            return;
        }
        if (defaultTexture == 0) {
            defaultTexture = create(gl);
        }
        bind(gl, defaultTexture);
    }

    /** Forgets a lookup that its owner deletes. */
    public static void release(int lookup) {
        if (texture == lookup) {
            texture = 0;
        }
        if (defaultTexture == lookup) {
            defaultTexture = 0;
        }
    }

    /**
     * The GL context is lost or shut down: the empty lookup is deleted through TerrainAtlas (no GL
     * call while a lost context is torn down) and both ids are dropped.
     */
    public static void reset() {
        TerrainAtlas.deleteTexture(0, defaultTexture);
        texture = 0;
        defaultTexture = 0;
    }

    public static boolean isOpaque(int textureId) {
        TextureDefinition texture = decoded(textureId);
        return texture == null || texture.opaque;
    }

    public static boolean isTranslucent(int textureId) {
        TextureDefinition texture = decoded(textureId);
        return texture != null && texture.hasAlpha;
    }

    /** The decoded texture of the id, null when there is none. */
    private static TextureDefinition decoded(int textureId) {
        TextureDefinition[] all = TextureDefinition.all;
        TextureDefinition texture = textureId >= 0 && textureId < all.length ? all[textureId] : null;
        return texture != null && texture.loaded ? texture : null;
    }

    public static boolean isSmooth(int textureId) {
        return false;
    }

    public static boolean isOverlay(int textureId) {
        return false;
    }

    public static boolean isBlocked(int textureId) {
        return false;
    }

    public static boolean isSuppressed(int textureId) {
        return false;
    }

    public static float uvScale(int textureId) {
        return 1.0F;
    }

    /** UV scale of a water patch of the given size: its uvs already count tiles, so one repeat per tile at any size. */
    public static float scaleFor(int size) {
        return 1.0F;
    }

    public static int remap(int textureId, int modelId) {
        return textureId;
    }
}
