/*
 * Builds and updates a hidden six-slot progress panel for the Barrows brothers inside the prayer
 * area, plus a tab button, label and model that lead to it. buildInterface creates every widget
 * once in the shared widgets array and ends with clearLock, so the tab starts hidden.
 * updateProgress then recolours each slot from a completion bitmask, writes the count and guide
 * text, and arms the tab. refreshVisibility always recomputes whether the tab trio shows, from the
 * tab button's actionKind and whether the widget at PRAYER_LOCKED_ROOT_ID is hidden. Every public
 * updater returns silently until isReady sees the array built.
 */
package app.journal;

import render.text.Font;

public abstract class BarrowsInterface {
    private static final int ROOT_ID = 63454;
    /**
     * Each slot uses four consecutive ids starting at base + 4 * slot, in the order box, model,
     * name label, status label, so slot 2 spans 63472 to 63475.
     */
    private static final int SLOT_BOX_BASE_ID = 63464;
    private static final int SLOT_MODEL_BASE_ID = 63465;
    private static final int SLOT_LABEL_BASE_ID = 63466;
    private static final int SLOT_STATUS_BASE_ID = 63467;
    private static final int PROGRESS_ID = 63458;
    private static final int GUIDE_ID = 63463;
    private static final int TAB_BUTTON_ID = 63451;
    private static final int TAB_LABEL_ID = 63452;
    private static final int TAB_MODEL_ID = 63453;
    private static final int PRAYER_ROOT_ID = 37000;
    private static final int PRAYER_LOCKED_ROOT_ID = 37006;
    private static final int SLOT_COUNT = 6;
    public static final String[] BROTHER_NAMES = {
        "Ahrim the Blighted",
        "Dharok the Wretched",
        "Guthan the Infested",
        "Karil the Tainted",
        "Torag the Corrupted",
        "Verac the Defiled"
    };
    /**
     * Bit i stands for BROTHER_NAMES[i]; with six names this is (1 << 6) - 1 = 63, the mask
     * meaning every slot is defeated.
     */
    public static final int ALL_BROTHERS_MASK = (1 << BROTHER_NAMES.length) - 1;

    public static void buildInterface(Widget[] widgets, Font[] fonts) {
        WidgetFactory.createLabeledWidget(widgets, TAB_BUTTON_ID, PRAYER_ROOT_ID, "View the Barrows brothers", 85, 21);
        WidgetFactory.createTextWidget(widgets, TAB_LABEL_ID, PRAYER_ROOT_ID, "Brothers", 54, fonts[0], 16773847);
        WidgetFactory.createScaledWidget(TAB_MODEL_ID, PRAYER_ROOT_ID, 64, 64, 13, "Journal/TabKills_v2", widgets);

        Widget root = WidgetFactory.createWidget(widgets, ROOT_ID, PRAYER_ROOT_ID, 0, 467, 245);
        root.isHidden = true;
        // 33 children: nine fixed widgets at indices 0 to 8 plus four per slot for six slots.
        root.allocateChildren(33);

        Widget frame = WidgetFactory.createWidget(widgets, 63455, ROOT_ID, 3, 467, root.height);
        frame.color = 1120797;
        root.setChild(0, frame.id, 0, 0);
        root.setChild(1, WidgetFactory.createScaledWidget(63456, ROOT_ID, 64, 64, 18, "Journal/TabKills_v2", widgets).id, 11, 6);
        root.setChild(2, WidgetFactory.createTextWidget(widgets, 63457, ROOT_ID, "Barrows brothers", 228, fonts[2], 16773847).id, 36, 7);
        Widget progressLabel = WidgetFactory.createTextWidget(widgets, PROGRESS_ID, ROOT_ID, "", 0, fonts[0], 16108935);
        progressLabel.modelVisible = true;
        progressLabel.selectable = true;
        root.setChild(3, progressLabel.id, 377, 10);
        root.setChild(4, WidgetFactory.createLabeledWidget(widgets, 63459, ROOT_ID, "Close Barrows brothers", 65, 22).id, 391, 6);
        Widget closeLabel = WidgetFactory.createTextWidget(widgets, 63460, ROOT_ID, "Close", 65, fonts[0], 16773847);
        closeLabel.selectable = true;
        root.setChild(5, closeLabel.id, 391, 10);
        Widget divider = WidgetFactory.createWidget(widgets, 63461, ROOT_ID, 3, 445, 1);
        divider.color = 1778985;
        root.setChild(6, divider.id, 11, 34);
        root.setChild(7, WidgetFactory.createTextWidget(widgets, 63462, ROOT_ID, "By the Book +20. Defeat them in the order shown and open the chest.", 441, fonts[0], 16108935).id, 12, 193);
        root.setChild(8, WidgetFactory.createTextWidget(widgets, GUIDE_ID, ROOT_ID, "", 441, fonts[0], 12897474).id, 12, 210);

        int childIndex = 9;
        for (int i = 0; i < SLOT_COUNT; i++) {
            int slotId = SLOT_BOX_BASE_ID + i * 4;
            // Two columns and three rows: slot 3 sits at x = 12 + 225 = 237, y = 44 + 47 = 91.
            int x = 12 + (i % 2) * 225;
            int y = 44 + (i / 2) * 47;
            Widget box = WidgetFactory.createWidget(widgets, slotId, ROOT_ID, 3, 218, 43);
            box.color = 2701885;
            root.setChild(childIndex++, box.id, x, y);

            Widget model = WidgetFactory.createWidget(widgets, SLOT_MODEL_BASE_ID + i * 4, ROOT_ID, 5, 58, 37);
            // Every slot model takes its image from widget 60042, so that widget must already be
            // present in the array.
            model.image = widgets[60042].image;
            model.hoverIndex = i + 2025;
            root.setChild(childIndex++, model.id, x + 5, y + 3);

            root.setChild(childIndex++, WidgetFactory.createTextWidget(widgets, SLOT_LABEL_BASE_ID + i * 4, ROOT_ID, BROTHER_NAMES[i], 142, fonts[1], 16773847).id, x + 71, y + 4);
            root.setChild(childIndex++, WidgetFactory.createTextWidget(widgets, SLOT_STATUS_BASE_ID + i * 4, ROOT_ID, "", 142, fonts[0], 12897474).id, x + 71, y + 22);
        }

        // Runs last because clearLock does nothing until the root widget exists; it leaves
        // actionKind at 0, so the tab trio starts hidden.
        clearLock(widgets);
    }

