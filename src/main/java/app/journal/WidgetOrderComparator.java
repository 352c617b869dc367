/*
 * Orders widget indices with visible widgets first, since Boolean.compare ranks false before true,
 * then by sortMode, then by index, so distinct indices never tie.
 */
package app.journal;

import java.util.Comparator;

public final class WidgetOrderComparator implements Comparator<Integer> {
    public final Widget[] widgets;
    public final int sortMode;
    public WidgetOrderComparator(final Widget[] widgets, final int mode) {
        this.widgets = widgets;
        sortMode = mode;
    }

    @Override
    public final int compare(final Integer a, final Integer b) {
        final int ia = a, ib = b;
        int r = Boolean.compare(widgets[ia].isHidden, widgets[ib].isHidden);
        if (r == 0) {
            // Mode 4 puts indices whose widget 3486 above shows the caption Ready first; modes 2
            // and 3 sort by the trimmed caption of the widget 40 below, ascending or descending
            // ignoring case.
            if (sortMode == 4)
                r = Boolean.compare("Ready".equals(widgets[ib + 3486].caption), "Ready".equals(widgets[ia + 3486].caption));
            else if (sortMode == 2 || sortMode == 3) {
                final String x = JournalLayout.trimAfterSeparator(widgets[ia - 40].caption);
                final String y = JournalLayout.trimAfterSeparator(widgets[ib - 40].caption);
                r = sortMode == 2 ? x.compareToIgnoreCase(y) : y.compareToIgnoreCase(x);
            }
            if (r == 0)
                r = Integer.compare(ia, ib);
        }
        return r;
    }
}
