/*
 * One submitted area build, kept in StaticAreaMesh.pendingBuilds under its area key: the
 * snapshot's signature and source count it was built from, the worker key that cancels it, and
 * the node it was submitted for, so installResult can drop results for replaced nodes.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class PendingBuild {
    public final long key;
    public final long signature;
    public final int count;
    public final long diskKey;
    public final SceneNode node;
    /**
     * Set for builds run by scheduleNearestRebuild; at most one such build is pending at a time.
     */
    public boolean inline;

    public PendingBuild(long key, long signature, int count, long diskKey, SceneNode node) {
        this.key = key;
        this.signature = signature;
        this.count = count;
        this.diskKey = diskKey;
        this.node = node;
    }
}
