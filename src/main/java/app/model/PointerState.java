/*
 * The exploration voyage of the local actor's ship: the party size, phase, leg and stop, the
 * action flags (bits 0..6), a target tile and a duration.
 */
package app.model;

public final class PointerState {
    public final int id;
    public final int count;
    public final int phase;
    public final int leg;
    public final int stop;
    public final int flags;
    public final int targetX;
    public final int targetY;
    public final int duration;

    public PointerState(int id, int count, int phase, int leg, int stop, int flags, int targetX, int targetY,
                        int duration) {
        this.id = id;
        this.count = count;
        this.phase = phase;
        this.leg = leg;
        this.stop = stop;
        this.flags = flags;
        this.targetX = targetX;
        this.targetY = targetY;
        this.duration = duration;
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    // The actions that have no button of their own in the first row (bits 1, 4 and 6).
    public final boolean hasSecondRow() {
        return this.hasFlag(0x52);
    }
}
