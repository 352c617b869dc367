/*
 * One GPU pool of baked animation frames: two textures of width texels (one per vertex, so width is
 * maxVertices) by rowCount rows, one row per baked frame. The primary texture holds half-float
 * positions with inverted alpha (RGBA16F), the secondary one byte normals (RGBA8), so a texel of
 * the pair costs 12 bytes. Rows are handed out by key through rowsByKey and freeRows under the
 * pool's monitor; the textures are created on the first upload.
 */
package app.mesh;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import java.nio.Buffer;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;

public final class BakeParams {
    /**
     * TerrainAtlas texture counter kind of the pool textures.
     */
    public static final int TEXTURE_KIND = 6;

    public final int maxVertices;
    public final int width;
    public final int rowCount;
    /**
     * Row of each baked key, in the order the rows were taken; the first entry is the one a full
     * pool gives up.
     */
    public final LinkedHashMap rowsByKey = new LinkedHashMap();
    public final ArrayDeque freeRows = new ArrayDeque();
    public boolean allocated;
    public int primaryTexture;
    public int secondaryTexture;

    public BakeParams(int maxVertices, int rowCount) {
        this.maxVertices = maxVertices;
        this.width = maxVertices;
        this.rowCount = rowCount;
        clear();
    }

    /**
     * Writes length half-float RGBA texels into row; false when the textures cannot be made.
     */
    public boolean uploadPrimary(int row, Buffer data, int length) {
        if (!allocate()) {
            return false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, primaryTexture);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, row, length, 1, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT, data);
        return true;
    }

    public void uploadSecondary(int row, Buffer data, int length) {
        if (!allocate()) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondaryTexture);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, row, length, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
    }

    /**
     * Ends a run of uploads by unbinding the texture they left on the active unit.
     */
    public static void finishUpload() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public synchronized void releaseRow(String key) {
        Integer row = (Integer) rowsByKey.remove(key);
        if (row != null) {
            freeRows.add(row);
        }
    }

    /**
     * Frees every row; the textures stay.
     */
    public synchronized void clear() {
        rowsByKey.clear();
        freeRows.clear();
        for (int row = 0; row < rowCount; row++) {
            freeRows.add(Integer.valueOf(row));
        }
    }

    /**
     * Deletes the textures and frees every row.
     */
    public synchronized void release() {
        TerrainAtlas.deleteTexture(TEXTURE_KIND, primaryTexture);
        TerrainAtlas.deleteTexture(TEXTURE_KIND, secondaryTexture);
        primaryTexture = 0;
        secondaryTexture = 0;
        allocated = false;
        clear();
    }

    public boolean allocate() {
        if (allocated) {
            return true;
        }
        primaryTexture = createTexture(GLES30.GL_RGBA16F, GLES30.GL_HALF_FLOAT);
        secondaryTexture = createTexture(GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
        if (primaryTexture == 0 || secondaryTexture == 0) {
            TerrainAtlas.deleteTexture(TEXTURE_KIND, primaryTexture);
            TerrainAtlas.deleteTexture(TEXTURE_KIND, secondaryTexture);
            primaryTexture = 0;
            secondaryTexture = 0;
            return false;
        }
        allocated = true;
        return true;
    }

    /**
     * Nearest sampling without mipmaps, since the shader reads texels by vertex and row.
     */
    public int createTexture(int internalFormat, int type) {
        int id = TerrainAtlas.createTexture(TEXTURE_KIND);
        if (id == 0) {
            return 0;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, rowCount, 0, GLES20.GL_RGBA, type, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return id;
    }
}
