/*
 * Builds and drives a loadout screen inside the bank interface, stored directly in a shared Widget
 * array under fixed ids. buildLoadoutPanel creates every widget once, places children under
 * parents through appendWidgetEntries, and leaves the new panels hidden. applyLoadoutState then
 * toggles visibility and resizes for the open, bank, quick-load, shared and import modes. While
 * the loadout view covers the bank, it saves and later restores the hidden flags of the bank's own
 * children. refreshSlots switches the 30 preset squares between a plain 8-wide grid and the
 * 12-slot equipment layout, whose per-slot offsets are precomputed in slotX and slotY.
 */
package app.journal;

import java.util.Arrays;
import render.text.Font;

public abstract class LoadoutLayout {
    /**
     * Maps display position i (read left to right, four per row) to the item slot whose square
     * appears there; SLOT_NAMES gives the label for the same position.
     */
    public static final int[] SLOT_ORDER = {0, 2, 1, 14, 3, 4, 5, 13, 7, 9, 10, 12};
    public static final String[] SLOT_NAMES = {"Head", "Neck", "Cape", "Wings", "Weapon", "Body", "Off-hand", "Ammo", "Legs", "Hands", "Feet", "Ring"};
    /**
     * Per-slot offset from a square's plain grid position to its equipment position, indexed by
     * slot; slots not in SLOT_ORDER keep X at -2048 and Y at 0.
     */
    public static final int[] slotX = new int[20];
    public static final int[] slotY = new int[20];

    static {
        Arrays.fill(slotX, -2048);
        for (int i = 0; i < SLOT_ORDER.length; i++) {
            int slot = SLOT_ORDER[i];
            // The grid places slot s at (s%8*32+10, s/8*32+73) and refreshSlots places display
            // index i at (23+i%4*64, 73+i/4*42), so the difference is stored; for i=3, slot 14, X
            // = 13+192-192 = 13 and Y = 0-32 = -32.
            slotX[slot] = 13 + i % 4 * 64 - slot % 8 * 32;
            slotY[slot] = i / 4 * 42 - slot / 8 * 32;
        }
    }

    /**
     * One zero-length array is shared by all three child arrays; appendWidgetEntries replaces them
     * with grown copies instead of writing into them, so the sharing never leaks entries between
     * arrays.
     */
    public static Widget createEmptyWidget(Widget[] widgets, int id, int parentId, int width, int height) {
        Widget widget = Widget.createChatIconWidget(widgets, id, parentId, 0, width, height);
        int[] empty = new int[0];
        widget.childIdList = empty;
        widget.childX = empty;
        widget.childY = empty;
        return widget;
    }

