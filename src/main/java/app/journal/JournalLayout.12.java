/*
 * Holds the journal interface's fixed tables (filter labels, tab sprites, tab and button widget
 * ids) and static routines that push journal state into an array of Widget objects indexed by
 * widget id. handleWidgetUpdate is the entry point after a widget changes: from the changed id it
 * recomputes the dependent widgets, such as list rows, chapter rows, header buttons, category
 * colours and the 100 hover or pin slots. Shared journal state is kept on the root widget from
 * getRootWidget (activeFlag, pressedFlag, childCount, childLefts and others), and several setters
 * refresh rows only once setProgress has turned activeFlag on. Most setters first check
 * hasJournalWidgets or the array length and do nothing when the journal widgets are absent.
 */
package app.journal;

import app.base.StringUtil;
import app.loader.IndexPredicate;
import app.sprite.WidgetSprite;

public abstract class JournalLayout {

    public static final String[] CHAPTER_FILTERS = {"All chapters", "Ready to claim", "Open chapters",
            "Locked chapters", "Claimed chapters"};
    public static final String[] TASK_FILTERS = {"All", "To do", "Done"};
    public static final String[] SORT_OPTIONS = {"Name A-Z", "Name Z-A", "Most complete", "Least complete"};
    public static final String[] COMBAT_STYLES = {"", "Melee", "Ranged", "Melee or ranged", "Magic",
            "Melee or magic", "Ranged or magic", "Melee, ranged or magic"};
    public static final String[] KILL_FILTERS = {"All", "Defeated", "Undiscovered"};
    public static final int[] EXTRA_WIDGET_IDS = {37002, 37003, 37004, 37005, 37006, 37013, 37014, 37274, 37463,
            37464};
    public static final String[] PROGRESS_CATEGORIES = {"Bosses", "Monsters", "Minigames", "Pets", "Other rewards",
            "Overall"};
    public static final WidgetSprite PORTRAIT_SELECTED_SPRITE =
            new WidgetSprite("Journal/AtlasPortraitSelected_v3", 1.0F, 1.0F);
    public static final WidgetSprite CLOSE_SPRITE = new WidgetSprite("Journal/AtlasClose_v3", 1.0F, 1.0F);
    /**
     * Built from five rows of nine '.' and '+' characters; the numeric arguments are passed to
     * createPatternSprite as given.
     */
    public static final WidgetSprite PATTERN_ICON_SPRITE = createPatternSprite(
            new String[]{".++...++.", "+..+.+..+", "+...+...+", "+..+.+..+", ".++...++."},
            6366201252859216127L, 1118481, 1118481);
    public static final WidgetSprite TAB_SPRITE = new WidgetSprite("Journal/AtlasTab_v3", 1.0F, 1.0F);
    public static final WidgetSprite TAB_SELECTED_SPRITE =
            new WidgetSprite("Journal/AtlasTabSelected_v3", 1.0F, 1.0F);
    public static final String[] TAB_IMAGES = {"Journal/TabAdventure_v2", "Journal/TabCollection_v2",
            "Journal/TabKills_v2", "Journal/TabActivity_v2", "Journal/TabAchievements_v2"};
    public static final String[] TAB_LABELS = {"Adventure", "Collection", "Kills", "Activity", "Achievements"};
    /**
     * Parallel to TAB_IMAGES and TAB_LABELS, five entries each; selectFrameSprite indexes it by
     * the category from getCategoryIndex.
     */
    public static final int[] TAB_WIDGET_IDS = {59301, 60014, 59007, 59008, 60020};
    /**
     * Its length of 11 sets both the category-button loop in handleWidgetUpdate and the upper
     * bound of the entry ids that setEntryData accepts (below 22).
     */
    public static final String[] ACHIEVEMENT_CATEGORIES = {"Overview", "Quests", "Skills", "Combat", "Activities",
            "Minigames", "Collection", "Bosses", "Timed", "Luck", "Exploration"};
    public static final int[] TAB_ICON_WIDGET_IDS = {41014, 59960, 59961, 59962, 59963};
    /**
     * Its length bounds the excluded id range that starts at 63970 in isExcludedId.
     */
    public static final int[] HIDDEN_IDS;

