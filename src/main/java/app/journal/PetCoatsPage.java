/*
 * Builds and updates a pet coats page and the control that opens it from the chat page. buildPage
 * must run once first: it creates all widgets at fixed ids, starts the open control hidden, and
 * shows the loading state. updateCoatState then redraws the coat list and the details panel from
 * bit masks, where bit i stands for COAT_NAMES[i]. setCoatsEnabled shows or hides the open control
 * on the chat page.
 */
package app.journal;

import app.sprite.WidgetSprite;
import render.text.Font;

public abstract class PetCoatsPage {
    private static final int PAGE_ID = 63360, OPEN_BUTTON_ID = 63362, FRAME_ID = 63373, LEFT_PANEL_ID = 63374,
            RIGHT_PANEL_ID = 63375, TITLE_ID = 63376, OPTION_COUNT_ID = 63377, PREVIEW_BASE_ID = 63387,
            OPTION_BUTTON_BASE_ID = 63367, OPTION_LABEL_BASE_ID = 63393, STAGE_ARTWORK_ID = 63378,
            STAGE_ICON_ID = 63379, STAGE_TITLE_ID = 63380, STAGE_SOURCE_ID = 63381, DIVIDER_ID = 63399,
            STAGE_STATUS_ID = 63382, STAGE_DETAILS_ID = 63383,
            BACK_BUTTON_ID = 63364, BACK_TEXT_ID = 63384, APPLY_BUTTON_ID = 63365,
            APPLY_TEXT_ID = 63385, RESTORE_BUTTON_ID = 63366, RESTORE_TEXT_ID = 63386,
            OPEN_TITLE_ID = 60994, OPEN_ICON_ID = 60995, CHAT_PAGE_ID = 60940;
    public static final String[] COAT_NAMES = {"Black and white", "Gray", "Ginger", "Black", "Brown tabby", "Blue-gray"};
    public static final int COAT_COUNT = COAT_NAMES.length;
    /**
     * With six coats this is 63, with every coat's bit set.
     */
    public static final int ALL_COATS = (1 << COAT_COUNT) - 1;

