/*
 * Writes caption and text from a text intent into an array of runtime widgets. Every entry is
 * validated before anything is written, so a rejected intent leaves the widgets untouched. The
 * live intent is tried first and the bundled one serves as fallback, and source records which of
 * them ended up applied.
 */
package app.responsive;

import app.base.StringUtil;
import app.journal.Widget;
import obmedex.widget.ArchiveLoader2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class TextBinding {
    public final ArchiveLoader2 bundledIntent;
    public final ArchiveLoader2 liveIntent;
    public String source;

    public TextBinding(ArchiveLoader2 bundledIntent, ArchiveLoader2 liveIntent, String source) {
        this.bundledIntent = bundledIntent;
        this.liveIntent = liveIntent;
        this.source = source;
    }

    /**
     * Returns the number of entries written. Each entry's slot must be in range and hold a type-4
     * widget whose modelId, parentId, width and height all match the entry. The separate
     * validation pass is what makes the fallback in apply safe. If two entries share a slot, the
     * later one wins.
     */
    public static int applyIntent(Widget[] widgets, ArchiveLoader2 intent) throws IOException {
        List entries = (List) intent.payload;
        Iterator itr = entries.iterator();

        while (itr.hasNext()) {
            TextSlotEntry entry = (TextSlotEntry)itr.next();
            if (entry.slot < 0 || entry.slot >= widgets.length) {
                throw new IOException(StringUtil.concatInt("runtime widget text slot is out of range: ", entry.slot));
            }

            Widget widget = widgets[entry.slot];
            if (widget == null || widget.id != entry.id || widget.parentId != entry.parentId || widget.type != 4
                || widget.width != entry.width || widget.height != entry.height) {
                throw new IOException(StringUtil.concatInt("runtime widget identity changed at archive-22 slot ", entry.slot));
            }
        }

        itr = entries.iterator();

        while (itr.hasNext()) {
            TextSlotEntry entry = (TextSlotEntry)itr.next();
            Widget widget = widgets[entry.slot];
            widget.caption = entry.disabledMessage;
            widget.secondaryText = entry.enabledMessage;
        }

        return entries.size();
    }

    public final int apply(Widget[] widgets) throws IOException {
        // When both fields hold the same object, there is nothing to fall back to, so any failure
        // propagates directly.
        if (liveIntent == bundledIntent) {
            return applyIntent(widgets, bundledIntent);
        } else {
            try {
                return applyIntent(widgets, liveIntent);
            } catch (IOException e) {
                System.err.println("[BOOT] live Obmedex runtime widget text did not match the pinned generation; using bundled labels: " + e.getMessage());
                // This is only reached after a live failure, which wrote nothing, so the bundled
                // labels are applied to unmodified widgets. If the bundled intent also fails, that
                // exception propagates.
                source = "bundled";
                return applyIntent(widgets, bundledIntent);
            }
        }
    }
}
