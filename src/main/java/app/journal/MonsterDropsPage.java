/*
 * Builds and fills a paged journal screen that lists a monster's item drops. buildLayout must run
 * first, because it creates every widget at fixed ids in the shared widgets array, and all later
 * methods find widgets by those ids behind the isPageReady check. showDrops fills up to 24 row
 * slots, switches the paging and empty-list controls, and scrolls the row host to the selected
 * item. applyCollectedMask, setBackTarget and setMapVisible then adjust single controls.
 * applyCollectedMask checks the mask length against the row host's entryCount, which showDrops
 * sets.
 */
package app.journal;

import app.base.StringUtil;
import app.sprite.WidgetSprite;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import render.text.Font;

public abstract class MonsterDropsPage {
    private static final int BASE_WIDGET_ID = 63500;
    private static final int FRAME_ID = 63511;
    private static final int TITLE_WIDGET_ID = 63513;
    private static final int DROP_COUNT_TEXT_ID = 63514;
    private static final int PREVIOUS_PAGE_BUTTON_ID = 63505;
    private static final int NEXT_PAGE_BUTTON_ID = 63506;
    private static final int BACK_BUTTON_ID = 63507;
    private static final int BACK_TEXT_ID = 63510;
    private static final int SHOW_MAP_BUTTON_ID = 63509;
    static final int MAP_BUTTON_ICON_ID = 63527;
    private static final int MAP_BUTTON_TEXT_ID = 63526;
    private static final int PREVIOUS_PAGE_TEXT_ID = 63516;
    private static final int NEXT_PAGE_TEXT_ID = 63517;
    private static final int PAGE_TEXT_ID = 63515;
    private static final int CHANCE_HEADER_ID = 63524;
    private static final int CHANCE_NOTE_TEXT_ID = 63518;
    private static final int DROP_ROW_HOST_ID = 63512;
    private static final int EMPTY_TEXT_ID = 63519;
    /**
     * Row hosts use ids 63540 to 63563, one per visible row, which ends just below
     * BACKGROUND_BASE_ID.
     */
    private static final int FIRST_DROP_ID = 63540;
    /**
     * Each row's seven cells take consecutive ids. Row i starts at 63564 + i * 7, with background,
     * portrait, icon, name, quantity, chance and rate at offsets 0 to 6, so row 23 ends at 63731.
     */
    private static final int BACKGROUND_BASE_ID = 63564;
    private static final int PORTRAIT_BASE_ID = 63565;
    private static final int ICON_BASE_ID = 63566;
    private static final int NAME_BASE_ID = 63567;
    private static final int QUANTITY_BASE_ID = 63568;
    private static final int CHANCE_BASE_ID = 63569;
    private static final int RATE_BASE_ID = 63570;
    /**
     * View buttons and collection labels use one id per row, not seven: 63732 to 63755, then 63756
     * to 63779.
     */
    private static final int VIEW_BUTTON_BASE_ID = 63732;
    private static final int COLLECTION_LABEL_BASE_ID = 63756;
    static final int VISIBLE_ROWS = 24;


    // Shared portrait frame sprite used by every drop row
    public static final WidgetSprite portraitAtlas = new WidgetSprite("Journal/AtlasPortrait_v3", 0.29166666f, 0.3625f);

