/*
 * Builds and updates journal interface widgets kept in a shared Widget array indexed by widget id,
 * using the static tables of labels, ids and offsets that JournalLayout holds. Builder methods create
 * child widgets at fixed id offsets from a base id and attach them to a parent's numbered slots at
 * pixel positions. State methods change hidden flags, text and selection on widgets already in the
 * array, and most of them first check the array length and the host widget and return quietly
 * otherwise, so they can be called before the interface is built. resetState, setGoalFilter and
 * setSortOption change the root widget's fields and trigger list refreshes only when a visible
 * change calls for one.
 */
package app.journal;

import java.util.Locale;
import app.base.Utils;
import app.loader.IndexPredicate;
import app.sprite.WidgetSprite;
import render.text.Font;

public abstract class WidgetFactory extends JournalLayout {
    /**
     * Clears every selection and detail field on the root and blanks the pin, status, goal filter,
     * sort and filter text. The list rebuild, row hiding and scroll reset that follow run only
     * when the root was active before the call.
     */
    public static void resetState(Widget[] cache) {
        Widget root = getRootWidget(cache);
        if (root == null) {
            return;
        }

        // Read before active is cleared below; reading it afterwards would always skip the
        // refresh.
        boolean wasActive = root.active;
        applyPinString(cache, "");
        root.active = false;
        root.selection = 0;
        root.selectedEntry = null;
        root.selectedGroup = null;
        root.selectedActionName = "";
        root.selectedData = null;
        root.detailData = null;
        root.detailIndex = -1;
        root.detailEntry = null;
        root.detailGroup = null;
        root.detailShown = false;
        setStatusText(cache, "");
        // A goal index of -1 makes setGoalFilter hide the goal widgets, and if hasGoal flips, its
        // own list refresh runs with active already false.
        setGoalFilter(cache, -1, "", 0, 0);
        setSortMode(cache, -1);
        setFilterText(cache, "");

        if (!wasActive) {
            return;
        }

        refreshQuestList(cache, false);
        updateAchievementRows(cache, root);

        // Hides the 64 row widgets with ids 60200 to 60263, so the array must hold at least 60264
        // entries.
        for (int i = 0; i < 64; i++) {
            cache[60200 + i].isHidden = true;
        }

        root.scrollPosition = 0;
        countMatchingPredicate(cache, 59552, new IndexPredicate(2));
    }

    public static void setPanelVisible2(Widget[] cache, boolean visible) {
        // The length guard covers every index read here up to 62966, but only the panel itself is
        // null-checked.
        if (cache == null || cache.length <= 62966) {
            return;
        }

        Widget panel = cache[62643];
        if (panel == null) {
            return;
        }

        panel.state = visible ? 1 : 0;
        Widget first = cache[62965];
        Widget second = cache[62966];
        // The panel and its two companions stay hidden while widget 37006 is hidden, even when
        // visible is true; state still records the request as 1.
        boolean hidden = !visible || cache[37006].isHidden;
        second.isHidden = hidden;
        first.isHidden = hidden;
        panel.isHidden = hidden;
        JournalHelper.refreshPanels(cache);
    }

    /**
     * Wrap width is the widget width, or metrics[6] when useMetricWidth is set, minus 7 and minus
     * metrics[2]; width 200 with metrics[2] of 10 wraps at 183.
     */
    public static String formatEntryText(Widget widget, String text, Font font) {
        int width = widget.useMetricWidth ? widget.metrics[6] : widget.width;
        width -= 7;
        return wrapText(width - widget.metrics[2], font, text);
    }
    
    /**
     * Fills three consecutive slots of target from src: the button background at (x, y), its
     * centred label 20 px right and 3 px down, and the orb icon 5 px right; the button toggle then
     * starts off.
     */
    public static void addLandmarkButtons(Widget[] cache, Font[] fonts, Widget target, int src, int container, int orbLabel, int orbSprite, int x, int y) {
        Widget bg = createLabeledWidget(cache, container, target.id, "Find landmarks on the world map", 97, 20);
        target.setChild(src, bg.id, x, y);
        Widget text = createTextWidget(cache, orbLabel, target.id, "Find landmarks", 73, fonts[0], 16773847);
        text.centered = true;
        target.setChild(src + 1, text.id, x + 20, y + 3);
        Widget orb = createScaledWidget(orbSprite, target.id, 33, 33, 13, "Orbs/worldmap", cache);
        target.setChild(src + 2, orb.id, x + 5, y + 3);
        setToggleState2(container, false, cache);
    }

