/*
 * One row of a KillTrackerData response: the row's position, its kill count, the kill cap and the
 * points still to go before the cap.
 */
package app.journal;

public final class BrotherEntry {
    public final int index;
    public final int kills;
    public final int capTotal;
    public final int capPoints;

    public BrotherEntry(int index, int kills, int capTotal, int capPoints) {
        this.index = index;
        this.kills = kills;
        this.capTotal = capTotal;
        this.capPoints = capPoints;
    }
}
