/*
 * One dive site of a wreck: the wreck it belongs to, its entry and exit points, the deepest dive
 * and the visibility there.
 */
package app.model;

public final class DiveSite {
    public final int wreckId;
    public final float entryX;
    public final float entryY;
    public final float exitX;
    public final float exitY;
    public final float maxDepth;
    public final int visibility;

    public DiveSite(int wreckId, float entryX, float entryY, float exitX, float exitY, float maxDepth, int visibility) {
        this.wreckId = wreckId;
        this.entryX = entryX;
        this.entryY = entryY;
        this.exitX = exitX;
        this.exitY = exitY;
        this.maxDepth = maxDepth;
        this.visibility = visibility;
    }
}
