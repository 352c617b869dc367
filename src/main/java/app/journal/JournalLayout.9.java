/*
 * Builds the journal interface in one pass over a shared widget array, writing widgets by id. It
 * first restyles widgets that already exist, then creates the collection overview, source and
 * navigation controls, item detail, watchlist, reward rolls and guardian panels and a filter tab
 * row, all under parent 37000. Each container is sized with slotB, and each child is then put into
 * a numbered slot with an x/y offset, so slot numbers must fit that size. State helpers run only
 * after the widgets they touch exist, and the static arrays are parallel tables indexed by
 * category position.
 */
package app.journal;

import app.sprite.WidgetSprite;
import render.text.Font;

public abstract class JournalLayout {

    /**
     * Labels for the five chapter filter choices.
     */
    public static final String[] chapterFilterNames = new String[] { "All chapters", "Ready to claim", "Open chapters", "Locked chapters", "Claimed chapters" };
    public static final int[] collectionIndices = new int[] { 0, 4, 6 };
    /**
     * Indexed like a three-bit mask: 1 is Melee, 2 is Ranged and 4 is Magic, so index 3 (1|2)
     * reads "Melee or ranged" and 7 lists all three. Index 0 is empty for no style.
     */
    public static final String[] combatStyleNames = new String[] { "", "Melee", "Ranged", "Melee or ranged", "Magic", "Melee or magic", "Ranged or magic", "Melee, ranged or magic" };
    /**
     * Row labels for the overview panel, top to bottom. The last entry, "Overall", is drawn as a
     * summary row rather than a clickable one. categoryIcons and activityIconIds are read with the
     * same index, so all three arrays must stay six long and in the same order.
     */
    public static final String[] categories = new String[] {
            "Bosses",
            "Monsters",
            "Minigames",
            "Pets",
            "Other rewards",
            "Overall" };
    /**
     * Sprite index for each category row, in the same order as categories.
     */
    public static final int[] categoryIcons = new int[] { 2, 0, 3, 6, 1, 4 };
    /**
     * Stored into each row icon's selectedIndex, in the same order as categories. The final -1
     * pairs with the Overall row.
     */
    public static final int[] activityIconIds = new int[] { 11286, 4151, 6570, 9975, 6199, -1 };
    /**
     * Built from five rows of nine characters, each either '.' or '+'. The rows must all be the
     * same width.
     */
    public static final WidgetSprite atlasDecorationSprite = buildSpriteFromRows(new String[] { ".++...++.", "+..+.+..+", "+...+...+", "+..+.+..+", ".++...++." },
            6366201252859216127L, 1118481, 1118481);
    public static final WidgetSprite atlasTabSprite = new WidgetSprite("Journal/AtlasTab_v3", 1.0F, 1.0F);
    public static final int[] lookupTable;

    // Builds the journal's collection, detail, watchlist, reward roll and guardian widgets.
    public static void buildJournalLayout(Widget[] widgets, Font[] fonts) {
        // Entry point that builds the whole journal. It writes into fixed slots of widgets, so the
        // array must be large enough for ids up to 65486 and already hold widgets 37003-37005,
        // 37012-37022 and 60041. The first four calls restyle existing widgets instead of creating
        // them.
        JournalWidgets.applyTextStyle(widgets[37012], fonts[1], 12897474, false, true);
        JournalWidgets.applyTextStyle(widgets[37003], fonts[2], 16773847, false, false);
        JournalWidgets.applyTextStyle(widgets[37004], fonts[0], 12897474, false, false);
        JournalWidgets.applyTextStyle(widgets[37005], fonts[0], 12897474, false, true);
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
            JournalWidgets.applyTextStyle(widgets[37016 + i * 2], fonts[0], 16773847, false, false);
        }

        // --- Kills panel (category list) ---
        Widget killsPanel = createWidget(widgets, 60011, 37000, 0, 304, 204);
        // Slot count is six per category plus six: 42 for six categories. Slots 0-2 take the
        // background, header and separator. Each row then fills slotBase+3 to slotBase+8, so rows
        // end at slot 38, leaving exactly three slots for the widgets placed after the loop.
        killsPanel.slotB(categories.length * 6 + 6);

