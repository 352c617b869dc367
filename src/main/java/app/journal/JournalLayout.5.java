/*
 * Fits, fills and positions journal interface widgets. Every method works on a shared Widget array
 * indexed by fixed widget ids. Row-based widgets sit at a base id plus a row or step index, so one
 * id scheme links the label, pin, icon and tint widgets of a row. Methods compute captions,
 * colours, visibility, widths and child offsets directly on those widgets. Some finish by calling
 * a shared refresh such as updateChapterButtons, so callers change state and rely on the method to
 * re-lay out.
 */
package app.journal;

import app.base.Utils;
import app.sprite.WidgetSprite;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import render.text.Font;
import render.Raster;

public abstract class JournalLayout {
    public static final String[] chapterFilterNames = {
        "All chapters","Ready to claim","Open chapters","Locked chapters","Claimed chapters",
    };
    public static final String[] sortLabels = {
        "Name A-Z >","Name Z-A >","Most done >","Least done >",
    };
    /**
     * The index works as a bit set: 1 is melee, 2 ranged and 4 magic. Index 6 is 2|4, "Ranged or
     * magic", and index 0 selects no style.
     */
    public static final String[] combatStyleNames = {
        "","Melee","Ranged","Melee or ranged","Magic","Melee or magic","Ranged or magic","Melee, ranged or magic",
    };
    public static final String[] killFilterNames = {"All","Defeated","Undiscovered"};
    /**
     * The last entry, "Overall", is the one updateProgressBar gives the highlight colour, by
     * comparing against categories.length - 1.
     */
    public static final String[] categories = {
        "Bosses","Monsters","Minigames","Pets","Other rewards","Overall",
    };

    public static final WidgetSprite atlasPortraitSelectedSprite =
        new WidgetSprite("Journal/AtlasPortraitSelected_v3", 1f, 1f);

    public static final int[] tabWidgetIds = {59301, 60014, 59007, 59008, 60020};

    /** Pixel-art rows for the small generated sprites. */
    public static final String[][] SpriteRows;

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
            int txtRight = 303 - tvFont.measureWidth(pinBg.caption) - iconW - 2 - 6;
            return truncateToWidth(txtRight - root.childX[3], tvFont, normalLabel);
        }
        if (col == 0) {
            Widget tv = w[61900 + row];
            if (tv == null || tv.isHidden) return normalLabel;
            // The text can run up to the button's x position in the row, less 12 px.
            int btnLeft  = root.childX[JournalHelper.childIndex(tv.modelId, root)];
            return truncateToWidth(btnLeft - 12, tvFont, normalLabel);
        }
        if (col == 1) {
            Widget pinBg = w[61240 + row];
            if (pinBg == null || pinBg.isHidden) return normalLabel;
            Widget icon = w[62542 + row];
            int iconW   = (icon != null && !icon.isHidden) ? icon.width + 5 : 0;
            int txtRight = 287 - tvFont.measureWidth(pinBg.caption) - iconW;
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
    public static void drawBorderedBox(boolean isNew, int x, int y, int width, int height) {
        int outer = isNew ? 0x977347 : 0x624E36;
        int inner = isNew ? 0x3D3426 : 0x232521;
        int glint = isNew ? 0x6B5236 : 0x3E3A2D;
        Raster.fillOutline(x, y, width, height, outer, 255);
        Raster.fillOutline(x + 1, y + 1, width - 2, height - 2, inner, 255);
        Raster.fillOutline(x + 2, y + 2, width - 4, 1, glint, 255);
    }

    public static void fillQuestGuide(Widget[] w, String state, String rewards) {
        // The length check comes first, so a shorter array returns before any guide widget id is
        // indexed.
        if (w == null || w.length <= 63000) return;
        Widget root = w[63000];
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
        list.scrollOffset = 0;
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
            empty.caption = Utils.StringUtil.joinToBuilder("No ", state, "goals ")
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
        if (font == null || font.measureWidth(text) <= count) return text;
        int len = text.length();
        while (len > 0 && font.measureWidth(text.substring(0, len) + "...") > count) len--;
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
        w[62973].name = label.isEmpty()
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

        int selected = getSelectedIndex(w);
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
        button.name = pinned ? "Unpin objective" : "Pin objective";
        button.color = pinned ? 0x425651 : 0x111A1D;
        label.caption = pinned ? "Unpin" : "Pin";
        label.color = pinned ? 0xF5CD87 : 0xFFF2D7;

        Widget value = w[59402 + idx * 3];
        Font font = value.font;
        int valueWidth = font == null ? 68 : font.measureWidth(value.caption);
        // Grid rows use a fixed x of 259. Other rows place the button left of the value text: row
        // width minus 13, the value's width, and 44.
        int x = SlotGridUi.isGridRoot(row) ? 259 : row.width - 13 - valueWidth - 44;
        row.childX[JournalHelper.childIndex(button.modelId, row)] = x;
        row.childX[JournalHelper.childIndex(label.modelId, row)] = x;
    }

    public static Widget createSpriteWidget(Widget[] w, int id, int parent, int spriteIndex) {
        WidgetSprite sprite = buildSpriteFromRows(
            SpriteRows[spriteIndex],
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
            : selected ? 54 : (buttons.hoverEnabled ? 193 : 0) + 271;
        buttons.childX[JournalHelper.childIndex(resume.modelId, buttons)] = x;
        buttons.childX[JournalHelper.childIndex(complete.modelId, buttons)] = x;
        complete.width = width;
        resume.lineSpacing = width;
        resume.width = width;
        resume.fontSize = compact ? 20 : 25;
        resume.height = resume.fontSize;
        setValueForKey(resume.modelId, y, buttons);
        // The complete button sits 3 px below the resume button in compact mode, or 6 px
        // otherwise.
        setValueForKey(complete.modelId, y + (compact ? 3 : 6), buttons);
    }

    public static void setToggleState(Widget[] w, int button, int shadow, boolean enabled) {
        Widget b = w[button];
        b.actionKind = enabled ? 1 : 0;
        // A hoverWidgetId of -1 turns off hover feedback for a disabled button. An enabled button
        // hovers on itself.
        b.hoverWidgetId = enabled ? b.modelId : -1;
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
            value.color = index == categories.length - 1 ? 0xF5CD87 : 0xFFF2D7;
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
        w[60001].name = value.isEmpty() ? "Search collections" : "Edit collection search";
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
        container.childX[JournalHelper.childIndex(first, container)] = x;
        container.childX[JournalHelper.childIndex(second, container)] = x;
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
            visible * root.layoutY
        );
        // The offset is recomputed against the new heights, because a shrinking list could leave
        // the old offset past the end.
        root.scrollOffset = Utils.StringUtil.clampOffset(root.scrollHeight, root.height, root.scrollOffset, 0);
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
        int valueWidth = font == null ? 43 : font.measureWidth(value.caption);
        // The suffix, a 3 px gap and the value are centred within the prefix's span. Prefix 100,
        // suffix 10 and value 43 give an offset of (100 - 10 - 3 - 43) / 2 = 22.
        int x = container.childX[JournalHelper.childIndex(prefix.modelId, container)]
            + (prefix.width - suffix.width - 3 - valueWidth) / 2;
        container.childX[JournalHelper.childIndex(suffix.modelId, container)] = x;
        container.childX[JournalHelper.childIndex(value.modelId, container)] = x + suffix.width + 3;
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
}
