/*
 * One crate lying in a wreck: its tile and its kind.
 */
package app.model;

public final class TerrainLayer {
    public final int x;
    public final int y;
    public final int kind;

    public TerrainLayer(int x, int y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }
}
