/*
 * One particle marker of app.journal.VertexBatch, kept per mast kind: the deck state it last saw
 * and since when (nanoTime), the frame that last touched it, and the spawn point at the nearer
 * hull end that is worked out once when the marker is made.
 */
package app.particle;

public final class Marker {
    public int state;
    public long stateSince;
    public int frame;
    public float spawnX;
    public float spawnY;
    public float spawnZ;
    public boolean hasSpawn;
}
