/*
 * Where the login screen's panel stands on a screen of the given size: a frame centred across the
 * screen, narrower for the sign-in forms (draft) than for the character list, with the six option
 * buttons in rows below it, six to a row on a wide screen and three otherwise.
 */
package layout;

public final class Frame {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int rowHeight;
    public final int optionColumns;
    public final int optionsTop;

    public Frame(int screenWidth, int screenHeight, int rowHeight, boolean draft) {
        this.rowHeight = rowHeight;
        width = Math.max(rowHeight * 3, Math.min(draft ? 560 : 1000, screenWidth - 24));
        x = (screenWidth - width) / 2;
        optionColumns = width >= rowHeight * 10 ? 6 : 3;
        int optionsHeight = (6 / optionColumns) * (rowHeight + 6);
        y = 12;
        height = Math.max(rowHeight * 4, screenHeight - y - 12 - optionsHeight);
        optionsTop = y + height + 6;
    }
}
