/*
 * Something moving through water that WaterRegistry.trackRippleSource follows: the fine position
 * it last emitted a ripple at, when, and the scene revision it was last seen in (OwnerFilter drops
 * sources of an older revision).
 */
package com.alrevia.obmedex.client.render.terrain;

public final class RippleSource {
    public long lastEmitTime;
    public int posX;
    public int posZ;
    public int revision;

    public RippleSource(long lastEmitTime, int posX, int posZ, int revision) {
        this.lastEmitTime = lastEmitTime;
        this.posX = posX;
        this.posZ = posZ;
        this.revision = revision;
    }
}
