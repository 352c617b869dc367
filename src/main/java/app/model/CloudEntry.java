/*
 * One squall of a maritime snapshot: its centre, radius, strength, drift per second and kind (1
 * or 2, at most one squall of each kind).
 */
package app.model;

public final class CloudEntry {
    public final float x;
    public final float y;
    public final float radius;
    public final float strength;
    public final float driftX;
    public final float driftY;
    public final int kind;

    public CloudEntry(float x, float y, float radius, float strength, float driftX, float driftY, int kind) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.strength = strength;
        this.driftX = driftX;
        this.driftY = driftY;
        this.kind = kind;
    }
}
