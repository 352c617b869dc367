/*
 * Lays out a centered panel, capped at 312 by 218 and kept 6 px inside each edge, with four list
 * rows and one button; hitTest returns a row 0-3, 4 for the button, -1 elsewhere inside, or -2.
 */
package app.journal;

public final class PanelLayout {
    public final int width, height, left, top, rowHeight, listX, listWidth, rowInnerHeight, buttonX, buttonY;
    public PanelLayout(final int areaWidth, final int areaHeight) {
        width = Math.min(312, areaWidth - 12);
        height = Math.min(218, areaHeight - 12);
        left = (areaWidth - width) / 2;
        top = (areaHeight - height) / 2;
        // At full height, (218-86)/4 gives 33 px rows; smaller panels shrink rows, never below 1.
        rowHeight = Math.min(33, Math.max(1, (height - 86) / 4));
        listX = left + 12;
        listWidth = width - 24;
        rowInnerHeight = rowHeight - 4;
        buttonX = left + width - 96;
        buttonY = top + height - 34;
    }
    public static boolean contains(final int sx, final int sy, final int x, final int y, final int w, final int h) {
        return sx >= x && sx < x + w && sy >= y && sy < y + h;
    }
    public final int hitTest(final int x, final int y) {
        // Panels under 152 by 120 never register hits.
        if (!contains(x, y, left, top, width, height) || width < 152 || height < 120)
            return -2;
        for (int i = 0; i < 4; i++)
            if (contains(x, y, listX, top + 49 + rowHeight * i, listWidth, rowInnerHeight))
                return i;
        return contains(x, y, buttonX, buttonY, 84, 25) ? 4 : -1;
    }
}
