/*
 * Builds a dye collection panel with a seven-row list, a detail pane and six action buttons, plus
 * a tab label and icon button parented to widget 60011, and redraws them from unlock state.
 * buildInterface creates every widget once, hides the tab through setLocked(false) and ends with
 * updateDyeState(-1, ...), which shows the loading text with all action buttons hidden. Callers
 * then pass the selected row, the unlock and elite bitmasks, the active and preview dye and the
 * confirm flag to updateDyeState. It recolours rows, rewrites captions and picks which overlapping
 * buttons show. Each button's caption widget sits BUTTON_LABEL_OFFSET ids above the button, so
 * setButtonEnabled always toggles the two as a pair.
 */
package app.journal;

import java.util.Locale;
import app.base.Utils;
import app.base.StringUtil;
import app.sprite.WidgetSprite;
import render.text.Font;

public abstract class DyeInterface {
    private static final int ROOT_ID = 60940;
    private static final int TAB_ID = 60942;
    private static final int THREAD_ID = 60957;
    private static final int BUTTON_ID = 60958;
    private static final int AREA_ID = 60959;
    private static final int LEFT_BOX_ID = 60960;
    private static final int RIGHT_BOX_ID = 60962;
    private static final int TITLE_ID = 60961;
    private static final int COUNT_ID = 60990;
    private static final int ROW_DIVIDER_A_ID = 60991;
    private static final int ROW_DIVIDER_B_ID = 60992;
    private static final int PREVIEW_ROW_BASE_ID = 60950;
    private static final int PREVIEW_ICON_BASE_ID = 60976;
    private static final int PREVIEW_LABEL_BASE_ID = 60983;
    private static final int PREVIEW_ATLAS_ID = 60963;
    private static final int SELECTED_DYE_ICON_ID = 60964;
    private static final int NAME_ID = 60965;
    private static final int SOURCE_ID = 60966;
    private static final int DIVIDER_ID = 60993;
    private static final int STATE_ID = 60967;
    private static final int COST_ID = 60968;
    private static final int HINT_ID = 60969;
    private static final int BACK_BUTTON_ID = 60944;
    private static final int APPLY_BUTTON_ID = 60945;
    private static final int DISCARD_BUTTON_ID = 60946;
    private static final int UNLOCK_BUTTON_ID = 60947;
    private static final int CONFIRM_BUTTON_ID = 60948;
    private static final int CANCEL_BUTTON_ID = 60949;
    /**
     * Button captions take id + 26: Back 60944 uses 60970 and Cancel 60949 uses 60975, which ends
     * just before PREVIEW_ICON_BASE_ID.
     */
    private static final int BUTTON_LABEL_OFFSET = 26;
    private static final int BUTTON_HEIGHT = 22;
    private static final int PREVIEW_RANGE_START = 0;
    /**
     * Slots 0 to 3 (the capes) form the preview range; slots 4 to 6 fall outside it and are listed
     * below a divider.
     */
    private static final int PREVIEW_RANGE_END = 4;
    /**
     * DYE_IDS, DYE_NAMES and every per-row id are indexed by the same slot number, and bit i of
     * the unlock and elite masks refers to slot i.
     */
    public static final int[] DYE_IDS = {1007, 1019, 1021, 1023, 22215, 22216, 22217};
    public static final String[] DYE_NAMES = {
        "Red cape",
        "Black cape",
        "Blue cape",
        "Yellow cape",
        "Red gnome scarf",
        "Yellow gnome scarf",
        "Blue gnome scarf"
    };
    public static final int DYE_COUNT = DYE_IDS.length;
    /**
     * (1 << 7) - 1 = 127, the mask with every dye unlocked.
     */
    public static final int ALL_DYES_MASK = (1 << DYE_COUNT) - 1;
    private static final int SCROLLBAR_ID = 59050;
    private static final int SCROLLBAR_BG_ID = 59051;
    private static final int SCROLLBAR_HANDLE_ID = 5384;

