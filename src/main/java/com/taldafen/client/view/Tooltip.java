package com.taldafen.client.view;

import com.taldafen.client.model.image.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * Software tooltip: queue text + cursor position during UI rendering, then
 * draw all entries in one pass.
 * <p>
 * Each box is centred horizontally on the cursor, placed below it and
 * clamped at the left edge.
 */
public final class Tooltip {

    /** Default text color. */
    public static final int DEFAULT_COLOR = 0xFDB91F;

    private static final List<Entry> queue = new ArrayList<>(8);

    /** Padding inside the tooltip box (left/right and top/bottom). */
    private static final int PAD_X = 4;
    private static final int PAD_Y = 3;

    private Tooltip() {
    }

    public static void add(String text, int x, int y) {
        add(text, x, y, DEFAULT_COLOR);
    }

    /**
     * Null or empty text is ignored. The 20 px offset puts the box below the cursor.
     */
    public static void add(String text, int x, int y, int rgb) {
        if (text == null || text.isEmpty()) return;
        synchronized (queue) {
            queue.add(new Entry(text, x, y + 20, rgb));
        }
    }

    public static void drainAndRender(TextDrawingArea font, Sprite[] tickIcons) {
        List<Entry> snap;
        // Snapshot and clear under the lock, so entries added during drawing wait for the next
        // frame. With a null font the queued entries are still discarded.
        synchronized (queue) {
            if (queue.isEmpty()) return;
            snap = new ArrayList<>(queue);
            queue.clear();
        }
        if (font == null) return;

        for (Entry e : snap) {
            // Box width is text width plus 8. Only the left edge is clamped, at 4 px.
            int w = font.getTextWidth(e.text) + PAD_X * 2;
            int x = e.x - (w / 2);
            int y = e.y;
            if (x < PAD_X) x = PAD_X;

            DrawingArea.method336(18, y, x, 0x252525, w);
            DrawingArea.fillPixels(x, w, 18, 0xA59B38, y);

            // Baseline sits 13 px below the top of the 18 px box.
            int baselineY = y + PAD_Y + 12 - 2;
            font.method382(e.color, x + w / 2, e.text, baselineY, true);
        }
    }

    static final class Entry {
        final String text;
        final int x;
        final int y;
        final int color;

        Entry(String text, int x, int y, int color) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
        }
    }
}
