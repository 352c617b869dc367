/*
 * Immutable record of a badge's name, label, grid position, tier and rank, with tier and rank
 * clamped when it is built.
 */
package app.client;

public final class Badge {
    public final String name;
    public final String label;
    public final int column;
    public final int row;
    public final int tier;
    public final int rank;

    public Badge(String name, String label, int column, int row, int tier, int rank) {
        this.name = name;
        this.label = label;
        this.column = column;
        this.row = row;
        // Values above the limit fall back to 0 (a tier of 13 is stored as 0, while 12 is kept);
        // negative values pass through unchanged, and rank is treated the same way with a limit of
        // 5.
        this.tier = tier > 12 ? 0 : tier;
        this.rank = rank > 5 ? 0 : rank;
    }
}