    /**
     * Runs each check in turn against the changed id, so one id can update several lists; only the
     * section-header range returns early, before the switch.
     */
    public static void handleWidgetUpdate(Widget[] widgets, int widgetId) {

        // Progress widgets 60005 to 60010 map one-to-one onto PROGRESS_CATEGORIES; for example
        // 60007 updates category 2, "Minigames".
        if (widgetId >= 60005 && widgetId < 60005 + PROGRESS_CATEGORIES.length) {
            updateProgressBar(widgets, widgetId - 60005);
        }

        // Each syncListRow call is given the changed id and one list's fixed ids, and all of these
        // calls run on every update whichever list changed.
        syncListRow(widgets, widgetId, 59100, 16, 3, 59150, 59041);
        syncListRow(widgets, widgetId, 59330, 16, 1, 59370, 59362);

        // The sort widget's caption has the form "name - status", and the related widgets sit at
        // fixed offsets from it: the name at +3510, the headline at +3526 and the view button at
        // -20.
        if (isSortWidget(widgetId)) {
            Widget sort = widgets[widgetId];
            String text = sort.caption;
            Widget name = widgets[widgetId + 3510];
            Widget headline = widgets[widgetId + 3526];
            Widget view = widgets[widgetId - 20];
            // A null caption gives -1, so the headline below becomes empty and substring is never
            // reached.
            int separator = text == null ? -1 : text.lastIndexOf(" - ");
            String displayName = trimAfterSeparator(text);

            name.caption = truncateToWidth(name.width, name.font, displayName);
            headline.caption = separator < 0 ? "" : text.substring(separator + 3);
            // With a caption of "Goblin Camp - Ready" the name is "Goblin Camp", the headline is
            // "Ready" and the colour is 0xF5CD87; any status other than Ready or Claimed gets
            // 0xC4CCC2.
            headline.color = "Ready".equals(headline.caption)
                    ? 0xF5CD87
                    : "Claimed".equals(headline.caption)
                    ? 0x9CCFA5
                    : 0xC4CCC2;
            view.name = StringUtil.join("View ", displayName);
            // Re-sorts only after the new captions are in place, so the order reflects the updated
            // names.
            sortIndices(widgets);
        }

        syncListRow(widgets, widgetId, 59400, 16, 3, 59450, 59363);
        // Chapter ids 59400 to 59447 come three per row, giving 16 rows; for example 59407
        // refreshes row 2.
        if (widgetId >= 59400 && widgetId < 59448) {
            refreshChapterRow(widgets, (widgetId - 59400) / 3);
        }
        syncListRow(widgets, widgetId, 59600, 64, 3, 60200, 59552);
        if (widgetId >= 60110 && widgetId < 60150) {
            JournalHelper.handleEntryClick(widgets, widgetId);
        }
        if (isCombatRange(widgetId)) {
            JournalHelper.handleCombatClick(widgets, widgetId);
        }
        if (widgetId == 60746 || widgetId == 60747) {
            JournalHelper.handleToggleClick(widgets, widgetId);
        }
        // Section headers 61240 to 61255, with the button at -1770, the rewards button at +1302
        // and their container at -1790. A null or empty caption hides the header and disables the
        // button.
        if (widgetId >= 61240 && widgetId < 61256) {
            Widget header = widgets[widgetId];
            Widget button = widgets[widgetId - 1770];
            String text = header.caption;
            boolean hidden = text == null || text.isEmpty();
            header.isHidden = hidden;
            button.actionKind = hidden ? 0 : 1;
            button.name = hidden ? "" : text;
            button.hoverWidgetId = button.modelId;
            button.tint = hidden ? 0 : 0x50645A;
            Widget showRewards = widgets[widgetId + 1302];
            boolean rewardPage = "Rewards".equals(text);
            showRewards.isHidden = !rewardPage;
            if (rewardPage) {
                // Place the rewards button left of the header text
                Widget label = widgets[widgetId - 1790];
                // Falls back to a width of 43 when the header has no font to measure with.
                int headerWidth = header.font == null ? 43 : header.font.stringWidth(text);
                // The rewards button's x is the header's x minus the header width, a 5 px gap and
                // the button width; with the header at 200, a width of 43 and a 20 px button it
                // lands at 132.
                label.childX[JournalHelper.indexOfChild(showRewards.modelId, label)] =
                        label.childX[JournalHelper.indexOfChild(header.modelId, label)]
                                - headerWidth - 5 - showRewards.width;
            }
            // Header ids match none of the switch cases, so returning here only skips that lookup.
            return;
        }

        switch (widgetId) {
            case 59306 -> {
                Widget label = widgets[widgetId];
                String text = label.caption;
                Widget showRewards = widgets[59305];
                // Shown as checked only when the rewards button is visible and the label reads
                // "Hand in (...".
                setCheckedColors(showRewards, label,
                        !showRewards.isHidden && text != null && text.startsWith("Hand in ("));
            }
            case 59355 -> {
                Widget claim = widgets[59354];
                Widget title = widgets[widgetId];
                setCheckedColors(claim, title, "Claim reward".equals(title.caption));
            }
            // A chapter filter change: the old selection is cleared, the chosen option among the
            // 16 ids from 59310 is highlighted, list 59363 is scrolled to the top and all 16
            // chapter rows are redrawn.
            case 59356 -> {
                clearSelection(widgets);
                highlightOption(widgets, widgetId, 59310, 16);
                widgets[59363].scrollOffset = 0;
                for (int i = 0; i < 16; i++) {
                    refreshChapterRow(widgets, i);
                }
            }
            case 59527 -> widgets[59552].scrollOffset = 0;
            case 59521 -> {
                for (int i = 0; i < ACHIEVEMENT_CATEGORIES.length; i++) {
                    // Categories 0 to 9 use buttons 59510 to 59519, but category 10 uses 60039; a
                    // caption of "3" on 59521 highlights 59513 and dims the others.
                    int buttonId = i == 10 ? 60039 : 59510 + i;
                    widgets[buttonId].color = Integer.toString(i).equals(widgets[widgetId].caption)
                            ? 0x425651
                            : 0x293A3D;
                }
                widgets[59552].scrollOffset = 0;
                updateResetButtons(widgets);
            }
            case 60002 -> refreshSearchPanel(widgets);
            case 61090 -> {
                boolean hide = JournalHelper.findSelectedEntry(widgets) == null;
                widgets[61091].isHidden = hide;
                widgets[61092].isHidden = hide;
            }
            case 60003, 60033 -> {
                // Comma-separated list of 100 ids, applied only when every entry is in range
                boolean activePins = widgetId == 60033;
                String compressed = widgets[activePins ? 60033 : 60003].caption;
                // 599 characters is the length of 100 five-character values joined by 99 commas;
                // anything longer is rejected at once.
                if (compressed == null || compressed.length() > 599) {
                    return;
                }
                // The -1 limit keeps trailing empty strings, so "1,2," yields an empty last part
                // that fails parsing instead of being dropped, and the count of 100 stays exact.
                String[] parts = compressed.split(",", -1);
                if (parts.length != 100) {
                    return;
                }
                int[] indices = new int[100];
                try {
                    for (int slot = 0; slot < indices.length; slot++) {
                        indices[slot] = Integer.parseInt(parts[slot]);
                        // Pins accept -1 or 1 to 65024; hover slots accept -1 to 65534.
                        boolean valid = activePins
                                ? indices[slot] == -1
                                || indices[slot] >= 1 && indices[slot] <= 65024
                                : indices[slot] >= -1 && indices[slot] < 65535;
                        // Every entry is checked before any widget is written, so one bad value
                        // leaves all 100 slots unchanged.
                        if (!valid) {
                            return;
                        }
                    }
                } catch (NumberFormatException ignored) {
                    return;
                }

                Widget container = widgets[37001];
                for (int index = 0; index < indices.length; index++) {
                    // Relies on the container's childIdList holding at least 100 widget ids, in
                    // slot order.
                    Widget button = widgets[container.childIdList[index]];
                    if (activePins) {
                        button.selectedIndex = indices[index];
                    } else {
                        button.hoverIndex = indices[index];
                        // Loading hover slots clears any selection on the same button.
                        button.selectedIndex = -1;
                    }
                }
                if (!activePins) {
                    widgets[60017].isHidden = false;
                    widgets[60004].isHidden = false;
                    setHighlight(widgets, true);
                }
            }
        }
    }

