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

import app.base.DeviceKeyUtil;
import app.base.Enums;
import app.base.StringUtil;
import app.base.Utils;
import app.loader.IndexPredicate;
import app.sprite.WidgetSprite;
import app.loop.SoftwareCanvas;
import render.text.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import static app.journal.WidgetFactory.addChapterRows;
import static app.journal.WidgetFactory.addLandmarkButtons;
import static app.journal.WidgetFactory.buildGoalPanel;
import static app.journal.WidgetFactory.buildSearchPanel;
import static app.journal.WidgetFactory.getHeaderWidget;
import static app.journal.WidgetFactory.isSearchHidden;
import static app.journal.WidgetFactory.resetState;
import static app.journal.WidgetFactory.setGoalFilter;
import static app.journal.WidgetFactory.setHighlight;
import static app.journal.WidgetFactory.setPanelVisible2;
import static app.journal.WidgetFactory.setSortOption;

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
    /**
     * Bit i of a style mask selects groupOffsets[i] in drawSpriteFlags, so only the low three bits
     * of a mask are ever drawn.
     */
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
    /**
     * updateVisibility hides all of these together whenever filter text, show-all or the scroller
     * is active, and skips any that are null.
     */
    public static final int[] collectionWidgetIds = {37002, 37003, 37004, 37005, 37006, 37013, 37014, 37274, 37463,
            37464};
    /**
     * Parallel to collectionCategoryOrder and collectionCategoryIcons, six entries each; the icon
     * for the last entry, "Overall", is -1 while the others are positive ids.
     */
    public static final String[] collectionCategoryNames = {"Bosses", "Monsters", "Minigames", "Pets", "Other rewards",
            "Overall"};
    /**
     * Sprite index for each category row, in the same order as collectionCategoryNames.
     */
    public static final int[] collectionCategoryOrder = {2, 0, 3, 6, 1, 4};
    /**
     * Stored into each row icon's selectedIndex, in the same order as collectionCategoryNames. The final -1
     * pairs with the Overall row.
     */
    public static final int[] collectionCategoryIcons = {11286, 4151, 6570, 9975, 6199, -1};
    /**
     * getTabTarget maps the widgets 60333, 60336, 60339 and so on, three ids apart, onto these
     * entries in order.
     */
    public static final int[] collectionButtonIds = {37017, 37019, 37021, 59994, 60004};
    public static final WidgetSprite atlasFrameSprite = new WidgetSprite("Journal/AtlasFrame_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasPortraitSprite = new WidgetSprite("Journal/AtlasPortrait_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasPortraitSelectedSprite = new WidgetSprite("Journal/AtlasPortraitSelected_v3",
            1.0F, 1.0F);
    public static final WidgetSprite atlasCloseSprite = new WidgetSprite("Journal/AtlasClose_v3", 1.0F, 1.0F);
    /**
     * Built from a five-row grid of '.' and '+' cells; the grid, the long value and the two int
     * values are handed to buildSpriteFromRows as they stand.
     */
    public static final WidgetSprite patternIconSprite = buildSpriteFromRows(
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
    /**
     * Parallel to TAB_IMAGES and TAB_LABELS, five entries each; selectFrameSprite indexes it by
     * the category from getCategoryIndex.
     */
    public static final int[] tabWidgetIds = {59301, 60014, 59007, 59008, 60020};
    /**
     * getCategoryIndex scans only the first tabNames.length (five) entries of this array.
     */
    public static final int[] pageWidgetIds = {59000, 37000, 22000, 28000, 59001, 59300, 59500, 63000, 63500, 63800,
            64000, 64878};
    /**
     * Eleven categories; buildAchievementTab gives each one four child slots, and
     * updateAchievementRows uses a row's kind as an index into this same list when it picks an
     * icon.
     */
    public static final String[] categoryNames = {"Overview", "Quests", "Skills", "Combat", "Activities", "Minigames",
            "Collection", "Bosses", "Timed", "Luck", "Exploration"};
    /**
     * menuWidgetIds, menuNames and menuLabelWidths are parallel, one width per menu label.
     */
    public static final int[] menuWidgetIds = {41014, 59960, 59961, 59962, 59963};
    public static final String[] menuNames = {"Quests", "Guide", "Travel", "Logs", "Account"};
    /**
     * Read as each guide tab's width. The widths sum to 36+31+35+29+43 = 174, and the tabs start
     * at x 2, so the tab row ends at 176.
     */
    public static final int[] menuLabelWidths = {36, 31, 35, 29, 43};
    /**
     * Allocated as 8 rows of 2, with every entry null at the start.
     */
    public static final WidgetSprite[][] menuIconSprites = new WidgetSprite[8][2];
    /**
     * Lookup table for remapId, where entry i replaces the id 59964 + i.
     */
    public static final int[] shortcutWidgetIds = {59303, 59302, 60501, 41001, 41002, 41004, 41003, 60014, 15205,
            41028, 60021, 60101, 60701};
    public static final String[] shortcutNames = {"Adventure chapters", "Quest guides", "Daily tasks",
            "Barbarian Village", "Grand Exchange", "Falador", "Al-Kharid", "Collection", "Kills", "Activity",
            "Achievements", "Mailbox", "Membership"};
    /**
     * Its length bounds the excluded id range that starts at 63970 in isExcludedId.
     */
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
    /**
     * Added to the height of a hovered page, so the base height of 334 becomes 527.
     */
    public static final int EXTRA_HEIGHT = 193;
    private static final int CHAPTER_REMAP_OFFSET = 60050;
    private static final int ITEM_REMAP_BASE = 62393;
    private static final int ENTRY_TEXT_BASE = 64920;
    private static final int TITLE_TEXT_BASE = 37000;
    private static final int TITLE_WIDGET_BASE = 2700;
    private static final int WIDGET_ENTRY_BASE = 60200;
    private static final int EXTRA_ELEMENT_BASE = 62932;
    private static final int ENTRY_WIDGET_BASE = 62900;
    private static final int QUEST_GUIDE_ROOT = 63000;

    public static void updateSlotState(Widget[] widgets, int widgetId) {
        // Ids map to slots in steps of three from 59600: 59609 gives offset 9 and slot 3, while
        // 59610 fails the modulo test; offsets 0 to 95 give slots 0 to 31.
        int slot = (widgetId - 59600) / 3;
        if ((widgetId - 59600 < 0) || (widgetId - 59600 >= 96) || (widgetId - 59600) % 3 != 0) return;
        Widget menuEntry = getRootWidget(widgets);
        if (menuEntry == null || !menuEntry.activeFlag) return;
        Widget btnEntry = widgets[WIDGET_ENTRY_BASE + slot];
        btnEntry.hoverIndex = -1;
        // Only a positive selection is cleared, and only then does the companion at 62416+slot
        // take the button's hidden state; a selectedIndex of 0 is kept.
        if (btnEntry.selectedIndex > 0) {
            btnEntry.selectedIndex = -1;
            widgets[62416 + slot].isHidden = btnEntry.isHidden;
        }
        btnEntry.canCancel = false;
        Widget marker = widgets[ENTRY_WIDGET_BASE + slot];
        Widget markerLabel = widgets[EXTRA_ELEMENT_BASE + slot];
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
        toggleButton.actionText = guideVisible ? "View combat guide" : "View monster model";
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
                Widget button = widgets[WIDGET_ENTRY_BASE + slot];
                button.selectedIndex = -1;
                button.canCancel = false;
                widgets[62416 + slot].isHidden = button.isHidden;
                Widget marker = widgets[ENTRY_WIDGET_BASE + slot];
                Widget markerLabel = widgets[EXTRA_ELEMENT_BASE + slot];
                markerLabel.isHidden = true;
                marker.isHidden = true;
            }
        }
    }

    public static boolean isCollectionEntry(Widget clickedEntry) {
        int modelId = clickedEntry.id;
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
                label.textSize = size;
                label.height = size;
                setValueForKey(labelId, rowY, questContainer);
                setValueForKey(iconId, rowY + (expanded ? 3 : 5), questContainer);
                setValueForKey(countId, rowY + (expanded ? 3 : 5), questContainer);
                setValueForKey(extraId, DeviceKeyUtil.scaleOffset(size, widgets[extraId].height, 2, rowY), questContainer);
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
        if (list.rowHeight != entryHeight) {
            list.rowHeight = entryHeight;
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
        scrollWidget.scrollHeight = Math.max(scrollWidget.height, scrollWidget.rowHeight * scrollAmount);
        // Only the upper bound is clamped here; the offset is never raised.
        scrollWidget.scrollPosition = Math.min(scrollWidget.scrollPosition, -scrollWidget.height + scrollWidget.scrollHeight);
        // Only these three modelIds keep the row count in entryCount.
        if (scrollWidget.id == 22001 || scrollWidget.id == 28001 || scrollWidget.id == 59362) {
            scrollWidget.entryCount = scrollAmount;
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
            updatePinButton(widgets, row);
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
        // A non-empty search switches button 62986 off through setToggleState2; clearing the text
        // does not switch it back.
        if (!empty) {
            setToggleState2(62986, false, widgets);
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
        mapButton.actionText = valid ? "Show on map: " + newLoc.substring(2).trim() : "";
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
        setEntryText(widgets, sortConfig.id, hasSlot ? displayName : "", flatMap, hasSlot ? extraText : "", hasSlot ? val : 0);
        // Gets the header's modelId only when a new cell was chosen, otherwise 0.
        updateObjectivePanel(widgets, changed ? sortConfig.id : 0);
        if (changed) {
            selectOption(widgets, 59951);
        }
        int cell = 0;
        while (cell < 16) {
            updatePinButton(widgets, cell);
            ++cell;
        }
    }

    public static void setCheckedColors(Widget tab, Widget label, boolean selected) {
        tab.actionKind = selected ? 1 : 0;
        // Unselected tabs get outline colour 0 and actionKind 0.
        tab.color = selected ? 4347473 : 1778985;
        tab.outlineColor = selected ? 5268570 : 0;
        label.color = selected ? 16773847 : 12897474;
    }

    /**
     * Adds a background child and a centred text child on top of it to {@code parent}.
     */
    public static void addTextRow(Widget[] widgets, Widget parent, int childIndex, int backgroundId, int textId, String text, int x, int width, Font font) {
        // Takes child slots childIndex and childIndex+1, so each label uses two consecutive
        // indices; the background spans the parent's full height at y 0.
        parent.setChild(childIndex, createLabeledWidget(widgets, backgroundId, parent.id, text, width, parent.height).id, x, 0);
        Widget label = createTextWidget(widgets, textId, parent.id, text, width, font, 16773847);
        label.centered = true;
        // The text shares the background's x and sits 6 lower.
        parent.setChild(childIndex + 1, label.id, x, 6);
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
                        scroller.scrollPosition = Math.max(Math.min(scroller.scrollPosition, rowY), -scroller.height + rowY + 27);
                    }
                }
            }
        }
    }

    /*
     * Writes captions, colours, sizes, positions and visibility straight into a shared Widget array
     * addressed by fixed indices, so every method assumes the array already reaches those indices.
     * Most methods end by calling a refresh helper (scroll height, progress counter, chapter buttons,
     * header tabs) so that the layout derived from them stays in step with what they just changed.
     * Header expansion moves widgets by relative offsets, so expand and collapse calls must alternate.
     * Tab background sprites are built once per slot and state from the tab atlas and then served from
     * menuIconSprites.
     */
    /**
     * Shows at most 20 source rows; any sources beyond that still count toward the list's rowCount
     * but get no row.
     */
    public static void populateSources(Widget[] widgets, ScriptArgs[] sources, int position, int count,
                                         boolean isAccountVisible) {
        // Widget 61274 doubles as the empty message: it is visible only when there are no sources.
        Widget source = widgets[61274];
        source.isHidden = sources.length > 0;
        if(!source.isHidden) {
            source.caption = "No sources listed for this item";
            source.height = 15;
        }
        // Rows past sources.length are hidden and skipped, so their old captions and sizes stay
        // until they are reused.
        for(int i = 0; i < 20; i++) {
            Widget row = widgets[65300 + i];
            row.isHidden = i >= sources.length;
            if(row.isHidden) {
                continue;
            }
            ScriptArgs sourceEntry = sources[i];
            row.hoverIndex = sourceEntry.targetId;
            row.selectedIndex = sourceEntry.iconId;
            Widget width = widgets[row.childIdList[0]];
            Widget hover = widgets[row.childIdList[1]];
            Widget selected = widgets[row.childIdList[2]];
            width.hoverColor = 16773847;
            width.color = 16773847;
            selected.caption = sourceEntry.opensLog ? "Open log" : ">";
            selected.font = sourceEntry.opensLog ? hover.font : width.font;
            // Three width layouts: without account visibility the title takes the whole row; a log
            // row sizes its button to the caption; otherwise the button is a fixed 12-pixel arrow.
            if(!isAccountVisible) {
                width.width = row.width - row.childX[0] - 6;
            } else if(sourceEntry.opensLog) {
                // Falls back to 43 pixels with no font. With row.width 200 that puts childX[2] at
                // 151, and the title gets 151 - childX[0] - 6.
                int tx = selected.font == null ? 43 : selected.font.textWidth(selected.caption);
                selected.width = tx;
                row.childX[2] = row.width - tx - 6;
                width.width = row.childX[2] - row.childX[0] - 6;
            } else {
                selected.width = 12;
                row.childX[2] = row.width - 16;
                width.width = row.width - 64;
            }
            setWrappedText(width, (String) sourceEntry.title);
            setWrappedText(hover, (String) sourceEntry.subtitle);
            Widget popup = widgets[row.childIdList[3]];
            popup.actionText = sourceEntry.opensLog ? "Open Collection log" : "View drops";
            // The action is offered only to account-visible rows that open a log or carry a
            // non-negative target id; otherwise the popup is inert and has no hover widget.
            boolean show = isAccountVisible && (sourceEntry.opensLog || sourceEntry.targetId >= 0);
            popup.isHidden = !show;
            selected.isHidden = !show;
            popup.actionKind = show ? 1 : 0;
            popup.hoverWidgetId = show ? popup.id : -1;
        }
        Widget list = widgets[61285];
        // Scroll offset resets to the top before the scroll height is recomputed, so a shorter
        // list cannot leave the view past its end.
        list.rowCount = sources.length;
        list.scrollPosition = 0;
        updateScrollHeight(widgets);
        setProgressCounter(widgets, position, count);
    }

    public static int rowIndexOf(int widgetId) {
        int zero = widgetId - 65320;
        // Accepts only ids 65323, 65327 ... 65399, the fourth of each group of four above 65320.
        // For example 65327 gives offset 7, 7 % 4 == 3, so row 1; 65326 gives -1.
        return zero < 0 || zero >= 80 || zero % 4 != 3 ? -1 : zero / 4;
    }

    public static void updateToggleRows(Widget[] widgets, Widget run) {
        int sourceIndex = run.lastIndex;
        // All three buttons and labels hide unless the run is active with a non-negative
        // lastIndex; the button whose position equals lastIndex gets the highlight colours.
        boolean checked = run.activeFlag && sourceIndex >= 0;
        for(int i = 0; i < 3; i++) {
            Widget button = widgets[64887 + i];
            Widget label = widgets[64890 + i];
            label.isHidden = !checked;
            button.isHidden = !checked;
            button.actionKind = checked ? 1 : 0;
            button.color = i == sourceIndex ? 4347473 : 2701885;
            label.color = i == sourceIndex ? 16108935 : 16773847;
        }
        layoutButtons(widgets, run, checked);
    }

    /**
     * Only indices 1 to 4 are valid; anything else throws a NullPointerException from the switch,
     * after pageIndex on 59362 has already been written.
     */
    public static void setSortOrder(Widget[] widgets, int index) {
        widgets[59362].pageIndex = index;
        Widget title = widgets[62969];
        title.actionText = "Sort chapters (" + switch (index) {
            case 1 -> "Chapter order";
            case 2 -> "Name A-Z";
            case 3 -> "Name Z-A";
            case 4 -> "Ready first";
            default -> throw null;
        } + ")";
        Widget value = widgets[62970];
        value.caption = switch (index) {
            case 1 -> "Story >";
            case 2 -> "A-Z >";
            case 3 -> "Z-A >";
            case 4 -> "Ready >";
            default -> throw null;
        } ;
        // Index 1 is the default story order and keeps the neutral colour; the other orders use
        // the highlight colour.
        value.color = index == 1 ? 16773847 : 16108935;
        sortIndices(widgets);
    }

    public static void setItemInfo(Widget[] widgets, String companionName, String subtitle, String name,
                                    String loyalty, boolean level, boolean hover, boolean selected, int rewards) {
        // Returns silently when the array is too short or the panel is absent, leaving every
        // widget unchanged.
        if(widgets == null || widgets.length <= 61290) {
            return;
        }
        Widget panel = widgets[61270];
        if(panel == null) {
            return;
        }
        // canDrag is sampled from the visibility of widget 60011 only when the panel opens from
        // hidden, so a refresh of an open panel keeps its earlier value.
        boolean wasHidden = panel.isHidden;
        if(wasHidden) {
            panel.canDrag = !widgets[60011].isHidden;
        }
        updateDetailPanel(widgets, companionName, subtitle, loyalty, rewards);
        Widget levelWidget = widgets[61274];
        Widget listWidget = widgets[61285];
        Font font = levelWidget.font;
        ArrayList<String> description = new ArrayList<>();
        if(name != null) {
            // Literal backslash-n sequences are turned into real breaks first, then the text is
            // split on any line break. Blank lines are dropped, and each remaining line is wrapped
            // to the widget width when a font exists.
            for(String t : name.replace("\\n", "\n").split("\\R")) {
                if(!t.trim().isEmpty()) {
                    if(font == null) {
                        description.add(t);
                    } else {
                        List<String> wrappedLines = font.wrap(t, levelWidget.width);
                        description.addAll(wrappedLines);
                    }
                }
            }
        }
        if(description.isEmpty()) {
            description.add("Source information unavailable");
        }
        // Lines are joined with a two-character backslash-n sequence, not a real newline
        // character.
        levelWidget.caption = String.join("\\n", description);
        // Height is lines times line height, 13 without a font; three lines at height 12 give 36.
        // The max guards against a zero line height.
        levelWidget.height = description.size() * (font == null ? 13 : Math.max(1, font.lineHeight));
        levelWidget.isHidden = false;
        // Info mode replaces the source list: all 20 rows hide and the counter shows 1 of 1.
        for(int i = 0; i < 20; i++) {
            widgets[65300 + i].isHidden = true;
        }
        listWidget.rowCount = 0;
        listWidget.scrollPosition = 0;
        updateScrollHeight(widgets);
        setProgressCounter(widgets, 1, 1);
        updateSourceLabel(widgets, "");
        setToggleState(widgets, 61280, 61287, hover);
        setToggleState(widgets, 61281, 61288, selected);
        // The level flag shows or hides 61277 and 61289 together.
        widgets[61277].isHidden = widgets[61289].isHidden = !level;
        panel.isHidden = false;
        updateVisibility(widgets, panel.canDrag, true);
    }

    public static WidgetSprite getIconSprite(Widget[] widgets) {
        return widgets[60041].image;
    }

    public static void updateResetButtons(Widget[] widgets) {
        Widget panel = widgets[59500];
        Widget field = widgets[59552];
        boolean broken = field.trimmed;
        // seal and confirm need the 59521 caption to be exactly "9" and "10" respectively, so at
        // most one of them holds; broken suppresses both.
        boolean seal = !broken && field.activeFlag && field.pressedFlag && Integer.toString(9).equals(widgets[59521].caption);
        boolean confirm = !broken && field.activeFlag && field.focusFlag && Integer.toString(10).equals(widgets[59521].caption);
        widgets[59520].isHidden = broken || seal || confirm;
        widgets[59526].isHidden = broken || confirm;
        widgets[62411].isHidden = widgets[62412].isHidden = !seal;
        widgets[64882].isHidden = widgets[64883].isHidden = widgets[64884].isHidden = !confirm;
        for(int i = 0; i <= 3; i++) {
            widgets[59522 + i].isHidden = broken || seal;
        }
        setValueForKey(59552, seal ? 110 : 124, panel);
        // Seal mode is 156 tall, otherwise 142, plus 193 when the panel has hoverEnabled; seal
        // with hover gives 349.
        setWidgetHeight(widgets, 59552, (seal ? 156 : 142) + (panel.tallLayout ? EXTRA_HEIGHT : 0));
    }

    public static void setFilterLabel(Widget[] widgets, int filterIndex) {
        if(widgets == null || widgets.length <= 62980) {
            return;
        }
        Widget label = widgets[62980];
        // Indices outside 0 to 4 are ignored instead of throwing; index 0 means no filter and gets
        // the neutral colours.
        if(label == null || filterIndex < 0 || filterIndex >= 5) {
            return;
        }
        String name = chapterFilterNames[filterIndex];
        Widget bar = widgets[62979];
        bar.actionText = Utils.concat3("Filter chapters (", name, ")");
        bar.color = filterIndex == 0 ? 2701885 : 4347473;
        label.caption = Utils.concat(name, " >");
        label.color = filterIndex == 0 ? 16773847 : 16108935;
    }

    public static void setRequirements(Widget[] widgets, int widgetToMeasure, int fieldIndex, int frames,
                                         String filterName, String gridOffset, boolean pane) {
        Widget text0 = widgets[65462];
        text0.selectedIndex = widgetToMeasure;
        Widget text1 = widgets[65463];
        // A level of 0 or less clears the requirement line rather than showing "Requires level 0".
        text1.caption = fieldIndex > 0 ? Utils.concatValue("Requires level ", fieldIndex) : "";
        widgets[60514].caption = filterName;
        widgets[60515].caption = gridOffset;
        JournalHelper.updateWidgetStyle(widgets, frames);
        setToggleState(widgets, true, pane);
    }

    public static int getTabTarget(Widget[] widgets, int widgetId) {
        int target = -1;
        if(widgets != null) {
            Widget overlay = widgets[60011];
            if(overlay != null && !overlay.isHidden) {
                int offset = widgetId - 60333;
                // Only ids at whole multiples of 3 from 60333 count. For example 60339 gives
                // offset 6, index 2, target 37021, but only while the overlay 60011 is visible and
                // that widget has actionKind 1; otherwise -1.
                if(offset >= 0 && offset % 3 == 0) {
                    int index = offset / 3;
                    if(index < collectionButtonIds.length && widgets[widgetId].actionKind == 1) {
                        target = collectionButtonIds[index];
                    }
                }
            }
        }
        return target;
    }

    public static void slideTabs(Widget[] widgets, Widget header, boolean expanded) {
        boolean overlayHidden = widgets[64360].isHidden;
        // When collapsing, the overlay is taken down before anything moves, so it is never left
        // over the collapsed layout.
        if(!expanded && !overlayHidden) {
            JournalHelper.setHeaderOverlay(widgets, header, false);
        }
        // Every move is relative and collapse uses the negated offsets, so only alternating calls
        // bring the header back to its start.
        int direction = expanded ? 1 : -1;
        JournalHelper.moveChild(header, 37012, direction * 205, 0);
        int shiftY = direction * 26;
        JournalHelper.moveChild(header, 37001, 0, shiftY);
        for(int i = 0; i < sortLabelOffsets.length; i++) {
            int offset = i * 2;
            int shiftX = sortLabelOffsets[i] * direction;
            JournalHelper.moveChild(header, 37015 + offset, shiftX, 0);
            JournalHelper.moveChild(header, offset + 37016, shiftX, 0);
        }
        Widget tabs = widgets[37001];
        // Expanding moves the tabs down 26 and shrinks their container by the same amount;
        // collapsing restores both.
        tabs.height -= shiftY;
        tabs.tabHeight = expanded ? 44 : 17;
        for(int i = 0; i < tabs.childIdList.length; i++) {
            Widget tab = widgets[tabs.childIdList[i]];
            Widget label = widgets[37023 + i];
            // Tab i shifts by i times 27 vertically, so tab 0 stays in place and later tabs spread
            // out or close up.
            tabs.childY[i] = direction * i * 27 + tabs.childY[i];
            tab.parentId = tabs.id;
            // Tab height becomes 44 or 17, and its label and the label's base height are set one
            // pixel shorter.
            label.height = label.baseHeight = (tab.height = tabs.tabHeight) - 1;
            label.color = 16773847;
            label.hoverColor = 16108935;
            int[] tabChildren = tab.childIdList;
            if(tabChildren.length > 1) {
                widgets[tabChildren[0]].isHidden = expanded;
            }
        }
        // An expand with the overlay up restores it instead of refreshing the tabs; every other
        // case, including a collapse that removed the overlay, refreshes the tabs.
        if(expanded && !overlayHidden) {
            JournalHelper.setHeaderOverlay(widgets, header, true);
        } else {
            updateScrollHeight2(widgets);
        }
    }

    public static void setItemMark(Widget[] widgets, boolean visible) {
        updateItemMark(62664, visible, widgets);
    }

    public static void setPairText(Widget[] widgets, int text, String first, String second) {
        // Only 59300 (one popup with both texts on two lines) and 60500 (each text cut to its own
        // widget width) are handled; other ids do nothing.
        if(text == 59300) {
            JournalHelper.setPopupText(widgets, first + "\n" + second);
        } else if(text == 60500) {
            Widget fs = widgets[65469];
            Font f = fs.font;
            fs.caption = truncateToWidth(fs.width, f, first);
            fs = widgets[65470];
            f = fs.font;
            fs.caption = truncateToWidth(fs.width, f, second);
        }
    }

    public static String getTextValue(Widget[] widgets) {
        String text = widgets[60002].caption;
        return text == null ? "" : text;
    }

    /**
     * The other-rewards text 60002 changed: its "Show other rewards" button 60004 and label 60017
     * show only while it has text.
     */
    public static void refreshSearchPanel(Widget[] widgets) {
        boolean hasText = !getTextValue(widgets).isEmpty();
        widgets[60004].isHidden = !hasText;
        widgets[60017].isHidden = !hasText;
    }

    public static void layoutResetButtons(Widget[] widgets) {
        Widget panel = widgets[60924];
        boolean firstHidden = widgets[62608].isHidden;
        boolean secondHidden = widgets[62641].isHidden;
        boolean resetHidden = widgets[60928].isHidden;
        String reset = "Reset";
        // Fixed layout when reset is shown and 63504 is hidden; otherwise the generic centred row
        // below is used.
        if(!resetHidden && widgets[63504].isHidden) {
            boolean bothShown = !(firstHidden || secondHidden);
            int resetWidth;
            if(bothShown) {
                resetWidth = 46;
            } else if(firstHidden && secondHidden) {
                resetWidth = 104;
            } else {
                resetWidth = 81;
            }
            alignPairedWidgets(widgets, panel, 60928, 60929,
                    bothShown ? 8 : firstHidden && secondHidden ? (panel.width - resetWidth) / 2 : 10, resetWidth);
            // The longer caption fits only when reset has 81 or 104 pixels, not 46.
            widgets[60929].caption = !bothShown ? "Reset streak" : reset;
            alignPairedWidgets(widgets, panel, 62641, 62964, bothShown ? 131 : 98, bothShown ? 50 : 81);
            alignPairedWidgets(widgets, panel, 62608, 62529, bothShown ? 58 : 98, bothShown ? 67 : 81);
            alignLabelAndValue(widgets, panel);
            return;
        }
        // The button and label arrays pair by position, and widths[i] belongs to buttonIds[i].
        int[] buttonIds = {60928, 62608, 62641, 63504};
        int[] labelIds = {60929, 62529, 62964, 63508};
        int[] widths = new int[4];
        if(!resetHidden) {
            widths[0] = 38;
            widths[1] = 64;
            widths[2] = 31;
            widths[3] = 35;
        } else {
            widths[0] = 0;
            widths[1] = 81;
            widths[2] = 49;
            widths[3] = 47;
        }
        int totalWidth = 0;
        for(int i = 0; i < 4; i++) {
            if(!widgets[buttonIds[i]].isHidden) {
                totalWidth += widths[i] + 3;
            }
        }
        // Drops the gap after the last visible button. With no visible button the total is -3,
        // which the max clamps to 0, leaving x at half the panel width.
        totalWidth -= 3;
        // Centre the visible buttons in a row, 3 pixels apart
        int x = (panel.width - Math.max(0, totalWidth)) / 2;
        for(int i = 0; i < 4; i++) {
            int buttonId = buttonIds[i];
            if(!widgets[buttonId].isHidden) {
                alignPairedWidgets(widgets, panel, buttonId, labelIds[i], x, widths[i]);
                x = widths[i] + 3 + x;
            }
        }
        widgets[60929].caption = "Reset";
        alignLabelAndValue(widgets, panel);
    }

    public static void setBarToggled(Widget[] widgets, boolean toggled) {
        // Skips the update while the widgets are not loaded, so the bar's toggled flag is left
        // unchanged.
        if(!isLoaded(widgets)) {
            return;
        }
        widgets[37000].toggled = toggled;
        updateChapterButtons(widgets);
    }

    // Stretches the tab atlas to twice the widget's size, keeping 12-pixel borders, and tints its inner area.
    public static WidgetSprite getWidgetSprite(Widget widget, boolean active) {
        int parentId = widget.parentId;
        int state = 1;
        int index = -1;
        // Under parent 41000, model 59303 uses slot 2 and models 59950 to 59954 use slots 3 to 7
        // (model minus 59947).
        if(parentId == 41000) {
            int modelId = widget.id;
            if(modelId == 59303) {
                index = 2;
            } else {
                int offset = modelId - 59950;
                if(offset >= 0 && offset < menuNames.length) {
                    index = modelId - 59947;
                }
            }
        } else if(parentId >= menuWidgetIds[1] && parentId <= menuWidgetIds[menuWidgetIds.length - 1]) {
            int modelId = widget.id;
            int offset = modelId - 59964;
            if(modelId == 61001 || offset >= 0 && offset < shortcutNames.length) {
                // Guide children use slot 1 when exactly 20 high, otherwise slot 0.
                index = widget.height == 20 ? 1 : 0;
            }
        }
        WidgetSprite widgetSprite = null;
        if(index < 0) {
            return null;
        }
        int tint = 4347473;
        // An inactive widget keeps the selected state only in slots 3 and up and only when its
        // colour equals the selected tint.
        if(!active && (index < 3 || widget.color != 4347473)) {
            state = 0;
        }
        // The cache key has no size, so a sprite built for the first widget in a slot and state is
        // reused for later widgets of any size.
        WidgetSprite cached = menuIconSprites[index][state];
        if(cached != null) {
            return cached;
        }
        WidgetSprite template = state != 0 ? atlasTabSelectedSprite : atlasTabSprite;
        // An unloaded template returns null without caching, so a later call tries again.
        if(!template.loaded) {
            return null;
        }
        int w = template.width;
        int h = template.height;
        if(w > 24 && h > 24) {
            int outW = widget.width * 2;
            int outH = widget.height * 2;
            if(outW > 24 && outH > 24) {
                widgetSprite = new WidgetSprite(outW, outH);
                widgetSprite.hasAlpha = template.hasAlpha;
                if(state == 0) {
                    tint = 2701885;
                }
                int level = state != 0 ? 54 : 42;
                for(int y = 0; y < outH; y++) {
                    int inY;
                    if(y < 12) {
                        inY = y;
                    } else if(y >= outH - 12) {
                        inY = h - (outH - y);
                    } else {
                        // The middle rows stretch the template's interior into the output's
                        // interior. For example with h 48 and outH 100, y 50 reads (24 * 38 / 76)
                        // + 12 = 24.
                        inY = (h - 24) * (y - 12) / (outH - 24) + 12;
                    }
                    for(int x = 0; x < outW; x++) {
                        int inX;
                        if(x < 12) {
                            inX = x;
                        } else if(x >= outW - 12) {
                            inX = w - (outW - x);
                        } else {
                            inX = (w - 24) * (x - 12) / (outW - 24) + 12;
                        }
                        int pixel = template.pixels[inY * w + inX];
                        // Only the template's inner area, 10 pixels in from each side, 8 from the
                        // top and 7 from the bottom, is recoloured; the border pixels are copied
                        // unchanged.
                        if(inX >= 10 && inX < w - 10 && inY >= 8 && inY < h - 7) {
                            int shade = Utils.shade(pixel >>> 8 & 0xff, level, 24, -24);
                            // Bits 8 to 15 of the template pixel feed Utils.shade. The result,
                            // multiplied by 65793, is added to the tint, and the template pixel's
                            // top byte is kept.
                            widgetSprite.pixels[y * outW + x] = shade * 65793 + tint | pixel & ~0xffffff;
                        } else {
                            widgetSprite.pixels[y * outW + x] = pixel;
                        }
                    }
                }
                // Cached only when both the template and the output exceed 24 pixels each way;
                // smaller requests return null and are never stored.
                menuIconSprites[index][state] = widgetSprite;
            }
        }
        return widgetSprite;
    }

    /**
     * Despite the name, this cuts the text to one line; any missing widget, font or child index
     * returns the text unchanged.
     */
    public static String wrapText(Widget[] widgets, String text, Font font) {
        if(!isReady(widgets)) {
            return text;
        }
        Widget title = widgets[62996];
        if(title.isHidden || title.font == null) {
            return text;
        }
        Widget bar = widgets[62998];
        Widget rewardBar = widgets[37000];
        int comboX = Widget.indexOfChild(37003, rewardBar);
        if(comboX < 0) {
            return text;
        }
        int splitX = Widget.indexOfChild(title.id, rewardBar);
        if(splitX < 0) {
            return text;
        }
        // Room runs from the 37003 child's x to the title's x, minus the title's text width and
        // minus the bar's width plus 4 when the bar is visible; 8 more pixels are kept free.
        int maxX = rewardBar.childX[splitX] - title.font.textWidth(title.caption) - (bar.isHidden ? 0 : bar.width + 4) - rewardBar.childX[comboX];
        return truncateToWidth(maxX - 8, font, text);
    }

    /*
     * Resizes, shows and hides journal widgets, each one reached by a fixed index into the Widget
     * array that every method receives. layoutWidgets sets a page's height and, when it is hovered,
     * adds EXTRA_HEIGHT. It then carries that extra height into the page's containers, its scroll
     * areas and the offsets of its bottom children. toggleTabSection opens or closes a 32-pixel header
     * band by moving children and resizing panels, and it re-runs the same layout helpers in a fixed
     * order around the move. The text helpers measure captions with a Font and cut them to a pixel
     * budget, and the visibility helpers set isHidden flags before they refresh the panels that depend
     * on them.
     */
    /**
     * Every page starts at 334 (527 when hovered). Each id branch then sets the page's content
     * container to 301 + extra, grows its scroll areas by the same extra, and moves bottom-row
     * children through setValueForKey so their distance from the page bottom stays fixed. Any id
     * not matched falls into the final branch.
     */
    public static void layoutWidgets(int id, boolean hovered, Widget[] widgets) {
        Widget widget = widgets[id];
        // Pages 60700 and 61000 never get the extra height, even when hovered.
        int extra = hovered && id != 60700 && id != 61000 ? EXTRA_HEIGHT : 0;
        int index;
        widget.height = 334 + extra;
        widget.tallLayout = hovered;
        widget.hasChildren = true;
        // These two pages only receive their base height and flags; their children are left as
        // they are.
        if (id == 60700 || id == 61000) {
            return;
        } else if (id == 60100) {
            Widget master = widgets[60100];
            widgets[60170].height = 301 + extra;
            widgets[60171].height = 150 + extra;
            // The height of 60171 is read after it is assigned, so 60172 always gets the new value
            // and the two stay equal.
            setWidgetHeight(widgets, 60172, widgets[60171].height);

            // An offset of 271 + extra keeps these children 63 px above the page bottom in both
            // states: 334 - 271 = 63 and 527 - 464 = 63.
            int[] indexesArray = new int[]{60166, 60167, 60168, 60120};
            for (index = 0; index < 4; ++index) {
                setValueForKey(indexesArray[index], 271 + extra, master);
            }

            indexesArray = new int[]{60176, 60177, 60178, 60123};
            for (index = 0; index < 4; ++index) {
                setValueForKey(indexesArray[index], 275 + extra, master);
            }

            setValueForKey(60124, 276 + extra, master);
        } else if (id == 60500) {
            Widget master = widgets[60500];
            widgets[60570].height = 301 + extra;
            widgets[60571].height = 175 + extra;
            setWidgetHeight(widgets, 60572, widgets[60571].height);

            int[] indexesArray = new int[]{60576, 60504, 60503};
            for (index = 0; index < 3; ++index) {
                setValueForKey(indexesArray[index], 271 + extra, master);
            }

            indexesArray = new int[]{60577, 60578, 60516};
            for (index = 0; index < 3; ++index) {
                setValueForKey(indexesArray[index], 276 + extra, master);
            }

            setValueForKey(65467, 199 + extra, master);
            setValueForKey(65468, 209 + extra, master);
            setValueForKey(60514, 202 + extra, master);
            setValueForKey(60515, 219 + extra, master);
            setValueForKey(60519, 244 + extra, master);
            setValueForKey(65469, 270 + extra, master);
            setValueForKey(65470, 282 + extra, master);
            // Runs after all the child offsets above are set, so the footer sees the final
            // positions.
            JournalHelper.layoutFooter(widgets, master);
        } else if (id == QUEST_GUIDE_ROOT) {
            int scrollHeight = QuestGuideLayout.questCount;
            Widget scrollContainer = widgets[63003];
            Widget scrollBar = widgets[63004];
            scrollContainer.height = 301 + extra;
            scrollBar.height = 245 + extra;
            Widget scrollThumb = widgets[63010];
            scrollThumb.height = 192 + extra;
            // The thumb's x is recomputed after its height changes, because the valid scroll range
            // depends on that height.
            scrollThumb.scrollPosition = StringUtil.clampScroll(scrollThumb.scrollHeight, scrollThumb.height, scrollThumb.scrollPosition, 0);
            setValueForKey(63008, 271 + extra, widgets[QUEST_GUIDE_ROOT]);
            setValueForKey(63009, 277 + extra, widgets[QUEST_GUIDE_ROOT]);
        } else if (id == 63500) {
            WidgetSprite cachedSprite = MonsterDropsPage.portraitAtlas;
            Widget master = widgets[63500];
            widgets[63511].height = 301 + extra;
            Widget scrollBar = widgets[63512];
            scrollBar.height = 151 + extra;
            MonsterDropsPage.updateScroll(scrollBar);
            for (index = 63514; index <= 63517; ++index) {
                // Writes 276 + extra for 63516 and 63517, and 278 + extra for 63514 and 63515.
                setValueForKey(index, (index == 63516 || index == 63517 ? 276 : 278) + extra, master);
            }

            setValueForKey(63505, 272 + extra, master);
            setValueForKey(63506, 272 + extra, master);
            setValueForKey(63509, 272 + extra, master);
            setValueForKey(63527, 277 + extra, master);
            setValueForKey(63526, 277 + extra, master);
        } else if (id == 63800) {
            Widget master = widgets[63800];
            widgets[63810].height = 301 + extra;
            Widget scrollBar = widgets[63812];
            scrollBar.height = 150 + extra;
            setWidgetScroll(scrollBar.slotCount, scrollBar);

            int[] indexesArray = new int[]{63804, 63805};
            for (index = 0; index < 2; ++index) {
                setValueForKey(indexesArray[index], 271 + extra, master);
            }

            indexesArray = new int[]{63816, 63818};
            for (index = 0; index < 2; ++index) {
                setValueForKey(indexesArray[index], 276 + extra, master);
            }

            setValueForKey(63817, 277 + extra, master);
        } else if (id == 64000) {
            WidgetSprite cachedSprite = SkillUnlockPage.tabSprite;
            Widget master = widgets[64000];
            widgets[64013].height = 301 + extra;
            Widget scrollContainer = widgets[64010];
            scrollContainer.height = 132 + extra;
            MonsterDropsPage.updateScroll(scrollContainer);
            setValueForKey(64003, 272 + extra, master);
            setValueForKey(64004, 272 + extra, master);
            setValueForKey(64018, 276 + extra, master);
            setValueForKey(64019, 276 + extra, master);
            setValueForKey(64016, 278 + extra, master);
            setValueForKey(64017, 278 + extra, master);
        } else if (id == 64878) {
            Widget scrollContainer = widgets[65010];
            Widget scrollBar = widgets[65015];
            scrollContainer.height = 301 + extra;
            scrollBar.height = 247 + extra;
            Widget scrollThumb = widgets[65011];
            scrollThumb.height = 216 + extra;
            // The scroll height is 36 px per slot but never less than the visible height. With 10
            // slots it is 360; when hovered the height is 409, so the scroll height becomes 409
            // and x is clamped to 0.
            scrollThumb.scrollHeight = Math.max(scrollThumb.height, scrollThumb.slotCount * 36);
            scrollThumb.scrollPosition = Math.min(scrollThumb.scrollPosition, scrollThumb.scrollHeight - scrollThumb.height);
        } else if (id == 59300) {
            Widget scrollContainer = widgets[59360];
            Widget scrollBar = widgets[59361];
            scrollContainer.height = 301 + extra;
            scrollBar.height = 245 + extra;
            // Receives the extra amount itself, not the resulting heights, so it can apply its own
            // base sizes.
            JournalHelper.resizeAdventurePanel(widgets, extra);
            setWidgetHeight(widgets, 59363, 129 + extra);
            setValueForKey(62822, 246 + extra, widget);
        } else if (id == 59500) {
            widgets[59550].height = 301 + extra;
            widgets[59551].height = 245 + extra;
            updateResetButtons(widgets);
            setValueForKey(59553, 271 + extra, widget);
            setValueForKey(59554, 276 + extra, widget);
            Widget slotContainer = widgets[59552];
            // The buttons show only when the container is selectable and has a selection
            // (selectedIndex of 0 or more).
            layoutButtons(widgets, slotContainer, slotContainer.selectable && slotContainer.selectedIndex >= 0);
            setValueForKey(62406, 271 + extra, widget);
            setValueForKey(62404, 277 + extra, widget);
            if (JournalHelper.hasMapSection(widgets)) {
                Widget mapSection = widgets[62491];
                mapSection.height = widgets[62492].height = 244 + extra;
                // Integer division makes the step 48 when hovered (193 / 4) and 0 otherwise.
                int step = extra / 4;

                for (int i = 0; i < 4; ++i) {
                    // Each of the four rows owns five consecutive child offsets, 7 + 5i through 11
                    // + 5i. All five are placed relative to the same left value, at offsets of 0,
                    // 5, 24, 12 and 16.
                    int base = i * 5;
                    int row = DeviceKeyUtil.mixHash(step, 47, i, 43);
                    int left = row + step / 2;
                    mapSection.childX[7 + base] = left;
                    mapSection.childX[8 + base] = left + 5;
                    mapSection.childX[9 + base] = left + 24;
                    mapSection.childX[10 + base] = left + 12;
                    mapSection.childX[11 + base] = left + 16;
                }
            }

            // The length check and the null check let this block be skipped when the array does
            // not reach these widgets or the container is missing.
            if (widgets.length >= 61179) {
                Widget scrollContainer = widgets[61093];
                if (scrollContainer != null) {
                    scrollContainer.height = widgets[61094].height = 244 + extra;
                    Widget listWidget = widgets[61111];
                    listWidget.height = 173 + extra;
                    setWidgetScroll(listWidget.slotCount, listWidget);
                }
            }
        } else {
            // Only 59000 uses 59200 and 59040. Every other id reaching here uses 59210 and 59041.
            index = id == 59000 ? 59200 : 59210;
            widgets[index].height = 301 + extra;
            setWidgetHeight(widgets, id == 59000 ? 59040 : 59041, 182 + extra);
            // These offsets are written straight into the page's childOffsets slots 7 to 9 rather
            // than through setValueForKey.
            widget.childX[7] = 271 + extra;
            widget.childX[8] = 276 + extra;
            widget.childX[9] = 277 + extra;
        }
    }

    /**
     * Does nothing until isReady passes. A null text becomes an empty caption, and the raid reward
     * panel is refreshed after the caption changes.
     */
    public static void setWidgetText(Widget[] widgets, String text) {
        if (!isReady(widgets)) {
            return;
        }
        widgets[62996].caption = text != null ? text : "";
        updateRaidRewardPanel(widgets);
    }

    /**
     * Two ids have fixed targets. Otherwise, for example, 59966 maps to shortcutWidgetIds[2] when the
     * table is long enough, while 59963 gives index -1 and is returned unchanged.
     */
    public static int remapId(int id) {
        if (id == 41024) {
            return 60101;
        } else if (id == 41026) {
            return 60701;
        } else {
            int index = id - 59964;
            return index >= 0 && index < shortcutWidgetIds.length ? shortcutWidgetIds[index] : id;
        }
    }

    /**
     * Returns the text unchanged when there is no font, the widgets are not loaded, or all eight
     * listed widgets are hidden. Otherwise the budget is maxWidth - 238, so a maxWidth of 400
     * allows 162 px.
     */
    public static String wrapText(int maxWidth, Font font, String text, Widget[] widgets) {
        if (font != null && isLoaded(widgets)) {
            if (widgets[62686].isHidden && widgets[62613].isHidden && widgets[62664].isHidden && widgets[63533].isHidden && widgets[64895].isHidden && widgets[62578].isHidden && widgets[62973].isHidden && widgets[62974].isHidden) {
                return text;
            } else {
                int maxScrollOffset = -238 + maxWidth;
                if (font.textWidth(text) <= maxScrollOffset) {
                    return text;
                } else {
                    // The 16-character "Collection Log: " prefix is removed only when the text is
                    // over budget; text that fits keeps it.
                    return truncateToWidth(maxScrollOffset, font, text.startsWith("Collection Log: ") ? text.substring(16) : text);
                }
            }
        } else {
            return text;
        }
    }

    /**
     * True only when the slot mode matches and exactly the first count of the ten slots hold text.
     * With count 3, slots 0 to 2 must be non-empty and 3 to 9 empty; a count of 0 or less requires
     * all ten to be empty.
     */
    public static boolean checkEmptySlots(Widget[] widgets, int count, int mode) {
        if (JournalHelper.getSlotMode(widgets) != mode) {
            return false;
        }
        for (int index = 0; index < 10; ++index) {
            boolean isNull = getSlotText(widgets, index).isEmpty();
            boolean isExpectedNull = index >= count;
            if (isNull != isExpectedNull) {
                return false;
            }
        }
        return true;
    }

    public static void updateVisibility(Widget[] widgets, boolean hasFilterText, boolean hasShowAllItems) {
        boolean shouldShowScroller = false;
        Widget sprite2 = widgets[65425];
        // The scroller shows only when widget 65425 exists, is active, and neither flag is set.
        if (sprite2 != null && sprite2.active && !hasFilterText && !hasShowAllItems) {
            shouldShowScroller = true;
        }

        if (sprite2 != null) {
            sprite2.isHidden = !shouldShowScroller;
        }
        // Widget 60011 shows only while there is filter text and show-all is off.
        widgets[60011].isHidden = !hasFilterText || hasShowAllItems;

        int[] indexesArray = collectionWidgetIds;
        for (int index : indexesArray) {
            Widget widget = widgets[index];
            if (widget != null) {
                widget.isHidden = hasFilterText || hasShowAllItems || shouldShowScroller;
            }
        }

        // These refreshes run after every flag above is set, so each panel reads the final
        // visibility.
        BarrowsInterface.refreshVisibility(widgets);
        JournalHelper.refreshFilterPanel(widgets);
        setPanelVisible2(widgets, widgets[62643].toggleState != 0);
        updateRaidRewardPanel(widgets);
        updateChapterButtons(widgets);
    }

    /**
     * The content height is 36 px per slot when 61274 is hidden, and otherwise its height plus 2.
     * With 5 slots and a height of 100, the scroll height is 180 and x is capped at 80. Callers
     * must set the height of 61285 first.
     */
    public static void updateScrollHeight(Widget[] widgets) {
        Widget scrollWidget = widgets[61285];
        Widget contentWidget = widgets[61274];
        int contentHeight = contentWidget.isHidden ? scrollWidget.slotCount * 36 : contentWidget.height + 2;

        scrollWidget.scrollHeight = Math.max(scrollWidget.height, contentHeight);
        scrollWidget.scrollPosition = Math.min(scrollWidget.scrollPosition, scrollWidget.scrollHeight - scrollWidget.height);
    }

    public static void cycleTabMode(Widget[] widgets) {
        int[] v = Enums.values(4);
        // The current mode's position in the sequence from Enums.values(4) is advanced by one, and the
        // modulo wraps the last entry back to the first.
        int current = Enums.ordinal(widgets[59362].pageIndex);
        int nextMode = v[(current + 1) % v.length];
        setSortOrder(widgets, nextMode);
    }

    /**
     * Only the pair of interface 60700 and item 60702 is remapped; every other item id passes
     * through.
     */
    public static int remapItemId(int interfaceId, int itemId) {
        if (interfaceId == 60700 && itemId == 60702) {
            return 60501;
        } else {
            return itemId;
        }
    }

    /**
     * Returns early when the array is too short or the label is missing. The text itself must not
     * be null, because isEmpty is called on it.
     */
    public static void updateSourceLabel(Widget[] widgets, String text) {
        if (widgets == null || widgets.length <= 62994) {
            return;
        }
        Widget widget = widgets[62994];
        if (widget == null) {
            return;
        }
        Widget sourcesHeader = widgets[61284];
        widget.isHidden = text.isEmpty();
        sourcesHeader.caption = widget.isHidden ? "Where to get this" : "Sources";
        Font font = sourcesHeader.font;
        // The label gets whatever width the header caption leaves out of 177 px. A caption 50 px
        // wide leaves 127, and 44 px is assumed when the header has no font.
        int maxWidth = 177 - (font == null ? 44 : font.textWidth(sourcesHeader.caption));
        widget.caption = widget.isHidden ? "" : truncateToWidth(maxWidth, widget.font, text);
    }

    /**
     * Creates a 487x334 root under its own id. A 301-high child from slot is attached at (0,0) as
     * child 0, and a 133x245 child from priority is attached at (5,51) as child 1. These sizes
     * match the base heights that layoutWidgets later grows.
     */
    public static Widget createEntryWidget(Widget[] widgets, int id, int slot, int priority, int viewMode) {
        Widget root = createWidget(widgets, id, id, 0, 487, 334);
        root.allocateChildren(viewMode);
        Widget mainPanel = createWidget(widgets, slot, id, 3, 487, 301);
        mainPanel.color = 1120797;
        resetWidget(mainPanel);
        root.setChild(0, mainPanel.id, 0, 0);
        Widget sidePanel = createWidget(widgets, priority, id, 3, 133, 245);
        sidePanel.color = 1778985;
        root.setChild(1, sidePanel.id, 5, 51);
        return root;
    }

    /**
     * Indices 0 to 9 map to widgets 60530 to 60539. An out-of-range index, a null widget or a null
     * caption all give an empty string, so callers can call isEmpty safely.
     */
    public static String getSlotText(Widget[] widgets, int index) {
        if (index >= 0 && index < 10) {
            Widget slot = widgets[60530 + index];
            return slot != null && slot.caption != null ? slot.caption : "";
        } else {
            return "";
        }
    }

    /**
     * Returns the sprite only for widget 41029 when its caption is exactly "--", and null
     * otherwise.
     */
    public static WidgetSprite getDashSprite(Widget widget) {
        return widget.id == 41029 && "--".equals(widget.caption) ? patternIconSprite : null;
    }

    public static void setFilterHidden(Widget[] widgets, boolean hide) {
        updateItemMark(63533, hide, widgets);
    }

    /**
     * Acts only when 64907 and guide widget 59960 are both visible. It then uses 64908 as the
     * source while that widget is hidden, and 61933 otherwise.
     */
    public static void refreshHeaderState(Widget[] widgets) {
        if (widgets == null || widgets.length <= 64918) {
            return;
        }
        Widget widget = widgets[64907];
        if (widget == null || widget.isHidden || widgets[menuWidgetIds[1]].isHidden) {
            return;
        }
        int sourceId = widgets[64908].isHidden ? 64908 : 61933;
        updateObjectivePanel(widgets, sourceId);
    }

    /**
     * Each supported panel sets the widgets it resizes, an upper bound for the band of children to
     * move, and two icons that stay in place. Id 39900 only toggles the alternate icon, and any
     * other id is ignored.
     */
    public static void toggleTabSection(int widgetId, boolean visible, Widget[] widgets) {
        int[] indexesArray;
        int contentUpperBound;
        int headetIcon;
        int closeIcon;
        if (widgetId == 37000) {
            indexesArray = new int[]{37001, 37002, 37014};
            contentUpperBound = 66;
            closeIcon = 37011;
            headetIcon = 37012;
        } else if (widgetId == 22000) {
            indexesArray = new int[]{22001, 22009, 22010};
            contentUpperBound = 42;
            closeIcon = 22007;
            headetIcon = 27521;
        } else if (widgetId == 28000) {
            indexesArray = new int[]{28001, 28008};
            contentUpperBound = 42;
            closeIcon = 28006;
            headetIcon = 28366;
        } else {
            if (widgetId != 39900) {
                return;
            }
            setAltIconVisible(widgets, visible);
            return;
        }

        Widget widget = widgets[widgetId];
        // The panel counts as open when its second child is 59050. The early return stops a
        // repeated call from moving the children twice.
        int currentEntryCount = widget.childIdList.length > 1 && widget.childIdList[1] == 59050 ? 1 : 0;
        if (currentEntryCount == (visible ? 1 : 0)) {
            return;
        }

        boolean contentScroll = widgetId == 22000 || widgetId == 28000;
        // When closing, the dependent layouts are removed before the offsets move back; when
        // opening, they are rebuilt only after the move.
        if (!visible) {
            if (widgetId == 37000 && JournalHelper.hasSearchBar(widgets)) {
                JournalHelper.layoutSearchBar(widgets, widget, false);
            }
            if (widgetId == 37000) {
                slideTabs(widgets, widget, false);
            }
            if (contentScroll) {
                JournalHelper.layoutContentScroll(widgets, widget, false);
            }
            buildRowLayout(widget, false);
        }

        int offset = visible ? 32 : -32;
        // While open, children sit 32 px lower, so closing subtracts 32 to test positions in
        // closed coordinates. For 37000, an open child at 70 tests as 38, which lies in 20 to 66,
        // and moves to 38; a child at 100 tests as 68 and stays.
        int desForPanel = visible ? 0 : 32;

        int index;
        for (index = 0; index < widget.childIdList.length; ++index) {
            int id = widget.childIdList[index];
            int value = widget.childX[index];
            int relativePos = value - desForPanel;
            if (id != closeIcon && id != headetIcon && id != 5384 && relativePos >= 20 && relativePos <= contentUpperBound) {
                widget.childX[index] = value + offset;
            }
        }

        for (int index1 : indexesArray) {
            // Opening shrinks these widgets by 32 and closing grows them back by 32, which
            // balances the band's shift.
            widgets[index1].height -= offset;
        }

        // When opening, the header icon is hidden on every panel except 37000.
        widgets[headetIcon].isHidden = visible && widgetId != 37000;
        if (visible) {
            buildRowLayout(widget, true);
            if (contentScroll) {
                JournalHelper.layoutContentScroll(widgets, widget, true);
            }

            if (widgetId == 28000) {
                JournalHelper.layoutFooter(widgets, widget);
                JournalHelper.layoutTabRow(widgets, widget);
            }

            Widget iconWidget = widgets[closeIcon];
            resetWidget(iconWidget);
            iconWidget.width = 487;
            if (!contentScroll) {
                // Panels with content scroll keep their own icon height; the others fill the panel
                // height minus 33.
                iconWidget.height = widget.height - 33;
            }
            if (widgetId == 37000) {
                slideTabs(widgets, widget, true);
                // Sizes follow from the panel height. At 527 the list is 397 high, child 61290
                // sits at 363, and 61285 is 262 high. updateScrollHeight runs only after that last
                // height is set.
                widgets[61270].height = widget.height - 130;
                widgets[61271].height = widgets[61270].height;
                widgets[65425].height = widgets[65426].height = widgets[61270].height;
                widgets[61270].childX[Widget.indexOfChild(61290, widgets[61270])] = widgets[61270].height - 34;
                widgets[61285].height = widgets[61270].height - 135;
                updateScrollHeight(widgets);
                widgets[64354].height = widgets[64355].height = widget.height - 117;
                if (JournalHelper.hasSearchBar(widgets)) {
                    JournalHelper.layoutSearchBar(widgets, widget, true);
                }
                updateRaidRewardPanel(widgets);
                if (BarrowsInterface.isOpen(widgets)) {
                    // While the Barrows interface is open, its two panels are kept 56 px shorter
                    // than 37011.
                    widgets[63454].height = widgets[63455].height = widgets[37011].height - 56;
                }
            }
            if (JournalHelper.isJournalInterface(widget.id)) {
                JournalHelper.layoutJournalExtras(widgets, widget);
            }
        }
    }

    /*
     * Arranges and updates the widgets of a journal interface and draws two kinds of custom overlay.
     * Every method works on a shared array of widgets indexed by widget id and changes it in place.
     * buildRowLayout splices header children and a fixed block of sub-widgets into a container's
     * parallel childIds/childX/childY arrays. The update methods then find those children by id and
     * move them, hide them or restyle them. The two draw methods paint straight to the screen.
     * updateRaidRewardPanel and updateChapterButtons rely on the children appended for container
     * 37000, so buildRowLayout must run with withPanel true before them.
     */
    /**
     * Splices two header children into slots 1 and 2 and appends a container-specific block of
     * sub-widgets; withPanel false undoes exactly that. The undo only recomputes counts from the
     * current length, so call it with false only on a widget that was last built with true, or
     * real children are dropped.
     */
    public static void buildRowLayout(Widget src, boolean withPanel) {
        int oldLen = src.childIdList.length;
        int subWidgetCount = 0;
        // 59 matches the number of setChild calls in the 37000 branch below. For 22000 the count
        // is two fixed children plus two per kill filter, which is 8.
        if (src.id == 37000) subWidgetCount = 59;
        else if (src.id == 22000) subWidgetCount = killFilterNames.length * 2 + 2;

        if (!withPanel) {
            // remove the two header children and the appended sub-widgets
            shiftWidgetData(src, 3, 1, oldLen - 3 - subWidgetCount);
            // Passes the target child count, which is the old length minus the two header slots
            // and the appended block.
            growRowArrays(oldLen - 2 - subWidgetCount, src);
            return;
        }
        // insert the two header children and append the sub-widgets
        int categoryIndex = getCategoryIndex(src.id);
        // The first slot after the original children, which now sit two places further on.
        int idx = oldLen + 2;
        // Passes the new total length, oldLen + 2 + subWidgetCount.
        growRowArrays(subWidgetCount + idx, src);
        // System.arraycopy copies overlapping ranges as if through a temporary, so moving slots
        // 1..oldLen-1 up by two is safe. Slot 0 stays where it is.
        shiftWidgetData(src, 1, 3, oldLen - 1);
        src.setChild(1, 59050, 0, 0);
        // Places the header marker under the active tab. For example, category 1 (widget 37000)
        // gives x = 108.
        int xPos = 13 + categoryIndex * 95;
        src.setChild(2, 59051, xPos, 46);
        if (src.id == 37000) {
            // The y values in this branch are measured from the container's current height, so
            // these children stay anchored to its bottom edge.
            int panelY = src.height;
            int statsX = 92;
            int statsY = panelY - 63;
            int skillX = 112;
            int skillY = panelY - 59;
            int haXY = panelY - 56;
            int waterY = panelY - 58;
            int textY = 55;
            src.setChild(idx, 59994, statsX, statsY);
            ++idx;
            src.setChild(idx, 59995, skillX, skillY);
            ++idx;
            src.setChild(idx, 60057, statsX + 8, haXY);
            ++idx;
            src.setChild(idx, 60001, 9, statsY);
            ++idx;
            src.setChild(idx, 60012, 28, waterY);
            ++idx;
            src.setChild(idx, 60013, 16, haXY);
            ++idx;
            src.setChild(idx, 60018, 171, waterY);
            ++idx;
            src.setChild(idx, 60011, 166, 56);
            ++idx;
            src.setChild(idx, 60004, 434, statsY);
            ++idx;
            src.setChild(idx, 60017, 434, waterY);
            ++idx;
            src.setChild(idx, 60019, 10, 58);
            ++idx;
            src.setChild(idx, 60015, 99, textY);
            ++idx;
            src.setChild(idx, 60022, 99, 58);
            ++idx;
            src.setChild(idx, 60016, 124, textY);
            ++idx;
            src.setChild(idx, 60023, 124, 58);
            ++idx;
            src.setChild(idx, 61270, 166, 56);
            ++idx;
            src.setChild(idx, 62643, 307, 75);
            ++idx;
            src.setChild(idx, 62965, 327, 77);
            ++idx;
            src.setChild(idx, 62613, 132, 2);
            ++idx;
            src.setChild(idx, 62615, 132, 5);
            ++idx;
            src.setChild(idx, 65425, 166, 56);
            ++idx;
            src.setChild(idx, 65452, 170, 98);
            ++idx;
            src.setChild(idx, 65457, 166, 148);
            ++idx;
            src.setChild(idx, 62966, 313, 77);
            ++idx;
            src.setChild(idx, 62664, 132, 2);
            ++idx;
            src.setChild(idx, 62665, 132, 5);
            ++idx;
            src.setChild(idx, 62667, 10, 55);
            ++idx;
            src.setChild(idx, 62967, 10, 59);
            ++idx;
            src.setChild(idx, 62973, 132, 2);
            ++idx;
            src.setChild(idx, 62976, 159, 5);
            ++idx;
            src.setChild(idx, 62977, 141, 4);
            ++idx;
            src.setChild(idx, 62974, 132, 2);
            ++idx;
            src.setChild(idx, 62978, 132, 5);
            ++idx;
            src.setChild(idx, 62686, 132, 2);
            ++idx;
            src.setChild(idx, 62687, 132, 5);
            ++idx;
            src.setChild(idx, 63533, 132, 2);
            ++idx;
            src.setChild(idx, 63534, 132, 5);
            ++idx;
            src.setChild(idx, 62996, 472, 60);
            ++idx;
            src.setChild(idx, 62998, 472, 59);
            ++idx;
            src.setChild(idx, 64360, 10, 77);
            ++idx;
            src.setChild(idx, 64361, 33, 81);
            ++idx;
            src.setChild(idx, 64362, 16, 81);
            ++idx;
            src.setChild(idx, 64354, 9, 53);
            ++idx;
            src.setChild(idx, 64895, 132, 2);
            ++idx;
            src.setChild(idx, 64896, 132, 5);
            ++idx;
            src.setChild(idx, 65471, 312, 54);
            ++idx;
            src.setChild(idx, 65473, 320, 56);
            ++idx;
            src.setChild(idx, 65472, 337, 56);
            ++idx;
            src.setChild(idx, 65474, 166, 96);
            ++idx;
            src.setChild(idx, 62578, 132, 2);
            ++idx;
            src.setChild(idx, 62581, 132, 5);
            ++idx;
            String[] brotherNames = BarrowsInterface.BROTHER_NAMES;
            int nameX = 312;
            int portraitY = 54;
            src.setChild(idx, 63451, nameX, portraitY);
            ++idx;
            src.setChild(idx, 63453, nameX + 10, portraitY + 4);
            ++idx;
            src.setChild(idx, 63452, nameX + 28, portraitY + 4);
            ++idx;
            src.setChild(idx, 63454, 9, 53);
            ++idx;
            // Moves the second group right by 89, to x = 401. The two children after it are offset
            // from that new value.
            src.setChild(idx, 63063, nameX += 89, portraitY);
            ++idx;
            src.setChild(idx, 63065, nameX + 7, portraitY + 4);
            ++idx;
            src.setChild(idx, 63064, nameX + 24, portraitY + 4);
            ++idx;
            src.setChild(idx, 63066, 9, 53);
        } else if (src.id == 22000) {
            src.setChild(idx, 62689, 132, 2);
            int next = idx + 1;
            src.setChild(next, 62690, 132, 5);

            int xXY = 264;
            // With column widths 28, 58 and 80 and a start of 264, the columns land at x = 264,
            // 295 and 356. Each filter takes two adjacent slots, one with id 62991+i and one with
            // id 62535+i.
            for (int i = 0; i < killFilterNames.length; i++) {
                int p = i * 2;
                src.setChild(next + 1 + p, 62991 + i, xXY, 2);
                src.setChild(next + 2 + p, 62535 + i, xXY, 5);
                xXY += killFilterOffsets[i] + 3;
            }
        }
    }

    /**
     * State 0 with -1 ids clears the status text, hides the reward toggles and marks the history
     * row inactive.
     */
    public static void resetRaidHistory(Widget[] widgets) {
        updateRaidHistory(widgets, 0, -1, -1);
    }

    /**
     * Shows or hides the raid block and positions the drop-count and label texts at the right of
     * container 37000 by measuring rendered text widths.
     */
    public static void updateRaidRewardPanel(Widget[] widgets) {
        if (!isReady(widgets)) return;
        Widget rewardCount = widgets[62996];
        Widget rewardLabel = widgets[62998];
        boolean hidden;
        if (!JournalHelper.hasRaidSection(widgets)) {
            hidden = false;
        } else {
            Widget raidTitle = widgets[63063];
            // Despite its name, hidden ends up true exactly when the raid title is type 1 and
            // widget 37006 is visible, which is the case in which the three raid widgets are made
            // visible.
            hidden = raidTitle.type == 1 && !widgets[37006].isHidden;
            Widget raidCount = widgets[63064];
            Widget raidItem = widgets[63065];
            boolean raidHidden = !hidden;
            raidItem.isHidden = raidHidden;
            raidCount.isHidden = raidHidden;
            raidTitle.isHidden = raidHidden;
            boolean compact = hidden && raidItem.itemId > 0;
            if (JournalHelper.hasRewardRow(widgets)) {
                Widget dash = widgets[37000];
                int iconIdx = Widget.indexOfChild(65473, dash);
                int textIdx = Widget.indexOfChild(65472, dash);
                if (iconIdx >= 0 && textIdx >= 0) {
                    Widget box = widgets[65471];
                    Widget boxText = widgets[65472];
                    Widget boxIcon = widgets[65473];
                    box.width = box.baseWidth = compact ? 85 : 97;
                    int boxHeight = compact ? 21 : 17;
                    box.baseHeight = boxHeight;
                    box.height = boxHeight;
                    Font font = boxText.font;
                    // Without a font, the text is assumed to be 61px wide.
                    int textWidth = font == null ? 61 : font.textWidth(boxText.caption);
                    int rowY = 2;
                    // In compact mode the icon, a 4px gap and the text are centred in the 85px
                    // box. For example, with a 12px icon and 41px text, (85-12-4-41)/2 = 14, so
                    // the icon is at 326 and the text at 342 after the +312 shift.
                    int rowX = compact ? (box.width - boxIcon.width - 4 - textWidth) / 2 : 8;
                    boxText.width = !compact ? 69 : textWidth;
                    rowX += 312;
                    dash.childX[iconIdx] = rowX;
                    dash.childX[textIdx] = rowX + boxIcon.width + 4;
                    if (compact) {
                        rowY = 4;
                    }
                    // This gives y = 56 normally and y = 58 in compact mode.
                    rowY += 54;
                    dash.childY[textIdx] = rowY;
                    dash.childY[iconIdx] = rowY;
                }
            }
        }
        // The count's x position is its right anchor: 472 matches where buildRowLayout put widget
        // 62996, and 395 pulls it left when the raid block occupies the right side.
        int currentDrops = hidden ? 395 : 472;
        rewardCount.isHidden = widgets[37006].isHidden || rewardCount.caption.isEmpty();
        // The label starts hidden and is revealed only when the fit check below passes.
        rewardLabel.isHidden = true;
        Widget rewards = widgets[37003];
        if (rewardCount.isHidden || rewardCount.font == null || rewards.font == null) return;
        Widget dash = widgets[37000];
        dash.childX[Widget.indexOfChild(rewardCount.id, dash)] = currentDrops;
        if (hidden) return;
        int titleIdx = Widget.indexOfChild(rewardLabel.id, dash);
        int rewardsIdx = Widget.indexOfChild(rewards.id, dash);
        if (titleIdx >= 0 && rewardsIdx >= 0) {
            // The label sits left of the count text with a 4px gap. For example, 472 - 30 (count
            // width) - 4 - 60 (label width) = 378.
            int labelX = currentDrops - rewardCount.font.textWidth(rewardCount.caption) - 4 - rewardLabel.width;
            int rewardsX = dash.childX[rewardsIdx];
            // place the label only when it keeps an 8px gap to the rewards text
            if (labelX - (rewards.font.textWidth(rewards.caption) + rewardsX) < 8) return;
            dash.childX[titleIdx] = labelX;
            rewardLabel.isHidden = false;
        }
    }

    /**
     * Draws one 12x12 icon per set bit in the low three bits of iconMask, left to right, 15px
     * apart. For example, mask 5 draws groupOffsets 0 and 6 at x and x + 15.
     */
    public static void drawSpriteFlags(int iconMask, int x, int y) {
        for (int i = 0; i < groupOffsets.length; i++) {
            if ((1 << i & iconMask) != 0) {
                SkillUnlockPage.getSkillSprite(groupOffsets[i]).drawFitCentered(x, y, 12.0F, 12.0F);
                x += 15;
            }
        }
    }

    /**
     * Appends or removes the 61091/61092 child pair at the end of panel 39900. Whether the pair is
     * shown is judged from the second-to-last id, so repeated calls with the same flag change
     * nothing.
     */
    public static void setAltIconVisible(Widget[] widgets, boolean show) {
        Widget panel = widgets[39900];
        if (panel == null) return;
        int[] ids = panel.childIdList;
        if (ids == null || widgets[61091] == null) return;
        int n = ids.length;
        boolean alreadyShown = n >= 2 && ids[n - 2] == 61091;
        if (alreadyShown == show) return;
        if (show) {
            growRowArrays(n + 2, panel);
            panel.setChild(n, 61091, 22, 3);
            panel.setChild(n + 1, 61092, 22, 7);
        } else {
            // This trims the last two entries, which the alreadyShown check has confirmed are the
            // pair.
            growRowArrays(n - 2, panel);
        }
    }

    /**
     * State selects the status message: 1 to 4 set the text and colour, and 0 or any other value
     * clears it. Any state above 0 marks the row active.
     */
    public static void updateRaidHistory(Widget[] widgets, int state, int actionId, int typeId) {
        // The length guard covers the highest id this method and setRaidStatusText read, which is
        // 65432.
        if (widgets == null || widgets.length <= 65432) return;
        Widget row = widgets[65425];
        if (row == null) return;
        Widget statusLabel = widgets[65429];
        // Stores the caller's action and type ids on the status label's item fields for later
        // lookups.
        statusLabel.itemId = actionId;
        statusLabel.itemSpacingY = typeId;

        if (state == 0) {
            setRaidStatusText(widgets, "");
            setRewardToggles(widgets, false);
            updateSectionState(widgets, false);
        }

        // A reset on a row that is already inactive stops here, before the visibility refresh. A
        // reset on an active row falls through, clears the text and refreshes visibility.
        if (state == 0 && !row.active) return;
        row.active = state > 0;

        Widget statusText = widgets[65431];
        switch (state) {
            case 1: // loading
                statusText.caption = "Checking raid reward history...";
                statusText.color = 0xC4CCC2;
                break;
            case 2: // reward not collected yet
                statusText.caption = "Uncollected";
                statusText.color = 0xFFF2D7;
                break;
            case 3: // reward earned
                statusText.caption = "Earned";
                statusText.color = 0xF5CD87;
                break;
            case 4: // history unavailable
                statusText.caption = "Raid reward history unavailable";
                statusText.color = 0xD6A583;
                break;
            default: // hidden
                statusText.caption = "";
        }

        // Passes the current visibility of widgets 60011 and 61270 rather than changing it.
        updateVisibility(widgets, !widgets[60011].isHidden, !widgets[61270].isHidden);
    }

    /**
     * At most one button pair ends up enabled, because the modes are checked in priority order:
     * overlayMode first, then detailMode, then the page id. The page id must equal one of the
     * pair's widget ids, or be 0 for the default list.
     */
    public static void updateChapterButtons(Widget[] widgets) {
        if (!isLoaded(widgets)) return;
        Widget statsCell = widgets[37000];
        boolean loading = statsCell.overlayMode;

        boolean firstFilter = !loading && statsCell.detailMode;
        boolean secondFilter = !loading && !firstFilter;
        int chapterCount = statsCell.selectedPageId;
        setPairEnabled(widgets, 62686, 62687, loading);
        setPairEnabled(widgets, 62578, 62581, firstFilter);
        setPairEnabled(widgets, 62613, 62615, secondFilter && chapterCount == 62613);
        setPairEnabled(widgets, 62664, 62665, secondFilter && chapterCount == 62664);
        setPairEnabled(widgets, 63533, 63534, secondFilter && chapterCount == 63533);
        boolean altDefault = secondFilter && chapterCount == 0 && statsCell.altDefaultMode;
        setPairEnabled(widgets, 64895, 64896, altDefault);

        boolean showChapterList = secondFilter && chapterCount == 0 && !altDefault;
        boolean statsRefresh = statsCell.refreshMode;
        Widget historyRow = widgets[61270];
        Widget mapCountChild = widgets[62977];
        // The refresh pair needs a positive item id on 62977 and the history row either absent or
        // hidden. The same flag also drives 62977's own visibility.
        boolean showRefresh = showChapterList && !statsRefresh
                && mapCountChild.itemId > 0 && (historyRow == null || historyRow.isHidden);
        setPairEnabled(widgets, 62973, 62976, showRefresh);
        setPairEnabled(widgets, 62974, 62978, showChapterList && statsRefresh);
        mapCountChild.isHidden = !showRefresh;
    }

    /**
     * Reads child slots 14 and 15 of the row, so the row must have at least 16 children.
     */
    public static void drawRowStyleIcons(int x, int y, Widget row, Widget[] widgets) {
        for (int slot = 14; slot <= 15; slot++) {
            int mask = widgets[row.childIdList[slot]].styleFlags;
            if (mask != 0) {
                // right-align the icons against the child's position
                drawSpriteFlags(mask, row.childX[slot] + x - (Integer.bitCount(mask) * 15 - 3) - 5, row.childY[slot] + y);
            }
        }
    }

    /**
     * Moves count entries in all three parallel arrays together, so ids and coordinates stay
     * aligned. A negative or out-of-range count makes arraycopy throw.
     */
    public static void shiftWidgetData(Widget w, int src, int dst, int count) {
        System.arraycopy(w.childIdList, src, w.childIdList, dst, count);
        System.arraycopy(w.childX, src, w.childX, dst, count);
        System.arraycopy(w.childY, src, w.childY, dst, count);
    }

    public static void setRewardToggles(Widget[] widgets, boolean shown) {
        boolean hidden = widgets[62679].isHidden = !shown;
        widgets[62680].isHidden = hidden;
    }

    /**
     * beforeVisible is captured before the hidden flags change so that the grid is re-spaced only
     * when the combined visibility actually flips.
     */
    public static void updateObjectivePanel(Widget[] widgets, int selectedId) {
        Widget mainPanel = widgets[61933];
        Widget tabContent = widgets[64908];
        int beforeVisible = mainPanel.isHidden && tabContent.isHidden ? 0 : 1;
        boolean hasItems = mainPanel.selectedIndex >= 0;
        // The empty-text check reads the widget four ids after the tab content.
        boolean emptyLabel = widgets[tabContent.id + 4].caption.isEmpty();
        // The current tab is shown when it has label text and either there are no items, the tab
        // itself was selected, or the selection is 0 while the tab is already visible.
        boolean showCurrent = !emptyLabel && (!hasItems || selectedId == tabContent.id || selectedId == 0 && !tabContent.isHidden);
        mainPanel.isHidden = !hasItems || showCurrent;
        tabContent.isHidden = !showCurrent;
        int afterVisible = !hasItems && emptyLabel ? 0 : 1;

        if (afterVisible != beforeVisible) {
            Widget raidGrid = widgets[menuWidgetIds[1]];
            int spacing = afterVisible != 0 ? 22 : 33;
            int rowHeight = afterVisible != 0 ? 20 : 29;
            int labelOffset = afterVisible != 0 ? 3 : 6;

            // The grid holds four rows of three children. In the visible layout the spacing is 22,
            // so row 2 sits at y = 49 with its label at 52. In the empty layout the spacing is 33,
            // so row 2 sits at 71 with its label at 77.
            for (int j = 0; j < 4; j++) {
                int base = j * 3;
                int slotId = raidGrid.childIdList[base];
                int rowY = j * spacing + 5;
                int[] rowYs = raidGrid.childY;
                rowYs[base] = rowY;
                rowYs[base + 1] = rowY + labelOffset;
                rowYs[base + 2] = Utils.centerInBox(rowHeight, 18, 2, rowY);
                Widget raidSlot = widgets[slotId];
                raidSlot.baseHeight = rowHeight;
                raidSlot.height = rowHeight;
            }

            // Compares widget 59951's text colour against one fixed value and then picks one of
            // two colours for 59956.
            boolean hasActiveEvent = widgets[59951].color == 4347473;
            widgets[59956].color = afterVisible == 0 && !hasActiveEvent ? 0xFFF2D7 : 0xF5CD87;
        }

        // The pager is enabled only when both views exist, and its text reports which of the two
        // views is showing.
        setPairEnabled(widgets, 64907, 64918, hasItems && !emptyLabel);
        widgets[64907].tooltip = showCurrent ? "Show pinned objective" : "Show pinned achievement";
        widgets[64918].caption = showCurrent ? "2/2" : "1/2";
    }

    /**
     * Bits 0-2 form the primary group and bits 3 and up form the secondary group. drawSpriteFlags
     * draws only the low three bits of each.
     */
    public static void drawStyleIconGroups(int flags, int x, int y) {
        int primary = flags & 7;
        int secondary = flags >> 3;
        drawSpriteFlags(primary, x, y);
        if (secondary != 0) {
            // divider between the two icon groups
            int dividerX = Integer.bitCount(primary) * 15 - 3 + x;
            SoftwareCanvas.fillRectAlpha(dividerX + 4, y + 2, 1, 8, 6317915, 255);
            drawSpriteFlags(secondary, dividerX + 9, y);
        }
    }

    public static int findSlotIndex(Widget[] widgets, int actionId) {
        // Returns -1 unless the id is in the chapter range, its widget has a nonzero type, the
        // widget 20 ids below it is visible, and a selection exists.
        if (!isChapterRange(actionId) || widgets[actionId].type == 0) return -1;
        int chapterIndex = actionId - 59470;
        if (widgets[actionId - 20].isHidden) return -1;
        int chapterId = getSelectedChapter(widgets);
        return chapterId < 0 ? -1 : StringUtil.gridIndex(chapterId, 16, 61300, chapterIndex);
    }

    /**
     * Trims the text, treats null as empty, suppresses one specific message, and wraps the result
     * to the widget width minus 24.
     */
    public static void setRaidStatusText(Widget[] widgets, String text) {
        if (widgets == null || widgets.length <= 65432) return;
        Widget w = widgets[65432];
        if (w == null) return;
        String clean = text == null ? "" : text.trim();
        String out = "";
        if (!"Follower item unavailable".equals(clean)) {
            out = wrapText(w.width - 24, w.font, clean);
        }
        w.caption = out;
    }

    /**
     * The explicit ids win over isTrackedButton, and isTrackedButton wins over the table scan. In
     * the scan, 59000 to 28000 map to 0 to 3, and 59001 is already caught by the first check. Any
     * other id returns -1.
     */
    public static int getCategoryIndex(int actionId) {
        if (actionId == 59001 || actionId == 59500 || actionId == 64878) return 4;
        if (actionId == 63500 || actionId == 63800) return 2;
        if (actionId == 60940 || actionId == 63360) return 1;
        if (isTrackedButton(actionId)) return 0;
        for (int i = 0; i < tabNames.length; i++) {
            if (pageWidgetIds[i] == actionId) return i;
        }
        return -1;
    }

    public static void drawLocationMenu(Font bodyFont, Font optionFont, Font titleFont, int screenWidth, int screenHeight,
                                        MenuLayout layout, String[] options, int selected) {
        // dim the screen, then draw the shadowed panel
        SoftwareCanvas.fillRectAlpha(0, 0, screenWidth, screenHeight, 527371, 170);
        int panelX = layout.panelX;
        int panelY = layout.panelY;
        int panelWidth = layout.panelWidth;
        int panelHeight = layout.panelHeight;
        // The shadow extends 3px left and right, 2px above and 5px below the panel.
        SoftwareCanvas.fillRectAlpha(panelX - 3, panelY - 2, panelWidth + 6, panelHeight + 7, 329221, 185);
        SoftwareCanvas.fillRectAlpha(panelX, panelY, layout.panelWidth, layout.panelHeight, 1120797, 255);
        atlasFrameSprite.draw(panelX, panelY, panelWidth, panelHeight);
        // Title and body text are truncated to the panel width minus 15px of margin on each side.
        int textWidth = panelWidth - 30;
        String title = truncateToWidth(textWidth, titleFont, "Wildy Wyrm locations");
        int textX = panelX + 15;
        titleFont.drawText(16773847, panelY + 23, textX, title, false);
        bodyFont.drawText(16108935, panelY + 39, textX, truncateToWidth(textWidth, bodyFont, "Player combat is enabled at all four locations."), false);
        for (int i = 0; i < options.length; i++) {
            int optionY = layout.optionSpacing * i + layout.panelY + 49;
            int optionHeight = layout.optionHeight;
            // Centres the text baseline in the button. For example, a 25px-tall option gets its
            // baseline at optionY + 16.
            int textY = (optionHeight + 8) / 2 + optionY;
            int optionX = layout.optionX;
            int optionWidth = layout.optionWidth;
            drawMenuButton(selected == i, optionX, optionY, optionWidth, optionHeight);
            // The label is truncated to leave room for the ">" drawn 17px from the button's right
            // edge.
            optionFont.drawText(16773847, textY, optionX + 11, truncateToWidth(optionWidth - 37, optionFont, options[i]), false);
            optionFont.drawText(16108935, textY, optionX + optionWidth - 17, ">", false);
        }
        // A selected index equal to options.length highlights the fixed 84x25 Cancel button
        // instead of an option.
        boolean cancelSelected = selected == options.length;
        int cancelX = layout.cancelX;
        int cancelY = layout.cancelY;
        drawMenuButton(cancelSelected, cancelX, cancelY, 84, 25);
        optionFont.drawText(12897474, cancelY + 17, cancelX + 23, "Cancel", false);
    }

    /*
     * Fits, fills and positions journal interface widgets. Every method works on a shared Widget array
     * indexed by fixed widget ids. Row-based widgets sit at a base id plus a row or step index, so one
     * id scheme links the label, pin, icon and tint widgets of a row. Methods compute captions,
     * colours, visibility, widths and child offsets directly on those widgets. Some finish by calling
     * a shared refresh such as updateChapterButtons, so callers change state and rely on the method to
     * re-lay out.
     */
    /**
     * Client ids from 59400 map to 48 slots, 16 rows of 3 columns. Id 59407 gives slot 7, row 2,
     * column 1. Out-of-range ids or a missing font return the label unchanged. Grid roots and
     * older layouts measure the free width from different sibling widgets.
     */
    public static String buildRowLabel(int clientId, Font tvFont, String normalLabel, Widget[] w) {
        int slotIdx = clientId - 59400;
        if (slotIdx < 0 || slotIdx >= 48 || tvFont == null) return normalLabel;
        int row = slotIdx / 3;
        int col = slotIdx % 3;
        Widget root = w[59450 + row];
        if (SlotGridUi.isGridRoot(root)) {
            if (col == 0) {
                boolean iconHidden = w[61900 + row].isHidden;
                // An icon hidden leaves 303 - 49 = 254 px, and a visible icon leaves 252 - 49 =
                // 203 px.
                int txtLimit = (iconHidden ? 303 : 252) - 49;
                return truncateToWidth(txtLimit, tvFont, normalLabel);
            }
            if (col == 1) return wrapText(254, tvFont, normalLabel);
            Widget pinBg = w[61240 + row];
            Widget icon   = w[62542 + row];
            if (pinBg.isHidden) {
                return truncateToWidth(303 - root.childX[3], tvFont, normalLabel);
            }
            int iconW = 0;
            if (!icon.isHidden) iconW = icon.width + 5;
            // The right edge drops by the pin caption's width, the icon plus a 5 px gap when
            // shown, and a further 8 px of padding.
            int txtRight = 303 - tvFont.textWidth(pinBg.caption) - iconW - 2 - 6;
            return truncateToWidth(txtRight - root.childX[3], tvFont, normalLabel);
        }
        if (col == 0) {
            Widget tv = w[61900 + row];
            if (tv == null || tv.isHidden) return normalLabel;
            // The text can run up to the button's x position in the row, less 12 px.
            int btnLeft  = root.childX[Widget.indexOfChild(tv.id, root)];
            return truncateToWidth(btnLeft - 12, tvFont, normalLabel);
        }
        if (col == 1) {
            Widget pinBg = w[61240 + row];
            if (pinBg == null || pinBg.isHidden) return normalLabel;
            Widget icon = w[62542 + row];
            int iconW   = (icon != null && !icon.isHidden) ? icon.width + 5 : 0;
            int txtRight = 287 - tvFont.textWidth(pinBg.caption) - iconW;
            return truncateToWidth(txtRight, tvFont, normalLabel);
        }
        return normalLabel;
    }

    /**
     * Stores the flag on widget 37000 before updateChapterButtons runs, so the refresh reads the
     * new value.
     */
    public static void setEnabledAndRefresh(Widget[] w, boolean enabled) {
        if (!isLoaded(w)) return;
        w[37000].dirtyScroll = enabled;
        updateChapterButtons(w);
    }

    public static Widget createTextWidget(Widget[] w, int id, int parent, String text, int width, Font font, int color) {
        Widget label = createWidget(w, id, parent, 4, width, 15);
        label.caption = text;
        label.font = font;
        label.color = color;
        label.stackable = true;
        return label;
    }

    /**
     * Draws three nested outlines. The third has height 1, so it is a single highlight line two
     * pixels inside the top edge. isNew swaps in the brighter palette.
     */
    public static void drawMenuButton(boolean isNew, int x, int y, int width, int height) {
        int outer = isNew ? 0x977347 : 0x624E36;
        int inner = isNew ? 0x3D3426 : 0x232521;
        int glint = isNew ? 0x6B5236 : 0x3E3A2D;
        SoftwareCanvas.fillRectAlpha(x, y, width, height, outer, 255);
        SoftwareCanvas.fillRectAlpha(x + 1, y + 1, width - 2, height - 2, inner, 255);
        SoftwareCanvas.fillRectAlpha(x + 2, y + 2, width - 4, 1, glint, 255);
    }

    public static void fillQuestGuide(Widget[] w, String state, String rewards) {
        // The length check comes first, so a shorter array returns before any guide widget id is
        // indexed.
        if (w == null || w.length <= QUEST_GUIDE_ROOT) return;
        Widget root = w[QUEST_GUIDE_ROOT];
        if (root == null) return;

        int N = QuestGuideLayout.questCount;
        // The state string must be exactly N + 2 characters with '|' second. Characters from index
        // 2 on are then one digit per quest. Any other shape leaves every status code at -1,
        // giving empty captions and the default colour.
        boolean hasState = state != null
            && state.length() == N + 2
            && state.charAt(1) == '|';
        int hint = parseLeadingDigit(state);

        for (int i = 0; i < N; i++) {
            int code = hasState ? state.charAt(i + 2) - '0' : -1;
            Widget nameWidget = w[63032 + i];
            nameWidget.caption = code >= 0 && code < QuestGuideLayout.statusLabels.length
                ? QuestGuideLayout.statusLabels[code]
                : "";
            nameWidget.color = code >= 0 && code < QuestGuideLayout.statusLabels.length
                ? QuestGuideLayout.statusColors[code]
                : 0xC4CCC2;
            w[63016 + i].color = i == hint ? 0x425651 : 0x293A3D;
        }

        Widget headerText = w[63005];
        Widget qTitle = w[8144];
        // Strips colour tags of the form @xxx@ from the quest title before truncating it into the
        // header.
        String hdr = qTitle != null && qTitle.caption != null
            ? qTitle.caption.replaceAll("@[a-z]{3}@", "").trim()
            : "Quest guide";
        headerText.caption = truncateToWidth(headerText.width, headerText.font, hdr);

        Widget hintText = w[63006];
        // The hint row's status caption and colour are copied, so the hint shows the same text as
        // the list.
        if (hint >= 0 && hint < N) {
            Widget nw = w[63032 + hint];
            hintText.caption = nw.caption;
            hintText.color = nw.color;
        } else {
            hintText.caption = "";
        }

        int MAX_STEPS = 51;
        int stepDepth = MAX_STEPS;
        int[] stepToReward = new int[stepDepth];
        Arrays.fill(stepToReward, -1);
        // Reward list format: "<lineWidgetId>:<value>|..."
        if (rewards != null && !rewards.isEmpty() && rewards.length() <= 550) {
            for (String part : rewards.split("\\|")) {
                int colon = part.indexOf(':');
                if (colon <= 0) continue;
                try {
                    int line = Integer.parseInt(part.substring(0, colon)) - 8145;
                    int reward = Integer.parseInt(part.substring(colon + 1));
                    if (line >= 0 && line < stepToReward.length && reward >= 0 && reward < 65535) {
                        stepToReward[line] = reward;
                    }
                } catch (NumberFormatException ex) {
                }
            }
        }

        Widget list = w[63010];
        int y = 0;
        boolean seenGap = false;
        boolean afterRewardHeader = false;
        for (int i = 0; i < MAX_STEPS; i++) {
            Widget src = w[8145 + i];
            String text = src != null && src.caption != null ? src.caption.trim() : "";
            Widget row = w[63100 + i];
            // A hidden row marks a gap only once some content has been placed. The next visible
            // row then gets 3 px extra, or a header 6 px, instead.
            row.isHidden = text.isEmpty();
            if (row.isHidden) {
                seenGap = y > 0;
                continue;
            }

            text = text.replace("@dbl@", "").replace("@bla@", "").replace("@dre@", "@or1@");
            // Reaching a rewards header switches every later row to the muted text colour and
            // makes its tint visible.
            boolean header = "Quest rewards".equals(text) || "Rewards received".equals(text);
            if (header) afterRewardHeader = true;
            if (header && y > 0) y += 6;
            else if (seenGap) y += 3;
            list.childY[i] = y;

            int reward = stepToReward[i];
            Widget check = w[63400 + i];
            Widget textWidget = w[63300 + i];

            // Plain steps without a reward entry get no check box.
            boolean hideCheck = !header && reward < 0;
            check.isHidden = hideCheck;
            check.image = header ? QuestGuideLayout.rewardStyle : null;
            check.selectedIndex = header ? -1 : reward;
            // Rows without a check box start their text at 8 px and others at 35 px. The text
            // width is whatever remains of 301 px.
            int textX = hideCheck ? 8 : 35;
            row.childX[2] = textX;
            textWidget.width = 301 - textX;
            textWidget.color = header ? 0xF5CD87 : (afterRewardHeader ? 0xC4CCC2 : 0xFFF2D7);
            Font font = textWidget.font;
            List<String> lines = font == null
                ? Collections.singletonList(text)
                : font.wrap(text, textWidget.width);
            textWidget.caption = String.join("\\n", lines);
            // With a 12 px line height, two wrapped lines give 26 px. Under a visible check box
            // the row becomes max(24, 26 + 4 + 2) = 32 px.
            int textHeight = font == null
                ? 14
                : Math.max(14, lines.size() * (font.lineHeight + 1));
            textWidget.height = textHeight;
            row.childY[2] = check.isHidden ? 2 : 4;
            row.height = Math.max(check.isHidden ? 18 : 24, textHeight + row.childY[2] + 2);

            Widget tint = w[63200 + i];
            tint.isHidden = !afterRewardHeader;
            // The header tint is distinct, and other rows alternate by step index for striping.
            tint.color = header ? 0x425651 : (i % 2 == 0 ? 0x293A3D : 0x1B2529);
            tint.height = row.height - 1;

            y += row.height;
            seenGap = false;
        }
        // The scroll height never falls below the visible height, and the offset resets so a newly
        // filled guide starts at the top.
        list.scrollHeight = Math.max(list.height, y);
        list.scrollPosition = 0;
    }

    public static void updateSectionState(Widget[] w, boolean left) {
        if (w == null || w[62576] == null) return;
        Widget row = w[65425];
        // Child slot 4 of the row holds the right-hand widget. It is selectable only when left is
        // false, and moves 20 px right when left is true.
        Widget right = w[row.childIdList[4]];
        right.selectable = !left;
        row.childX[4] = left ? 20 : 0;
        w[62580].isHidden = !left;
        setPairEnabled(w, 62576, 62579, left);
    }

    public static void updateEmptyMessage(Widget[] w, Widget clicked) {
        Widget empty = w[62405];
        // The message shows only when the clicked tab is active and has no rows. lastIndex 1 or 2
        // adds "unfinished " or "completed ". Widget 60030 with an empty caption means no search
        // is active.
        empty.isHidden = !clicked.activeFlag || clicked.rowCount != 0;
        String state = clicked.lastIndex == 1 ? "unfinished "
            : clicked.lastIndex == 2 ? "completed " : "";
        if (clicked.trimmed) {
            // When lastIndex is 2, the search is empty and trimmed is set, this builds "No
            // completed goals for this encounter".
            empty.caption = StringUtil.builderOf("No ", state, "goals ")
                .append(w[60030].caption.isEmpty()
                    ? "for this encounter" : "match your search")
                .toString();
            return;
        }
        empty.caption = new StringBuilder()
            .append("No ")
            .append(state)
            .append(w[60030].caption.isEmpty()
                ? "achievements in this category" : "achievements match your search")
            .toString();
    }

    /**
     * Removes one character at a time until the text plus "..." fits in count pixels. If nothing
     * fits, only "..." is returned. Text that already fits, or a null font, is returned unchanged.
     */
    public static String truncateToWidth(int count, Font font, String text) {
        if (font == null || font.textWidth(text) <= count) return text;
        int len = text.length();
        while (len > 0 && font.textWidth(text.substring(0, len) + "...") > count) len--;
        return text.substring(0, len) + "...";
    }

    public static void sortIndices(Widget[] w) {
        Widget list = w[59362];
        int page = list.pageIndex;
        // The ids are boxed so they can use a Comparator, then written back in place. The list
        // array keeps its identity and length.
        Integer[] children = Arrays.stream(list.childIdList).boxed().toArray(Integer[]::new);
        Arrays.sort(children, new WidgetOrderComparator(w, page));
        for (int i = 0; i < children.length; i++) list.childIdList[i] = children[i];
    }

    public static void setResumeHunt(Widget[] w, int location, String name, boolean button) {
        if (!isLoaded(w)) return;
        w[37000].canDrop = button;
        // A location of zero or below clears the selection to -1.
        w[62977].selectedIndex = location <= 0 ? -1 : location;
        String label = name == null ? "" : name.trim();
        w[62973].actionText = label.isEmpty()
            ? "Resume hunt"
            : "Resume hunt for " + label;
        updateChapterButtons(w);
    }

    public static void updatePinButton(Widget[] w, int idx) {
        Widget picker = getHeaderWidget(w);
        if (picker == null) return;
        Widget button = w[61900 + idx];
        if (button == null) return;
        Widget label = w[61916 + idx];
        Widget row = w[59450 + idx];

        int selected = getSelectedChapter(w);
        // The pin controls show only when the picker's hover flag is set, a valid selection equals
        // picker.slotB, and the row itself is visible.
        boolean show = picker.dirtyHover
            && selected >= 0
            && selected == picker.slotB
            && !row.isHidden;
        label.isHidden = !show;
        button.isHidden = !show;
        button.actionKind = show ? 1 : 0;
        if (!show) return;

        // A pin is encoded as selected * 16 + idx, matching the 16 rows per selection. Selection
        // 2, row 5 is pinned when slotA is 37.
        boolean pinned = picker.slotA == selected * 16 + idx;
        button.actionText = pinned ? "Unpin objective" : "Pin objective";
        button.color = pinned ? 0x425651 : 0x111A1D;
        label.caption = pinned ? "Unpin" : "Pin";
        label.color = pinned ? 0xF5CD87 : 0xFFF2D7;

        Widget value = w[59402 + idx * 3];
        Font font = value.font;
        int valueWidth = font == null ? 68 : font.textWidth(value.caption);
        // Grid rows use a fixed x of 259. Other rows place the button left of the value text: row
        // width minus 13, the value's width, and 44.
        int x = SlotGridUi.isGridRoot(row) ? 259 : row.width - 13 - valueWidth - 44;
        row.childX[Widget.indexOfChild(button.id, row)] = x;
        row.childX[Widget.indexOfChild(label.id, row)] = x;
    }

    public static Widget createSpriteWidget(Widget[] w, int id, int parent, int spriteIndex) {
        WidgetSprite sprite = buildSpriteFromRows(
            iconPatterns[spriteIndex],
            0x58594A4F55520000L | (long)spriteIndex,
            0xF5CD87,
            0x83ABA9
        );
        Widget image = createWidget(w, id, parent, 5, sprite.width, sprite.height);
        image.image = sprite;
        return image;
    }

    public static void layoutButtons(Widget[] w, Widget tab, boolean selected) {
        Widget buttons = w[59500];
        boolean hasReward = tab.activeFlag;
        Widget resume = w[59506];
        Widget complete = w[59527];
        // Without a reward, buttons are 130 px wide at x 331. With one they are 102 px at x 229.
        // Compact mode right-aligns them to end at 460.
        int width = hasReward ? 102 : 130;
        boolean compact = selected || tab.trimmed;
        int x = compact ? 460 - width : hasReward ? 229 : 331;
        // The ternaries nest, so the 193 px hover shift applies only when neither trimmed nor
        // selected. In that case y is 464 with the shift, or 271 without.
        int y = tab.trimmed
            ? 93
            : selected ? 54 : (buttons.tallLayout ? EXTRA_HEIGHT : 0) + 271;
        buttons.childX[Widget.indexOfChild(resume.id, buttons)] = x;
        buttons.childX[Widget.indexOfChild(complete.id, buttons)] = x;
        complete.width = width;
        resume.lineSpacing = width;
        resume.width = width;
        resume.textSize = compact ? 20 : 25;
        resume.height = resume.textSize;
        setValueForKey(resume.id, y, buttons);
        // The complete button sits 3 px below the resume button in compact mode, or 6 px
        // otherwise.
        setValueForKey(complete.id, y + (compact ? 3 : 6), buttons);
    }

    public static void setToggleState(Widget[] w, int button, int shadow, boolean enabled) {
        Widget b = w[button];
        b.actionKind = enabled ? 1 : 0;
        // A hoverWidgetId of -1 turns off hover feedback for a disabled button. An enabled button
        // hovers on itself.
        b.hoverWidgetId = enabled ? b.id : -1;
        b.color = enabled ? 0x293A3D : 0x1B2529;
        w[shadow].color = enabled ? 0xFFF2D7 : 0xC4CCC2;
    }

    public static void updateProgressBar(Widget[] w, int index) {
        Widget value = w[60005 + index];
        Widget bar = w[65435 + index * 2];
        Widget fill = w[65436 + index * 2];
        fill.isHidden = true;
        bar.isHidden = true;
        fill.width = 0;
        if (value.caption == null) return;

        // Expected caption form: "current / max"
        String[] parts = value.caption.replace(",", "").split("/", -1);
        if (parts.length != 2) {
            value.color = value.caption.toLowerCase(Locale.ROOT).contains("unavailable") ? 0xD6A583 : 0xC4CCC2;
            return;
        }
        try {
            int cur = Integer.parseInt(parts[0].trim());
            int max = Integer.parseInt(parts[1].trim());
            // Negative values, or a current above the maximum, leave both bars hidden and the
            // colour as it was.
            if (cur < 0 || max < cur) return;
            value.color = index == collectionCategoryNames.length - 1 ? 0xF5CD87 : 0xFFF2D7;
            if (max == 0) return;
            bar.isHidden = false;
            if (cur <= 0) return;
            // Uses long arithmetic so large counts cannot overflow before the division. 1200 of
            // 3000 gives 60 of 150 px, and any nonzero progress shows at least 1 px.
            fill.width = Math.max(1, (int)((long)cur * 150 / max));
            fill.isHidden = false;
        } catch (NumberFormatException e) {
            value.color = 0xC4CCC2;
        }
    }

    /** Builds a sprite from text rows: '.' is transparent, '+' is the fill colour, anything else the outline colour. */
    public static WidgetSprite buildSpriteFromRows(String[] rows, long hash, int filled, int outline) {
        // Width comes from the first row, so every row must be at least that long.
        WidgetSprite sprite = new WidgetSprite(rows[0].length(), rows.length);
        sprite.hashKey = hash;
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < sprite.width; x++) {
                char c = rows[y].charAt(x);
                if (c == '.') continue;
                sprite.pixels[y * sprite.width + x] = c == '+' ? filled : outline;
            }
        }
        return sprite;
    }

    public static void setValueForKey(int key, int value, Widget w) {
        // Only the first child with the matching id is moved; an absent key changes nothing.
        for (int i = 0; i < w.childIdList.length; i++) {
            if (w.childIdList[i] == key) {
                w.childY[i] = value;
                return;
            }
        }
    }

    public static void setProgressCounter(Widget[] w, int index, int count) {
        // A count of 0 or 1 hides the pager. For index 1 of 3 the label reads "1 / 3", previous is
        // disabled and next is enabled.
        boolean hidden = count <= 1;
        Widget prev = w[61294];
        Widget prevShadow = w[61296];
        Widget next = w[61295];
        Widget nextShadow = w[61297];
        Widget label = w[61298];
        label.isHidden = hidden;
        nextShadow.isHidden = hidden;
        next.isHidden = hidden;
        prevShadow.isHidden = hidden;
        prev.isHidden = hidden;
        label.caption = index + " / " + count;
        setToggleState(w, 61294, 61296, index > 1);
        setToggleState(w, 61295, 61297, index < count);
    }

    public static void updateSearchLabel(Widget[] w) {
        String value = getTextValue(w);
        w[60018].caption = truncateToWidth(
            w[60018].width,
            w[60018].font,
            value
        );
        // An empty search gets the darker colour and the "Search collections" tooltip.
        w[60001].color = value.isEmpty() ? 0x293A3D : 0x425651;
        w[60001].actionText = value.isEmpty() ? "Search collections" : "Edit collection search";
    }

    public static boolean isReady(Widget[] w) {
        return w != null && w.length > 62998
            && w[62996] != null
            && w[62998] != null;
    }

    public static void alignPairedWidgets(Widget[] w, Widget container, int first, int second, int x, int width) {
        Widget firstWidget = w[first];
        w[second].width = width;
        // The first widget's lineSpacing is set to the width, as layoutButtons does for the resume
        // button.
        firstWidget.lineSpacing = width;
        firstWidget.width = width;
        container.childX[Widget.indexOfChild(first, container)] = x;
        container.childX[Widget.indexOfChild(second, container)] = x;
    }

    public static void setWrappedText(Widget w, String value) {
        // Null becomes an empty caption. Otherwise the value is cut to one line with an ellipsis
        // rather than wrapped.
        w.caption = value == null ? "" : truncateToWidth(w.width, w.font, value);
    }

    public static void updateScrollHeight2(Widget[] w) {
        Widget root = w[37001];
        int visible = 0;
        for (int i = 0; i < root.childIdList.length; i++) {
            String label = w[37023 + i].caption;
            // visible becomes one past the last non-empty label, so empty labels before it still
            // take up space.
            if (label != null && !label.isEmpty()) visible = i + 1;
        }
        root.scrollHeight = Math.max(
            root.height,
            visible * root.rowHeight
        );
        // The offset is recomputed against the new heights, because a shrinking list could leave
        // the old offset past the end.
        root.scrollPosition = StringUtil.clampScroll(root.scrollHeight, root.height, root.scrollPosition, 0);
    }

    public static boolean shouldShowOverview(Widget tab, String searchText) {
        return tab.hoverIndex >= 0
            || tab.selectedIndex >= 0
            || "Overview".equals(searchText);
    }

    public static void alignLabelAndValue(Widget[] w, Widget container) {
        Widget prefix = w[62608];
        Widget suffix = w[62530];
        suffix.isHidden = prefix.isHidden;
        Widget value = w[62529];
        Font font = value.font;
        int valueWidth = font == null ? 43 : font.textWidth(value.caption);
        // The suffix, a 3 px gap and the value are centred within the prefix's span. Prefix 100,
        // suffix 10 and value 43 give an offset of (100 - 10 - 3 - 43) / 2 = 22.
        int x = container.childX[Widget.indexOfChild(prefix.id, container)]
            + (prefix.width - suffix.width - 3 - valueWidth) / 2;
        container.childX[Widget.indexOfChild(suffix.id, container)] = x;
        container.childX[Widget.indexOfChild(value.id, container)] = x + suffix.width + 3;
        value.width = valueWidth;
    }

    public static void setSelectedIndex(Widget[] w, int value) {
        if (w == null || w.length <= 62598) return;
        Widget divider = w[62598];
        if (divider == null) return;
        divider.selectedIndex = value;
        // A negative value hides the divider as well as storing the index.
        divider.isHidden = value < 0;
    }

    /*
     * Static helpers that build and update journal widgets in a shared Widget array indexed by widget
     * id. New widgets are made through createWidget, which claims an empty slot and throws if the id
     * is taken; createGridRow and createDisabledWidget build on it. The load checks (isLoaded,
     * hasJournalWidgets, getRootWidget) test that specific ids exist before other helpers index into
     * the array. Counting helpers walk a parent's child ids, read each visible child's caption widget,
     * test it with a predicate and pass the total to setWidgetScroll. updateDetailPanel lays out the
     * detail panel's header and texts in a wide or a compact form.
     */
	/**
	 * Acts only on top-level ids or the three listed ids. Hidden children and captions that are
	 * null are skipped, and the count is passed on even when it is zero.
	 */
	public static void countMatchingChildren(Widget[] widgets, int id, BiPredicate predicate) {
		if (isTopLevelId(id) || id == 59363 || id == 60172 || id == 62731) {
			Widget parent = widgets[id];
			if (parent != null) {
				int[] children = parent.childIdList;
				if (children != null) {
					int count = 0;

					for(int childId : children) {
						Widget child = widgets[childId];
						int textId;
						// For these two parents the caption sits in the next id, so child 22005 is
						// read from 22006. Otherwise it sits at the child's second child id.
						if (id == 22001 || id == 28001) {
							textId = childId + 1;
						} else {
							textId = child.childIdList[1];
						}

						if (!child.isHidden) {
							Widget textWidget = widgets[textId];
							if (textWidget != null) {
								String caption = textWidget.caption;
								if (caption != null && predicate.test(child, caption)) {
									++count;
								}
							}
						}
					}

					setWidgetScroll(count, parent);
				}
			}
		}
	}

	/**
	 * Returns null unless the array is long enough and 62406 exists. findClaimableWidget relies on
	 * that null.
	 */
	public static Widget getRootWidget(Widget[] widgets) {
		return widgets != null && widgets.length > 62406 && widgets[62406] != null ? widgets[59552] : null;
	}

	/**
	 * The length test covers 64896, the largest id checked, so the lookups after it cannot go out
	 * of bounds.
	 */
	public static boolean isLoaded(Widget[] widgets) {
		return widgets != null && widgets.length > 64896 && widgets[63534] != null && widgets[62978] != null && widgets[62687] != null && widgets[64896] != null && widgets[62581] != null;
	}

	/**
	 * Stacks rowCount children down the row at y = slot * rowHeight. With rowHeight 20 and 3 rows,
	 * ids firstChildId to firstChildId+2 sit at y 0, 20 and 40.
	 */
	public static Widget createGridRow(Widget[] widgets, int id, int parentId, int width, int rowHeight, int rowCount, int firstChildId) {
		Widget row = createWidget(widgets, id, parentId, 0, width, 1);
		row.layoutX = 1;
		row.rowHeight = rowHeight;
		row.allocateChildren(rowCount);

		for(int slot = 0; slot < rowCount; ++slot) {
			row.setChild(slot, firstChildId + slot, 0, slot * rowHeight);
		}

		return row;
	}

	/**
	 * A hoverIndex of 0 or more picks the wide layout: header 104x64, texts at x 122, title
	 * wrapped. Otherwise the header is 54x54, texts sit at x 73 and the title is cut to width.
	 * Widths are set before the extra-widget shift and before wrapping, because wrapping uses the
	 * final widths.
	 */
	public static void updateDetailPanel(Widget[] widgets, String title, String body, String description, int hoverIndex) {
		Widget panel = widgets[61270];
		Widget header = widgets[61282];
		boolean wide = hoverIndex >= 0;
		header.hoverIndex = hoverIndex;
		header.width = wide ? 104 : 54;
		header.height = wide ? 64 : 54;
		setValueForKey(header.id, wide ? 7 : 10, panel);
		int textX;
		if (wide) {
			textX = 122;
		} else {
			textX = 73;
		}

		Widget titleWidget = widgets[61272];
		Widget descriptionWidget = widgets[61275];
		Widget bodyWidget = widgets[61273];
		Widget extraWidget = widgets[62598];

		for (Widget textWidget : new Widget[]{titleWidget, descriptionWidget, bodyWidget}) {
			panel.childX[Widget.indexOfChild(textWidget.id, panel)] = textX;
			// When enabled and 64363 is showing, the description is capped at 231 - textX, for
			// example 109 in the wide layout. Otherwise it gets panel.width - textX - 11.
			textWidget.width = textWidget == descriptionWidget && JournalHelper.isEnabled(widgets) && !widgets[64363].isHidden ? 231 - textX : panel.width - textX - 11;
		}

		setValueForKey(titleWidget.id, wide ? 8 : 12, panel);
		setValueForKey(descriptionWidget.id, wide ? 35 : 34, panel);
		int bodyKey;
		if (wide) {
			bodyKey = 48;
		} else {
			bodyKey = 47;
		}
		setValueForKey(bodyWidget.id, bodyKey, panel);
		boolean extraHidden = extraWidget.isHidden;
		int bodyColor;
		if (extraHidden) {
			bodyColor = 12897474;
		} else {
			bodyColor = 16108935;
		}
		bodyWidget.hoverColor = bodyColor;
		bodyWidget.color = bodyColor;
		if (!extraHidden) {
			// The extra widget takes the body's place and pushes the body to its right.
			panel.childX[Widget.indexOfChild(extraWidget.id, panel)] = textX;
			setValueForKey(extraWidget.id, bodyKey, panel);
			// If the extra widget is 40 wide, the body moves right by 45 and loses 45 of its
			// width.
			int shift = extraWidget.width + 5;
			panel.childX[Widget.indexOfChild(bodyWidget.id, panel)] += shift;
			bodyWidget.width -= shift;
		}

		// Empty instead of null, so wrapping and truncation always get a string.
		if (title == null) {
			title = "";
		}

		String titleText;
		if (wide) {
			Font titleFont = titleWidget.font;
			titleText = wrapText(titleWidget.width, titleFont, title);
		} else {
			Font titleFont = titleWidget.font;
			titleText = truncateToWidth(titleWidget.width, titleFont, title);
		}
        titleWidget.caption = titleText;
        setWrappedText(descriptionWidget, description);
        if (body == null) {
            body = "";
        }
        Font bodyFont = bodyWidget.font;
        if (wide) {
            body = wrapText(bodyWidget.width, bodyFont, body);
        } else if (bodyFont != null && !body.isEmpty()) {
            // The Java literal here is a backslash followed by n, not a newline. It is used only
            // when a font exists and the body is non-empty.
            body = String.join("\\n", bodyFont.wrap(body, bodyWidget.width));
        }
        bodyWidget.caption = body;
	}

	/**
	 * Adapts a one-argument predicate to the two-argument form the counter expects.
	 */
	public static void countMatchingPredicate(Widget[] widgets, int id, Predicate predicate) {
		countMatchingChildren(widgets, id, new StringPredicateAdapter(predicate));
	}

	/**
	 * Ids below 7, negatives included, shift by CHAPTER_REMAP_OFFSET (3 becomes 60053). 10 is
	 * fixed. Every other id adds ITEM_REMAP_BASE (8 becomes 62401).
	 */
	public static int remapWidgetId(int id) {
		if (id == 10) {
			return 62415;
		} else if (id < 7) {
			return id + CHAPTER_REMAP_OFFSET;
		} else {
			return id + ITEM_REMAP_BASE;
		}
	}

	public static boolean hasJournalWidgets(Widget[] widgets) {
		return widgets != null && widgets.length > 62608 && widgets[62520] != null;
	}

	public static Widget createDisabledWidget(Widget[] widgets, int id, int parentId, int width, int height, int slotCount) {
		Widget widget = createWidget(widgets, id, parentId, 0, width, height);
		widget.allocateChildren(slotCount);
		widget.layoutX = 1;
		widget.isHidden = true;
		return widget;
	}

	/**
	 * Does nothing until isLoaded passes. Then it sets the flag on widget TITLE_TEXT_BASE and
	 * refreshes the chapter buttons.
	 */
	public static void setJournalFlag(Widget[] widgets, boolean dirty) {
		if (!isLoaded(widgets)) {
			return;
		}
		widgets[TITLE_TEXT_BASE].dirtyText = dirty;
		updateChapterButtons(widgets);
	}

	public static void syncListRow(Widget[] widgets, int id, int firstId, int rows, int stride, int markerBase, int counterId) {
		int offset = id - firstId;
		// Only the first id of each row qualifies. With firstId 100, stride 4 and 3 rows, id 108
		// gives offset 8, so marker markerBase+2 hides when the caption is empty.
		if (offset >= 0 && offset < rows * stride && offset % stride == 0) {
			String caption = widgets[id].caption;
			widgets[offset / stride + markerBase].isHidden = caption == null || caption.isEmpty();
			countMatchingPredicate(widgets, counterId, new IndexPredicate(2));
		}

	}

	/**
	 * Covers 32 entries from ENTRY_WIDGET_BASE, and only while the root is active. Id 62905 checks
	 * 60205, which is the same widget hideWidget clears canCancel on, so a hidden entry is never
	 * claimable.
	 */
	public static Widget findClaimableWidget(Widget[] widgets, int id) {
		int entryIndex = id - ENTRY_WIDGET_BASE;
		Widget root = getRootWidget(widgets);
		if (entryIndex >= 0 && entryIndex < 32 && root != null && root.activeFlag) {
			int titleId = id - TITLE_WIDGET_BASE;
			Widget title = widgets[titleId];
			return !title.isHidden && title.canCancel ? title : null;
		} else {
			return null;
		}
	}

	public static void hideWidget(Widget[] widgets, int index) {
		// Skips the -1 that toSlotIndex returns for ids outside its range.
		if (index < 0) {
			return;
		}

		widgets[WIDGET_ENTRY_BASE + index].canCancel = false;
		Widget entry = widgets[ENTRY_WIDGET_BASE + index];
		widgets[EXTRA_ELEMENT_BASE + index].isHidden = true;
		entry.isHidden = true;
	}

	/**
	 * Applies only to children of QUEST_GUIDE_ROOT. 63008 becomes 59005, and ids from 63016 within
	 * questCount move down 3996, so 63016 becomes 59020. Everything else is returned unchanged.
	 */
	public static int remapSpecialId(int parentId, int id) {
		if (parentId != QUEST_GUIDE_ROOT) {
			return id;
		} else if (id == 63008) {
			return 59005;
		} else {
			int questIndex = id - 63016;
			return questIndex >= 0 && questIndex < QuestGuideLayout.questCount ? id - 3996 : id;
		}
	}

	public static void refreshJournal(Widget[] widgets, boolean flag) {
		int markId = 62613;
		updateItemMark(markId, flag, widgets);
	}

	/**
	 * Each id can be built once: a second call throws IllegalStateException. New widgets start
	 * hidden, with hoverWidgetId -1.
	 */
	public static Widget createWidget(Widget[] widgets, int id, int parentId, int type, int width, int height) {
		if (widgets[id] != null) {
			throw new IllegalStateException(StringUtil.format("World Journal widget collision at ", id));
		} else {
			Widget widget = new Widget();
			widget.id = id;
			widget.parentId = parentId;
			widget.type = type;
			widget.width = width;
			widget.height = height;
			widget.hidden = true;
			widget.hoverWidgetId = -1;
			widgets[id] = widget;
			return widget;
		}
	}

	/**
	 * Maps 64920 to 64951 onto slots 0 to 31, and anything else to -1.
	 */
	public static int toSlotIndex(int id) {
		int slot = id - ENTRY_TEXT_BASE;
		return slot >= 0 && slot < 32 ? slot : -1;
	}

    /*
     * Builds the journal's widget tree and holds the fixed label, id and sprite tables its pages read.
     * buildJournal writes into one shared widgets array indexed by widget id. Each create call leaves
     * a widget under its id, and the parent's addChild mounts it in a numbered child slot. It builds
     * the five-tab journal frame first, then grafts an entry button and guide tabs onto existing
     * widget 41000 and fills the quest, milestone, chapter and daily-task panels. After that it hands
     * off to the other page builders. Order matters because later steps read back widgets made
     * earlier, and the closing loop lays out category pages only after every builder has run.
     */
    /**
     * Fills the widgets array with the whole journal. Widgets 41000, 41014, 41023, 41024 and 41025
     * must already exist, and 41014 must hold a child with id 41030. Fonts 0 to 2 are read. Throws
     * IllegalStateException when the 41030 child is absent. Nothing is returned; every result
     * lives in the array.
     */
    public static void buildJournal(Widget[] widgets, Font[] fonts) {
        // Root frame 59050. It is passed as its own parent, and every header and tab piece below
        // is parented to it.
        Widget journal = createWidget(widgets, 59050, 59050, 0, 487, 51);
        // 5 × 3 + 5 = 20 slots. Slots 0 to 4 take the fixed header pieces. Each tab then takes
        // three slots at rowBase + 5 to rowBase + 7, so the last tab (index 4) fills 17 to 19.
        journal.allocateChildren(tabNames.length * 3 + 5);
        Widget bookmark = createWidget(widgets, 59052, 59050, 3, 456, 15);
        bookmark.color = 1120797;
        bookmark.opacity = -106;
        journal.setChild(0, bookmark.id, 4, 4);
        Widget headerLine = createWidget(widgets, 59053, 59050, 3, 469, 1);
        headerLine.color = 7953729;
        journal.setChild(1, headerLine.id, 9, 50);
        // The header icon reuses the first tab's sprite in slot 2.
        journal.setChild(
            2,
            createScaledWidget(
                59054,
                59050,
                64,
                64,
                21,
                tabSpriteNames[0],
                widgets
            ).id,
            9,
            0
        );
        journal.setChild(
            3,
            createTextWidget(
                widgets,
                59055,
                59050,
                "World Journal",
                235,
                fonts[2],
                16108935
            ).id,
            32,
            3
        );
        // The strip is 475 wide because the five tabs below are placed 95 apart (5 × 95 = 475).
        Widget tabStrip = createWidget(widgets, 59056, 59050, 3, 475, 27);
        tabStrip.color = 1120797;
        journal.setChild(4, tabStrip.id, 6, 21);
        Widget tabContent = createWidget(widgets, 59051, 59050, 3, 82, 2);
        tabContent.color = 16108935;
        for (int tabIndex = 0; tabIndex < tabNames.length; tabIndex++) {
            // Worked example for tab 3: slots 14, 15 and 16; tab button at 3 × 95 + 9 = 294, icon
            // at 299, label at 318.
            int rowBase = tabIndex * 3;
            int colBase = tabIndex * 95;
            String tabName = tabNames[tabIndex];
            // Tab ids come from tabWidgetIds, while the icon and label ids below are 60040 + index
            // and 59060 + index. Those two bases must stay clear of other ranges for all five
            // tabs.
            Widget tab = createLabeledWidget(
                widgets,
                tabWidgetIds[tabIndex],
                59050,
                tabName,
                90,
                27
            );
            // Each tab starts with the plain atlas tab sprite and uses the selected sprite as its
            // hover image.
            tab.image = atlasTabSprite;
            tab.activeSprite = atlasTabSelectedSprite;
            journal.setChild(rowBase + 5, tab.id, colBase + 9, 21);
            // These icons, 60040 to 60044, are read back later as guide row icons, so this loop
            // must run before that section.
            journal.setChild(
                rowBase + 6,
                createScaledWidget(
                    60040 + tabIndex,
                    59050,
                    64,
                    64,
                    19,
                    tabSpriteNames[tabIndex],
                    widgets
                ).id,
                colBase + 14,
                24
            );
            // Labels longer than ten characters get fonts[0]. Of the current names only
            // "Achievements" (12 characters) does; the rest use fonts[1].
            Widget tabLabel = createTextWidget(
                widgets,
                59060 + tabIndex,
                59050,
                tabName,
                66,
                tabName.length() > 10 ? fonts[0] : fonts[1],
                16773847
            );
            tabLabel.selectable = true;
            journal.setChild(rowBase + 7, tabLabel.id, colBase + 33, 27);
        }
        Font smallFont = fonts[1];
        // Widget 41000 is also taken as guideInterface further down. The three children appended
        // here therefore count toward guideTabStart there.
        Widget mailInterface = widgets[41000];
        // Button 59303 is created under 41000 here and mounted by id in the slot grown next.
        createLabeledWidget(
            widgets,
            59303,
            mailInterface.id,
            "Open World Journal",
            104,
            19
        );
        // New children go after the existing ones. The arrays are grown by three before the
        // addChild calls at mailboxBase, +1 and +2 write into them.
        int mailboxBase = mailInterface.childIdList.length;
        growRowArrays(mailboxBase + 3, mailInterface);
        mailInterface.setChild(mailboxBase, 59303, 4, 18);
        Widget worldMapJournalText = createTextWidget(
            widgets,
            59066,
            mailInterface.id,
            "World Journal",
            89,
            smallFont,
            16773847
        );
        worldMapJournalText.selectable = true;
        worldMapJournalText.color = 16108935;
        mailInterface.setChild(mailboxBase + 1, worldMapJournalText.id, 19, 20);
        // The small icon beside the entry text again uses the first tab sprite, scaled into id
        // 60058.
        mailInterface.setChild(
            mailboxBase + 2,
            createScaledWidget(
                60058,
                mailInterface.id,
                64,
                64,
                16,
                tabSpriteNames[0],
                widgets
            ).id,
            7,
            20
        );
        Font headingFont = fonts[0];
        Font bodyFont = fonts[1];
        Widget guideInterface = widgets[41000];
        // 41014 is menuWidgetIds[0], so its reshaped child list becomes the first guide section.
        Widget questDetailsTrigger = widgets[41014];
        Widget questDetailsButton = widgets[41024];
        // The button is renamed and its action kind set to 1, and its action list is cleared. The
        // body widget 41023 gets action kind 0 the same way.
        questDetailsButton.actionKind = 1;
        questDetailsButton.actionText = "Open mailbox";
        questDetailsButton.actions = null;
        Widget questDetailsBody = widgets[41023];
        questDetailsBody.actionKind = 0;
        questDetailsBody.actions = null;
        // Keep only the rows from the first journal row on and move them to the top.
        int guideJournalStart = 0;
        int[] questDetailIds = questDetailsTrigger.childIdList;
        // Linear scan for the first child whose id is 41030. On a duplicate id the first match
        // wins.
        while (guideJournalStart < questDetailIds.length && questDetailIds[guideJournalStart] != 41030) {
            guideJournalStart++;
        }
        // Reaching the end means 41030 is not a child, and the reshaping below would index past
        // the arrays.
        if (guideJournalStart == questDetailIds.length) {
            throw new IllegalStateException("World Journal quest rows were not mounted");
        }
        // The offset is taken so the first kept row lands at 3. Example: 41030 at index 4 with
        // childY 120 in a 10-child list gives an offset of 117 and 6 moved rows, and that row ends
        // at 120 − 117 = 3.
        int movedX = questDetailsTrigger.childY[guideJournalStart] - 3;
        int movedCount = questDetailIds.length - guideJournalStart;
        // Shifting comes before resizing so the kept rows already sit at 0..movedCount−1 when the
        // arrays are cut to movedCount entries.
        shiftWidgetData(questDetailsTrigger, guideJournalStart, 0, movedCount);
        growRowArrays(movedCount, questDetailsTrigger);
        // The same offset applies to every kept row, so their spacing is unchanged.
        for (int i = 0; i < movedCount; i++) {
            questDetailsTrigger.childY[i] -= movedX;
        }
        // Scroll is reset because the content above the journal rows is gone. Height 156 matches
        // the 156 given to each new section below.
        questDetailsTrigger.scrollPosition = 0;
        questDetailsTrigger.height = 156;
        setValueForKey(questDetailsTrigger.id, 61, guideInterface);
        // Read after the mailbox children were appended to the same widget, so new slots follow
        // them.
        int guideTabStart = guideInterface.childIdList.length;
        // Grows by 5 × 2 + (5 − 1) = 14 slots: two per guide tab and one per new section. The
        // section loop fills the last four.
        growRowArrays(guideTabStart + menuNames.length * 2 + menuWidgetIds.length - 1, guideInterface);
        int guideTabX = 2;
        for (int guideTabIndex = 0; guideTabIndex < menuNames.length; guideTabIndex++) {
            String guideTabName = menuNames[guideTabIndex];
            int guideTabWidth = menuLabelWidths[guideTabIndex];
            // The label is one narrower than the tab's step, which leaves a one-unit gap before
            // the next tab.
            int guideTabTextWidth = guideTabWidth - 1;
            Widget guideTab = createLabeledWidget(
                widgets,
                59950 + guideTabIndex,
                guideInterface.id,
                guideTabName,
                guideTabTextWidth,
                21
            );
            // Each tab uses two consecutive slots: the button at y 39 and its text at y 43.
            guideInterface.setChild(guideTabStart, guideTab.id, guideTabX, 39);
            Widget guideTabText = createTextWidget(
                widgets,
                59955 + guideTabIndex,
                guideInterface.id,
                guideTabName,
                guideTabTextWidth,
                headingFont,
                16773847
            );
            guideTabText.selectable = true;
            guideInterface.setChild(guideTabStart + 1, guideTabText.id, guideTabX, 43);
            // guideTabStart is advanced per tab so that, after the loop, it points at the first
            // section slot.
            guideTabStart += 2;
            guideTabX += guideTabWidth;
        }
        // Section k covers collection indices guideSectionStarts[k−1] to guideSectionStarts[k]−1:
        // 0–2, 3–6, 7–10, then 11 up to shortcutNames.length − 1.
        int[] guideSectionStarts = {0, 3, 7, 11, shortcutNames.length};
        // Icon of each guide section row, by row index.
        WidgetSprite[] guideRecordIcons = new WidgetSprite[14];
        WidgetSprite guideWorldIcon = new WidgetSprite("Orbs/worldmap", 1.0F, 1.0F);
        // Images of widgets 60040 to 60044 are the tab icons created in the first loop. Widget
        // 60043's image serves two rows, index 2 and index 9.
        WidgetSprite questCompletedIcon = widgets[60040].image;
        WidgetSprite collectionLogIcon = new WidgetSprite("sideicon/2", 1.0F, 1.0F);
        WidgetSprite monsterSpriteGroup = widgets[60043].image;
        WidgetSprite gearProgressIcon = new WidgetSprite("Orbs/obmedex_coin_pouch", 1.0F, 1.0F);
        WidgetSprite combatLevelIcon = widgets[60041].image;
        WidgetSprite clogAreaIcon = widgets[60042].image;
        WidgetSprite telesDoneIcon = widgets[60043].image;
        WidgetSprite naturalMysteryEtcIcon = widgets[60044].image;
        WidgetSprite achievementIcon = widgets[41023].image;
        WidgetSprite worldLog = widgets[41025].image;
        WidgetSprite monsterDropsIcon = new WidgetSprite("sideicon/1", 1.0F, 1.0F);
        // Slots 0 to 13 are read by collection index. The extra training row uses index
        // shortcutNames.length, so that length must stay at 13 or below.
        guideRecordIcons[0] = questCompletedIcon;
        guideRecordIcons[1] = collectionLogIcon;
        guideRecordIcons[2] = monsterSpriteGroup;
        guideRecordIcons[3] = guideWorldIcon;
        guideRecordIcons[4] = gearProgressIcon;
        guideRecordIcons[5] = guideWorldIcon;
        guideRecordIcons[6] = guideWorldIcon;
        guideRecordIcons[7] = combatLevelIcon;
        guideRecordIcons[8] = clogAreaIcon;
        guideRecordIcons[9] = telesDoneIcon;
        guideRecordIcons[10] = naturalMysteryEtcIcon;
        guideRecordIcons[11] = achievementIcon;
        guideRecordIcons[12] = worldLog;
        guideRecordIcons[13] = monsterDropsIcon;
        // Starts at 1 because section 0 is the reshaped widget 41014 and needs no new rows.
        for (int sectionIndex = 1; sectionIndex < menuWidgetIds.length; sectionIndex++) {
            Widget section = createWidget(
                widgets,
                menuWidgetIds[sectionIndex],
                guideInterface.id,
                0,
                175,
                156
            );
            int start = guideSectionStarts[sectionIndex - 1];
            int visibleRows = guideSectionStarts[sectionIndex] - start;
            // The first section gets one extra row for the training locations.
            int rowCount = visibleRows + (sectionIndex == 1 ? 1 : 0);
            // Three slots per row. Section 1 has 3 visible rows plus the extra one, giving 4 rows
            // and 12 slots.
            section.allocateChildren(rowCount * 3);
            for (int row = 0; row < rowCount; row++) {
                boolean combatExtraRow = row == visibleRows;
                // The extra row takes shortcutNames.length as its index. It gets fixed ids 61001
                // and 61002 for its button and text, but its icon still uses 63970 + index.
                int collectionIndex = combatExtraRow ? shortcutNames.length : start + row;
                String rowText = combatExtraRow ? "Training locations" : shortcutNames[collectionIndex];
                // Button and text ids are 59964 + index and 59980 + index. These bases are 16
                // apart, so indices up to 15 do not collide.
                int rowId = combatExtraRow ? 61001 : 59964 + collectionIndex;
                int valueId = combatExtraRow ? 61002 : 59980 + collectionIndex;
                // Rows are 33 apart. For row 2, rowY is 66: button at 71, text at 77, icon at 76.
                int rowY = row * 33;
                section.setChild(
                    row * 3,
                    createLabeledWidget(widgets, rowId, section.id, rowText, 166, 29).id,
                    5,
                    rowY + 5
                );
                section.setChild(
                    row * 3 + 1,
                    createTextWidget(
                        widgets,
                        valueId,
                        section.id,
                        rowText,
                        125,
                        bodyFont,
                        16773847
                    ).id,
                    38,
                    rowY + 11
                );
                Widget icon = createWidget(
                    widgets,
                    63970 + collectionIndex,
                    section.id,
                    5,
                    18,
                    18
                );
                // Row icon and selected index come from tables indexed by collection index.
                // shortcutIcons needs at least shortcutNames.length + 1 entries for
                // the extra row.
                icon.image = guideRecordIcons[collectionIndex];
                icon.selectedIndex = shortcutIcons[collectionIndex];
                section.setChild(row * 3 + 2, icon.id, 13, rowY + 10);
            }
            // Only the first section gets the goal panels and the edit button, in four extra slots
            // after its 12 row slots.
            if (sectionIndex == 1) {
                int collectionChildCount = section.childIdList.length;
                growRowArrays(collectionChildCount + 4, section);
                // Both goal panels, 61933 and 64908, are mounted at the same position (5, 92).
                section.setChild(
                    collectionChildCount,
                    buildGoalPanel(widgets, section, 61933, headingFont).id,
                    5,
                    92
                );
                section.setChild(
                    collectionChildCount + 1,
                    buildGoalPanel(widgets, section, 64908, headingFont).id,
                    5,
                    92
                );
                Widget editButton = createLabeledWidget(
                    widgets,
                    64907,
                    section.id,
                    "Switch pinned goal",
                    32,
                    14
                );
                // Label width is copied from the button so the two match whatever width
                // createLabeledWidget set.
                Widget editButtonLabel = createTextWidget(
                    widgets,
                    64918,
                    section.id,
                    "",
                    editButton.width,
                    headingFont,
                    16773847
                );
                editButtonLabel.selectable = true;
                // The edit button and its label start disabled together.
                setPairEnabled(widgets, editButton.id, editButtonLabel.id, false);
                section.setChild(collectionChildCount + 2, editButton.id, 135, 94);
                section.setChild(collectionChildCount + 3, editButtonLabel.id, 135, 96);
            }
            // Post-increment puts each section in the next of the four slots reserved after the
            // ten tab slots. Every section sits at (0, 61).
            guideInterface.setChild(guideTabStart++, section.id, 0, 61);
        }
        // The first guide tab, 59950, is selected once all tabs and sections exist.
        selectOption(widgets, 59950);
        // The fourth argument, 59040 or 59041, becomes the parent of the rows built below. The
        // arguments 26 and 29 match those rows' heights, the counts match the loops, and 59170 and
        // 59150 are the first row ids.
        buildSearchPanel(
            widgets,
            59000,
            59010,
            59040,
            59042,
            "Quests and tasks",
            "Open a guide for your next step.",
            26,
            questNames.length,
            59170,
            fonts
        );
        buildSearchPanel(
            widgets,
            59001,
            59011,
            59041,
            59043,
            "Character milestones",
            "See your progress toward each goal.",
            29,
            16,
            59150,
            fonts
        );
        // One row per quest, with ids 59170 + i, 59020 + i, 59180 + i and 59030 + i. The bases are
        // ten apart, so questNames must hold at most ten entries for the ids to stay distinct.
        for (int quest = 0; quest < questNames.length; quest++) {
            String questName = questNames[quest];
            Widget row = createWidget(widgets, 59170 + quest, 59040, 0, 451, 26);
            row.layoutX = 1;
            row.allocateChildren(3);
            // The last quest row's button says "View daily tasks"; the others say "Read " followed
            // by the quest name.
            row.setChild(
                0,
                createLabeledWidget(
                    widgets,
                    59020 + quest,
                    59170 + quest,
                    quest == questNames.length - 1 ? "View daily tasks" : StringUtil.concat("Read ", questName),
                    451,
                    24
                ).id,
                0,
                0
            );
            row.setChild(
                1,
                createTextWidget(
                    widgets,
                    59180 + quest,
                    59170 + quest,
                    questName,
                    285,
                    fonts[1],
                    16773847
                ).id,
                8,
                4
            );
            // Status text starts empty at x 286, just right of the 285-wide name.
            row.setChild(
                2,
                createTextWidget(
                    widgets,
                    59030 + quest,
                    59170 + quest,
                    "",
                    156,
                    fonts[1],
                    12897474
                ).id,
                286,
                4
            );
        }
        // Sixteen fixed milestone rows; their texts start empty and are filled in elsewhere.
        for (int milestoneRow = 0; milestoneRow < 16; milestoneRow++) {
            int rowButton = 59150 + milestoneRow;
            // Each row owns three consecutive text ids at 59100 + 3 × row. Row 5 gets 59115, 59116
            // and 59117, and row 15 ends at 59147, just below the row buttons at 59150.
            int base = milestoneRow * 3;
            int milestoneLabel = 59100 + base;
            Widget row = createWidget(widgets, rowButton, 59041, 0, 451, 29);
            row.layoutX = 1;
            row.allocateChildren(4);
            // Rows start hidden, so only rows given content later show.
            row.isHidden = true;
            int backgroundGroup = 59220 + milestoneRow;
            // Even and odd rows get different background colors, giving alternating bands.
            int background = milestoneRow % 2 == 0 ? 2701885 : 1778985;
            Widget background2 = createWidget(widgets, backgroundGroup, rowButton, 3, 451, 27);
            background2.color = background;
            row.setChild(0, background2.id, 0, 0);
            row.setChild(
                1,
                createTextWidget(
                    widgets,
                    milestoneLabel,
                    rowButton,
                    "",
                    317,
                    fonts[1],
                    16773847
                ).id,
                8,
                0
            );
            row.setChild(
                2,
                createTextWidget(
                    widgets,
                    59101 + base,
                    rowButton,
                    "",
                    432,
                    fonts[0],
                    12897474
                ).id,
                8,
                14
            );
            row.setChild(
                3,
                createTextWidget(
                    widgets,
                    59102 + base,
                    rowButton,
                    "",
                    116,
                    fonts[1],
                    16108935
                ).id,
                327,
                1
            );
        }
        // Children here start at slot 2 and run to 24; addLandmarkButtons continues from slot
        // 25.
        Widget questSelected = createEntryWidget(widgets, 59300, 59360, 59361, 28);
        Widget selectedLine = createWidget(widgets, 59364, 59300, 3, 309, 1);
        selectedLine.color = 2701885;
        questSelected.setChild(2, selectedLine.id, 151, 110);
        questSelected.setChild(3, createLabeledWidget(widgets, 60501, 59300, "View daily tasks", 62, 24).id, 9, 58);
        Widget questPanelMilestoneLabel = createTextWidget(
            widgets,
            59368,
            59300,
            "Daily tasks",
            62,
            fonts[0],
            16773847
        );
        questPanelMilestoneLabel.selectable = true;
        questSelected.setChild(4, questPanelMilestoneLabel.id, 9, 63);
        questSelected.setChild(5, createLabeledWidget(widgets, 59305, 59300, "Hand in a completed daily task", 63, 24).id, 74, 58);
        // The hand-in button's action kind is reset to 0 right after creation. The claim button
        // 59354 and the pin triggers below get the same treatment.
        widgets[59305].actionKind = 0;
        Widget questPanelMilestoneValue = createTextWidget(
            widgets,
            59306,
            59300,
            "Hand in",
            63,
            fonts[0],
            16773847
        );
        questPanelMilestoneValue.selectable = true;
        questSelected.setChild(6, questPanelMilestoneValue.id, 74, 63);
        questSelected.setChild(7, createLabeledWidget(widgets, 59005, 59300, "Open quest guides", 128, 24).id, 9, 85);
        Widget questPanelValue1 = createTextWidget(
            widgets,
            59367,
            59300,
            "Quest guides",
            128,
            fonts[1],
            16773847
        );
        questPanelValue1.selectable = true;
        questSelected.setChild(8, questPanelValue1.id, 9, 89);
        // A 16-row chapter grid. Each row's field id is read from the grid's child list, not
        // computed here.
        Widget chapterList = createGridRow(widgets, 59362, 59300, 128, 27, 16, 59370);
        for (int chapter = 0; chapter < 16; chapter++) {
            int chapterFieldId = chapterList.childIdList[chapter];
            // The last argument, 4, matches the four children added to each field below.
            Widget chapterField = createDisabledWidget(
                widgets,
                chapterFieldId,
                59362,
                128,
                27,
                4
            );
            // The label counts from 1: chapter 0 reads "View chapter 1".
            Widget chapterButton = createLabeledWidget(
                widgets,
                59310 + chapter,
                chapterFieldId,
                "View chapter " + (chapter + 1),
                128,
                25
            );
            chapterField.setChild(0, chapterButton.id, 0, 0);
            // A zero-width hidden label in slot 1; only the texts in slots 2 and 3 are visible.
            Widget chapterLabel = createTextWidget(
                widgets,
                59330 + chapter,
                chapterFieldId,
                "",
                0,
                fonts[0],
                16773847
            );
            chapterLabel.isHidden = true;
            chapterField.setChild(1, chapterLabel.id, 0, 0);
            // Bases 62840 and 62856 are 16 apart, exactly covering 16 chapters without overlap.
            Widget chapterValue2 = createTextWidget(
                widgets,
                62840 + chapter,
                chapterFieldId,
                "",
                116,
                fonts[0],
                16773847
            );
            chapterField.setChild(2, chapterValue2.id, 6, 0);
            Widget chapterValue2Value = createTextWidget(
                widgets,
                62856 + chapter,
                chapterFieldId,
                "",
                116,
                fonts[0],
                12897474
            );
            chapterField.setChild(3, chapterValue2Value.id, 6, 12);
        }
        questSelected.setChild(9, chapterList.id, 9, 116);
        questSelected.setChild(
            10,
            createTextWidget(
                widgets,
                59350,
                59300,
                "Adventure chapters",
                194,
                fonts[2],
                16773847
            ).id,
            151,
            56
        );
        questSelected.setChild(
            11,
            createTextWidget(
                widgets,
                59351,
                59300,
                "",
                309,
                fonts[1],
                16108935
            ).id,
            151,
            75
        );
        questSelected.setChild(
            12,
            createTextWidget(
                widgets,
                59353,
                59300,
                "",
                309,
                fonts[0],
                12897474
            ).id,
            151,
            94
        );
        // addChapterRows fills the reward rows first. Each field's child count is read afterwards
        // so the five extra children are appended after those rows.
        Widget rewardList = createGridRow(widgets, 59363, 59300, 309, 32, 16, 59450);
        addChapterRows(widgets, rewardList, 59400, 59470, 0, fonts);
        for (int reward = 0; reward < 16; reward++) {
            Widget rewardField = widgets[rewardList.childIdList[reward]];
            int rewardChildCount = rewardField.childIdList.length;
            growRowArrays(rewardChildCount + 5, rewardField);
            Widget rewardLabel = createTextWidget(
                widgets,
                61240 + reward,
                rewardField.id,
                "",
                0,
                fonts[0],
                16108935
            );
            rewardLabel.hasPixels = true;
            rewardLabel.selectable = true;
            rewardLabel.isHidden = true;
            // Placed six units in from the grid's right edge, using the width the grid was created
            // with.
            rewardField.setChild(rewardChildCount, rewardLabel.id, rewardList.width - 6, 16);
            // Pin trigger and pin label ids are 16 apart (61900 and 61916), one pair per reward
            // row. Both start hidden.
            Widget rewardPinTrigger = createLabeledWidget(
                widgets,
                61900 + reward,
                rewardField.id,
                "Pin objective",
                44,
                16
            );
            Widget rewardPinLabel = createTextWidget(
                widgets,
                61916 + reward,
                rewardField.id,
                "Pin",
                44,
                fonts[0],
                16773847
            );
            rewardPinLabel.selectable = true;
            rewardPinLabel.isHidden = true;
            rewardPinTrigger.isHidden = true;
            rewardPinTrigger.actionKind = 0;
            rewardField.setChild(rewardChildCount + 1, rewardPinTrigger.id, 0, 0);
            rewardField.setChild(rewardChildCount + 2, rewardPinLabel.id, 0, 2);
            // The timer and icon widgets also start hidden, at ids 62542 + row and 62559 + row.
            Widget rewardTimer = createScaledWidget(
                62542 + reward,
                rewardField.id,
                18,
                18,
                11,
                "Journal/ControlRewards_v2",
                widgets
            );
            rewardTimer.isHidden = true;
            rewardField.setChild(rewardChildCount + 3, rewardTimer.id, 0, 17);
            WidgetSprite rewardOrb = SlotGridUi.orbSprite;
            Widget rewardIcon = createWidget(
                widgets,
                62559 + reward,
                rewardField.id,
                5,
                36,
                36
            );
            rewardIcon.isHidden = true;
            rewardField.setChild(rewardChildCount + 4, rewardIcon.id, 5, 5);
        }
        questSelected.setChild(13, rewardList.id, 151, 115);
        // Eleven slots: border, fill, icon, title, claim button and text, a note, then two pairs
        // of next-chapter buttons.
        Widget rewardPanel = createWidget(widgets, 62822, 59300, 0, 309, 50);
        rewardPanel.allocateChildren(11);
        Widget rewardPanelBorder = createWidget(widgets, 62823, rewardPanel.id, 3, 309, 50);
        rewardPanelBorder.color = 3490890;
        rewardPanel.setChild(0, rewardPanelBorder.id, 0, 0);
        // The fill is 307 by 48 at (1, 1) inside the 309 by 50 border, leaving a one-unit frame.
        Widget rewardPanelFill = createWidget(widgets, 62824, rewardPanel.id, 3, 307, 48);
        rewardPanelFill.color = 1120797;
        rewardPanel.setChild(1, rewardPanelFill.id, 1, 1);
        rewardPanel.setChild(2, createScaledWidget(62830, rewardPanel.id, 22, 22, 18, "Journal/ControlRewards_v2", widgets).id, 7, 3);
        rewardPanel.setChild(3, createTextWidget(widgets, 59352, rewardPanel.id, "", 159, fonts[1], 16108935).id, 35, 7);
        rewardPanel.setChild(4, createLabeledWidget(widgets, 59354, rewardPanel.id, "Claim chapter reward", 96, 22).id, 206, 3);
        widgets[59354].actionKind = 0;
        Widget rewardPanelValue = createTextWidget(widgets, 59355, rewardPanel.id, "", 96, fonts[0], 16773847);
        rewardPanelValue.selectable = true;
        rewardPanel.setChild(5, rewardPanelValue.id, 206, 8);
        rewardPanel.setChild(6, createTextWidget(widgets, 62825, rewardPanel.id, "", 54, fonts[0], 12897474).id, 8, 31);
        // Two buttons at x 62 and 182 (62 + 120), using slots 7–8 and 9–10. Each label copies its
        // button's width.
        for (int nextChapter = 0; nextChapter < 2; nextChapter++) {
            Widget nextChapterButton = createLabeledWidget(
                widgets,
                62826 + nextChapter,
                rewardPanel.id,
                "View chapter",
                115,
                18
            );
            Widget nextChapterLabel = createTextWidget(
                widgets,
                62828 + nextChapter,
                rewardPanel.id,
                "",
                nextChapterButton.width,
                fonts[0],
                16773847
            );
            nextChapterLabel.selectable = true;
            int nextChapterX = 62 + nextChapter * 120;
            int nestedChildIndex = 7 + nextChapter * 2;
            rewardPanel.setChild(nestedChildIndex, nextChapterButton.id, nextChapterX, 28);
            rewardPanel.setChild(nestedChildIndex + 1, nextChapterLabel.id, nextChapterX, 31);
        }
        // Runs after every panel child exists, since it works on these widgets by id.
        clearPairSlots(widgets);
        questSelected.setChild(14, rewardPanel.id, 151, 246);
        Widget questGuideSearchButton = createLabeledWidget(widgets, 59365, 59300, "Search chapters", 74, 25);
        questGuideSearchButton.hoverText = "Search chapters";
        // Links the search button to the chapter grid 59362.
        questGuideSearchButton.linkedIds = new int[] {59362};
        questSelected.setChild(15, questGuideSearchButton.id, 9, 271);
        Widget questGuideSearchLabel = createTextWidget(widgets, 59366, 59300, "Search", 54, fonts[0], 16773847);
        questGuideSearchLabel.selectable = true;
        questSelected.setChild(16, questGuideSearchLabel.id, 29, 277);
        // Existing widget 5384 is mounted by id at slot 17, near the panel's top edge.
        questSelected.setChild(17, 5384, 463, 3);
        // The daily-task details panel starts hidden, with ten slots.
        Widget rewardDetailsPanel = createWidget(widgets, 62730, 59300, 0, 141, 122);
        rewardDetailsPanel.isHidden = true;
        rewardDetailsPanel.allocateChildren(10);
        rewardDetailsPanel.setChild(
            0,
            createTextWidget(widgets, 62732, 62730, "Daily tasks", 90, fonts[1], 16773847).id,
            1,
            0
        );
        Widget rewardCompleteText = createTextWidget(
            widgets,
            62733,
            62730,
            "",
            0,
            fonts[0],
            10276773
        );
        rewardCompleteText.hasPixels = true;
        rewardCompleteText.selectable = true;
        rewardDetailsPanel.setChild(1, rewardCompleteText.id, 126, 1);
        // A ten-row grid starting at row id 62740. It is mounted by id in slot 2, and its rows are
        // built in the loop below.
        createGridRow(widgets, 62731, 62730, 123, 27, 10, 62740);
        rewardDetailsPanel.setChild(2, 62731, 0, 16);
        Widget rewardDetailsEmptyText = createTextWidget(
            widgets,
            62734,
            62730,
            "No daily tasks assigned",
            128,
            fonts[0],
            16773847
        );
        rewardDetailsEmptyText.selectable = true;
        rewardDetailsPanel.setChild(3, rewardDetailsEmptyText.id, 0, 32);
        for (int row = 0; row < 10; row++) {
            // The last argument, 7, matches the seven children each task row receives.
            Widget row2 = createDisabledWidget(
                widgets,
                62740 + row,
                62731,
                123,
                27,
                7
            );
            row2.setChild(
                0,
                createLabeledWidget(
                    widgets,
                    62710 + row,
                    row2.id,
                    "View task",
                    123,
                    25
                ).id,
                0,
                0
            );
            row2.setChild(
                1,
                createTextWidget(
                    widgets,
                    62750 + row,
                    row2.id,
                    "",
                    97,
                    fonts[0],
                    16773847
                ).id,
                23,
                0
            );
            Widget value = createTextWidget(
                widgets,
                62760 + row,
                row2.id,
                "",
                0,
                fonts[0],
                12897474
            );
            value.hasPixels = true;
            value.selectable = true;
            row2.setChild(2, value.id, 118, 12);
            // The progress bar sits on the 40-wide track at the same position (23, 19) and starts
            // at width 0. Being added after the track, it is the later child.
            Widget track = createWidget(widgets, 62780 + row, row2.id, 3, 40, 3);
            track.color = 1120797;
            row2.setChild(3, track.id, 23, 19);
            Widget progress = createWidget(widgets, 62790 + row, row2.id, 3, 0, 3);
            progress.color = 16108935;
            row2.setChild(4, progress.id, 23, 19);
            row2.setChild(
                5,
                createWidget(widgets, 62770 + row, row2.id, 5, 20, 22).id,
                1,
                2
            );
            row2.setChild(
                6,
                createTextWidget(
                    widgets,
                    62800 + row,
                    row2.id,
                    "Ready",
                    40,
                    fonts[0],
                    10276773
                ).id,
                23,
                12
            );
        }
        Widget rewardDetailsProgressContainer = createWidget(
            widgets,
            62735,
            62730,
            3,
            128,
            23
        );
        rewardDetailsProgressContainer.color = 1120797;
        rewardDetailsPanel.setChild(4, rewardDetailsProgressContainer.id, 0, 72);
        rewardDetailsPanel.setChild(
            5,
            createTextWidget(
                widgets,
                62736,
                62730,
                "",
                100,
                fonts[0],
                16108935
            ).id,
            25,
            73
        );
        rewardDetailsPanel.setChild(
            6,
            createTextWidget(
                widgets,
                62737,
                62730,
                "",
                100,
                fonts[0],
                16108935
            ).id,
            25,
            83
        );
        Widget rewardDetailsHandInButton = createLabeledWidget(
            widgets,
            62702,
            62730,
            "Hand in selected task",
            128,
            25
        );
        rewardDetailsPanel.setChild(7, rewardDetailsHandInButton.id, 0, 97);
        Widget rewardDetailsHandInText = createTextWidget(
            widgets,
            62738,
            62730,
            "Hand in",
            128,
            fonts[0],
            16773847
        );
        rewardDetailsHandInText.selectable = true;
        rewardDetailsPanel.setChild(8, rewardDetailsHandInText.id, 0, 103);
        rewardDetailsPanel.setChild(
            9,
            createScaledWidget(
                65461,
                62730,
                18,
                18,
                16,
                "Journal/ControlRewards_v2",
                widgets
            ).id,
            4,
            75
        );
        // The hand-in button and its text start in the unchecked color state.
        setCheckedColors(rewardDetailsHandInButton, rewardDetailsHandInText, false);
        questSelected.setChild(18, rewardDetailsPanel.id, 9, 174);
        questSelected.setChild(
            19,
            createScaledWidget(62968, 59300, 18, 18, 14, "Journal/ControlSearch_v2", widgets).id,
            15,
            277
        );
        questSelected.setChild(20, createLabeledWidget(widgets, 62969, 59300, "", 51, 25).id, 86, 271);
        Widget questSelectedLabel1 = createTextWidget(widgets, 62970, 59300, "", 51, fonts[0], 16773847);
        questSelectedLabel1.selectable = true;
        questSelected.setChild(21, questSelectedLabel1.id, 86, 277);
        questSelected.setChild(22, createLabeledWidget(widgets, 62979, 59300, "", 110, 21).id, 350, 53);
        Widget questSelectedText = createTextWidget(widgets, 62980, 59300, "", 110, fonts[0], 16773847);
        questSelectedText.selectable = true;
        questSelected.setChild(23, questSelectedText.id, 350, 56);
        Widget questSelectedTextWidget = createTextWidget(widgets, 59357, 59300, "", 309, fonts[1], 16773847);
        questSelectedTextWidget.selectable = true;
        questSelectedTextWidget.isHidden = true;
        questSelected.setChild(24, questSelectedTextWidget.id, 151, 147);
        // Fills slots from 25 upward on the selected-quest panel.
        addLandmarkButtons(widgets, fonts, questSelected, 25, 62986, 62987, 62988, 363, 74);
        // The initial sort order and filter label are applied once the list widgets exist.
        setSortOrder(widgets, 1);
        setFilterLabel(widgets, 0);
        createTextWidget(widgets, 59356, 59300, "", 0, fonts[0], 16773847);
        // These builders run after the quest panels, and the journal layout pass below depends on
        // what they create.
        QuestGuideLayout.buildGuideScreen(widgets, fonts);
        MonsterDropsPage.buildLayout(widgets, fonts);
        JournalHelper.buildEntryPanels(widgets, fonts);
        JournalHelper.buildToggleRows(widgets, fonts);
        buildAchievementTab(widgets, fonts);
        Font petsFont = fonts[1];
        // The show-all button is parented to 37000, one of the category pages visited by the
        // closing loop.
        Widget showAllButton = createLabeledWidget(widgets, 59994, 37000, "Show all pets", 73, 24);
        showAllButton.conditionTypes = new int[] {1};
        showAllButton.conditionValues = new int[] {4};
        showAllButton.scripts = new int[][] {new int[] {5, 2062, 0}};
        showAllButton.activeColor = 4347473;
        showAllButton.layoutIndex = 5268570;
        Widget petsLabel = createTextWidget(widgets, 59995, 37000, "Pets", 53, petsFont, 16773847);
        petsLabel.selectable = true;
        // The sprite widget 60057 is also placed under page 37000.
        createSpriteWidget(widgets, 60057, 37000, 6);
        buildJournalLayout(widgets, fonts);
        DyeInterface.buildInterface(widgets, fonts);
        PetCoatsPage.buildPage(widgets, fonts);
        JournalHelper.buildMainRows(widgets, fonts);
        JournalHelper.buildSideRows(widgets, true, fonts);
        JournalHelper.buildSideRows(widgets, false, fonts);
        JournalHelper.buildFilterRows(widgets, fonts);
        JournalHelper.buildSortRows(widgets, fonts);
        JournalHelper.buildLinkRows(widgets, fonts);
        JournalHelper.buildHeaderRows(widgets, fonts);
        JournalHelper.buildFooterRows(widgets, fonts);
        SkillUnlockPage.buildPage(widgets, fonts);
        JournalHelper.buildCountRows(widgets, fonts);
        JournalHelper.buildIconRows(widgets, fonts);
        JournalHelper.buildExtraRows(widgets, fonts);

        // Lay out tracked category pages; toggle the section of the others.
        for (int trackedButtonId : pageWidgetIds) {
            // Tracked pages are laid out; the rest only have their tab section toggled. This runs
            // last, so every page built above exists before it is laid out or toggled.
            if (isTrackedButton(trackedButtonId)) {
                buildRowLayout(widgets[trackedButtonId], true);
                layoutWidgets(trackedButtonId, false, widgets);
            } else {
                toggleTabSection(trackedButtonId, true, widgets);
            }
        }
    }

    /*
     * Static helpers over a widget array addressed by fixed indices: they fetch an item or a caption,
     * store a mark on a container and then refresh the chapter buttons, and fit text into a pixel
     * width. Each accessor checks the array through a length test, isLoaded or getRootWidget before
     * indexing it.
     */
    /** The widget at index 63010, or null if the array is missing or too short. */
    public static Widget getMainItem(Widget[] widgets) {
        return (widgets != null && widgets.length > 63010) ? widgets[63010] : null;
    }

    /**
     * Sets or clears the mark stored on container 37000: when set is true the mark is stored,
     * otherwise it is reset to 0 only if it currently equals mark. Does nothing if the widgets
     * are not loaded; afterwards the chapter buttons are refreshed.
     */
    public static void updateItemMark(int mark, boolean set, Widget[] widgets) {
        if (!isLoaded(widgets)) {
            return;
        }
        Widget container = widgets[37000];
        if (set) {
            container.dirtyFlag = mark;
        } else if (container.dirtyFlag == mark) {
            // Clearing only when the stored value equals mark leaves a mark set by another caller
            // in place.
            container.dirtyFlag = 0;
        }
        // Runs on every loaded call, even when neither branch changed the stored value.
        updateChapterButtons(widgets);
    }

    /**
     * Splits text at the last space whose head fits width pixels, inserting a literal two-character
     * backslash-n break sequence, and passes the remainder to truncateToWidth. If no such space
     * exists the whole text goes to truncateToWidth. Returns text unchanged when it already fits
     * or no font is given.
     */
    public static String wrapText(int width, Font font, String text) {
        if (font == null || font.textWidth(text) <= width) {
            return text;
        }
        // Spaces are tried from right to left, so the longest fitting head wins; for "aa bb cc"
        // where only "aa bb" fits, the split falls at index 5 and the tail is "cc".
        int start = text.lastIndexOf(' ');
        do {
            // A result of -1 means no space is left, and 0 would give an empty head, so both fall
            // back to truncation.
            if (start <= 0) {
                return truncateToWidth(width, font, text);
            }
            String head = text.substring(0, start);
            if (font.textWidth(head) <= width) {
                String tail = text.substring(start + 1);
                return StringUtil.newBuilder(head, "\\n").append(truncateToWidth(width, font, tail)).toString();
            }
            // Stepping back one place keeps lastIndexOf from finding the same space again.
            --start;
            start = text.lastIndexOf(' ', start);
        } while (true);
    }

    /** The caption of widget 60030, or "" when the root widget is not available. */
    public static String getItemLabel(Widget[] widgets) {
        Widget panel = getRootWidget(widgets);
        return panel == null ? "" : widgets[60030].caption;
    }

    /*
     * Builds the journal interface in one pass over a shared widget array, writing widgets by id. It
     * first restyles widgets that already exist, then creates the collection overview, source and
     * navigation controls, item detail, watchlist, reward rolls and guardian panels and a filter tab
     * row, all under parent 37000. Each container is sized with slotB, and each child is then put into
     * a numbered slot with an x/y offset, so slot numbers must fit that size. State helpers run only
     * after the widgets they touch exist, and the static arrays are parallel tables indexed by
     * category position.
     */
    // Builds the journal's collection, detail, watchlist, reward roll and guardian widgets.
    public static void buildJournalLayout(Widget[] widgets, Font[] fonts) {
        // Entry point that builds the whole journal. It writes into fixed slots of widgets, so the
        // array must be large enough for ids up to 65486 and already hold widgets 37003-37005,
        // 37012-37022 and 60041. The first four calls restyle existing widgets instead of creating
        // them.
        JournalHelper.applyTextStyle(widgets[37012], fonts[1], 12897474, false, true);
        JournalHelper.applyTextStyle(widgets[37003], fonts[2], 16773847, false, false);
        JournalHelper.applyTextStyle(widgets[37004], fonts[0], 12897474, false, false);
        JournalHelper.applyTextStyle(widgets[37005], fonts[0], 12897474, false, true);
        // Hidden text widget under the journal root, with an empty string and width 0.
        Widget title = createTextWidget(widgets, 62996, 37000, "", 0, fonts[0], 12897474);
        title.modelVisible = true;
        title.selectable = true;
        title.isHidden = true;
        Widget titleIcon = createScaledWidget(62998, 37000, 64, 64, 12, "Journal/TabActivity_v2", widgets);
        titleIcon.isHidden = true;
        widgets[37013].color = 2701885;
        widgets[37014].color = 2701885;

        // Chapter selector cards
        int[] cardYPositions = new int[] { 25, 51, 61, 66 };
        // Four selector cards at odd ids 37015, 37017, 37019 and 37021 are moved to the y values
        // in cardYPositions. The even id after each card (37016 to 37022) gets the body text
        // style.
        for (int i = 0; i < 4; i++) {
            int cardId = 37015 + i * 2;
            Widget card = widgets[cardId];
            JournalWidgets.applyLayout(cardYPositions[i], 24, card);
            JournalHelper.applyTextStyle(widgets[37016 + i * 2], fonts[0], 16773847, false, false);
        }

        // --- Kills panel (category list) ---
        Widget killsPanel = createWidget(widgets, 60011, 37000, 0, 304, 204);
        // Slot count is six per category plus six: 42 for six categories. Slots 0-2 take the
        // background, header and separator. Each row then fills slotBase+3 to slotBase+8, so rows
        // end at slot 38, leaving exactly three slots for the widgets placed after the loop.
        killsPanel.allocateChildren(collectionCategoryNames.length * 6 + 6);

        // The background takes the panel's height, so it must be created after the panel is sized.
        Widget killsBg = createWidget(widgets, 60330, killsPanel.id, 3, 304, killsPanel.height);
        killsBg.color = 1120797;
        killsPanel.setChild(0, killsBg.id, 0, 0);

        Widget killsHeader = createTextWidget(widgets, 60331, killsPanel.id, "Collection overview", 286, fonts[2], 16773847);
        killsPanel.setChild(1, killsHeader.id, 9, 4);

        Widget headerSeparator = createWidget(widgets, 60332, killsPanel.id, 3, 286, 1);
        headerSeparator.color = 2701885;
        killsPanel.setChild(2, headerSeparator.id, 9, 25);

        int i;
        for (i = 0; i < collectionCategoryNames.length; i++) {
            // Rows are 28 pixels apart starting at y 31 (31, 59, ... 171), and each row is 25
            // high. That leaves a 3-pixel gap and keeps the last row, ending at 196, inside the
            // 204-high panel.
            int baseY = 31 + i * 28;
            int slotBase = i * 6;
            boolean isLast = (i == collectionCategoryNames.length - 1);

            // Row background
            Widget categoryButton;
            // Overall gets a plain coloured strip instead of a labelled "Show ..." button, so it
            // offers no click action. Other rows get a button labelled with their category.
            if (isLast) {
                categoryButton = createWidget(widgets, 60333 + i * 3, killsPanel.id, 3, 286, 25);
                categoryButton.color = 4347473;
            } else {
                categoryButton = createLabeledWidget(widgets, 60333 + i * 3, killsPanel.id, "Show " + collectionCategoryNames[i], 286, 25);
            }
            // Odd non-last rows (1 and 3) get a darker fill to stripe the list; even rows keep the
            // button's default colour.
            if (!isLast && i % 2 != 0) {
                categoryButton.color = 1778985;
            }
            killsPanel.setChild(slotBase + 3, categoryButton.id, 9, baseY);

            // Icon
            Widget icon = createSpriteWidget(widgets, 60334 + i * 3, killsPanel.id, collectionCategoryOrder[i]);
            // Icons are forced to 21x21 so they fit in the 25-high row with a 2-pixel top offset.
            icon.height = 21;
            icon.width = 21;
            icon.selectedIndex = collectionCategoryIcons[i];
            killsPanel.setChild(slotBase + 4, icon.id, 13, baseY + 2);

            // Category name
            Widget nameText = createTextWidget(widgets, 60335 + i * 3, killsPanel.id, collectionCategoryNames[i], 150, fonts[1], isLast ? 16108935 : 16773847);
            // The name sits at x 41, right of the 21-wide icon that starts at x 13. The summary
            // row's name uses the highlight colour.
            killsPanel.setChild(slotBase + 5, nameText.id, 41, baseY + 1);

            // Kill count text
            Widget countText = createTextWidget(widgets, 60005 + i, killsPanel.id, "--", 0, fonts[0], isLast ? 16108935 : 12897474);
            // Count widgets use a separate id range, 60005 + i (60005-60010), just below the
            // panel's own id 60011. Other code that updates counts has to use these ids.
            countText.modelVisible = true;
            countText.selectable = true;
            // Offset x 288 is at the right edge of the 286-wide row, which fits this width-0 text
            // that has modelVisible set.
            killsPanel.setChild(slotBase + 6, countText.id, 288, baseY + 8);

            // Progress bar background
            Widget progressBg = createWidget(widgets, 65435 + i * 2, killsPanel.id, 3, 150, 3);
            // Track and fill share the same offset and ids in pairs (65435 + 2i, 65436 + 2i). The
            // fill is stacked over the track.
            progressBg.color = 1120797;
            killsPanel.setChild(slotBase + 7, progressBg.id, 41, baseY + 19);

            // Progress bar fill
            Widget progressFill = createWidget(widgets, 65436 + i * 2, killsPanel.id, 3, 0, 3);
            // The fill starts at width 0 and only gains width through updateProgressBar.
            progressFill.color = 16108935;
            killsPanel.setChild(slotBase + 8, progressFill.id, 41, baseY + 19);

            // Runs only after this row's track and fill exist, because it reads them by index i.
            updateProgressBar(widgets, i);
        }

        // The last three slots hold widgets built elsewhere, placed at the panel's right edge
        int[] specialistWidgetIds = DyeInterface.DYE_IDS;
        // Reads the slot count set by slotB above (42), so the three widgets land in slots 39, 40
        // and 41. Their x offsets are measured from the 304-wide panel's right edge: 226, 231 and
        // 245.
        int lastSlot = killsPanel.childIdList.length;
        killsPanel.setChild(lastSlot - 3, 60942, killsPanel.width - 78, 3);
        killsPanel.setChild(lastSlot - 2, 60958, killsPanel.width - 73, 3);
        killsPanel.setChild(lastSlot - 1, 60957, killsPanel.width - 59, 6);

        // Search field
        Widget searchLabel = createLabeledWidget(widgets, 60001, 37000, "Search collections", 75, 24);
        Widget searchText = createTextWidget(widgets, 60012, 37000, "Search", 54, fonts[0], 16773847);
        searchText.selectable = true;

        Widget searchIcon = createSpriteWidget(widgets, 60013, 37000, 7);

        // Action buttons in parent panel
        Widget actionButton1 = createTextWidget(widgets, 60018, 37000, "", 47, fonts[0], 12897474);

        // Other rewards sub-panel
        Widget otherRewards = createTextWidget(widgets, 60002, 37000, "", 0, fonts[0], 12897474);
        // These three text widgets start hidden with empty text.
        otherRewards.isHidden = true;

        Widget otherRewards2 = createTextWidget(widgets, 60003, 37000, "", 0, fonts[0], 12897474);
        otherRewards2.isHidden = true;

        Widget otherRewards3 = createTextWidget(widgets, 60033, 37000, "", 0, fonts[0], 12897474);
        otherRewards3.isHidden = true;

        Widget showOtherRewards = createLabeledWidget(widgets, 60004, 37000, "Show other rewards", 43, 24);
        // The "Show other rewards" button gets a sprite, background and layoutIndex, then starts
        // hidden like the rest of this group.
        JournalWidgets.applySprite(2062, 5, showOtherRewards);
        showOtherRewards.activeColor = 4347473;
        showOtherRewards.layoutIndex = 5268570;
        showOtherRewards.isHidden = true;

        Widget otherText = createTextWidget(widgets, 60017, 37000, "Other", 43, fonts[0], 16773847);
        otherText.selectable = true;
        otherText.isHidden = true;

        // Called only after the search, action and other-rewards widgets above exist.
        setHighlight(widgets, false);

        // --- Sources panel ---
        Widget sourcesLabel = createTextWidget(widgets, 60019, 37000, "Sources", 88, fonts[1], 16773847);

        Widget sortButton = createLabeledWidget(widgets, 62667, 37000, "Sort sources", 88, 21);
        Widget sortOrder = createTextWidget(widgets, 62967, 37000, "", 88, fonts[0], 16773847);
        sortOrder.selectable = true;
        // Given -1 once the sort button and its text widget exist.
        setSortOption(widgets, -1);

        // Collection pagination
        Widget prevSource = createLabeledWidget(widgets, 60015, 37000, "Previous collection page", 23, 21);
        // Each pager is a labelled hit area with a separate "<" or ">" text widget of the same
        // 23-pixel width laid over it.
        Widget nextSource = createLabeledWidget(widgets, 60016, 37000, "Next collection page", 23, 21);
        Widget prevSourceText = createTextWidget(widgets, 60022, 37000, "<", 23, fonts[1], 16773847);
        prevSourceText.selectable = true;
        Widget nextSourceText = createTextWidget(widgets, 60023, 37000, ">", 23, fonts[1], 16773847);
        nextSourceText.selectable = true;

        // Map navigation
        Widget mapNav = createLabeledWidget(widgets, 62643, 37000, "Show encounter approach on map", 85, 17);
        // The map button is 85 wide, and its text takes 63 of that. A scaled world map icon is
        // added as a third widget.
        Widget mapNavText = createTextWidget(widgets, 62965, 37000, "Show on map", 63, fonts[0], 16773847);
        mapNavText.selectable = true;
        Widget mapNavIcon = createScaledWidget(62966, 37000, 33, 33, 13, "Orbs/worldmap", widgets);

        Widget killsBack = createLabeledWidget(widgets, 62613, 37000, "Back to Kills", 99, 18);
        Widget killsBackText = createTextWidget(widgets, 62615, 37000, "< Back to Kills", 99, fonts[0], 16773847);
        killsBackText.selectable = true;

        Widget encounterBack = createLabeledWidget(widgets, 62664, 37000, "Back to Activity", 99, 18);
        Widget encounterBackText = createTextWidget(widgets, 62665, 37000, "< Back to Activity", 99, fonts[0], 16773847);
        encounterBackText.selectable = true;

        // "Resume hunt" button
        Widget resumeButton = createLabeledWidget(widgets, 62973, 37000, "Resume hunt", 99, 18);
        // The resume button's text is narrower (65) than its 99-wide button and is not marked
        // selectable, unlike the other back buttons. The icon widget uses type 5 at 14x14.
        Widget resumeText = createTextWidget(widgets, 62976, 37000, "Resume hunt", 65, fonts[0], 16773847);
        Widget resumeIcon = createWidget(widgets, 62977, 37000, 5, 14, 14);

        // "Back to log" button
        Widget backToEncounter = createLabeledWidget(widgets, 62974, 37000, "Back to log", 99, 18);
        Widget backToEncounterText = createTextWidget(widgets, 62978, 37000, "Back to log", 99, fonts[0], 16773847);
        backToEncounterText.selectable = true;

        // "Back to item" button
        Widget backToItem = createLabeledWidget(widgets, 62686, 37000, "Back to item", 99, 18);
        Widget backToItemText = createTextWidget(widgets, 62687, 37000, "< Back to item", 99, fonts[0], 16773847);
        backToItemText.selectable = true;

        // "Back to drops" button
        Widget backToDrops = createLabeledWidget(widgets, 63533, 37000, "Back to Drops", 99, 18);
        Widget backToDropsText = createTextWidget(widgets, 63534, 37000, "< Back to Drops", 99, fonts[0], 16773847);
        backToDropsText.selectable = true;

        // "Back to adventure" button
        Widget backToAdventure = createLabeledWidget(widgets, 64895, 37000, "Back to Adventure", 99, 18);
        Widget backToAdventureText = createTextWidget(widgets, 64896, 37000, "Back to Adventure", 99, fonts[0], 16773847);
        backToAdventureText.selectable = true;

        // "Back to guardian" button
        Widget backToGuardian = createLabeledWidget(widgets, 62578, 37000, "Back to guardian", 99, 18);
        Widget backToGuardianText = createTextWidget(widgets, 62581, 37000, "Back to guardian", 99, fonts[0], 16773847);
        backToGuardianText.selectable = true;

        // Chapter buttons
        updateChapterButtons(widgets);

        // Default button visibility
        setPanelVisible2(widgets, false);
        // Run after setPanelVisible2(false), with the ids of the collection page buttons created
        // above, so both pagers exist when they are toggled.
        WidgetFactory.setToggleState(60015, true, widgets);
        WidgetFactory.setToggleState(60016, true, widgets);

        // --- Item detail panel ---
        Widget chestPanel = createWidget(widgets, 61270, 37000, 0, 304, 204);
        // The item detail panel starts hidden. Its 18 slots are 0-14 filled here, 15-16 filled
        // later by the Watch controls, and 17 by the hidden separator.
        chestPanel.isHidden = true;
        chestPanel.allocateChildren(18);
        // Same pattern as the overview panel: a full-size background in slot 0, drawn first.
        Widget chestBg = createWidget(widgets, 61271, chestPanel.id, 3, 304, chestPanel.height);
        chestBg.color = 1120797;
        chestPanel.setChild(0, chestBg.id, 0, 0);

        Widget chestIconFrame = createWidget(widgets, 61282, chestPanel.id, 3, 54, 54);
        chestIconFrame.color = 1778985;
        chestPanel.setChild(1, chestIconFrame.id, 9, 10);

        Widget chestTitle = createTextWidget(widgets, 61272, chestPanel.id, "", 220, fonts[2], 16773847);
        // Title, subtitle and description start at x 73, right of the 54-wide icon frame at x 9.
        // Their y values 12, 34 and 47 step down in font size.
        chestPanel.setChild(2, chestTitle.id, 73, 12);

        Widget chestSubtitle = createTextWidget(widgets, 61275, chestPanel.id, "", 220, fonts[1], 16108935);
        chestPanel.setChild(3, chestSubtitle.id, 73, 34);

        Widget chestDesc = createTextWidget(widgets, 61273, chestPanel.id, "", 220, fonts[0], 12897474);
        chestPanel.setChild(4, chestDesc.id, 73, 47);

        Widget chestDivider = createWidget(widgets, 61283, chestPanel.id, 3, 280, 1);
        chestDivider.color = 2701885;
        chestPanel.setChild(5, chestDivider.id, 12, 72);

        Widget chestSectionLabel = createTextWidget(widgets, 61284, chestPanel.id, "Where to get this", 188, fonts[1], 16773847);
        chestPanel.setChild(6, chestSectionLabel.id, 12, 77);

        // Source list container
        Widget rewardContainer = createWidget(widgets, 61285, chestPanel.id, 0, 266, 0);
        // Container height starts at 0. Slot 0 holds the count text, and slots 1-20 hold the
        // twenty source rows.
        rewardContainer.layoutX = 1;
        rewardContainer.allocateChildren(21);

        // Width 263 is the container's 266 minus 3.
        Widget rewardCount = createTextWidget(widgets, 61274, rewardContainer.id, "", rewardContainer.width - 3, fonts[1], 12897474);
        rewardContainer.setChild(0, rewardCount.id, 0, 0);
        chestPanel.setChild(7, rewardContainer.id, 12, 92);

        // Source rows (20 slots)
        for (i = 0; i < 20; i++) {
            // Each row is 265 wide (container width minus 1) and 36 high. Rows are stacked every
            // 36 pixels, so row i sits at y 36i and the list reaches 720 pixels; only part of it
            // can show at once inside the panel.
            int slotId = 65300 + i;
            Widget slot = createDisabledWidget(widgets, slotId, rewardContainer.id, rewardContainer.width - 1, 36, 4);

            // The four child ids of row i are 65320 + 4i to 65323 + 4i, so row 0 uses 65320-65323
            // and row 19 ends at 65399.
            Widget slotName = createTextWidget(widgets, 65320 + i * 4, slot.id, "", slot.width - 64, fonts[1], 16773847);
            slot.setChild(0, slotName.id, 46, 3);

            Widget slotDesc = createTextWidget(widgets, 65321 + i * 4, slot.id, "", slot.width - 50, fonts[0], 12897474);
            slot.setChild(1, slotDesc.id, 46, 19);

            Widget slotArrow = createTextWidget(widgets, 65322 + i * 4, slot.id, ">", 12, fonts[1], 16108935);
            // The arrow is placed 16 pixels from the row's right edge, at x 249.
            slot.setChild(2, slotArrow.id, slot.width - 16, 5);

            // Added last, this type-5 layer covers the whole row minus 2 pixels in height. It
            // carries the "View drops" name.
            Widget slotBg = createWidget(widgets, 65323 + i * 4, slot.id, 5, slot.width, slot.height - 2);
            slotBg.actionText = "View drops";
            slot.setChild(3, slotBg.id, 0, 0);

            rewardContainer.setChild(i + 1, slot.id, 0, i * 36);
        }

        // Navigation buttons bar
        Widget navBar = createWidget(widgets, 61290, chestPanel.id, 0, 280, 25);
        // Eight slots hold four buttons, and each addTextRow call fills a pair starting at an even
        // slot. Widths 84, 60, 48 and 70 at x 0, 90, 156 and 210 leave 6-pixel gaps, and the last
        // button ends at 280, the bar's width.
        navBar.allocateChildren(8);
        // Add 4 nav buttons
        addTextRow(widgets, navBar, 0, 61278, 61286, "Back to items", 0, 84, fonts[0]);
        addTextRow(widgets, navBar, 2, 61280, 61287, "Previous", 90, 60, fonts[0]);
        addTextRow(widgets, navBar, 4, 61281, 61288, "Next", 156, 48, fonts[0]);
        addTextRow(widgets, navBar, 6, 61277, 61289, "Pin hunt", 210, 70, fonts[0]);

        // The bar sits 34 pixels above the panel's bottom, at y 170, below the source rows'
        // visible area.
        chestPanel.setChild(8, navBar.id, 12, chestPanel.height - 34);

        // Source pagination row
        Widget prevSource2 = createLabeledWidget(widgets, 61294, chestPanel.id, "Previous source page", 20, 16);
        // Each pager button and its glyph share one offset (x 204 and x 276, y 74), with the page
        // text between them at x 225.
        chestPanel.setChild(9, prevSource2.id, 204, 74);
        Widget prevSource2Text = createTextWidget(widgets, 61296, chestPanel.id, "<", 20, fonts[1], 16773847);
        prevSource2Text.selectable = true;
        chestPanel.setChild(10, prevSource2Text.id, 204, 74);

        Widget sourcePageInfo = createTextWidget(widgets, 61298, chestPanel.id, "", 50, fonts[0], 16773847);
        sourcePageInfo.selectable = true;
        chestPanel.setChild(11, sourcePageInfo.id, 225, 77);

        Widget nextSource2 = createLabeledWidget(widgets, 61295, chestPanel.id, "Next source page", 20, 16);
        chestPanel.setChild(12, nextSource2.id, 276, 74);
        Widget nextSource2Text = createTextWidget(widgets, 61297, chestPanel.id, ">", 20, fonts[1], 16773847);
        nextSource2Text.selectable = true;
        chestPanel.setChild(13, nextSource2Text.id, 276, 74);

        Widget sourceCount = createTextWidget(widgets, 62994, chestPanel.id, "", 0, fonts[0], 12897474);
        sourceCount.modelVisible = true;
        sourceCount.selectable = true;
        sourceCount.isHidden = true;
        chestPanel.setChild(14, sourceCount.id, 197, 78);

        Widget sourceSeparator = createWidget(widgets, 62598, chestPanel.id, 5, 14, 14);
        sourceSeparator.isHidden = true;
        // Slot 17 is used here; slots 15 and 16 stay empty until the Watch controls are added
        // further down.
        chestPanel.setChild(17, sourceSeparator.id, 73, 47);

        // Set default progress
        setProgressCounter(widgets, 1, 1);

        // --- Watchlist panel (hidden by default) ---
        Widget watchlistPanel = createWidget(widgets, 64354, 37000, 0, 467, 217);
        // 40 slots: slots 0-4 hold the background, title, close button and text, and the empty
        // message. Five rows of seven slots start at slot 5, so row i uses 5+7i to 11+7i and the
        // last row ends at slot 39.
        watchlistPanel.isHidden = true;
        watchlistPanel.allocateChildren(40);

        // Watchlist children name their parent by the literal id 64354, which must match the
        // panel's id above.
        Widget watchlistBg = createWidget(widgets, 64355, 64354, 3, watchlistPanel.width, watchlistPanel.height);
        watchlistBg.color = 1120797;
        watchlistPanel.setChild(0, watchlistBg.id, 0, 0);

        Widget watchlistTitle = createTextWidget(widgets, 64356, 64354, "Watchlist", 268, fonts[2], 16773847);
        watchlistPanel.setChild(1, watchlistTitle.id, 12, 6);

        Widget watchlistClose = createLabeledWidget(widgets, 64357, 64354, "Close watchlist", 69, 21);
        watchlistPanel.setChild(2, watchlistClose.id, 389, 5);
        Widget watchlistCloseText = createTextWidget(widgets, 64358, 64354, "Close", 69, fonts[0], 16773847);
        watchlistCloseText.selectable = true;
        watchlistPanel.setChild(3, watchlistCloseText.id, 389, 9);

        // The empty-state message is created with the main text colour, then overridden by the
        // color assignment below.
        Widget watchlistEmpty = createTextWidget(widgets, 64359, 64354, "No watched rewards yet\\nOpen a Collection item and choose Watch.", watchlistPanel.width, fonts[1], 16773847);
        watchlistEmpty.selectable = true;
        watchlistEmpty.color = 12897474;
        watchlistPanel.setChild(4, watchlistEmpty.id, 0, 81);

        for (int row = 0; row < 5; row++) {
            int rowSlot = 5 + row * 7;
            // Rows are 35 apart from y 31 (31, 66, 101, 136, 171), so the last 30-high row ends at
            // 201 in the 217-high panel.
            int rowY = 31 + row * 35;

            // Child ids follow the same stride of seven as the slots, so row i uses 64365 + 7i to
            // 64371 + 7i.
            Widget watchRowButton = createWidget(widgets, 64365 + row * 7, 64354, 5, 34, 30);
            watchlistPanel.setChild(rowSlot, watchRowButton.id, 10, rowY);

            Widget watchRowTitle = createTextWidget(widgets, 64366 + row * 7, 64354, "", 258, fonts[1], 16773847);
            watchlistPanel.setChild(rowSlot + 1, watchRowTitle.id, 53, rowY - 1);

            Widget watchRowSubtitle = createTextWidget(widgets, 64367 + row * 7, 64354, "", 258, fonts[0], 12897474);
            watchlistPanel.setChild(rowSlot + 2, watchRowSubtitle.id, 53, rowY + 15);

            Widget openWatchButton = createLabeledWidget(widgets, 64368 + row * 7, 64354, "Open", 57, 23);
            // The button text sits 5 pixels lower than its 23-high button, at rowY + 9, to center
            // it vertically.
            watchlistPanel.setChild(rowSlot + 3, openWatchButton.id, 311, rowY + 4);
            Widget openWatchText = createTextWidget(widgets, 64369 + row * 7, 64354, "Open", 57, fonts[0], 16773847);
            openWatchText.selectable = true;
            watchlistPanel.setChild(rowSlot + 4, openWatchText.id, 311, rowY + 9);

            Widget removeWatchButton = createLabeledWidget(widgets, 64370 + row * 7, 64354, "Remove", 68, 23);
            watchlistPanel.setChild(rowSlot + 5, removeWatchButton.id, 374, rowY + 4);
            Widget removeWatchText = createTextWidget(widgets, 64371 + row * 7, 64354, "Remove", 68, fonts[0], 16773847);
            removeWatchText.selectable = true;
            watchlistPanel.setChild(rowSlot + 6, removeWatchText.id, 374, rowY + 9);
        }

        // Watchlist toggle button in main journal
        Widget watchlistLabel = createLabeledWidget(widgets, 64360, 37000, "Open watchlist", 137, 21);
        // The watchlist entry controls start hidden.
        watchlistLabel.isHidden = true;
        Widget watchlistToggle = createTextWidget(widgets, 64361, 37000, "Watchlist", 94, fonts[0], 16773847);
        watchlistToggle.isHidden = true;
        Widget watchlistToggleIcon = createScaledWidget(64362, 37000, 64, 64, 13, "Journal/TabCollection_v2", widgets);
        watchlistToggleIcon.isHidden = true;

        // Watch button on the item detail panel (slots 15 and 16)
        Widget watchButton = widgets[61270];
        Widget watchActionLabel = createLabeledWidget(widgets, 64363, watchButton.id, "Watch reward", 57, 16);
        watchButton.setChild(15, watchActionLabel.id, 236, 30);
        Widget watchActionText = createTextWidget(widgets, 64364, watchButton.id, "Watch", 57, fonts[0], 16773847);
        watchActionText.selectable = true;
        watchButton.setChild(16, watchActionText.id, 236, 31);

        // Run once after every watchlist row and the Watch controls exist.
        JournalWidgets.refreshWatchlist(widgets, false, false, "");
        JournalWidgets.applyCommands(widgets, new ScriptCommand[0]);

        // --- Reward rolls panel ---
        Widget rewardRollsLabel = createLabeledWidget(widgets, 65471, 37000, "View clue reward rolls", 97, 17);
        // The entry controls for reward rolls start hidden, as does their panel below.
        rewardRollsLabel.isHidden = true;
        Widget rewardRollsText = createTextWidget(widgets, 65472, 37000, "Reward rolls", 69, fonts[0], 16773847);
        rewardRollsText.isHidden = true;
        Widget rewardRollsIcon = createScaledWidget(65473, 37000, 18, 18, 13, "Journal/ControlRewards_v2", widgets);
        rewardRollsIcon.isHidden = true;

        Widget rewardRollsPanel = createWidget(widgets, 65474, 37000, 0, 304, 174);
        rewardRollsPanel.isHidden = true;
        // 24 slots: slots 0-7 are fixed parts, and four rows of four slots start at slot 8. Row i
        // uses 8+4i to 11+4i.
        rewardRollsPanel.allocateChildren(24);

        Widget rollsBg = createWidget(widgets, 65475, 65474, 3, rewardRollsPanel.width, rewardRollsPanel.height);
        rollsBg.color = 1120797;
        rewardRollsPanel.setChild(0, rollsBg.id, 0, 0);

        Widget rollsIcon = createWidget(widgets, 65482, 65474, 5, 23, 21);
        rewardRollsPanel.setChild(1, rollsIcon.id, 10, 4);

        Widget rollsTitle = createTextWidget(widgets, 65476, 65474, "Reward rolls", 190, fonts[2], 16773847);
        rewardRollsPanel.setChild(2, rollsTitle.id, 40, 6);

        Widget rollsClose = createLabeledWidget(widgets, 65477, 65474, "Close reward rolls", 63, 19);
        rewardRollsPanel.setChild(3, rollsClose.id, 232, 5);
        Widget rollsCloseText = createTextWidget(widgets, 65478, 65474, "Close", 63, fonts[0], 16773847);
        rollsCloseText.selectable = true;
        rewardRollsPanel.setChild(4, rollsCloseText.id, 232, 8);

        Widget rollsLabel1 = createTextWidget(widgets, 65479, 65474, "", 284, fonts[0], 16773847);
        rewardRollsPanel.setChild(5, rollsLabel1.id, 10, 23);

        Widget rollsLabel2 = createTextWidget(widgets, 65480, 65474, "", 284, fonts[0], 16108935);
        rewardRollsPanel.setChild(6, rollsLabel2.id, 10, 36);

        Widget rollsNote = createTextWidget(widgets, 65481, 65474, "The same supply can roll twice", 284, fonts[0], 12897474);
        // The note at y 154 sits below the last roll row, which starts at 124 and ends at 147.
        rewardRollsPanel.setChild(7, rollsNote.id, 10, 154);

        // Roll rows (4 rows)
        for (i = 0; i < 4; i++) {
            int bgSlot = 8 + i * 4;
            // Rows start at y 49 and are 25 apart, leaving 2 pixels between 23-high backgrounds.
            // Child ids are 65483 + 4i to 65486 + 4i.
            int baseY = 49 + i * 25;

            Widget rollBg = createWidget(widgets, 65483 + i * 4, 65474, 3, 284, 23);
            rollBg.color = 2701885;
            rewardRollsPanel.setChild(bgSlot, rollBg.id, 10, baseY);

            Widget rollIcon = createWidget(widgets, 65484 + i * 4, 65474, 5, 25, 21);
            rewardRollsPanel.setChild(bgSlot + 1, rollIcon.id, 13, baseY + 1);

            Widget rollName = createTextWidget(widgets, 65485 + i * 4, 65474, "", 179, fonts[1], 16773847);
            rewardRollsPanel.setChild(bgSlot + 2, rollName.id, 45, baseY + 3);

            Widget rollCount = createTextWidget(widgets, 65486 + i * 4, 65474, "", 0, fonts[0], 16108935);
            rollCount.modelVisible = true;
            rollCount.selectable = true;
            rewardRollsPanel.setChild(bgSlot + 3, rollCount.id, 287, baseY + 5);
        }

        // Runs between the reward rolls and guardian panels. The guardian panel then reads
        // widgets[60041], which must be populated by this point.
        BarrowsInterface.buildInterface(widgets, fonts);

        // --- Guardian panel ---
        Widget guardianPanel = createWidget(widgets, 65425, 37000, 0, 304, 204);
        guardianPanel.isHidden = true;
        // The 13 slots (0-12) are all filled below in order.
        guardianPanel.allocateChildren(13);

        Widget guardianBg = createWidget(widgets, 65426, guardianPanel.id, 3, 304, guardianPanel.height);
        guardianBg.color = 1120797;
        guardianPanel.setChild(0, guardianBg.id, 0, 0);

        Widget guardianTitle = createTextWidget(widgets, 65427, guardianPanel.id, "Tumeken's guardian", 304, fonts[2], 16773847);
        guardianTitle.selectable = true;
        guardianPanel.setChild(1, guardianTitle.id, 0, 11);

        Widget atlasContainer = createWidget(widgets, 65428, guardianPanel.id, 5, 178, 79);
        atlasContainer.image = new WidgetSprite("Journal/AtlasStage_v3", 0.46354166F, 0.395F);
        guardianPanel.setChild(2, atlasContainer.id, 63, 39);

        // The atlasContainer variable is reused. This second, smaller widget (168x71 at 68,43)
        // sits inside the first (178x79 at 63,39) with a 5- and 4-pixel margin, and shares
        // widgets[60041]'s image object.
        atlasContainer = createWidget(widgets, 65429, guardianPanel.id, 5, 168, 71);
        atlasContainer.image = widgets[60041].image;
        guardianPanel.setChild(3, atlasContainer.id, 68, 43);

        Widget guardianSubtitle1 = createTextWidget(widgets, 65430, guardianPanel.id, "Tombs of Amascut", 304, fonts[1], 16773847);
        guardianSubtitle1.selectable = true;
        guardianPanel.setChild(4, guardianSubtitle1.id, 0, 124);

        Widget guardianSubtitle2 = createTextWidget(widgets, 65431, guardianPanel.id, "", 304, fonts[1], 16773847);
        guardianSubtitle2.selectable = true;
        guardianPanel.setChild(5, guardianSubtitle2.id, 0, 149);

        Widget guardianNote = createTextWidget(widgets, 65432, guardianPanel.id, "", 304, fonts[0], 16773847);
        guardianNote.selectable = true;
        guardianPanel.setChild(6, guardianNote.id, 0, 169);
        // Overrides the colour passed to createTextWidget for the note just created, through its
        // id instead of the local variable.
        widgets[65432].color = 12897474;

        Widget guardianSep = createWidget(widgets, 65433, guardianPanel.id, 3, 264, 1);
        guardianSep.color = 2701885;
        guardianPanel.setChild(7, guardianSep.id, 20, 143);

        Widget guardianBackBtn = createLabeledWidget(widgets, 62679, guardianPanel.id, "Back to pets", 72, 21);
        guardianPanel.setChild(8, guardianBackBtn.id, 222, 6);
        Widget guardianBackText = createTextWidget(widgets, 62680, guardianPanel.id, "Back to pets", 72, fonts[0], 16773847);
        guardianBackText.selectable = true;
        guardianPanel.setChild(9, guardianBackText.id, 222, 10);

        Widget guardianViewBtn = createLabeledWidget(widgets, 62576, guardianPanel.id, "View Tombs of Amascut collection", 112, 22);
        guardianPanel.setChild(10, guardianViewBtn.id, 172, 118);

        Widget guardianViewIcon = createScaledWidget(62580, guardianPanel.id, 18, 18, 14, "Journal/ControlRewards_v2", widgets);
        guardianPanel.setChild(11, guardianViewIcon.id, 180, 122);

        Widget guardianViewText = createTextWidget(widgets, 62579, guardianPanel.id, "View raid log", 79, fonts[0], 16773847);
        guardianPanel.setChild(12, guardianViewText.id, 200, 124);

        // Both run after the guardian panel exists, since they are called once all panels above
        // are built.
        setRewardToggles(widgets, false);
        updateSectionState(widgets, false);

        // --- Filter tab row ---
        Widget combatStylesPanel = createWidget(widgets, 65452, 37000, 0, 300, 20);
        // Seven slots: three button and text pairs in slots 0-5 and the selected-style text in
        // slot 6.
        combatStylesPanel.isHidden = true;
        combatStylesPanel.allocateChildren(7);

        // Buttons are placed left to right with a 5-pixel gap: x 0, 49 and 146, ending at 224
        // within the 300-wide row. JournalWidgets.filterLabels must hold at least three entries.
        int[] comat_widths = new int[] { 44, 92, 78 };
        int combatStyleX = 0;

        for (i = 0; i < 3; i++) {
            int btnSlot = i * 2;
            String[] filterLabels = JournalWidgets.filterLabels;

            Widget combatBg = createLabeledWidget(widgets, 65448 + i, combatStylesPanel.id, filterLabels[i], comat_widths[i], 20);
            combatStylesPanel.setChild(btnSlot, combatBg.id, combatStyleX, 0);

            Widget combatText = createTextWidget(widgets, 65453 + i, combatStylesPanel.id, filterLabels[i], comat_widths[i], fonts[0], 16773847);
            combatText.selectable = true;
            combatStylesPanel.setChild(btnSlot + 1, combatText.id, combatStyleX, 3);

            combatStyleX += comat_widths[i] + 5;
        }

        Widget selectedCombatStyle = createTextWidget(widgets, 65456, combatStylesPanel.id, "", 0, fonts[0], 12897474);
        selectedCombatStyle.modelVisible = true;
        selectedCombatStyle.selectable = true;
        // Offset x 299 puts this width-0 text against the row's right edge, matching the other
        // right-placed counters.
        combatStylesPanel.setChild(6, selectedCombatStyle.id, 299, 4);

        Widget description = createTextWidget(widgets, 65457, 37000, "", 295, fonts[1], 16773847);
        description.selectable = true;
        description.color = 12897474;
        description.isHidden = true;

        // Called last, so every widget it may touch already exists.
        updateOverview(widgets, false, false);
    }

    /*
     * Builds the journal's achievement tab as a tree of widgets stored by id in one shared Widget
     * array, then keeps its 32 achievement rows in step with state held on the root widget.
     * buildAchievementTab creates every child of container 59500 and the extra widgets on each row
     * once. updateAchievementRows, mapAchievementWidget and the small setters later read and write
     * those same array slots by fixed id, so the ids chosen at build time tie all the methods
     * together. Several readers first check getRootWidget or getHeaderWidget and do nothing when it is
     * null, so they can run before the tab is built.
     */
    public static void buildAchievementTab(Widget[] targets, Font[] fonts)
    {
        String[] categories = categoryNames;
        // Child count 11 * 4 + 37 = 81 matches the slots used below exactly: the header sits at 2,
        // the category loop fills 3 to 46, and the last setChild writes slot 80. Adding or
        // removing a child here means changing 37 to match.
        Widget adventure = createEntryWidget(targets, 59500, 59550, 59551, categories.length * 4 + 37);
        Widget header = createTextWidget(targets, 59558, 59500, "Categories", 128, fonts[2], 16773847);

        int y = 3;
        int childId = 59510;

        adventure.setChild(2, header.id, 16, 57);

        for (int widgetId = 0; widgetId < categories.length; widgetId++)
        {
            Widget achievementCount;
            String categoryName = categories[widgetId];
            Widget achievementName;
            Widget label;
            Widget counter;
            int mappedId;

            // The Exploration entry (index 10) gets its own ids because the regular formulas would
            // collide: 59510 + 10 is the "Achievement progress" text, 59540 + 10 is the id passed
            // to createEntryWidget, and 59530 + 10 is the count text of category 0.
            if (widgetId == 10)
            {
                achievementName = createLabeledWidget(targets, 60039, 59500, categoryName, 128, 24);
            }
            else
            {
                achievementName = createLabeledWidget(targets, childId + widgetId, 59500, categoryName, 128, 24);
            }

            adventure.setChild(y++, achievementName.id, 9, 0);

            if (widgetId == 10)
            {
                achievementCount = createTextWidget(targets, 62413, 59500, categoryName, 82, fonts[0], 16773847);
            }
            else
            {
                achievementCount = createTextWidget(targets, 59540 + widgetId, 59500, categoryName, 82, fonts[0], 16773847);
            }

            adventure.setChild(y++, achievementCount.id, 32, 0);

            if (widgetId == 10)
            {
                label = createTextWidget(targets, 62414, 59500, "", 0, fonts[0], 12897474);
            }
            else
            {
                label = createTextWidget(targets, 59530 + widgetId, 59500, "", 0, fonts[0], 12897474);
            }

            label.modelVisible = true;
            label.selectable = true;

            adventure.setChild(y++, label.id, 132, 0);

            mappedId = remapWidgetId(widgetId);

            // Categories 0 to 6 use questIconIndices. Bosses (7) uses the Kills tab sprite and
            // Timed (8) the Activity tab sprite, while Luck (9) and Exploration (10) get their own
            // named sprites at smaller sizes.
            if (widgetId >= 7)
            {
                if (widgetId == 9)
                {
                    counter = createScaledWidget(mappedId, 59500, 18, 18, 14, "Journal/ControlRewards_v2", targets);
                }
                else if (widgetId == 10)
                {
                    counter = createScaledWidget(mappedId, 59500, 33, 33, 14, "Orbs/worldmap", targets);
                }
                else
                {
                    counter = createScaledWidget(mappedId, 59500, 64, 64, 14, tabSpriteNames[widgetId == 7 ? 2 : 3], targets);
                }
            }
            else
            {
                counter = createSpriteWidget(targets, mappedId, 59500, questIconIndices[widgetId]);
            }

            adventure.setChild(y++, counter.id, 14, 0);
        }

        // These two headings share one position, as do the two empty texts at 151,75 further down.
        adventure.setChild(y++, createTextWidget(targets, 59520, 59500, "Achievement progress", 309, fonts[2], 16773847).id, 151, 55);
        adventure.setChild(y++, createTextWidget(targets, 62411, 59500, "Luck", 309, fonts[2], 16773847).id, 151, 55);
        adventure.setChild(y++, createTextWidget(targets, 62412, 59500, "Luck milestones award 0 rank points.", 309, fonts[0], 12897474).id, 151, 93);
        adventure.setChild(y++, createScaledWidget(64884, 59500, 33, 33, 16, "Orbs/worldmap", targets).id, 151, 56);
        adventure.setChild(y++, createTextWidget(targets, 64882, 59500, "Exploration", 287, fonts[2], 16773847).id, 173, 55);

        // the landmark buttons take three child slots
        addLandmarkButtons(targets, fonts, adventure, y++, 62983, 62984, 62985, 257, 54);
        // addLandmarkButtons takes slot 52 and the two after it, so y moves from 53 to 55 before
        // the next child.
        y += 2;
        adventure.setChild(y++, createTextWidget(targets, 64883, 59500, "", 309, fonts[0], 12897474).id, 151, 75);
        adventure.setChild(y++, createTextWidget(targets, 59526, 59500, "", 309, fonts[0], 12897474).id, 151, 75);

        Widget encounter = createTextWidget(targets, 62403, 59500, "", 0, fonts[0], 16108935);

        encounter.modelVisible = true;
        encounter.selectable = true;
        adventure.setChild(y++, encounter.id, 460, 75);

        // Lays the four texts out as a 2x2 grid: index 0 goes to (151,91), 1 to (305,91), 2 to
        // (151,106) and 3 to (305,106).
        for (int triggerIndex = 0; triggerIndex < 4; triggerIndex++)
        {
            Widget trigger = createTextWidget(targets, 59522 + triggerIndex, 59500, "", 150, fonts[0], 16108935);

            adventure.setChild(y++, trigger.id, triggerIndex % 2 * 154 + 151, triggerIndex / 2 * 15 + 91);
        }

        // The grid's rows live at ids 60200 to 60231; addChapterRows fills them, and their name
        // captions sit at 59600 + 3 * row, which updateAchievementRows reads.
        Widget grid = createGridRow(targets, 59552, 59500, 309, 42, 64, WIDGET_ENTRY_BASE);

        addChapterRows(targets, grid, 59600, 60264, 59800, fonts);

        // Appends five widgets to each of the 32 rows: a status icon, a hidden "Kills >" button
        // with its label, and a disabled "Pin" button with its label. updateAchievementRows later
        // moves the icon through childX[5], so the rows must reach this loop with exactly five
        // children.
        for (int page = 0; page < 32; page++)
        {
            Widget sortText;
            Widget scoreOr;
            Widget scoreLabel;
            Widget infoText;
            Widget headerRow = targets[WIDGET_ENTRY_BASE + page];
            int rowChildCount = headerRow.childIdList.length;

            // Arrays are grown first because setChild writes by index, and indices rowChildCount
            // to rowChildCount + 4 do not yet exist.
            growRowArrays(rowChildCount + 5, headerRow);

            Widget icon = createWidget(targets, page + 62416, headerRow.id, 5, 14, 14);

            icon.isHidden = true;
            headerRow.setChild(rowChildCount, icon.id, 6, 2);
            sortText = createLabeledWidget(targets, page + ENTRY_WIDGET_BASE, headerRow.id, "Open boss in Kills", 53, 19);
            infoText = createTextWidget(targets, page + EXTRA_ELEMENT_BASE, headerRow.id, "Kills >", 53, fonts[0], 16773847);
            infoText.selectable = true;
            infoText.isHidden = true;
            sortText.isHidden = true;
            headerRow.setChild(rowChildCount + 1, sortText.id, headerRow.width - 61, 15);
            headerRow.setChild(rowChildCount + 2, infoText.id, headerRow.width - 61, 19);
            scoreLabel = createLabeledWidget(targets, page + ENTRY_TEXT_BASE, headerRow.id, "Pin achievement", 39, 14);
            scoreOr = createTextWidget(targets, page + 64952, headerRow.id, "Pin", 39, fonts[0], 16773847);
            scoreOr.selectable = true;
            // The pin pair starts disabled; the check button and its label start hidden until
            // updateAchievementRows decides a row has an action.
            setPairEnabled(targets, scoreLabel.id, scoreOr.id, false);
            headerRow.setChild(rowChildCount + 3, scoreLabel.id, headerRow.width - 45, 0);
            headerRow.setChild(rowChildCount + 4, scoreOr.id, headerRow.width - 45, 2);
        }

        adventure.setChild(y++, grid.id, 151, 124);

        Widget achievementListEmpty = createTextWidget(targets, 62405, 59500, "", 309, fonts[1], 16773847);

        achievementListEmpty.selectable = true;
        adventure.setChild(y++, achievementListEmpty.id, 151, 152);

        Widget pageHint = createTextWidget(targets, 62404, 59500, "", 128, fonts[0], 16773847);

        pageHint.selectable = true;
        adventure.setChild(y++, pageHint.id, 9, 277);

        Widget searchButton = createLabeledWidget(targets, 59553, 59500, "Search achievements", 96, 25);

        searchButton.hoverText = "Search achievements";
        searchButton.linkedIds = new int[] {59552};
        // Placed at the same spot as the searchText container added below.
        adventure.setChild(y++, searchButton.id, 151, 271);

        Widget searchLabel = createTextWidget(targets, 59554, 59500, "Search", 96, fonts[1], 16773847);

        searchLabel.selectable = true;
        adventure.setChild(y++, searchLabel.id, 151, 276);
        adventure.setChild(y++, createLabeledWidget(targets, 59506, 59500, "Change achievement sort order", 130, 25).id, 331, 271);

        Widget sortWidget = createTextWidget(targets, 59527, 59500, "Closest first", 130, fonts[0], 16773847);

        sortWidget.selectable = true;
        adventure.setChild(y++, sortWidget.id, 331, 277);

        Widget searchText = createWidget(targets, 62406, 59500, 0, 309, 25);

        // searchText holds its own thirteen children: search (0-1), previous page (2-3), page
        // label (4), next page (5-6) and the three filter button pairs (7-12).
        searchText.allocateChildren(13);

        searchText.setChild(0, createLabeledWidget(targets, 60026, searchText.id, "Search achievements", 74, 25).id, 0, 0);

        Widget searchField = createTextWidget(targets, 62407, searchText.id, "Search", 74, fonts[1], 16773847);

        searchField.selectable = true;
        searchText.setChild(1, searchField.id, 0, 5);
        searchText.setChild(2, createLabeledWidget(targets, 60027, searchText.id, "Previous achievement page", 34, 25).id, 186, 0);

        Widget pageSearchButton = createTextWidget(targets, 62408, searchText.id, "<", 34, fonts[1], 16773847);

        pageSearchButton.selectable = true;
        searchText.setChild(3, pageSearchButton.id, 186, 5);

        Widget pageLabel = createTextWidget(targets, 62410, searchText.id, "", 49, fonts[0], 16773847);

        pageLabel.selectable = true;
        searchText.setChild(4, pageLabel.id, 222, 6);
        searchText.setChild(5, createLabeledWidget(targets, 60028, searchText.id, "Next achievement page", 35, 25).id, 274, 0);

        Widget nextPageButton = createTextWidget(targets, 62409, searchText.id, ">", 35, fonts[1], 16773847);

        nextPageButton.selectable = true;
        searchText.setChild(6, nextPageButton.id, 274, 5);

        // Filter buttons run left to right with a 3-pixel gap: x is 78, then 78 + 29 + 3 = 110,
        // then 110 + 37 + 3 = 150, so the last ends at 181, just short of the previous-page button
        // at 186.
        int x = 78;
        int[] widths = {29, 37, 31};
        String[] labels = {"Show all achievements", "Show unfinished achievements", "Show completed achievements"};

        for (int i = 0; i < 3; i++)
        {
            Widget taskButton = createLabeledWidget(targets, 64887 + i, searchText.id, labels[i], widths[i], 25);
            Widget taskWidget = createTextWidget(targets, 64890 + i, searchText.id, taskFilterNames[i], widths[i], fonts[0], 16773847);

            taskWidget.selectable = true;
            searchText.setChild(7 + i * 2, taskButton.id, x, 0);
            searchText.setChild(8 + i * 2, taskWidget.id, x, 6);
            x += widths[i] + 3;
        }

        adventure.setChild(y++, searchText.id, 151, 271);
        adventure.setChild(y++, createTextWidget(targets, 64865, 59500, "Encounter", 128, fonts[2], 16773847).id, 16, 57);
        adventure.setChild(y++, createTextWidget(targets, 64866, 59500, "", 306, fonts[2], 16773847).id, 151, 55);
        adventure.setChild(y++, createTextWidget(targets, 64867, 59500, "", 191, fonts[0], 16108935).id, 151, 97);

        Widget encounterImage = createWidget(targets, 64868, 59500, 5, 128, 91);

        // Starts with the Kills tab sprite; the image is a new sprite object, separate from the
        // one the Bosses category icon uses.
        encounterImage.image = new WidgetSprite(tabSpriteNames[2], 1.0F, 1.0F);
        adventure.setChild(y++, encounterImage.id, 9, 79);
        adventure.setChild(y++, createLabeledWidget(targets, 64864, 59500, "Back to Kills", 111, 18).id, 132, 2);

        Widget backText = createTextWidget(targets, 64869, 59500, "< Back to Kills", 111, fonts[0], 16773847);

        backText.selectable = true;
        adventure.setChild(y++, backText.id, 132, 5);
        adventure.setChild(y++, createLabeledWidget(targets, 62487, 59500, "Open achievement Hiscores", 86, 18).id, 250, 2);
        adventure.setChild(y++, createScaledWidget(62488, 59500, 64, 64, 14, "Journal/TabAchievements_v2", targets).id, 262, 4);

        Widget achievementText = createTextWidget(targets, 62489, 59500, "Hiscores", 50, fonts[0], 16773847);

        adventure.setChild(y++, achievementText.id, 280, 5);

        Widget viewAllChapters = createTextWidget(targets, 62490, 59500, "", 0, fonts[0], 16108935);

        viewAllChapters.modelVisible = true;
        viewAllChapters.selectable = true;
        adventure.setChild(y++, viewAllChapters.id, 452, 5);
        // Model 5384 is attached by raw id; no widget for it is created in this method.
        adventure.setChild(y++, 5384, 463, 3);

        // Created but never placed as a child; hasDefaultPageText reads its caption, so the text
        // is state rather than something on screen.
        createTextWidget(targets, 59521, 59500, "", 0, fonts[0], 16773847);

        Widget chapterHighest = createTextWidget(targets, 60030, 59500, "", 0, fonts[0], 16773847);

        chapterHighest.isHidden = true;
        // Runs after the whole tree exists and sets empty starting state: no goal filter (-1 with
        // empty text) and no search box.
        setRootPressed(targets, false);
        setGoalFilter(targets, -1, "", 0, 0);
        setSearchBox(targets, null);
    }

    public static void growRowArrays(int targetLength, Widget row)
    {
        // Arrays.copyOf pads new slots with 0, so an added child has id 0 at (0,0) until setChild
        // fills it; a shorter targetLength would drop the trailing children.
        row.childIdList = Arrays.copyOf(row.childIdList, targetLength);
        row.childX = Arrays.copyOf(row.childX, targetLength);
        row.childY = Arrays.copyOf(row.childY, targetLength);
    }

    public static void setStatusText(Widget[] targets, String text)
    {
        // Quietly does nothing until the tab exists; 64883 is the empty status text placed at
        // 151,75.
        if (getRootWidget(targets) != null)
        {
            targets[64883].caption = text;
        }

    }

    /**
     * Maps a hovered model id to an action id, or -1. Id 61932 maps to 62000 + slotA. Ids 61900 to
     * 61915 map to a child index of selectedSlot * 16 + slot, and only when both that widget and
     * the one 2450 ids below it are visible and the selection equals slotB. For example, selection
     * 2 and model 61905 give index 37, which returns 62037 if slotA is 37 and 61737 otherwise.
     */
    public static int mapAchievementWidget(Widget[] targets, int modelId)
    {
        Widget root = getHeaderWidget(targets);

        if (root != null && root.dirtyHover)
        {
            if (modelId == 61932)
            {
                return root.slotA >= 0 ? 62000 + root.slotA : -1;
            }
            else
            {
                int slot = modelId - 61900;

                // The range test runs before the array reads, so ids outside 61900 to 61915 never
                // index targets.
                if (slot >= 0 && slot < 16 && !targets[modelId].isHidden && !targets[modelId - 2450].isHidden)
                {
                    int selectedSlot = getSelectedChapter(targets);

                    if (selectedSlot >= 0 && selectedSlot == root.slotB)
                    {
                        int childIndex = selectedSlot * 16 + slot;

                        return (childIndex == root.slotA ? 62000 : 61700) + childIndex;
                    }
                    else
                    {
                        return -1;
                    }
                }
                else
                {
                    return -1;
                }
            }
        }
        else
        {
            return -1;
        }
    }

    public static boolean isPanelOpen(Widget[] targets)
    {
        Widget root = getRootWidget(targets);

        return root != null && root.activeFlag;
    }

    public static void setWidgetHeight(Widget[] targets, int widgetId, int amount)
    {
        Widget widget = targets[widgetId];

        widget.height = amount;

        if (widgetId == 59362)
        {
            setWidgetScroll(widget.entryCount, widget);
        }
        else
        {
            countMatchingPredicate(targets, widgetId, new IndexPredicate(2));
        }

    }

    /**
     * 62986 pairs with 62987 and icon 62988; every other id pairs with 62984 and icon 62985, the
     * ids given to addLandmarkButtons. The icon is shown exactly when the pair is enabled.
     */
    public static void setToggleState2(int activeToggle, boolean visible, Widget[] targets)
    {
        int otherToggle;

        if (activeToggle == 62986)
        {
            otherToggle = 62987;
        }
        else
        {
            otherToggle = 62984;
        }

        int iconWidget;

        if (activeToggle == 62986)
        {
            iconWidget = 62988;
        }
        else
        {
            iconWidget = 62985;
        }

        // For 62986 every id touched is at or below the icon id, so the length check covers them
        // all.
        if (targets != null && targets.length > iconWidget && targets[activeToggle] != null)
        {
            setPairEnabled(targets, activeToggle, otherToggle, visible);
            targets[iconWidget].isHidden = !visible;
        }

    }

    /**
     * Recomputes, for each of the 32 rows, the status icon, the action button and its text, the
     * hover and selection indices, progress, indentation and visibility, all from arrays on root.
     * Row i reads entry i of each array.
     */
    public static void updateAchievementRows(Widget[] targets, Widget root)
    {
        int[] displayKinds = root.rowKinds;

        for (int chapterIndex = 0; chapterIndex < 32; chapterIndex++)
        {
            int displayKind;

            if (displayKinds == null)
            {
                displayKind = -1;
            }
            else
            {
                displayKind = displayKinds[chapterIndex];
            }

            Widget chapter = targets[WIDGET_ENTRY_BASE + chapterIndex];
            boolean ordinaryRow = root.activeFlag && displayKind >= 0;
            // A display kind packs the category index and a done flag as kind * 2 + done; for
            // example 7 means category 3 (Combat), completed. -1 marks an unused row.
            int achievementKind = displayKind / 2;
            boolean monsterRow = achievementKind == 3;
            boolean portraitRow = achievementKind == 5;
            int[] layoutRows = root.layoutRows;
            int layoutRow;

            if (layoutRows == null)
            {
                layoutRow = -1;
            }
            else
            {
                layoutRow = layoutRows[chapterIndex];
            }

            // Categories 3, 5, 7 and 9 with a layout row from 0 to 65534 store it as the hover
            // index. Values above 65536 are used for categories 4 and 5 below, so 65535 and 65536
            // take neither path.
            boolean monsterPath = ordinaryRow && layoutRow >= 0 && layoutRow < 65535 && (monsterRow || portraitRow || achievementKind == 7 || achievementKind == 9);

            chapter.hoverIndex = monsterPath ? layoutRow : -1;
            boolean levelPath = ordinaryRow && (portraitRow || achievementKind == 4) && layoutRow > 65536;

            boolean healingPath = ordinaryRow && !root.trimmed && achievementKind == 2 && root.childWidths != null && root.childWidths[chapterIndex] > 0;

            // levelPath and healingPath apply to different categories, so at most one sets
            // selectedIndex; for example layout row 65540 gives 4.
            chapter.selectedIndex = levelPath ? layoutRow - 65536 : healingPath ? root.childWidths[chapterIndex] : -1;

            boolean miniStagePath = ordinaryRow && !root.trimmed && achievementKind == 4 && root.childLefts != null && root.childLefts[chapterIndex] != 0;

            int displayParity = displayKind & 1;

            chapter.completed = ordinaryRow && displayParity != 0;

            // completion in thousandths, read from a "done / total" caption
            int silverRank = -1;

            if (ordinaryRow)
            {
                String cachedText = targets[chapter.childIdList[3]].caption;

                if (chapter.completed)
                {
                    // A completed row always counts as full, whatever its caption says.
                    silverRank = 1000;
                }
                else if (cachedText != null)
                {
                    int slash = cachedText.indexOf(" / ");

                    if (slash >= 0)
                    {
                        try
                        {
                            // Commas are removed before parsing, so "1,250 / 5,000" gives 1250 *
                            // 1000 / 5000 = 250. A negative done count, a zero total or a number
                            // that fails to parse leaves -1, and results are capped at 1000.
                            long completed = Long.parseLong(cachedText.substring(0, slash).replace(",", ""));
                            long total = Long.parseLong(cachedText.substring(slash + 3).replace(",", ""));

                            silverRank = completed >= 0L && total > 0L ? (int) Math.min(1000.0D, completed * 1000.0D / (double) total) : -1;
                        }
                        catch (NumberFormatException e)
                        {
                            silverRank = -1;
                        }
                    }
                }
            }

            chapter.progress = silverRank;

            Widget statusIcon = targets[62416 + chapterIndex];

            statusIcon.isHidden = !ordinaryRow || monsterPath || levelPath || healingPath;

            if (!ordinaryRow)
            {
                statusIcon.image = null;
            }
            else
            {
                // Reuses the image and size of the category icon that buildAchievementTab made for
                // the same index, except that mini-stage rows show the orbs icon at 18x18.
                Widget staticLabel = targets[remapWidgetId(achievementKind)];

                statusIcon.image = miniStagePath ? worldMapOrbSprite : staticLabel.image;
                statusIcon.width = miniStagePath ? 18 : staticLabel.width;
                statusIcon.height = miniStagePath ? 18 : staticLabel.height;
                chapter.childX[5] = Utils.centerInBox(39, statusIcon.width, 2, 5);
                // Centres the icon vertically and lifts it one pixel; a row 42 high with an
                // 18-high icon gives (42 - 18) / 2 - 1 = 11.
                chapter.childY[5] = (chapter.height - statusIcon.height) / 2 - 1;
            }

            // root.label works as a per-row flag string in which the character '1' marks the row;
            // rows past its end count as unmarked.
            boolean visibleLabelEntry = chapterIndex < root.label.length() && root.label.charAt(chapterIndex) == '1';
            boolean trackerLinkedRow = ordinaryRow && monsterRow && root.inverted && visibleLabelEntry && root.layoutRows != null && root.layoutRows[chapterIndex] == -1;

            boolean undiscoveredMonster = monsterPath && !portraitRow && visibleLabelEntry || trackerLinkedRow;

            boolean locateable = ordinaryRow && achievementKind == 10 && root.lastVisible != null && root.lastVisible[chapterIndex];

            boolean estimatedNoProgress = ordinaryRow && !root.trimmed && achievementKind == 7;

            boolean currentIndex = estimatedNoProgress && chapterIndex == root.lastWidth;

            // JournalUtil.indexOf returns at least 0 when this row is listed in root.circuitRows.
            boolean usesKillCatalog = estimatedNoProgress && JournalUtil.indexOf(root.circuitRows, chapterIndex) >= 0;

            boolean showButtons = undiscoveredMonster || locateable || healingPath || currentIndex || usesKillCatalog || miniStagePath;

            Widget checkButton = targets[ENTRY_WIDGET_BASE + chapterIndex];
            Widget checkLabel = targets[EXTRA_ELEMENT_BASE + chapterIndex];

            checkButton.isHidden = checkLabel.isHidden = !showButtons;
            // The first matching case wins, from checklists through music, training and map to
            // Kills; the text is set even when the buttons stay hidden.
            checkButton.tooltip = currentIndex ? "View Four Banners checklist" : usesKillCatalog ? "View Boss Circuit checklist" : miniStagePath ? "Find music on the map" : healingPath ? "Show training location on map" : locateable ? "Show place on map" : trackerLinkedRow ? "Find undiscovered monsters" : monsterRow ? "Open monster in Kills" : "Open boss in Kills";
            checkLabel.caption = currentIndex || usesKillCatalog ? "Checklist" : miniStagePath ? "Music >" : healingPath ? "Train >" : locateable ? "Map >" : "Kills >";
            chapter.hasAction = showButtons;

            // Children 1, 2 and 4 of an active row start at 51 to leave room for the status icon;
            // other rows start at 6.
            int rowAlignment = ordinaryRow ? 51 : 6;

            chapter.childX[4] = rowAlignment;
            chapter.childX[2] = rowAlignment;
            chapter.childX[1] = rowAlignment;

            // Visibility is only recomputed when the panel is active and kinds exist; otherwise
            // each row keeps its last hidden state.
            if (root.activeFlag && displayKinds != null)
            {
                String chapterName = targets[chapterIndex * 3 + 59600].caption;

                chapter.isHidden = displayKind < 0 || chapterName == null || chapterName.isEmpty();
            }

            updatePinWidgets(targets, chapterIndex, ordinaryRow, false);
        }

    }

    public static boolean hasDefaultPageText(Widget[] targets)
    {
        // True only once the tab is built and the unplaced text 59521 holds exactly "10".
        return getRootWidget(targets) != null && Integer.toString(10).equals(targets[59521].caption);
    }

    /*
     * Static helpers for a journal interface that write captions, tooltips, colors, hidden flags,
     * widths and positions into one shared Widget array indexed by widget id. Most public methods
     * first check that the array reaches some sentinel id and that the widget there exists, then touch
     * a fixed set of ids. Text is fitted with truncateToWidth against each label's own font and width.
     * Some helpers build on others: updateRecommendation uses setEntryText and selectOption,
     * updateKillProgress uses setFilterControls, and updateAttackStyles places both style labels
     * through setStyleRecommendation. The tables at the top give the labels, icons and ids those
     * methods index by position.
     */
    // Scrolls the chapter list so that the given entry is in view.
    public static void scrollToChild(Widget[] children, int index) {
        // The upper bound of 16 matches the chapter range 0 to 15 used by getSelectedChapter and
        // showChapterLinks.
        if (children != null && index >= 0 && index < 16) {
            Widget list = children[59363];
            if (list != null) {
                int[] childIds = list.childIdList;
                if (childIds != null && index < childIds.length) {
                    Widget child = children[childIds[index]];
                    if (child != null && !child.isHidden) {
                        // When the entry sits above the viewport (target below scroll), this top
                        // offset is used unchanged, which scrolls up to the entry's top edge.
                        int target = list.childY[index];
                        int childBottom = child.height + target;
                        int scroll = list.scrollPosition;
                        int viewHeight = list.height;
                        int viewBottom = scroll + viewHeight;
                        // Example: scroll 100 and view height 200 give a viewport of 100 to 300;
                        // an entry at 250 with height 80 ends at 330, so target becomes 130 and
                        // its bottom lines up with the viewport bottom. A fully visible entry
                        // keeps the current scroll.
                        if (target >= scroll) {
                            if (childBottom > viewBottom) {
                                target = childBottom - viewHeight;
                            } else {
                                target = scroll;
                            }
                        }
                        list.scrollPosition = StringUtil.clampScroll(list.scrollHeight, viewHeight, target, 0);
                    }
                }
            }
        }
    }

    /**
     * Fills one entry row relative to base: title at base+4, detail at base+5, progress bar at
     * base+7. Every one of these slots must exist. The title label shows a truncated title, while
     * its tooltip keeps the full title with the subtitle on a second line.
     */
    public static void setEntryText(Widget[] children, int base, String title, String subtitle, String detail, int progress) {
        Widget titleLabel = children[base + 4];
        String detailText = "";
        String titleText;
        if (title == null) {
            titleText = "";
        } else {
            Font font = titleLabel.font;
            titleText = truncateToWidth(titleLabel.width, font, title);
        }
        titleLabel.caption = titleText;
        // If truncation leaves nothing, because the title was null, empty or too wide to fit at
        // all, the tooltip is cleared instead of keeping text the label does not show.
        if (titleText.isEmpty()) {
            title = null;
        } else if (subtitle != null && !subtitle.isEmpty()) {
            title = DeviceKeyUtil.concat3(title, "\n", subtitle);
        }
        titleLabel.tooltip = title;
        Widget detailLabel = children[base + 5];
        if (detail != null) {
            Font font = detailLabel.font;
            detailText = truncateToWidth(detailLabel.width, font, detail);
        }
        detailLabel.caption = detailText;
        // Progress is clamped to 0..1000 and scaled with integer division. For example, 500 gives
        // 27 px, 1500 gives 54, and 18 gives 0, which also hides the bar.
        Widget bar = children[base + 7];
        // Progress is in thousandths and the bar is 54 pixels wide.
        bar.isHidden = (bar.width = Math.max(0, Math.min(1000, progress)) * 54 / 1000) == 0;
    }

    // Link format: "<chapter>|<requires|unlocks|next>|<index>:<name>[|<index>:<name>]"
    public static void showChapterLinks(Widget[] children, String links) {
        // Nothing changes unless the links slot exists and the string is at most 152 characters.
        if (children != null && children.length > 62822 && children[62822] != null && links != null && links.length() <= 152) {
            // The limit of -1 keeps trailing empty fields, so "3|next|" yields an empty entry that
            // later fails the colon check rather than being dropped.
            String[] parts = links.split("\\|", -1);
            if (parts.length >= 2 && parts.length <= 4) {
                int chapter = getSelectedChapter(children);
                // Links apply only to the chapter now selected, compared as a decimal string. With
                // chapter 5 selected, "5" matches but "05" does not.
                if (chapter >= 0 && Integer.toString(chapter).equals(parts[0])) {
                    // The selection is cleared before the kind and entries are checked, so a bad
                    // kind or a bad entry still leaves it cleared.
                    clearSelection(children);
                    clearPairSlots(children);
                    String heading;
                    switch (parts[1]) {
                        case "requires":
                            heading = "Requires";
                            break;
                        case "unlocks":
                            heading = "Unlocks";
                            break;
                        case "next":
                            heading = "Next";
                            break;
                        default:
                            return;
                    }
                    // Entries are shown only when at least one is present, and "requires" accepts
                    // exactly one. A "requires" link with two entries, or any link with none,
                    // stops after the clearing.
                    if (parts.length != 2 && (!"requires".equals(parts[1]) || parts.length == 3)) {
                        int count = parts.length - 2;
                        int[] targets = new int[count];
                        String[] names = new String[count];
                        for (int k = 0; k < count; k++) {
                            String entry = parts[k + 2];
                            int colon = entry.indexOf(':');
                            // The index before the colon must be one or two characters, so
                            // "3:Name" and "12:Name" pass while ":Name" and "123:Name" are
                            // rejected.
                            if (colon <= 0 || colon > 2) {
                                return;
                            }
                            int nameStart = colon + 1;
                            if (entry.length() == nameStart) {
                                return;
                            }
                            int target;
                            try {
                                target = Integer.parseInt(entry.substring(0, colon));
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // Each target must be a chapter 0 to 15 other than the current one,
                            // and a second entry may not repeat the first. Any bad entry returns
                            // before a link widget is filled, so a rejected update leaves none shown.
                            if (target < 0 || target >= 16 || target == chapter || k > 0 && target == targets[0]) {
                                return;
                            }
                            targets[k] = target;
                            names[k] = entry.substring(nameStart);
                        }
                        children[62825].caption = heading;
                        for (int k = 0; k < count; k++) {
                            // Entry k uses button 62826+k and label 62828+k. With at most two
                            // entries these are 62826–62827 and 62828–62829, which isPanelWidget
                            // also recognises.
                            Widget button = children[62826 + k];
                            Widget label = children[62828 + k];
                            button.targetIndex = targets[k];
                            // The button name carries the full name, while the label shows it
                            // truncated to its width minus 6 px.
                            button.actionText = "View " + names[k];
                            Font font = label.font;
                            label.caption = truncateToWidth(label.width - 6, font, names[k]);
                            button.actionKind = 1;
                            label.isHidden = false;
                            button.isHidden = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * resetState and updateVisibility always run. showDetail then shows the four detail widgets
     * and hides 37007 and 37008, or the reverse. When detail is off, the overview also returns to
     * a baseline: raid history (0, -1, -1), hidden detail panels, both toggles set, entry indices
     * at -1, blank captions, and each category reading "--" with its progress bar refreshed.
     */
    public static void updateOverview(Widget[] children, boolean showDetail, boolean visible) {
        if (children != null && children.length > 60011 && children[60011] != null) {
            resetState(children);
            if (!showDetail) {
                updateRaidHistory(children, 0, -1, -1);
            }
            updateVisibility(children, visible, false);
            int[] detailIds = {60001, 60012, 60013, 60018};
            for (int k = 0; k < 4; k++) {
                children[detailIds[k]].isHidden = !showDetail;
            }
            children[37007].isHidden = showDetail;
            Widget overviewExtra = children[37008];
            // Unlike the other ids here, 37008 may be absent, so it is checked before use.
            if (overviewExtra != null) {
                overviewExtra.isHidden = showDetail;
            }
            if (!showDetail) {
                Widget detailPanel = children[60004];
                children[60017].isHidden = true;
                detailPanel.isHidden = true;
                setHighlight(children, false);
                WidgetFactory.setToggleState(60015, true, children);
                WidgetFactory.setToggleState(60016, true, children);
                int[] childIds = children[37001].childIdList;
                for (int id : childIds) {
                    Widget entry = children[id];
                    entry.selectedIndex = -1;
                    entry.secondaryIndex = -1;
                }
                children[60002].caption = "";
                updateSearchLabel(children);
                // Category k uses caption widget 60005+k, so the six categories occupy 60005
                // through 60010.
                for (int k = 0; k < collectionCategoryNames.length; k++) {
                    children[60005 + k].caption = "--";
                    updateProgressBar(children, k);
                }
            }
        }
    }

    /**
     * Maps ids 59950–59954 to options 0–4 and returns false, changing nothing, for any other id.
     * Only the chosen option's menuWidgetIds widget stays visible and only its background gets the
     * selected color; updateRecommendation uses id 59951, option 1.
     */
    public static boolean selectOption(Widget[] children, int widgetId) {
        int index = widgetId - 59950;
        if (index < 0 || index >= menuWidgetIds.length) {
            return false;
        }
        // True only when both 61933 and 64908 are hidden.
        boolean fullscreen = children[61933].isHidden && children[64908].isHidden;
        for (int i = 0; i < menuWidgetIds.length; i++) {
            boolean selected = i == index;
            children[menuWidgetIds[i]].isHidden = !selected;
            children[59950 + i].color = selected ? 0x425651 : 0x293A3D;
            // Option 1's label keeps the highlight color even when unselected whenever either of
            // those widgets is visible.
            children[59955 + i].color = selected || i == 1 && !fullscreen ? 0xF5CD87 : 0xFFF2D7;
        }
        return true;
    }

    /**
     * attackStyle packs two style masks: the low three bits give the main style and the bits above
     * give the second.
     */
    public static void updateAttackStyles(Widget[] children, int attackStyle, int tabId) {
        if (children != null && children.length > 60935 && children[60935] != null) {
            int dualStyle = attackStyle >> 3;
            // Example: attackStyle 28 gives main 28 & 7 = 4 (magic) and second 28 >> 3 = 3 (melee
            // or ranged). With a second style, or on tab 1158, the main label is "Ground";
            // otherwise it is "Winged" on tab 1160 and empty elsewhere.
            String mainLabel = dualStyle == 0 && tabId != 1158
                ? tabId == 1160 ? "Winged" : ""
                : "Ground";
            Widget container = children[60924];
            setStyleRecommendation(children, container, 14, attackStyle & 7, mainLabel, dualStyle != 0);
            setStyleRecommendation(children, container, 15, dualStyle, "Winged", true);
            FaceTransformer.refreshLayout(children);
        }
    }

    /**
     * Sets one style label at the given slot of the container and centers it with its icon area.
     * Style 0 hides the label and clears its caption without moving it.
     */
    public static void setStyleRecommendation(Widget[] children, Widget container, int index, int style, String attackType, boolean secondary) {
        Widget label = children[container.childIdList[index]];
        label.isHidden = style == 0;
        label.minWidth = style;
        if (label.isHidden) {
            label.caption = "";
            return;
        }

        String styleText = combatStyleNames[style].toLowerCase(Locale.ROOT);
        String text = style == 7 ? "All styles recommended" : StringUtil.concat("Recommended ", styleText);
        // Each style icon takes 15 pixels.
        int reserved = Integer.bitCount(style) * 15 + 2;
        int available = label.width - reserved;
        Font font = label.font;
        // Gives the long form, for example "Recommended melee or magic (ground form)".
        if (!attackType.isEmpty()) {
            String type = attackType.toLowerCase(Locale.ROOT);
            text = StringUtil.builderOf(text, " (").append(type).append(" form)").toString();
        }
        String attackText = DeviceKeyUtil.concat3(attackType, " - ", styleText);
        String shortText = style == 7 ? "Use any attack style" : StringUtil.concat("Use ", styleText);
        // The secondary label always uses the "<type> - <style>" form, such as "Winged - magic".
        // The main label falls back to that form only if it fits and the type is not empty;
        // otherwise it uses the "Use ..." text, whose width is not checked.
        if (secondary) {
            text = attackText;
        } else if (font != null && font.textWidth(text) > available) {
            text = !attackType.isEmpty() && font.textWidth(attackText) <= available ? attackText : shortText;
        }

        label.caption = text;
        // A null font counts the text as zero width. Example: container 200, reserved 32 and text
        // 100 give width 132, so x = (200 - 132) / 2 + 32 = 66, which puts the text just past the
        // icon area.
        int width = reserved + (font != null ? font.textWidth(text) : 0);
        container.childX[index] = (container.width - width) / 2 + reserved;
    }

    /**
     * Gives a widget the atlas frame look. A new sprite is built only when isAtlasFrame reports
     * the widget lacks it, so repeated calls do not replace an existing frame.
     */
    public static void resetWidget(Widget widget) {
        widget.styleType = 3;
        widget.actionKind = 0;
        widget.opacity = 0;
        widget.color = 0x111A1D;
        if (!isAtlasFrame(widget)) {
            widget.image = new WidgetSprite("Journal/AtlasFrame_v3", 1.0f, 1.0f);
        }
    }

    /**
     * Reads the chapter from the caption of widget 59356. It returns 0 to 15, or -1 when the array
     * is short, the widget or caption is missing or empty, or the text is not a number in range;
     * "7" gives 7, while "16" and "-1" give -1.
     */
    public static int getSelectedChapter(Widget[] children) {
        String caption = null;
        Widget chapterField;
        if (children != null && children.length > 59356) {
            chapterField = children[59356];
        } else {
            chapterField = null;
        }
        if (chapterField != null) {
            caption = chapterField.caption;
        }
        int chapter = -1;
        if (caption != null && !caption.isEmpty()) {
            try {
                int parsed = Integer.parseInt(caption);
                if (parsed >= 0 && parsed < 16) {
                    chapter = parsed;
                }
            } catch (NumberFormatException e) {
                // Not a chapter number: no chapter is selected.
            }
        }
        return chapter;
    }

    /**
     * Accepts only a caption of length slotCount + 2 with '|' as its second character, and returns
     * its first character as a digit below slotCount. A first character below '0' gives a negative
     * value and therefore -1.
     */
    public static int parseLeadingDigit(String caption) {
        if (caption == null || caption.length() != QuestGuideLayout.questCount + 2 || caption.charAt(1) != '|') {
            return -1;
        }
        int value = caption.charAt(0) - '0';
        return value >= 0 && value < QuestGuideLayout.questCount ? value : -1;
    }

    /**
     * Origin 22001 drives the monster search (header 22003, label 60910, field 60911). Origin
     * 28001 drives the activity search (header 28002, label 60922, field 60923). Every other
     * origin is ignored.
     */
    public static void updateSearchBox(Widget[] children, int originId, String text, boolean empty) {
        if (originId != 22001 && originId != 28001) {
            return;
        }

        boolean monster = originId == 22001;
        int fieldOffset = monster ? 0 : 12;
        Widget header = children[monster ? 22003 : 28002];
        Widget searchLabel = children[60910 + fieldOffset];
        Widget queryField = children[60911 + fieldOffset];
        if (searchLabel == null || queryField == null) {
            return;
        }

        Widget activityList = monster ? null : children[62531];
        boolean activitiesVisible = !monster && activityList != null && !activityList.isHidden;
        // The header is highlighted when the empty flag is set, or when the activity list is
        // showing and text is present.
        header.color = empty || activitiesVisible && !text.isEmpty() ? 0x425651 : 0x293A3D;
        String searchText = empty && !activitiesVisible ? "Clear search" : monster ? "Find monster" : "Find activity";
        header.actionText = searchText;
        searchLabel.caption = searchText;
        Font font = queryField.font;
        queryField.caption = truncateToWidth(queryField.width, font, text);
        // Only the activity field gets the full query as a tooltip, null when empty, and a fixed
        // tint.
        if (!monster) {
            queryField.tooltip = text.isEmpty() ? null : text;
            queryField.hoverColor = 0xC4CCC2;
        }
    }

    public static boolean isPanelWidget(int widgetId) {
        return widgetId == 59354
            || widgetId == 62986
            || isChapterRange(widgetId)
            || (widgetId >= 62826 && widgetId < 62828)
            || (widgetId >= 61900 && widgetId < 61916);
    }

    public static boolean isSpecialWidget(int widgetId, int tabId) {
        return tabId == 5384 && isSpecialId(widgetId);
    }

    public static boolean isFilterWidget(int widgetId) {
        return widgetId == 59362 || widgetId == 62731;
    }

    public static boolean isSortWidget(int widgetId) {
        return widgetId >= 59330 && widgetId < 59346;
    }

    public static boolean isRowWidget(int widgetId) {
        int offset = widgetId - 59400;
        // Accepts every third id from 59400 over 48 ids, which is 16 rows: 59400, 59403, through
        // 59445.
        return offset >= 0 && offset < 48 && offset % 3 == 0;
    }

    public static boolean isCategoryButtonWidget(int widgetId) {
        int offset = widgetId - 60333;
        // With six categories this accepts 60334, 60337, 60340, 60343, 60346 and 60349, the second
        // id of each three-id group.
        return offset >= 0 && offset < collectionCategoryNames.length * 3 && offset % 3 == 1;
    }

    /**
     * Writes up to ten item ids into consecutive slots, from 60620 for list 60500 and from 62770
     * for any other id. Ids past ten are ignored and unused slots get -1.
     */
    public static void setListItems(int widgetId, int[] itemIds, Widget[] children) {
        int firstItemId = widgetId == 60500 ? 60620 : 62770;
        for (int i = 0; i < 10; i++) {
            children[firstItemId + i].selectedIndex = i < itemIds.length ? itemIds[i] : -1;
        }
    }

    public static void updateRecommendation(Widget[] children, String activity, String level, String details, int progress, boolean huntAvailable) {
        if (children == null || children.length <= 64918 || children[64908] == null) {
            return;
        }

        // Without an activity the detail is blanked and progress forced to 0, so the bar hides.
        // The objective panel gets base 64908 only when hunting is also available, and otherwise
        // 0.
        boolean hasActivity = activity != null && !activity.isEmpty();
        setEntryText(children, 64908, activity, level, hasActivity ? details : "", hasActivity ? progress : 0);
        updateObjectivePanel(children, hasActivity && huntAvailable ? 64908 : 0);
        if (hasActivity && huntAvailable) {
            selectOption(children, 59951);
        }
    }

    /**
     * Kill mode shows 62520 and hides the search header and 60909–60911; the other mode does the
     * reverse.
     */
    public static void setFilterControls(Widget[] children, boolean killMode) {
        children[62520].isHidden = !killMode;
        children[22003].isHidden = killMode;
        for (int id = 60909; id <= 60911; id++) {
            children[id].isHidden = killMode;
        }
    }

    public static void setFilterEnabled(Widget[] children, boolean selected) {
        if (children != null && children.length > 62690 && children[62690] != null) {
            setPairEnabled(children, 62689, 62690, selected);
        }
    }

    public static void setPairEnabled(Widget[] children, int index, int checkIndex, boolean selected) {
        Widget button = children[index];
        button.actionKind = selected ? 1 : 0;
        // Selected makes the button clickable (actionKind 1) and shows both widgets. Otherwise
        // both are hidden and actionKind is 0.
        button.isHidden = children[checkIndex].isHidden = !selected;
    }

    /**
     * The caption of the selectedIndex widget holds the chosen option as a decimal string. Option
     * i gets the selected color only when its index text matches exactly, so a null caption or
     * "01" highlights nothing.
     */
    public static void highlightOption(Widget[] children, int selectedIndex, int firstId, int count) {
        String selected = children[selectedIndex].caption;
        for (int i = 0; i < count; i++) {
            children[firstId + i].color = Integer.toString(i).equals(selected) ? 0x425651 : 0x293A3D;
        }
    }

    public static void updateStyleToggles(Widget[] children, int styleIndex) {
        if (children == null || children.length <= 60908 || children[60908] == null || styleIndex < 0 || styleIndex >= 6) {
            return;
        }

        // Six styles form three pairs. The active pair shows the button of its other option
        // (styleIndex ^ 1), while inactive pairs show a fixed button: index 0 for pair 0 and
        // group*2+1 for the others.
        for (int group = 0; group < 3; group++) {
            boolean activeGroup = styleIndex / 2 == group;
            // Example: styleIndex 2 makes pair 1 active and shows button 3 (22017); pair 0 shows
            // 22014 and pair 2 shows 22019. Of 60903–60908, only 60905 stays visible.
            int activeOption = activeGroup ? styleIndex ^ 1 : group == 0 ? 0 : group * 2 + 1;
            children[22011 + group].color = activeGroup ? 0xF5CD87 : 0xFFF2D7;
            for (int option = 0; option < 2; option++) {
                int index = group * 2 + option;
                Widget button = children[22014 + index];
                button.isHidden = index != activeOption;
                button.color = activeGroup ? 0x425651 : 0x293A3D;
                children[60903 + index].isHidden = index != styleIndex;
            }
        }
    }

    public static void updateKillProgress(Widget[] children, int killCategory, int attackStyle, int spawnCount) {
        // Requires killCategory of at least 1, attackStyle no smaller than killCategory, and a
        // non-negative count; otherwise nothing changes.
        if (!hasJournalWidgets(children) || killCategory < 1 || attackStyle < killCategory || spawnCount < 0) {
            return;
        }

        setFilterControls(children, true);
        // Example: killCategory 2 and attackStyle 5 give "2 / 5".
        children[62526].caption = killCategory + " / " + attackStyle;
        // The count uses grouping separators and a singular form: 1234 gives "1,234 monsters" and
        // 1 gives "1 monster".
        children[62524].caption = String.format(Locale.ROOT, "%,d", spawnCount)
            + (spawnCount == 1 ? " monster" : " monsters");
        // The first pair gets the checked colors when killCategory is above 1, and the second when
        // it is below attackStyle.
        setCheckedColors(children[62603], children[62525], killCategory > 1);
        setCheckedColors(children[62604], children[62527], killCategory < attackStyle);
    }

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
    /**
     * Runs each check in turn against the changed id, so one id can update several lists; only the
     * section-header range returns early, before the switch.
     */
    public static void handleWidgetUpdate(Widget[] widgets, int widgetId) {

        // Progress widgets 60005 to 60010 map one-to-one onto collectionCategoryNames; for example
        // 60007 updates category 2, "Minigames".
        if (widgetId >= 60005 && widgetId < 60005 + collectionCategoryNames.length) {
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
            view.actionText = StringUtil.join("View ", displayName);
            // Re-sorts only after the new captions are in place, so the order reflects the updated
            // names.
            sortIndices(widgets);
        }

        syncListRow(widgets, widgetId, 59400, 16, 3, 59450, 59363);
        // Chapter ids 59400 to 59447 come three per row, giving 16 rows; for example 59407
        // refreshes row 2.
        if (widgetId >= 59400 && widgetId < 59448) {
            updatePinButton(widgets, (widgetId - 59400) / 3);
        }
        syncListRow(widgets, widgetId, 59600, 64, 3, WIDGET_ENTRY_BASE, 59552);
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
            button.actionText = hidden ? "" : text;
            button.hoverWidgetId = button.id;
            button.hoverColor = hidden ? 0 : 0x50645A;
            Widget showRewards = widgets[widgetId + 1302];
            boolean rewardPage = "Rewards".equals(text);
            showRewards.isHidden = !rewardPage;
            if (rewardPage) {
                // Place the rewards button left of the header text
                Widget label = widgets[widgetId - 1790];
                // Falls back to a width of 43 when the header has no font to measure with.
                int headerWidth = header.font == null ? 43 : header.font.textWidth(text);
                // The rewards button's x is the header's x minus the header width, a 5 px gap and
                // the button width; with the header at 200, a width of 43 and a 20 px button it
                // lands at 132.
                label.childX[Widget.indexOfChild(showRewards.id, label)] =
                        label.childX[Widget.indexOfChild(header.id, label)]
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
                widgets[59363].scrollPosition = 0;
                for (int i = 0; i < 16; i++) {
                    updatePinButton(widgets, i);
                }
            }
            case 59527 -> widgets[59552].scrollPosition = 0;
            case 59521 -> {
                for (int i = 0; i < categoryNames.length; i++) {
                    // Categories 0 to 9 use buttons 59510 to 59519, but category 10 uses 60039; a
                    // caption of "3" on 59521 highlights 59513 and dims the others.
                    int buttonId = i == 10 ? 60039 : 59510 + i;
                    widgets[buttonId].color = Integer.toString(i).equals(widgets[widgetId].caption)
                            ? 0x425651
                            : 0x293A3D;
                }
                widgets[59552].scrollPosition = 0;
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
        int childIndex = Widget.indexOfChild(field.id, row);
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
     * Returns null for any widget not drawn with atlasTabSprite. A tab is shown selected when hovered
     * or when it is the current category's tab; a category of -1 leaves hover as the only way to
     * select it.
     */
    public static WidgetSprite selectFrameSprite(Widget widget, int group, boolean hovered) {
        if (widget.image != atlasTabSprite) {
            return null;
        }
        int category = getCategoryIndex(group);
        boolean selected = hovered
                || category >= 0 && widget.id == tabWidgetIds[category];
        return selected ? atlasTabSelectedSprite : atlasTabSprite;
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
            widgets[WIDGET_ENTRY_BASE + index].isHidden = true;
        }

        root.scrollPosition = 0;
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
        widget.actionText = label;
        widget.hoverWidgetId = id;
        widget.hoverColor = 0x50645A;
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
        Widget label = widgets[ENTRY_TEXT_BASE + index];
        Widget action = widgets[64952 + index];
        setPairEnabled(widgets, label.id, action.id, status != '0');
        label.actionText = pinned ? "Unpin achievement" : "Pin achievement";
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
                + widgets[active.id + 2].caption;
        widgets[60927].caption = active == null || show
                ? ""
                : "Streak " + widgets[active.id + 3].caption;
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
        String[] petCoatNames = PetCoatsPage.COAT_NAMES;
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
                || (id >= 63970 && id < 63970 + shortcutIcons.length)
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
                            && !widgets[WIDGET_ENTRY_BASE + index].isHidden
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
        for (int choice = 0; choice < killFilterNames.length; choice++) {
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
                || search.font.textWidth(label) <= search.width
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
        Widget row = widgets[WIDGET_ENTRY_BASE + index];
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
            if (id != -1 && (id < 2 || id >= categoryNames.length * 2)) {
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
        widgets[64862].actionText = mode == 1 ? "View boss goals" : "View encounter goals";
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