    /**
     * Must run once, after widget 5292 exists with exactly 28 children; otherwise it throws
     * IllegalStateException before creating anything.
     */
    public static void buildLoadoutPanel(Widget[] widgets, Font[] fonts) {
        Widget bank = widgets[5292];
        if (bank == null || bank.childIdList == null || bank.childIdList.length != 28)
            throw new IllegalStateException("Bank widget is unavailable for loadouts");

        Font title = fonts[0];
        // panel is the quick-load strip and main the full loadout view; both are placed at the
        // same spot in the bank and applyLoadoutState shows at most one of them.
        Widget panel = createEmptyWidget(widgets, 64701, bank.id, 472, 35);
        Widget main = createEmptyWidget(widgets, 64702, bank.id, 472, 260);
        Widget preset = createEmptyWidget(widgets, 64721, main.id, 273, 260);
        createTextWidget(widgets, 64700, bank.id, "Loadouts", 75, 20, title, 0xffd692, true);
        Widget closeButton = Widget.createChatIconWidget(widgets, 64806, bank.id, 3, 75, 20);
        closeButton.color = 0x39463d;

        Widget leftBack = Widget.createChatIconWidget(widgets, 64800, main.id, 3, 472, main.height);
        leftBack.color = 0x242c2a;
        Widget gear = Widget.createChatIconWidget(widgets, 64801, main.id, 3, 187, 230);
        gear.color = 0x1b2622;
        Widget inventory = Widget.createChatIconWidget(widgets, 64802, main.id, 3, 273, 248);
        inventory.color = 0x1b2622;
        createTextWidget(widgets, 64803, main.id, "Bank items", 125, 23, title, 0xffd692, false);
        createTextWidget(widgets, 64716, main.id, "Find", 45, 24, title, 0x94dfcb, true);
        Widget find = createEmptyWidget(widgets, 64717, main.id, 170, 212);
        // Five-wide result list for Find, inside the Find container 64717, whose height
        // applyLoadoutState later sets to main.height - 32.
        initListWidget(widgets, 64718, find.id, 5, 0, true, 2, 4);
        appendWidgetEntries(find, 64718, 0, 0);
        Widget loadouts = createEmptyWidget(widgets, 64722, main.id, 245, 180);
        Widget share = createEmptyWidget(widgets, 64728, main.id, 245, 180);
        initListWidget(widgets, 64729, share.id, 7, 0, true, 2, 4);
        appendWidgetEntries(share, 64729, 0, 0);
        createTextWidget(widgets, 64725, main.id, "Shared loadouts", 180, 22, title, 0xffd692, false);
        createTextWidget(widgets, 64723, main.id, "Back", 55, 24, title, 0x94dfcb, true);
        createTextWidget(widgets, 64724, main.id, "Import code", 91, 24, title, 0x94dfcb, true);
        createTextWidget(widgets, 64730, main.id, "Back to preset", 95, 24, title, 0x94dfcb, true);
        createTextWidget(widgets, 64731, main.id, "", 168, 24, title, 0xffd692, false);
        // Twenty loadout rows stacked 28 px apart inside container 64722, so the last row starts
        // at y 532, well past the container's height.
        for (int i = 0; i < 20; i++) {
            createTextWidget(widgets, 64780 + i, loadouts.id, "", 243, 25, title, 0xe9e9df, true);
            appendWidgetEntries(loadouts, 64780 + i, 0, i * 28);
        }
        createTextWidget(widgets, 64703, preset.id, "<", 25, 25, title, 0x94dfcb, true);
        createTextWidget(widgets, 64704, preset.id, ">", 25, 25, title, 0x94dfcb, true);
        createTextWidget(widgets, 64705, preset.id, "Choose a preset", 168, 25, title, 0xffd692, true);
        createTextWidget(widgets, 64706, preset.id, "+ New", 44, 25, title, 0x94dfcb, true);
        createTextWidget(widgets, 64707, preset.id, "Equipment", 88, 25, title, 0xe9e9df, true);
        createTextWidget(widgets, 64708, preset.id, "Inventory", 88, 25, title, 0xe9e9df, true);
        createTextWidget(widgets, 64709, preset.id, "Familiar", 88, 25, title, 0xe9e9df, true);
        createTextWidget(widgets, 64710, preset.id, "", 130, 23, title, 0x94dfcb, true);
        createTextWidget(widgets, 64711, preset.id, "Choose pouch", 128, 23, title, 0xe9e9df, true);
        createTextWidget(widgets, 64720, preset.id, "", 265, 11, title, 0xa2b4ac, false);
        createTextWidget(widgets, 64712, preset.id, "Load", 51, 26, title, 0x94dfcb, true);
        createTextWidget(widgets, 64713, preset.id, "Save current", 87, 26, title, 0xffd692, true);
        createTextWidget(widgets, 64714, preset.id, "Options", 62, 26, title, 0xe9e9df, true);
        createTextWidget(widgets, 64715, preset.id, "Codes", 63, 26, title, 0xe9e9df, true);
        // The 30 squares are appended first, so index i of preset's child arrays is square
        // 64810+i, which refreshSlots relies on when it moves squares by index; the grid is 8 wide
        // at 32 px steps, e.g. square 9 sits at (42, 105).
        for (int i = 0; i < 30; i++) {
            Widget square = Widget.createChatIconWidget(widgets, 64810 + i, preset.id, 3, 31, 31);
            square.color = 0x39463d;
            appendWidgetEntries(preset, 64810 + i, i % 8 * 32 + 10, i / 8 * 32 + 73);
        }
        // An 8 by 4 list laid over the squares' area at (10, 73); in equipment mode refreshSlots
        // hands it the slotX and slotY offsets.
        initListWidget(widgets, 64719, preset.id, 8, 4, true, 0, 0);
        appendWidgetEntries(preset, 64719, 10, 73);
        // Each slot label sits 12 px left of, and 29 px below the top of, the equipment square at
        // the same display index.
        for (int i = 0; i < 12; i++) {
            Widget label = createTextWidget(widgets, 64840 + i, preset.id, SLOT_NAMES[i], 56, 13, title, 0xa2b4ac, false);
            label.selectable = true;
            appendWidgetEntries(preset, 64840 + i, i % 4 * 64 + 11, i / 4 * 42 + 102);
        }
        // Buttons 64712-64715 and hint 64720 start at y 0; applyLoadoutState moves them to the
        // bottom once the height is known.
        appendWidgetEntries(preset, 64703, 0, 0, 64705, 28, 0, 64704, 199, 0, 64706, 227, 0,
                64707, 0, 25, 64708, 91, 25, 64709, 182, 25, 64710, 0, 50, 64711, 138, 50, 64720, 3, 0,
                64712, 0, 0, 64713, 54, 0, 64714, 144, 0, 64715, 209, 0);
        Widget selection = Widget.createChatIconWidget(widgets, 64805, main.id, 3, 273, 25);
        selection.color = 0x516a60;
        // 64725/64731 and 64722/64728 share positions; applyLoadoutState shows only the shared
        // pair or the import pair.
        appendWidgetEntries(main, 64800, 0, 0, 64801, 0, 0, 64802, 193, 0, 64803, 8, 1,
                64716, 135, 1, 64717, 2, 29, 64805, 193, 25, 64721, 193, 0,
                64725, 199, 3, 64723, 193, 27, 64724, 371, 27, 64722, 201, 56, 64728, 201, 39,
                64731, 199, 3, 64730, 369, 3);
        createTextWidget(widgets, 64804, panel.id, "Quick load", 62, 30, title, 0xffd692, false);
        createTextWidget(widgets, 64726, panel.id, "<", 27, 30, title, 0x94dfcb, true);
        createTextWidget(widgets, 64727, panel.id, ">", 27, 30, title, 0x94dfcb, true);
        appendWidgetEntries(panel, 64804, 6, 0, 64726, 66, 0, 64727, 434, 0);
        // Quick-load slot i uses three ids, square 64741+3i, list 64742+3i and text 64740+3i,
        // stacked at x 95+33i; slot 9 lands at x 392 and ends at 423, before the > button at 434.
        for (int i = 0; i < 10; i++) {
            Widget square = Widget.createChatIconWidget(widgets, 64741 + i * 3, panel.id, 3, 31, 31);
            square.color = 0x39463d;
            initListWidget(widgets, 64742 + i * 3, panel.id, 1, 1, false, 0, 0);
            createTextWidget(widgets, 64740 + i * 3, panel.id, "", 31, 31, title, 0xe9e9df, true);
            appendWidgetEntries(panel, 64741 + i * 3, 95 + i * 33, 0,
                    64742 + i * 3, 95 + i * 33, 0,
                    64740 + i * 3, 95 + i * 33, 0);
        }
        appendWidgetEntries(bank, 64701, 7, 59, 64702, 7, 59, 64806, 384, 2, 64700, 384, 2);
        // Everything starts hidden; main must start hidden because applyLoadoutState reads
        // main.isHidden as the flag for whether bank mode is already applied.
        widgets[64806].isHidden = widgets[64700].isHidden = true;
        main.isHidden = panel.isHidden = true;
    }

