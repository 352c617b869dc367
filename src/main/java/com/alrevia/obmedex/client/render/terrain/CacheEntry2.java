/*
 * ListEntry's cached flat mesh of one interface model, with what it was built against: whether
 * the wall atlas was used, the atlas revision and the night-overlay flag. A mismatch in any of the
 * three makes ListEntry rebuild the mesh.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class CacheEntry2 {
    public final IndexedMeshRenderer mesh;
    public final boolean usesAtlas;
    public final int revision;
    public final boolean nightOverlay;

    public CacheEntry2(IndexedMeshRenderer mesh, boolean usesAtlas, int revision, boolean nightOverlay) {
        this.mesh = mesh;
        this.usesAtlas = usesAtlas;
        this.revision = revision;
        this.nightOverlay = nightOverlay;
    }
}
