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
package app.journal;

import app.base.DeviceKeyUtil;
import app.base.StringUtil;
import app.sprite.WidgetSprite;
import render.text.Font;

// This file holds one section of the JournalLayout class: the static
// constants and the layout, visibility and text helpers that arrange journal
// widgets. The members below are declared elsewhere in the class and are used here:
//   public static void setWidgetScroll(int index, Widget widget)
//   public static void setSortOrder(Widget[] widgets, int offset)
//   public static void updateResetButtons(Widget[] widgets)
//   public static void slideTabs(Widget[] widgets, Widget widget, boolean visible)
//   public static void layoutJournalPanel(Widget widget, boolean visible)
//   public static void updateRaidRewardPanel(Widget[] widgets)
//   public static void setAltIconVisible(Widget[] widgets, boolean visible)
//   public static void updateChapterButtons(Widget[] widgets)
//   public static void updateObjectivePanel(Widget[] widgets, int index)
//   public static String truncateToWidth(int maxWidth, Font font, String text)
//   public static void layoutButtons(Widget[] widgets, Widget widget, boolean visible)
//   public static WidgetSprite buildSpriteFromRows(String[] rows, long seed, int index, int size)
//   public static void setValueForKey(int key, int value, Widget widget)
//   public static boolean isReady(Widget[] widgets)
//   public static boolean isLoaded(Widget[] widgets)
//   public static Widget createWidget(Widget[] widgets, int index, int parentId, int slot, int width, int height)
//   public static void updateItemMark(int itemIndex, boolean visible, Widget[] widgets)
//   public static void setSidePanelVisible(Widget[] widgets, boolean visible)
//   public static void setWidgetHeight(Widget[] widgets, int index, int height)
//   public static void resetWidget(Widget widget)
public abstract class JournalLayout {

    /**
     * Added to the height of a hovered page, so the base height of 334 becomes 527.
     */
    public static final int EXTRA_HEIGHT = 193;

    /**
     * Entries follow a three-bit pattern: indices 1, 2 and 4 name single styles, and 3, 5, 6 and 7
     * name their combinations. Index 0 is empty.
     */
    public static final String[] combatStyleNames = new String[]{"", "Melee", "Ranged", "Melee or ranged", "Magic", "Melee or magic", "Ranged or magic", "Melee, ranged or magic"};

    /**
     * updateVisibility hides all of these together whenever filter text, show-all or the scroller
     * is active, and skips any that are null.
     */
    public static final int[] widgetIds = new int[]{37002, 37003, 37004, 37005, 37006, 37013, 37014, 37274, 37463, 37464};

    public static final int[] minigameItemIds = new int[]{37017, 37019, 37021, 59994, 60004};

    /**
     * Built once when the class loads and handed out by getDashSprite.
     */
    public static final WidgetSprite atlasDecorationSprite = buildSpriteFromRows(new String[]{
            ".++...++.",
            "+..+.+..+",
            "+...+...+",
            "+..+.+..+",
            ".++...++."
    }, 6366201252859216127L, 1118481, 1118481);

