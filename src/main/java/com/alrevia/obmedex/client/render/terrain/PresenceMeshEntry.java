/*
 * Records a built chunk mesh with the cache key's hash, flag and signatures, its level of detail
 * and its vertex and triangle counts, plus a last-use time and a dirty flag.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;

import java.util.Arrays;

public final class PresenceMeshEntry {
    public IndexedMeshRenderer renderer;
    public float[] vertices;
    public final boolean flagged;
    public final long keyHash;
    public final int[] signatureA;
    public final int[] signatureB;
    public final int lodIndex;
    public final int vertexCount;
    public final int triangleCount;
    public long lastUsed;
    public boolean dirty;

    public PresenceMeshEntry(IndexedMeshRenderer renderer, long lastUsed, int lodIndex, ModelData meshData, CacheKey key) {
        this.renderer = renderer;
        this.flagged = key.flagged;
        this.keyHash = key.hash;
        this.lastUsed = lastUsed;
        this.lodIndex = lodIndex;
        this.vertexCount = meshData.vertexCount;
        this.triangleCount = meshData.triangleCount;
        // Signature arrays are copied, so later changes to the key's arrays leave this record
        // unchanged.
        this.signatureA = Arrays.copyOf(key.signatureA, key.signatureA.length);
        this.signatureB = Arrays.copyOf(key.signatureB, key.signatureB.length);
    }

    /**
     * Compares only the lod index and the vertex and triangle counts; null mesh data never
     * matches, and the key hash and signatures are not checked here.
     */
    public final boolean matches(int lodIndex, ModelData meshData) {
        return meshData != null
                && this.lodIndex == lodIndex
                && this.vertexCount == meshData.vertexCount
                && this.triangleCount == meshData.triangleCount;
    }
}
