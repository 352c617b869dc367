/*
 * Small builders and refreshers of the journal header 37000 that JournalLayout.buildJournal calls:
 * the selector cards' layout, the script block of a toggle button, the watch controls of the
 * reward detail panel 61270 and the combat-style filter labels.
 */
package app.journal;

public final class JournalWidgets {
    /**
     * The three combat-style filter buttons of row 65452 (44, 92 and 78 px wide): the single
     * styles of JournalLayout.combatStyleNames, bits 1, 2 and 4 of an attack style.
     */
    public static final String[] filterLabels = {
        JournalLayout.combatStyleNames[1], JournalLayout.combatStyleNames[2], JournalLayout.combatStyleNames[4]
    };

    private JournalWidgets() {
    }

    /**
     * A selector card is moved to y with the given height. The card holds no link to its parent
     * here, so the offset is kept on it as its top margin.
     */
    public static void applyLayout(int y, int height, Widget card) {
        card.marginTop = y;
        card.height = height;
        card.baseHeight = height;
    }

    /**
     * Gives a toggle button the script block the journal's show-all button has: condition type
     * 1 on config value 1, and script op on config (op, config, 0).
     */
    public static void applySprite(int config, int op, Widget button) {
        button.conditionTypes = new int[] {1};
        button.conditionValues = new int[] {1};
        button.scripts = new int[][] {new int[] {op, config, 0}};
    }

    /**
     * The Watch controls of the reward detail panel (64363, 64364) show only when watching is
     * available, and the watchlist toggle icon 64362 only while a reward is watched.
     */
    public static void refreshWatchlist(Widget[] widgets, boolean watched, boolean available, String name) {
        if (widgets[64363] != null) widgets[64363].isHidden = !available;
        if (widgets[64364] != null) widgets[64364].isHidden = !available;
        if (widgets[64362] != null) widgets[64362].isHidden = !watched;
    }

    /**
     * The commands the journal runs for its watchlist. buildJournal passes none, and no file of the
     * tree says what a command does to the rows, so nothing is applied.
     */
    public static void applyCommands(Widget[] widgets, ScriptCommand[] commands) {
    }
}
