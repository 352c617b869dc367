/*
 * One entry of the combat guide that showJournal lists above the stats: a heading, its text and
 * an optional icon (null for none).
 */
package app.journal;

import app.sprite.WidgetSprite;

public final class GuideEntry {
    public final String heading;
    public final String text;
    public final WidgetSprite icon;

    public GuideEntry(String heading, String text, WidgetSprite icon) {
        this.heading = heading;
        this.text = text;
        this.icon = icon;
    }
}