    /**
     * Places the clickable widget at childIndex and its caption at childIndex + 1, four pixels
     * lower, and returns childIndex + 2 so calls can be chained.
     */
    public static int addButtonPair(Widget[] widgets, Widget panel, int childIndex, int id, String name, String text, int x, int y, int width, Font font) {
        panel.setChild(childIndex, WidgetFactory.createLabeledWidget(widgets, id, ROOT_ID, text, width, BUTTON_HEIGHT).id, x, y);
        Widget label = WidgetFactory.createTextWidget(widgets, id + BUTTON_LABEL_OFFSET, ROOT_ID, name, width, font, 16773847);
        label.selectable = true;
        panel.setChild(childIndex + 1, label.id, x, y + 4);
        return childIndex + 2;
    }

    public static void buildInterface(Widget[] widgets, Font[] fonts) {
        WidgetFactory.createLabeledWidget(widgets, TAB_ID, 60011, "Open Dyes", 69, 19);
        Widget label = WidgetFactory.createTextWidget(widgets, THREAD_ID, 60011, "Dyes", 50, fonts[1], 16773847);
        label.selectable = true;
        Widget button = WidgetFactory.createWidget(widgets, BUTTON_ID, 60011, 5, 21, 19);
        // The tab icon shows the first dye and borrows its image from widget 60041; every dye icon
        // below reuses that same image.
        button.selectedIndex = DYE_IDS[0];
        button.image = widgets[60041].image;
        // Hides the tab, its caption and its icon until setLocked(widgets, true) is called.
        setLocked(widgets, false);

        Widget root = WidgetFactory.createWidget(widgets, ROOT_ID, ROOT_ID, 0, 487, 334);
        // 3 * 7 + 31 = 52 slots; the build fills 51 (10 fixed, 21 for the rows, 8 detail widgets,
        // 12 for the buttons), and that final index goes to setChildCount.
        root.allocateChildren(3 * DYE_COUNT + 31);

        Widget background = WidgetFactory.createWidget(widgets, AREA_ID, ROOT_ID, 3, 487, 301);
        background.color = 1120797;
        WidgetFactory.resetWidget(background);
        root.setChild(0, background.id, 0, 0);

        int scrollbar = SCROLLBAR_ID;
        // Children 1 to 3 are placed by id only; this method does not create them.
        root.setChild(1, scrollbar, 0, 0);
        root.setChild(2, SCROLLBAR_BG_ID, 108, 46);
        root.setChild(3, SCROLLBAR_HANDLE_ID, 463, 3);

        Widget leftFrame = WidgetFactory.createWidget(widgets, LEFT_BOX_ID, ROOT_ID, 3, 185, 236);
        leftFrame.color = 1778985;
        root.setChild(4, leftFrame.id, 10, 56);

        Widget rightFrame = WidgetFactory.createWidget(widgets, RIGHT_BOX_ID, ROOT_ID, 3, 274, 236);
        rightFrame.color = 1778985;
        root.setChild(5, rightFrame.id, 202, 56);

        root.setChild(6, WidgetFactory.createTextWidget(widgets, TITLE_ID, ROOT_ID, "Dyes", 60, fonts[2], 16773847).id, 18, 60);
        Widget countLabel = WidgetFactory.createTextWidget(widgets, COUNT_ID, ROOT_ID, "", 0, fonts[0], 12897474);
        countLabel.modelVisible = true;
        countLabel.selectable = true;
        root.setChild(7, countLabel.id, 185, 63);

        Widget rowLinkA = WidgetFactory.createWidget(widgets, ROW_DIVIDER_A_ID, ROOT_ID, 3, 169, 1);
        rowLinkA.color = 2701885;
        root.setChild(8, rowLinkA.id, 18, 79);

        Widget rowLinkB = WidgetFactory.createWidget(widgets, ROW_DIVIDER_B_ID, ROOT_ID, 3, 169, 1);
        rowLinkB.color = 2701885;
        root.setChild(9, rowLinkB.id, 18, 188);

        int child = 10;
        for (int i = 0; i < DYE_COUNT; i++) {
            // Rows outside the preview range drop 7 pixels to clear the divider at y = 188: slot 3
            // sits at 159, slot 4 at 84 + 100 + 7 = 191.
            int rowY = 84 + i * 25 + (isPreviewSlot(i) ? 0 : 7);
            root.setChild(child++, WidgetFactory.createLabeledWidget(widgets, PREVIEW_ROW_BASE_ID + i, ROOT_ID, "Preview " + DYE_NAMES[i], 169, 23).id, 18, rowY);

            Widget icon = WidgetFactory.createWidget(widgets, PREVIEW_ICON_BASE_ID + i, ROOT_ID, 5, 25, 23);
            icon.selectedIndex = DYE_IDS[i];
            icon.image = button.image;
            root.setChild(child++, icon.id, 23, rowY);

            root.setChild(child++, WidgetFactory.createTextWidget(widgets, PREVIEW_LABEL_BASE_ID + i, ROOT_ID, DYE_NAMES[i], 134, fonts[1], 16773847).id, 53, rowY + 3);
        }

        Widget atlas = WidgetFactory.createWidget(widgets, PREVIEW_ATLAS_ID, ROOT_ID, 5, 252, 92);
        atlas.image = new WidgetSprite("Journal/AtlasStage_v3", 0.65625F, 0.46f);
        root.setChild(child++, atlas.id, 213, 64);

        Widget icon = WidgetFactory.createWidget(widgets, SELECTED_DYE_ICON_ID, ROOT_ID, 5, 95, 87);
        icon.image = button.image;
        root.setChild(child++, icon.id, Utils.centerInBox(274, icon.width, 2, 202), 66);

        Widget name = WidgetFactory.createTextWidget(widgets, NAME_ID, ROOT_ID, "", 274, fonts[2], 16773847);
        name.selectable = true;
        root.setChild(child++, name.id, 202, 161);

        Widget source = WidgetFactory.createTextWidget(widgets, SOURCE_ID, ROOT_ID, "", 274, fonts[0], 16773847);
        source.selectable = true;
        root.setChild(child++, source.id, 202, 182);

        Widget tabLinkMain = WidgetFactory.createWidget(widgets, DIVIDER_ID, ROOT_ID, 3, 252, 1);
        tabLinkMain.color = 2701885;
        root.setChild(child++, tabLinkMain.id, 213, 199);

        Widget stateLabel = WidgetFactory.createTextWidget(widgets, STATE_ID, ROOT_ID, "", 274, fonts[1], 16773847);
        stateLabel.selectable = true;
        root.setChild(child++, stateLabel.id, 202, 205);

        Widget detailLabel = WidgetFactory.createTextWidget(widgets, COST_ID, ROOT_ID, "", 274, fonts[0], 16773847);
        detailLabel.selectable = true;
        root.setChild(child++, detailLabel.id, 202, 225);

        Widget hintLabel = WidgetFactory.createTextWidget(widgets, HINT_ID, ROOT_ID, "", 274, fonts[0], 16773847);
        hintLabel.selectable = true;
        root.setChild(child++, hintLabel.id, 202, 243);

        // These colours replace the ones passed when the three labels were created.
        widgets[SOURCE_ID].color = 12897474;
        widgets[COST_ID].color = 12897474;
        widgets[HINT_ID].color = 16108935;

        // Apply, Unlock and Confirm share position (352, 263), and Revert and Cancel share (213,
        // 263); updateDyeState shows at most one button of each group and never touches Back.
        child = addButtonPair(widgets, root, child, BACK_BUTTON_ID, "Back", "Back to Collection overview", 18, 271, 65, fonts[0]);
        child = addButtonPair(widgets, root, child, APPLY_BUTTON_ID, "Apply dye", "Apply the selected dye", 352, 263, 113, fonts[1]);
        child = addButtonPair(widgets, root, child, DISCARD_BUTTON_ID, "Revert dye", "Revert this item's appearance", 213, 263, 118, fonts[1]);
        child = addButtonPair(widgets, root, child, UNLOCK_BUTTON_ID, "Unlock dye", "Review the item cost before unlocking", 352, 263, 113, fonts[1]);
        child = addButtonPair(widgets, root, child, CONFIRM_BUTTON_ID, "Confirm unlock", "Consume one item to unlock this dye", 352, 263, 113, fonts[1]);
        child = addButtonPair(widgets, root, child, CANCEL_BUTTON_ID, "Cancel", "Cancel the unlock", 213, 263, 118, fonts[1]);
        WidgetFactory.growRowArrays(child, root);
        // With slot -1 nothing is chosen: rows lose their action, captions clear, the name reads
        // "Loading dyes..." and every action button hides.
        updateDyeState(widgets, -1, 0, 0, -1, -1, false);
    }

