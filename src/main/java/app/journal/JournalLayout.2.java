/*
 * Writes captions, colours, sizes, positions and visibility straight into a shared Widget array
 * addressed by fixed indices, so every method assumes the array already reaches those indices.
 * Most methods end by calling a refresh helper (scroll height, progress counter, chapter buttons,
 * header tabs) so that the layout derived from them stays in step with what they just changed.
 * Header expansion moves widgets by relative offsets, so expand and collapse calls must alternate.
 * Tab background sprites are built once per slot and state from the tab atlas and then served from
 * spriteCache.
 */
package app.journal;

import base.Utils;
import java.util.ArrayList;
import java.util.List;
import app.sprite.WidgetSprite;
import render.text.Font;

// Fills in, lays out and refreshes the journal's widgets.
public abstract class JournalLayout {
    public static final String[] chapterFilterNames = {"All chapters", "Ready to claim", "Open chapters", "Locked chapters",
            "Claimed chapters"};
    public static final String[] collectionSortLabels = {"Name A-Z >", "Name Z-A >", "Most done >", "Least done >"};
    /**
     * One horizontal shift per header tab pair; setHeaderExpanded moves children 37015+2i and
     * 37016+2i by entry i, negated when collapsing, so its length fixes how many pairs move.
     */
    public static final int[] headerTabShifts = {-28, -31, -34, -38};
    public static final String[] collectionCategoryNames = {"All collections", "Bosses", "Monsters", "Minigames", "Pets", "Other rewards"};
    public static final int[] categoryGroupStarts = {0, 4, 6};
    public static final String[] combatStyleNames = {"", "Melee", "Ranged", "Melee or ranged", "Magic", "Melee or magic",
            "Ranged or magic", "Melee, ranged or magic"};
    public static final int[] categoryOrder = {2, 0, 3, 6, 1, 4};
    public static final int[] categoryIconItemIds = {11286, 4151, 6570, 9975, 6199, -1};
    /**
     * getTabTarget maps the widgets 60333, 60336, 60339 and so on, three ids apart, onto these
     * entries in order.
     */
    public static final int[] tabTargetIds = {37017, 37019, 37021, 59994, 60004};
    public static final WidgetSprite atlasPortraitSprite = new WidgetSprite("Journal/AtlasPortrait_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasPortraitSelectedSprite = new WidgetSprite("Journal/AtlasPortraitSelected_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasTabSprite = new WidgetSprite("Journal/AtlasTab_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasTabSelectedSprite = new WidgetSprite("Journal/AtlasTabSelected_v3", 1.0F, 1.0F);
    /**
     * getWidgetSprite treats a parent id from entry 1 through the last entry as a guide tab
     * parent; entry 0 is not part of that range.
     */
    public static final int[] guideItemIds = {41014, 59960, 59961, 59962, 59963};
    public static final String[] guideTabNames = {"Quests", "Guide", "Travel", "Logs", "Account"};
    /**
     * Indexed as [slot][state], where state 0 is the plain atlas and 1 the selected atlas;
     * getWidgetSprite fills an entry on first successful build.
     */
    public static final WidgetSprite[][] spriteCache;
    public static final int[] tabIconIds;
    public static final String[] collectionNames;
    public static final int[] tabWidths;
    public static final int[] tabColors;
    public static final String[][] tabLabels;
    public static final String[] tabTitles;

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
            width.tint = 16773847;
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
                int tx = selected.font == null ? 43 : selected.font.stringWidth(selected.caption);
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
            popup.name = sourceEntry.opensLog ? "Open Collection log" : "View drops";
            // The action is offered only to account-visible rows that open a log or carry a
            // non-negative target id; otherwise the popup is inert and has no hover widget.
            boolean show = isAccountVisible && (sourceEntry.opensLog || sourceEntry.targetId >= 0);
            popup.isHidden = !show;
            selected.isHidden = !show;
            popup.actionKind = show ? 1 : 0;
            popup.hoverWidgetId = show ? popup.modelId : -1;
        }
        Widget list = widgets[61285];
        // Scroll offset resets to the top before the scroll height is recomputed, so a shorter
        // list cannot leave the view past its end.
        list.rowCount = sources.length;
        list.scrollOffset = 0;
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
        title.name = "Sort chapters (" + switch (index) {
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
        listWidget.scrollOffset = 0;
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
        setWidgetHeight(widgets, 59552, (seal ? 156 : 142) + (panel.hoverEnabled ? 193 : 0));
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
        bar.name = Utils.concat3("Filter chapters (", name, ")");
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
        updatePanelState(widgets, true, pane);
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
                    if(index < tabTargetIds.length && widgets[widgetId].actionKind == 1) {
                        target = tabTargetIds[index];
                    }
                }
            }
        }
        return target;
    }

    public static void setHeaderExpanded(Widget[] widgets, Widget header, boolean expanded) {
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
        for(int i = 0; i < headerTabShifts.length; i++) {
            int offset = i * 2;
            int shiftX = headerTabShifts[i] * direction;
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
            tab.parentId = tabs.modelId;
            // Tab height becomes 44 or 17, and its label and the label's base height are set one
            // pixel shorter.
            label.height = label.baseHeight = (tab.height = tabs.tabHeight) - 1;
            label.color = 16773847;
            label.tint = 16108935;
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
            refreshHeaderTabs(widgets);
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

    public static void layoutActionButtons(Widget[] widgets) {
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
            int modelId = widget.modelId;
            if(modelId == 59303) {
                index = 2;
            } else {
                int offset = modelId - 59950;
                if(offset >= 0 && offset < guideTabNames.length) {
                    index = modelId - 59947;
                }
            }
        } else if(parentId >= guideItemIds[1] && parentId <= guideItemIds[guideItemIds.length - 1]) {
            int modelId = widget.modelId;
            int offset = modelId - 59964;
            if(modelId == 61001 || offset >= 0 && offset < collectionNames.length) {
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
        WidgetSprite cached = spriteCache[index][state];
        if(cached != null) {
            return cached;
        }
        WidgetSprite template = state != 0 ? atlasTabSelectedSprite : atlasTabSprite;
        // An unloaded template returns null without caching, so a later call tries again.
        if(!template.isLoaded()) {
            return null;
        }
        int w = template.width;
        int h = template.height;
        if(w > 24 && h > 24) {
            int outW = widget.width * 2;
            int outH = widget.height * 2;
            if(outW > 24 && outH > 24) {
                widgetSprite = new WidgetSprite(outW, outH);
                widgetSprite.settings = template.settings;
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
                spriteCache[index][state] = widgetSprite;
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
        int comboX = JournalHelper.indexOfChild(37003, rewardBar);
        if(comboX < 0) {
            return text;
        }
        int splitX = JournalHelper.indexOfChild(title.modelId, rewardBar);
        if(splitX < 0) {
            return text;
        }
        // Room runs from the 37003 child's x to the title's x, minus the title's text width and
        // minus the bar's width plus 4 when the bar is visible; 8 more pixels are kept free.
        int maxX = rewardBar.childX[splitX] - title.font.stringWidth(title.caption) - (bar.isHidden ? 0 : bar.width + 4) - rewardBar.childX[comboX];
        return truncateToWidth(maxX - 8, font, text);
    }
}
