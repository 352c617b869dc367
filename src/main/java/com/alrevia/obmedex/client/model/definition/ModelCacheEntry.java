/*
 * Holds one cached model, or its raw bytes and stored counts before the model is built. It also
 * keeps placement, scale and lighting values, a retained flag, and creation and access timestamps.
 * getModel and getModelCopy refresh the access time, and getSize estimates bytes from vertex and
 * face counts. setModel and clearRawData drop the raw data once it is no longer needed.
 */
package com.alrevia.obmedex.client.model.definition;

import app.journal.ModelData;

public final class ModelCacheEntry {

    public int cacheId;
    public ModelData model;
    public int vertexCount;
    public int faceCount;
    public int[] colors;
    public int xOffset;
    public int yOffset;
    public int zOffset;
    public int xScale;
    public int yScale;
    public int zScale;
    public int ambientLight;
    public int contrast;
    public int lightX;
    public int lightY;
    public int lightZ;
    public int lightStrength;
    public int lightSpecular;
    public boolean pendingLoad;
    public boolean retained;
    public byte[] rawModelData;
    public long lastAccessTime;
    public float[][] textureCoords;
    public long creationTime;

    public ModelCacheEntry() {
        cacheId = -1;
        model = null;
        pendingLoad = false;
        retained = true;
        lastAccessTime = 0L;
        creationTime = 0L;
        textureCoords = null;
        // Both timestamps start at the same current time, replacing the zeros set just above.
        creationTime = lastAccessTime = System.currentTimeMillis();
    }

    public long getCreationTime() {
        return creationTime;
    }

    public boolean isRetained() {
        return retained;
    }

    public void release() {
        retained = false;
    }

    // Rough memory estimate of this entry in bytes
    public long getSize() {
        // A loaded model's own counts win over the stored ones, which only serve before the model
        // is built.
        int vertices = (model == null)
                ? vertexCount
                : model.vertexCount;

        int faces = (model == null)
                ? faceCount
                : model.triangleCount;

        // A fixed 1024 plus 128 per vertex and 192 per face, with negatives counted as zero; for
        // example, 100 vertices and 50 faces without raw bytes give 1024 + 12800 + 9600 = 23424.
        long size = 1024;
        size += Math.max(0, vertices) * 128L;
        size += Math.max(0, faces) * 192L;

        if (rawModelData != null) {
            size += rawModelData.length;
        }

        return size;
    }

    public ModelData getModelCopy() {
        // Returns null without touching the access time when nothing is loaded; otherwise it
        // returns a new one-part ModelData built over the cached model rather than the cached
        // object itself.
        if (model == null) {
            return null;
        }
        lastAccessTime = System.currentTimeMillis();

        return new ModelData(1, new ModelData[]{model}, true);
    }

    public ModelData getModel() {
        lastAccessTime = System.currentTimeMillis();
        return model;
    }

    public boolean hasModel() {
        return model != null;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Setting a model discards the raw bytes, so getSize stops counting them.
     */
    public void setModel(ModelData model) {
        this.model = model;
        rawModelData = null;
    }

    /**
     * Leaves the model itself in place.
     */
    public void clearRawData() {
        rawModelData = null;
        textureCoords = null;
    }

}