        // The background takes the panel's height, so it must be created after the panel is sized.
        Widget killsBg = createWidget(widgets, 60330, killsPanel.modelId, 3, 304, killsPanel.height);
        killsBg.color = 1120797;
        killsPanel.lineSpacing(0, killsBg.modelId, 0, 0);

        Widget killsHeader = createTextWidget(widgets, 60331, killsPanel.modelId, "Collection overview", 286, fonts[2], 16773847);
        killsPanel.lineSpacing(1, killsHeader.modelId, 9, 4);

        Widget headerSeparator = createWidget(widgets, 60332, killsPanel.modelId, 3, 286, 1);
        headerSeparator.color = 2701885;
        killsPanel.lineSpacing(2, headerSeparator.modelId, 9, 25);

        int i;
        for (i = 0; i < categories.length; i++) {
            // Rows are 28 pixels apart starting at y 31 (31, 59, ... 171), and each row is 25
            // high. That leaves a 3-pixel gap and keeps the last row, ending at 196, inside the
            // 204-high panel.
            int baseY = 31 + i * 28;
            int slotBase = i * 6;
            boolean isLast = (i == categories.length - 1);

            // Row background
            Widget categoryButton;
            // Overall gets a plain coloured strip instead of a labelled "Show ..." button, so it
            // offers no click action. Other rows get a button labelled with their category.
            if (isLast) {
                categoryButton = createWidget(widgets, 60333 + i * 3, killsPanel.modelId, 3, 286, 25);
                categoryButton.color = 4347473;
            } else {
                categoryButton = createLabeledWidget(widgets, 60333 + i * 3, killsPanel.modelId, "Show " + categories[i], 286, 25);
            }
            // Odd non-last rows (1 and 3) get a darker fill to stripe the list; even rows keep the
            // button's default colour.
            if (!isLast && i % 2 != 0) {
                categoryButton.color = 1778985;
            }
            killsPanel.lineSpacing(slotBase + 3, categoryButton.modelId, 9, baseY);

            // Icon
            Widget icon = createSpriteWidget(widgets, 60334 + i * 3, killsPanel.modelId, categoryIcons[i]);
            // Icons are forced to 21x21 so they fit in the 25-high row with a 2-pixel top offset.
            icon.height = 21;
            icon.width = 21;
            icon.selectedIndex = activityIconIds[i];
            killsPanel.lineSpacing(slotBase + 4, icon.modelId, 13, baseY + 2);

            // Category name
            Widget nameText = createTextWidget(widgets, 60335 + i * 3, killsPanel.modelId, categories[i], 150, fonts[1], isLast ? 16108935 : 16773847);
            // The name sits at x 41, right of the 21-wide icon that starts at x 13. The summary
            // row's name uses the highlight colour.
            killsPanel.lineSpacing(slotBase + 5, nameText.modelId, 41, baseY + 1);

            // Kill count text
            Widget countText = createTextWidget(widgets, 60005 + i, killsPanel.modelId, "--", 0, fonts[0], isLast ? 16108935 : 12897474);
            // Count widgets use a separate id range, 60005 + i (60005-60010), just below the
            // panel's own id 60011. Other code that updates counts has to use these ids.
            countText.modelVisible = true;
            countText.selectable = true;
            // Offset x 288 is at the right edge of the 286-wide row, which fits this width-0 text
            // that has modelVisible set.
            killsPanel.lineSpacing(slotBase + 6, countText.modelId, 288, baseY + 8);

            // Progress bar background
            Widget progressBg = createWidget(widgets, 65435 + i * 2, killsPanel.modelId, 3, 150, 3);
            // Track and fill share the same offset and ids in pairs (65435 + 2i, 65436 + 2i). The
            // fill is stacked over the track.
            progressBg.color = 1120797;
            killsPanel.lineSpacing(slotBase + 7, progressBg.modelId, 41, baseY + 19);

            // Progress bar fill
            Widget progressFill = createWidget(widgets, 65436 + i * 2, killsPanel.modelId, 3, 0, 3);
            // The fill starts at width 0 and only gains width through updateProgressBar.
            progressFill.color = 16108935;
            killsPanel.lineSpacing(slotBase + 8, progressFill.modelId, 41, baseY + 19);

            // Runs only after this row's track and fill exist, because it reads them by index i.
            updateProgressBar(widgets, i);
        }

