/*
 * Per-tile state for one tile coordinate: build progress, upload state, mipmap chain and usage
 * times. version, jobId, building and uploaded are volatile so writes show across threads; the
 * other fields are not.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TileSlot {
    public final int tileX;
    public final int tileY;
    public volatile int version;
    public volatile int jobId = -1;
    public MipmapChain chain;
    public volatile boolean building;
    public volatile boolean uploaded;
    public boolean dirty;
    public long lastUsedNanos;
    public long createdNanos;
    public int attempts;
    public int emptyTries;
    public boolean released;

    public TileSlot(int tileX, int tileY, int version) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.version = version;
    }
}