    /** Builds the drops page widgets, including the footer controls and the drop rows. */
    public static void buildLayout(Widget[] widgets, Font[] fonts) {
        // The root passes its own id as its parent. Every page-level widget below is attached to
        // it by an explicit child index, from 0 to 21.
        Widget root = JournalLayout.createWidget(widgets, BASE_WIDGET_ID, BASE_WIDGET_ID, 0, 487, 334);
        root.allocateChildren(22);
        Widget card = JournalLayout.createWidget(widgets, FRAME_ID, root.id, 3, 487, 301);
        card.color = 0x111A1D;
        JournalLayout.resetWidget(card);
        root.setChild(0, card.id, 0, 0);

        Widget sparkles = JournalLayout.createWidget(widgets, 63520, root.id, 5, 50, 38);
        sparkles.image = new WidgetSprite("Journal/ControlRewards_v2", 1f, 1f);
        root.setChild(1, sparkles.id, 15, 55);

        Widget title = JournalLayout.createTextWidget(widgets, TITLE_WIDGET_ID, root.id, "", 294, fonts[2], 0xF5CD87);
        root.setChild(2, title.id, 74, 58);

        Widget intro = JournalLayout.createTextWidget(widgets, CHANCE_NOTE_TEXT_ID, root.id, "Base chance per eligible roll. Bonuses can change rates.", 294, fonts[0], 0xC4CCC2);
        root.setChild(3, intro.id, 74, 78);

        Widget backToKills = JournalLayout.createLabeledWidget(widgets, BACK_BUTTON_ID, root.id, "Back to Kills", 99, 24);
        root.setChild(4, backToKills.id, 376, 56);

        Widget backToKillsText = JournalLayout.createTextWidget(widgets, BACK_TEXT_ID, root.id, "< Back to Kills", 99, fonts[0], 0xFFF2D7);
        backToKillsText.selectable = true;
        root.setChild(5, backToKillsText.id, 376, 61);

        Widget header = JournalLayout.createWidget(widgets, 63521, root.id, 3, 466, 24);
        header.color = 0x293A3D;
        root.setChild(6, header.id, 9, 96);

        Widget itemLabel = JournalLayout.createTextWidget(widgets, 63522, root.id, "Item", 211, fonts[0], 0xFFF2D7);
        root.setChild(7, itemLabel.id, 48, 101);
        Widget quantityLabel = JournalLayout.createTextWidget(widgets, 63523, root.id, "Quantity", 77, fonts[0], 0xFFF2D7);
        root.setChild(8, quantityLabel.id, 279, 101);
        Widget chanceLabel = JournalLayout.createTextWidget(widgets, CHANCE_HEADER_ID, root.id, "Base chance", 95, fonts[0], 0xFFF2D7);
        root.setChild(9, chanceLabel.id, 369, 101);

        // The host lays out VISIBLE_ROWS children, 35 high, whose ids start at 63540. The loop at
        // the end of this method creates those children.
        Widget rows = JournalLayout.createGridRow(widgets, DROP_ROW_HOST_ID, root.id, 450, 35, VISIBLE_ROWS, FIRST_DROP_ID);
        root.setChild(10, rows.id, 9, 120);

        // It is shown only when showDrops receives no entries.
        Widget emptyText = JournalLayout.createTextWidget(widgets, EMPTY_TEXT_ID, root.id, "No item drops are listed for this monster.", 450, fonts[1], 0xFFF2D7);
        emptyText.selectable = true;
        root.setChild(11, emptyText.id, 9, 157);

        Widget dropCountText = JournalLayout.createTextWidget(widgets, DROP_COUNT_TEXT_ID, root.id, "", 243, fonts[0], 0xC4CCC2);
        root.setChild(12, dropCountText.id, 15, 278);

        Widget previousButton = JournalLayout.createLabeledWidget(widgets, PREVIOUS_PAGE_BUTTON_ID, root.id, "Previous drops page", 32, 24);
        root.setChild(13, previousButton.id, 340, 272);
        Widget previousText = JournalLayout.createTextWidget(widgets, PREVIOUS_PAGE_TEXT_ID, root.id, "<", 32, fonts[1], 0xFFF2D7);
        previousText.selectable = true;
        root.setChild(14, previousText.id, 340, 276);
        Widget pageText = JournalLayout.createTextWidget(widgets, PAGE_TEXT_ID, root.id, "", 58, fonts[0], 0xFFF2D7);
        pageText.selectable = true;
        root.setChild(15, pageText.id, 378, 278);
        Widget nextButton = JournalLayout.createLabeledWidget(widgets, NEXT_PAGE_BUTTON_ID, root.id, "Next drops page", 32, 24);
        root.setChild(16, nextButton.id, 443, 272);
        Widget nextText = JournalLayout.createTextWidget(widgets, NEXT_PAGE_TEXT_ID, root.id, ">", 32, fonts[1], 0xFFF2D7);
        nextText.selectable = true;
        root.setChild(17, nextText.id, 443, 276);

        root.setChild(18, 5384, 463, 3);

        Widget mapButton = JournalLayout.createLabeledWidget(widgets, SHOW_MAP_BUTTON_ID, root.id, "Show encounter approach on map", 70, 24);
        mapButton.lineSpacing = mapButton.width;
        mapButton.textSize = mapButton.height;
        Widget mapIcon = JournalLayout.createScaledWidget(MAP_BUTTON_ICON_ID, root.id, 33, 33, 13, "Orbs/worldmap", widgets);
        Font buttonFont = fonts[0];
        // If no font is loaded, it falls back to a width of 23 for "Map".
        int textWidth = buttonFont == null ? 23 : buttonFont.textWidth("Map");
        // The icon and the label are placed side by side with a 4-pixel gap and centred as one
        // block. For example, a 33-wide icon and 23-wide text give 60, and within the 70-wide
        // button mapX = 264 + 5 = 269.
        int contentWidth = mapIcon.width + 4 + textWidth;
        int mapX = 264 + (mapButton.width - contentWidth) / 2;
        root.setChild(19, mapButton.id, 264, 272);
        root.setChild(20, mapIcon.id, mapX, 277);
        Widget mapText = JournalLayout.createTextWidget(widgets, MAP_BUTTON_TEXT_ID, root.id, "Map", textWidth, fonts[0], 0xFFF2D7);
        root.setChild(21, mapText.id, mapX + mapIcon.width + 4, 277);
        // The map control starts hidden and inactive until a caller passes true.
        setMapVisible(widgets, false);

        for (int i = 0; i < VISIBLE_ROWS; i++) {
            // Row i is parented to the row host and gets the id FIRST_DROP_ID + i, which is the id
            // the host was given as its first child.
            Widget row = JournalLayout.createDisabledWidget(widgets, FIRST_DROP_ID + i, DROP_ROW_HOST_ID, 450, 35, 9);
            int wid = i * 7;
            // Even and odd rows alternate background colours, so row 0 and row 2 match.
            int background = i % 2 == 0 ? 0x243235 : 0x1C282C;
            Widget backdrop = JournalLayout.createWidget(widgets, BACKGROUND_BASE_ID + wid, row.id, 3, 450, 33);
            backdrop.color = background;
            row.setChild(0, backdrop.id, 0, 0);
            Widget portrait = JournalLayout.createWidget(widgets, PORTRAIT_BASE_ID + wid, row.id, 5, 28, 29);
            portrait.image = portraitAtlas;
            row.setChild(1, portrait.id, 4, 2);
            Widget icon = JournalLayout.createWidget(widgets, ICON_BASE_ID + wid, row.id, 5, 23, 23);
            row.setChild(2, icon.id, 6, 5);
            Widget name = JournalLayout.createTextWidget(widgets, NAME_BASE_ID + wid, row.id, "", 225, fonts[1], 0xFFF2D7);
            row.setChild(3, name.id, 39, 2);
            Widget quantity = JournalLayout.createTextWidget(widgets, QUANTITY_BASE_ID + wid, row.id, "", 82, fonts[0], 0xFFF2D7);
            row.setChild(4, quantity.id, 270, 7);
            Widget chance = JournalLayout.createTextWidget(widgets, CHANCE_BASE_ID + wid, row.id, "", 86, fonts[0], 0xF5CD87);
            row.setChild(5, chance.id, 360, 7);
            Widget rate = JournalLayout.createTextWidget(widgets, RATE_BASE_ID + wid, row.id, "", 225, fonts[0], 0xC4CCC2);
            row.setChild(6, rate.id, 39, 17);
            // The view button covers the whole row and stays hidden until applyCollectedMask finds
            // a '1' for that row.
            Widget viewButton = JournalLayout.createWidget(widgets, VIEW_BUTTON_BASE_ID + i, row.id, 5, 450, 33);
            viewButton.actionText = "View in Collection";
            viewButton.isHidden = true;
            row.setChild(7, viewButton.id, 0, 0);
            Widget viewText = JournalLayout.createTextWidget(widgets, COLLECTION_LABEL_BASE_ID + i, row.id, "Collection >", 86, fonts[0], 0xFFF2D7);
            viewText.isHidden = true;
            row.setChild(8, viewText.id, 360, 20);
        }
    }