    /**
     * Does nothing when the array is too short or widget 62531 is absent; otherwise switches the
     * title off.
     */
    public static void hideOverlay(Widget[] cache) {
        if (cache == null || cache.length <= 62623) {
            return;
        }

        if (cache[62531] != null) {
            updateTitle(cache, false);
        }
    }

    /**
     * When active, widget 60345 links to itself and gets a hover colour; when inactive, the link
     * becomes -1 and the hover colour 0.
     */
    public static void setHighlight(Widget[] cache, boolean active) {
        Widget lines = cache[60345];
        lines.state = active ? 1 : 0;
        lines.linkedId = active ? lines.id : -1;
        lines.hoverColor = active ? 5268570 : 0;
    }

    /**
     * Row labels sit every third id from 59600, so row 2 reads widget 59606; this matches the
     * title widgets that addChapterRows lays out when its counter is 59600.
     */
    public static String getRowLabel(Widget[] cache, int row) {
        return cache[row * 3 + 59600].caption;
    }

    /**
     * Each child id of grandparent becomes a row container holding a background strip, a title, a
     * description and a right-aligned value. Text widgets take three consecutive ids per row from
     * counter, so row 1 with counter 59600 uses 59603 to 59605. The background takes baseRow + i
     * and the optional detail line detailBase + i.
     */
    public static void addChapterRows(Widget[] allWidgets, Widget grandparent, int counter, int baseRow, int detailBase, Font[] fonts) {
        int rowH = grandparent.rowHeight;
        // A non-zero detail base adds a fifth line to every row
        boolean withDetail = detailBase != 0;
        for (int i = 0; i < grandparent.childIdList.length; i++) {
            int parent = grandparent.childIdList[i];
            int firstTextId = i * 3 + counter;
            Widget root = createDisabledWidget(allWidgets, parent, grandparent.id, grandparent.width, rowH, withDetail ? 5 : 4);
            int rowId = i + baseRow;
            // Alternates the background colour between even and odd rows.
            int rowColor = i % 2 == 0 ? 2701885 : 1778985;
            // Two pixels shorter than the row so a gap shows between rows.
            Widget rowRect = createWidget(allWidgets, rowId, parent, 3, grandparent.width, rowH - 2);
            rowRect.color = rowColor;
            root.setChild(0, rowRect.id, 0, 0);
            root.setChild(1, createTextWidget(allWidgets, firstTextId, parent, "", 208, fonts[1], 16773847).id, 6, 1);
            root.setChild(2, createTextWidget(allWidgets, firstTextId + 1, parent, "", grandparent.width - 12, fonts[0], 12897474).id, 6, 15);
            Widget val = createTextWidget(allWidgets, firstTextId + 2, parent, "", 0, fonts[0], 16108935);
            val.rightAligned = true;
            val.centered = true;
            // Placed 6 px in from the row's right edge and right-aligned, so the value ends there.
            root.setChild(3, val.id, grandparent.width - 6, 3);
            if (withDetail) {
                root.setChild(4, createTextWidget(allWidgets, detailBase + i, parent, "", 155, fonts[0], 16108935).id, 6, 27);
            }
        }
    }

    /**
     * Hides and empties the tooltip and scrolls widget 62731 back to the top, only once widget
     * 62730 exists.
     */
    public static void clearTooltip(Widget[] cache) {
        if (cache == null || cache.length <= 62809) {
            return;
        }

        if (cache[62730] != null) {
            JournalHelper.setListOpen(cache, false);
            JournalHelper.populateList(cache, null, -1, "", false);
            cache[62731].scrollPosition = 0;
        }
    }

    /**
     * Handles only ids 60015 and 60016, giving 60022 or 60023 respectively the same hidden flag;
     * any other id changes nothing and returns false.
     */
    public static boolean setToggleState(int id, boolean hidden, Widget[] cache) {
        if (id == 60015 || id == 60016) {
            cache[id].isHidden = hidden;
            cache[id == 60015 ? 60022 : 60023].isHidden = hidden;
            return true;
        }
        return false;
    }

    public static int computeRowOffset(Widget[] cache, Widget target) {
        int value = target.id - 60200;
        // Rows 60200..60231 have a companion widget 4720 ids further on
        int left = value >= 0 && value < 32 ? (cache[target.id + 4720].isHidden ? target.width : target.metrics[8]) : target.width;
        // With id 60205, companion 64925 hidden, width 300 and metrics[1] of 20, this gives 300 -
        // 20 - 7 = 273.
        return left - target.metrics[1] - 7;
    }

