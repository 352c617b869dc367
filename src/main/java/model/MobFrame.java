/*
 * A snapshot of a mob's animation and orientation fields (client.entity.Mob): storeCurrentFrame
 * queues one per spot animation playing on the mob, restoreFrame puts one back before its model
 * is built, and a model drawn for it keeps it as animation2.
 */
package model;

public final class MobFrame {
    public int seqId;
    public int currentFrameDelay;
    public int actionReleaseDelay;
    public int headColor;
    public int animationStart;
    public int actualStepSize;
    public boolean secondaryVisible;
    public double pitch;
    public double yaw;
    public boolean visible;
    public double roll;
}