    public static boolean isToggleId(int widgetId) {
        return switch (widgetId) {
            case 37015, 37017, 37019, 37021, 59994, 60004, 60015, 60016 -> true;
            default -> false;
        };
    }

    /**
     * Does nothing when the flag already matches, and refreshes the quest list and empty message
     * only while the journal is active.
     */
    public static void setRootPressed(Widget[] widgets, boolean rewardPage) {
        Widget root = getRootWidget(widgets);
        if (root != null && root.pressedFlag != rewardPage) {
            root.pressedFlag = rewardPage;
            if (root.activeFlag) {
                refreshQuestList(widgets, true);
                updateEmptyMessage(widgets, root);
            }
        }
    }

    /**
     * A null caption is treated as empty. The layout depends on whether the search widget 62538 is
     * visible: compact puts the field at (23,6) with width 75, otherwise it sits at (106,1) with
     * width 87.
     */
    public static void setFilterText(Widget[] widgets, String caption) {
        if (!hasJournalWidgets(widgets)) {
            return;
        }
        caption = caption == null ? "" : caption;
        boolean empty = caption.isEmpty();
        widgets[62528].caption = caption;
        Widget row = widgets[62520];
        Widget search = widgets[62538];
        boolean compact = search != null && !search.isHidden;
        Widget field = widgets[62523];
        int childIndex = JournalHelper.indexOfChild(field.modelId, row);
        field.width = compact ? 75 : 87;
        row.childX[childIndex] = compact ? 23 : 106;
        row.childY[childIndex] = compact ? 6 : 1;
        field.caption = truncateToWidth(field.width, field.font, caption);
        // An empty filter gets no tooltip and hides the field.
        field.tooltip = empty ? null : caption;
        field.isHidden = empty;
        widgets[62522].isHidden = compact && !empty;
        widgets[62602].color = empty ? 0x293A3D : 0x425651;
        // The key 62524 is set to 1 in compact layout, 7 when the filter is empty and 13
        // otherwise.
        setValueForKey(62524, compact ? 1 : empty ? 7 : 13, row);
    }

