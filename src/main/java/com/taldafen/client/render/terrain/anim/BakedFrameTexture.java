/*
 * Manages two GPU textures of width by height texels, where each row holds one keyed entry's
 * per-vertex data: position plus alpha as half floats in one texture, and normals as signed bytes
 * in the other. Row bookkeeping is synchronized and gives each key a row, taking a free row first
 * and otherwise evicting the least recently used key. ensureGlAllocated must run with a current GL
 * context before uploads, since uploads are skipped until then. dispose deletes both textures but
 * keeps row assignments.
 */
package com.taldafen.client.render.terrain.anim;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class BakedFrameTexture {
    private static final int GL_RGBA16F     = 0x881A;
    private static final int GL_RGBA8_SNORM = 0x8F97;
    private static final int GL_HALF_FLOAT  = 0x140B;
    private static final int GL_RGBA        = 0x1908;
    private static final int GL_BYTE        = 0x1400;

    public final int width;
    public final int height;

    /**
     * Stays 0 until ensureGlAllocated generates the texture, and dispose sets it back to 0.
     */
    public int positionAlphaTex = 0;
    public int normalTex        = 0;

    /**
     * Holds the rows bound to no key; every access here happens inside a synchronized method.
     */
    private final Queue<Integer>               freeRows    = new ConcurrentLinkedQueue<>();
    /**
     * Access order is on, so get and put move a key to the end and the first entry iterated is the
     * least recently used; rowFor counts as an access.
     */
    private final LinkedHashMap<String,Integer> keyToRow   = new LinkedHashMap<>(16, 0.75f, true);

    private boolean glAllocated = false;

    public BakedFrameTexture(int width, int height) {
        this.width  = width;
        this.height = height;
        resetRows();
    }

    /**
     * Puts every row from 0 to height-1 back in the free queue and forgets all keys; texture
     * contents are not cleared, so old data stays until rows are written again.
     */
    public synchronized void resetRows() {
        freeRows.clear();
        keyToRow.clear();
        for (int row = 0; row < height; row++) {
            freeRows.add(row);
        }
    }

    public void ensureGlAllocated() {
        if (glAllocated) return;

        GL20 gl   = Gdx.gl;
        GL30 gl30 = Gdx.gl30;

        int[] ids = new int[1];
        gl.glGenTextures(1, IntBuffer.wrap(ids));
        positionAlphaTex = ids[0];
        gl.glBindTexture(GL20.GL_TEXTURE_2D, positionAlphaTex);
        // Passing null data reserves storage without uploading, so texel contents are undefined
        // until rows are written.
        gl30.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL_RGBA16F,
            width, height, 0, GL_RGBA, GL_HALF_FLOAT, null);
        nearestClamp(gl);

        gl.glGenTextures(1, IntBuffer.wrap(ids));
        normalTex = ids[0];
        gl.glBindTexture(GL20.GL_TEXTURE_2D, normalTex);
        gl30.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL_RGBA8_SNORM,
            width, height, 0, GL_RGBA, GL_BYTE, null);
        nearestClamp(gl);

        gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        glAllocated = true;
    }

    private static void nearestClamp(GL20 gl) {
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
    }

    public boolean isGlAllocated() { return glAllocated; }
    /**
     * One texel per vertex, so an entry fits only if its vertex count is at most width; with width
     * 512, 512 fits and 513 does not.
     */
    public boolean fits(int vertexCount) { return vertexCount <= width; }

    public synchronized Integer rowFor(String key) {
        return keyToRow.get(key);
    }

    /**
     * Rows are only moved between the queue and the map, so their total stays height; null is
     * returned only when height is 0.
     */
    public synchronized RowAllocation allocateRow(String key) {
        Integer existing = keyToRow.get(key);
        // This get also marks the key as most recently used.
        if (existing != null) return new RowAllocation(existing, null);

        Integer row = freeRows.poll();
        if (row != null) {
            keyToRow.put(key, row);
            return new RowAllocation(row, null);
        }

        // No free rows left: reuse the least recently accessed one.
        Iterator<Map.Entry<String, Integer>> it = keyToRow.entrySet().iterator();
        if (!it.hasNext()) return null;
        // With all rows taken and keys A, B, C last accessed in that order, A loses its row to the
        // new key and is reported through evictedKey.
        Map.Entry<String, Integer> eldest = it.next();
        String evicted = eldest.getKey();
        row = eldest.getValue();
        it.remove();
        keyToRow.put(key, row);
        return new RowAllocation(row, evicted);
    }

    /**
     * The row argument is not used; the row comes from the map, so freeing an unknown or already
     * freed key does nothing and cannot queue a row twice.
     */
    public synchronized void freeRow(String key, int row) {
        Integer existing = keyToRow.remove(key);
        if (existing != null) freeRows.add(existing);
    }

    public synchronized int usedRows() { return keyToRow.size(); }
    public synchronized int freeRows() { return freeRows.size(); }

    /**
     * Writes one row from column 0, vertices texels wide, four half floats per texel; row must be
     * below height.
     */
    public void uploadPositionAlpha(int row, ShortBuffer halfData, int vertices) {
        if (!glAllocated) return;
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, positionAlphaTex);
        Gdx.gl30.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, row, vertices, 1,
            GL_RGBA, GL_HALF_FLOAT, halfData);
    }

    /**
     * Same layout as the position upload, with four signed bytes per texel.
     */
    public void uploadNormals(int row, ByteBuffer byteData, int vertices) {
        if (!glAllocated) return;
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, normalTex);
        Gdx.gl30.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, row, vertices, 1,
            GL_RGBA, GL_BYTE, byteData);
    }

    public void dispose() {
        if (!glAllocated) return;
        IntBuffer ids = BufferUtils.newIntBuffer(2);
        ((Buffer) ids.put(positionAlphaTex).put(normalTex)).flip();
        Gdx.gl.glDeleteTextures(2, ids);
        glAllocated = false;
        positionAlphaTex = 0;
        normalTex        = 0;
    }

    /**
     * The row to write, plus evictedKey, which is null unless another key lost this row.
     */
    public static final class RowAllocation {
        public final int    row;
        public final String evictedKey;

        RowAllocation(int row, String evictedKey) {
            this.row        = row;
            this.evictedKey = evictedKey;
        }
    }
}
