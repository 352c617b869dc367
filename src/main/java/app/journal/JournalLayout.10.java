/*
 * Builds the journal's achievement tab as a tree of widgets stored by id in one shared Widget
 * array, then keeps its 32 achievement rows in step with state held on the root widget.
 * buildAchievementTab creates every child of container 59500 and the extra widgets on each row
 * once. updateAchievementRows, mapAchievementWidget and the small setters later read and write
 * those same array slots by fixed id, so the ids chosen at build time tie all the methods
 * together. Several readers first check getRootWidget or getHeaderWidget and do nothing when it is
 * null, so they can run before the tab is built.
 */
package app.journal;

import app.base.LayoutUtil;
import app.loader.IndexPredicate;
import app.sprite.WidgetSprite;
import java.util.Arrays;
import render.text.Font;

public abstract class JournalLayout
{
    public static final String[] chapterFilterNames = {"All chapters", "Ready to claim", "Open chapters", "Locked chapters",
            "Claimed chapters"};
    public static final String[] taskFilterNames = {"All", "To do", "Done"};
    public static final WidgetSprite orbsIcon = new WidgetSprite("Orbs/worldmap", 0.54545456F, 0.54545456F);
    public static final String[] sortOrderNames = {"Name A-Z", "Name Z-A", "Most complete", "Least complete"};
    /**
     * Ordered so that index bits 1, 2 and 4 select melee, ranged and magic; for example 3 (1|2) is
     * "Melee or ranged" and 7 is all three. Index 0 has no style name.
     */
    public static final String[] combatStyleNames = {"", "Melee", "Ranged", "Melee or ranged", "Magic", "Melee or magic",
            "Ranged or magic", "Melee, ranged or magic"};
    public static final String[] killFilterNames = {"All", "Defeated", "Undiscovered"};
    public static final int[] columnOffsets = {28, 58, 80};
    public static final int[] trackedItemIds = {37002, 37003, 37004, 37005, 37006, 37013, 37014, 37274, 37463, 37464};
    public static final WidgetSprite atlasPortraitSelected = new WidgetSprite("Journal/AtlasPortraitSelected_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasClose = new WidgetSprite("Journal/AtlasClose_v3", 1.0F, 1.0F);
    /**
     * Drawn by spriteFromPattern from a five-row, nine-column grid of '.' and '+' characters
     * rather than loaded by sprite name.
     */
    public static final WidgetSprite infinityIcon = spriteFromPattern(new String[] {".++...++.", "+..+.+..+", "+...+...+", "+..+.+..+", ".++...++."},
            6366201252859216127L, 1118481, 1118481);
    public static final WidgetSprite atlasTabSprite = new WidgetSprite("Journal/AtlasTab_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasTabSelected = new WidgetSprite("Journal/AtlasTabSelected_v3", 1.0F, 1.0F);
    /**
     * Parallel to tabIds, one entry per journal tab; buildAchievementTab also borrows entries 2
     * and 3 as category icons and entry 2 as the encounter image.
     */
    public static final String[] tabSpriteNames = {"Journal/TabAdventure_v2", "Journal/TabCollection_v2", "Journal/TabKills_v2",
            "Journal/TabActivity_v2", "Journal/TabAchievements_v2"};
    public static final int[] tabIds = {59301, 60014, 59007, 59008, 60020};
    /**
     * Eleven categories; buildAchievementTab gives each one four child slots, and
     * updateAchievementRows uses a row's kind as an index into this same list when it picks an
     * icon.
     */
    public static final String[] categoryNames = {"Overview", "Quests", "Skills", "Combat", "Activities", "Minigames", "Collection",
            "Bosses", "Timed", "Luck", "Exploration"};
    /**
     * Indexed by category position; only entries 0 to 6 are read, because categories 7 and up use
     * named sprites instead.
     */
    public static final int[] categorySpriteIds;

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

        adventure.setChild(2, header.modelId, 16, 57);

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

            adventure.setChild(y++, achievementName.modelId, 9, 0);

            if (widgetId == 10)
            {
                achievementCount = createTextWidget(targets, 62413, 59500, categoryName, 82, fonts[0], 16773847);
            }
            else
            {
                achievementCount = createTextWidget(targets, 59540 + widgetId, 59500, categoryName, 82, fonts[0], 16773847);
            }

            adventure.setChild(y++, achievementCount.modelId, 32, 0);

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

            adventure.setChild(y++, label.modelId, 132, 0);

            mappedId = iconWidgetId(widgetId);

            // Categories 0 to 6 use categorySpriteIds. Bosses (7) uses the Kills tab sprite and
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
                counter = createSpriteWidget(targets, mappedId, 59500, categorySpriteIds[widgetId]);
            }

            adventure.setChild(y++, counter.modelId, 14, 0);
        }

