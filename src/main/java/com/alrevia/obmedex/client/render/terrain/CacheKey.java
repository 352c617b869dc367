/*
 * The texture state a baked presence mesh is built against: the texture ids its faces use
 * (signatureA), the atlas layer each of them held (signatureB), the detail flag the faces were
 * picked with (flagged), the atlas generation (hash) and revision, and whether the atlas stayed
 * unchanged while the layers were read (complete). TerrainRenderer.isCacheValid tells whether a
 * key still holds.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class CacheKey {
    public final int[] signatureA;
    public final int[] signatureB;
    public final int revision;
    public final long hash;
    public final boolean flagged;
    public final boolean complete;

    public CacheKey(int[] signatureA, int[] signatureB, int revision, long hash, boolean flagged, boolean complete) {
        this.signatureA = signatureA;
        this.signatureB = signatureB;
        this.revision = revision;
        this.hash = hash;
        this.flagged = flagged;
        this.complete = complete;
    }
}
