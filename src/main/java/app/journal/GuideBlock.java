/*
 * A GuideEntry laid out for a given card width. The heading wraps in the heading font and the text
 * in the text font, both from textOffset to 10 px short of the right edge. textOffset clears the
 * 22 px icon box at 7,7 when there is an icon, and is 10 otherwise. The first baseline sits 16 px
 * down and each line takes 14 px, as drawGuideBlock paints them; a block with an icon is at least
 * tall enough for the box and its 7 px margins.
 */
package app.journal;

import app.sprite.WidgetSprite;
import render.text.Font;

import java.util.ArrayList;

public final class GuideBlock {
    public final WidgetSprite icon;
    public final int textOffset;
    public final ArrayList headingLines;
    public final ArrayList bodyLines;
    public final int height;

    public GuideBlock(GuideEntry entry, Font textFont, Font headingFont, int width) {
        icon = entry.icon;
        textOffset = icon != null ? 37 : 10;
        int textWidth = width - textOffset - 10;
        headingLines = JournalPanel.wrapText(textWidth, headingFont, JournalPanel.stripMarkup(entry.heading));
        bodyLines = entry.text == null || entry.text.isEmpty()
            ? new ArrayList()
            : JournalPanel.wrapText(textWidth, textFont, JournalPanel.stripMarkup(entry.text));
        int textHeight = (headingLines.size() + bodyLines.size()) * 14 + 16;
        height = icon != null ? Math.max(36, textHeight) : textHeight;
    }
}