    public static final String[] tabSpriteNames = new String[]{"Journal/TabAdventure_v2", "Journal/TabCollection_v2", "Journal/TabKills_v2", "Journal/TabActivity_v2", "Journal/TabAchievements_v2"};
    public static final int[] tabWidgetIds = new int[]{59301, 60014, 59007, 59008, 60020};
    public static final int[] guideItemIds = new int[]{41014, 59960, 59961, 59962, 59963};
    /**
     * Lookup table for remapId, where entry i replaces the id 59964 + i.
     */
    public static final int[] addTextRow;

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
        widget.hoverEnabled = hovered;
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
        } else if (id == 63000) {
            int scrollHeight = QuestData.entryCount;
            Widget scrollContainer = widgets[63003];
            Widget scrollBar = widgets[63004];
            scrollContainer.height = 301 + extra;
            scrollBar.height = 245 + extra;
            Widget scrollThumb = widgets[63010];
            scrollThumb.height = 192 + extra;
            // The thumb's x is recomputed after its height changes, because the valid scroll range
            // depends on that height.
            scrollThumb.x = StringUtil.clampScroll(scrollThumb.scrollHeight, scrollThumb.height, scrollThumb.x, 0);
            setValueForKey(63008, 271 + extra, widgets[63000]);
            setValueForKey(63009, 277 + extra, widgets[63000]);
        } else if (id == 63500) {
            WidgetSprite cachedSprite = MonsterDropsPage.sprite;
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
            scrollThumb.x = Math.min(scrollThumb.x, scrollThumb.scrollHeight - scrollThumb.height);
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
                    mapSection.childOffsets[7 + base] = left;
                    mapSection.childOffsets[8 + base] = left + 5;
                    mapSection.childOffsets[9 + base] = left + 24;
                    mapSection.childOffsets[10 + base] = left + 12;
                    mapSection.childOffsets[11 + base] = left + 16;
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
            widget.childOffsets[7] = 271 + extra;
            widget.childOffsets[8] = 276 + extra;
            widget.childOffsets[9] = 277 + extra;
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
     * Two ids have fixed targets. Otherwise, for example, 59966 maps to addTextRow[2] when the
     * table is long enough, while 59963 gives index -1 and is returned unchanged.
     */
    public static int remapId(int id) {
        if (id == 41024) {
            return 60101;
        } else if (id == 41026) {
            return 60701;
        } else {
            int index = id - 59964;
            return index >= 0 && index < addTextRow.length ? addTextRow[index] : id;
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
                if (font.stringWidth(text) <= maxScrollOffset) {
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

        int[] indexesArray = widgetIds;
        for (int index : indexesArray) {
            Widget widget = widgets[index];
            if (widget != null) {
                widget.isHidden = hasFilterText || hasShowAllItems || shouldShowScroller;
            }
        }

        // These refreshes run after every flag above is set, so each panel reads the final
        // visibility.
        BarrowsInterface.refresh(widgets);
        JournalHelper.refreshFilterPanel(widgets);
        setSidePanelVisible(widgets, widgets[62643].toggleState != 0);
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
        scrollWidget.x = Math.min(scrollWidget.x, scrollWidget.scrollHeight - scrollWidget.height);
    }

    public static void cycleTabMode(Widget[] widgets) {
        int[] v = androidx.fragment.app.N_2.e(4);
        // The current mode's position in the sequence from N_2.e(4) is advanced by one, and the
        // modulo wraps the last entry back to the first.
        int current = androidx.fragment.app.N_2.d(widgets[59362].pageIndex);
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
        Widget widget1 = widgets[61284];
        widget.isHidden = text.isEmpty();
        widget1.caption = widget.isHidden ? "Where to get this" : "Sources";
        Font font = widget1.font;
        // The label gets whatever width the header caption leaves out of 177 px. A caption 50 px
        // wide leaves 127, and 44 px is assumed when the header has no font.
        int maxWidth = 177 - (font == null ? 44 : font.stringWidth(widget1.caption));
        widget.caption = widget.isHidden ? "" : truncateToWidth(maxWidth, widget.font, text);
    }

    /**
     * Creates a 487x334 root under its own id. A 301-high child from slot is attached at (0,0) as
     * child 0, and a 133x245 child from priority is attached at (5,51) as child 1. These sizes
     * match the base heights that layoutWidgets later grows.
     */
    public static Widget createEntryWidget(Widget[] widgets, int id, int slot, int priority, int viewMode) {
        Widget widget2 = createWidget(widgets, id, id, 0, 487, 334);
        widget2.setViewMode(viewMode);
        Widget widget3 = createWidget(widgets, slot, id, 3, 487, 301);
        widget3.color = 1120797;
        resetWidget(widget3);
        widget2.attachChild(0, widget3.id, 0, 0);
        Widget widget4 = createWidget(widgets, priority, id, 3, 133, 245);
        widget4.color = 1778985;
        widget2.attachChild(1, widget4.id, 5, 51);
        return widget2;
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
        return widget.id == 41029 && "--".equals(widget.caption) ? atlasDecorationSprite : null;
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
        if (widget == null || widget.isHidden || widgets[guideItemIds[1]].isHidden) {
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
        int currentEntryCount = widget.childIds.length > 1 && widget.childIds[1] == 59050 ? 1 : 0;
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
            layoutJournalPanel(widget, false);
        }

        int offset = visible ? 32 : -32;
        // While open, children sit 32 px lower, so closing subtracts 32 to test positions in
        // closed coordinates. For 37000, an open child at 70 tests as 38, which lies in 20 to 66,
        // and moves to 38; a child at 100 tests as 68 and stays.
        int desForPanel = visible ? 0 : 32;

        int index;
        for (index = 0; index < widget.childIds.length; ++index) {
            int id = widget.childIds[index];
            int value = widget.childOffsets[index];
            int relativePos = value - desForPanel;
            if (id != closeIcon && id != headetIcon && id != 5384 && relativePos >= 20 && relativePos <= contentUpperBound) {
                widget.childOffsets[index] = value + offset;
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
            layoutJournalPanel(widget, true);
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
                widgets[61270].childOffsets[JournalHelper.indexOfChild(61290, widgets[61270])] = widgets[61270].height - 34;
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
}