    /**
     * Id 64908 selects the achievement variant and any other idx the objective variant. Children
     * take ids idx + 1 to idx + 9 while the two buttons use fixed ids, so both ranges must fit in
     * the array. The root starts hidden with 11 slots, filled 0 to 10.
     */
    public static Widget buildGoalPanel(Widget[] cache, Widget parent, int idx, Font font) {
        boolean isAchievement = idx == 64908;
        int pinId = isAchievement ? 64904 : 61602;
        int removeId = isAchievement ? 64905 : 61932;
        String type = isAchievement ? "achievement" : "objective";
        Widget root = createWidget(cache, idx, parent.id, 0, 166, 64);
        root.isHidden = true;
        root.allocateChildren(11);

        Widget bg = createWidget(cache, idx + 1, idx, 3, root.width, root.height);
        bg.color = 1778985;
        root.setChild(0, bg.id, 0, 0);

        Widget icon = createScaledWidget(idx + 2, idx, 64, 64, 12, isAchievement ? "Journal/TabAchievements_v2" : "Journal/TabAdventure_v2", cache);
        root.setChild(1, icon.id, 6, 3);

        Widget pinnedText = createTextWidget(cache, idx + 3, idx, "Pinned ".concat(type), 140, font, 16108935);
        root.setChild(2, pinnedText.id, 23, 3);

        Widget name = createTextWidget(cache, idx + 4, idx, "", 152, font, 16773847);
        name.hoverColor = 16108935;
        root.setChild(3, name.id, 7, 16);

        Widget desc = createTextWidget(cache, idx + 5, idx, "", 90, font, 12897474);
        root.setChild(4, desc.id, 7, 29);

        Widget divUpper = createWidget(cache, idx + 6, idx, 3, 54, 3);
        divUpper.color = 2701885;
        root.setChild(5, divUpper.id, 104, 34);

        // Starts with zero width at the same position as the 54-pixel upper divider.
        Widget divLower = createWidget(cache, idx + 7, idx, 3, 0, 3);
        divLower.color = 16108935;
        root.setChild(6, divLower.id, 104, 34);

        Widget openBtn = createLabeledWidget(cache, pinId, idx, "Open pinned ".concat(isAchievement ? type : "chapter"), 91, 20);
        root.setChild(7, openBtn.id, 6, 42);

        Widget openText = createTextWidget(cache, idx + 8, idx, isAchievement ? "Open goal" : "Open chapter", 91, font, 16773847);
        openText.centered = true;
        root.setChild(8, openText.id, 6, 46);

        Widget removeBtn = createLabeledWidget(cache, removeId, idx, "Remove pinned ".concat(type), 59, 20);
        root.setChild(9, removeBtn.id, 101, 42);

        Widget removeText = createTextWidget(cache, idx + 9, idx, "Remove", 59, font, 16773847);
        removeText.centered = true;
        root.setChild(10, removeText.id, 101, 46);
        return root;
    }

    /**
     * Applies sort order 1 and runs the index-2 predicate over widget 59362, only once widget
     * 62970 exists.
     */
    public static void refreshListPanel(Widget[] cache) {
        if (cache == null || cache.length <= 62970) {
            return;
        }

        if (cache[62970] != null) {
            setSortOrder(cache, 1);
            countMatchingPredicate(cache, 59362, new IndexPredicate(2));
        }
    }

    /**
     * Any index outside sortOrderNames, such as the -1 passed by resetState, hides the host and
     * label and shows widget 60019. A valid index shows them and sets the tooltip and the arrowed
     * label.
     */
    public static void setSortOption(Widget[] cache, int sortIndex) {
        if (cache == null || cache.length <= 62967) {
            return;
        }

        Widget host = cache[62667];
        if (host == null) {
            return;
        }

        String[] options = sortOrderNames;
        boolean valid = sortIndex >= 0 && sortIndex < options.length;
        Widget line = cache[62967];
        cache[60019].isHidden = valid;
        line.isHidden = !valid;
        host.isHidden = !valid;
        host.state = valid ? 1 : 0;
        if (!valid) {
            return;
        }

        host.tooltip = Utils.concat(new StringBuilder("Sort sources ("), options[sortIndex], ")");
        line.caption = sortButtonLabels[sortIndex];
        line.color = 16108935;
    }

    /**
     * True when widget 59363 is visible.
     */
    public static boolean isSearchHidden(Widget[] cache) {
        return !cache[59363].isHidden;
    }