        // The last three slots hold widgets built elsewhere, placed at the panel's right edge
        int[] specialistWidgetIds = DyeInterface.DYE_IDS;
        // Reads the slot count set by slotB above (42), so the three widgets land in slots 39, 40
        // and 41. Their x offsets are measured from the 304-wide panel's right edge: 226, 231 and
        // 245.
        int lastSlot = killsPanel.childIdList.length;
        killsPanel.lineSpacing(lastSlot - 3, 60942, killsPanel.width - 78, 3);
        killsPanel.lineSpacing(lastSlot - 2, 60958, killsPanel.width - 73, 3);
        killsPanel.lineSpacing(lastSlot - 1, 60957, killsPanel.width - 59, 6);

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
        showOtherRewards.background = 4347473;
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
        setPanelVisible(widgets, false);
        // Run after setPanelVisible(false), with the ids of the collection page buttons created
        // above, so both pagers exist when they are toggled.
        setToggleState(60015, true, widgets);
        setToggleState(60016, true, widgets);

        // --- Item detail panel ---
        Widget chestPanel = createWidget(widgets, 61270, 37000, 0, 304, 204);
        // The item detail panel starts hidden. Its 18 slots are 0-14 filled here, 15-16 filled
        // later by the Watch controls, and 17 by the hidden separator.
        chestPanel.isHidden = true;
        chestPanel.slotB(18);
        // Same pattern as the overview panel: a full-size background in slot 0, drawn first.
        Widget chestBg = createWidget(widgets, 61271, chestPanel.modelId, 3, 304, chestPanel.height);
        chestBg.color = 1120797;
        chestPanel.lineSpacing(0, chestBg.modelId, 0, 0);

        Widget chestIconFrame = createWidget(widgets, 61282, chestPanel.modelId, 3, 54, 54);
        chestIconFrame.color = 1778985;
        chestPanel.lineSpacing(1, chestIconFrame.modelId, 9, 10);

        Widget chestTitle = createTextWidget(widgets, 61272, chestPanel.modelId, "", 220, fonts[2], 16773847);
        // Title, subtitle and description start at x 73, right of the 54-wide icon frame at x 9.
        // Their y values 12, 34 and 47 step down in font size.
        chestPanel.lineSpacing(2, chestTitle.modelId, 73, 12);

        Widget chestSubtitle = createTextWidget(widgets, 61275, chestPanel.modelId, "", 220, fonts[1], 16108935);
        chestPanel.lineSpacing(3, chestSubtitle.modelId, 73, 34);

        Widget chestDesc = createTextWidget(widgets, 61273, chestPanel.modelId, "", 220, fonts[0], 12897474);
        chestPanel.lineSpacing(4, chestDesc.modelId, 73, 47);

        Widget chestDivider = createWidget(widgets, 61283, chestPanel.modelId, 3, 280, 1);
        chestDivider.color = 2701885;
        chestPanel.lineSpacing(5, chestDivider.modelId, 12, 72);

        Widget chestSectionLabel = createTextWidget(widgets, 61284, chestPanel.modelId, "Where to get this", 188, fonts[1], 16773847);
        chestPanel.lineSpacing(6, chestSectionLabel.modelId, 12, 77);

        // Source list container
        Widget rewardContainer = createWidget(widgets, 61285, chestPanel.modelId, 0, 266, 0);
        // Container height starts at 0. Slot 0 holds the count text, and slots 1-20 hold the
        // twenty source rows.
        rewardContainer.layoutX = 1;
        rewardContainer.slotB(21);