    /**
     * Returns null for any widget not drawn with TAB_SPRITE. A tab is shown selected when hovered
     * or when it is the current category's tab; a category of -1 leaves hover as the only way to
     * select it.
     */
    public static WidgetSprite selectFrameSprite(Widget widget, int group, boolean hovered) {
        if (widget.image != TAB_SPRITE) {
            return null;
        }
        int category = getCategoryIndex(group);
        boolean selected = hovered
                || category >= 0 && widget.modelId == TAB_WIDGET_IDS[category];
        return selected ? TAB_SELECTED_SPRITE : TAB_SPRITE;
    }

    public static boolean isCombatRange(int widgetId) {
        return widgetId >= 60510 && widgetId < 60570;
    }

    /**
     * Rejects current below 1, maximum below current and negative results. For example (3, 5, 42)
     * writes "3 / 5" and "42 results" and enables both the previous (3 > 1) and next (3 < 5)
     * buttons. The first valid call sets activeFlag and builds the lists.
     */
    public static void setProgress(Widget[] widgets, int current, int maximum, int results) {
        Widget root = getRootWidget(widgets);
        if (root == null || current < 1 || maximum < current || results < 0) {
            return;
        }
        if (!root.activeFlag) {
            root.activeFlag = true;
            refreshQuestList(widgets, true);
            updateAchievementRows(widgets, root);
        }
        root.rowCount = results;
        widgets[62410].caption = current + " / " + maximum;
        widgets[62404].caption = results + (results == 1 ? " result" : " results");
        setCheckedColors(widgets[60027], widgets[62408], current > 1);
        setCheckedColors(widgets[60028], widgets[62409], current < maximum);
        // Rows 32 to 63 of the 60200 list are hidden, because pin data covers only 32 rows per
        // page.
        for (int index = 32; index < 64; index++) {
            widgets[60200 + index].isHidden = true;
        }

        root.scrollOffset = 0;
        countMatchingPredicate(widgets, 59552, new IndexPredicate(2));
        updateEmptyMessage(widgets, root);
    }