    /** Adds the pet coats control to the chat page and builds the pet coats page with its coat choices and buttons. */
    public static void buildPage(Widget[] widgets, Font[] fonts) {
        var chatPage = widgets[CHAT_PAGE_ID];
        int chatButtonCount = chatPage.childIdList.length;
        // The chat page's arrays are first grown by three slots, one for each control appended at
        // the existing child count.
        JournalLayout.growRowArrays(chatButtonCount + 3, chatPage);
        var openButton = JournalLayout.createLabeledWidget(widgets, OPEN_BUTTON_ID, chatPage.id, "Open Pet coats", 110, 18);
        chatPage.setChild(chatButtonCount, openButton.id, 344, 3);
        var openTitle = JournalLayout.createTextWidget(widgets, OPEN_TITLE_ID, chatPage.id, "Pet coats", 86, fonts[1], 0xFFF2D7);
        openTitle.selectable = true;
        chatPage.setChild(chatButtonCount + 1, openTitle.id, 364, 5);
        var openIcon = JournalLayout.createWidget(widgets, OPEN_ICON_ID, chatPage.id, 5, 18, 18);
        openIcon.selectedIndex = 1561;
        openIcon.image = widgets[60041].image;
        chatPage.setChild(chatButtonCount + 2, OPEN_ICON_ID, 347, 3);
        // The open control stays hidden until setCoatsEnabled(true) is called. This call must
        // follow the creation of the three widgets it reads.
        setCoatsEnabled(widgets, false);

        var root = JournalLayout.createWidget(widgets, PAGE_ID, PAGE_ID, 0, 487, 334);
        root.allocateChildren(39);
        var frame = JournalLayout.createWidget(widgets, FRAME_ID, PAGE_ID, 3, 487, 301);
        frame.color = 0x111A1D;
        JournalLayout.resetWidget(frame);
        root.setChild(0, frame.id, 0, 0);
        root.setChild(1, 59050, 0, 0);
        root.setChild(2, 59051, 108, 46);
        root.setChild(3, 5384, 463, 3);

        var leftPanel = JournalLayout.createWidget(widgets, LEFT_PANEL_ID, PAGE_ID, 3, 185, 236);
        leftPanel.color = 0x1B2529;
        root.setChild(4, leftPanel.id, 10, 56);
        var rightPanel = JournalLayout.createWidget(widgets, RIGHT_PANEL_ID, PAGE_ID, 3, 274, 236);
        rightPanel.color = 0x1B2529;
        root.setChild(5, rightPanel.id, 202, 56);
        root.setChild(6, JournalLayout.createTextWidget(widgets, TITLE_ID, PAGE_ID, "Pet coats", 90, fonts[2], 0xFFF2D7).id, 18, 60);
        var count = JournalLayout.createTextWidget(widgets, OPTION_COUNT_ID, PAGE_ID, "", 0, fonts[0], 0xC4CCC2);
        count.modelVisible = true;
        count.selectable = true;
        root.setChild(7, count.id, 185, 63);

        // Children 0 to 7 are fixed. Each coat then adds three children: button, preview and
        // label.
        int childIndex = 8;
        for (int index = 0; index < COAT_COUNT; index++) {
            // Coat rows are 30 pixels apart, so the last of the six rows sits at y 234.
            int y = 84 + index * 30;
            var button = JournalLayout.createLabeledWidget(widgets, OPTION_BUTTON_BASE_ID + index, PAGE_ID,
                    "Preview " + COAT_NAMES[index], 169, 27);
            root.setChild(childIndex++, button.id, 18, y);
            var preview = JournalLayout.createWidget(widgets, PREVIEW_BASE_ID + index, PAGE_ID, 5, 33, 25);
            // Each preview's indexes are offset by its coat number from the same bases
            // updateCoatState uses for the stage icon. Coat 2, for example, gets 770 and 1563.
            preview.hoverIndex = 768 + index;
            preview.selectedIndex = 1561 + index;
            preview.image = openIcon.image;
            root.setChild(childIndex++, preview.id, 22, y + 1);
            root.setChild(childIndex++, JournalLayout.createTextWidget(widgets, OPTION_LABEL_BASE_ID + index, PAGE_ID, COAT_NAMES[index], 124, fonts[1], 0xFFF2D7).id, 61, y + 5);
        }

        var stage = JournalLayout.createWidget(widgets, STAGE_ARTWORK_ID, PAGE_ID, 5, 252, 108);
        stage.image = new WidgetSprite("Journal/AtlasStage_v3", 0.65625f, 0.54f);
        root.setChild(childIndex++, stage.id, 213, 64);
        var icon = JournalLayout.createWidget(widgets, STAGE_ICON_ID, PAGE_ID, 5, 238, 98);
        icon.image = openIcon.image;
        root.setChild(childIndex++, icon.id, 220, 69);

        var stageText = JournalLayout.createTextWidget(widgets, STAGE_TITLE_ID, PAGE_ID, "", 274, fonts[2], 0xFFF2D7);
        stageText.selectable = true;
        root.setChild(childIndex++, stageText.id, 202, 177);
        var source = JournalLayout.createTextWidget(widgets, STAGE_SOURCE_ID, PAGE_ID, "From Gertrude", 274, fonts[0], 0xFFF2D7);
        source.selectable = true;
        root.setChild(childIndex++, source.id, 202, 198);
        widgets[STAGE_SOURCE_ID].color = 0xC4CCC2;
        var divider = JournalLayout.createWidget(widgets, DIVIDER_ID, PAGE_ID, 3, 252, 1);
        divider.color = 0x293A3D;
        root.setChild(childIndex++, divider.id, 213, 216);
        var status = JournalLayout.createTextWidget(widgets, STAGE_STATUS_ID, PAGE_ID, "", 274, fonts[1], 0xFFF2D7);
        status.selectable = true;
        root.setChild(childIndex++, status.id, 202, 221);
        var details = JournalLayout.createTextWidget(widgets, STAGE_DETAILS_ID, PAGE_ID, "", 274, fonts[0], 0xFFF2D7);
        details.selectable = true;
        root.setChild(childIndex++, details.id, 202, 241);
        widgets[STAGE_DETAILS_ID].color = 0xC4CCC2;

        root.setChild(childIndex++, JournalLayout.createLabeledWidget(widgets, BACK_BUTTON_ID, PAGE_ID, "Back to Dyes", 65, 22).id, 18, 268);
        var back = JournalLayout.createTextWidget(widgets, BACK_TEXT_ID, PAGE_ID, "Back", 65, fonts[0], 0xFFF2D7);
        back.selectable = true;
        root.setChild(childIndex++, back.id, 18, 272);
        root.setChild(childIndex++, JournalLayout.createLabeledWidget(widgets, APPLY_BUTTON_ID, PAGE_ID, "Apply the selected cat coat", 113, 22).id, 352, 263);
        var apply = JournalLayout.createTextWidget(widgets, APPLY_TEXT_ID, PAGE_ID, "Apply coat", 113, fonts[1], 0xFFF2D7);
        apply.selectable = true;
        root.setChild(childIndex++, apply.id, 352, 267);
        root.setChild(childIndex++, JournalLayout.createLabeledWidget(widgets, RESTORE_BUTTON_ID, PAGE_ID, "Restore the cat's original coat", 118, 22).id, 213, 263);
        var restore = JournalLayout.createTextWidget(widgets, RESTORE_TEXT_ID, PAGE_ID, "Original coat", 118, fonts[1], 0xFFF2D7);
        restore.selectable = true;
        root.setChild(childIndex++, restore.id, 213, 267);
        // This passes the final child count: 8 fixed, 18 for six coats and 13 after, for 39 in
        // all.
        JournalLayout.growRowArrays(childIndex, root);

        // With no active coat, the page starts in its loading state: all options are inactive,
        // apply and restore are hidden, and the title reads "Loading pet coats...".
        updateCoatState(widgets, -1, 0, -1, false);
    }