    /**
     * Root 59000 takes its decoration ids from 59200 and any other root from 59210, five ids each.
     * The width argument becomes the list's row height and height its slot count. Slots point at
     * ids span to span + height - 1, stacked width px apart, so width 30 and height 6 place span +
     * 5 at y 150; those row widgets are not created here.
     */
    public static void buildSearchPanel(Widget[] cache, int root, int delta, int listId, int searchId, String title, String hint, int width, int height, int span, Font[] fonts) {
        int baseWidgetId = root == 59000 ? 59200 : 59210;
        Widget rootWidget = createWidget(cache, root, root, 0, 487, 334);
        rootWidget.allocateChildren(9);

        Widget backdrop = createWidget(cache, baseWidgetId, root, 3, 487, 301);
        backdrop.color = 1120797;
        resetWidget(backdrop);
        rootWidget.setChild(0, backdrop.id, 0, 0);

        Widget topRule = createWidget(cache, baseWidgetId + 1, root, 3, 469, 1);
        topRule.color = 2701885;
        rootWidget.setChild(1, topRule.id, 9, 80);

        Widget bar = createTextWidget(cache, baseWidgetId + 2, root, title, 230, fonts[2], 16773847);
        rootWidget.setChild(2, bar.id, 13, 54);

        Widget statusText = createTextWidget(cache, delta, root, "Loading progress...", 230, fonts[1], 12897474);
        rootWidget.setChild(3, statusText.id, 238, 55);

        Widget listHolder = createWidget(cache, listId, root, 0, 451, 182);
        listHolder.layoutMode = 1;
        listHolder.rowHeight = width;
        listHolder.allocateChildren(height);

        for (int i = 0; i < height; i++) {
            listHolder.setChild(i, span + i, 0, i * width);
        }

        rootWidget.setChild(4, listId, 10, 83);

        // Locale.ROOT keeps the lowercasing independent of the default locale, for example the
        // Turkish dotless i.
        String prompt = "Search " + title.toLowerCase(Locale.ROOT);
        Widget searchBox = createLabeledWidget(cache, searchId, root, prompt, 96, 25);
        searchBox.prompt = prompt;
        searchBox.targetIds = new int[]{listId};
        rootWidget.setChild(5, searchId, 10, 271);

        Widget searchText = createTextWidget(cache, baseWidgetId + 3, root, "Search", 96, fonts[1], 16773847);
        searchText.centered = true;
        rootWidget.setChild(6, searchText.id, 10, 276);

        Widget infoText = createTextWidget(cache, baseWidgetId + 4, root, hint, 341, fonts[0], 12897474);
        rootWidget.setChild(7, infoText.id, 116, 277);

        // Slot 8 refers to widget 5384, which is not created here.
        rootWidget.setChild(8, 5384, 463, 3);
    }

    /**
     * Leaves everything untouched unless the journal widgets are present, then hides filter
     * controls and options and clears counts and source text.
     */
    public static void resetFilters(Widget[] cache) {
        if (!hasJournalWidgets(cache)) {
            return;
        }

        setFilterControls(cache, false);
        updateDefeatedCounts(cache, -1, 0, 0);
        updateSourceLabel(cache, "");
        setOptionsVisible(cache, false);
    }

    /**
     * A negative goalIndex blanks and hides widgets 64865 to 64868. Otherwise the status shows the
     * text cut to its width, fullText keeps the whole string, and 64867 reads, for example, "3 /
     * 10 goals completed". The list refresh and empty message run only when hasGoal flips, so
     * repeating a call with the same state skips them.
     */
    public static void setGoalFilter(Widget[] cache, int goalIndex, String text, int completed, int total) {
        Widget root = getRootWidget(cache);
        if (root == null || cache[64868] == null) {
            return;
        }

        boolean anyGoal = goalIndex >= 0;
        boolean previous = root.hasGoal;
        root.hasGoal = anyGoal;
        Widget status = cache[64866];
        String value;
        if (!anyGoal) {
            value = "";
        } else {
            Font font = status.font;
            value = truncateToWidth(status.width, font, text);
        }

        status.caption = value;
        status.fullText = anyGoal ? text : null;
        cache[64867].caption = !anyGoal ? "" : completed + " / " + total + " goals completed";
        cache[64868].dataIndex = goalIndex;
        cache[64868].isHidden = !anyGoal;
        cache[64867].isHidden = !anyGoal;
        status.isHidden = !anyGoal;
        cache[64865].isHidden = !anyGoal;
        setPairEnabled(cache, 64864, 64869, anyGoal);

        if (previous != anyGoal) {
            refreshQuestList(cache, root.active);
            updateEmptyMessage(cache, root);
        }
    }

    public static Widget getHeaderWidget(Widget[] cache) {
        // Returns null instead of throwing when the array is null or too short.
        return cache != null && cache.length > 61933 ? cache[61933] : null;
    }
}