    /**
     * The option arrays are sized width*height, so a zero dimension gives empty arrays; checked
     * sets visible as well.
     */
    public static void initListWidget(Widget[] widgets, int id, int parentId, int width, int height, boolean checked, int fixedWidth, int itemCount) {
        Widget widget = Widget.createChatIconWidget(widgets, id, parentId, 2, width, height);
        widget.itemIds = new int[width * height];
        widget.itemAmounts = new int[width * height];
        widget.itemFlags = new int[width * height];
        widget.itemSpacingX = fixedWidth;
        widget.itemSpacingY = itemCount;
        widget.checked = checked;
        widget.visible = checked;
    }

    /**
     * open shows the header and close button, bank switches to the full loadout view, quickVisible
     * shows the quick strip outside bank mode, and sharedOpen or importOpen swap the preset pane
     * for the shared list or the import view. Until ids up to 64851 exist, it returns without
     * effect.
     */
    public static void applyLoadoutState(Widget[] widgets, boolean open, boolean bank, boolean quickVisible, boolean sharedOpen, boolean importOpen) {
        if (widgets == null || widgets.length < 64852 || widgets[64702] == null)
            return;

        Widget main = widgets[64702];
        Widget bookWidget = widgets[5292];
        Widget bankButton = widgets[5385];
        // Because of this check, the save and restore below run only when bank mode actually
        // changes.
        boolean book = !main.isHidden;
        widgets[64700].isHidden = widgets[64806].isHidden = !open;
        widgets[64700].actionText = widgets[64700].caption = bank ? "Back to bank" : "Loadouts";
        widgets[64701].isHidden = !open || bank || !quickVisible;

        if (bank != book) {
            // On entering bank mode, a fresh array records the hidden flag of bank children 2-26
            // (except 3) before they are hidden; on leaving, those flags are restored and the
            // array is dropped. Children 0, 1, 3 and 27 are never touched.
            if (bank)
                bookWidget.slotFlags = new boolean[27];

            for (int i = 2; i < 27; i++) {
                if (i == 3)
                    continue;

                Widget widget = widgets[bookWidget.childIdList[i]];
                if (widget != null) {
                    if (bank) {
                        bookWidget.slotFlags[i] = widget.isHidden;
                        widget.isHidden = true;
                    } else {
                        widget.isHidden = bookWidget.slotFlags[i];
                    }
                }
            }

            if (!bank)
                bookWidget.slotFlags = null;

            main.isHidden = !bank;
        }

        // When the strip shows outside bank mode, child 2 moves down by 35, the strip's height,
        // and widget 5385 shrinks by 35: y 96 and height-161 instead of 61 and height-126.
        int scroll = open && !bank && quickVisible ? 35 : 0;
        bookWidget.childY[2] = 61 + scroll;
        bankButton.height = bookWidget.height - 126 - scroll;

        if (!bank)
            return;

        // Height is 434 or 241 depending on the bank's hoverEnabled flag, and the three
        // backgrounds follow it.
        main.height = (bookWidget.tallLayout ? 499 : 306) - 65;
        widgets[64800].height = main.height;
        widgets[64801].height = main.height;
        widgets[64802].height = main.height;
        Widget preset = widgets[64721];
        preset.isHidden = sharedOpen || importOpen;
        widgets[64805].isHidden = sharedOpen || importOpen;

        // preset is built 260 tall, so the first bank-mode call always repositions; at height 241
        // the buttons go to y 212 and hint 64720 to y 201.
        if (preset.height != main.height) {
            preset.height = main.height;
            int y = main.height - 29;

            for (int i = 0; i < preset.childIdList.length; i++) {
                if (preset.childIdList[i] == 64720)
                    preset.childY[i] = main.height - 40;
                else if (preset.childIdList[i] >= 64712 && preset.childIdList[i] <= 64715)
                    preset.childY[i] = y;
            }
        }

        widgets[64717].height = main.height - 32;
        widgets[64725].isHidden = !sharedOpen;
        widgets[64723].isHidden = !sharedOpen;
        widgets[64724].isHidden = !sharedOpen;
        widgets[64722].isHidden = !sharedOpen;
        widgets[64722].height = main.height - 59;
        widgets[64728].isHidden = !importOpen;
        widgets[64728].height = main.height - 42;
        widgets[64730].isHidden = !importOpen;
        widgets[64731].isHidden = !importOpen;
    }

