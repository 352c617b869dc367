/*
 * A loc change the server sent for one tile of the region, queued until the scene applies it:
 * the loc id (-1 or 6951 removes what stands there, 6952 removes without clearing collision),
 * its object type and rotation, and the tile.
 */
package app.scene;

public final class TileRequest {
    public final int x;
    public final int y;
    public final int plane;
    public int objectId;
    public final int type;
    public final int rotation;

    public TileRequest(int x, int y, int plane, int objectId, int type, int rotation) {
        this.x = x;
        this.y = y;
        this.plane = plane;
        this.objectId = objectId;
        this.type = type;
        this.rotation = rotation;
    }
}
