/*
 * Static helpers over a widget array addressed by fixed indices: they fetch an item or a caption,
 * store a mark on a container and then refresh the chapter buttons, and fit text into a pixel
 * width. Each accessor checks the array through a length test, isLoaded or getRootWidget before
 * indexing it.
 */
package app.journal;

import render.text.Font;
import app.base.StringUtil;

public abstract class JournalLayout {
    public static final String[] chapterFilterNames = {
        "All chapters", "Ready to claim", "Open chapters", "Locked chapters", "Claimed chapters"
    };
    public static final String[] sortLabels = {
        "Name A-Z >", "Name Z-A >", "Most done >", "Least done >"
    };

    /** The widget at index 63010, or null if the array is missing or too short. */
    public static Widget getMainItem(Widget[] widgets) {
        return (widgets != null && widgets.length > 63010) ? widgets[63010] : null;
    }

    /**
     * Sets or clears the mark stored on container 37000: when set is true the mark is stored,
     * otherwise it is reset to 0 only if it currently equals mark. Does nothing if the widgets
     * are not loaded; afterwards the chapter buttons are refreshed.
     */
    public static void updateItemMark(int mark, boolean set, Widget[] widgets) {
        if (!isLoaded(widgets)) {
            return;
        }
        Widget container = widgets[37000];
        if (set) {
            container.dirtyFlag = mark;
        } else if (container.dirtyFlag == mark) {
            // Clearing only when the stored value equals mark leaves a mark set by another caller
            // in place.
            container.dirtyFlag = 0;
        }
        // Runs on every loaded call, even when neither branch changed the stored value.
        updateChapterButtons(widgets);
    }

    /**
     * Splits text at the last space whose head fits width pixels, inserting a literal two-character
     * backslash-n break sequence, and passes the remainder to truncateToWidth. If no such space
     * exists the whole text goes to truncateToWidth. Returns text unchanged when it already fits
     * or no font is given.
     */
    public static String wrapText(int width, Font font, String text) {
        if (font == null || font.measure(text) <= width) {
            return text;
        }
        // Spaces are tried from right to left, so the longest fitting head wins; for "aa bb cc"
        // where only "aa bb" fits, the split falls at index 5 and the tail is "cc".
        int start = text.lastIndexOf(' ');
        do {
            // A result of -1 means no space is left, and 0 would give an empty head, so both fall
            // back to truncation.
            if (start <= 0) {
                return truncateToWidth(width, font, text);
            }
            String head = text.substring(0, start);
            if (font.measure(head) <= width) {
                String tail = text.substring(start + 1);
                return StringUtil.newBuilder(head, "\\n").append(truncateToWidth(width, font, tail)).toString();
            }
            // Stepping back one place keeps lastIndexOf from finding the same space again.
            --start;
            start = text.lastIndexOf(' ', start);
        } while (true);
    }

    /** The caption of widget 60030, or "" when the root widget is not available. */
    public static String getItemLabel(Widget[] widgets) {
        Widget panel = getRootWidget(widgets);
        return panel == null ? "" : widgets[60030].caption;
    }

}
