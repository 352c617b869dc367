package app.model;

/**
 * Immutable placement of a boat: side, grid position, label and an enabled flag, plus the derived
 * opposite side.
 */
public final class BoatSpec {
    public final int side;
    public final int oppositeSide;
    public final String label;
    public final int x;
    public final int y;
    public final boolean enabled;

    public BoatSpec(int side, int x, int y, String label, boolean enabled) {
        this.side = side;
        // Mirrors the side through 3, so side 0 pairs with 3 and side 1 pairs with 2.
        this.oppositeSide = 3 - side;
        this.label = label;
        this.x = x;
        this.y = y;
        this.enabled = enabled;
    }
}