    public static boolean isBarrowsWidget(int widgetId) {
        // Besides the panel root, also matches ids 59050 and 5384, which DyeInterface places as
        // children of its own root.
        return widgetId == ROOT_ID || widgetId == 59050 || widgetId == 5384;
    }

    public static void updateProgress(Widget[] widgets, int completedMask, int nextBrother) {
        if (!isReady(widgets)) {
            return;
        }

        for (int i = 0; i < SLOT_COUNT; i++) {
            int slotId = SLOT_BOX_BASE_ID + i * 4;
            // Bit i of completedMask decides slot i; this loop reads only bits 0 to 5.
            boolean done = (completedMask & (1 << i)) != 0;
            widgets[slotId].color = done ? 4347473 : 2701885;
            widgets[SLOT_MODEL_BASE_ID + i * 4].unused = done;
            widgets[SLOT_STATUS_BASE_ID + i * 4].caption = done ? "Defeated" : "Remaining";
            widgets[SLOT_STATUS_BASE_ID + i * 4].color = done ? 16108935 : 12897474;
        }

        // The count is every set bit of the mask, so mask 0b000101 gives "2 / 6 defeated".
        widgets[PROGRESS_ID].caption = Integer.bitCount(completedMask) + " / 6 defeated";
        // Branch order matters: nextBrother 2 wins even with an empty mask, an empty mask is
        // checked before nextBrother 0, and the chest hint appears only when the mask equals
        // ALL_BROTHERS_MASK.
        if (nextBrother == 2) {
            widgets[GUIDE_ID].caption = "Order broken. Look for Verac's tunnel on your next attempt.";
        } else if (completedMask == 0) {
            widgets[GUIDE_ID].caption = "Start with Ahrim.";
        } else if (nextBrother == 0) {
            widgets[GUIDE_ID].caption = "Order unavailable for this run.";
        } else {
            widgets[GUIDE_ID].caption = completedMask == ALL_BROTHERS_MASK
                ? "Alphabetical order intact. Open the chest to finish."
                : "Alphabetical order intact.";
        }
        // Arming the tab button lets refreshVisibility show the tab trio; clearLock sets it back
        // to 0.
        widgets[TAB_BUTTON_ID].actionKind = 1;
        refreshVisibility(widgets);
    }

    public static void clearLock(Widget[] widgets) {
        if (!isReady(widgets)) {
            return;
        }

        widgets[TAB_BUTTON_ID].actionKind = 0;
        refreshVisibility(widgets);
    }

    /** Open means the panel root is shown; setHidden(widgets, true) is what shows it. */
    public static boolean isOpen(Widget[] widgets) {
        return isReady(widgets) && !widgets[ROOT_ID].isHidden;
    }

    public static boolean isReady(Widget[] widgets) {
        // The highest slot id is 63467 + 5 * 4 = 63487, so a length of at least 63488 keeps every
        // slot index in range.
        return widgets != null && widgets.length >= 63488 && widgets[ROOT_ID] != null;
    }

    /** Matches the model widget of each brother slot (second of the four widgets per slot). */
    public static boolean isBrotherRow(int targetWidgetId) {
        // Example: 63469 gives offset 5, slot 1's model widget; 63464 (offset 0, a box) and 63488
        // (offset 24, past the last slot) are rejected.
        int offset = targetWidgetId - SLOT_BOX_BASE_ID;
        return offset >= 0 && offset < 4 * SLOT_COUNT && offset % 4 == 1;
    }

    public static void setHidden(Widget[] widgets, boolean visible) {
        if (isReady(widgets)) {
            // A true argument clears isHidden and so shows the panel root.
            widgets[ROOT_ID].isHidden = !visible;
        }
    }

    public static void refreshVisibility(Widget[] widgets) {
        if (!isReady(widgets)) {
            return;
        }

        Widget tabButton = widgets[TAB_BUTTON_ID];
        // Both must hold: updateProgress has armed the tab, and the widget at
        // PRAYER_LOCKED_ROOT_ID is not hidden; otherwise label, model and button hide together.
        boolean shouldShow = tabButton.actionKind == 1 && !widgets[PRAYER_LOCKED_ROOT_ID].isHidden;
        widgets[TAB_LABEL_ID].isHidden = !shouldShow;
        widgets[TAB_MODEL_ID].isHidden = !shouldShow;
        tabButton.isHidden = !shouldShow;
    }
}