    public static void updateDyeState(Widget[] widgets, int selectedSlot, int unlockedMask, int eliteMask, int activeDye, int previewDye, boolean confirmVisible) {
        if (!isReady(widgets)) {
            return;
        }

        boolean slotChosen = selectedSlot >= 0;
        boolean selectedUnlocked = slotChosen && (unlockedMask & (1 << selectedSlot)) != 0;
        // Elite means the mask bit is set but the dye is still locked, so it never overlaps
        // selectedUnlocked; that is what keeps Apply and Unlock apart.
        boolean isElite = slotChosen && (eliteMask & (1 << selectedSlot)) != 0 && !selectedUnlocked;
        // Preview-range slots compare against activeDye and the others against previewDye; slot 5
        // with previewDye 5 reads "Active dye" and hides Apply, while -1 falls outside the range
        // and uses previewDye.
        int targetDye = isPreviewSlot(selectedSlot) ? activeDye : previewDye;

        for (int i = 0; i < DYE_COUNT; i++) {
            boolean equipped = i == activeDye || i == previewDye;
            boolean unlocked = (unlockedMask & (1 << i)) != 0;
            Widget row = widgets[PREVIEW_ROW_BASE_ID + i];
            // The selected row gets the highlight colour; other rows alternate by slot parity.
            row.color = selectedSlot == i ? 4347473 : i % 2 == 0 ? 2701885 : 1120797;
            // Rows become clickable and get a hover target only once a slot is chosen; -1 clears
            // the hover target.
            row.actionKind = slotChosen ? 1 : 0;
            row.hoverWidgetId = slotChosen ? row.id : -1;
            // A dye matching either activeDye or previewDye counts as equipped, and that wins over
            // unlocked or selected when choosing the label colour.
            widgets[PREVIEW_LABEL_BASE_ID + i].color = equipped ? 16108935 : (unlocked || selectedSlot == i) ? 16773847 : 12897474;
            widgets[PREVIEW_ICON_BASE_ID + i].unused = unlocked;
        }

        widgets[COUNT_ID].caption = slotChosen ? Integer.bitCount(unlockedMask) + " / " + DYE_COUNT + " unlocked" : "";
        widgets[SELECTED_DYE_ICON_ID].selectedIndex = slotChosen ? DYE_IDS[selectedSlot] : -1;
        widgets[NAME_ID].caption = slotChosen ? DYE_NAMES[selectedSlot] : "Loading dyes...";
        widgets[SOURCE_ID].caption = !slotChosen ? "" : isPreviewSlot(selectedSlot)
            ? "Drops from Man, Woman, Farmer, Thief or Chaos druid"
            : "Available from the EP Exchange";
        // Confirm mode takes precedence, then the active-dye check, then unlock state; the cost
        // line below follows the same order.
        widgets[STATE_ID].caption = !slotChosen ? "" : confirmVisible
            ? "Confirm permanent unlock"
            : selectedSlot == targetDye ? "Active dye"
            : selectedUnlocked ? "Unlocked"
            : "Locked preview";
        widgets[STATE_ID].color = confirmVisible || selectedUnlocked ? 16108935 : 16773847;
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        String displayName = slotChosen ? DYE_NAMES[selectedSlot].toLowerCase(Locale.ROOT) : "";
        widgets[COST_ID].caption = !slotChosen ? "" : confirmVisible
            ? StringUtil.concat("Consume 1 ", displayName, " from your backpack.")
            : selectedSlot == targetDye ? "Applies when you wear compatible gear."
            : selectedUnlocked ? "Use this colour on compatible gear."
            : StringUtil.concat("Requires 1 ", displayName, " in your backpack.");
        // The confirm-mode hint outranks the elite review hint; otherwise the hint is blank.
        widgets[HINT_ID].caption = confirmVisible ? "This permanently unlocks the colour."
            : isElite ? "Review the cost before you confirm." : "";

        // Apply needs an unlocked choice that is not the target dye, Revert needs any target dye,
        // and Unlock and Confirm need an elite choice; while confirming, every action except
        // Confirm and Cancel is hidden.
        setButtonEnabled(APPLY_BUTTON_ID, selectedUnlocked && selectedSlot != targetDye && !confirmVisible, widgets);
        setButtonEnabled(DISCARD_BUTTON_ID, slotChosen && targetDye >= 0 && !confirmVisible, widgets);
        setButtonEnabled(UNLOCK_BUTTON_ID, isElite && !confirmVisible, widgets);
        setButtonEnabled(CONFIRM_BUTTON_ID, confirmVisible && isElite, widgets);
        setButtonEnabled(CANCEL_BUTTON_ID, confirmVisible, widgets);
    }