    /** Shows the selected monster's entries and synchronizes paging, status text, and selected row focus. */
    public static void showDrops(Widget[] widgets, String monsterName, int page, int pages, int totalDrops, DropEntry[] visibleDrops, int selectedItem) {
        // If the layout has not been built, the call does nothing.
        if (!isPageReady(widgets)) {
            return;
        }
        // A null mask hides every collection link, so links from an earlier list never stay on
        // screen. A mask must be applied after this call to show any links.
        applyCollectedMask(widgets, null);

        // An empty name gives the generic title; otherwise "drops" is appended, for example
        // "Goblin drops".
        setText(widgets[TITLE_WIDGET_ID], monsterName.isEmpty() ? "Monster drops" : monsterName + " drops");
        // Exactly one drop gives the singular form; 0 gives "0 drops".
        widgets[DROP_COUNT_TEXT_ID].caption = totalDrops == 1 ? "1 drop" : totalDrops + " drops";
        widgets[PAGE_TEXT_ID].caption = page + " / " + pages;
        widgets[EMPTY_TEXT_ID].isHidden = visibleDrops.length > 0;
        // Page numbers are 1-based. On page 1 of 1, both arrows are hidden. With pages = 0, page 1
        // hides both as well.
        boolean onFirstPage = page <= 1;
        widgets[PREVIOUS_PAGE_TEXT_ID].isHidden = onFirstPage;
        widgets[PREVIOUS_PAGE_BUTTON_ID].isHidden = onFirstPage;
        boolean onLastPage = page >= pages;
        widgets[NEXT_PAGE_TEXT_ID].isHidden = onLastPage;
        widgets[NEXT_PAGE_BUTTON_ID].isHidden = onLastPage;

        // The selected item is resolved to the linked id when both templateId and linkedId are
        // positive, and to its own id otherwise. Rows whose items resolve to the same id can then be
        // matched even when their exact ids differ. A negative selection matches nothing.
        ItemDefinition selectedDefinition = selectedItem < 0 ? null : ItemDefinition.lookup(selectedItem, true);
        int selectionItem = selectedDefinition == null ? selectedItem : selectedDefinition.templateId > 0 && selectedDefinition.linkedId > 0 ? selectedDefinition.linkedId : selectedDefinition.id;
        int selectedRow = -1;
        int selectionRow = -1;

        for (int row = 0; row < VISIBLE_ROWS; row++) {
            Widget host = widgets[FIRST_DROP_ID + row];
            // Slots beyond the entries given are hidden. At most VISIBLE_ROWS entries are read, so
            // any extras are ignored.
            host.isHidden = row >= visibleDrops.length;
            if (host.isHidden) {
                continue;
            }
            int wid = row * 7;
            DropEntry drop = visibleDrops[row];
            Widget itemIcon = widgets[ICON_BASE_ID + wid];
            // The icon image is cleared only when the slot's item changes. A row that keeps its
            // item keeps its image.
            if (itemIcon.selectedIndex != drop.itemId) {
                itemIcon.image = null;
            }
            itemIcon.selectedIndex = drop.itemId;
            ItemDefinition definition = ItemDefinition.lookup(drop.itemId, true);
            // The first row with an exact id match has priority.
            if (drop.itemId == selectedItem && selectedRow < 0) {
                selectedRow = row;
            }
            // As a fallback, the first row whose id or resolved id equals selectionItem is used.
            // It is chosen only if no exact match is found.
            if (selectionRow < 0 && selectionItem >= 0) {
                if (drop.itemId == selectionItem) {
                    selectionRow = row;
                } else if (definition != null && (definition.templateId > 0 && definition.linkedId > 0 ? definition.linkedId : definition.id) == selectionItem) {
                    selectionRow = row;
                }
            }
            setText(widgets[NAME_BASE_ID + wid], definition == null || definition.name == null ? "Unknown item" : definition.name);
            // Quantity, chance and rate are displayed as the strings given, each cut to its column
            // width.
            setText(widgets[QUANTITY_BASE_ID + wid], drop.quantity);
            setText(widgets[CHANCE_BASE_ID + wid], drop.chance);
            setText(widgets[RATE_BASE_ID + wid], drop.rate);
        }

        Widget rowHost = widgets[DROP_ROW_HOST_ID];
        // This count sets the scroll height and is the length applyCollectedMask expects.
        rowHost.entryCount = visibleDrops.length;
        if (selectedRow < 0) {
            selectedRow = selectionRow;
        }
        int pixelScroll = selectedRow < 0 ? 0 : rowHost.childY[selectedRow];
        int scrollRange = rowHost.height;
        int viewport = scrollRange - 35;
        // The view scrolls only when the selected row would reach past the host's height; the row
        // is then placed about mid-view. For example, a height of 140 and a row at y 175 give 175
        // - 105 / 2 = 123.
        int scrollOffset = pixelScroll + 35 > scrollRange ? pixelScroll - viewport / 2 : 0;
        rowHost.scrollPosition = scrollOffset;
        // This recomputes the scroll height and brings the offset just set back into range.
        updateScroll(rowHost);
    }

