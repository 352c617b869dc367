/*
 * The chat icons a player can show beside their name, and the journal rank. Each status has the id
 * the server uses for it, a title and description for the icon panel, and a badge icon drawn by
 * BadgeFactory from its PlayerRank pattern and colour (cached in CrownRenderer.cache). A locked
 * status is not offered in the icon grid; JOURNAL_NEWCOMER stands there for the journal rank.
 * ADMIN has no badge and is shown as a letter.
 */
package app.journal;

import app.sprite.BadgeFactory;
import app.sprite.CrownRenderer;
import app.sprite.PlayerRank;
import app.sprite.WidgetSprite;

public enum JournalStatus {
    ADMIN("Admin", "Staff of the game.", false, null, 0),
    JOURNAL_NEWCOMER("Journal newcomer", "The first rank of the World Journal.", true, PlayerRank.ACHIEVEMENT, 0xE8C060);

    /** Chat icon cells are 24 px. */
    private static final int ICON_SIZE = 24;

    private final String title;
    private final String description;
    private final boolean locked;
    private final PlayerRank badge;
    private final int colour;

    JournalStatus(String title, String description, boolean locked, PlayerRank badge, int colour) {
        this.title = title;
        this.description = description;
        this.locked = locked;
        this.badge = badge;
        this.colour = colour;
    }

    public int getId() {
        return ordinal();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLocked() {
        return locked;
    }

    /** The badge sprite, built once; null for a status without a badge. */
    public WidgetSprite getIcon() {
        if (badge == null) return null;
        return (WidgetSprite) CrownRenderer.cache.computeIfAbsent(ordinal(),
            new BadgeFactory(ordinal(), ICON_SIZE, badge, colour, 0, null, 0));
    }
}
