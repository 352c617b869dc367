/*
 * Arranges and updates the widgets of a journal interface and draws two kinds of custom overlay.
 * Every method works on a shared array of widgets indexed by widget id and changes it in place.
 * buildRowLayout splices header children and a fixed block of sub-widgets into a container's
 * parallel childIds/childX/childY arrays. The update methods then find those children by id and
 * move them, hide them or restyle them. The two draw methods paint straight to the screen.
 * updateRaidRewardPanel and updateChapterButtons rely on the children appended for container
 * 37000, so buildRowLayout must run with withPanel true before them.
 */
package app.journal;

import render.Drawing;
import render.text.Font;
import app.sprite.WidgetSprite;
import util.IndexUtil;
import util.LayoutUtil;

/**
 * Holds only static tables and static helpers, and it is abstract, so it is never instantiated
 * directly.
 */
public abstract class JournalLayout {
    public static final String[] chapterFilterNames = {"All chapters", "Ready to claim", "Open chapters", "Locked chapters",
            "Claimed chapters"};
    public static final String[] sortOptionNames = {"Name A-Z >", "Name Z-A >", "Most done >", "Least done >"};
    /**
     * Has one entry per sortOptionNames label, in the same order.
     */
    public static final int[] sortOffsets = {-28, -31, -34, -38};
    public static final String[] collectionFilterNames = {"All collections", "Bosses", "Monsters", "Minigames", "Pets", "Other rewards"};
    /**
     * Bit i of a style mask selects styleIconIds[i] in drawSpriteFlags, so only the low three bits
     * of a mask are ever drawn.
     */
    public static final int[] styleIconIds = {0, 4, 6};
    /**
     * Indexed by a three-bit style mask, so index 3 (bits 1 and 2) reads "Melee or ranged", and
     * mask 0 maps to the empty string.
     */
    public static final String[] combatStyleNames = {"", "Melee", "Ranged", "Melee or ranged", "Magic", "Melee or magic",
            "Ranged or magic", "Melee, ranged or magic"};
    public static final String[] killFilterNames = {"All", "Defeated", "Undiscovered"};
    /**
     * Gives one width per killFilterNames entry. buildRowLayout advances the next filter column by
     * width + 3.
     */
    public static final int[] columnWidths = {28, 58, 80};
    public static final int[] widgetIds = {37002, 37003, 37004, 37005, 37006, 37013, 37014, 37274, 37463, 37464};
    public static final WidgetSprite atlasFrameSprite = new WidgetSprite("Journal/AtlasFrame_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasCloseSprite = new WidgetSprite("Journal/AtlasClose_v3", 1.0F, 1.0F);
    public static final String[] tabNames = {"Adventure", "Collection", "Kills", "Activity", "Achievements"};
    public static final int[] tabWidgetIds = {59301, 60014, 59007, 59008, 60020};
    /**
     * getCategoryIndex scans only the first tabNames.length (five) entries of this array.
     */
    public static final int[] categoryWidgetIds = {59000, 37000, 22000, 28000, 59001, 59300, 59500, 63000, 63500, 63800, 64000, 64878};
    public static final int[] guideItemIds = {41014, 59960, 59961, 59962, 59963};

    /**
     * Splices two header children into slots 1 and 2 and appends a container-specific block of
     * sub-widgets; withPanel false undoes exactly that. The undo only recomputes counts from the
     * current length, so call it with false only on a widget that was last built with true, or
     * real children are dropped.
     */
    public static void buildRowLayout(Widget src, boolean withPanel) {
        int oldLen = src.childIds.length;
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
                xXY += columnWidths[i] + 3;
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
            hidden = raidTitle.type == 1 && !widgets[37006].hidden;
            Widget raidCount = widgets[63064];
            Widget raidItem = widgets[63065];
            boolean raidHidden = !hidden;
            raidItem.hidden = raidHidden;
            raidCount.hidden = raidHidden;
            raidTitle.hidden = raidHidden;
            boolean compact = hidden && raidItem.itemId > 0;
            if (JournalHelper.hasRewardRow(widgets)) {
                Widget dash = widgets[37000];
                int iconIdx = JournalHelper.indexOfChild(65473, dash);
                int textIdx = JournalHelper.indexOfChild(65472, dash);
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
                    int textWidth = font == null ? 61 : font.textWidth(boxText.text);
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
        rewardCount.hidden = widgets[37006].hidden || rewardCount.text.isEmpty();
        // The label starts hidden and is revealed only when the fit check below passes.
        rewardLabel.hidden = true;
        Widget rewards = widgets[37003];
        if (rewardCount.hidden || rewardCount.font == null || rewards.font == null) return;
        Widget dash = widgets[37000];
        dash.childX[JournalHelper.indexOfChild(rewardCount.id, dash)] = currentDrops;
        if (hidden) return;
        int titleIdx = JournalHelper.indexOfChild(rewardLabel.id, dash);
        int rewardsIdx = JournalHelper.indexOfChild(rewards.id, dash);
        if (titleIdx >= 0 && rewardsIdx >= 0) {
            // The label sits left of the count text with a 4px gap. For example, 472 - 30 (count
            // width) - 4 - 60 (label width) = 378.
            int labelX = currentDrops - rewardCount.font.textWidth(rewardCount.text) - 4 - rewardLabel.width;
            int rewardsX = dash.childX[rewardsIdx];
            // place the label only when it keeps an 8px gap to the rewards text
            if (labelX - (rewards.font.textWidth(rewards.text) + rewardsX) < 8) return;
            dash.childX[titleIdx] = labelX;
            rewardLabel.hidden = false;
        }
    }

    /**
     * Draws one 12x12 icon per set bit in the low three bits of iconMask, left to right, 15px
     * apart. For example, mask 5 draws styleIconIds 0 and 6 at x and x + 15.
     */
    public static void drawSpriteFlags(int iconMask, int x, int y) {
        for (int i = 0; i < styleIconIds.length; i++) {
            if ((1 << i & iconMask) != 0) {
                SkillUnlockPage.getSkillSprite(styleIconIds[i]).drawFitCentered(x, y, 12.0F, 12.0F);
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
        int[] ids = panel.childIds;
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
        statusLabel.itemCount = typeId;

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
                statusText.text = "Checking raid reward history...";
                statusText.textColor = 0xC4CCC2;
                break;
            case 2: // reward not collected yet
                statusText.text = "Uncollected";
                statusText.textColor = 0xFFF2D7;
                break;
            case 3: // reward earned
                statusText.text = "Earned";
                statusText.textColor = 0xF5CD87;
                break;
            case 4: // history unavailable
                statusText.text = "Raid reward history unavailable";
                statusText.textColor = 0xD6A583;
                break;
            default: // hidden
                statusText.text = "";
        }

        // Passes the current visibility of widgets 60011 and 61270 rather than changing it.
        updateVisibility(widgets, !widgets[60011].hidden, !widgets[61270].hidden);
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
                && mapCountChild.itemId > 0 && (historyRow == null || historyRow.hidden);
        setPairEnabled(widgets, 62973, 62976, showRefresh);
        setPairEnabled(widgets, 62974, 62978, showChapterList && statsRefresh);
        mapCountChild.hidden = !showRefresh;
    }

    /**
     * Reads child slots 14 and 15 of the row, so the row must have at least 16 children.
     */
    public static void drawRowStyleIcons(int x, int y, Widget row, Widget[] widgets) {
        for (int slot = 14; slot <= 15; slot++) {
            int mask = widgets[row.childIds[slot]].styleFlags;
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
        System.arraycopy(w.childIds, src, w.childIds, dst, count);
        System.arraycopy(w.childX, src, w.childX, dst, count);
        System.arraycopy(w.childY, src, w.childY, dst, count);
    }

    public static void setRewardToggles(Widget[] widgets, boolean shown) {
        boolean hidden = widgets[62679].hidden = !shown;
        widgets[62680].hidden = hidden;
    }

    /**
     * beforeVisible is captured before the hidden flags change so that the grid is re-spaced only
     * when the combined visibility actually flips.
     */
    public static void updateObjectivePanel(Widget[] widgets, int selectedId) {
        Widget mainPanel = widgets[61933];
        Widget tabContent = widgets[64908];
        int beforeVisible = mainPanel.hidden && tabContent.hidden ? 0 : 1;
        boolean hasItems = mainPanel.selectedIndex >= 0;
        // The empty-text check reads the widget four ids after the tab content.
        boolean emptyLabel = widgets[tabContent.id + 4].text.isEmpty();
        // The current tab is shown when it has label text and either there are no items, the tab
        // itself was selected, or the selection is 0 while the tab is already visible.
        boolean showCurrent = !emptyLabel && (!hasItems || selectedId == tabContent.id || selectedId == 0 && !tabContent.hidden);
        mainPanel.hidden = !hasItems || showCurrent;
        tabContent.hidden = !showCurrent;
        int afterVisible = !hasItems && emptyLabel ? 0 : 1;

        if (afterVisible != beforeVisible) {
            Widget raidGrid = widgets[guideItemIds[1]];
            int spacing = afterVisible != 0 ? 22 : 33;
            int rowHeight = afterVisible != 0 ? 20 : 29;
            int labelOffset = afterVisible != 0 ? 3 : 6;

            // The grid holds four rows of three children. In the visible layout the spacing is 22,
            // so row 2 sits at y = 49 with its label at 52. In the empty layout the spacing is 33,
            // so row 2 sits at 71 with its label at 77.
            for (int j = 0; j < 4; j++) {
                int base = j * 3;
                int slotId = raidGrid.childIds[base];
                int rowY = j * spacing + 5;
                int[] rowYs = raidGrid.childY;
                rowYs[base] = rowY;
                rowYs[base + 1] = rowY + labelOffset;
                rowYs[base + 2] = LayoutUtil.centerOffset(rowHeight, 18, 2, rowY);
                Widget raidSlot = widgets[slotId];
                raidSlot.baseHeight = rowHeight;
                raidSlot.height = rowHeight;
            }

            // Compares widget 59951's text colour against one fixed value and then picks one of
            // two colours for 59956.
            boolean hasActiveEvent = widgets[59951].textColor == 4347473;
            widgets[59956].textColor = afterVisible == 0 && !hasActiveEvent ? 0xFFF2D7 : 0xF5CD87;
        }

        // The pager is enabled only when both views exist, and its text reports which of the two
        // views is showing.
        setPairEnabled(widgets, 64907, 64918, hasItems && !emptyLabel);
        widgets[64907].tooltip = showCurrent ? "Show pinned objective" : "Show pinned achievement";
        widgets[64918].text = showCurrent ? "2/2" : "1/2";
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
            Drawing.fillRect(dividerX + 4, y + 2, 1, 8, 6317915, 255);
            drawSpriteFlags(secondary, dividerX + 9, y);
        }
    }

    public static int findSlotIndex(Widget[] widgets, int actionId) {
        // Returns -1 unless the id is in the chapter range, its widget has a nonzero type, the
        // widget 20 ids below it is visible, and a selection exists.
        if (!isChapterRange(actionId) || widgets[actionId].type == 0) return -1;
        int chapterIndex = actionId - 59470;
        if (widgets[actionId - 20].hidden) return -1;
        int chapterId = getSelectedIndex(widgets);
        return chapterId < 0 ? -1 : IndexUtil.slotIndex(chapterId, 16, 61300, chapterIndex);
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
        w.text = out;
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
            if (categoryWidgetIds[i] == actionId) return i;
        }
        return -1;
    }

    public static void drawLocationMenu(Font bodyFont, Font optionFont, Font titleFont, int screenWidth, int screenHeight,
                                        MenuLayout layout, String[] options, int selected) {
        // dim the screen, then draw the shadowed panel
        Drawing.fillRect(0, 0, screenWidth, screenHeight, 527371, 170);
        int panelX = layout.panelX;
        int panelY = layout.panelY;
        int panelWidth = layout.panelWidth;
        int panelHeight = layout.panelHeight;
        // The shadow extends 3px left and right, 2px above and 5px below the panel.
        Drawing.fillRect(panelX - 3, panelY - 2, panelWidth + 6, panelHeight + 7, 329221, 185);
        Drawing.fillRect(panelX, panelY, layout.panelWidth, layout.panelHeight, 1120797, 255);
        atlasFrameSprite.draw(panelX, panelY, panelWidth, panelHeight);
        // Title and body text are truncated to the panel width minus 15px of margin on each side.
        int textWidth = panelWidth - 30;
        String title = truncateText(textWidth, titleFont, "Wildy Wyrm locations");
        int textX = panelX + 15;
        titleFont.drawText(16773847, panelY + 23, textX, title, false);
        bodyFont.drawText(16108935, panelY + 39, textX, truncateText(textWidth, bodyFont, "Player combat is enabled at all four locations."), false);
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
            optionFont.drawText(16773847, textY, optionX + 11, truncateText(optionWidth - 37, optionFont, options[i]), false);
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

}
