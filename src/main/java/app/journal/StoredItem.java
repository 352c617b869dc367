/*
 * One item record of a parsed state (Frustum.parseState): the item id, its stored amount, whether
 * it is set, and the row label it is filed under.
 */
package app.journal;

public final class StoredItem {

    public final int id;
    public final long amount;
    public final boolean enabled;
    public final String label;

    public StoredItem(int id, long amount, boolean enabled, String label) {
        this.id = id;
        this.amount = amount;
        this.enabled = enabled;
        this.label = label;
    }
}