    /** Converts a drop-view button id into its row index, or negative if it is unrelated. */
    public static int dropIndexFromId(int widgetId) {
        int index = widgetId - VIEW_BUTTON_BASE_ID;
        // For example, 63732 gives 0 and 63755 gives 23, while 63756 and any lower id give -1.
        return index >= 0 && index < VISIBLE_ROWS ? index : -1;
    }

    /** Reports whether the builder has created the drops page shell. */
    public static boolean isPageReady(Widget[] widgets) {
        // The check is made on the root id alone, because buildLayout creates all the page widgets
        // together.
        return widgets != null && BASE_WIDGET_ID < widgets.length && widgets[BASE_WIDGET_ID] != null;
    }

    /** Identifies widgets that show a drop item icon. */
    public static boolean isItemIconSlot(Widget widget) {
        // The offset from the first background id is tested. Icons sit at offset 2 of each 7-id
        // row block, so 63566 and 63573 qualify.
        int offset = widget.id - BACKGROUND_BASE_ID;
        return offset >= 0 && offset < VISIBLE_ROWS * 7 && offset % 7 == 2;
    }

    /** Sets the back button's tooltip and its caption, truncated to fit. */
    public static void setBackButton(Widget[] widgets, String caption, String tooltip) {
        if (!isPageReady(widgets)) {
            return;
        }

        widgets[BACK_BUTTON_ID].actionText = tooltip;
        // The caption is cut to 4 pixels less than the text widget's width, so it is not drawn to
        // the edge.
        widgets[BACK_TEXT_ID].caption = JournalLayout.truncateToWidth(widgets[BACK_TEXT_ID].width - 4, widgets[BACK_TEXT_ID].font, caption);
    }