    public static void setOptionsVisible(Widget[] widgets, boolean visible) {
        if (!hasJournalWidgets(widgets)) {
            return;
        }
        widgets[62608].isHidden = !visible;
        widgets[62529].isHidden = !visible;
        layoutResetButtons(widgets);
    }

    public static Widget createLabeledWidget(Widget[] widgets, int id, int parentId, String label, int x, int y) {
        // Creates a type-3 widget with the default unselected colour, a clickable action and its
        // own id as the hover target.
        Widget widget = createWidget(widgets, id, parentId, 3, x, y);
        widget.color = 0x293A3D;
        widget.actionKind = 1;
        widget.name = label;
        widget.hoverWidgetId = id;
        widget.tint = 0x50645A;
        return widget;
    }

    public static boolean isAtlasFrame(Widget widget) {
        WidgetSprite sprite = widget.image;
        return sprite != null && "Journal/AtlasFrame_v3".equals(sprite.spriteName);
    }

    /**
     * A status of '0' disables the pair, '2' shows "Unpin" in gold and any other character shows
     * "Pin".
     */
    public static void updatePinButton(Widget[] widgets, int index,
                                       boolean visible, char status) {
        boolean pinned = status == '2';
        Widget label = widgets[64920 + index];
        Widget action = widgets[64952 + index];
        setPairEnabled(widgets, label.modelId, action.modelId, status != '0');
        label.name = pinned ? "Unpin achievement" : "Pin achievement";
        label.color = pinned ? 0x425651 : 0x293A3D;
        action.caption = pinned ? "Unpin" : "Pin";
        action.color = pinned ? 0xF5CD87 : 0xFFF2D7;
        updatePinWidgets(widgets, index, visible, pinned);
    }

    /**
     * The active entry's counts are read at modelId+2 (kills or clears) and modelId+3 (streak).
     * Show mode widens the count to the width of 60924 minus 20 and hides the streak; otherwise
     * the width is a fixed 81.
     */
    public static void updateKillStats(Widget[] widgets, Widget active, boolean show) {
        Widget killCount = widgets[60926];
        killCount.width = show ? widgets[60924].width - 20 : 81;
        killCount.caption = active == null
                ? ""
                : (show ? "Inferno clears " : "Kills ")
                + widgets[active.modelId + 2].caption;
        widgets[60927].caption = active == null || show
                ? ""
                : "Streak " + widgets[active.modelId + 3].caption;
        Widget killsLabel = widgets[60928];
        Widget killStreakLabel = widgets[60929];
        boolean hidden = active == null || show;
        killStreakLabel.isHidden = hidden;
        killsLabel.isHidden = hidden;
    }

