package app.model;

/**
 * Mast placement: kind, slot and deck, and a position that may move while a copy of the starting
 * position stays fixed.
 */
public final class Mast {
    public final int kind;
    public final int slot;
    public final int deck;
    public float posX;
    public final float homeX;
    public float posY;
    public final float homeY;
    public float posZ;
    public final float homeZ;

    public Mast(int slot, int kind, float posX, float posY, float posZ, int deck) {
        this.kind = kind;
        this.slot = slot;
        this.deck = deck;
        // Home coordinates capture the constructor position, so pos can later move away and still
        // be compared or reset against home.
        this.homeX = this.posX = posX;
        this.homeY = this.posY = posY;
        this.homeZ = this.posZ = posZ;
    }
}
