package world.map;

import app.render.ObjectManager;
import app.render.Plane;
import floor.TileOverlay;

/**
 * Holds the scene structures backing the world map: the scene plane, the
 * object manager, the per-tile values and flags, and one overlay per level.
 * {@link #lock} is a monitor for callers to synchronise on.
 */
public final class MapState {

    /**
     * Final, so the monitor stays the same object across reset() calls.
     */
    public final Object lock = new Object();

    public Plane sceneBuffer;

    public ObjectManager mapImage;

    public int[][][] tileValues;

    public byte[][][] landFlags;

    public TileOverlay[] entities;

    public MapState() {
        this.reset();
    }

    public final void reset() {
        // On the first call, from the constructor, there is no old plane to clear.
        if (this.sceneBuffer != null) {
            this.sceneBuffer.clear();

            // Null out every cached node of the old plane.
            if (this.sceneBuffer.caches != null) {
                // Assumes every caches[i][j] row is non-null.
                for (int i = 0; i < this.sceneBuffer.caches.length; i++) {
                    for (int j = 0; j < this.sceneBuffer.caches[i].length; j++) {
                        for (int k = 0; k < this.sceneBuffer.caches[i][j].length; k++) {
                            this.sceneBuffer.caches[i][j][k] = null;
                        }
                    }
                }
            }

            // Walk the floor actor grid, clearing slot references before zeroing the count.
            for (int level = 0; level < this.sceneBuffer.levels; level++) {
                for (int x = 0; x < this.sceneBuffer.sizeX; x++) {
                    for (int y = 0; y < this.sceneBuffer.sizeY; y++) {
                        if (this.sceneBuffer.actors[level][x][y] != null) {
                            // layerMask is used as the count of filled slots. Slots below it are
                            // nulled, then the count is zeroed.
                            for (int slot = 0;
                                 slot < this.sceneBuffer.actors[level][x][y].layerMask;
                                 slot++) {
                                this.sceneBuffer.actors[level][x][y].layerSlots[slot] = null;
                            }

                            this.sceneBuffer.actors[level][x][y].layerMask = 0;
                        }
                    }
                }
            }
        }

        // Four levels, with 104x104 flags and 105x105 values.
        this.landFlags = new byte[4][104][104];
        this.tileValues = new int[4][105][105];
        // mapImage and sceneBuffer share these new arrays, so the arrays must be created first.
        this.mapImage = new ObjectManager(this.landFlags, this.tileValues);
        this.sceneBuffer = new Plane(this.tileValues);

        // One overlay per level, matching the four levels above.
        this.entities = new TileOverlay[4];
        for (int i = 0; i < this.entities.length; i++) {
            this.entities[i] = new TileOverlay();
        }
    }

}