    /**
     * Scales the longer side to maxSize and keeps the aspect ratio: 64x32 with maxSize 32 gives a
     * factor of 0.5 and a 32x16 widget, and the sprite uses the same factor.
     */
    public static Widget createScaledWidget(int id, int parentId, int width, int height, int maxSize,
                                            String image, Widget[] widgets) {
        float factor = maxSize / (float) Math.max(width, height);
        Widget widget = createWidget(widgets, id, parentId, 5,
                Math.round(width * factor), Math.round(height * factor));
        widget.image = new WidgetSprite(image, factor, factor);
        return widget;
    }

    public static boolean isExcludedId(int id) {
        int[] dyeIds = DyeInterface.DYE_IDS;
        String[] petCoatNames = PetCoatsPage.NAMES;
        // Besides the single ids, the arithmetic ranges are 64365, 64372, 64379, 64386 and 64393
        // (every 7th of 35), and 65484, 65488, 65492 and 65496 (every 4th, offset 1, of 16).
        return id == 65462
                || JournalHelper.isOverlayId(id)
                || id == 65029
                || id == 60958
                || id == 60964
                || DyeInterface.isPreviewId(id)
                || id == 60995
                || (id - 64365 >= 0 && id - 64365 < 35 && (id - 64365) % 7 == 0)
                || (id - 65483 >= 0 && id - 65483 < 16 && (id - 65483) % 4 == 1)
                || id == 65482
                || id == 64665
                || id == 64670
                || (id >= 63970 && id < 63970 + HIDDEN_IDS.length)
                || (id >= 60620 && id < 60630)
                || (id >= 62770 && id < 62780);
    }

    /**
     * Needs widget ids up to 64983. A valid string has at most 32 characters, each accepted by
     * CharFilter(6); with an invalid string every row gets '0'.
     */
    public static void applyPinString(Widget[] widgets, String pinClasses) {
        Widget root = getRootWidget(widgets);
        if (root == null || widgets.length <= 64983 || widgets[64952] == null) {
            return;
        }
        boolean valid = pinClasses != null
                && pinClasses.length() <= 32
                && pinClasses.chars().allMatch(new CharFilter(6));
        for (int index = 0; index < 32; index++) {
            // A row counts as known only while the journal is active and the row has an entry id
            // of 0 or more; unknown, hidden or uncovered rows get '0'.
            boolean known = root.activeFlag
                    && root.childCount != null
                    && root.childCount[index] >= 0;
            updatePinButton(widgets, index, known,
                    valid && index < pinClasses.length() && known
                            && !widgets[60200 + index].isHidden
                            ? pinClasses.charAt(index)
                            : '0');
        }
    }

    /**
     * Returns early when widget 60933 is absent; note must not be null, since isEmpty is called on
     * it. The layout is refreshed because showing or hiding the note changes it.
     */
    public static void setNoteText(Widget[] widgets, String note) {
        if (widgets == null || widgets.length <= 60933 || widgets[60933] == null) {
            return;
        }
        Widget noteWidget = widgets[60933];
        noteWidget.caption = note;
        noteWidget.isHidden = note.isEmpty();
        JournalHelper.refreshLayout(widgets);
    }

    public static int getWidgetIndex(Widget widget) {
        // Gives -1 for a missing, hidden or negative-index widget; otherwise offsets into the
        // option ids from 59310, so lastHeight 4 gives 59314.
        return widget == null || widget.isHidden || widget.lastHeight < 0
                ? -1
                : widget.lastHeight + 59310;
    }

    public static boolean isSpecialId(int widgetId) {
        return isTrackedButton(widgetId)
                || widgetId == 22000
                || widgetId == 28000
                || widgetId == 37000
                || widgetId == 60940
                || widgetId == 63360;
    }

