/*
 * Builds the journal's widget tree and holds the fixed label, id and sprite tables its pages read.
 * buildJournal writes into one shared widgets array indexed by widget id. Each create call leaves
 * a widget under its id, and the parent's addChild mounts it in a numbered child slot. It builds
 * the five-tab journal frame first, then grafts an entry button and guide tabs onto existing
 * widget 41000 and fills the quest, milestone, chapter and daily-task panels. After that it hands
 * off to the other page builders. Order matters because later steps read back widgets made
 * earlier, and the closing loop lays out category pages only after every builder has run.
 */
package app.journal;

import app.base.StringUtil;
import app.sprite.WidgetSprite;
import render.text.Font;

/**
 * Every member shown is static, so the layout is built without creating an instance.
 */
public abstract class JournalLayout {
    public static final String[] chapterFilterNames = {
        "All chapters", "Ready to claim", "Open chapters", "Locked chapters", "Claimed chapters"
    };
    public static final String[] taskFilterNames = {"All", "To do", "Done"};
    public static final WidgetSprite orbsIcon = new WidgetSprite("Orbs/worldmap", 0.54545456F, 0.54545456F);
    /**
     * Four sort options; sortLabels and sortOffsets below also hold four entries each, listed in
     * the same option order.
     */
    public static final String[] sortOptionNames = {"Name A-Z", "Name Z-A", "Most complete", "Least complete"};
    public static final String[] sortLabels = {"Name A-Z >", "Name Z-A >", "Most done >", "Least done >"};
    public static final int[] sortOffsets = {-28, -31, -34, -38};
    public static final String[] collectionNames2 = {
        "All collections", "Bosses", "Monsters", "Minigames", "Pets", "Other rewards"
    };
    public static final int[] collectionIndices = {0, 4, 6};
    /**
     * Indexed as a set of bits: 1 is melee, 2 ranged and 4 magic. An entry names the styles whose
     * bits make up its index, so 6 = 2 + 4 gives "Ranged or magic" and 7 names all three. Index 0
     * has no style and maps to an empty string.
     */
    public static final String[] combatStyleNames = {
        "", "Melee", "Ranged", "Melee or ranged", "Magic", "Melee or magic", "Ranged or magic",
        "Melee, ranged or magic"
    };
    public static final String[] killFilterNames = {"All", "Defeated", "Undiscovered"};
    public static final int[] columnWidths = {28, 58, 80};
    public static final int[] collectionWidgetIds = {
        37002, 37003, 37004, 37005, 37006, 37013, 37014, 37274, 37463, 37464
    };
    /**
     * Lines up by index with activityIconIds, six entries each; "Overall", the last category, is
     * paired with -1.
     */
    public static final String[] categories = {"Bosses", "Monsters", "Minigames", "Pets", "Other rewards", "Overall"};
    public static final int[] activityIconIds = {11286, 4151, 6570, 9975, 6199, -1};
    public static final WidgetSprite atlasPortraitSprite =
        new WidgetSprite("Journal/AtlasPortrait_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasPortraitSelectedSprite =
        new WidgetSprite("Journal/AtlasPortraitSelected_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasCloseSprite = new WidgetSprite("Journal/AtlasClose_v3", 1.0F, 1.0F);
    /**
     * Built from five rows of nine characters instead of a named sprite file; the numeric
     * arguments are passed through as given.
     */
    public static final WidgetSprite atlasDecorationSprite = orbSpriteFromRows(
        new String[] {".++...++.", "+..+.+..+", "+...+...+", "+..+.+..+", ".++...++."},
        6366201252859216127L,
        1118481,
        1118481
    );
    public static final WidgetSprite atlasTabSprite = new WidgetSprite("Journal/AtlasTab_v3", 1.0F, 1.0F);
    public static final WidgetSprite atlasTabSelectedSprite =
        new WidgetSprite("Journal/AtlasTabSelected_v3", 1.0F, 1.0F);
    /**
     * tabSpriteNames, tabNames and tabWidgetIds are read with the same tab index in buildJournal.
     * The loop runs tabNames.length times, so the other two arrays need at least that many
     * entries.
     */
    public static final String[] tabSpriteNames = {
        "Journal/TabAdventure_v2", "Journal/TabCollection_v2", "Journal/TabKills_v2", "Journal/TabActivity_v2",
        "Journal/TabAchievements_v2"
    };
    public static final String[] tabNames = {"Adventure", "Collection", "Kills", "Activity", "Achievements"};
    public static final int[] tabWidgetIds = {59301, 60014, 59007, 59008, 60020};
    /**
     * buildJournal's closing loop visits every id here. There are twelve ids, so this list is not
     * paired by index with the eleven categoryNames.
     */
    public static final int[] categoryWidgetIds = {
        59000, 37000, 22000, 28000, 59001, 59300, 59500, 63000, 63500, 63800, 64000, 64878
    };
    public static final String[] categoryNames = {
        "Overview", "Quests", "Skills", "Combat", "Activities", "Minigames", "Collection", "Bosses", "Timed",
        "Luck", "Exploration"
    };
    /**
     * Index 0 is widget 41014, the existing quest-detail list, which becomes the first guide
     * section. Indices 1 to 4 are new sections, so the section loop in buildJournal starts at 1.
     */
    public static final int[] guideItemIds = {41014, 59960, 59961, 59962, 59963};
    public static final String[] guideTabNames = {"Quests", "Guide", "Travel", "Logs", "Account"};
    /**
     * Read as each guide tab's width. The widths sum to 36+31+35+29+43 = 174, and the tabs start
     * at x 2, so the tab row ends at 176.
     */
    public static final int[] guideTabItemIds = {36, 31, 35, 29, 43};
    /**
     * Blank finals assigned once during class initialization. questNames sizes the quest list;
     * collectionNames and guideRowSelectedIndices size and configure the guide section rows.
     */
    public static final int[] journalValues;
    public static final String[] collectionNames;
    public static final int[] guideRowSelectedIndices;
    public static final String[] questNames;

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
        journal.addChild(0, bookmark.modelId, 4, 4);
        Widget headerLine = createWidget(widgets, 59053, 59050, 3, 469, 1);
        headerLine.color = 7953729;
        journal.addChild(1, headerLine.modelId, 9, 50);
        // The header icon reuses the first tab's sprite in slot 2.
        journal.addChild(
            2,
            createScaledWidget(
                59054,
                59050,
                64,
                64,
                21,
                tabSpriteNames[0],
                widgets
            ).modelId,
            9,
            0
        );
        journal.addChild(
            3,
            createTextWidget(
                widgets,
                59055,
                59050,
                "World Journal",
                235,
                fonts[2],
                16108935
            ).modelId,
            32,
            3
        );
        // The strip is 475 wide because the five tabs below are placed 95 apart (5 × 95 = 475).
        Widget tabStrip = createWidget(widgets, 59056, 59050, 3, 475, 27);
        tabStrip.color = 1120797;
        journal.addChild(4, tabStrip.modelId, 6, 21);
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
            tab.hoverImage = atlasTabSelectedSprite;
            journal.addChild(rowBase + 5, tab.modelId, colBase + 9, 21);
            // These icons, 60040 to 60044, are read back later as guide row icons, so this loop
            // must run before that section.
            journal.addChild(
                rowBase + 6,
                createScaledWidget(
                    60040 + tabIndex,
                    59050,
                    64,
                    64,
                    19,
                    tabSpriteNames[tabIndex],
                    widgets
                ).modelId,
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
            journal.addChild(rowBase + 7, tabLabel.modelId, colBase + 33, 27);
        }
        Font smallFont = fonts[1];
        // Widget 41000 is also taken as guideInterface further down. The three children appended
        // here therefore count toward guideTabStart there.
        Widget mailInterface = widgets[41000];
        // Button 59303 is created under 41000 here and mounted by id in the slot grown next.
        createLabeledWidget(
            widgets,
            59303,
            mailInterface.modelId,
            "Open World Journal",
            104,
            19
        );
        // New children go after the existing ones. The arrays are grown by three before the
        // addChild calls at mailboxBase, +1 and +2 write into them.
        int mailboxBase = mailInterface.childIdList.length;
        growRowArrays(mailboxBase + 3, mailInterface);
        mailInterface.addChild(mailboxBase, 59303, 4, 18);
        Widget worldMapJournalText = createTextWidget(
            widgets,
            59066,
            mailInterface.modelId,
            "World Journal",
            89,
            smallFont,
            16773847
        );
        worldMapJournalText.selectable = true;
        worldMapJournalText.color = 16108935;
        mailInterface.addChild(mailboxBase + 1, worldMapJournalText.modelId, 19, 20);
        // The small icon beside the entry text again uses the first tab sprite, scaled into id
        // 60058.
        mailInterface.addChild(
            mailboxBase + 2,
            createScaledWidget(
                60058,
                mailInterface.modelId,
                64,
                64,
                16,
                tabSpriteNames[0],
                widgets
            ).modelId,
            7,
            20
        );
        Font headingFont = fonts[0];
        Font bodyFont = fonts[1];
        Widget guideInterface = widgets[41000];
        // 41014 is guideItemIds[0], so its reshaped child list becomes the first guide section.
        Widget questDetailsTrigger = widgets[41014];
        Widget questDetailsButton = widgets[41024];
        // The button is renamed and its action kind set to 1, and its action list is cleared. The
        // body widget 41023 gets action kind 0 the same way.
        questDetailsButton.actionKind = 1;
        questDetailsButton.name = "Open mailbox";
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
        questDetailsTrigger.scrollOffset = 0;
        questDetailsTrigger.height = 156;
        setValueForKey(questDetailsTrigger.modelId, 61, guideInterface);
        // Read after the mailbox children were appended to the same widget, so new slots follow
        // them.
        int guideTabStart = guideInterface.childIdList.length;
        // Grows by 5 × 2 + (5 − 1) = 14 slots: two per guide tab and one per new section. The
        // section loop fills the last four.
        growRowArrays(guideTabStart + guideTabNames.length * 2 + guideItemIds.length - 1, guideInterface);
        int guideTabX = 2;
        for (int guideTabIndex = 0; guideTabIndex < guideTabNames.length; guideTabIndex++) {
            String guideTabName = guideTabNames[guideTabIndex];
            int guideTabWidth = guideTabItemIds[guideTabIndex];
            // The label is one narrower than the tab's step, which leaves a one-unit gap before
            // the next tab.
            int guideTabTextWidth = guideTabWidth - 1;
            Widget guideTab = createLabeledWidget(
                widgets,
                59950 + guideTabIndex,
                guideInterface.modelId,
                guideTabName,
                guideTabTextWidth,
                21
            );
            // Each tab uses two consecutive slots: the button at y 39 and its text at y 43.
            guideInterface.addChild(guideTabStart, guideTab.modelId, guideTabX, 39);
            Widget guideTabText = createTextWidget(
                widgets,
                59955 + guideTabIndex,
                guideInterface.modelId,
                guideTabName,
                guideTabTextWidth,
                headingFont,
                16773847
            );
            guideTabText.selectable = true;
            guideInterface.addChild(guideTabStart + 1, guideTabText.modelId, guideTabX, 43);
            // guideTabStart is advanced per tab so that, after the loop, it points at the first
            // section slot.
            guideTabStart += 2;
            guideTabX += guideTabWidth;
        }
        // Section k covers collection indices guideSectionStarts[k−1] to guideSectionStarts[k]−1:
        // 0–2, 3–6, 7–10, then 11 up to collectionNames.length − 1.
        int[] guideSectionStarts = {0, 3, 7, 11, collectionNames.length};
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
        // collectionNames.length, so that length must stay at 13 or below.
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
        for (int sectionIndex = 1; sectionIndex < guideItemIds.length; sectionIndex++) {
            Widget section = createWidget(
                widgets,
                guideItemIds[sectionIndex],
                guideInterface.modelId,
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
                // The extra row takes collectionNames.length as its index. It gets fixed ids 61001
                // and 61002 for its button and text, but its icon still uses 63970 + index.
                int collectionIndex = combatExtraRow ? collectionNames.length : start + row;
                String rowText = combatExtraRow ? "Training locations" : collectionNames[collectionIndex];
                // Button and text ids are 59964 + index and 59980 + index. These bases are 16
                // apart, so indices up to 15 do not collide.
                int rowId = combatExtraRow ? 61001 : 59964 + collectionIndex;
                int valueId = combatExtraRow ? 61002 : 59980 + collectionIndex;
                // Rows are 33 apart. For row 2, rowY is 66: button at 71, text at 77, icon at 76.
                int rowY = row * 33;
                section.addChild(
                    row * 3,
                    createLabeledWidget(widgets, rowId, section.modelId, rowText, 166, 29).modelId,
                    5,
                    rowY + 5
                );
                section.addChild(
                    row * 3 + 1,
                    createTextWidget(
                        widgets,
                        valueId,
                        section.modelId,
                        rowText,
                        125,
                        bodyFont,
                        16773847
                    ).modelId,
                    38,
                    rowY + 11
                );
                Widget icon = createWidget(
                    widgets,
                    63970 + collectionIndex,
                    section.modelId,
                    5,
                    18,
                    18
                );
                // Row icon and selected index come from tables indexed by collection index.
                // guideRowSelectedIndices needs at least collectionNames.length + 1 entries for
                // the extra row.
                icon.image = guideRecordIcons[collectionIndex];
                icon.selectedIndex = guideRowSelectedIndices[collectionIndex];
                section.addChild(row * 3 + 2, icon.modelId, 13, rowY + 10);
            }
            // Only the first section gets the goal panels and the edit button, in four extra slots
            // after its 12 row slots.
            if (sectionIndex == 1) {
                int collectionChildCount = section.childIdList.length;
                growRowArrays(collectionChildCount + 4, section);
                // Both goal panels, 61933 and 64908, are mounted at the same position (5, 92).
                section.addChild(
                    collectionChildCount,
                    buildGoalPanel(widgets, section, 61933, headingFont).modelId,
                    5,
                    92
                );
                section.addChild(
                    collectionChildCount + 1,
                    buildGoalPanel(widgets, section, 64908, headingFont).modelId,
                    5,
                    92
                );
                Widget editButton = createLabeledWidget(
                    widgets,
                    64907,
                    section.modelId,
                    "Switch pinned goal",
                    32,
                    14
                );
                // Label width is copied from the button so the two match whatever width
                // createLabeledWidget set.
                Widget editButtonLabel = createTextWidget(
                    widgets,
                    64918,
                    section.modelId,
                    "",
                    editButton.width,
                    headingFont,
                    16773847
                );
                editButtonLabel.selectable = true;
                // The edit button and its label start disabled together.
                setPairEnabled(widgets, editButton.modelId, editButtonLabel.modelId, false);
                section.addChild(collectionChildCount + 2, editButton.modelId, 135, 94);
                section.addChild(collectionChildCount + 3, editButtonLabel.modelId, 135, 96);
            }
            // Post-increment puts each section in the next of the four slots reserved after the
            // ten tab slots. Every section sits at (0, 61).
            guideInterface.addChild(guideTabStart++, section.modelId, 0, 61);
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
            row.addChild(
                0,
                createLabeledWidget(
                    widgets,
                    59020 + quest,
                    59170 + quest,
                    quest == questNames.length - 1 ? "View daily tasks" : StringUtil.concat("Read ", questName),
                    451,
                    24
                ).modelId,
                0,
                0
            );
            row.addChild(
                1,
                createTextWidget(
                    widgets,
                    59180 + quest,
                    59170 + quest,
                    questName,
                    285,
                    fonts[1],
                    16773847
                ).modelId,
                8,
                4
            );
            // Status text starts empty at x 286, just right of the 285-wide name.
            row.addChild(
                2,
                createTextWidget(
                    widgets,
                    59030 + quest,
                    59170 + quest,
                    "",
                    156,
                    fonts[1],
                    12897474
                ).modelId,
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
            row.addChild(0, background2.modelId, 0, 0);
            row.addChild(
                1,
                createTextWidget(
                    widgets,
                    milestoneLabel,
                    rowButton,
                    "",
                    317,
                    fonts[1],
                    16773847
                ).modelId,
                8,
                0
            );
            row.addChild(
                2,
                createTextWidget(
                    widgets,
                    59101 + base,
                    rowButton,
                    "",
                    432,
                    fonts[0],
                    12897474
                ).modelId,
                8,
                14
            );
            row.addChild(
                3,
                createTextWidget(
                    widgets,
                    59102 + base,
                    rowButton,
                    "",
                    116,
                    fonts[1],
                    16108935
                ).modelId,
                327,
                1
            );
        }
        // Children here start at slot 2 and run to 24; buildLinkRowsAndTabs continues from slot
        // 25.
        Widget questSelected = createEntryWidget(widgets, 59300, 59360, 59361, 28);
        Widget selectedLine = createWidget(widgets, 59364, 59300, 3, 309, 1);
        selectedLine.color = 2701885;
        questSelected.addChild(2, selectedLine.modelId, 151, 110);
        questSelected.addChild(3, createLabeledWidget(widgets, 60501, 59300, "View daily tasks", 62, 24).modelId, 9, 58);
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
        questSelected.addChild(4, questPanelMilestoneLabel.modelId, 9, 63);
        questSelected.addChild(5, createLabeledWidget(widgets, 59305, 59300, "Hand in a completed daily task", 63, 24).modelId, 74, 58);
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
        questSelected.addChild(6, questPanelMilestoneValue.modelId, 74, 63);
        questSelected.addChild(7, createLabeledWidget(widgets, 59005, 59300, "Open quest guides", 128, 24).modelId, 9, 85);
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
        questSelected.addChild(8, questPanelValue1.modelId, 9, 89);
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
            chapterField.addChild(0, chapterButton.modelId, 0, 0);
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
            chapterField.addChild(1, chapterLabel.modelId, 0, 0);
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
            chapterField.addChild(2, chapterValue2.modelId, 6, 0);
            Widget chapterValue2Value = createTextWidget(
                widgets,
                62856 + chapter,
                chapterFieldId,
                "",
                116,
                fonts[0],
                12897474
            );
            chapterField.addChild(3, chapterValue2Value.modelId, 6, 12);
        }
        questSelected.addChild(9, chapterList.modelId, 9, 116);
        questSelected.addChild(
            10,
            createTextWidget(
                widgets,
                59350,
                59300,
                "Adventure chapters",
                194,
                fonts[2],
                16773847
            ).modelId,
            151,
            56
        );
        questSelected.addChild(
            11,
            createTextWidget(
                widgets,
                59351,
                59300,
                "",
                309,
                fonts[1],
                16108935
            ).modelId,
            151,
            75
        );
        questSelected.addChild(
            12,
            createTextWidget(
                widgets,
                59353,
                59300,
                "",
                309,
                fonts[0],
                12897474
            ).modelId,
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
                rewardField.modelId,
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
            rewardField.addChild(rewardChildCount, rewardLabel.modelId, rewardList.width - 6, 16);
            // Pin trigger and pin label ids are 16 apart (61900 and 61916), one pair per reward
            // row. Both start hidden.
            Widget rewardPinTrigger = createLabeledWidget(
                widgets,
                61900 + reward,
                rewardField.modelId,
                "Pin objective",
                44,
                16
            );
            Widget rewardPinLabel = createTextWidget(
                widgets,
                61916 + reward,
                rewardField.modelId,
                "Pin",
                44,
                fonts[0],
                16773847
            );
            rewardPinLabel.selectable = true;
            rewardPinLabel.isHidden = true;
            rewardPinTrigger.isHidden = true;
            rewardPinTrigger.actionKind = 0;
            rewardField.addChild(rewardChildCount + 1, rewardPinTrigger.modelId, 0, 0);
            rewardField.addChild(rewardChildCount + 2, rewardPinLabel.modelId, 0, 2);
            // The timer and icon widgets also start hidden, at ids 62542 + row and 62559 + row.
            Widget rewardTimer = createScaledWidget(
                62542 + reward,
                rewardField.modelId,
                18,
                18,
                11,
                "Journal/ControlRewards_v2",
                widgets
            );
            rewardTimer.isHidden = true;
            rewardField.addChild(rewardChildCount + 3, rewardTimer.modelId, 0, 17);
            WidgetSprite rewardOrb = SlotGridUi.orbSprite;
            Widget rewardIcon = createWidget(
                widgets,
                62559 + reward,
                rewardField.modelId,
                5,
                36,
                36
            );
            rewardIcon.isHidden = true;
            rewardField.addChild(rewardChildCount + 4, rewardIcon.modelId, 5, 5);
        }
        questSelected.addChild(13, rewardList.modelId, 151, 115);
        // Eleven slots: border, fill, icon, title, claim button and text, a note, then two pairs
        // of next-chapter buttons.
        Widget rewardPanel = createWidget(widgets, 62822, 59300, 0, 309, 50);
        rewardPanel.allocateChildren(11);
        Widget rewardPanelBorder = createWidget(widgets, 62823, rewardPanel.modelId, 3, 309, 50);
        rewardPanelBorder.color = 3490890;
        rewardPanel.addChild(0, rewardPanelBorder.modelId, 0, 0);
        // The fill is 307 by 48 at (1, 1) inside the 309 by 50 border, leaving a one-unit frame.
        Widget rewardPanelFill = createWidget(widgets, 62824, rewardPanel.modelId, 3, 307, 48);
        rewardPanelFill.color = 1120797;
        rewardPanel.addChild(1, rewardPanelFill.modelId, 1, 1);
        rewardPanel.addChild(2, createScaledWidget(62830, rewardPanel.modelId, 22, 22, 18, "Journal/ControlRewards_v2", widgets).modelId, 7, 3);
        rewardPanel.addChild(3, createTextWidget(widgets, 59352, rewardPanel.modelId, "", 159, fonts[1], 16108935).modelId, 35, 7);
        rewardPanel.addChild(4, createLabeledWidget(widgets, 59354, rewardPanel.modelId, "Claim chapter reward", 96, 22).modelId, 206, 3);
        widgets[59354].actionKind = 0;
        Widget rewardPanelValue = createTextWidget(widgets, 59355, rewardPanel.modelId, "", 96, fonts[0], 16773847);
        rewardPanelValue.selectable = true;
        rewardPanel.addChild(5, rewardPanelValue.modelId, 206, 8);
        rewardPanel.addChild(6, createTextWidget(widgets, 62825, rewardPanel.modelId, "", 54, fonts[0], 12897474).modelId, 8, 31);
        // Two buttons at x 62 and 182 (62 + 120), using slots 7–8 and 9–10. Each label copies its
        // button's width.
        for (int nextChapter = 0; nextChapter < 2; nextChapter++) {
            Widget nextChapterButton = createLabeledWidget(
                widgets,
                62826 + nextChapter,
                rewardPanel.modelId,
                "View chapter",
                115,
                18
            );
            Widget nextChapterLabel = createTextWidget(
                widgets,
                62828 + nextChapter,
                rewardPanel.modelId,
                "",
                nextChapterButton.width,
                fonts[0],
                16773847
            );
            nextChapterLabel.selectable = true;
            int nextChapterX = 62 + nextChapter * 120;
            int nestedChildIndex = 7 + nextChapter * 2;
            rewardPanel.addChild(nestedChildIndex, nextChapterButton.modelId, nextChapterX, 28);
            rewardPanel.addChild(nestedChildIndex + 1, nextChapterLabel.modelId, nextChapterX, 31);
        }
        // Runs after every panel child exists, since it works on these widgets by id.
        updateChapterRewardPanel(widgets);
        questSelected.addChild(14, rewardPanel.modelId, 151, 246);
        Widget questGuideSearchButton = createLabeledWidget(widgets, 59365, 59300, "Search chapters", 74, 25);
        questGuideSearchButton.hoverText = "Search chapters";
        // Links the search button to the chapter grid 59362.
        questGuideSearchButton.linkedIds = new int[] {59362};
        questSelected.addChild(15, questGuideSearchButton.modelId, 9, 271);
        Widget questGuideSearchLabel = createTextWidget(widgets, 59366, 59300, "Search", 54, fonts[0], 16773847);
        questGuideSearchLabel.selectable = true;
        questSelected.addChild(16, questGuideSearchLabel.modelId, 29, 277);
        // Existing widget 5384 is mounted by id at slot 17, near the panel's top edge.
        questSelected.addChild(17, 5384, 463, 3);
        // The daily-task details panel starts hidden, with ten slots.
        Widget rewardDetailsPanel = createWidget(widgets, 62730, 59300, 0, 141, 122);
        rewardDetailsPanel.isHidden = true;
        rewardDetailsPanel.allocateChildren(10);
        rewardDetailsPanel.addChild(
            0,
            createTextWidget(widgets, 62732, 62730, "Daily tasks", 90, fonts[1], 16773847).modelId,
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
        rewardDetailsPanel.addChild(1, rewardCompleteText.modelId, 126, 1);
        // A ten-row grid starting at row id 62740. It is mounted by id in slot 2, and its rows are
        // built in the loop below.
        createGridRow(widgets, 62731, 62730, 123, 27, 10, 62740);
        rewardDetailsPanel.addChild(2, 62731, 0, 16);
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
        rewardDetailsPanel.addChild(3, rewardDetailsEmptyText.modelId, 0, 32);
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
            row2.addChild(
                0,
                createLabeledWidget(
                    widgets,
                    62710 + row,
                    row2.modelId,
                    "View task",
                    123,
                    25
                ).modelId,
                0,
                0
            );
            row2.addChild(
                1,
                createTextWidget(
                    widgets,
                    62750 + row,
                    row2.modelId,
                    "",
                    97,
                    fonts[0],
                    16773847
                ).modelId,
                23,
                0
            );
            Widget value = createTextWidget(
                widgets,
                62760 + row,
                row2.modelId,
                "",
                0,
                fonts[0],
                12897474
            );
            value.hasPixels = true;
            value.selectable = true;
            row2.addChild(2, value.modelId, 118, 12);
            // The progress bar sits on the 40-wide track at the same position (23, 19) and starts
            // at width 0. Being added after the track, it is the later child.
            Widget track = createWidget(widgets, 62780 + row, row2.modelId, 3, 40, 3);
            track.color = 1120797;
            row2.addChild(3, track.modelId, 23, 19);
            Widget progress = createWidget(widgets, 62790 + row, row2.modelId, 3, 0, 3);
            progress.color = 16108935;
            row2.addChild(4, progress.modelId, 23, 19);
            row2.addChild(
                5,
                createWidget(widgets, 62770 + row, row2.modelId, 5, 20, 22).modelId,
                1,
                2
            );
            row2.addChild(
                6,
                createTextWidget(
                    widgets,
                    62800 + row,
                    row2.modelId,
                    "Ready",
                    40,
                    fonts[0],
                    10276773
                ).modelId,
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
        rewardDetailsPanel.addChild(4, rewardDetailsProgressContainer.modelId, 0, 72);
        rewardDetailsPanel.addChild(
            5,
            createTextWidget(
                widgets,
                62736,
                62730,
                "",
                100,
                fonts[0],
                16108935
            ).modelId,
            25,
            73
        );
        rewardDetailsPanel.addChild(
            6,
            createTextWidget(
                widgets,
                62737,
                62730,
                "",
                100,
                fonts[0],
                16108935
            ).modelId,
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
        rewardDetailsPanel.addChild(7, rewardDetailsHandInButton.modelId, 0, 97);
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
        rewardDetailsPanel.addChild(8, rewardDetailsHandInText.modelId, 0, 103);
        rewardDetailsPanel.addChild(
            9,
            createScaledWidget(
                65461,
                62730,
                18,
                18,
                16,
                "Journal/ControlRewards_v2",
                widgets
            ).modelId,
            4,
            75
        );
        // The hand-in button and its text start in the unchecked color state.
        setCheckedColors(rewardDetailsHandInButton, rewardDetailsHandInText, false);
        questSelected.addChild(18, rewardDetailsPanel.modelId, 9, 174);
        questSelected.addChild(
            19,
            createScaledWidget(62968, 59300, 18, 18, 14, "Journal/ControlSearch_v2", widgets).modelId,
            15,
            277
        );
        questSelected.addChild(20, createLabeledWidget(widgets, 62969, 59300, "", 51, 25).modelId, 86, 271);
        Widget questSelectedLabel1 = createTextWidget(widgets, 62970, 59300, "", 51, fonts[0], 16773847);
        questSelectedLabel1.selectable = true;
        questSelected.addChild(21, questSelectedLabel1.modelId, 86, 277);
        questSelected.addChild(22, createLabeledWidget(widgets, 62979, 59300, "", 110, 21).modelId, 350, 53);
        Widget questSelectedText = createTextWidget(widgets, 62980, 59300, "", 110, fonts[0], 16773847);
        questSelectedText.selectable = true;
        questSelected.addChild(23, questSelectedText.modelId, 350, 56);
        Widget questSelectedTextWidget = createTextWidget(widgets, 59357, 59300, "", 309, fonts[1], 16773847);
        questSelectedTextWidget.selectable = true;
        questSelectedTextWidget.isHidden = true;
        questSelected.addChild(24, questSelectedTextWidget.modelId, 151, 147);
        // Fills slots from 25 upward on the selected-quest panel.
        buildLinkRowsAndTabs(widgets, fonts, questSelected, 25, 62986, 62987, 62988, 363, 74);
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
        showAllButton.operandIds = new int[] {1};
        showAllButton.scriptValues = new int[] {4};
        showAllButton.childOptions = new int[][] {new int[] {5, 2062, 0}};
        showAllButton.background = 4347473;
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
        for (int trackedButtonId : categoryWidgetIds) {
            // Tracked pages are laid out; the rest only have their tab section toggled. This runs
            // last, so every page built above exists before it is laid out or toggled.
            if (isTrackedButton(trackedButtonId)) {
                layoutJournalPanel(widgets[trackedButtonId], true);
                layoutWidgets(trackedButtonId, false, widgets);
            } else {
                toggleTabSection(trackedButtonId, true, widgets);
            }
        }
    }
}
