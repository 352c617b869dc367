/*
 * Drives a tabbed journal panel by reading and writing fields on a flat Widget array at fixed ids,
 * so every method assumes the array reaches those ids. setPanelOpen opens and closes the panel: it
 * flips the panel root at 65400, slides the tab tray at 28001 through slidePanel, and restyles
 * each tab. isPanelOpen then gates the colour and caption work in refreshTabs and
 * updateEntryCount. refreshTabs filters tabs by category and stacks the visible ones, while the
 * update methods set visibility, captions and images of action and difficulty buttons from the
 * caller's selection state.
 */
package app.journal;

import app.base.DeviceKeyUtil;
import app.sprite.WidgetSprite;
import render.text.Font;

public abstract class TaskJournalUi {
    public static final WidgetSprite orbSprite = new WidgetSprite("Orbs/worldmap", 1.0F, 1.0F);
    /**
     * The six names bound the category widgets: colour widgets start at 65401 and text widgets at
     * 65407, one id per name, and isValidTab accepts only 1 to 5.
     */
    public static final String[] TAB_NAMES = new String[]{"All", "Progress", "Combat", "Skills", "Minigames", "Treasure"};

    /**
     * Two id ranges are recognised: category widgets 65401..65406 read their text six ids later
     * (65407..65412), and action buttons 65100..65199 read it 100 ids later (65200..65299); any
     * other widget draws nothing. The 14x14 icon is offset by the measured label width plus 18, so
     * it follows the text length, and nothing is drawn when the text widget or its font is null.
     */
    public static void drawTabIcon(int offsetX, int offsetY, Widget widget, Widget[] widgets) {
        int tabWidgetId = widget.id;
        if (tabWidgetId >= 65401 && tabWidgetId < 65401 + TAB_NAMES.length) {
            tabWidgetId += 6;
        } else {
            if (tabWidgetId < 65100 || tabWidgetId >= 65200) {
                return;
            }

            tabWidgetId += 100;
        }

        Widget tabText = widgets[tabWidgetId];
        if (tabText != null) {
            Font font = tabText.font;
            if (font != null) {
                int labelWidth = font.textWidth(tabText.caption);
                int iconX = DeviceKeyUtil.scaleOffset(widget.width, labelWidth + 18, 2, offsetX);
                int iconY = DeviceKeyUtil.scaleOffset(widget.height, 14, 2, offsetY);
                widget.image.drawFitCentered(iconX, iconY, 14.0F, 14.0F);
            }
        }
    }

    public static void refreshTabs(Widget[] widgets, int selectedCategory) {
        Widget root = widgets[28001];
        if (root.childIdList == null) {
            return;
        }

        int visibleTabIndex = 0;

        // A hidden tab gets the same y as the next visible one, because visibleTabIndex only
        // advances after a shown tab; with layoutY 35 and tabs shown, hidden, shown, the y values
        // are 0, 35, 35.
        for(int i = 0; i < root.childIdList.length; ++i) {
            Widget tab = widgets[root.childIdList[i]];
            String label = widgets[tab.id + 1].caption;
            // A tab with no label text is always hidden; a positive category also hides tabs whose
            // minHeight differs, while category 0 keeps every labelled tab.
            boolean hidden = label == null || label.isEmpty() || selectedCategory > 0 && tab.minHeight != selectedCategory;
            tab.isHidden = hidden;
            root.childY[i] = root.rowHeight * visibleTabIndex;
            if (!hidden) {
                ++visibleTabIndex;
            }
        }

        if (!isPanelOpen(widgets)) {
            return;
        }

        // The selected index gets the highlight colours on both its colour widget and its text
        // widget; category 0 highlights the first pair.
        for(int i = 0; i < TAB_NAMES.length; ++i) {
            widgets[65401 + i].color = i == selectedCategory ? 4347473 : 2701885;
            widgets[65407 + i].color = i == selectedCategory ? 16108935 : 16773847;
        }
    }

    public static WidgetSprite getTabSprite(Widget[] widgets, int selectedCategory) {
        // Category 0 and any out-of-range value both fall back to widget 65401, because isValidTab
        // rejects 0.
        int spriteWidgetId = 65401 + (isValidTab(selectedCategory) ? selectedCategory : 0);
        return widgets[spriteWidgetId].image;
    }

    public static boolean isSelectorReady(Widget[] widgets, Widget selector) {
        // True only for a direct child of the tab tray with exactly four children whose third
        // child is currently shown.
        return selector.parentId == 28001 && selector.childIdList != null && selector.childIdList.length == 4 && !widgets[selector.childIdList[2]].isHidden;
    }

    public static boolean isValidTab(int selectedCategory) {
        return selectedCategory > 0 && selectedCategory < TAB_NAMES.length;
    }

    public static boolean isPanelOpen(Widget[] widgets) {
        // A null array, or one too short to hold the panel root, counts as closed instead of
        // throwing.
        if (widgets == null || widgets.length <= 65400) {
            return false;
        } else {
            Widget panel = widgets[65400];
            return panel != null && !panel.isHidden;
        }
    }

    public static void updateEntryCount(Widget[] widgets) {
        if (!isPanelOpen(widgets)) {
            return;
        }

        int entryCount = widgets[28001].entryCount;
        // A count of 1 gives "1 entry"; 0 and every other count take the plural.
        String plural = entryCount == 1 ? " entry" : " entries";
        widgets[65413].caption = entryCount + plural;
    }