        // Width 263 is the container's 266 minus 3.
        Widget rewardCount = createTextWidget(widgets, 61274, rewardContainer.modelId, "", rewardContainer.width - 3, fonts[1], 12897474);
        rewardContainer.lineSpacing(0, rewardCount.modelId, 0, 0);
        chestPanel.lineSpacing(7, rewardContainer.modelId, 12, 92);

        // Source rows (20 slots)
        for (i = 0; i < 20; i++) {
            // Each row is 265 wide (container width minus 1) and 36 high. Rows are stacked every
            // 36 pixels, so row i sits at y 36i and the list reaches 720 pixels; only part of it
            // can show at once inside the panel.
            int slotId = 65300 + i;
            Widget slot = createDisabledWidget(widgets, slotId, rewardContainer.modelId, rewardContainer.width - 1, 36, 4);

            // The four child ids of row i are 65320 + 4i to 65323 + 4i, so row 0 uses 65320-65323
            // and row 19 ends at 65399.
            Widget slotName = createTextWidget(widgets, 65320 + i * 4, slot.modelId, "", slot.width - 64, fonts[1], 16773847);
            slot.lineSpacing(0, slotName.modelId, 46, 3);

            Widget slotDesc = createTextWidget(widgets, 65321 + i * 4, slot.modelId, "", slot.width - 50, fonts[0], 12897474);
            slot.lineSpacing(1, slotDesc.modelId, 46, 19);

            Widget slotArrow = createTextWidget(widgets, 65322 + i * 4, slot.modelId, ">", 12, fonts[1], 16108935);
            // The arrow is placed 16 pixels from the row's right edge, at x 249.
            slot.lineSpacing(2, slotArrow.modelId, slot.width - 16, 5);

            // Added last, this type-5 layer covers the whole row minus 2 pixels in height. It
            // carries the "View drops" name.
            Widget slotBg = createWidget(widgets, 65323 + i * 4, slot.modelId, 5, slot.width, slot.height - 2);
            slotBg.name = "View drops";
            slot.lineSpacing(3, slotBg.modelId, 0, 0);

            rewardContainer.lineSpacing(i + 1, slot.modelId, 0, i * 36);
        }

        // Navigation buttons bar
        Widget navBar = createWidget(widgets, 61290, chestPanel.modelId, 0, 280, 25);
        // Eight slots hold four buttons, and each addTextRow call fills a pair starting at an even
        // slot. Widths 84, 60, 48 and 70 at x 0, 90, 156 and 210 leave 6-pixel gaps, and the last
        // button ends at 280, the bar's width.
        navBar.slotB(8);
        // Add 4 nav buttons
        addTextRow(widgets, navBar, 0, 61278, 61286, "Back to items", 0, 84, fonts[0]);
        addTextRow(widgets, navBar, 2, 61280, 61287, "Previous", 90, 60, fonts[0]);
        addTextRow(widgets, navBar, 4, 61281, 61288, "Next", 156, 48, fonts[0]);
        addTextRow(widgets, navBar, 6, 61277, 61289, "Pin hunt", 210, 70, fonts[0]);

        // The bar sits 34 pixels above the panel's bottom, at y 170, below the source rows'
        // visible area.
        chestPanel.lineSpacing(8, navBar.modelId, 12, chestPanel.height - 34);

        // Source pagination row
        Widget prevSource2 = createLabeledWidget(widgets, 61294, chestPanel.modelId, "Previous source page", 20, 16);
        // Each pager button and its glyph share one offset (x 204 and x 276, y 74), with the page
        // text between them at x 225.
        chestPanel.lineSpacing(9, prevSource2.modelId, 204, 74);
        Widget prevSource2Text = createTextWidget(widgets, 61296, chestPanel.modelId, "<", 20, fonts[1], 16773847);
        prevSource2Text.selectable = true;
        chestPanel.lineSpacing(10, prevSource2Text.modelId, 204, 74);

