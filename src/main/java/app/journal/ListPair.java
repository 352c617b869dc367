/*
 * The wrapped lines of one stat row: the key column and the value column side by side. The row is
 * as tall as the longer column at 14 px a line, plus 8 px of padding, and at least 22 px, so a
 * one-line row has room for the baseline JournalPanel puts 16 px into it.
 */
package app.journal;

import java.util.ArrayList;

public final class ListPair {
    public final ArrayList keyLines;
    public final ArrayList valueLines;
    public final int height;

    public ListPair(ArrayList keyLines, ArrayList valueLines) {
        this.keyLines = keyLines;
        this.valueLines = valueLines;
        this.height = Math.max(22, Math.max(keyLines.size(), valueLines.size()) * 14 + 8);
    }
}
