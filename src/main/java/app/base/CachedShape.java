/*
 * A built text shape kept in a slot: its mesh, the key it was built for, its deck and its text.
 */
package app.base;

import app.journal.ModelData;

public final class CachedShape {
    public final ModelData mesh;
    public final long key;
    public final int deckIndex;
    public final String text;

    public CachedShape(ModelData mesh, long key, int deckIndex, String text) {
        this.mesh = mesh;
        this.key = key;
        this.deckIndex = deckIndex;
        this.text = text;
    }
}