        Widget sourcePageInfo = createTextWidget(widgets, 61298, chestPanel.modelId, "", 50, fonts[0], 16773847);
        sourcePageInfo.selectable = true;
        chestPanel.lineSpacing(11, sourcePageInfo.modelId, 225, 77);

        Widget nextSource2 = createLabeledWidget(widgets, 61295, chestPanel.modelId, "Next source page", 20, 16);
        chestPanel.lineSpacing(12, nextSource2.modelId, 276, 74);
        Widget nextSource2Text = createTextWidget(widgets, 61297, chestPanel.modelId, ">", 20, fonts[1], 16773847);
        nextSource2Text.selectable = true;
        chestPanel.lineSpacing(13, nextSource2Text.modelId, 276, 74);

        Widget sourceCount = createTextWidget(widgets, 62994, chestPanel.modelId, "", 0, fonts[0], 12897474);
        sourceCount.modelVisible = true;
        sourceCount.selectable = true;
        sourceCount.isHidden = true;
        chestPanel.lineSpacing(14, sourceCount.modelId, 197, 78);

        Widget sourceSeparator = createWidget(widgets, 62598, chestPanel.modelId, 5, 14, 14);
        sourceSeparator.isHidden = true;
        // Slot 17 is used here; slots 15 and 16 stay empty until the Watch controls are added
        // further down.
        chestPanel.lineSpacing(17, sourceSeparator.modelId, 73, 47);

        // Set default progress
        setProgressCounter(widgets, 1, 1);

        // --- Watchlist panel (hidden by default) ---
        Widget watchlistPanel = createWidget(widgets, 64354, 37000, 0, 467, 217);
        // 40 slots: slots 0-4 hold the background, title, close button and text, and the empty
        // message. Five rows of seven slots start at slot 5, so row i uses 5+7i to 11+7i and the
        // last row ends at slot 39.
        watchlistPanel.isHidden = true;
        watchlistPanel.slotB(40);

        // Watchlist children name their parent by the literal id 64354, which must match the
        // panel's id above.
        Widget watchlistBg = createWidget(widgets, 64355, 64354, 3, watchlistPanel.width, watchlistPanel.height);
        watchlistBg.color = 1120797;
        watchlistPanel.lineSpacing(0, watchlistBg.modelId, 0, 0);

        Widget watchlistTitle = createTextWidget(widgets, 64356, 64354, "Watchlist", 268, fonts[2], 16773847);
        watchlistPanel.lineSpacing(1, watchlistTitle.modelId, 12, 6);

        Widget watchlistClose = createLabeledWidget(widgets, 64357, 64354, "Close watchlist", 69, 21);
        watchlistPanel.lineSpacing(2, watchlistClose.modelId, 389, 5);
        Widget watchlistCloseText = createTextWidget(widgets, 64358, 64354, "Close", 69, fonts[0], 16773847);
        watchlistCloseText.selectable = true;
        watchlistPanel.lineSpacing(3, watchlistCloseText.modelId, 389, 9);

        // The empty-state message is created with the main text colour, then overridden by the
        // color assignment below.
        Widget watchlistEmpty = createTextWidget(widgets, 64359, 64354, "No watched rewards yet\\nOpen a Collection item and choose Watch.", watchlistPanel.width, fonts[1], 16773847);
        watchlistEmpty.selectable = true;
        watchlistEmpty.color = 12897474;
        watchlistPanel.lineSpacing(4, watchlistEmpty.modelId, 0, 81);