    /**
     * Rewrites all 100 buttons at 65100+tab and their labels at 65200+tab on every call. Priority
     * runs history, match, map, rewards: a tab equal to collectionTab shows History even if it
     * matches another argument. Map needs both drop tuner tabs non-negative, so -1 in either
     * disables it. Other tabs show Rewards only when completedTaskCounts holds a positive count
     * for them; a null or short array hides them.
     */
    public static void updateActionButtons(Widget[] widgets, int[] completedTaskCounts, int collectionTab, int heroicTad, int gauntletTab, int dropTunerTab1, int dropTunerTab2) {
        if (widgets != null && widgets.length > 65299 && widgets[65100] != null) {
            for(int tab = 0; tab < 100; ++tab) {
                boolean showHistory = tab == collectionTab;
                boolean showMatch = tab == heroicTad || tab == gauntletTab;
                boolean showMap = dropTunerTab1 >= 0 && dropTunerTab2 >= 0 && (tab == dropTunerTab1 || tab == dropTunerTab2);
                boolean showRewards = showHistory || showMatch || showMap || completedTaskCounts != null && tab < completedTaskCounts.length && completedTaskCounts[tab] > 0;
                Widget button = widgets[tab + 65100];
                Widget label = widgets[65200 + tab];
                button.actionKind = showRewards ? 1 : 0;
                label.isHidden = !showRewards;
                button.isHidden = !showRewards;
                // Name, image and caption are written even for hidden buttons, falling back to the
                // rewards variant.
                button.actionText = showHistory ? "View daily task history" : showMatch ? "View Castle Wars match" : showMap ? "Show Fight Pits lobby on map" : "View Collection rewards";
                button.image = showMap ? orbSprite : widgets[showHistory ? 60043 : (showMatch ? 60042 : 62530)].image;
                label.caption = showHistory ? "History" : (showMatch ? "Match" : (showMap ? "Map" : "Rewards"));
            }

        }
    }

    /**
     * Tiers 0..3 form two rows of two (tier = row*2 + column); a tier outside 0..3 leaves every
     * widget untouched.
     */
    public static void updateDifficultyButtons(Widget[] widgets, int selectedTier) {
        if (widgets != null && widgets.length > 65423) {
            if (widgets[65414] != null && selectedTier >= 0 && selectedTier < 4) {
                for(int row = 0; row < 2; ++row) {
                    boolean rowSelected = selectedTier / 2 == row;
                    // In the selected row only the partner tier's button is shown, e.g. tier 2
                    // shows button 3 (2^1) in row 1, while the other row shows its fixed default,
                    // button 0 for row 0 or 3 for row 1.
                    int visibleTier = rowSelected ? selectedTier ^ 1 : (row == 0 ? 0 : 3);
                    widgets[65418 + row].color = rowSelected ? 16108935 : 16773847;

                    for(int column = 0; column < 2; ++column) {
                        int tier = row * 2 + column;
                        Widget button = widgets[65414 + tier];
                        button.isHidden = tier != visibleTier;
                        button.color = rowSelected ? 4347473 : 2701885;
                        widgets[65420 + tier].isHidden = tier != selectedTier;
                    }
                }

            }
        }
    }

    public static void setPanelOpen(Widget[] widgets, boolean open) {
        if (widgets != null && widgets.length > 65400 && widgets[65400] != null) {
            // Returning when the state already matches keeps slidePanel's 25-pixel shift from
            // being applied twice, which would drift the tray's position and height.
            if (isPanelOpen(widgets) != open) {

                widgets[65400].isHidden = !open;
                slidePanel(widgets, widgets[28000], open);

                for(int id = 28009; id <= 28014; ++id) {
                    Widget panelPiece = widgets[id];
                    panelPiece.isHidden = open;
                }

                int[] unusedIntervalButtons = new int[]{60912, 60913, 60915, 60916, 60917, 60918};

                for(int i = 0; i < unusedIntervalButtons.length; ++i) {
                    Widget button = widgets[unusedIntervalButtons[i]];
                    button.isHidden = open;
                }

                Widget tabTray = widgets[28001];
                // The tray's row pitch becomes 35 when open and 25 when closed; refreshTabs
                // multiplies by it, so it must run after this to restack the tabs. childIdList
                // must be non-null here, unlike in refreshTabs.
                tabTray.rowHeight = open ? 35 : 25;

                for(int tabId : tabTray.childIdList) {
                    Widget tabButton = widgets[tabId];
                    Widget tabText = widgets[tabId + 2];
                    // Closing clears each tab's minHeight and selection, so a later refreshTabs
                    // with a positive category hides every tab.
                    if (!open) {
                        tabButton.minHeight = 0;
                        tabButton.selectedIndex = -1;
                    }

                    tabButton.height = tabTray.rowHeight;
                    tabButton.childX[0] = open ? 44 : 20;
                    tabButton.childX[1] = open ? 385 : 441;
                    tabButton.childY[0] = open ? 9 : 4;
                    tabButton.childY[1] = open ? 10 : 4;
                    JournalHelper.applyTextStyle(tabText, tabText.font, open ? 16108935 : 12897474, open, !open);
                }

            }
        }
    }

    /**
     * Shifts the tray by +25 when opening and -25 when closing and changes its height by the
     * opposite amount, so an open and close pair restores both; calls must alternate, which
     * setPanelOpen ensures.
     */
    public static void slidePanel(Widget[] widgets, Widget container, boolean open) {
        int slideOffset = open ? 25 : -25;
        JournalHelper.moveChild(container, 28001, 0, slideOffset);
        Widget tabTray = widgets[28001];
        tabTray.height -= slideOffset;
    }
}
