/*
 * The input of one area build: a fixed copy of an AreaSnapshot's key, origin, aggregates and
 * cells, the material layers uploaded for it, and the render settings it was taken under. The
 * build runs on a worker from this copy alone; serializeGeometry encodes it, header first.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class BuildSnapshot {
    public final long key;
    public final long signature;
    public final int originX;
    public final int originY;
    /** The origin in fine units, 128 a tile. */
    public final int pixelX;
    public final int pixelY;
    public final int plane;
    public final int parentPlane;
    public final int lod;
    public final boolean highDetail;
    /** The snapshot's aggregates over its cells, in the order serializeGeometry writes them. */
    public final boolean lit;
    public final int lightLevel;
    public final float lightIntensity;
    public final boolean shadowed;
    public final float fogDistance;
    public final int fogColor;
    public final float brightness;
    public final AreaCell[] sources;
    /** The material layer ids uploaded before submission; null when no build follows. */
    public final int[] layers;
    public final MeshSlot readiness;
    /** A live mesh of the area that still matched the snapshot, offered for geometry reuse. */
    public StaticAreaMesh reuse;

    public BuildSnapshot(AreaSnapshot snap, int[] layers) {
        key = snap.key;
        signature = snap.signature;
        originX = snap.originX;
        originY = snap.originY;
        pixelX = snap.pixelX;
        pixelY = snap.pixelY;
        plane = snap.plane;
        parentPlane = snap.parentPlane;
        lod = snap.lod;
        highDetail = snap.highDetail;
        lit = snap.wrapped;
        lightLevel = snap.flagSum;
        lightIntensity = snap.radius;
        shadowed = snap.visible;
        fogDistance = snap.maxScaleX;
        fogColor = snap.scaleFlags;
        brightness = snap.maxScaleZ;
        sources = snap.sources == null ? new AreaCell[0] : (AreaCell[]) snap.sources.toArray(new AreaCell[0]);
        this.layers = layers;
        // Captured here, on the thread that took the snapshot, before the build leaves it.
        readiness = snap.gate != null ? snap.gate : new MeshSlot();
    }
}
