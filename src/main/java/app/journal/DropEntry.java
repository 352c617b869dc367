/*
 * One row of MonsterDropsPage.showDrops: the dropped item's id and the quantity, chance and rate
 * texts the page shows as given.
 */
package app.journal;

public final class DropEntry {
    public final int itemId;
    public final String quantity;
    public final String chance;
    public final String rate;

    public DropEntry(int itemId, String quantity, String chance, String rate) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.chance = chance;
        this.rate = rate;
    }
}
