/*
 * One 16-tile terrain chunk that the chunk manager asks to be built: its packed key, the scene it
 * is cut from, the plane and cell, and its tile bounds in the scene's local space. The scene's id
 * and origin and the write epoch are taken when the request is made, so the manager can tell a
 * request made against an older scene or epoch from a current one.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.render2.Camera;

public final class TerrainChunkRequest {
    public final long key;
    public final Camera state;
    public final long stateId;
    public final int plane;
    public final int tileX;
    public final int tileZ;
    public final int minX;
    public final int maxX;
    public final int minZ;
    public final int maxZ;
    /** The scene's origin when the request was made. */
    public final int originX;
    public final int originZ;
    /** Squared tile distance from the focus, for ordering. */
    public final int distance;
    /** Sides left out of the chunk's draws, one bit each. */
    public final int hiddenSides;
    public final long writeEpoch;
    public final int revision;
    /** Non-zero while the chunk waits on its scene. */
    public long pendingSince;

    public TerrainChunkRequest(long key, Camera state, int plane, int tileX, int tileZ, int minX, int maxX, int minZ,
            int maxZ, int distance, int hiddenSides, long writeEpoch, int revision) {
        this.key = key;
        this.state = state;
        this.stateId = state.stateId;
        this.plane = plane;
        this.tileX = tileX;
        this.tileZ = tileZ;
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.originX = state.originX;
        this.originZ = state.originY;
        this.distance = distance;
        this.hiddenSides = hiddenSides;
        this.writeEpoch = writeEpoch;
        this.revision = revision;
    }
}