    // values are read as (childId, x, y) triples
    public static void appendWidgetEntries(Widget widget, int... values) {
        // Each triple grows all three arrays by one and fills the new last slot, so entries keep
        // their append order; if the length is not divisible by three, the arrays grow and then
        // the read past the end of values fails.
        for (int i = 0; i < values.length; i += 3) {
            int oldLength = widget.childIdList.length;
            widget.childIdList = Arrays.copyOf(widget.childIdList, oldLength + 1);
            widget.childX = Arrays.copyOf(widget.childX, oldLength + 1);
            widget.childY = Arrays.copyOf(widget.childY, oldLength + 1);
            widget.childIdList[oldLength] = values[i];
            widget.childX[oldLength] = values[i + 1];
            widget.childY[oldLength] = values[i + 2];
        }
    }

    /**
     * equipmentGroup 0, 1 or 2 selects the Equipment, Inventory or Familiar tab; visibleSlots
     * limits how many grid squares show outside equipment mode.
     */
    public static void refreshSlots(Widget[] widgets, int equipmentGroup, int visibleSlots) {
        Widget main = widgets[64702];
        Widget preset = widgets[64721];

        for (int i = 0; i < main.childIdList.length; i++) {
            if (main.childIdList[i] == 64805) {
                // The tabs sit at 0, 91 and 182 inside preset at x 193, so group 2 puts the
                // 88-wide highlight at x 375, over Familiar.
                main.childX[i] = 193 + equipmentGroup * 91;
                break;
            }
        }

        widgets[64805].width = 88;

        for (int i = 0; i < 3; i++)
            widgets[64707 + i].color = equipmentGroup == i ? 0x94dfcb : 0xe9e9df;

        boolean containsEquipment = equipmentGroup == 0;

        // Every square is reset to its grid spot; in equipment mode all are hidden here and only
        // the 12 used slots are shown again below.
        for (int i = 0; i < 30; i++) {
            widgets[64810 + i].isHidden = containsEquipment || i >= visibleSlots;
            preset.childX[i] = i % 8 * 32 + 10;
            preset.childY[i] = i / 8 * 32 + 73;
        }

        boolean visibleEquipment = containsEquipment && visibleSlots > 0;

        for (int i = 0; i < 12; i++) {
            widgets[64840 + i].isHidden = !visibleEquipment;
            if (!visibleEquipment)
                continue;

            int slot = SLOT_ORDER[i];
            widgets[64810 + slot].isHidden = false;
            // This overrides the grid spot of slot SLOT_ORDER[i]'s square; e.g. i=4, slot 3 moves
            // from (106, 73) to (23, 115), matching slotX[3] = -83 and slotY[3] = 42.
            preset.childX[slot] = 23 + i % 4 * 64;
            preset.childY[slot] = 73 + i / 4 * 42;
        }

        // The list gets the same offsets the squares just moved by, or null for the plain grid.
        widgets[64719].spriteOffsetsX = visibleEquipment ? slotX : null;
        widgets[64719].spriteOffsetsY = visibleEquipment ? slotY : null;
    }

    /**
     * Clickable text is named after its text and gets actionKind 1 and tint 0xffffff; the
     * background always equals the text color.
     */
    public static Widget createTextWidget(Widget[] widgets, int id, int parentId, String text, int width, int height, Font font, int color, boolean clickable) {
        Widget widget = Widget.createLabelWidget(widgets, id, parentId, text, width, height, font, color);
        widget.selectable = clickable;
        widget.activeColor = color;
        if (clickable) {
            widget.actionText = text;
            widget.actionKind = 1;
            widget.hoverColor = 0xffffff;
        }
        return widget;
    }
}
