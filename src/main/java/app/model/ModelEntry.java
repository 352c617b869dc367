/*
 * One shore ring of a port: its index, position and whether a line is made fast to it.
 */
package app.model;

public final class ModelEntry {
    public final int index;
    public final float x;
    public final float y;
    public final boolean held;

    public ModelEntry(int index, float x, float y, boolean held) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.held = held;
    }
}
