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
package app.journal;

import app.sprite.WidgetSprite;
import render.text.Font;
import app.base.DeviceKeyUtil;
import app.base.StringUtil;
import java.util.Locale;

// Journal label, sprite and filter tables, and the methods that update widget text,
// highlights, filters and visibility.
public abstract class JournalLayout {
    public static final String[] chapterFilterNames = {
        "All chapters",
        "Ready to claim",
        "Open chapters",
        "Locked chapters",
        "Claimed chapters",
    };
    /**
     * Indexed by a three-bit style mask where 1 is melee, 2 ranged and 4 magic, so 3 reads "Melee
     * or ranged" and 7 all three; index 0 is the empty entry used when no style is set.
     */
    public static final String[] combatStyleNames = {"", "Melee", "Ranged", "Melee or ranged", "Magic", "Melee or magic", "Ranged or magic", "Melee, ranged or magic"};

    public static final String[] killFilterNames = {"All", "Defeated", "Undiscovered"};
    /**
     * Its length drives the per-category loop in updateOverview and the id range accepted by
     * isCategoryButtonWidget, three ids per category.
     */
    public static final String[] categories = {"Bosses", "Monsters", "Minigames", "Pets", "Other rewards", "Overall"};
    public static final int[] categoryIcons = {2, 0, 3, 6, 1, 4};

    public static final int[] activityIconIds = {11286, 4151, 6570, 9975, 6199, -1};

    public static final int[] minigameItemIds = {37017, 37019, 37021, 59994, 60004};

    public static final WidgetSprite atlasFrameSprite = new WidgetSprite("Journal/AtlasFrame_v3", 1.0f, 1.0f);
    public static final WidgetSprite atlasPortraitSprite = new WidgetSprite("Journal/AtlasPortrait_v3", 1.0f, 1.0f);
    public static final WidgetSprite atlasPortraitSelectedSprite = new WidgetSprite("Journal/AtlasPortraitSelected_v3", 1.0f, 1.0f);

    public static final String[] tabSpriteNames = {
        "Journal/TabAdventure_v2",
        "Journal/TabCollection_v2",
        "Journal/TabKills_v2",
        "Journal/TabActivity_v2",
        "Journal/TabAchievements_v2"
    };

    public static final int[] tabWidgetIds = {
        59301,
        60014,
        59007,
        59008,
        60020
    };

    /**
     * selectOption pairs entry i with background id 59950+i and label id 59955+i, so this length
     * of five limits the accepted ids to 59950 through 59954.
     */
    public static final int[] guideItemIds = {41014, 59960, 59961, 59962, 59963};
    public static final int[] guideTabItemIds = {36, 31, 35, 29, 43};

    public static final String[][] SpriteRows;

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
                        int scroll = list.scrollY;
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
                        list.scrollY = StringUtil.clampScroll(list.contentHeight, viewHeight, target, 0);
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
                            // before a widget is written, so the update is all or nothing.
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
                            button.name = "View " + names[k];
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
                setToggleState(60015, true, children);
                setToggleState(60016, true, children);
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
                for (int k = 0; k < categories.length; k++) {
                    children[60005 + k].caption = "--";
                    updateProgressBar(children, k);
                }
            }
        }
    }

    /**
     * Maps ids 59950–59954 to options 0–4 and returns false, changing nothing, for any other id.
     * Only the chosen option's guideItemIds widget stays visible and only its background gets the
     * selected color; updateRecommendation uses id 59951, option 1.
     */
    public static boolean selectOption(Widget[] children, int widgetId) {
        int index = widgetId - 59950;
        if (index < 0 || index >= guideItemIds.length) {
            return false;
        }
        // True only when both 61933 and 64908 are hidden.
        boolean fullscreen = children[61933].isHidden && children[64908].isHidden;
        for (int i = 0; i < guideItemIds.length; i++) {
            boolean selected = i == index;
            children[guideItemIds[i]].isHidden = !selected;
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
        } else if (font != null && font.stringWidth(text) > available) {
            text = !attackType.isEmpty() && font.stringWidth(attackText) <= available ? attackText : shortText;
        }

        label.caption = text;
        // A null font counts the text as zero width. Example: container 200, reserved 32 and text
        // 100 give width 132, so x = (200 - 132) / 2 + 32 = 66, which puts the text just past the
        // icon area.
        int width = reserved + (font != null ? font.stringWidth(text) : 0);
        container.childX[index] = (container.width - width) / 2 + reserved;
    }

    /**
     * Gives a widget the atlas frame look. A new sprite is built only when isAtlasFrame reports
     * the widget lacks it, so repeated calls do not replace an existing frame.
     */
    public static void applyAtlasFrameStyle(Widget widget) {
        widget.styleType = 3;
        widget.actionKind = 0;
        widget.transparency = 0;
        widget.color = 0x111A1D;
        if (!isAtlasFrame(widget)) {
            widget.sprite = new WidgetSprite("Journal/AtlasFrame_v3", 1.0f, 1.0f);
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
        if (caption == null || caption.length() != QuestData.slotCount + 2 || caption.charAt(1) != '|') {
            return -1;
        }
        int value = caption.charAt(0) - '0';
        return value >= 0 && value < QuestData.slotCount ? value : -1;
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
        header.name = searchText;
        searchLabel.caption = searchText;
        Font font = queryField.font;
        queryField.caption = truncateToWidth(queryField.width, font, text);
        // Only the activity field gets the full query as a tooltip, null when empty, and a fixed
        // tint.
        if (!monster) {
            queryField.tooltip = text.isEmpty() ? null : text;
            queryField.tint = 0xC4CCC2;
        }
    }

    /**
     * Acts only when the flag actually changes, and redraws only while the root is active, so
     * repeat calls cost nothing.
     */
    public static void setRootExpanded(Widget[] children, boolean expanded) {
        Widget root = getRootWidget(children);
        if (root != null && root.expanded != expanded) {
            root.expanded = expanded;
            if (root.active) {
                refreshPanel(children, true);
                updateEmptyMessage(children, root);
            }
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
        return offset >= 0 && offset < categories.length * 3 && offset % 3 == 1;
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

}
