/*
 * An eight-field record of a maritime snapshot, used for the private provisions order and for
 * the captaincy record. ScreenLayout compares two of them field by field.
 */
package app.model;

public final class ItemState {
    public final int type;
    public final int id;
    public final int count;
    public final int level;
    public final int amount;
    public final int flags;
    public final int source;
    public final int target;

    public ItemState(int type, int id, int count, int level, int amount, int flags, int source, int target) {
        this.type = type;
        this.id = id;
        this.count = count;
        this.level = level;
        this.amount = amount;
        this.flags = flags;
        this.source = source;
        this.target = target;
    }
}