    public static void setSearchBox(Widget[] widgets, String filter) {
        if (widgets == null || widgets.length <= 62490 || widgets[62490] == null) {
            return;
        }

        // Enabled only with a non-null filter, an open panel and list 59552 not trimmed; otherwise
        // the box gets an empty value and is hidden.
        boolean enabled = filter != null
                && isPanelOpen(widgets)
                && !widgets[59552].trimmed;
        setPairEnabled(widgets, 62487, 62489, enabled);
        widgets[62488].isHidden = !enabled;
        Widget box = widgets[62490];
        String value = enabled ? filter : "";
        box.caption = value;
        box.isHidden = value.isEmpty();
    }

    /**
     * A negative selectedFilter hides the three filter options (62991 to 62993), their summaries
     * (62535 to 62537) and the counts.
     */
    public static void updateDefeatedCounts(Widget[] widgets, int selectedFilter,
                                            int distinct, int inferno) {
        if (!hasJournalWidgets(widgets) || widgets[62538] == null) {
            return;
        }

        boolean visible = selectedFilter >= 0;
        for (int choice = 0; choice < KILL_FILTERS.length; choice++) {
            int option = 62991 + choice;
            int summary = 62535 + choice;
            setPairEnabled(widgets, option, summary, visible);
            boolean selected = choice == selectedFilter;
            widgets[option].color = selected ? 0x425651 : 0x293A3D;
            widgets[summary].color = selected ? 0xF5CD87 : 0xFFF2D7;
        }

        Widget search = widgets[62538];
        search.isHidden = !visible;
        widgets[62539].isHidden = !visible;
        String value = distinct + "/" + inferno;
        String label = StringUtil.concat(value, " defeated");
        // Fall back to the short form when the full label does not fit
        search.caption = !visible || search.font == null
                || search.font.stringWidth(label) <= search.width
                ? label
                : value;
        search.tooltip = visible
                ? distinct + " of " + inferno + " distinct monsters defeated"
                : null;
        // Re-runs setFilterText because the visibility of 62538, just changed, decides its compact
        // layout.
        setFilterText(widgets, getSelectedText(widgets));
    }

    /**
     * Cuts at the last " - ", so "A - B - Ready" gives "A - B"; text without a separator is
     * returned whole and null gives "".
     */
    public static String trimAfterSeparator(String text) {
        if (text == null) {
            return "";
        }
        int separator = text.lastIndexOf(" - ");
        return separator >= 0 ? text.substring(0, separator) : text;
    }

    public static boolean isTopLevelId(int id) {
        return id == 59040
                || id == 59041
                || id == 59362
                || id == 59552
                || id == 22001
                || id == 28001
                || id == 60572;
    }

    /**
     * A pinned row gets a 2 px gold bar; an unpinned row gets a full-width stripe that alternates
     * colour by index parity and is hidden while the row is visible.
     */
    public static void updatePinWidgets(Widget[] widgets, int index,
                                        boolean visible, boolean pinned) {
        Widget row = widgets[60200 + index];
        Widget indicator = widgets[60264 + index];
        indicator.isHidden = visible && !pinned;
        indicator.width = pinned ? 2 : row.width;
        indicator.height = row.height - 2;
        indicator.color = pinned ? 0xF5CD87 : index % 2 == 0 ? 0x293A3D : 0x1B2529;
    }

    public static void setFooterVisible(Widget[] widgets, boolean visible) {
        if (!hasJournalWidgets(widgets)) {
            return;
        }
        widgets[63504].isHidden = !visible;
        widgets[63508].isHidden = !visible;
        layoutResetButtons(widgets);
    }

    /**
     * Hides the widget whose id is held in lastWidth and every id in childTop, then resets both
     * fields so a later call has no children left to hide.
     */
    public static void releaseWidgets(Widget[] widgets) {
        Widget root = getRootWidget(widgets);
        if (root == null) {
            return;
        }
        hideWidget(widgets, root.lastWidth);
        if (root.childTop != null) {
            for (int child : root.childTop) {
                hideWidget(widgets, child);
            }
        }
        root.lastWidth = -1;
        root.childTop = null;
    }