    public static boolean isOpen(Widget[] widgets) {
        // Open means both the tab and widget 60011 are visible; setLocked(widgets, true) is what
        // reveals the tab.
        return isReady(widgets) && !widgets[TAB_ID].isHidden && !widgets[60011].isHidden;
    }

    public static boolean isReady(Widget[] widgets) {
        // Requires the panel root and tab icon to exist, so updateDyeState does nothing before
        // buildInterface.
        return widgets != null && widgets.length > COUNT_ID && widgets[ROOT_ID] != null && widgets[BUTTON_ID] != null;
    }

    public static boolean isPreviewSlot(int itemSlot) {
        // Half-open range: 0 to 3 match, while 4 and the unchosen -1 do not.
        return itemSlot >= PREVIEW_RANGE_START && itemSlot < PREVIEW_RANGE_END;
    }

    public static boolean isPreviewAtlas(int targetWidgetId) {
        // True only for the selected-dye icon in the detail pane.
        return targetWidgetId == SELECTED_DYE_ICON_ID;
    }

    public static boolean isPreviewId(int widgetId) {
        // Matches the seven row icons, ids 60976 to 60982.
        return widgetId >= PREVIEW_ICON_BASE_ID && widgetId < PREVIEW_ICON_BASE_ID + DYE_COUNT;
    }

    public static void setButtonEnabled(int id, boolean enabled, Widget[] widgets) {
        // Button and caption always share one hidden flag; there is no isReady check here, so both
        // ids must already be built.
        widgets[id].isHidden = widgets[id + BUTTON_LABEL_OFFSET].isHidden = !enabled;
    }

    public static void setLocked(Widget[] widgets, boolean locked) {
        Widget button = widgets[TAB_ID];
        // Passing true reveals the caption, icon and tab together, and false hides all three;
        // unlike the other updaters it does not check isReady.
        widgets[THREAD_ID].isHidden = widgets[BUTTON_ID].isHidden = !locked;
        button.isHidden = !locked;
    }
}