        // These two headings share one position, as do the two empty texts at 151,75 further down.
        adventure.setChild(y++, createTextWidget(targets, 59520, 59500, "Achievement progress", 309, fonts[2], 16773847).modelId, 151, 55);
        adventure.setChild(y++, createTextWidget(targets, 62411, 59500, "Luck", 309, fonts[2], 16773847).modelId, 151, 55);
        adventure.setChild(y++, createTextWidget(targets, 62412, 59500, "Luck milestones award 0 rank points.", 309, fonts[0], 12897474).modelId, 151, 93);
        adventure.setChild(y++, createScaledWidget(64884, 59500, 33, 33, 16, "Orbs/worldmap", targets).modelId, 151, 56);
        adventure.setChild(y++, createTextWidget(targets, 64882, 59500, "Exploration", 287, fonts[2], 16773847).modelId, 173, 55);

        // the landmark buttons take three child slots
        addLandmarkButtons(targets, fonts, adventure, y++, 62983, 62984, 62985, 257, 54);
        // addLandmarkButtons takes slot 52 and the two after it, so y moves from 53 to 55 before
        // the next child.
        y += 2;
        adventure.setChild(y++, createTextWidget(targets, 64883, 59500, "", 309, fonts[0], 12897474).modelId, 151, 75);
        adventure.setChild(y++, createTextWidget(targets, 59526, 59500, "", 309, fonts[0], 12897474).modelId, 151, 75);

        Widget encounter = createTextWidget(targets, 62403, 59500, "", 0, fonts[0], 16108935);

        encounter.modelVisible = true;
        encounter.selectable = true;
        adventure.setChild(y++, encounter.modelId, 460, 75);

        // Lays the four texts out as a 2x2 grid: index 0 goes to (151,91), 1 to (305,91), 2 to
        // (151,106) and 3 to (305,106).
        for (int triggerIndex = 0; triggerIndex < 4; triggerIndex++)
        {
            Widget trigger = createTextWidget(targets, 59522 + triggerIndex, 59500, "", 150, fonts[0], 16108935);

            adventure.setChild(y++, trigger.modelId, triggerIndex % 2 * 154 + 151, triggerIndex / 2 * 15 + 91);
        }

        // The grid's rows live at ids 60200 to 60231; addChapterRows fills them, and their name
        // captions sit at 59600 + 3 * row, which updateAchievementRows reads.
        Widget grid = createGridRow(targets, 59552, 59500, 309, 42, 64, 60200);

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
            Widget headerRow = targets[60200 + page];
            int rowChildCount = headerRow.childIdList.length;

            // Arrays are grown first because setChild writes by index, and indices rowChildCount
            // to rowChildCount + 4 do not yet exist.
            growRowArrays(rowChildCount + 5, headerRow);

            Widget icon = createContainer(targets, page + 62416, headerRow.modelId, 5, 14, 14);