    public static boolean hasVisibleChapter(Widget[] widgets) {
        return hasJournalWidgets(widgets) && !widgets[62520].isHidden;
    }

    /**
     * Requires exactly 32 indices, each -1 or 2 to 21; any other value rejects the whole call
     * before anything is stored.
     */
    public static void setEntryData(Widget[] widgets, int[] indices, int[] progress,
                                    String tooltipPrefix, boolean[] locked,
                                    boolean combat, int[] costs, int count,
                                    int[] achievementIds, int[] processedIds) {
        Widget root = getRootWidget(widgets);
        if (root == null || indices == null || indices.length != 32) {
            return;
        }
        for (int id : indices) {
            if (id != -1 && (id < 2 || id >= ACHIEVEMENT_CATEGORIES.length * 2)) {
                return;
            }
        }

        // Resets every pin button to '0' before the entry ids are replaced.
        applyPinString(widgets, "");
        // Only indices is cloned; the other arrays are stored by reference, so later changes to
        // them by the caller show through.
        root.childCount = indices.clone();
        root.layoutRows = progress;
        root.label = tooltipPrefix;
        root.lastVisible = locked;
        root.childWidths = costs;
        root.lastWidth = count;
        root.childTop = achievementIds;
        root.childLefts = processedIds;
        root.inverted = combat;
        if (root.activeFlag) {
            updateAchievementRows(widgets, root);
            countMatchingPredicate(widgets, 59552, new IndexPredicate(2));
        }
    }

    public static void setEncounterMode(Widget[] widgets, int mode) {
        if (widgets == null || widgets.length <= 64862 || widgets[64862] == null) {
            return;
        }
        // A mode above 0 enables the goals button; mode 1 labels it for bosses and any other mode
        // for encounters.
        setPairEnabled(widgets, 64862, 62540, mode > 0);
        widgets[62541].isHidden = mode <= 0;
        widgets[64862].name = mode == 1 ? "View boss goals" : "View encounter goals";
        Widget panel = widgets[22000];
        if (panel != null && panel.childIdList != null) {
            JournalHelper.setGoalMode(widgets, panel, mode > 0);
        }
    }

    public static void clearPendingIds(Widget[] widgets) {
        Widget root = getRootWidget(widgets);
        if (root == null || root.childLefts == null) {
            return;
        }
        // Passes the array index itself, not the stored value, to hideWidget for each nonzero
        // entry.
        for (int index = 0; index < root.childLefts.length; index++) {
            if (root.childLefts[index] != 0) {
                hideWidget(widgets, index);
            }
        }
        root.childLefts = null;
    }

    public static boolean isChapterRange(int widgetId) {
        return widgetId >= 59470 && widgetId < 59486;
    }

    public static void updateSearchLabel(Widget[] widgets, String filter) {
        Widget root = getRootWidget(widgets);
        if (root == null) {
            return;
        }
        filter = filter == null ? "" : filter;
        widgets[60030].caption = filter;
        Widget label = widgets[62403];
        // An empty filter clears the label; otherwise "Search: " plus the filter is cut to fit 175
        // px.
        String caption = filter.isEmpty()
                ? ""
                : truncateToWidth(175, label.font, "Search: " + filter);
        label.caption = caption;
        widgets[60026].color = filter.isEmpty() ? 0x293A3D : 0x425651;
        updateEmptyMessage(widgets, root);
    }

    public static void setCompletedVisible(Widget[] widgets, boolean visible) {
        if (!hasJournalWidgets(widgets)) {
            return;
        }
        widgets[62641].isHidden = !visible;
        widgets[62964].isHidden = !visible;
        layoutResetButtons(widgets);
    }

}
