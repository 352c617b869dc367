/*
 * Holds a size and a fixed capacity, both taken from the constructor argument, along with a
 * pending count and a dirty flag that start at 0 and false.
 */
package app.journal;

public final class IndexState {
    public int pending;
    public boolean dirty;
    public int size;
    public final int capacity;

    public IndexState(int size) {
        this.size = size;
        this.capacity = size;
    }
}