    /** Shows whether the drops page returns to the kills page or an item page. */
    public static void setBackTarget(Widget[] widgets, boolean returnToItem) {
        // The same label serves as the tooltip and, with a "< " prefix, as the caption.
        String label = returnToItem ? "Back to item" : "Back to Kills";
        setBackButton(widgets, "< " + label, label);
    }

    /** Shows the collection link on each row whose mask character is '1'. */
    public static void applyCollectedMask(Widget[] widgets, String mask) {
        if (!isPageReady(widgets)) return;

        var drops = widgets[DROP_ROW_HOST_ID];
        int visibleRows = VISIBLE_ROWS;
        // A mask is used only if it is non-null, has one character per shown entry, and every
        // character passes CharFilter(7). Otherwise every row's link is hidden.
        boolean collectedMaskMatches = mask != null && mask.length() == drops.entryCount && mask.chars().allMatch(new CharFilter(7));
        for (int index = 0; index < visibleRows; index++) {
            // Rows at or past the mask length stay hidden.
            boolean found = collectedMaskMatches && index < mask.length() && mask.charAt(index) == '1';
            var viewButton = widgets[VIEW_BUTTON_BASE_ID + index];
            var collectionLabel = widgets[COLLECTION_LABEL_BASE_ID + index];
            collectionLabel.isHidden = !found;
            viewButton.isHidden = !found;
            // A hidden button is also made inactive and given no hover target, so it cannot be
            // clicked.
            viewButton.actionKind = found ? 1 : 0;
            viewButton.hoverWidgetId = found ? viewButton.id : -1;
        }
    }

    public static void setMapVisible(Widget[] widgets, boolean visible) {
        // The icon id is checked separately from the root because it is the highest id that this
        // method touches.
        if (!isPageReady(widgets) || MAP_BUTTON_ICON_ID >= widgets.length || widgets[MAP_BUTTON_ICON_ID] == null)
            return;

        // The button's action is switched together with its visibility.
        widgets[SHOW_MAP_BUTTON_ID].actionKind = visible ? 1 : 0;
        boolean hidden = !visible;
        widgets[MAP_BUTTON_TEXT_ID].isHidden = hidden;
        widgets[MAP_BUTTON_ICON_ID].isHidden = hidden;
        widgets[SHOW_MAP_BUTTON_ID].isHidden = hidden;
    }

    public static void setText(Widget widget, String text) {
        // Text is cut to fit the widget's own width and font.
        widget.caption = JournalLayout.truncateToWidth(widget.width, widget.font, text);
    }

    public static void updateScroll(Widget widget) {
        // The scroll height is never less than the visible height. For example, 10 entries with a
        // layoutY of 35 give 350.
        widget.scrollHeight = Math.max(widget.height, widget.entryCount * widget.rowHeight);
        // StringUtil.clamp keeps the offset in range after the height changes.
        widget.scrollPosition = StringUtil.clamp(widget.scrollHeight, widget.height, widget.scrollPosition, 0);
    }
}