        for (int i1 = 0; i1 < 5; i1++) {
            int rowSlot = 5 + i1 * 7;
            // Rows are 35 apart from y 31 (31, 66, 101, 136, 171), so the last 30-high row ends at
            // 201 in the 217-high panel.
            int rowY = 31 + i1 * 35;

            // Child ids follow the same stride of seven as the slots, so row i uses 64365 + 7i to
            // 64371 + 7i.
            Widget watchRowButton = createWidget(widgets, 64365 + i1 * 7, 64354, 5, 34, 30);
            watchlistPanel.lineSpacing(rowSlot, watchRowButton.modelId, 10, rowY);

            Widget watchRowTitle = createTextWidget(widgets, 64366 + i1 * 7, 64354, "", 258, fonts[1], 16773847);
            watchlistPanel.lineSpacing(rowSlot + 1, watchRowTitle.modelId, 53, rowY - 1);

            Widget watchRowSubtitle = createTextWidget(widgets, 64367 + i1 * 7, 64354, "", 258, fonts[0], 12897474);
            watchlistPanel.lineSpacing(rowSlot + 2, watchRowSubtitle.modelId, 53, rowY + 15);

            Widget openWatchButton = createLabeledWidget(widgets, 64368 + i1 * 7, 64354, "Open", 57, 23);
            // The button text sits 5 pixels lower than its 23-high button, at rowY + 9, to center
            // it vertically.
            watchlistPanel.lineSpacing(rowSlot + 3, openWatchButton.modelId, 311, rowY + 4);
            Widget openWatchText = createTextWidget(widgets, 64369 + i1 * 7, 64354, "Open", 57, fonts[0], 16773847);
            openWatchText.selectable = true;
            watchlistPanel.lineSpacing(rowSlot + 4, openWatchText.modelId, 311, rowY + 9);

            Widget removeWatchButton = createLabeledWidget(widgets, 64370 + i1 * 7, 64354, "Remove", 68, 23);
            watchlistPanel.lineSpacing(rowSlot + 5, removeWatchButton.modelId, 374, rowY + 4);
            Widget removeWatchText = createTextWidget(widgets, 64371 + i1 * 7, 64354, "Remove", 68, fonts[0], 16773847);
            removeWatchText.selectable = true;
            watchlistPanel.lineSpacing(rowSlot + 6, removeWatchText.modelId, 374, rowY + 9);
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
        Widget watchActionLabel = createLabeledWidget(widgets, 64363, watchButton.modelId, "Watch reward", 57, 16);
        watchButton.lineSpacing(15, watchActionLabel.modelId, 236, 30);
        Widget watchActionText = createTextWidget(widgets, 64364, watchButton.modelId, "Watch", 57, fonts[0], 16773847);
        watchActionText.selectable = true;
        watchButton.lineSpacing(16, watchActionText.modelId, 236, 31);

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
        rewardRollsPanel.slotB(24);

        Widget rollsBg = createWidget(widgets, 65475, 65474, 3, rewardRollsPanel.width, rewardRollsPanel.height);
        rollsBg.color = 1120797;
        rewardRollsPanel.lineSpacing(0, rollsBg.modelId, 0, 0);

        Widget rollsIcon = createWidget(widgets, 65482, 65474, 5, 23, 21);
        rewardRollsPanel.lineSpacing(1, rollsIcon.modelId, 10, 4);

        Widget rollsTitle = createTextWidget(widgets, 65476, 65474, "Reward rolls", 190, fonts[2], 16773847);
        rewardRollsPanel.lineSpacing(2, rollsTitle.modelId, 40, 6);

        Widget rollsClose = createLabeledWidget(widgets, 65477, 65474, "Close reward rolls", 63, 19);
        rewardRollsPanel.lineSpacing(3, rollsClose.modelId, 232, 5);
        Widget rollsCloseText = createTextWidget(widgets, 65478, 65474, "Close", 63, fonts[0], 16773847);
        rollsCloseText.selectable = true;
        rewardRollsPanel.lineSpacing(4, rollsCloseText.modelId, 232, 8);

        Widget rollsLabel1 = createTextWidget(widgets, 65479, 65474, "", 284, fonts[0], 16773847);
        rewardRollsPanel.lineSpacing(5, rollsLabel1.modelId, 10, 23);

        Widget rollsLabel2 = createTextWidget(widgets, 65480, 65474, "", 284, fonts[0], 16108935);
        rewardRollsPanel.lineSpacing(6, rollsLabel2.modelId, 10, 36);

        Widget rollsNote = createTextWidget(widgets, 65481, 65474, "The same supply can roll twice", 284, fonts[0], 12897474);
        // The note at y 154 sits below the last roll row, which starts at 124 and ends at 147.
        rewardRollsPanel.lineSpacing(7, rollsNote.modelId, 10, 154);

        // Roll rows (4 rows)
        for (i = 0; i < 4; i++) {
            int bgSlot = 8 + i * 4;
            // Rows start at y 49 and are 25 apart, leaving 2 pixels between 23-high backgrounds.
            // Child ids are 65483 + 4i to 65486 + 4i.
            int baseY = 49 + i * 25;

            Widget rollBg = createWidget(widgets, 65483 + i * 4, 65474, 3, 284, 23);
            rollBg.color = 2701885;
            rewardRollsPanel.lineSpacing(bgSlot, rollBg.modelId, 10, baseY);

            Widget rollIcon = createWidget(widgets, 65484 + i * 4, 65474, 5, 25, 21);
            rewardRollsPanel.lineSpacing(bgSlot + 1, rollIcon.modelId, 13, baseY + 1);

            Widget rollName = createTextWidget(widgets, 65485 + i * 4, 65474, "", 179, fonts[1], 16773847);
            rewardRollsPanel.lineSpacing(bgSlot + 2, rollName.modelId, 45, baseY + 3);

            Widget rollCount = createTextWidget(widgets, 65486 + i * 4, 65474, "", 0, fonts[0], 16108935);
            rollCount.modelVisible = true;
            rollCount.selectable = true;
            rewardRollsPanel.lineSpacing(bgSlot + 3, rollCount.modelId, 287, baseY + 5);
        }

        // Runs between the reward rolls and guardian panels. The guardian panel then reads
        // widgets[60041], which must be populated by this point.
        BarrowsInterface.buildInterface(widgets, fonts);

        // --- Guardian panel ---
        Widget guardianPanel = createWidget(widgets, 65425, 37000, 0, 304, 204);
        guardianPanel.isHidden = true;
        // The 13 slots (0-12) are all filled below in order.
        guardianPanel.slotB(13);

        Widget guardianBg = createWidget(widgets, 65426, guardianPanel.modelId, 3, 304, guardianPanel.height);
        guardianBg.color = 1120797;
        guardianPanel.lineSpacing(0, guardianBg.modelId, 0, 0);

        Widget guardianTitle = createTextWidget(widgets, 65427, guardianPanel.modelId, "Tumeken's guardian", 304, fonts[2], 16773847);
        guardianTitle.selectable = true;
        guardianPanel.lineSpacing(1, guardianTitle.modelId, 0, 11);

        Widget atlasContainer = createWidget(widgets, 65428, guardianPanel.modelId, 5, 178, 79);
        atlasContainer.image = new WidgetSprite("Journal/AtlasStage_v3", 0.46354166F, 0.395F);
        guardianPanel.lineSpacing(2, atlasContainer.modelId, 63, 39);

        // The atlasContainer variable is reused. This second, smaller widget (168x71 at 68,43)
        // sits inside the first (178x79 at 63,39) with a 5- and 4-pixel margin, and shares
        // widgets[60041]'s image object.
        atlasContainer = createWidget(widgets, 65429, guardianPanel.modelId, 5, 168, 71);
        atlasContainer.image = widgets[60041].image;
        guardianPanel.lineSpacing(3, atlasContainer.modelId, 68, 43);

        Widget guardianSubtitle1 = createTextWidget(widgets, 65430, guardianPanel.modelId, "Tombs of Amascut", 304, fonts[1], 16773847);
        guardianSubtitle1.selectable = true;
        guardianPanel.lineSpacing(4, guardianSubtitle1.modelId, 0, 124);

        Widget guardianSubtitle2 = createTextWidget(widgets, 65431, guardianPanel.modelId, "", 304, fonts[1], 16773847);
        guardianSubtitle2.selectable = true;
        guardianPanel.lineSpacing(5, guardianSubtitle2.modelId, 0, 149);

        Widget guardianNote = createTextWidget(widgets, 65432, guardianPanel.modelId, "", 304, fonts[0], 16773847);
        guardianNote.selectable = true;
        guardianPanel.lineSpacing(6, guardianNote.modelId, 0, 169);
        // Overrides the colour passed to createTextWidget for the note just created, through its
        // id instead of the local variable.
        widgets[65432].color = 12897474;

        Widget guardianSep = createWidget(widgets, 65433, guardianPanel.modelId, 3, 264, 1);
        guardianSep.color = 2701885;
        guardianPanel.lineSpacing(7, guardianSep.modelId, 20, 143);

        Widget guardianBackBtn = createLabeledWidget(widgets, 62679, guardianPanel.modelId, "Back to pets", 72, 21);
        guardianPanel.lineSpacing(8, guardianBackBtn.modelId, 222, 6);
        Widget guardianBackText = createTextWidget(widgets, 62680, guardianPanel.modelId, "Back to pets", 72, fonts[0], 16773847);
        guardianBackText.selectable = true;
        guardianPanel.lineSpacing(9, guardianBackText.modelId, 222, 10);

        Widget guardianViewBtn = createLabeledWidget(widgets, 62576, guardianPanel.modelId, "View Tombs of Amascut collection", 112, 22);
        guardianPanel.lineSpacing(10, guardianViewBtn.modelId, 172, 118);

        Widget guardianViewIcon = createScaledWidget(62580, guardianPanel.modelId, 18, 18, 14, "Journal/ControlRewards_v2", widgets);
        guardianPanel.lineSpacing(11, guardianViewIcon.modelId, 180, 122);

        Widget guardianViewText = createTextWidget(widgets, 62579, guardianPanel.modelId, "View raid log", 79, fonts[0], 16773847);
        guardianPanel.lineSpacing(12, guardianViewText.modelId, 200, 124);

        // Both run after the guardian panel exists, since they are called once all panels above
        // are built.
        setRewardToggles(widgets, false);
        updateSectionState(widgets, false);

        // --- Filter tab row ---
        Widget combatStylesPanel = createWidget(widgets, 65452, 37000, 0, 300, 20);
        // Seven slots: three button and text pairs in slots 0-5 and the selected-style text in
        // slot 6.
        combatStylesPanel.isHidden = true;
        combatStylesPanel.slotB(7);

        // Buttons are placed left to right with a 5-pixel gap: x 0, 49 and 146, ending at 224
        // within the 300-wide row. JournalWidgets.filterLabels must hold at least three entries.
        int[] comat_widths = new int[] { 44, 92, 78 };
        int combatStyleX = 0;

        for (i = 0; i < 3; i++) {
            int btnSlot = i * 2;
            String[] filterLabels = JournalWidgets.filterLabels;

            Widget combatBg = createLabeledWidget(widgets, 65448 + i, combatStylesPanel.modelId, filterLabels[i], comat_widths[i], 20);
            combatStylesPanel.lineSpacing(btnSlot, combatBg.modelId, combatStyleX, 0);

            Widget combatText = createTextWidget(widgets, 65453 + i, combatStylesPanel.modelId, filterLabels[i], comat_widths[i], fonts[0], 16773847);
            combatText.selectable = true;
            combatStylesPanel.lineSpacing(btnSlot + 1, combatText.modelId, combatStyleX, 3);

            combatStyleX += comat_widths[i] + 5;
        }

        Widget selectedCombatStyle = createTextWidget(widgets, 65456, combatStylesPanel.modelId, "", 0, fonts[0], 12897474);
        selectedCombatStyle.modelVisible = true;
        selectedCombatStyle.selectable = true;
        // Offset x 299 puts this width-0 text against the row's right edge, matching the other
        // right-placed counters.
        combatStylesPanel.lineSpacing(6, selectedCombatStyle.modelId, 299, 4);

        Widget description = createTextWidget(widgets, 65457, 37000, "", 295, fonts[1], 16773847);
        description.selectable = true;
        description.color = 12897474;
        description.isHidden = true;

        // Called last, so every widget it may touch already exists.
        resetLayout(widgets, false, false);
    }

}