    /** Updates the coat list, the stage artwork and texts, and the visibility of the apply and restore actions. */
    public static void updateCoatState(Widget[] widgets, int activeCoat, int ownedCoats, int favouriteCoat, boolean activeCat) {
        // A negative activeCoat means nothing is selected yet. Otherwise activeCoat must be below
        // COAT_COUNT, because it indexes COAT_NAMES.
        boolean hasAdultCat = activeCoat >= 0;
        boolean owned = hasAdultCat && (ownedCoats & (1 << activeCoat)) != 0;
        // Active means the previewed coat is also the favourite coat.
        boolean active = hasAdultCat && activeCoat == favouriteCoat;

        for (int index = 0; index < COAT_COUNT; index++) {
            boolean coatOwned = (ownedCoats & (1 << index)) != 0;
            Widget button = widgets[OPTION_BUTTON_BASE_ID + index];
            // The previewed coat is highlighted, and the other rows alternate between two colours.
            button.color = activeCoat == index ? 0x425651 : index % 2 == 0 ? 0x293A3D : 0x111A1D;
            button.actionKind = hasAdultCat ? 1 : 0;
            button.hoverWidgetId = hasAdultCat ? button.id : -1;
            Widget label = widgets[OPTION_LABEL_BASE_ID + index];
            // The favourite coat's label gets the highlight colour first. Owned coats and the
            // previewed coat come next, and the remaining coats are dimmed.
            label.color = favouriteCoat == index ? 0xF5CD87 : coatOwned || index == activeCoat ? 0xFFF2D7 : 0xC4CCC2;
            widgets[PREVIEW_BASE_ID + index].unused = coatOwned;
        }
        // For example, ownedCoats 5, with bits 0 and 2 set, shows "2 / 6 unlocked".
        widgets[OPTION_COUNT_ID].caption = hasAdultCat ? Integer.bitCount(ownedCoats) + " / " + COAT_COUNT + " unlocked" : "";
        widgets[STAGE_ICON_ID].hoverIndex = hasAdultCat ? 768 + activeCoat : -1;
        widgets[STAGE_ICON_ID].selectedIndex = hasAdultCat ? 1561 + activeCoat : -1;
        widgets[STAGE_TITLE_ID].caption = hasAdultCat ? COAT_NAMES[activeCoat] : "Loading pet coats...";
        // The status reads Active when the favourite is being previewed and the cat is out,
        // Preferred otherwise, then Unlocked or Locked preview depending on ownership.
        widgets[STAGE_STATUS_ID].caption = !hasAdultCat ? "" : active ? activeCat ? "Active coat" : "Preferred coat" : owned ? "Unlocked" : "Locked preview";
        widgets[STAGE_STATUS_ID].color = owned ? 0xF5CD87 : 0xFFF2D7;
        widgets[STAGE_DETAILS_ID].caption = !hasAdultCat ? ""
                : owned ? activeCat ? active ? "Your cat is wearing this coat." : "Applies to the adult cat following you." : "Applies the next time you release an adult cat."
                : "Obtain this adult cat to unlock its coat.";
        // Apply is offered only for an owned coat that is not already the favourite.
        boolean applyHidden = !owned || active;
        widgets[APPLY_TEXT_ID].isHidden = widgets[APPLY_BUTTON_ID].isHidden = applyHidden;
        boolean noPreferredCoat = favouriteCoat < 0;
        // Restore is offered whenever some coat is set as favourite, whichever coat is being
        // previewed.
        widgets[RESTORE_TEXT_ID].isHidden = widgets[RESTORE_BUTTON_ID].isHidden = noPreferredCoat;
    }

    public static boolean isLoaded(Widget[] widgets) {
        // DIVIDER_ID is the highest page id, so the length check covers every page widget.
        return widgets != null && widgets.length > DIVIDER_ID && widgets[PAGE_ID] != null && widgets[OPEN_BUTTON_ID] != null;
    }

    public static boolean isCoatWidget(int id) {
        // Matches the stage icon or one of the six preview ids, 63387 to 63392.
        return id == STAGE_ICON_ID || id >= PREVIEW_BASE_ID && id < PREVIEW_BASE_ID + COAT_COUNT;
    }

    public static boolean isActiveCoatWidget(int id) {
        return id == STAGE_ICON_ID;
    }

    public static void setCoatsEnabled(Widget[] widgets, boolean enabled) {
        var open = widgets[OPEN_BUTTON_ID];
        var openIcon = widgets[OPEN_ICON_ID];
        var openTitle = widgets[OPEN_TITLE_ID];
        // The button, its icon and its title are always shown or hidden together.
        openTitle.isHidden = openIcon.isHidden = open.isHidden = !enabled;
    }
}
