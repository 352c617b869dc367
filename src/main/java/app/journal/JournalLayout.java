/*
 * Holds the journal interface's fixed label, id and sprite tables, plus static routines that show,
 * hide, move and relabel its widgets inside a shared Widget array addressed by fixed numeric ids.
 * Per-slot groups are reached as a base id plus a slot number (60200, 62416, 62900 and 62932 for
 * the 32 tracked slots, 62621 and 62532 for tabs), so ids, slot counts and table lengths must stay
 * in step. Several methods first write state onto the root or header widget (sort mode, selected
 * cell, tracked widths) and then call row refreshers that receive that widget, so the write must
 * come before the refresh. Length and null guards let most entry points return quietly when the
 * journal widgets are absent.
 */
package app.journal;

import app.base.Utils;
import app.sprite.WidgetSprite;
import render.text.GameFont;

/**
 * Has only static members and, being abstract, cannot be instantiated directly.
 */
public abstract class JournalLayout {
    public static final String[] chapterFilterNames = {"All chapters", "Ready to claim", "Open chapters",
            "Locked chapters", "Claimed chapters"};
    public static final String[] taskFilterNames = {"All", "To do", "Done"};
    public static final WidgetSprite worldMapOrbSprite = new WidgetSprite("Orbs/worldmap", 0.54545456F, 0.54545456F);
    /**
     * Same length and order as sortButtonLabels, so one index gives both the order name and its
     * button text.
     */
    public static final String[] sortOrderNames = {"Name A-Z", "Name Z-A", "Most complete", "Least complete"};
    public static final String[] sortButtonLabels = {"Name A-Z >", "Name Z-A >", "Most done >", "Least done >"};
    /**
     * One offset per entry of sortButtonLabels, more negative as the label gets longer: -28 for
     * "Name A-Z >" up to -38 for "Least done >".
     */
    public static final int[] sortLabelOffsets = {-28, -31, -34, -38};
    public static final String[] collectionFilterNames = {"All collections", "Bosses", "Monsters", "Minigames", "Pets",
            "Other rewards"};
    public static final int[] groupOffsets = {0, 4, 6};
    /**
     * Read as a bit set: 1 is melee, 2 ranged and 4 magic, so 5 (1|4) gives "Melee or magic", 7
     * gives all three and 0 the empty string.
     */
    public static final String[] combatStyleNames = {"", "Melee", "Ranged", "Melee or ranged", "Magic", "Melee or magic",
            "Ranged or magic", "Melee, ranged or magic"};
    public static final String[] killFilterNames = {"All", "Defeated", "Undiscovered"};
    /**
     * One offset per entry of killFilterNames, in the same order.
     */
    public static final int[] killFilterOffsets = {28, 58, 80};
    public static final int[] collectionWidgetIds = {37002, 37003, 37004, 37005, 37006, 37013, 37014, 37274, 37463,
            37464};
    /**
     * Parallel to collectionCategoryOrder and collectionCategoryIcons, six entries each; the icon
     * for the last entry, "Overall", is -1 while the others are positive ids.
     */
    public static final String[] collectionCategoryNames = {"Bosses", "Monsters", "Minigames", "Pets", "Other rewards",
            "Overall"};
    public static final int[] collectionCategoryOrder = {2, 0, 3, 6, 1, 4};
    public static final int[] collectionCategoryIcons = {11286, 4151, 6570, 9975, 6199, -1};
    public static final int[] collectionButtonIds = {37017, 37019, 37021, 59994, 60004};
    public static final WidgetSprite atlasFrameSprite = new WidgetSprite("Journal/AtlasFrame_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasPortraitSprite = new WidgetSprite("Journal/AtlasPortrait_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasPortraitSelectedSprite = new WidgetSprite("Journal/AtlasPortraitSelected_v3",
            1.0F, 1.0F);
    public static final WidgetSprite atlasCloseSprite = new WidgetSprite("Journal/AtlasClose_v3", 1.0F, 1.0F);
    /**
     * Built from a five-row grid of '.' and '+' cells; the grid, the long value and the two int
     * values are handed to createPatternSprite as they stand.
     */
    public static final WidgetSprite patternIconSprite = createPatternSprite(
            new String[]{".++...++.", "+..+.+..+", "+...+...+", "+..+.+..+", ".++...++."},
            6366201252859216127L, 1118481, 1118481);
    public static final WidgetSprite atlasTabSprite = new WidgetSprite("Journal/AtlasTab_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasTabSelectedSprite = new WidgetSprite("Journal/AtlasTabSelected_v3", 1.0F,
            1.0F);
    /**
     * tabSpriteNames, tabNames and tabWidgetIds are parallel five-entry tables indexed by tab
     * position.
     */
    public static final String[] tabSpriteNames = {"Journal/TabAdventure_v2", "Journal/TabCollection_v2",
            "Journal/TabKills_v2", "Journal/TabActivity_v2", "Journal/TabAchievements_v2"};
    public static final String[] tabNames = {"Adventure", "Collection", "Kills", "Activity", "Achievements"};
    public static final int[] tabWidgetIds = {59301, 60014, 59007, 59008, 60020};
    public static final int[] pageWidgetIds = {59000, 37000, 22000, 28000, 59001, 59300, 59500, 63000, 63500, 63800,
            64000, 64878};
    public static final String[] categoryNames = {"Overview", "Quests", "Skills", "Combat", "Activities", "Minigames",
            "Collection", "Bosses", "Timed", "Luck", "Exploration"};
    /**
     * menuWidgetIds, menuNames and menuLabelWidths are parallel, one width per menu label.
     */
    public static final int[] menuWidgetIds = {41014, 59960, 59961, 59962, 59963};
    public static final String[] menuNames = {"Quests", "Guide", "Travel", "Logs", "Account"};
    public static final int[] menuLabelWidths = {36, 31, 35, 29, 43};
    /**
     * Allocated as 8 rows of 2, with every entry null at the start.
     */
    public static final WidgetSprite[][] menuIconSprites = new WidgetSprite[8][2];
    public static final int[] shortcutWidgetIds = {59303, 59302, 60501, 41001, 41002, 41004, 41003, 60014, 15205,
            41028, 60021, 60101, 60701};
    public static final String[] shortcutNames = {"Adventure chapters", "Quest guides", "Daily tasks",
            "Barbarian Village", "Grand Exchange", "Falador", "Al-Kharid", "Collection", "Kills", "Activity",
            "Achievements", "Mailbox", "Membership"};
    public static final int[] shortcutIcons = {-1, -1, 13464, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3706, -1};
    /**
     * Seven entries, one per questNames entry in the same order; index 0 appears twice, so two
     * quests share a value.
     */
    public static final int[] questIconIndices = {4, 5, 0, 2, 3, 0, 1};
    /**
     * Nine glyphs, each eleven rows of eleven characters drawn with '.', '+' and '*' cells.
     */
    public static final String[][] iconPatterns = {{".....+.....", "....+*+....", "...+***+...", "..+*****+..",
            ".+***+***+.", "+***+++***+", ".+***+***+.", "..+*****+..", "...+***+...", "....+*+....", ".....+....."},
            {"...........", "..+++++++..", ".+*******+.", ".+*******+.", "+++++*+++++", "+****+****+",
            "+****+****+", "+*********+", "+*********+", "+++++++++++", "..........."},
            {"+.........+", ".+.......+.", "..+.....+..", "...+...+...", "....+.+....", ".....+.....",
            "...*+.+*...", "....*.*....", "...*...*...", "..*.....*..", "..........."},
            {"+..........", "+.......++.", "+.......+*.", "+....++.+*.", "+....+*.+*.", "+.++.+*.+*.",
            "+.+*.+*.+*.", "+.+*.+*.+*.", "+.+*.+*.+*.", "+++++++++++", "..........."},
            {"..++...++..", "..+*+.+*+..", "...+*+*+...", "...+++++...", "..+*****+..", ".+**+++**+.",
            ".+***+***+.", ".+**+++**+.", "..+*****+..", "...+++++...", "..........."},
            {"...........", ".++++.++++.", ".+***+***+.", ".+***+***+.", ".+*+*+*+*+.", ".+***+***+.",
            ".+*+*+*+*+.", ".+***+***+.", ".++++.++++.", "...........", "..........."},
            {"...+...+...", "..+*+.+*+..", ".+.......+.", "+*+.....+*+", ".+.......+.", "....+++....",
            "...+***+...", "..+*****+..", "..+*****+..", "...+++++...", "..........."},
            {"..++++.....", ".+....+....", "+......+...", "+......+...", "+......+...", ".+....+....",
            "..+++++....", "......*+...", ".......*+..", "........*+.", ".........*."},
            {"...........", "...........", "+++++++++++", "++*******++", "+*+*****+*+", "+**+***+**+",
            "+***+++***+", "+**+***+**+", "+++++++++++", "...........", "..........."}};
    public static final String[] questNames = {"Barbarian Assistance", "Desert War", "Rest in Pieces",
            "Obsidian Terror", "Special Delivery", "Wolf Whistle", "Daily tasks"};

    public static void updateSlotState(Widget[] widgets, int widgetId) {
        // Ids map to slots in steps of three from 59600: 59609 gives offset 9 and slot 3, while
        // 59610 fails the modulo test; offsets 0 to 95 give slots 0 to 31.
        int slot = (widgetId - 59600) / 3;
        if ((widgetId - 59600 < 0) || (widgetId - 59600 >= 96) || (widgetId - 59600) % 3 != 0) return;
        Widget menuEntry = getRootWidget(widgets);
        if (menuEntry == null || !menuEntry.activeFlag) return;
        Widget btnEntry = widgets[60200 + slot];
        btnEntry.hoverIndex = -1;
        // Only a positive selection is cleared, and only then does the companion at 62416+slot
        // take the button's hidden state; a selectedIndex of 0 is kept.
        if (btnEntry.selectedIndex > 0) {
            btnEntry.selectedIndex = -1;
            widgets[62416 + slot].isHidden = btnEntry.isHidden;
        }
        btnEntry.canCancel = false;
        Widget marker = widgets[62900 + slot];
        Widget markerLabel = widgets[62932 + slot];
        markerLabel.isHidden = true;
        marker.isHidden = true;
        // childCount is read as a per-slot int array; a null array or a negative entry for this
        // slot passes false to updatePinButton.
        int[] slotStates = menuEntry.childCount;
        updatePinButton(widgets, slot, slotStates != null && slotStates[slot] >= 0, '0');
    }

    public static boolean isTrackedButton(int btnClick) {
        // Thirteen ids: every pageWidgetIds entry except 37000, 22000 and 28000, plus 60100,
        // 60500, 60700 and 61000.
        return btnClick == 59000 || btnClick == 59001 || btnClick == 63000 || btnClick == 63500 || btnClick == 63800 || btnClick == 64000 || btnClick == 64878 || btnClick == 59300 || btnClick == 59500 || btnClick == 60100 || btnClick == 60500 || btnClick == 60700 || btnClick == 61000;
    }

    public static void setSortMode(Widget[] widgets, int mode) {
        Widget sortContainer = getRootWidget(widgets);
        // Only modes -1 to 2 are accepted; any other value, or a missing root, leaves the stored
        // mode untouched.
        if (sortContainer == null || (mode < -1) || (mode >= 3)) return;
        // Stored before both refreshes, which receive the same container and so can read the new
        // mode.
        sortContainer.lastIndex = mode;
        updateToggleRows(widgets, sortContainer);
        updateEmptyMessage(widgets, sortContainer);
    }

    public static void setViewMode(Widget[] widgets, boolean modelVisible, boolean guideVisible) {
        if (widgets == null || widgets.length <= 62692) return;
        Widget toggleLabel = widgets[62692];
        if (toggleLabel == null) return;
        Widget toggleButton = widgets[62691];
        // guideVisible only picks the two texts; whether the pair is shown and actionable depends
        // on modelVisible alone.
        toggleButton.name = guideVisible ? "View combat guide" : "View monster model";
        toggleLabel.caption = guideVisible ? "Guide" : "Model";
        toggleButton.actionKind = modelVisible ? 1 : 0;
        toggleLabel.isHidden = toggleButton.isHidden = !modelVisible;
    }

    public static void clearTrackedSlots(Widget[] widgets) {
        Widget root = getRootWidget(widgets);
        if (root == null || root.childWidths == null) return;
        int[] widths = root.childWidths;
        // The array is detached before the loop, so a second call returns at the null check and
        // each stored array resets slots once.
        root.childWidths = null;
        // The stored array needs at least 32 entries; a shorter one throws
        // ArrayIndexOutOfBoundsException part way through.
        for (int slot = 0; slot < 32; ++slot) {
            // Slots with zero or negative width are left untouched.
            if (widths[slot] > 0) {
                Widget button = widgets[60200 + slot];
                button.selectedIndex = -1;
                button.canCancel = false;
                widgets[62416 + slot].isHidden = button.isHidden;
                Widget marker = widgets[62900 + slot];
                Widget markerLabel = widgets[62932 + slot];
                markerLabel.isHidden = true;
                marker.isHidden = true;
            }
        }
    }

    public static boolean isCollectionEntry(Widget clickedEntry) {
        int modelId = clickedEntry.modelId;
        // True only for modelId 63400 to 63450 inclusive with a non-negative selection; 63450
        // passes, 63451 does not.
        return modelId >= 63400 && modelId < 63451 && clickedEntry.selectedIndex >= 0;
    }

    public static void refreshQuestList(Widget[] widgets, boolean expanded) {
        Widget questContainer = widgets[59500];
        // The pressed and focused flags of 59552 only count in the expanded layout.
        boolean pressed = expanded && widgets[59552].pressedFlag;
        boolean focused = expanded && widgets[59552].focusFlag;
        int rowHeight;
        // Focused wins over pressed, which wins over plain expanded, giving 18, 19 and 21; the
        // collapsed layout uses 26.
        if (focused) {
            rowHeight = 18;
        } else if (pressed) {
            rowHeight = 19;
        } else if (expanded) {
            rowHeight = 21;
        } else {
            rowHeight = 26;
        }
        boolean trimmed = widgets[59552].trimmed;
        widgets[59558].isHidden = trimmed;
        int visibleIndex = 0;
        for (int index = 0; index < categoryNames.length; ++index) {
            boolean hidden;
            // Trimmed hides every row; collapsed keeps only indices 0 to 6; index 9 also needs
            // pressed and index 10 focused, both of which need expanded.
            if (trimmed || !expanded && index >= 7 || index == 9 && !pressed || index == 10 && !focused)
                hidden = true;
            else
                hidden = false;
            // Index 10 takes its own three ids instead of continuing the runs based at 59510,
            // 59540 and 59530.
            int labelId = index == 10 ? 60039 : 59510 + index;
            int iconId = index == 10 ? 62413 : (59540 + index);
            int countId = index == 10 ? 62414 : (59530 + index);
            int extraId = remapWidgetId(index);
            Widget label = widgets[labelId];
            Widget icon = widgets[iconId];
            Widget count = widgets[countId];
            Widget extra = widgets[extraId];
            extra.isHidden = hidden;
            count.isHidden = hidden;
            icon.isHidden = hidden;
            label.isHidden = hidden;
            if (!hidden) {
                // Rows are packed by visible position: expanded with neither flag gives height 21,
                // so the third shown row sits at 2*21+79 = 121, its label size is 19 and its icon
                // and count sit at 124.
                int rowY = visibleIndex * rowHeight + 79;
                int size = rowHeight - 2;
                label.fontSize = size;
                label.height = size;
                setValueForKey(labelId, rowY, questContainer);
                setValueForKey(iconId, rowY + (expanded ? 3 : 5), questContainer);
                setValueForKey(countId, rowY + (expanded ? 3 : 5), questContainer);
                setValueForKey(extraId, Utils.DeviceKeyUtil.scaleOffset(size, widgets[extraId].height, 2, rowY), questContainer);
                // Only shown rows advance visibleIndex, so hidden rows leave no gaps.
                ++visibleIndex;
            }
        }
        widgets[62406].isHidden = !expanded;
        widgets[59553].isHidden = widgets[59554].isHidden = expanded;
        updateToggleRows(widgets, widgets[59552]);
        widgets[62403].isHidden = widgets[62404].isHidden = !expanded;
        widgets[62405].isHidden = true;
        Widget list = widgets[59552];
        int entryHeight = expanded ? 47 : 42;
        // layoutY holds the last entry height, so entries are re-laid only when switching between
        // 47 and 42; each child's childY must have at least five entries.
        if (list.layoutY != entryHeight) {
            list.layoutY = entryHeight;
            for (int row = 0; row < list.childIdList.length; ++row) {
                int childId = list.childIdList[row];
                Widget child = widgets[childId];
                // Expanded row 3 sits at 3*47 = 141, and inside each entry children 3 and 4 move
                // from y 3 and 27 up to 35.
                list.childY[row] = row * entryHeight;
                child.height = entryHeight;
                child.childY[2] = expanded ? 14 : 15;
                child.childY[3] = expanded ? 35 : 3;
                child.childY[4] = expanded ? 35 : 27;
            }
        }
        updateResetButtons(widgets);
    }

    public static void setWidgetScroll(int scrollAmount, Widget scrollWidget) {
        // layoutY serves as the row height: with height 200, layoutY 47 and 10 rows, scrollHeight
        // is 470 and the offset is capped at 270; with 3 rows, 141 is below 200, so scrollHeight
        // stays 200 and the cap is 0.
        scrollWidget.scrollHeight = Math.max(scrollWidget.height, scrollWidget.layoutY * scrollAmount);
        // Only the upper bound is clamped here; the offset is never raised.
        scrollWidget.scrollOffset = Math.min(scrollWidget.scrollOffset, -scrollWidget.height + scrollWidget.scrollHeight);
        // Only these three modelIds keep the row count in rowHeight.
        if (scrollWidget.modelId == 22001 || scrollWidget.modelId == 28001 || scrollWidget.modelId == 59362) {
            scrollWidget.rowHeight = scrollAmount;
        }
    }

    /**
     * Clears the caption of widget 62825 and resets and hides the two paired slots.
     *
     */
    public static void clearPairSlots(Widget[] widgets) {
        widgets[62825].caption = "";
        int slot = 0;
        // Covers pair widgets 62826 and 62827 with companions 62828 and 62829.
        while (slot < 2) {
            Widget pair = widgets[62826 + slot];
            pair.lastHeight = -1;
            pair.actionKind = 0;
            widgets[62828 + slot].isHidden = true;
            pair.isHidden = true;
            ++slot;
        }
    }

    public static boolean isMusicQuestStep(Widget[] widgets, int widgetId) {
        // && short-circuits, so findSlotIndex runs only for 59470 when isSearchHidden is true, and
        // the literal-first equals calls return false for a null caption.
        return widgetId == 59470 && isSearchHidden(widgets) && findSlotIndex(widgets, widgetId) == 61412 && "Discover 10 music tracks".equals(widgets[59400].caption) && "Find music".equals(widgets[61240].caption);
    }

    public static void selectTab(Widget[] widgets, int index) {
        // Needs ids up to 62623 and a non-null 62531, the widget updateTitle shows; index must be
        // 0 to 2, matching the three tab pairs.
        if (widgets == null || widgets.length <= 62623 || widgets[62531] == null || index < 0 || index >= 3) return;
        updateTitle(widgets, true);
        for (int tab = 0; tab < 3; ++tab) {
            // The chosen tab takes the first colour of each pair and the rest the second; index 1
            // marks 62622 and 62533 as selected.
            widgets[62621 + tab].color = tab == index ? 4347473 : 2701885;
            widgets[62532 + tab].color = tab == index ? 16108935 : 16773847;
        }
    }

    public static void setToggleState(Widget[] widgets, boolean showCount, boolean showList) {
        if (widgets == null || widgets.length <= 65470) return;
        Widget targetWidget = widgets[60500];
        if (targetWidget == null) return;
        // Both flags are written before JournalHelper.refreshPanel so the refresh sees them.
        targetWidget.hiddenFlag = showCount;
        targetWidget.dragFlag = showList;
        JournalHelper.refreshPanel(widgets);
    }
    
    public static void resetMonsterList(Widget[] widgets, boolean resetCount) {
        if (widgets == null || widgets.length <= 65470 || widgets[60500] == null) return;
        // Clears the ten selections at 60620 to 60629.
        for (int entry = 0; entry < 10; ++entry) {
            widgets[60620 + entry].selectedIndex = -1;
        }
        widgets[65462].selectedIndex = -1;
        widgets[65463].caption = "";
        // Ends through setToggleState, so the list flag is always cleared and the panel refreshed
        // once after the resets.
        setToggleState(widgets, resetCount, false);
    }

    public static String formSuffix(int level) {
        // Only 1158 and 1160 get a suffix; every other value returns the empty string.
        return level == 1158 ? " (ground form)" : level == 1160 ? " (winged form)" : "";
    }

    public static void updateTitle(Widget[] widgets, boolean show) {
        widgets[62531].isHidden = !show;
        Widget title = widgets[60923];
        // The shown state narrows the title from 203 to 125 to make room for 62531.
        int width = show ? 125 : 203;
        title.width = width;
        // The full text stays in tooltip, so each call truncates afresh from it instead of from an
        // already shortened caption; a null tooltip counts as empty.
        String text = title.tooltip;
        if (text == null) text = "";
        title.caption = truncateToWidth(width, title.font, text);
    }

    /**
     * Stores the selected slot on the header widget (-1 when out of range) and refreshes all 16 rows.
     *  @param slot the index
     */
    public static void setPageIndex(Widget[] widgets, int slot) {
        Widget headingLabel = getHeaderWidget(widgets);
        if (headingLabel == null) return;
        // Values outside 0 to 15, such as 16 or -5, store -1.
        headingLabel.slotB = slot >= 0 && slot < 16 ? slot : -1;
        // All 16 rows are redrawn, not only the old and new ones.
        for (int row = 0; row < 16; ++row) {
            updateGridRow(widgets, row);
        }
    }

    public static void clearSelection(Widget[] widgets) {
        if (widgets == null || widgets.length <= 61270) {
            return;
        } else {
            Widget panel = widgets[61270];
            // Acting only while the panel is visible makes a repeated call do nothing.
            if (panel != null && !panel.isHidden) {
                setSelectedIndex(widgets, -1);
                widgets[61282].hoverIndex = -1;
                panel.isHidden = true;
                updateSourceLabel(widgets, "");
                // Runs after the panel is hidden, passing the panel's canDrag flag and false.
                updateVisibility(widgets, panel.canDrag, false);
            }
        }
    }

    public static String getCombatStyle(int handType) {
        // handType indexes combatStyleNames directly: 0 to 7 are valid, and anything else throws
        // ArrayIndexOutOfBoundsException.
        return combatStyleNames[handType];
    }
    /**
     * Shows the given text in widget 59357; the neighbouring widgets are hidden while it is non-empty.
     * @param searchText the search input
     */
    public static void setSearchText(Widget[] widgets, String searchText) {
        if (widgets == null || widgets.length <= 59357 || widgets[59357] == null) return;
        // searchText must not be null, since isEmpty is called on it directly.
        boolean empty = searchText.isEmpty();
        boolean shown = !empty;
        Widget textLabel = widgets[59357];
        textLabel.caption = searchText;
        textLabel.isHidden = empty;
        Widget placeholder = widgets[59350];
        Widget placeholderIcon = widgets[59351];
        widgets[59353].isHidden = shown;
        placeholderIcon.isHidden = shown;
        placeholder.isHidden = shown;
        Widget resultInfo = widgets[59363];
        widgets[62822].isHidden = shown;
        resultInfo.isHidden = shown;
        // A non-empty search switches button 62986 off through setButtonToggle; clearing the text
        // does not switch it back.
        if (!empty) {
            setButtonToggle(62986, false, widgets);
        }
    }
    /**
     * Sets the "Show on map" text, shown only when the location string starts with the given flag digit and '|'.
     *  @param newLoc  the new location
     *
     * */
    public static void setMapLink(Widget[] widgets, int flagChar, String newLoc) {

        if (widgets == null || widgets.length <= 63042 || widgets[63040] == null)
            return;
        boolean valid = false;
        // flagChar + 48 is the character '0' + flagChar, so flagChar 2 with "2|Harbour" is valid;
        // the text must be 3 to 82 characters long and must not be blank after the '|'.
        if (flagChar >= 0 && newLoc != null && newLoc.length() > 2 && newLoc.length() <= 82 && newLoc.charAt(0) == flagChar + 48 && newLoc.charAt(1) == '|' && !newLoc.substring(2).trim().isEmpty()) {
            valid = true;
        }
        Widget mapButton = widgets[63040];
        Widget mapIcon = widgets[63041];
        Widget mapLabel = widgets[63042];
        mapLabel.isHidden = mapIcon.isHidden = mapButton.isHidden = !valid;
        mapButton.actionKind = valid ? 1 : 0;
        // substring is evaluated only when valid, so a null newLoc never reaches it; "2| Harbour "
        // yields "Show on map: Harbour".
        mapButton.name = valid ? "Show on map: " + newLoc.substring(2).trim() : "";
    }

    public static String getCollectionFilterName(int index) {
        String[] names = collectionFilterNames;
        // Out-of-range indices fall back to the first name, "All collections".
        return index >= 0 && index < names.length ? names[index] : names[0];
    }

    public static String getSelectedText(Widget[] widgets) {
        // Returns the empty string when hasJournalWidgets is false.
        return hasJournalWidgets(widgets) ? widgets[62528].caption : "";
    }

    public static void setSortState(Widget[] widgets, boolean visible, int row, int col, String displayName, String flatMap, String extraText, int val) {
        Widget sortConfig = getHeaderWidget(widgets);
        if (sortConfig == null) return;
        // The old slotA is read before it is overwritten, so picking the same cell again does not
        // count as a change.
        int previousSlot = sortConfig.slotA;
        sortConfig.dirtyHover = visible;
        if (!visible) {
            // Hiding also clears slotB, the index that setPageIndex stores.
            sortConfig.slotB = -1;
        }
        // A cell maps to row*16+col, so row 2, column 5 gives 37; either value outside 0 to 15, or
        // not visible, gives -1.
        int slot = (visible && (row >= 0) && row < 16
                && col >= 0 && col < 16) ? (row * 16 + col) : -1;
        sortConfig.slotA = slot;
        boolean hasSlot = slot >= 0;
        boolean changed = hasSlot && slot != previousSlot;
        // Without a slot, the name and extra text are blanked and val becomes 0, but flatMap is
        // passed through unchanged.
        setEntryText(widgets, sortConfig.modelId, hasSlot ? displayName : "", flatMap, hasSlot ? extraText : "", hasSlot ? val : 0);
        // Gets the header's modelId only when a new cell was chosen, otherwise 0.
        updateObjectivePanel(widgets, changed ? sortConfig.modelId : 0);
        if (changed) {
            selectOption(widgets, 59951);
        }
        int cell = 0;
        while (cell < 16) {
            updateGridRow(widgets, cell);
            ++cell;
        }
    }

    public static void setTabHighlight(Widget tab, Widget label, boolean selected) {
        tab.actionKind = selected ? 1 : 0;
        // Unselected tabs get outline colour 0 and actionKind 0.
        tab.color = selected ? 4347473 : 1778985;
        tab.outlineColor = selected ? 5268570 : 0;
        label.color = selected ? 16773847 : 12897474;
    }

    /**
     * Adds a background child and a centred text child on top of it to {@code parent}.
     */
    public static void addLabelledChild(Widget[] widgets, Widget parent, int childIndex, int backgroundId, int textId, String text, int x, int width, GameFont font) {
        // Takes child slots childIndex and childIndex+1, so each label uses two consecutive
        // indices; the background spans the parent's full height at y 0.
        parent.setChild(childIndex, createBackgroundWidget(widgets, backgroundId, parent.modelId, text, width, parent.height).modelId, x, 0);
        Widget label = createTextWidget(widgets, textId, parent.modelId, text, width, font, 16773847);
        label.centered = true;
        // The text shares the background's x and sits 6 lower.
        parent.setChild(childIndex + 1, label.modelId, x, 6);
    }

    public static int computeGridHeight(Widget[] widgets) {
        Widget description = widgets[60925];
        // "\\n" matches a literal backslash followed by n, not a newline, and adds one font line
        // height.
        int extraLine = description.font != null && description.caption.contains("\\n") ? description.font.lineHeight : 0;
        // With lineHeight 14, a marked caption and 60933 to 60935 all shown, the total is 14+12+30
        // = 56; a hidden 60935 gives 15 instead of 30.
        int height = extraLine + (widgets[60933].isHidden ? 0 : 12);
        if (!widgets[60934].isHidden) {
            boolean bothShown = !widgets[60935].isHidden;
            height += bothShown ? 30 : 15;
        }
        return height;
    }

    /**
     * Refreshes the list at widget 62730 and scrolls the selected row into view when the list was hidden
     * or {@code showPulse} is set.
     *
     */
    public static void updateScrollbar(Widget[] widgets, ScriptArgs[] rewards, int selectedReward, String playerName, boolean requiresNotice, boolean showPulse) {
        if (widgets == null || widgets.length <= 62809) return;
        Widget list = widgets[62730];
        if (list != null) {
            // Read before setListOpen so the check reflects whether the list was hidden before
            // this call opened it.
            boolean wasHidden = list.isHidden;
            JournalHelper.setListOpen(widgets, true);
            JournalHelper.populateList(widgets, rewards, selectedReward, playerName, requiresNotice);
            if (wasHidden || showPulse) {
                // Only rewards 0 to 9 with a shown row at 62740+index are scrolled to.
                if (selectedReward >= 0 && selectedReward < 10) {
                    if (!widgets[62740 + selectedReward].isHidden) {
                        Widget scroller = widgets[62731];
                        int rowY = scroller.childY[selectedReward];
                        // Brings a 27-high row into view: height 100, offset 0 and rowY 150 give
                        // min(0,150) = 0, then max(0, -100+150+27) = 77, so rows 77 to 177 show
                        // the row.
                        scroller.scrollOffset = Math.max(Math.min(scroller.scrollOffset, rowY), -scroller.height + rowY + 27);
                    }
                }
            }
        }
    }
}