            icon.isHidden = true;
            headerRow.setChild(rowChildCount, icon.modelId, 6, 2);
            sortText = createLabeledWidget(targets, page + 62900, headerRow.modelId, "Open boss in Kills", 53, 19);
            infoText = createTextWidget(targets, page + 62932, headerRow.modelId, "Kills >", 53, fonts[0], 16773847);
            infoText.selectable = true;
            infoText.isHidden = true;
            sortText.isHidden = true;
            headerRow.setChild(rowChildCount + 1, sortText.modelId, headerRow.width - 61, 15);
            headerRow.setChild(rowChildCount + 2, infoText.modelId, headerRow.width - 61, 19);
            scoreLabel = createLabeledWidget(targets, page + 64920, headerRow.modelId, "Pin achievement", 39, 14);
            scoreOr = createTextWidget(targets, page + 64952, headerRow.modelId, "Pin", 39, fonts[0], 16773847);
            scoreOr.selectable = true;
            // The pin pair starts disabled; the check button and its label start hidden until
            // updateAchievementRows decides a row has an action.
            setPairEnabled(targets, scoreLabel.modelId, scoreOr.modelId, false);
            headerRow.setChild(rowChildCount + 3, scoreLabel.modelId, headerRow.width - 45, 0);
            headerRow.setChild(rowChildCount + 4, scoreOr.modelId, headerRow.width - 45, 2);
        }

        adventure.setChild(y++, grid.modelId, 151, 124);

        Widget achievementListEmpty = createTextWidget(targets, 62405, 59500, "", 309, fonts[1], 16773847);

        achievementListEmpty.selectable = true;
        adventure.setChild(y++, achievementListEmpty.modelId, 151, 152);

        Widget pageHint = createTextWidget(targets, 62404, 59500, "", 128, fonts[0], 16773847);

        pageHint.selectable = true;
        adventure.setChild(y++, pageHint.modelId, 9, 277);

        Widget searchButton = createLabeledWidget(targets, 59553, 59500, "Search achievements", 96, 25);

        searchButton.hoverText = "Search achievements";
        searchButton.linkedIds = new int[] {59552};
        // Placed at the same spot as the searchText container added below.
        adventure.setChild(y++, searchButton.modelId, 151, 271);

        Widget searchLabel = createTextWidget(targets, 59554, 59500, "Search", 96, fonts[1], 16773847);

        searchLabel.selectable = true;
        adventure.setChild(y++, searchLabel.modelId, 151, 276);
        adventure.setChild(y++, createLabeledWidget(targets, 59506, 59500, "Change achievement sort order", 130, 25).modelId, 331, 271);

        Widget sortWidget = createTextWidget(targets, 59527, 59500, "Closest first", 130, fonts[0], 16773847);

        sortWidget.selectable = true;
        adventure.setChild(y++, sortWidget.modelId, 331, 277);

        Widget searchText = createContainer(targets, 62406, 59500, 0, 309, 25);

        // searchText holds its own thirteen children: search (0-1), previous page (2-3), page
        // label (4), next page (5-6) and the three filter button pairs (7-12).
        searchText.setMode(13);

        searchText.setChild(0, createLabeledWidget(targets, 60026, searchText.modelId, "Search achievements", 74, 25).modelId, 0, 0);

        Widget searchField = createTextWidget(targets, 62407, searchText.modelId, "Search", 74, fonts[1], 16773847);

        searchField.selectable = true;
        searchText.setChild(1, searchField.modelId, 0, 5);
        searchText.setChild(2, createLabeledWidget(targets, 60027, searchText.modelId, "Previous achievement page", 34, 25).modelId, 186, 0);

        Widget pageSearchButton = createTextWidget(targets, 62408, searchText.modelId, "<", 34, fonts[1], 16773847);

        pageSearchButton.selectable = true;
        searchText.setChild(3, pageSearchButton.modelId, 186, 5);

        Widget pageLabel = createTextWidget(targets, 62410, searchText.modelId, "", 49, fonts[0], 16773847);

        pageLabel.selectable = true;
        searchText.setChild(4, pageLabel.modelId, 222, 6);
        searchText.setChild(5, createLabeledWidget(targets, 60028, searchText.modelId, "Next achievement page", 35, 25).modelId, 274, 0);

        Widget nextPageButton = createTextWidget(targets, 62409, searchText.modelId, ">", 35, fonts[1], 16773847);

        nextPageButton.selectable = true;
        searchText.setChild(6, nextPageButton.modelId, 274, 5);

        // Filter buttons run left to right with a 3-pixel gap: x is 78, then 78 + 29 + 3 = 110,
        // then 110 + 37 + 3 = 150, so the last ends at 181, just short of the previous-page button
        // at 186.
        int x = 78;
        int[] widths = {29, 37, 31};
        String[] labels = {"Show all achievements", "Show unfinished achievements", "Show completed achievements"};

        for (int i = 0; i < 3; i++)
        {
            Widget taskButton = createLabeledWidget(targets, 64887 + i, searchText.modelId, labels[i], widths[i], 25);
            Widget taskWidget = createTextWidget(targets, 64890 + i, searchText.modelId, taskFilterNames[i], widths[i], fonts[0], 16773847);

            taskWidget.selectable = true;
            searchText.setChild(7 + i * 2, taskButton.modelId, x, 0);
            searchText.setChild(8 + i * 2, taskWidget.modelId, x, 6);
            x += widths[i] + 3;
        }

        adventure.setChild(y++, searchText.modelId, 151, 271);
        adventure.setChild(y++, createTextWidget(targets, 64865, 59500, "Encounter", 128, fonts[2], 16773847).modelId, 16, 57);
        adventure.setChild(y++, createTextWidget(targets, 64866, 59500, "", 306, fonts[2], 16773847).modelId, 151, 55);
        adventure.setChild(y++, createTextWidget(targets, 64867, 59500, "", 191, fonts[0], 16108935).modelId, 151, 97);

        Widget encounterImage = createContainer(targets, 64868, 59500, 5, 128, 91);

        // Starts with the Kills tab sprite; the image is a new sprite object, separate from the
        // one the Bosses category icon uses.
        encounterImage.image = new WidgetSprite(tabSpriteNames[2], 1.0F, 1.0F);
        adventure.setChild(y++, encounterImage.modelId, 9, 79);
        adventure.setChild(y++, createLabeledWidget(targets, 64864, 59500, "Back to Kills", 111, 18).modelId, 132, 2);

        Widget backText = createTextWidget(targets, 64869, 59500, "< Back to Kills", 111, fonts[0], 16773847);

        backText.selectable = true;
        adventure.setChild(y++, backText.modelId, 132, 5);
        adventure.setChild(y++, createLabeledWidget(targets, 62487, 59500, "Open achievement Hiscores", 86, 18).modelId, 250, 2);
        adventure.setChild(y++, createScaledWidget(62488, 59500, 64, 64, 14, "Journal/TabAchievements_v2", targets).modelId, 262, 4);

        Widget achievementText = createTextWidget(targets, 62489, 59500, "Hiscores", 50, fonts[0], 16773847);

        adventure.setChild(y++, achievementText.modelId, 280, 5);

        Widget viewAllChapters = createTextWidget(targets, 62490, 59500, "", 0, fonts[0], 16108935);

        viewAllChapters.modelVisible = true;
        viewAllChapters.selectable = true;
        adventure.setChild(y++, viewAllChapters.modelId, 452, 5);
        // Model 5384 is attached by raw id; no widget for it is created in this method.
        adventure.setChild(y++, 5384, 463, 3);

        // Created but never placed as a child; hasDefaultPageText reads its caption, so the text
        // is state rather than something on screen.
        createTextWidget(targets, 59521, 59500, "", 0, fonts[0], 16773847);

        Widget chapterHighest = createTextWidget(targets, 60030, 59500, "", 0, fonts[0], 16773847);

        chapterHighest.isHidden = true;
        // Runs after the whole tree exists and sets empty starting state: no goal filter (-1 with
        // empty text) and no search box.
        refreshState(targets, false);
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
                    int selectedSlot = getSelectedIndex(targets);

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
            setWidgetScroll(widget.scrollTarget, widget);
        }
        else
        {
            applyToMatching(targets, widgetId, new IndexPredicate(2));
        }

    }

    /**
     * 62986 pairs with 62987 and icon 62988; every other id pairs with 62984 and icon 62985, the
     * ids given to addLandmarkButtons. The icon is shown exactly when the pair is enabled.
     */
    public static void setToggleState(int activeToggle, boolean visible, Widget[] targets)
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

            Widget chapter = targets[60200 + chapterIndex];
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
                Widget staticLabel = targets[iconWidgetId(achievementKind)];

                statusIcon.image = miniStagePath ? orbsIcon : staticLabel.image;
                statusIcon.width = miniStagePath ? 18 : staticLabel.width;
                statusIcon.height = miniStagePath ? 18 : staticLabel.height;
                chapter.childX[5] = LayoutUtil.scaleOffset(39, statusIcon.width, 2, 5);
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

            Widget checkButton = targets[62900 + chapterIndex];
            Widget checkLabel = targets[62932 + chapterIndex];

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

            refreshRow(targets, chapterIndex, ordinaryRow, false);
        }

    }

    public static boolean hasDefaultPageText(Widget[] targets)
    {
        // True only once the tab is built and the unplaced text 59521 holds exactly "10".
        return getRootWidget(targets) != null && Integer.toString(10).equals(targets[59521].caption);
    }
}
