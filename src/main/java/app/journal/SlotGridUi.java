/*
 * Lays out a fixed 16-row grid under widget 59363 in two modes: tall 47-pixel rows showing slot
 * tiles when a slot array is given, or compact 32-pixel rows when it is null. Each row 59450+i is
 * paired with the tile 62559+i, and every rebuild refreshes pin buttons and the grid's predicate
 * count through JournalLayout. isGridRoot recognises the tall mode by the 47 height, and
 * getFirstEmptySlot reads row visibility to find where the shown rows end.
 */
package app.journal;

import app.loader.IndexPredicate;
import app.sprite.WidgetSprite;

public abstract class SlotGridUi {
    public static final WidgetSprite orbSprite = new WidgetSprite("Orbs/worldmap", 1.0F, 1.0F);

    public static void rebuildSlotGrid(Widget[] widgets, TypedValue[] slots) {
        Widget grid = widgets == null ? null : widgets[59363];
        Widget gridSprite = widgets == null ? null : widgets[62559];
        if (grid == null || gridSprite == null) {
            return;
        }

        boolean showRewards = slots != null;
        int rowHeight = showRewards ? 47 : 32;
        // With slots the grid is always rebuilt; with null it is rebuilt only if it is not already
        // in compact mode, so repeated compact calls do nothing.
        if (showRewards || grid.rowHeight != 32) {
            grid.rowHeight = rowHeight;

            for(int i = 0; i < 16; ++i) {
                Widget row = widgets[59450 + i];
                Widget tile = widgets[62559 + i];
                // Rows past the end of slots get a null slot, which hides their tile.
                TypedValue slot = showRewards && i < slots.length ? slots[i] : null;
                grid.childY[i] = i * rowHeight;
                row.height = rowHeight;
                Widget title = widgets[row.childIdList[0]];
                title.height = rowHeight - 2;
                row.childX[2] = showRewards ? 49 : 6;
                row.childX[1] = showRewards ? 49 : 6;
                row.childY[2] = showRewards ? 13 : 15;
                row.childX[3] = showRewards ? 49 : 303;
                row.childY[3] = showRewards ? 34 : 3;
                // Child 3 moves under the title in tall mode, and its model and selection are
                // switched off there.
                widgets[row.childIdList[3]].modelVisible = !showRewards;
                widgets[row.childIdList[3]].selectable = !showRewards;
                row.childY[4] = showRewards ? 34 : 16;
                row.childY[5] = showRewards ? 1 : 0;
                row.childY[6] = showRewards ? 3 : 2;
                row.childY[7] = showRewards ? 35 : 17;
                tile.isHidden = slot == null;
                // Kind 'i' sets selectedIndex and 'n' sets hoverIndex, each -1 otherwise; 's'
                // takes a skill sprite, 'g' takes the orb when the value equals
                // tabSpriteNames.length or else widget 60040+value's image, and any other kind
                // uses widget 60040's image.
                tile.selectedIndex = slot != null && slot.kind == 'i' ? slot.value : -1;
                tile.hoverIndex = slot != null && slot.kind == 'n' ? slot.value : -1;
                tile.image = slot == null ? null : (slot.kind == 's' ? SkillUnlockPage.getSkillSprite(slot.value) : (slot.kind == 'g' ? (slot.value == JournalLayout.tabSpriteNames.length ? orbSprite : widgets[60040 + slot.value].image) : widgets[60040].image));
                JournalLayout.updatePinButton(widgets, i);
            }

            JournalLayout.countMatchingPredicate(widgets, 59363, new IndexPredicate(3));
        }
    }

    public static boolean isSlotWidget(int id) {
        // True for the 16 tile ids 62559..62574.
        return id >= 62559 && id < 62575;
    }

    public static boolean isSlotHit(Widget[] widgets, Widget hovered, int groupId, int x, int y) {
        if (isGridRoot(hovered) && groupId == hovered.childIdList[0]) {
            Widget image = widgets[groupId + 2430];
            // Hit test in widget-local coordinates against an image box starting at x 259, y 1,
            // and only while that image is shown.
            return !image.isHidden && x >= 259 && x < 259 + image.width && y >= 1 && y < 1 + image.height;
        } else {
            return false;
        }
    }

    public static int getGridSpacing(Widget[] widgets) {
        Widget grid = widgets == null ? null : widgets[59363];
        return grid == null ? 32 : grid.rowHeight;
    }

    public static boolean isGridRoot(Widget widget) {
        return widget != null && widget.parentId == 59363 && widget.height == 47;
    }

    /**
     * Returns the index of the first hidden row (16 when all are shown), -1 when a shown row
     * follows a hidden one, and 0 when there is no grid.
     */
    public static int getFirstEmptySlot(Widget[] widgets) {
        Widget grid = widgets == null ? null : widgets[59363];
        if (grid == null) {
            return 0;
        } else {

            int firstHiddenSlot;
            for(firstHiddenSlot = 0; firstHiddenSlot < 16 && !widgets[59450 + firstHiddenSlot].isHidden; ++firstHiddenSlot) {
            }

            // Any visible row after the first hidden one means the rows are not contiguous.
            for(int i = firstHiddenSlot + 1; i < 16; ++i) {
                if (!widgets[59450 + i].isHidden) {
                    return -1;
                }
            }

            return firstHiddenSlot;
        }
    }
}
