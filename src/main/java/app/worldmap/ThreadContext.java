package app.worldmap;

import app.render.Entity;
import app.render2.Camera;
import app.render2.SceneObjectManager;

/**
 * Holds the scene structures a world-map pool thread builds sections in: the
 * camera with its tiles, the object manager, the per-tile heights and flags,
 * and one entity plane per level. {@link #lock} is a monitor for callers to
 * synchronise on.
 */
public final class ThreadContext {

    /**
     * Final, so the monitor stays the same object across reset() calls.
     */
    public final Object lock = new Object();

    public Camera camera;

    public SceneObjectManager objects;

    public int[][][] surface;

    public byte[][][] tileFlags;

    public Entity[] entities;

    public ThreadContext() {
        this.reset();
    }

    /**
     * Drops the previous section's scene: everything is made anew, so no tile or object of it
     * stays reachable from this context.
     */
    public final void reset() {
        // Four levels, with 104x104 flags and 105x105 heights.
        this.tileFlags = new byte[4][104][104];
        this.surface = new int[4][105][105];
        // objects and camera share these new arrays, so the arrays must be created first.
        this.objects = new SceneObjectManager(this.tileFlags, this.surface);
        this.camera = new Camera(this.surface);

        // One entity plane per level, matching the four levels above.
        this.entities = new Entity[4];
        for (int i = 0; i < this.entities.length; i++) {
            this.entities[i] = new Entity();
        }
    }

}
