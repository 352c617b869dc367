/*
 * Describes one tile load: fixed tile coordinates, level and ComponentDef, plus a mutable slot and
 * active and queued flags.
 */
package app.journal;

/**
 * Tile load request and its state.
 */
public final class LoadRequest {
    public final int tileX;
    public final int tileY;
    public final int tileLevel;
    public final ComponentDef queue;
    /**
     * System.nanoTime at construction; only differences between such values are meaningful.
     */
    public long startedAt = System.nanoTime();
    public int slot = -1;
    public boolean active;
    public boolean queued;

    public LoadRequest(final int tx, final int ty, final int level, final ComponentDef queueEntry) {
        this.tileX = tx;
        this.tileY = ty;
        this.tileLevel = level;
        this.queue = queueEntry;
    }
}
